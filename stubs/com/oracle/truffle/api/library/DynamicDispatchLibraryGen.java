/*
 * Stand-in for the language framework that this project is written against: a plain working
 * replacement, interpreter only, with only what the project calls. See README.md.
 */
package com.oracle.truffle.api.library;

/** What an annotation processor would have generated for DynamicDispatchLibrary: its dispatched library. */
final class DynamicDispatchLibraryGen {

    static {
        LibraryFactory.registerDispatched(DynamicDispatchLibrary.class, dispatch -> new Dispatched());
    }

    private DynamicDispatchLibraryGen() {
    }

    /** No class exports DynamicDispatchLibrary, so every receiver gets the library's own answer. */
    private static final class Dispatched extends DynamicDispatchLibrary {

        @Override
        public boolean accepts(Object receiver) {
            return true;
        }
    }
}
