/*
 * Serves files out of bundles listed in an index, layered on another ResourceSource. The
 * constructor reads the index into a tree of PathNode directories. exists and open split a path at
 * its last separator, resolve the directory part in that tree and look up the file name there.
 * open then reads that directory's bundle from the wrapped source through an XorInputStream given
 * the entry's two ints.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class BundleResourceSource
		implements ResourceSource {
	private ResourceSource source;
	private PathNode bundleIndex;

	public BundleResourceSource(ResourceSource source, String indexPath) throws IOException {
		this.source = source;
		this.readIndex(indexPath);
	}

	public final char getSeparator() {
		return this.source.getSeparator();
	}

	public final boolean exists(String path, byte mode) {
		Pair entry;
		// path must contain the separator; with none, lastIndexOf gives -1 and substring throws.
		int separatorIndex = path.lastIndexOf(this.getSeparator());
		String directory = path.substring(0, separatorIndex);

		PathNode node = PathNode.resolve(this.bundleIndex, directory);
		String fileName = path.substring(separatorIndex + 1);
		if (node != null && (entry = node.find(fileName)) != null) {
			return true;
		} else {
			return false;
		}
	}

	public final InputStream open(String path, byte mode) throws IOException {
		int separatorIndex = path.lastIndexOf(this.getSeparator());
		String directory = path.substring(0, separatorIndex);

		PathNode node = PathNode.resolve(this.bundleIndex, directory);
		String fileName = path.substring(separatorIndex + 1);
		Pair entry;
		if (node == null || (entry = node.find(fileName)) == null) {
			throw new IOException(
					(new StringBuffer("File not found in bundled data: ")).append(directory).append('/').append(fileName)
							.toString());
		} else {
			// node.name here is the bundle name readIndex stored for this directory, not the
			// directory's own name.
			return new XorInputStream(this.source.open((new StringBuffer()).append('/').append(node.name).toString(),
					(byte) 0), entry.first, entry.second);
		}
	}

	private void readIndex(String indexPath) throws IOException {
		DataInputStream stream = (new DataInputStream(
				new XorFilterInputStream(this.source.open(indexPath, (byte) 0))));
		// A stack of cursors over lists of sibling directories; the top cursor's current value is
		// the directory whose record is read next.
		ChainList pending = new ChainList();
		PathNode root = this.bundleIndex = new PathNode("/");
		ChainList rootList = new ChainList();
		rootList.addLast(root);
		pending.addLast(rootList.iterator());

		// Depth-first walk: each directory lists its subdirectories, then its files
		while (pending.size() != 0) {
			ListCursor cursor = (ListCursor) pending.getLast();
			PathNode directory = (PathNode) cursor.value();

			int count;
			for (count = stream.readInt(); count != 0; --count) {
				String name = stream.readUTF();
				directory.subdirs.put(new PathNode(name), name);
			}

			// A directory with no files has no bundle name in the stream, so its name stays as it
			// was when created.
			if ((count = stream.readInt()) != 0) {
				directory.name = stream.readUTF();

				for (; count != 0; --count) {
					String name = stream.readUTF();
					Pair entry = new Pair(name);
					entry.first = stream.readInt();
					entry.second = stream.readInt();
					directory.files.put(entry, name);
				}
			}

			// The cursor is advanced, and popped once exhausted, before the children are pushed,
			// so a directory's subdirectories are read before its remaining siblings; the stream
			// must list directories in this order.
			cursor.moveNext();
			if (cursor.value() == null) {
				pending.removeLast();
			}

			if (directory.subdirs.size() != 0) {
				pending.addLast(directory.subdirs.valueCursor());
			}
		}

		stream.close();
	}
}
