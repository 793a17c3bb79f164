/*
 * Stand-in for the language framework that this project is written against: a plain working
 * replacement, interpreter only, with only what the project calls. See README.md.
 */
package com.oracle.truffle.api.nodes;

import com.oracle.truffle.api.CallTarget;

/** The root of a tree, which its call target runs. */
public abstract class RootNode extends Node {

    private final CallTarget callTarget = this::execute;

    protected RootNode() {
    }

    /**
     * Truffle's execute takes a VirtualFrame instead.
     */
    public abstract Object execute(Object[] arguments);

    public final CallTarget getCallTarget() {
        return callTarget;
    }
}
