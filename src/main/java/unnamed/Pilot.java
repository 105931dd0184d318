/*
 * Models a pilot whose six combat stats are held multiplied by 65536, seeded from the species'
 * PilotData and grown per level. computeFlags turns the species' bit masks and unlock levels into
 * skill bits. meetsCondition combines those bits with friendship or the owning Unit's HP to boost
 * the stat getters. adjustFriendship clamps friendship to 100..150, and Unit.setPilot sets owner.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Pilot implements Loadable {

    /**
     * Stats start at level 1, and levelUp adds the rest while owner is still null, so bonus stays
     * 65536. level 5 gives four steps and experience 2000.
     */
    public static Pilot create(String name, int level, int startAge, int species){
        Pilot pilot = new Pilot();
        PilotData pd = Database.getPilot(species);
        pilot.name = name;
        pilot.age = (short) startAge;
        // Each base stat is shifted left 16; defense takes pd.range, spAttack takes pd.maneuver
        // and spDefense takes pd.defense.
        pilot.melee    = pd.melee   << 16;
        pilot.defense   = pd.range   << 16;
        pilot.spAttack  = pd.maneuver << 16;
        pilot.hit     = pd.hit   << 16;
        pilot.spDefense = pd.defense << 16;
        pilot.evade        = pd.evade     << 16;
        pilot.speciesId  = (byte) species;
        pilot.level = 1;
        pilot.levelUp(level - 1);
        pilot.experience = 500 * (level - 1);
        return pilot;
    }

    public String name;
    public int experience;
    public short savedAge;
    public short age;
    public short friendship;
    public byte level;
    public byte speciesId;
    public int melee;
    public int defense;
    public int hit;
    public int spAttack;
    public int spDefense;
    public int evade;
    public Unit owner;

    /**
     * Returns a blank Pilot; no field is carried over.
     */
    public final Loadable copy(){
        return new Pilot();
    }

    /**
     * Stream order puts spAttack before hit; savedAge, friendship and owner keep their current
     * values.
     */
    public final void load(DataInputStream in) throws IOException {
        name = in.readUTF();
        experience = in.readInt();
        age = in.readShort();
        level = in.readByte();
        speciesId = in.readByte();
        melee = in.readInt();
        defense = in.readInt();
        spAttack = in.readInt();
        hit = in.readInt();
        spDefense = in.readInt();
        evade = in.readInt();
    }

    public final int getMelee() {
        return meetsCondition(32) ? GameUtil.multiplyFixed(melee, 75366) : melee;
    }

    public final int getDefense() {
        return meetsCondition(32) ? GameUtil.multiplyFixed(defense, 75366) : defense;
    }


    public final int getSpAttack() {
        return meetsCondition(32) ? GameUtil.multiplyFixed(spAttack, 75366) : spAttack;
    }

    public final int getSpDefense() {
        return meetsCondition(32) ? GameUtil.multiplyFixed(spDefense, 75366) : spDefense;
    }

    public final int getHit() {
        return meetsCondition(128) ? GameUtil.multiplyFixed(hit, 72090) : hit;
    }


    /**
     * Only 32 and 128 can return true; any other index gives false. Index 32 reads owner, so the
     * pilot must have one.
     */
    public final boolean meetsCondition(int index) {
        // A condition first needs its bit among the skills unlocked by computeFlags(false).
        if ((index & computeFlags(false)) == 0) {
            return false;
        } else if (index == 128) {
            return friendship < 110 ? false : true;
        } else if (index == 32) {
            // Integer math: max HP 1000 gives a threshold of 300, so hp 300 passes and 301 fails.
            return owner.hp > owner.getMaxHp() * 3 / 10 ? false : true;
        }
        return false;
    }

    public final int computeFlags(boolean useSp) {
        int computed = 0;
        PilotData pd = Database.getPilot(speciesId);
        int flags = useSp ? pd.sp : pd.cost;
        // levelIndices holds one unlock level per set bit of flags, in order from the lowest bit.
        byte[] levelIndices = useSp ? pd.equipSlots : pd.trainingFlags;
        int currentFlag = 0;

        // Stops when i reaches the sign bit, so bits 0 to 30 are checked.
        for (int i = 1; i != -2147483648; i <<= 1) {
            if ((flags & i) != 0) {
                if (levelIndices[currentFlag] <= level) {
                    if (!useSp && i == 2) {
                        // Levels above the unlock level raise the flag to bit 2, 3 or 4 (every 8 levels, capped at 24)
                        int over = level - levelIndices[currentFlag];
                        if (over > 24) {
                            over = 24;
                        }

                        // Unlock level 5 at level 22 gives over 17, doubling mult twice to 8; at
                        // level 5 mult stays 2.
                        int mult = 2;

                        while (over >= 8) {
                            over -= 8;
                            mult <<= 1;
                        }

                        computed |= mult;
                    } else {
                        computed |= i;
                    }
                }
                // Counts every set bit, unlocked or not, so the next bit reads its own threshold.
                currentFlag++;
            }
        }

        return computed;
    }

    /**
     * Returns -1 when mask shares no bit with pd.sp. Otherwise the index into weaponSlots is the
     * number of pd.sp bits below the first shared bit: sp 0b1101 with mask 0b1000 reads
     * weaponSlots[2].
     */
    public final int lookupValue(int mask) {
        PilotData pd = Database.getPilot(speciesId);
        if ((mask & pd.sp) == 0) {
            return -1;
        }
        int idx = 0;
        for (int bit = 0x01; bit != 0; bit <<= 0x01) {
            if ((pd.sp & bit) != 0) {
                if ((mask & bit) != 0) {
                    break;
                }
                idx++;
            }
        }
        return pd.weaponSlots[idx];
    }

    public final void reset() {
        savedAge = (short) age;
        // Friendship restarts at 100, then gains 5 per equipped item with flag 4; two such items
        // give 110.
        friendship = 100;
        if (owner != null) {
            adjustFriendship(5 * owner.countItemsWithFlag(4));
        }
    }

    public final void levelUp(int count) {
        PilotData pd = Database.getPilot(speciesId);
        int bonus = 65536;
        // The doubled bonus needs an owner at call time, so the level-ups done in create never get
        // it.
        if (owner != null && (owner.matchesTrait(2) || owner.matchesTrait(8))) {
            bonus = 131072;
        }

        for (int i = count; i > 0; i--) {
            melee += GameUtil.multiplyFixed(pd.melee << 16, GameUtil.multiplyFixed(pd.will, bonus));
            defense += GameUtil.multiplyFixed(pd.range << 16, GameUtil.multiplyFixed(pd.experience, bonus));
            spAttack += GameUtil.multiplyFixed(pd.maneuver << 16, GameUtil.multiplyFixed(pd.expToNextLevel, bonus));
            spDefense += GameUtil.multiplyFixed(pd.defense << 16, GameUtil.multiplyFixed(pd.maxHp, bonus));
            hit += GameUtil.multiplyFixed(pd.hit << 16, GameUtil.multiplyFixed(pd.maxEn, bonus));
            evade += GameUtil.multiplyFixed(pd.evade << 16, GameUtil.multiplyFixed(pd.spirit, bonus));

            age += pd.level;
        }

        level = (byte) (level + count);
    }

    /**
     * Clamps to 100..150 after adding: 140 plus 20 gives 150, and 105 minus 10 gives 100.
     */
    public final void adjustFriendship(int val) {
        friendship += val;
        if (friendship < 100) {
            friendship = 100;
        } else if (friendship > 150) {
            friendship = 150;
        }
    }
}
