package com.oracle.truffle.nfi;

import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.dsl.GenerateAOT;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.library.LibraryDispatch;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.RootNode;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Registers the dispatched NFITypeLibrary. The factory loads this class when the library is
 * resolved.
 */
@GeneratedBy(NFITypeLibrary.class)
final class NFITypeLibraryGen {

    static {
        // Dispatched::new receives the dispatch node the factory makes for each dispatched
        // library.
        LibraryFactory.registerDispatched(NFITypeLibrary.class, Dispatched::new);
    }

    private NFITypeLibraryGen() {
    }

    /**
     * Each message goes on to the library of its receiver's export, which the dispatch caches.
     * Preparing for AOT caches a library of each export registered for AOT.
     */
    @GeneratedBy(NFITypeLibrary.class)
    private static final class Dispatched extends NFITypeLibrary implements GenerateAOT.Provider {

        @Node.Child private LibraryDispatch<NFITypeLibrary> dispatch;

        private Dispatched(LibraryDispatch<NFITypeLibrary> dispatch) {
            // insert adopts the dispatch as a child, so the libraries it caches live in this
            // node's tree.
            this.dispatch = super.insert(dispatch);
        }

        @Override
        public boolean accepts(Object receiver) {
            // Any receiver is accepted because the dispatch picks the export per receiver, so this
            // library never needs replacing.
            return true;
        }

        @Override
        public Object convertToNative(NFIType.TypeCachedState receiver, NFIType type, Object value) {
            return dispatch.get(receiver).convertToNative(receiver, type, value);
        }

        @Override
        public Object convertFromNative(NFIType.TypeCachedState receiver, NFIType type, Object value) {
            return dispatch.get(receiver).convertFromNative(receiver, type, value);
        }

        @Override
        public void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
            // An adoptable library must be prepared under its root's lock; callers take
            // root.getLock() around prepareForAOT.
            assert !isAdoptable() || ((ReentrantLock) getLock()).isHeldByCurrentThread() : "During prepare AST lock must be held.";
            dispatch.prepareForAOT(language, root);
        }
    }
}
