/*
 * Groups named entities into one KeyedList per type byte, held in a Hashtable keyed by boxed
 * Integer. Lookups by name or position go to that type's list and return null for an unknown type.
 * load clears every list before refilling from a stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class RecordRegistry
{
	private Hashtable byType;

	public RecordRegistry()
	{
		this.byType = new Hashtable();
	}

	public final boolean add(NamedEntity entity)
	{
		byte type = entity.getType();
		// A type's list is created only for its first entity, and later entities join it; the
		// result is whatever KeyedList.add reports.
		if (!this.byType.containsKey(new Integer(type)))
			this.byType.put(new Integer(type), new KeyedList());
		return getBucket(type).add(entity, entity.getName());
	}

	public final NamedEntity findByName(String name, int type)
	{
		KeyedList bucket = getBucket(type);
		if (bucket == null)
			return null;
		else
			return (NamedEntity)bucket.get(name);
	}

	public final NamedEntity getByIndex(int index, int type)
	{
		KeyedList bucket = getBucket(type);
		if (bucket == null)
			return null;
		if (index >= 0 && index < bucket.size())
		{
			ListCursor iterator = bucket.valueCursor();
			// Walks index steps from the first value, so index 2 calls moveNext twice; the cost
			// grows with the index.
			for (int i = index; i != 0; i--)
				iterator.moveNext();
			return (NamedEntity)iterator.value();
		}
		else
			return null;
	}

	// The stream holds three sections, each a count followed by that many chunks.
	public final void load(InputStream stream, ChunkReader reader)
		throws IOException
	{
		this.byType.clear();
		DataInputStream dataStream = new DataInputStream(stream);

		int firstCount;
		// All three sections go through the same add; readInt reads each count as a big-endian
		// four-byte int, and a zero count skips that section.
		if ((firstCount = dataStream.readInt()) != 0)
		{
			for (int i = 0; i != firstCount; i++)
				add(reader.convert(reader.readChunk(dataStream)));
		}

		int secondCount;
		if ((secondCount = dataStream.readInt()) != 0)
		{
			for (int i = 0; i != secondCount; i++)
				add(reader.convert(reader.readChunk(dataStream)));
		}

		int thirdCount;
		if ((thirdCount = dataStream.readInt()) != 0)
		{
			for (int i = 0; i != thirdCount; i++)
				add(reader.convert(reader.readChunk(dataStream)));
		}
	}

	private KeyedList getBucket(int type)
	{
		return (KeyedList)this.byType.get(new Integer(type));
	}
}
