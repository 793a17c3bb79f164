/*
 * Stand-in for the language framework that this project is written against: a plain working
 * replacement, interpreter only, with only what the project calls. See README.md.
 */
package com.oracle.truffle.api.library;

import com.oracle.truffle.api.nodes.Node;

/**
 * A library: messages sent to a receiver, which the receiver's export implements. Its instances
 * come from its LibraryFactory.
 */
public abstract class Library extends Node {

    protected Library() {
    }

    /** Whether this instance serves receiver. */
    public abstract boolean accepts(Object receiver);
}
