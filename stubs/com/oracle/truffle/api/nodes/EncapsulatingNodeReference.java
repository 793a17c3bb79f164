/*
 * Stand-in for the language framework that this project is written against: a plain working
 * replacement, interpreter only, with only what the project calls. See README.md.
 */
package com.oracle.truffle.api.nodes;

/** The node of a thread that an uncached call runs on behalf of. */
public final class EncapsulatingNodeReference {

    private static final ThreadLocal<EncapsulatingNodeReference> CURRENT = ThreadLocal.withInitial(EncapsulatingNodeReference::new);

    private Node node;

    private EncapsulatingNodeReference() {
    }

    public static EncapsulatingNodeReference getCurrent() {
        return CURRENT.get();
    }

    /** Sets the node and gives back the one it replaces. */
    public Node set(Node newNode) {
        Node previous = node;
        node = newNode;
        return previous;
    }
}
