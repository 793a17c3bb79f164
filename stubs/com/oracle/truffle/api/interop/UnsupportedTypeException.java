/*
 * Stand-in for the language framework that this project is written against: a plain working
 * replacement, interpreter only, with only what the project calls. See README.md.
 */
package com.oracle.truffle.api.interop;

import java.util.Arrays;

/** A value that a message can't take. */
public final class UnsupportedTypeException extends Exception {

    private static final long serialVersionUID = 1L;

    private UnsupportedTypeException(String message) {
        super(message);
    }

    public static UnsupportedTypeException create(Object... suppliedValues) {
        return new UnsupportedTypeException("Unsupported values: " + Arrays.toString(suppliedValues));
    }
}
