/*
 * Stand-in for the language framework that this project is written against: a plain working
 * replacement, interpreter only, with only what the project calls. See README.md.
 */
package com.oracle.truffle.api;

/** A guest language; a type only, here. */
public abstract class TruffleLanguage<C> {
}
