/*
 * Stand-in for the language framework that this project is written against: a plain working
 * replacement, interpreter only, with only what the project calls. See README.md.
 */
package com.oracle.truffle.api.interop;

import com.oracle.truffle.api.library.Library;

/**
 * The messages of guest values. A receiver's export answers them; a receiver with none is not
 * executable, not null and not a pointer, and the other messages throw UnsupportedMessageException.
 */
public abstract class InteropLibrary extends Library {

    protected InteropLibrary() {
    }

    public boolean isExecutable(Object receiver) {
        return false;
    }

    public Object execute(Object receiver, Object... arguments) throws UnsupportedTypeException, ArityException, UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    public boolean isNull(Object receiver) {
        return false;
    }

    public boolean isPointer(Object receiver) {
        return false;
    }

    public long asPointer(Object receiver) throws UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }
}
