package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Classe estática que armazena todos os registros dos vários tipos do jogo.
 */
public final class Database
{
    /**
     * Cabeçalho do arquivo do banco de dados
     */
    private static String E_DB_HEADER = "SRW Database";
    public static char marker;
    public static EntityLoader feRegistry;
    private static EntityLoader pilotRegistry;
    public static EntityLoader ejRegistry;
    public static EntityLoader eRegistry;

    private Database()
    {
        // Construtor privado.
    }

    /**
     * Must run before load or any getter, because the registries start out null.
     */
    public static void init()
    {
        Database.feRegistry = new EntityLoader();
        Database.pilotRegistry = new EntityLoader();
        Database.ejRegistry = new EntityLoader();
        Database.eRegistry = new EntityLoader();
    }

    public static MapHeader getFe(int index)
    {
        return (MapHeader) Database.feRegistry.items.get(index);
    }

    public static ItemRecord getE(int index)
    {
        return (ItemRecord) Database.eRegistry.items.get(index);
    }


    public static PilotData getQ(int index)
    {
        return (PilotData) Database.pilotRegistry.items.get(index);

    }

    public static SaveRecord getEj(int index)
    {
        return (SaveRecord) Database.ejRegistry.items.get(index);

    }

    /**
     * Returns the position of the first record whose description equals the given one, or -1 if
     * none does. The given record's description must not be null.
     */
    public static int indexOf(SaveRecord record)
    {
        final ListCursor cursor = Database.ejRegistry.items.iterator();
        final ListCursor end = Database.ejRegistry.items.endIterator();

        int currIndex = 0;

        while (!cursor.sharesNode(end))
        {
            final SaveRecord original = (SaveRecord) cursor.value();

            if (record.description.equals(original.description)) return currIndex;

            ++currIndex;
            cursor.moveNext();
        }

        return -1;
    }

    public static void load(InputStream stream) throws IOException
    {
        // Skips one byte per header character, which is 12 bytes, without checking them.
        stream.skip(E_DB_HEADER.length());

        // The registries load in the order the file stores its sections, so this order must not
        // change.
        Database.feRegistry.load(stream, new MapHeader());
        Database.pilotRegistry.load(stream, new PilotData());
        Database.ejRegistry.load(stream, new SaveRecord());
        Database.eRegistry.load(stream, new ItemRecord());
    }

    public static String name;
}
