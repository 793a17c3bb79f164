package com.oracle.truffle.nfi;

import com.oracle.truffle.api.library.Library;

/** Converts a value of an NFIType to and from native; the receiver is the type's cached state. */
abstract class NFITypeLibrary extends Library {

    /**
     * The receiver selects the conversion; the type carries the runtimeData it needs.
     */
    public abstract Object convertToNative(NFIType.TypeCachedState receiver, NFIType type, Object value);

    public abstract Object convertFromNative(NFIType.TypeCachedState receiver, NFIType type, Object value);
}
