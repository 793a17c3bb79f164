/*
 * Forwards a backend signature's call and createClosure messages through a child LibraryDispatch
 * that picks the library exported for the signature object. The function, the already converted
 * arguments and the executable are handed on untouched. AOT preparation is passed down to the
 * dispatch, so a prepared call site has the backend's exports cached ahead of use.
 */
package com.oracle.truffle.nfi.backend.spi;

import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.dsl.GenerateAOT;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.LibraryDispatch;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.RootNode;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Registers the dispatched NFIBackendSignatureLibrary. The factory loads this class when the
 * library is resolved.
 */
@GeneratedBy(NFIBackendSignatureLibrary.class)
final class NFIBackendSignatureLibraryGen {

    static {
        // The factory builds a Dispatched around each LibraryDispatch it creates, through this
        // constructor reference.
        LibraryFactory.registerDispatched(NFIBackendSignatureLibrary.class, Dispatched::new);
    }

    private NFIBackendSignatureLibraryGen() {
    }

    /**
     * Each message goes on to the library of its receiver's export, which the dispatch caches.
     * Preparing for AOT caches a library of each export registered for AOT.
     */
    @GeneratedBy(NFIBackendSignatureLibrary.class)
    private static final class Dispatched extends NFIBackendSignatureLibrary implements GenerateAOT.Provider {

        @Node.Child private LibraryDispatch<NFIBackendSignatureLibrary> dispatch;

        private Dispatched(LibraryDispatch<NFIBackendSignatureLibrary> dispatch) {
            // Adopting the dispatch through insert ties its cached libraries to this node's tree.
            this.dispatch = super.insert(dispatch);
        }

        @Override
        public boolean accepts(Object receiver) {
            // Always true, since the dispatch does the choosing by receiver.
            return true;
        }

        @Override
        public Object call(Object signature, Object function, Object... args) throws UnsupportedTypeException, UnsupportedMessageException {
            return dispatch.get(signature).call(signature, function, args);
        }

        @Override
        public Object createClosure(Object signature, Object executable) {
            return dispatch.get(signature).createClosure(signature, executable);
        }

        @Override
        public void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
            // Only an adoptable instance must hold its AST lock while preparing; a non-adoptable
            // one skips the check.
            assert !isAdoptable() || ((ReentrantLock) getLock()).isHeldByCurrentThread() : "During prepare AST lock must be held.";
            dispatch.prepareForAOT(language, root);
        }
    }
}
