/*
 * Makes a closure executable through interop. One shared, stateless InteropLibrary serves every
 * lookup and passes the arguments it receives straight to the closure's call target as native
 * arguments.
 */
package com.oracle.truffle.nfi;

import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.library.LibraryExport;

/**
 * This registers the InteropLibrary export for NFIClosure. The static block runs when the
 * class is loaded, on the first lookup of the library for a closure.
 */
@GeneratedBy(NFIClosure.class)
final class NFIClosureGen {

    static {
        // Ties NFIClosure to this export, so an InteropLibrary lookup on a closure reaches the
        // shared Uncached instance.
        LibraryExport.register(NFIClosure.class, new InteropLibraryExports());
    }

    private NFIClosureGen() {
    }

    @GeneratedBy(NFIClosure.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        private static final InteropLibraryExports.Uncached UNCACHED = new InteropLibraryExports.Uncached();

        private InteropLibraryExports() {
            super(InteropLibrary.class, NFIClosure.class, false, false, 0);
        }

        /**
         * The export holds no state, so the uncached instance serves every receiver, cached or not.
         */
        @Override
        protected InteropLibrary createUncached(Object receiver) {
            assert receiver instanceof NFIClosure;
            return UNCACHED;
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            // Cached lookups also share the instance. The specialization for a signature's state
            // lives in the closure's call target, not in this library.
            assert receiver instanceof NFIClosure;
            return UNCACHED;
        }

        @GeneratedBy(NFIClosure.class)
        private static final class Uncached extends InteropLibrary {

            @Override
            public boolean accepts(Object receiver) {
                return receiver instanceof NFIClosure;
            }

            @Override
            public boolean isAdoptable() {
                // The instance is shared across receivers, so it is never adopted into a node
                // tree.
                return false;
            }

            @Override
            public boolean isExecutable(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return true;
            }

            /**
             * execute declares no checked exceptions. CallSignatureRootNode rethrows the closure
             * call's interop exceptions without wrapping, so they still leave here unchanged.
             */
            @Override
            public Object execute(Object receiver, Object... arguments) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // The closure node matches each native argument by position to signature.argTypes,
                // so the array needs one entry per argument type, injected ones included.
                return ((NFIClosure) receiver).execute(arguments);
            }
        }
    }
}
