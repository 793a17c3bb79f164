/*
 * Makes a bound function executable through interop. One stateless InteropLibrary answers every
 * cached and uncached lookup and reports the bound function executable. It executes the bound
 * function by calling that function through its signature with the uncached SignatureLibrary.
 */
package com.oracle.truffle.nfi;

import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.nfi.api.SignatureLibrary;

/**
 * This registers the InteropLibrary export for NFIBoundFunction. The static block runs when the
 * class is loaded, on the first lookup of the library for a bound function.
 */
@GeneratedBy(NFIBoundFunction.class)
final class NFIBoundFunctionGen {

    /**
     * Resolved once, when the class loads. execute takes the uncached SignatureLibrary from it on
     * every call, so a bound function's call never uses a cached call site of its own.
     */
    private static final LibraryFactory<SignatureLibrary> SIGNATURE_LIBRARY = LibraryFactory.resolve(SignatureLibrary.class);

    static {
        // Ties NFIBoundFunction to this export, so an InteropLibrary lookup on a bound function
        // reaches the shared Uncached instance.
        LibraryExport.register(NFIBoundFunction.class, new InteropLibraryExports());
    }

    private NFIBoundFunctionGen() {
    }

    @GeneratedBy(NFIBoundFunction.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        private static final InteropLibraryExports.Uncached UNCACHED = new InteropLibraryExports.Uncached();

        private InteropLibraryExports() {
            super(InteropLibrary.class, NFIBoundFunction.class, false, false, 0);
        }

        /**
         * The export holds no state, so the uncached instance serves every receiver, cached or not.
         */
        @Override
        protected InteropLibrary createUncached(Object receiver) {
            assert receiver instanceof NFIBoundFunction;
            return UNCACHED;
        }

        /**
         * Cached lookups get the same shared instance as uncached ones, so no call site
         * specializes on a bound function.
         */
        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof NFIBoundFunction;
            return UNCACHED;
        }

        @GeneratedBy(NFIBoundFunction.class)
        private static final class Uncached extends InteropLibrary {

            @Override
            public boolean accepts(Object receiver) {
                return receiver instanceof NFIBoundFunction;
            }

            @Override
            public boolean isAdoptable() {
                // The instance is shared by all receivers, so it must never be inserted into any
                // one node tree.
                return false;
            }

            @Override
            public boolean isExecutable(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Every accepted receiver is executable; there is no further check.
                return true;
            }

            /**
             * The interop arguments are passed on as the call's managed arguments. A count that
             * does not match the signature surfaces here as the ArityException from the signature
             * call.
             */
            @Override
            public Object execute(Object receiver, Object... arguments) throws UnsupportedTypeException, ArityException, UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((NFIBoundFunction) receiver).execute(arguments, SIGNATURE_LIBRARY.getUncached());
            }
        }
    }
}
