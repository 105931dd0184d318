/*
 * Packs a temporary folder with DataTool.pack and reads it back through BundleResourceSource,
 * which gets the files through a ResourceSource rooted at the output folder and is handed
 * "/data.dat". One test compares every packed file with its original byte for byte; the other
 * checks that missing files and folders report false and throw IOException.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tool.DataTool;

public class BundleResourceSourceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each call makes a folder named "out", and TemporaryFolder refuses a name twice, so a test
	 * may pack only once.
	 */
	private BundleResourceSource packed(File data) throws IOException {
		final File out = tmp.newFolder("out");
		DataTool.pack(data, out);
		return new BundleResourceSource(new ResourceSource() {
			public boolean exists(String path, byte mode) {
				return new File(out, path).exists();
			}

			public InputStream open(String path, byte mode) throws IOException {
				return new FileInputStream(new File(out, path));
			}

			public char getSeparator() {
				return '/';
			}
		}, "/data.dat");
	}

	private static byte[] readToEnd(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Seven-byte reads leave partial chunks for the 100, 33 and 50 byte files, so reads that
		// cross chunk ends are exercised; the 0-byte file must return -1 at once.
		byte[] buffer = new byte[7];
		int n;
		while ((n = in.read(buffer, 0, buffer.length)) != -1) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}

	private static File file(File dir, String path, int size) throws IOException {
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		byte[] bytes = new byte[size];
		for (int i = 0; i < size; i++) {
			// The fill depends on the path length so that files of the same size still differ.
			bytes[i] = (byte) (i * 31 + path.length());
		}
		Files.write(f.toPath(), bytes);
		return f;
	}

	@Test(timeout = 10000)
	public void packedFolderReadsBackByteForByte() throws IOException {
		File data = tmp.newFolder("data");
		File[] files = { file(data, "img/a.png", 100), file(data, "img/other/b.png", 33),
				file(data, "img/other/c.bin", 0), file(data, "map/d.map", 50), file(data, "sound/title/title.mid", 12) };
		BundleResourceSource bundle = packed(data);
		for (File f : files) {
			// Cutting the data folder's prefix leaves a path with a leading slash, such as
			// "/img/other/b.png".
			String path = f.getPath().substring(data.getPath().length()).replace(File.separatorChar, '/');
			assertTrue(path, bundle.exists(path, (byte) -1));
			assertArrayEquals(path, Files.readAllBytes(f.toPath()), readToEnd(bundle.open(path, (byte) -1)));
		}
	}

	@Test
	public void missingFileOrFolderIsAnIOException() throws IOException {
		File data = tmp.newFolder("data");
		file(data, "img/a.png", 10);
		BundleResourceSource bundle = packed(data);
		// A missing file in a packed folder, a missing subfolder and a missing top folder.
		String[] missing = { "/img/b.png", "/img/deep/a.png", "/pattern/deep/a.png" };
		for (String path : missing) {
			assertFalse(path, bundle.exists(path, (byte) -1));
			try {
				bundle.open(path, (byte) -1);
				fail(path);
			} catch (IOException expected) {
			}
		}
	}
}
