/*
 * Bundles the host, scene tree, key-state sink and sound factory that GameBootstrap.startSession
 * builds, so they travel as one object. Instances come only from create(); after clear() drops
 * every held reference, each getter returns null.
 */
package unnamed;

/**
 * Holds the engine objects created at startup.
 */
public final class BattleSession {

	private GameHost host;
	private NodeTree nodeTree;
	private StatSink controller;
	private SoundFactory decoder;

	private BattleSession(GameHost host, SoundFactory decoder, StatSink controller, ResourceSource source, NodeTree nodeTree) {
		this.decoder = decoder;
		this.host = host;
		this.controller = controller;
		this.nodeTree = nodeTree;
	}

	public static BattleSession create(GameHost host, SoundFactory decoder, StatSink controller, ResourceSource source, NodeTree nodeTree) {
		return new BattleSession(host, decoder, controller, source, nodeTree);
	}

	public final GameHost getHost() {
		return host;
	}

	public final StatSink getController() {
		return controller;
	}

	public final NodeTree getNodeTree() {
		return nodeTree;
	}

	public final void clear() {
		host = null;
		nodeTree = null;
		controller = null;
		decoder = null;
	}
}
