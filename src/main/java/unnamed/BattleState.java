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
    public Unit attacker;
    public Unit supporter;
    public Unit defender;
    public Unit guard;
    public Weapon attackWeapon;
    public Weapon supportWeapon;
    public Weapon counterWeapon;
    public int attackDamage;
    public int supportDamage;
    public int counterDamage;
    public boolean attackCritical;
    public boolean counterCritical;
    public boolean supportCritical;
    public boolean resolved;
    public boolean showAnimation;
    public boolean fixedResult;
    public byte attackReaction;
    public byte phase;
    public byte counterReaction;
    public byte supportReaction;
    public byte attackerTerrain;
    public byte defenderTerrain;
}
