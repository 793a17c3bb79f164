/*
 * Stand-in for the language framework that this project is written against: a plain working
 * replacement, interpreter only, with only what the project calls. See README.md.
 */
package com.oracle.truffle.api.dsl;

import com.oracle.truffle.api.nodes.Node;

import java.util.Arrays;

/** No specialization of a node takes the values that it was given. */
public final class UnsupportedSpecializationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Keeps only the message; Truffle also keeps the node and values.
     */
    public UnsupportedSpecializationException(Node node, Node[] suppliedNodes, Object... suppliedValues) {
        super("No specialization of " + node.getClass().getName() + " takes " + Arrays.toString(suppliedValues));
    }
}
