/*
 * Stand-in for the language framework that this project is written against: a plain working
 * replacement, interpreter only, with only what the project calls. See README.md.
 */
package com.oracle.truffle.api.library;

/** Gives the class whose exports serve a receiver in place of its own. */
public abstract class DynamicDispatchLibrary extends Library {

    protected DynamicDispatchLibrary() {
    }

    /** Null: nothing here dispatches dynamically, so each receiver is served by its own exports. */
    public Class<?> dispatch(Object receiver) {
        return null;
    }
}
