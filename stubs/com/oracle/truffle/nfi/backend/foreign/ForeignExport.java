/*
 * Stand-in for the native backend that this project was written against: a small working
 * replacement on java.lang.foreign, with only what the project calls. See README.md.
 */
package com.oracle.truffle.nfi.backend.foreign;

import com.oracle.truffle.api.library.Library;
import com.oracle.truffle.api.library.LibraryExport;

/** The export of a backend class: one library, which holds no state and can't be adopted, serves every receiver. */
final class ForeignExport<T extends Library> extends LibraryExport<T> {

    private final T library;

    ForeignExport(Class<T> libraryClass, Class<?> receiverClass, T library) {
        super(libraryClass, receiverClass, false, false, 0);
        this.library = library;
    }

    @Override
    protected T createUncached(Object receiver) {
        return library;
    }

    @Override
    protected T createCached(Object receiver) {
        return library;
    }
}
