package com.oracle.truffle.nfi.backend.spi;

import com.oracle.truffle.api.library.Library;

/** The messages of a signature builder: of the backend's, and of the NFI's, which hands them on. */
public abstract class NFIBackendSignatureBuilderLibrary extends Library {

    /**
     * Each call appends the next argument, so call order is argument order.
     */
    public abstract void addArgument(Object builder, Object type);

    public abstract void setReturnType(Object builder, Object type);

    /** Makes the arguments added after this call variadic. */
    public abstract void makeVarargs(Object builder);

    /**
     * Yields the signature of the calls made on this builder.
     */
    public abstract Object build(Object builder);
}
