/*
 * Stand-in for the language framework that this project is written against: a plain working
 * replacement, interpreter only, with only what the project calls. See README.md.
 */
package com.oracle.truffle.api.library;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The export of a library for a receiver class: it creates the library's instances for receivers. */
public abstract class LibraryExport<T extends Library> {

    /** Library class to receiver class to export. */
    private static final Map<Class<?>, Map<Class<?>, LibraryExport<?>>> EXPORTS = new ConcurrentHashMap<>();

    private final Class<T> library;
    private final boolean aot;

    /**
     * The generated code passes receiverClass, defaultExport and aotPriority as well; the receiver
     * class is the one that the export is registered for, and the other two are not used here. An
     * export for AOT has a cached library prepared for it by each dispatched library that is
     * prepared; its createCached then receives the export itself.
     */
    protected LibraryExport(Class<T> library, Class<?> receiverClass, boolean defaultExport, boolean aot, int aotPriority) {
        this.library = library;
        this.aot = aot;
    }

    /** The library for receiver that holds no state, shared. */
    protected abstract T createUncached(Object receiver);

    /** A library for receiver that a node adopts, to cache in. */
    protected abstract T createCached(Object receiver);

    public static void register(Class<?> receiverClass, LibraryExport<?>... exports) {
        for (LibraryExport<?> export : exports) {
            EXPORTS.computeIfAbsent(export.library, library -> new ConcurrentHashMap<>()).put(receiverClass, export);
        }
    }

    /** The export of library registered for exactly receiverClass, or null. */
    @SuppressWarnings("unchecked")
    static <T extends Library> LibraryExport<T> lookup(Class<T> library, Class<?> receiverClass) {
        return (LibraryExport<T>) EXPORTS.getOrDefault(library, Map.of()).get(receiverClass);
    }

    @SuppressWarnings("unchecked")
    static <T extends Library> List<LibraryExport<T>> aotExports(Class<T> library) {
        return EXPORTS.getOrDefault(library, Map.of()).values().stream().filter(export -> export.aot).map(export -> (LibraryExport<T>) export).toList();
    }
}
