package unnamed;

/**
 * Plain mutable holder with public fields and no checks, so callers must keep the fields
 * consistent themselves. One battle: leftUnit attacks with board, leftReserve defends and
 * counters with hand, rightUnit supports the attack with deck, rightReserve guards the defender.
 * mode, stateCode and deckMode are the reactions of defender, attacker and supporter; level, turn
 * and score the damages of attack, counter and support; paused, ready and victory their
 * criticals. flags and lastAction are the terrain bytes of attacker and defender, finished plays
 * the animation and locked fixes the result.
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
