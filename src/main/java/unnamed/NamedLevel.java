package unnamed;

/**
 * Name and level reached through static helpers. The setters return the value stored. The owner
 * argument is unused.
 */
final class NamedLevel {

	private String name;
	private byte level;

	NamedLevel(CutsceneController owner) {
	}

	static byte getLevel(NamedLevel target) {
		return target.level;
	}

	static String setName(NamedLevel target, String name) {
		target.name = name;
		return name;
	}

	static byte setLevel(NamedLevel target, byte level) {
		target.level = level;
		return level;
	}

	static String getName(NamedLevel target) {
		return target.name;
	}
}
