/*
 * Stand-in for the language framework that this project is written against: a plain working
 * replacement, interpreter only, with only what the project calls. See README.md.
 */
package com.oracle.truffle.api.library;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Gives the instances of a library: for a receiver, those of the export of its class or of a
 * superclass; without one, the dispatched library, which sends each message on to its receiver's.
 * What an annotation processor would have generated for a class is the class
 * {@code <package>.<SimpleName>Gen} beside it; it is loaded the first time that the class is looked
 * up, and registers the class's exports, or a library's dispatched library.
 */
public final class LibraryFactory<T extends Library> {

    private static final Map<Class<?>, LibraryFactory<?>> FACTORIES = new HashMap<>();
    private static final Map<Class<?>, Function<?, ?>> DISPATCHED = new ConcurrentHashMap<>();

    private final Class<T> libraryClass;
    private final ClassValue<LibraryExport<T>> exports = new ClassValue<>() {
        @Override
        protected LibraryExport<T> computeValue(Class<?> receiverClass) {
            loadGen(receiverClass);
            for (Class<?> type = receiverClass; type != null; type = type.getSuperclass()) {
                LibraryExport<T> export = LibraryExport.lookup(libraryClass, type);
                if (export != null) {
                    return export;
                }
            }
            throw new IllegalArgumentException("No export of " + libraryClass.getName() + " for " + receiverClass.getName());
        }
    };
    private volatile T uncached;

    private LibraryFactory(Class<T> libraryClass) {
        this.libraryClass = libraryClass;
    }

    /** The factory of libraryClass; the first call registers the library's eager exports. */
    @SuppressWarnings("unchecked")
    public static synchronized <T extends Library> LibraryFactory<T> resolve(Class<T> libraryClass) {
        LibraryFactory<T> factory = (LibraryFactory<T>) FACTORIES.get(libraryClass);
        if (factory == null) {
            factory = new LibraryFactory<>(libraryClass);
            FACTORIES.put(libraryClass, factory);
            loadGen(libraryClass);
            for (EagerExportProvider provider : ServiceLoader.load(EagerExportProvider.class)) {
                if (provider.getLibraryClassName().equals(libraryClass.getName())) {
                    provider.ensureRegistered();
                }
            }
        }
        return factory;
    }

    /** Registers the dispatched library of libraryClass, made around a LibraryDispatch. */
    public static <T extends Library> void registerDispatched(Class<T> libraryClass, Function<LibraryDispatch<T>, T> dispatched) {
        DISPATCHED.put(libraryClass, dispatched);
    }

    /** A library for receiver that caches, for a node to adopt. */
    public T create(Object receiver) {
        return exports.get(receiver.getClass()).createCached(receiver);
    }

    public T getUncached(Object receiver) {
        // Asks the export anew on every call, where Truffle's factory keeps one uncached library
        // per receiver class.
        return exports.get(receiver.getClass()).createUncached(receiver);
    }

    /** A dispatched library that caches the libraries of up to limit receivers, then uses the uncached ones. */
    public T createDispatched(int limit) {
        return dispatched(limit);
    }

    /** The dispatched library that caches nothing, shared. */
    public T getUncached() {
        if (uncached == null) {
            uncached = dispatched(0);
        }
        return uncached;
    }

    @SuppressWarnings("unchecked")
    private T dispatched(int limit) {
        return ((Function<LibraryDispatch<T>, T>) DISPATCHED.get(libraryClass)).apply(new LibraryDispatch<>(this, limit));
    }

    List<LibraryExport<T>> aotExports() {
        return LibraryExport.aotExports(libraryClass);
    }

    private static void loadGen(Class<?> type) {
        try {
            Class.forName(type.getPackageName() + "." + type.getSimpleName() + "Gen", true, type.getClassLoader());
        } catch (ClassNotFoundException e) {
            // nothing was generated for the class: it registers nothing
        }
    }
}
