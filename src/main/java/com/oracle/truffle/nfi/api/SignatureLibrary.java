package com.oracle.truffle.nfi.api;

import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.Library;

/** The messages of a native signature. */
public abstract class SignatureLibrary extends Library {

    /** Calls the native function through the signature with the caller's arguments. */
    public abstract Object call(Object signature, Object function, Object... args) throws ArityException, UnsupportedTypeException, UnsupportedMessageException;

    /** The native function bound to the signature: an executable value that calls it. */
    public abstract Object bind(Object signature, Object function);

    /** A native function pointer that executes the executable value through the signature. */
    public abstract Object createClosure(Object signature, Object executable);
}
