package com.oracle.truffle.nfi.backend.spi;

import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.Library;

/** The messages of a backend's signature, which its builder built. */
public abstract class NFIBackendSignatureLibrary extends Library {

    /** Calls the native function with the arguments, each converted to native by the NFI. */
    public abstract Object call(Object signature, Object function, Object... args) throws UnsupportedTypeException, UnsupportedMessageException;

    /** A native function pointer that executes the executable value with the native arguments. */
    public abstract Object createClosure(Object signature, Object executable);
}
