package unnamed;

/**
 * Plain mutable holder with public fields and no checks, so callers must keep the fields
 * consistent themselves. One battle: the attacker strikes with its weapon, the defender
 * counters with its counter weapon, the attacker's supporter strikes with its own weapon, and
 * the guard takes the attack in the defender's place. Each of the attack, the counter and the
 * support attack has the reaction it meets, its damage and whether it was critical. The terrain
 * bytes are those under attacker and defender.
 */
public final class BattleState {
    public Player2 leftUnit;
    public Player2 rightUnit;
    public Player2 leftReserve;
    public Player2 rightReserve;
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
    public byte deckMode;
    public byte flags;
    public byte lastAction;
}
