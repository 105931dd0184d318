/*
 * Keeps the game's weapon, pilot, mech and item tables in four static registries and returns their
 * records by position. init creates the registries and must run before load or any getter. load
 * skips the header and then fills the tables in a fixed order from one stream. Each getter casts
 * the stored entry to that table's record type.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Static class that holds the records of each of the game's tables.
 */
public final class Database
{
    /**
     * Header of the database file
     */
    private static String E_DB_HEADER = "SRW Database";
    public static char marker;
    public static EntityLoader weaponRegistry;
    private static EntityLoader pilotRegistry;
    public static EntityLoader mechRegistry;
    public static EntityLoader itemRegistry;

    private Database()
    {
        // Private constructor.
    }

    /**
     * Replaces all four registries, so calling it again drops any records loaded before.
     */
    public static void init()
    {
        Database.weaponRegistry = new EntityLoader();
        Database.pilotRegistry = new EntityLoader();
        Database.mechRegistry = new EntityLoader();
        Database.itemRegistry = new EntityLoader();
    }

    public static WeaponData getWeapon(int index)
    {
        return (WeaponData) Database.weaponRegistry.items.get(index);
    }

    public static ItemRecord getItem(int index)
    {
        return (ItemRecord) Database.itemRegistry.items.get(index);
    }


    public static PilotData getPilot(int index)
    {
        return (PilotData) Database.pilotRegistry.items.get(index);

    }

    public static MechData getMech(int index)
    {
        return (MechData) Database.mechRegistry.items.get(index);

    }

    /**
     * Walks the mech list in order and matches on description, not identity, so the first record
     * with an equal description wins; returns -1 if none matches.
     */
    public static int indexOf(MechData record)
    {
        final ListCursor cursor = Database.mechRegistry.items.iterator();
        final ListCursor end = Database.mechRegistry.items.endIterator();

        int currIndex = 0;

        while (!cursor.sharesNode(end))
        {
            final MechData original = (MechData) cursor.value();

            if (record.description.equals(original.description)) return currIndex;

            ++currIndex;
            cursor.moveNext();
        }

        return -1;
    }

    public static void load(InputStream stream) throws IOException
    {
        // Skips one byte per character of the header text before the tables start.
        stream.skip(E_DB_HEADER.length());

        // The order must match the file: weapons, pilots, mechs, then items, each read with a
        // blank record of its type.
        Database.weaponRegistry.load(stream, new WeaponData());
        Database.pilotRegistry.load(stream, new PilotData());
        Database.mechRegistry.load(stream, new MechData());
        Database.itemRegistry.load(stream, new ItemRecord());
    }

    public static String name;
}
