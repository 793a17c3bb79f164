/*
 * Stand-in for the language framework that this project is written against: a plain working
 * replacement, interpreter only, with only what the project calls. See README.md.
 */
package com.oracle.truffle.api.interop;

/** A receiver that does not support a message. */
public final class UnsupportedMessageException extends Exception {

    private static final long serialVersionUID = 1L;

    private UnsupportedMessageException() {
        super("Unsupported message");
    }

    public static UnsupportedMessageException create() {
        return new UnsupportedMessageException();
    }
}
