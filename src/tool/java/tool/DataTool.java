package tool;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the game data: packs a folder into data.dat and one bundle file per folder, in the
 * format BundleResourceSource.readIndex reads. Every byte written is XOR 0xAA. A readable
 * source named x.ssf.txt is written as the binary x.ssf (see scene), x.db.txt as the database
 * x.db (see database); every other file is packed as it is.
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
					String name = f.getName();
					byte[] bytes = Files.readAllBytes(f.toPath());
					if (name.endsWith(".ssf.txt")) {
						bytes = scene(lines(bytes));
						name = name.substring(0, name.length() - 4);
					} else if (name.endsWith(".db.txt")) {
						bytes = database(lines(bytes));
						name = name.substring(0, name.length() - 4);
					}
					out.writeUTF(name);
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

	private static List<String> lines(byte[] text) {
		List<String> lines = new ArrayList<String>();
		for (String line : new String(text, StandardCharsets.UTF_8).split("\r?\n")) {
			if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
				lines.add(line);
			}
		}
		return lines;
	}

	/**
	 * Splits a line at spaces; a value in double quotes may hold spaces, and \n in it is a
	 * new line.
	 */
	private static List<String> tokens(String line) {
		List<String> tokens = new ArrayList<String>();
		StringBuilder token = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '"') {
				quoted = !quoted;
			} else if (quoted && c == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n') {
				token.append('\n');
				i++;
			} else if (c == ' ' && !quoted) {
				if (token.length() > 0) {
					tokens.add(token.toString());
				}
				token.setLength(0);
			} else {
				token.append(c);
			}
		}
		if (token.length() > 0) {
			tokens.add(token.toString());
		}
		return tokens;
	}

	/** The key=value tokens. */
	private static Map<String, String> keys(List<String> tokens) {
		Map<String, String> keys = new HashMap<String, String>();
		for (String token : tokens) {
			int eq = token.indexOf('=');
			if (eq > 0) {
				keys.put(token.substring(0, eq), token.substring(eq + 1));
			}
		}
		return keys;
	}

	private static int number(String value) {
		return (int) Long.decode(value).longValue();
	}

	private static int number(Map<String, String> keys, String key, int otherwise) {
		return keys.containsKey(key) ? number(keys.get(key)) : otherwise;
	}

	/** A resource by its name in the list, or a number as it is. */
	private static int index(List<String> names, String value) {
		return names.contains(value) ? names.indexOf(value) : number(value);
	}

	private static String[] list(Map<String, String> keys, String key) {
		return keys.containsKey(key) ? keys.get(key).split(",") : new String[0];
	}

	/**
	 * Writes a scene file (.ssf) from its readable source. Resource lines, one chunk each:
	 * "image PATH NAME", "region NAME IMAGE X Y W H [angle=DEG] [flip=N]", "font PATH NAME",
	 * "sound PATH NAME"; paths are relative to the folder the code reads the scene with. Then
	 * the nodes, one a line, children indented under their parent: "TYPE NAME key=value...",
	 * NAME "-" for a node the code does not look up. Every node takes x, y and flags (0xC0,
	 * visible and enabled, when left out). The types and their keys:
	 * group; image tile=REGION; anim frames=R,R.. play ms start min max stop;
	 * text w h align font=FONT colors=ARGB,.. wrap=1 text="..";
	 * tiles cols rows tw th vw vh sx sy vx vy cells=.. static=R,.. anim=R,R../RATE (repeatable);
	 * view cx cy w h; line dx dy color.
	 */
	public static byte[] scene(List<String> lines) throws IOException {
		List<String> images = new ArrayList<String>();
		List<String> regions = new ArrayList<String>();
		List<String> fonts = new ArrayList<String>();
		ByteArrayOutputStream chunks = new ByteArrayOutputStream();
		DataOutputStream chunkOut = new DataOutputStream(chunks);
		int chunkCount = 0;
		List<String[]> nodes = new ArrayList<String[]>();
		List<Integer> depths = new ArrayList<Integer>();
		for (String line : lines) {
			List<String> t = tokens(line);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			DataOutputStream b = new DataOutputStream(body);
			int type;
			switch (t.get(0)) {
			case "image":
				type = 1;
				images.add(t.get(2));
				b.writeUTF(t.get(1));
				b.writeUTF(t.get(2));
				break;
			case "region":
				type = 2;
				Map<String, String> k = keys(t);
				regions.add(t.get(1));
				b.writeInt(number(k, "angle", 0) << 16);
				for (int i = 3; i < 7; i++) {
					b.writeShort(number(t.get(i)));
				}
				b.writeShort(index(images, t.get(2)));
				b.writeByte(number(k, "flip", 0));
				b.writeUTF(t.get(1));
				break;
			case "font":
			case "sound":
				type = t.get(0).equals("font") ? 3 : 4;
				if (type == 3) {
					fonts.add(t.get(2));
				}
				b.writeUTF(t.get(1));
				b.writeUTF(t.get(2));
				break;
			default:
				int depth = 0;
				while (line.charAt(depth) == ' ') {
					depth++;
				}
				nodes.add(t.toArray(new String[0]));
				depths.add(depth);
				continue;
			}
			chunkOut.writeByte(type);
			chunkOut.writeShort(body.size());
			body.writeTo(chunkOut);
			chunkCount++;
		}
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(file);
		out.writeInt(chunkCount);
		chunks.writeTo(out);
		out.writeInt(0);
		out.writeInt(0);
		// The names, by the node's index in the order the nodes are read.
		List<Integer> named = new ArrayList<Integer>();
		for (int i = 0; i < nodes.size(); i++) {
			if (!nodes.get(i)[1].equals("-")) {
				named.add(i);
			}
		}
		out.writeInt(named.size());
		for (int i : named) {
			out.writeInt(i);
		}
		for (int i : named) {
			out.writeUTF(nodes.get(i)[1]);
		}
		out.writeInt(nodes.size() + 1);
		if (nodes.isEmpty()) {
			return file.toByteArray();
		}
		// One bit a step of the walk: 1 reads a node as a child of the one on top, 0 goes up.
		List<Integer> open = new ArrayList<Integer>();
		StringBuilder bits = new StringBuilder();
		int stackSize = 1;
		for (int depth : depths) {
			while (!open.isEmpty() && open.get(open.size() - 1) >= depth) {
				open.remove(open.size() - 1);
				bits.append('0');
			}
			open.add(depth);
			bits.append('1');
			stackSize = Math.max(stackSize, open.size() + 1);
		}
		for (int i = 0; i <= open.size(); i++) {
			bits.append('0');
		}
		byte[] packed = new byte[(bits.length() + 7) / 8];
		for (int i = 0; i < bits.length(); i++) {
			if (bits.charAt(i) == '1') {
				packed[i / 8] |= 0x80 >> i % 8;
			}
		}
		out.write(packed);
		out.writeShort(stackSize);
		for (String[] node : nodes) {
			Map<String, String> k = keys(Arrays.asList(node));
			int x = number(k, "x", 0);
			int y = number(k, "y", 0);
			int flags = number(k, "flags", 0xC0);
			switch (node[0]) {
			case "group":
				out.writeByte(0);
				out.writeShort(x);
				out.writeShort(y);
				out.writeByte(flags);
				break;
			case "image":
				out.writeByte(1);
				out.writeShort(x);
				out.writeShort(y);
				out.writeShort(index(regions, k.get("tile")));
				out.writeByte(flags);
				break;
			case "anim":
				String[] frames = list(k, "frames");
				out.writeByte(2);
				out.writeInt(number(k, "play", 0));
				out.writeInt(number(k, "ms", 100));
				out.writeShort(x);
				out.writeShort(y);
				out.writeByte(frames.length);
				for (String f : frames) {
					out.writeByte(index(regions, f));
				}
				out.writeByte(number(k, "start", 0));
				out.writeByte(number(k, "min", 0));
				out.writeByte(number(k, "max", frames.length - 1));
				out.writeByte(number(k, "stop", 0));
				out.writeByte(flags);
				break;
			case "text":
				String[] colors = list(k, "colors");
				out.writeByte(3);
				out.writeInt(number(k, "align", 0));
				out.writeShort(x);
				out.writeShort(y);
				out.writeShort(number(k, "w", 0));
				out.writeShort(number(k, "h", 0));
				out.writeByte(k.containsKey("font") ? index(fonts, k.get("font")) : 0);
				out.writeByte(colors.length == 0 ? 0 : 1 + 4 * colors.length);
				if (colors.length != 0) {
					out.writeByte(0);
					for (String c : colors) {
						out.writeInt((int) Long.parseLong(c, 16));
					}
				}
				out.writeByte(flags | number(k, "wrap", 0));
				out.writeUTF(k.containsKey("text") ? k.get("text") : "");
				break;
			case "tiles":
				out.writeByte(4);
				out.writeShort(x);
				out.writeShort(y);
				for (String key : new String[] { "cols", "rows", "tw", "th", "vw", "vh", "sx", "sy" }) {
					out.writeShort(number(k, key, 0));
				}
				out.writeInt(number(k, "vx", 0));
				out.writeInt(number(k, "vy", 0));
				out.writeByte(flags);
				String[] cells = list(k, "cells");
				for (int i = 0; i < number(k, "cols", 0) * number(k, "rows", 0); i++) {
					out.writeByte(i < cells.length ? number(cells[i]) : 0);
				}
				String[] statics = list(k, "static");
				out.writeShort(statics.length);
				for (String r : statics) {
					out.writeShort(index(regions, r));
				}
				List<String> anims = new ArrayList<String>();
				for (String token : node) {
					if (token.startsWith("anim=")) {
						anims.add(token.substring(5));
					}
				}
				out.writeShort(anims.size());
				for (String anim : anims) {
					String[] set = anim.substring(0, anim.indexOf('/')).split(",");
					out.writeShort(set.length);
					for (String r : set) {
						out.writeShort(index(regions, r));
					}
					out.writeInt(number(anim.substring(anim.indexOf('/') + 1)));
				}
				break;
			case "view":
				out.writeByte(5);
				out.writeShort(x);
				out.writeShort(y);
				for (String key : new String[] { "cx", "cy", "w", "h" }) {
					out.writeShort(number(k, key, 0));
				}
				out.writeByte(flags);
				break;
			case "line":
				out.writeByte(7);
				out.writeShort(x);
				out.writeShort(y);
				out.writeByte(flags);
				out.writeShort(number(k, "dx", 0));
				out.writeShort(number(k, "dy", 0));
				out.writeInt((int) Long.parseLong(k.containsKey("color") ? k.get("color") : "0", 16));
				break;
			default:
				throw new IOException("Unknown node type: " + node[0]);
			}
		}
		return file.toByteArray();
	}

	/** The sections of the database, and the fields of their records: see database. */
	private static final String[] TABLES = { "weapons", "pilots", "mechs", "items" };
	private static final String[] FIELDS = { "UUUUIBBBBBBBBBSSSBBBBB",
			"UUUSBBBBBBBSSSSSSIIIIIIBBBBIBBBBBBBBBBBBIBBB", "UUISSSBBBBBBBIWS", "UUIISSSSSBB" };

	/**
	 * Writes the database that Database.load reads: the "SRW Database" header, then the sections
	 * weapons (MapHeader), pilots (PilotData), mechs (SaveRecord) and items (ItemRecord), each a
	 * count and its records. In the source a line with a section's name starts it, and each
	 * other line is a record, its fields in the order the record's load reads them: U a text, I
	 * an int, S a short, B a byte. A comma splits a token into several fields; W, a mech's built-in
	 * weapons, is kind/level/bonus/rank for each weapon, joined by +.
	 */
	public static byte[] database(List<String> lines) throws IOException {
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(file);
		out.writeBytes("SRW Database");
		int table = -1;
		List<List<String>> records = new ArrayList<List<String>>();
		for (String line : lines) {
			int next = Arrays.asList(TABLES).indexOf(line.trim());
			if (next >= 0) {
				if (table >= 0) {
					writeTable(out, FIELDS[table], records);
				}
				table = next;
				records.clear();
			} else {
				List<String> fields = new ArrayList<String>();
				for (String token : tokens(line)) {
					fields.addAll(Arrays.asList(token.split(",")));
				}
				records.add(fields);
			}
		}
		writeTable(out, FIELDS[table], records);
		return file.toByteArray();
	}

	private static void writeTable(DataOutputStream out, String types, List<List<String>> records)
			throws IOException {
		out.writeInt(records.size());
		for (List<String> fields : records) {
			if (fields.size() != types.length()) {
				throw new IOException(types.length() + " fields wanted: " + fields);
			}
			for (int i = 0; i < types.length(); i++) {
				String value = fields.get(i);
				switch (types.charAt(i)) {
				case 'U':
					out.writeUTF(value);
					break;
				case 'I':
					out.writeInt(number(value));
					break;
				case 'S':
					out.writeShort(number(value));
					break;
				case 'B':
					out.writeByte(number(value));
					break;
				default:
					String[] weapons = value.split("\\+");
					out.writeByte(weapons.length);
					for (String weapon : weapons) {
						String[] parts = (weapon + "/0/0/0").split("/");
						for (int b = 0; b < 4; b++) {
							out.writeByte(number(parts[b]));
						}
					}
				}
			}
		}
	}
}
