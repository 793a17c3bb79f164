/*
 * Stand-in for the language framework that this project is written against: a plain working
 * replacement, interpreter only, with only what the project calls. See README.md.
 */
package com.oracle.truffle.api.library;

import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.dsl.GenerateAOT;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.RootNode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;

/**
 * What a dispatched library sends a message on to: the cached library of the receiver's export,
 * for up to limit receivers that no cached one accepts, then the uncached one.
 */
public final class LibraryDispatch<T extends Library> extends Node {

    private final LibraryFactory<T> factory;
    private final int limit;
    private final List<T> cached = new CopyOnWriteArrayList<>();

    LibraryDispatch(LibraryFactory<T> factory, int limit) {
        this.factory = factory;
        this.limit = limit;
    }

    public T get(Object receiver) {
        for (T library : cached) {
            if (library.accepts(receiver)) {
                return library;
            }
        }
        Lock lock = getLock();
        lock.lock();
        try {
            if (cached.size() < limit) {
                T library = insert(factory.create(receiver));
                cached.add(library);
                return library;
            }
        } finally {
            lock.unlock();
        }
        return factory.getUncached(receiver);
    }

    /** Caches and prepares a library of each export that is registered for AOT. */
    public void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
        for (LibraryExport<T> export : factory.aotExports()) {
            T library = insert(export.createCached(export));
            cached.add(library);
            if (library instanceof GenerateAOT.Provider provider) {
                provider.prepareForAOT(language, root);
            }
        }
    }
}
