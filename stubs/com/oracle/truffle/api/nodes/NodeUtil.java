/*
 * Stand-in for the language framework that this project is written against: a plain working
 * replacement, interpreter only, with only what the project calls. See README.md.
 */
package com.oracle.truffle.api.nodes;

/** Utilities for nodes. */
public final class NodeUtil {

    private NodeUtil() {
    }

    /** True while no more than maxRecursion nodes of node's class stand on its path to the root, node included. */
    public static boolean assertRecursion(Node node, int maxRecursion) {
        int count = 0;
        for (Node current = node; current != null; current = current.parent) {
            if (current.getClass() == node.getClass()) {
                count++;
            }
        }
        return count <= maxRecursion;
    }
}
