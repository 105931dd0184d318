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
 * x.db (see database), x.baf.txt and x.saf.txt as the animation scripts x.baf and x.saf (see
 * animation), x.bdb.txt as the battle backgrounds x.bdb (see backgrounds), x.map.txt as the
 * map x.map (see map); every other file is packed as it is.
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
					byte[] written = null;
					if (name.endsWith(".ssf.txt")) {
						written = scene(lines(bytes));
					} else if (name.endsWith(".db.txt")) {
						written = database(lines(bytes));
					} else if (name.endsWith(".baf.txt") || name.endsWith(".saf.txt")) {
						written = animation(lines(bytes));
					} else if (name.endsWith(".bdb.txt")) {
						written = backgrounds(lines(bytes));
					} else if (name.endsWith(".map.txt")) {
						written = map(lines(bytes));
					}
					if (written != null) {
						bytes = written;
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
	 * new line. "" alone is an empty token.
	 */
	private static List<String> tokens(String line) {
		List<String> tokens = new ArrayList<String>();
		StringBuilder token = new StringBuilder();
		boolean quoted = false;
		boolean hadQuotes = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '"') {
				quoted = !quoted;
				hadQuotes = true;
			} else if (quoted && c == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n') {
				token.append('\n');
				i++;
			} else if (c == ' ' && !quoted) {
				if (token.length() > 0 || hadQuotes) {
					tokens.add(token.toString());
				}
				token.setLength(0);
				hadQuotes = false;
			} else {
				token.append(c);
			}
		}
		if (token.length() > 0 || hadQuotes) {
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
	 * NAME "-" for a node the code does not look up, "" for the empty name. Every node takes
	 * x, y and flags (0xC0, visible and enabled, when left out). The types and their keys:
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
			// An image node names its region with tile=; an image resource line has no key.
			switch (t.get(0).equals("image") && keys(t).containsKey("tile") ? "node" : t.get(0)) {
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

	/** The records of an animation script by their tag, and their fields: see animation. */
	private static final String[] RECORDS = { "move", "show", "attach", "wait", "group", "member", "offset",
			"place", "scroll", "flash", "curtain", "skip" };
	private static final String[] RECORD_FIELDS = { "NSS", "NB", "NN", "I", "N", "NNBB", "NNSSS", "NSSS", "III",
			"III", "B", "N" };

	/**
	 * Writes a battle animation script (.baf) or an idle loop (.saf), as BattleAnimation.load reads
	 * them. A line "header scene=FILE target=X,Y,Z scroll=N layers=MASK" gives the scene (.ssf,
	 * in the script's folder) that is loaded when bit 0 of the mask is set, the place the
	 * opponent's group moves to between scripts, the background scroll value it moves to, and
	 * the mask of the pose slots to load (bit i loads slot i); each is 0 or "" when left out, and
	 * nothing reads the header of a .saf. Every other line is a record, played in order:
	 * "move NODE X Y"; "show NODE FLAGS" (1 visible, 2 enabled); "attach NODE [PARENT]" (without
	 * a parent the node is detached); "wait TIME", the only record that lets time pass;
	 * "group NAME"; "member NODE GROUP KIND AXES" (kind 0 adds the node to the group, 1 takes it
	 * out; axes 1 x, 2 y, 4 z); "offset NODE GROUP X Y Z", the member's place in its group;
	 * "place GROUP X Y Z"; and in a .baf only "scroll FROM TO TIME" (background scroll value),
	 * "flash FROM TO TIME" (colours ARGB), "curtain N" (even slides the curtain in, odd out) and
	 * "skip NAME". TIME is 16.16 seconds: 0x10000 is one second. A .saf loops, so it needs a wait.
	 */
	public static byte[] animation(List<String> lines) throws IOException {
		Map<String, String> header = new HashMap<String, String>();
		List<String> names = new ArrayList<String>();
		List<Integer> tags = new ArrayList<Integer>();
		ByteArrayOutputStream bodies = new ByteArrayOutputStream();
		DataOutputStream body = new DataOutputStream(bodies);
		for (String line : lines) {
			List<String> t = tokens(line);
			if (t.get(0).equals("header")) {
				header = keys(t);
				continue;
			}
			int tag = Arrays.asList(RECORDS).indexOf(t.get(0));
			if (tag < 0) {
				throw new IOException("Unknown record: " + line);
			}
			tags.add(tag);
			String fields = RECORD_FIELDS[tag];
			for (int i = 0; i < fields.length(); i++) {
				String value = i + 1 < t.size() ? t.get(i + 1) : null;
				if (fields.charAt(i) == 'N') {
					if (value != null && !names.contains(value)) {
						names.add(value);
					}
					body.writeInt(value == null ? -1 : names.indexOf(value));
				} else if (value == null) {
					throw new IOException(fields.length() + " fields wanted: " + line);
				} else if (fields.charAt(i) == 'I') {
					body.writeInt(number(value));
				} else if (fields.charAt(i) == 'S') {
					body.writeShort(number(value));
				} else {
					body.writeByte(number(value));
				}
			}
		}
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(file);
		out.writeUTF(header.containsKey("scene") ? header.get("scene") : "");
		long target = 0;
		for (String value : (header.containsKey("target") ? header.get("target") : "0,0,0").split(",")) {
			target = target << 16 | number(value) & 0xFFFF;
		}
		out.writeLong(target);
		out.writeInt(number(header, "scroll", 0));
		out.writeByte(number(header, "layers", 0));
		out.writeShort(tags.size());
		// Two tags a byte, the first in the high half.
		for (int i = 0; i < tags.size(); i += 2) {
			out.writeByte(tags.get(i) << 4 | (i + 1 < tags.size() ? tags.get(i + 1) : 0));
		}
		// Names are ints in the string table (width 4), so -1 can stand for none.
		out.writeByte(4);
		out.writeInt(names.size());
		for (String name : names) {
			out.writeUTF(name);
		}
		bodies.writeTo(out);
		return file.toByteArray();
	}

	/**
	 * Writes the battle backgrounds (.bdb) that SceneLayers reads: 28 bytes nothing reads, then
	 * one background a line; its place in the file is the terrain value that picks it. A line is
	 * "SCENE LAYER=SX,SY ...": the scene file (.ssf, in the folder of the .bdb), then each tile
	 * layer of that scene that scrolls, by its name, with its x and y speeds: 16.16 factors of
	 * the scroll value the scripts set.
	 */
	public static byte[] backgrounds(List<String> lines) throws IOException {
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(file);
		out.write(new byte[28]);
		for (String line : lines) {
			List<String> t = tokens(line);
			ByteArrayOutputStream entry = new ByteArrayOutputStream();
			DataOutputStream e = new DataOutputStream(entry);
			e.writeUTF(t.get(0));
			e.writeInt(t.size() - 1);
			for (String layer : t.subList(1, t.size())) {
				String[] parts = layer.split("[=,]");
				e.writeUTF(parts[0]);
				e.writeInt(number(parts[1]));
				e.writeInt(number(parts[2]));
			}
			out.writeInt(entry.size());
			entry.writeTo(out);
		}
		return file.toByteArray();
	}

	/** The sections of the database, and the fields of their records: see database. */
	private static final String[] TABLES = { "weapons", "pilots", "mechs", "items" };
	private static final String[] FIELDS = { "UUUUIBBBBBBBBBSSSBBBBB",
			"UUUSBBBBBBBSSSSSSIIIIIIBBBBIBBBBBBBBBBBBIBBB", "UUISSSBBBBBBBIWS", "UUIISSSSSBB" };

	/**
	 * Writes the database that Database.load reads: the "SRW Database" header, then the sections
	 * weapons (WeaponData), pilots (PilotData), mechs (MechData) and items (ItemRecord), each a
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

	/**
	 * Writes a map (.map) that GameMap.load reads, from its readable source: "scene PATH" (its
	 * scene file, relative to /map), "size W H", "air N" (the battle background of flying units),
	 * a line "legend C TERRAIN BACKGROUND" for each character of the grid, in hex (the terrain's
	 * low nibble is the move cost, F impassable, its high nibble the class, 1 water; the
	 * background is that of a unit on the ground there), then "map" and H lines of W characters.
	 */
	public static byte[] map(List<String> lines) throws IOException {
		Map<Character, String[]> legend = new HashMap<Character, String[]>();
		List<String> grid = new ArrayList<String>();
		String scene = null;
		int width = 0;
		int height = 0;
		int air = 0;
		for (String line : lines) {
			List<String> t = tokens(line);
			if (!grid.isEmpty() || t.get(0).equals("map")) {
				grid.add(line);
			} else if (t.get(0).equals("scene")) {
				scene = t.get(1);
			} else if (t.get(0).equals("size")) {
				width = number(t.get(1));
				height = number(t.get(2));
			} else if (t.get(0).equals("air")) {
				air = number(t.get(1));
			} else if (t.get(0).equals("legend")) {
				legend.put(t.get(1).charAt(0), new String[] { t.get(2), t.get(3) });
			} else {
				throw new IOException("Unknown map line: " + line);
			}
		}
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(file);
		out.writeBytes("SRW MAP DATA");
		out.writeUTF(scene);
		out.writeShort(width);
		out.writeShort(height);
		out.writeByte(air);
		// Terrain, the unused overlay, then the backgrounds, each row by row.
		for (int layer = 0; layer < 3; layer++) {
			for (int y = 1; y <= height; y++) {
				for (int x = 0; x < width; x++) {
					String[] cell = legend.get(grid.get(y).charAt(x));
					out.writeByte(layer == 1 ? 0 : Integer.parseInt(cell[layer / 2], 16));
				}
			}
		}
		return file.toByteArray();
	}
}
