/*
 * Stand-in for the language framework that this project is written against: a plain working
 * replacement, interpreter only, with only what the project calls. See README.md.
 */
package com.oracle.truffle.api;

/** Runs a RootNode with the given arguments. */
public interface CallTarget {

    Object call(Object... arguments);
}
