/*
 * Stand-in for the language framework that this project is written against: a plain working
 * replacement, interpreter only, with only what the project calls. See README.md.
 */
package com.oracle.truffle.api.interop;

/** An execution got a wrong number of arguments. */
public final class ArityException extends Exception {

    private static final long serialVersionUID = 1L;

    private ArityException(String message) {
        super(message);
    }

    public static ArityException create(int expected, int actual) {
        return new ArityException("Expected " + expected + " arguments, got " + actual);
    }
}
