/*
 * A Node subclass that exposes a single child node through getChild.
 */
package unnamed;

public abstract class NodeContainer extends Node {
    public abstract Node getChild();
}
