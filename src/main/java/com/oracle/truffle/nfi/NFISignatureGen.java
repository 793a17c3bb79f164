/*
 * Exports SignatureLibrary for signatures in two forms. Cached is a node per call site: call runs
 * through its own CachedCallSignatureNode, and createClosure uses a backend library dispatched
 * over up to 3 receivers. Uncached serves every lookup without a node; its call uses the uncached
 * call node behind a TruffleBoundary, and its createClosure uses the uncached backend library.
 * bind needs neither form's state. Only Cached takes part in AOT preparation, which prepares its
 * children while the caller holds the AST lock.
 */
package com.oracle.truffle.nfi;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.dsl.GenerateAOT;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.api.nodes.NodeUtil;
import com.oracle.truffle.api.nodes.RootNode;
import com.oracle.truffle.nfi.CallSignatureNode.CachedCallSignatureNode;
import com.oracle.truffle.nfi.CallSignatureNodeFactory.CachedCallSignatureNodeGen;
import com.oracle.truffle.nfi.api.SignatureLibrary;
import com.oracle.truffle.nfi.backend.spi.NFIBackendSignatureLibrary;

import java.util.concurrent.locks.ReentrantLock;

/**
 * This registers the SignatureLibrary export for NFISignature. The static block runs when the
 * class is loaded, on the first lookup of the library for a signature.
 */
@GeneratedBy(NFISignature.class)
final class NFISignatureGen {

    /**
     * Resolved once. Cached makes a dispatched instance from it, and Uncached uses its uncached
     * instance.
     */
    private static final LibraryFactory<NFIBackendSignatureLibrary> NFI_BACKEND_SIGNATURE_LIBRARY = LibraryFactory.resolve(NFIBackendSignatureLibrary.class);

    static {
        // Ties NFISignature to this export, so SignatureLibrary lookups on a signature reach
        // createCached or createUncached.
        LibraryExport.register(NFISignature.class, new SignatureLibraryExports());
    }

    private NFISignatureGen() {
    }

    @GeneratedBy(NFISignature.class)
    private static final class SignatureLibraryExports extends LibraryExport<SignatureLibrary> {

        /**
         * Uncached holds no state, so one instance serves every uncached lookup.
         */
        private static final SignatureLibraryExports.Uncached UNCACHED = new SignatureLibraryExports.Uncached();

        private SignatureLibraryExports() {
            super(SignatureLibrary.class, NFISignature.class, false, false, 0);
        }

        @Override
        protected SignatureLibrary createUncached(Object receiver) {
            assert receiver instanceof NFISignature;
            return UNCACHED;
        }

        @Override
        protected SignatureLibrary createCached(Object receiver) {
            assert receiver instanceof NFISignature;
            // Unlike the uncached case, each cached lookup gets a new node, so each call site
            // keeps its own cache of signature states.
            return new Cached();
        }

        /**
         * The call site of every signature that this library is sent to: its call node caches the
         * signatures' states, and its backend library their backend signatures.
         */
        @GeneratedBy(NFISignature.class)
        private static final class Cached extends SignatureLibrary implements GenerateAOT.Provider {

            /**
             * Holds this site's cache of signature states. Every call on this library shares it,
             * whichever signature the call gets.
             */
            @Node.Child private CachedCallSignatureNode callSignature_;
            @Node.Child private NFIBackendSignatureLibrary backendLibrary_;

            protected Cached() {
                this.callSignature_ = super.insert(CachedCallSignatureNodeGen.create());
                // createDispatched(3) lets this one child serve any backend signature,
                // specializing on at most 3 before it falls back to a generic form.
                this.backendLibrary_ = super.insert(NFI_BACKEND_SIGNATURE_LIBRARY.createDispatched(3));
            }

            @Override
            public boolean accepts(Object receiver) {
                // Accepts any signature, not only the one the library was created for, because the
                // per-signature data lives in the children's caches.
                return receiver instanceof NFISignature;
            }

            @Override
            public Object call(Object receiver, Object function, Object... args) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // The signature passes itself and this site's call node, so the site's cache sees
                // every signature called here.
                return ((NFISignature) receiver).call(function, args, callSignature_);
            }

            @Override
            public Object bind(Object receiver, Object function) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // bind needs no node. The bound function stores the signature and the function,
                // and later calls through the uncached library.
                return ((NFISignature) receiver).bind(function);
            }

            @Override
            public Object createClosure(Object receiver, Object executable) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // The backend receives the signature's backend signature and a new NFIClosure
                // through this site's dispatched backend library.
                return ((NFISignature) receiver).createClosure(executable, backendLibrary_);
            }

            @Override
            public void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
                // Preparation may run only with the AST lock held, unless the library is not
                // adoptable; main takes the lock around it.
                assert !isAdoptable() || ((ReentrantLock) getLock()).isHeldByCurrentThread() : "During prepare AST lock must be held.";
                assert NodeUtil.assertRecursion(callSignature_, 1);
                ((GenerateAOT.Provider) callSignature_).prepareForAOT(language, root);
                // Only the backend library is checked for AOT support before it is prepared.
                if (backendLibrary_ instanceof GenerateAOT.Provider) {
                    assert NodeUtil.assertRecursion(backendLibrary_, 1);
                    ((GenerateAOT.Provider) backendLibrary_).prepareForAOT(language, root);
                }
            }
        }

        @GeneratedBy(NFISignature.class)
        private static final class Uncached extends SignatureLibrary {

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                return receiver instanceof NFISignature;
            }

            @Override
            public boolean isAdoptable() {
                // Shared by every lookup, so never adopted into a node tree.
                return false;
            }

            @Override
            public NodeCost getCost() {
                // Reported as megamorphic: it caches nothing and treats every signature the same
                // way.
                return NodeCost.MEGAMORPHIC;
            }

            /**
             * The boundary keeps this call out of compiled code, since there is no cached node to
             * specialize on.
             */
            @Override
            @CompilerDirectives.TruffleBoundary
            public Object call(Object receiver, Object function, Object... args) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // CachedCallSignatureNodeGen.getUncached() supplies the one call node that all
                // uncached calls share, because the signature's call requires a node.
                return ((NFISignature) receiver).call(function, args, CachedCallSignatureNodeGen.getUncached());
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object bind(Object receiver, Object function) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((NFISignature) receiver).bind(function);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object createClosure(Object receiver, Object executable) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Uses the uncached backend library, in keeping with this library's no-cache form.
                return ((NFISignature) receiver).createClosure(executable, NFI_BACKEND_SIGNATURE_LIBRARY.getUncached());
            }
        }
    }
}
