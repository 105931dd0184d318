package unnamed;

/**
 * Plain mutable holder with public fields and no checks, so callers must keep the fields
 * consistent themselves.
 */
public final class BattleState {
    public Player leftUnit;
    public Player rightUnit;
    public Player leftReserve;
    public Player rightReserve;
    public UnitStats board;
    public UnitStats deck;
    public UnitStats hand;
    public int level;
    public int score;
    public int turn;
    public boolean paused;
    public boolean ready;
    public boolean victory;
    public boolean defeat;
    public boolean finished;
    public boolean locked;
    public byte mode;
    public byte phase;
    public byte stateCode;
    public byte flags;
    public byte lastAction;
}
