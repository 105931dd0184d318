package tool;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the game data: packs a folder into data.dat and one bundle file per folder, in the
 * format BundleResourceSource.readIndex reads. Every byte written is XOR 0xAA.
 * Usage: java DataTool.java &lt;data folder&gt; &lt;output folder&gt;
 */
public final class DataTool {

	public static void main(String[] args) throws IOException {
		pack(new File(args[0]), new File(args[1]));
	}

	/**
	 * Writes the index as data.dat and the files of each folder into data&lt;n&gt;.dat, both in
	 * out. A missing folder packs as an empty one.
	 */
	public static void pack(File dataDir, File outDir) throws IOException {
		outDir.mkdirs();
		ByteArrayOutputStream index = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(index);
		int bundles = 0;
		// Folders in pre-order, root first: each folder's children are read right after it.
		List<File> pending = new ArrayList<File>();
		pending.add(dataDir);
		while (!pending.isEmpty()) {
			File dir = pending.remove(0);
			List<File> dirs = new ArrayList<File>();
			List<File> files = new ArrayList<File>();
			for (File f : list(dir)) {
				(f.isDirectory() ? dirs : files).add(f);
			}
			out.writeInt(dirs.size());
			for (File d : dirs) {
				out.writeUTF(d.getName());
			}
			out.writeInt(files.size());
			if (!files.isEmpty()) {
				String bundleName = "data" + (++bundles) + ".dat";
				out.writeUTF(bundleName);
				ByteArrayOutputStream bundle = new ByteArrayOutputStream();
				for (File f : files) {
					byte[] bytes = Files.readAllBytes(f.toPath());
					out.writeUTF(f.getName());
					out.writeInt(bundle.size());
					out.writeInt(bytes.length);
					bundle.write(bytes);
				}
				write(new File(outDir, bundleName), bundle.toByteArray());
			}
			pending.addAll(0, dirs);
		}
		write(new File(outDir, "data.dat"), index.toByteArray());
	}

	private static File[] list(File dir) {
		File[] found = dir.listFiles(f -> !f.getName().startsWith("."));
		if (found == null) {
			return new File[0];
		}
		Arrays.sort(found);
		return found;
	}

	private static void write(File file, byte[] bytes) throws IOException {
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] ^= (byte) 0xAA;
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
	}
}
