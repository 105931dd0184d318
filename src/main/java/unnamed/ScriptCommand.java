package unnamed;

/**
 * One command of a cutscene script: its type and its argument text, reached through static
 * helpers. The setters return the value stored. The owner argument is unused.
 */
final class ScriptCommand {

	private String args;
	private byte type;

	ScriptCommand(CutsceneController owner) {
	}

	static byte getType(ScriptCommand target) {
		return target.type;
	}

	static String setArgs(ScriptCommand target, String args) {
		target.args = args;
		return args;
	}

	static byte setType(ScriptCommand target, byte type) {
		target.type = type;
		return type;
	}

	static String getArgs(ScriptCommand target) {
		return target.args;
	}
}
