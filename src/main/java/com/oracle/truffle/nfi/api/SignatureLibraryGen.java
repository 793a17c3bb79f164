/*
 * Forwards each SignatureLibrary message through a child LibraryDispatch, which picks and caches
 * the library that the signature's export provides. The function, the arguments and the executable
 * are handed on unchanged, and every message is keyed on the signature, not on the function.
 */
package com.oracle.truffle.nfi.api;

import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.LibraryDispatch;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.Node;

/**
 * Registers the dispatched SignatureLibrary. The factory loads this class when the library is
 * resolved.
 */
@GeneratedBy(SignatureLibrary.class)
final class SignatureLibraryGen {

    static {
        // Dispatched::new lets the factory wrap each LibraryDispatch it makes in a new Dispatched.
        LibraryFactory.registerDispatched(SignatureLibrary.class, Dispatched::new);
    }

    private SignatureLibraryGen() {
    }

    /** Each message goes on to the library of its receiver's export, which the dispatch caches. */
    @GeneratedBy(SignatureLibrary.class)
    private static final class Dispatched extends SignatureLibrary {

        @Node.Child private LibraryDispatch<SignatureLibrary> dispatch;

        private Dispatched(LibraryDispatch<SignatureLibrary> dispatch) {
            // insert adopts the dispatch as a child, so the libraries it caches sit in this node's
            // tree.
            this.dispatch = super.insert(dispatch);
        }

        @Override
        public boolean accepts(Object receiver) {
            // Any receiver is accepted here, since the dispatch, not this node, chooses by
            // receiver.
            return true;
        }

        @Override
        public Object call(Object signature, Object function, Object... args) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            return dispatch.get(signature).call(signature, function, args);
        }

        @Override
        public Object bind(Object signature, Object function) {
            return dispatch.get(signature).bind(signature, function);
        }

        @Override
        public Object createClosure(Object signature, Object executable) {
            return dispatch.get(signature).createClosure(signature, executable);
        }
    }
}
