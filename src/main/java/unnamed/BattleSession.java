package unnamed;

/**
 * Holds the engine objects created at startup.
 */
public final class BattleSession {

	private GameHost session;
	private NodeTree roster;
	private StatSink controller;
	private ResourceReader2 cursor;

	/**
	 * source is accepted but not stored.
	 */
	private BattleSession(GameHost session, ResourceReader2 decoder, StatSink controller, ResourceSource source, NodeTree tableau) {
		this.cursor = decoder;
		this.session = session;
		this.controller = controller;
		this.roster = tableau;
	}

	public static BattleSession create(GameHost session, ResourceReader2 decoder, StatSink controller, ResourceSource source, NodeTree tableau) {
		return new BattleSession(session, decoder, controller, source, tableau);
	}

	public final GameHost getSession() {
		return session;
	}

	public final StatSink getController() {
		return controller;
	}

	public final NodeTree getRoster() {
		return roster;
	}

	/**
	 * Drops every reference. The getters return null afterwards.
	 */
	public final void clear() {
		session = null;
		roster = null;
		controller = null;
		cursor = null;
	}
}
