/*
 * Provides the specializing call nodes that invoke a native function through an NFI signature, one
 * class per call-node kind plus an uncached variant. Each node keeps an int `state` whose bits
 * record the active call strategies, and some also keep `exclude` for strategies that are ruled
 * out. The fast path in `execute` reads `state` and dispatches. On any miss it invalidates
 * compiled code and enters `executeAndSpecialize`, which takes the node lock, installs child
 * nodes, publishes new bits and releases the lock before making the call. Bit 0b1 marks a node
 * prepared ahead of time, and the first interpreted execution after that clears the preparation
 * through `resetAOT` and specializes afresh.
 */
package com.oracle.truffle.nfi;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.dsl.GenerateAOT;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.memory.MemoryFence;
import com.oracle.truffle.api.nodes.EncapsulatingNodeReference;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.IndirectCallNode;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.api.nodes.NodeUtil;
import com.oracle.truffle.api.nodes.RootNode;
import com.oracle.truffle.api.profiles.BranchProfile;
import com.oracle.truffle.nfi.CallSignatureNode.CachedCallSignatureNode;
import com.oracle.truffle.nfi.CallSignatureNode.OptimizedCallClosureNode;
import com.oracle.truffle.nfi.CallSignatureNode.OptimizedCallSignatureNode;
import com.oracle.truffle.nfi.ConvertTypeNode.ConvertFromNativeNode;
import com.oracle.truffle.nfi.ConvertTypeNode.ConvertToNativeNode;
import com.oracle.truffle.nfi.ConvertTypeNodeFactory.ConvertFromNativeNodeGen;
import com.oracle.truffle.nfi.ConvertTypeNodeFactory.ConvertToNativeNodeGen;
import com.oracle.truffle.nfi.NFISignature.ArgsCachedState;
import com.oracle.truffle.nfi.NFIType.TypeCachedState;
import com.oracle.truffle.nfi.backend.spi.NFIBackendSignatureLibrary;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@GeneratedBy(CallSignatureNode.class)
final class CallSignatureNodeFactory {

    @GeneratedBy(CallSignatureNode.OptimizedCallClosureNode.class)
    static final class OptimizedCallClosureNodeGen extends OptimizedCallClosureNode implements GenerateAOT.Provider {

        /**
         * Bits: 0b1 prepared for AOT, 0b10 call0 active, 0b100 call1 active. Volatile because
         * `executeAndSpecialize` writes it under the lock while the fast path reads it without the
         * lock.
         */
        @CompilerDirectives.CompilationFinal private volatile int state;
        /**
         * Bit 0b1 is set when call1 is installed, so `executeAndSpecialize` never builds call0
         * again until `resetAOT` clears it.
         */
        @CompilerDirectives.CompilationFinal private volatile int exclude;
        @CompilerDirectives.CompilationFinal private BranchProfile call0_exception__;
        /**
         * Adopted library for the first function object seen. Only valid for receivers it
         * `accepts`.
         */
        @Node.Child private InteropLibrary call0_interop_;
        @CompilerDirectives.CompilationFinal private BranchProfile call1_exception_;

        private OptimizedCallClosureNodeGen(TypeCachedState retType, ArgsCachedState argsState) {
            super(retType, argsState);
        }

        @Override
        Object execute(NFISignature signatureArg, Object functionArg, Object[] argsArg) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            int state_ = state;
            // After AOT preparation, the interpreter always routes through `executeAndSpecialize`
            // so the prepared state is reset before real profiling starts. Compiled code skips
            // this check.
            if (CompilerDirectives.inInterpreter() && (state_ & 0b1) != 0 /* prepared for AOT */) {
                return executeAndSpecialize(signatureArg, functionArg, argsArg);
            } else {
                if ((state_ & 0b110) != 0) {
                    // A receiver the cached library does not accept falls through to call1 if that
                    // is active. Otherwise it respecializes.
                    if ((state_ & 0b10) != 0 && call0_interop_.accepts(functionArg)) {
                        return doCall(signatureArg, functionArg, argsArg, call0_exception__, call0_interop_);
                    } else if ((state_ & 0b100) != 0) {
                        return call1Boundary(state_, signatureArg, functionArg, argsArg);
                    }
                }
            }
            // Reaching here means the current bits cannot handle the arguments, so compiled code
            // that assumed these bits is discarded before the state changes.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(signatureArg, functionArg, argsArg);
        }

        /**
         * Kept out of compiled code because the uncached library dispatches dynamically on each
         * call.
         */
        @CompilerDirectives.TruffleBoundary
        private Object call1Boundary(int state_, NFISignature signatureArg, Object functionArg, Object[] argsArg) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            // The uncached library has no parent in the tree, so this node is set as the current
            // encapsulating node for the duration of the call. The previous value is restored in
            // `finally`, even when `doCall` throws.
            EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
            Node prev_ = encapsulating_.set(this);
            try {
                return doCall(signatureArg, functionArg, argsArg, call1_exception_, INTEROP_LIBRARY.getUncached(functionArg));
            } finally {
                encapsulating_.set(prev_);
            }
        }

        private Object executeAndSpecialize(NFISignature signatureArg, Object functionArg, Object[] argsArg) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            // `hasLock` tracks whether the lock is still held. Every path that unlocks early
            // clears it, so the `finally` block never unlocks twice.
            Lock lock = getLock();
            boolean hasLock = true;
            lock.lock();
            try {
                if ((state & 0b1) != 0 /* prepared for AOT */) {
                    resetAOT();
                }
                int state_ = state;
                int exclude_ = exclude;
                // Call0 is only considered while nothing is excluded.
                if (exclude_ == 0) {
                    boolean call0_done = false;
                    // Another thread may have installed call0 for an accepted receiver between the
                    // fast-path miss and taking the lock. In that case the existing library is
                    // reused.
                    if ((state_ & 0b10) != 0 && call0_interop_.accepts(functionArg)) {
                        call0_done = true;
                    }
                    if (!call0_done) {
                        // Only one cached library is ever built. For example, the first call with
                        // function A installs call0 for A. A later call with B, which that library
                        // does not accept, finds bit 0b10 already set, leaves `call0_done` false
                        // and drops to call1.
                        if ((state_ & 0b10) == 0) {
                            call0_exception__ = BranchProfile.create();
                            call0_interop_ = super.insert(INTEROP_LIBRARY.create(functionArg));
                            state_ = state = state_ | 0b10;
                            call0_done = true;
                        }
                    }
                    if (call0_done) {
                        // The lock is released before the native call so other threads can
                        // specialize while this call runs.
                        hasLock = false;
                        lock.unlock();
                        return doCall(signatureArg, functionArg, argsArg, call0_exception__, call0_interop_);
                    }
                }
                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                Node prev_ = encapsulating_.set(this);
                try {
                    call1_exception_ = BranchProfile.create();
                    // Excluding call0 and clearing its bit happen together. For example, state
                    // 0b10 becomes (0b10 & 0xfffffffd) | 0b100 = 0b100.
                    exclude = exclude_ = exclude_ | 0b1;
                    state_ = state = (state_ & 0xfffffffd) | 0b100;
                    hasLock = false;
                    lock.unlock();
                    return doCall(signatureArg, functionArg, argsArg, call1_exception_, INTEROP_LIBRARY.getUncached(functionArg));
                } finally {
                    encapsulating_.set(prev_);
                }
            } finally {
                if (hasLock) {
                    lock.unlock();
                }
            }
        }

        @Override
        public NodeCost getCost() {
            int state_ = state;
            // No strategy bit set means the node has not run yet.
            if ((state_ & 0b110) == 0b0) {
                return NodeCost.UNINITIALIZED;
            } else if ((state_ & 0b110 & (state_ & 0b110) - 1) == 0) {
                return NodeCost.MONOMORPHIC;
            } else {
                return NodeCost.POLYMORPHIC;
            }
        }

        @Override
        public void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
            // Preparation mutates the node, so an adoptable node must hold its lock here.
            assert !isAdoptable() || ((ReentrantLock)getLock()).isHeldByCurrentThread() : "During prepare AST lock must be held.";
            int state_ = state;
            if ((state_ & 0b1) != 0 /* prepared for AOT */) {
                return;
            }
            // This class installs no children during preparation. It only marks the node, so
            // `resetAOT` can simply zero the fields.
            state = state_ = state_ | 0b1 /* prepared for AOT */;
        }

        private void resetAOT() {
            int state_ = state;
            if ((state_ & 0b1) == 0 /* not prepared for AOT */) {
                return;
            }
            // Clearing `exclude` as well lets call0 be chosen again after the reset.
            state = 0;
            exclude = 0;
        }

        /**
         * Builds an unspecialized node with no strategy bits set.
         */
        public static OptimizedCallClosureNode create(TypeCachedState retType, ArgsCachedState argsState) {
            return new OptimizedCallClosureNodeGen(retType, argsState);
        }

    }
    @GeneratedBy(CallSignatureNode.CachedCallSignatureNode.class)
    static final class CachedCallSignatureNodeGen extends CachedCallSignatureNode implements GenerateAOT.Provider {

        /**
         * Shared stateless instance returned by `getUncached`.
         */
        private static final Uncached UNCACHED = new Uncached();
        /**
         * Bits: 0b1 prepared for AOT, 0b10 direct cache active, 0b100 indirect call active, 0b1000
         * slow path active.
         */
        @CompilerDirectives.CompilationFinal private volatile int state;
        /**
         * Bit 0b1 excludes the direct cache once the indirect call has been installed.
         */
        @CompilerDirectives.CompilationFinal private volatile int exclude;
        /**
         * Head of a linked list of cache entries, newest first, holding at most three entries.
         */
        @Node.Child private OptimizedDirectData optimizedDirectCache;
        @Node.Child private IndirectCallNode optimizedIndirectCall;
        @Node.Child private SlowPathData slowPathCache;

        private CachedCallSignatureNodeGen() {
        }

        @Override
        @ExplodeLoop
        Object execute(NFISignature signatureArg, Object functionArg, Object[] argsArg) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            int state_ = state;
            if (CompilerDirectives.inInterpreter() && (state_ & 0b1) != 0 /* prepared for AOT */) {
                return executeAndSpecialize(signatureArg, functionArg, argsArg);
            } else {
                // Strategies are tried in order: direct cache, then indirect call, then slow path.
                if ((state_ & 0b1110) != 0 /* is-active doOptimizedDirect(NFISignature, Object, Object[], SignatureCachedState, CallSignatureNode);doOptimizedIndirect(NFISignature, Object, Object[], IndirectCallNode);doSlowPath(NFISignature, Object, Object[], BranchProfile, ConvertToNativeNode, ConvertFromNativeNode, NFIBackendSignatureLibrary) */) {
                    if ((state_ & 0b10) != 0 /* is-active doOptimizedDirect(NFISignature, Object, Object[], SignatureCachedState, CallSignatureNode) */) {
                        OptimizedDirectData s0_ = this.optimizedDirectCache;
                        while (s0_ != null) {
                            assert s0_.cachedState_ != null;
                            // Entries match by reference equality of `cachedState`, not by
                            // `equals`. Each entry carries a call node built from that exact
                            // state.
                            if ((signatureArg.cachedState == s0_.cachedState_)) {
                                    return doOptimizedDirect(signatureArg, functionArg, argsArg, s0_.cachedState_, s0_.call_);
                            }
                            s0_ = s0_.next_;
                        }
                    }
                    if ((state_ & 0b100) != 0 /* is-active doOptimizedIndirect(NFISignature, Object, Object[], IndirectCallNode) */ ) {
                        // Once the direct cache is excluded, the indirect call serves every
                        // signature with a non-null cached state.
                        if (signatureArg.cachedState != null) {
                            return doOptimizedIndirect(signatureArg, functionArg, argsArg, this.optimizedIndirectCall);
                        }
                    }
                    if ((state_ & 0b1000) != 0 /* is-active doSlowPath(NFISignature, Object, Object[], BranchProfile, ConvertToNativeNode, ConvertFromNativeNode, NFIBackendSignatureLibrary) */ ) {
                        SlowPathData s3_ = this.slowPathCache;
                        if (s3_ != null) {
                            // The slow path is only taken for signatures without cached state.
                            if (signatureArg.cachedState == null) {
                                return doSlowPath(signatureArg, functionArg, argsArg, s3_.exception_, s3_.convertArg_, s3_.convertRet_, s3_.nativeLibrary_);
                            }
                        }
                    }
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(signatureArg, functionArg, argsArg);
        }

        private Object executeAndSpecialize(NFISignature signatureArg, Object functionArg, Object[] argsArg) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            Lock lock = getLock();
            boolean hasLock = true;
            lock.lock();
            try {
                if ((state & 0b1) != 0 /* prepared for AOT */) {
                    resetAOT();
                }
                int state_ = state;
                // Holds the candidate key for a new direct-cache entry. It stays null when the
                // signature has no cached state.
                NFISignature.SignatureCachedState doOptimizedDirect_signature__check = null;
                int exclude_ = exclude;
                if ((exclude_ & 0b1) == 0 /* is-not-excluded doOptimizedDirect(NFISignature, Object, Object[], SignatureCachedState, CallSignatureNode) */) {
                    // `count0_` counts the entries walked without a match. This bounds the cache
                    // size.
                    int count0_ = 0;
                    OptimizedDirectData s0_ = this.optimizedDirectCache;
                    if ((state_ & 0b10) != 0 /* is-active doOptimizedDirect(NFISignature, Object, Object[], SignatureCachedState, CallSignatureNode) */) {
                        while (s0_ != null) {
                            assert s0_.cachedState_ != null;
                            if ((signatureArg.cachedState == s0_.cachedState_)) {
                                break;
                            }
                            s0_ = s0_.next_;
                            count0_++;
                        }
                    }
                    // A null `s0_` means no entry matched, or the cache is not active yet.
                    if (s0_ == null) {
                        doOptimizedDirect_signature__check = (signatureArg.cachedState);
                        // A fourth distinct state finds `count0_` = 3 and gets no entry, so
                        // control falls to the indirect case below.
                        if (doOptimizedDirect_signature__check != null && count0_ < 3) {
                            // The new entry's `next_` is the old head, so it is prepended and
                            // older entries stay reachable.
                            s0_ = super.insert(new OptimizedDirectData(optimizedDirectCache));
                            s0_.cachedState_ = doOptimizedDirect_signature__check;
                            s0_.call_ = s0_.insertAccessor(doOptimizedDirect_signature__check.createOptimizedSignatureCall());
                            // The fence orders the writes that fill the entry before the write
                            // that publishes it. This keeps lock-free readers from seeing a partly
                            // built entry.
                            MemoryFence.storeStore();
                            optimizedDirectCache = s0_;
                            state_ = state = state_ | 0b10 /* add-active doOptimizedDirect(NFISignature, Object, Object[], SignatureCachedState, CallSignatureNode) */;
                        }
                    }
                    if (s0_ != null) {
                        hasLock = false;
                        lock.unlock();
                        return doOptimizedDirect(signatureArg, functionArg, argsArg, s0_.cachedState_, s0_.call_);
                    }
                }
                // Reached when the direct cache is excluded, full, or not applicable. This case
                // replaces the whole direct cache with a single indirect call and drops the list.
                if (signatureArg.cachedState != null) {
                    {
                        optimizedIndirectCall = super.insert(IndirectCallNode.create());
                        exclude = exclude_ = exclude_ | 0b1 /* add-excluded doOptimizedDirect(NFISignature, Object, Object[], SignatureCachedState, CallSignatureNode) */;
                        optimizedDirectCache = null;
                        // Removes bit 0b10 and adds 0b100. For example, 0b1010 becomes 0b1100.
                        state_ = state = (state_ & 0xfffffffd /* remove-active doOptimizedDirect(NFISignature, Object, Object[], SignatureCachedState, CallSignatureNode) */) | 0b100 /* add-active doOptimizedIndirect(NFISignature, Object, Object[], IndirectCallNode) */;
                    }
                    hasLock = false;
                    lock.unlock();
                    return doOptimizedIndirect(signatureArg, functionArg, argsArg, this.optimizedIndirectCall);
                }
                // Signatures with null cached state get a fresh slow-path holder with its own
                // conversion nodes and backend library.
                if (signatureArg.cachedState == null) {
                    SlowPathData s3_;
                    {
                        s3_ = super.insert(new SlowPathData());
                        s3_.exception_ = BranchProfile.create();
                        s3_.convertArg_ = s3_.insertAccessor(ConvertToNativeNodeGen.create());
                        s3_.convertRet_ = s3_.insertAccessor(ConvertFromNativeNodeGen.create());
                        // The backend library dispatches over up to three different receivers
                        // before it turns generic.
                        s3_.nativeLibrary_ = s3_.insertAccessor(NFI_BACKEND_SIGNATURE_LIBRARY.createDispatched(3));
                        MemoryFence.storeStore();
                        // Fenced like the direct cache so the fast path never sees a holder whose
                        // children are still unset.
                        slowPathCache = s3_;
                        state_ = state = state_ | 0b1000 /* add-active doSlowPath(NFISignature, Object, Object[], BranchProfile, ConvertToNativeNode, ConvertFromNativeNode, NFIBackendSignatureLibrary) */;
                    }
                    hasLock = false;
                    lock.unlock();
                    return doSlowPath(signatureArg, functionArg, argsArg, s3_.exception_, s3_.convertArg_, s3_.convertRet_, s3_.nativeLibrary_);
                }
                throw new UnsupportedSpecializationException(this, new Node[] {null, null, null}, signatureArg, functionArg, argsArg);
            } finally {
                if (hasLock) {
                    lock.unlock();
                }
            }
        }

        @Override
        public NodeCost getCost() {
            int state_ = state;
            if ((state_ & 0b1110) == 0b0  /* is-not doOptimizedDirect(NFISignature, Object, Object[], SignatureCachedState, CallSignatureNode) && is-not doOptimizedIndirect(NFISignature, Object, Object[], IndirectCallNode) && is-not doSlowPath(NFISignature, Object, Object[], BranchProfile, ConvertToNativeNode, ConvertFromNativeNode, NFIBackendSignatureLibrary) */) {
                return NodeCost.UNINITIALIZED;
            } else if ((state_ & 0b1110 & (state_ & 0b1110) - 1) == 0) {
                OptimizedDirectData s0_ = this.optimizedDirectCache;
                if (s0_ == null || s0_.next_ == null) {
                    return NodeCost.MONOMORPHIC;
                }
            }
            return NodeCost.POLYMORPHIC;
        }

        @Override
        public void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
            assert !isAdoptable() || ((ReentrantLock)getLock()).isHeldByCurrentThread() : "During prepare AST lock must be held.";
            int state_ = state;
            if ((state_ & 0b1) != 0 /* prepared for AOT */) {
                return;
            }
            {
                optimizedIndirectCall = super.insert(IndirectCallNode.create());
                exclude |= 1 /* add-excluded doOptimizedDirect(NFISignature, Object, Object[], SignatureCachedState, CallSignatureNode) */;
                optimizedDirectCache = null;
                state_ = (state_ & 0xfffffffd /* remove-active doOptimizedDirect(NFISignature, Object, Object[], SignatureCachedState, CallSignatureNode) */);
                SlowPathData s3_;
                s3_ = super.insert(new SlowPathData());
                s3_.exception_ = BranchProfile.create();
                s3_.convertArg_ = s3_.insertAccessor(ConvertToNativeNodeGen.create());
                s3_.convertRet_ = s3_.insertAccessor(ConvertFromNativeNodeGen.create());
                s3_.nativeLibrary_ = s3_.insertAccessor(NFI_BACKEND_SIGNATURE_LIBRARY.createDispatched(3));
                // Profiles are disabled while prepared, and `resetAOT` calls `reset` on this one
                // before real execution.
                s3_.exception_.disable();
                MemoryFence.storeStore();
                slowPathCache = s3_;
                // Guards against preparation recursing back into a node that is already being
                // prepared.
                assert NodeUtil.assertRecursion(s3_.convertArg_, 1);
                ((GenerateAOT.Provider) s3_.convertArg_).prepareForAOT(language, root);
                assert NodeUtil.assertRecursion(s3_.convertRet_, 1);
                ((GenerateAOT.Provider) s3_.convertRet_).prepareForAOT(language, root);
                // The dispatched library may or may not support preparation, so it is checked with
                // `instanceof` instead of being cast.
                if (s3_.nativeLibrary_ instanceof GenerateAOT.Provider) {
                    assert NodeUtil.assertRecursion(s3_.nativeLibrary_, 1);
                    ((GenerateAOT.Provider) s3_.nativeLibrary_).prepareForAOT(language, root);
                }
                // 0xd is 0b1101: prepared, indirect active and slow path active, with the direct
                // bit cleared earlier.
                state = state_ = state_ | 0xd /* add-active doOptimizedIndirect(NFISignature, Object, Object[], IndirectCallNode);doSlowPath(NFISignature, Object, Object[], BranchProfile, ConvertToNativeNode, ConvertFromNativeNode, NFIBackendSignatureLibrary); prepared for AOT */;
            }
        }

        /**
         * Undoes preparation so that the next specialization starts from an empty state.
         */
        private void resetAOT() {
            int state_ = state;
            if ((state_ & 0b1) == 0 /* not prepared for AOT */) {
                return;
            }
            if ((state_ & 0b1000) != 0 /* is-active doSlowPath(NFISignature, Object, Object[], BranchProfile, ConvertToNativeNode, ConvertFromNativeNode, NFIBackendSignatureLibrary) */) {
                slowPathCache.exception_.reset();
            }
            state = 0;
            exclude = 0;
            // The prepared slow-path holder is dropped, so a real slow-path call builds a new one.
            slowPathCache = null;
        }

        /**
         * Builds an unspecialized cached node.
         */
        public static CachedCallSignatureNode create() {
            return new CachedCallSignatureNodeGen();
        }

        public static CachedCallSignatureNode getUncached() {
            return UNCACHED;
        }
        @GeneratedBy(CallSignatureNode.CachedCallSignatureNode.class)
        private static final class OptimizedDirectData extends Node {

            @Node.Child OptimizedDirectData next_;
            @CompilerDirectives.CompilationFinal NFISignature.SignatureCachedState cachedState_;
            @Node.Child CallSignatureNode call_;

            OptimizedDirectData(OptimizedDirectData next_) {
                this.next_ = next_;
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.NONE;
            }

            <T extends Node> T insertAccessor(T node) {
                return super.insert(node);
            }
        }
        @GeneratedBy(CallSignatureNode.CachedCallSignatureNode.class)
        private static final class SlowPathData extends Node {

            @CompilerDirectives.CompilationFinal BranchProfile exception_;
            @Node.Child ConvertToNativeNode convertArg_;
            @Node.Child ConvertFromNativeNode convertRet_;
            @Node.Child NFIBackendSignatureLibrary nativeLibrary_;

            SlowPathData() {
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.NONE;
            }

            <T extends Node> T insertAccessor(T node) {
                return super.insert(node);
            }
        }
        @GeneratedBy(CallSignatureNode.CachedCallSignatureNode.class)
        private static final class Uncached extends CachedCallSignatureNode {

            /**
             * Runs behind a boundary because nothing here is constant for compilation.
             */
            @CompilerDirectives.TruffleBoundary
            @Override
            Object execute(NFISignature signatureArg, Object functionArg, Object[] argsArg) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
                if (signatureArg.cachedState != null) {
                    // Uses the shared uncached indirect call node for any signature with cached
                    // state.
                    return doOptimizedIndirect(signatureArg, functionArg, argsArg, IndirectCallNode.getUncached());
                }
                if (signatureArg.cachedState == null) {
                    return doSlowPath(signatureArg, functionArg, argsArg, BranchProfile.getUncached(), ConvertToNativeNodeGen.getUncached(), ConvertFromNativeNodeGen.getUncached(), NFI_BACKEND_SIGNATURE_LIBRARY.getUncached());
                }
                throw new UnsupportedSpecializationException(this, new Node[] {null, null, null}, signatureArg, functionArg, argsArg);
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            public boolean isAdoptable() {
                return false;
            }
        }
    }
    @GeneratedBy(CallSignatureNode.OptimizedCallSignatureNode.class)
    static final class OptimizedCallSignatureNodeGen extends OptimizedCallSignatureNode implements GenerateAOT.Provider {

        /**
         * Bits: 0b1 prepared for AOT, 0b10 `doCall` active.
         */
        @CompilerDirectives.CompilationFinal private volatile int state;
        @CompilerDirectives.CompilationFinal private BranchProfile exception__;
        /**
         * Dispatched library limited to one receiver before it turns generic.
         */
        @Node.Child private NFIBackendSignatureLibrary backendLibrary_;

        private OptimizedCallSignatureNodeGen(TypeCachedState retType, ArgsCachedState argsState) {
            super(retType, argsState);
        }

        @Override
        Object execute(NFISignature signatureValue, Object functionValue, Object[] argsValue) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            int state_ = state;
            // As in the other nodes, the first interpreted call after AOT preparation resets the
            // prepared state before calling.
            if (CompilerDirectives.inInterpreter() && (state_ & 0b1) != 0 /* prepared for AOT */) {
                return executeAndSpecialize(signatureValue, functionValue, argsValue);
            } else {
                if ((state_ & 0b10) != 0 /* is-active doCall(NFISignature, Object, Object[], BranchProfile, NFIBackendSignatureLibrary) */) {
                    return doCall(signatureValue, functionValue, argsValue, exception__, backendLibrary_);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(signatureValue, functionValue, argsValue);
        }

        /**
         * Unconditionally installs a fresh profile and library, even if another thread already did
         * so, and then calls outside the lock.
         */
        private Object executeAndSpecialize(NFISignature signatureValue, Object functionValue, Object[] argsValue) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            Lock lock = getLock();
            boolean hasLock = true;
            lock.lock();
            try {
                if ((state & 0b1) != 0 /* prepared for AOT */) {
                    resetAOT();
                }
                int state_ = state;
                {
                    exception__ = BranchProfile.create();
                    backendLibrary_ = super.insert(NFI_BACKEND_SIGNATURE_LIBRARY.createDispatched(1));
                    state = state_ = state_ | 0b10 /* add-active doCall(NFISignature, Object, Object[], BranchProfile, NFIBackendSignatureLibrary) */;
                }
                hasLock = false;
                lock.unlock();
                return doCall(signatureValue, functionValue, argsValue, exception__, backendLibrary_);
            } finally {
                if (hasLock) {
                    lock.unlock();
                }
            }
        }

        @Override
        public NodeCost getCost() {
            int state_ = state;
            if ((state_ & 0b10) == 0b0  /* is-not doCall(NFISignature, Object, Object[], BranchProfile, NFIBackendSignatureLibrary) */) {
                return NodeCost.UNINITIALIZED;
            } else {
                return NodeCost.MONOMORPHIC;
            }
        }

        @Override
        public void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
            assert !isAdoptable() || ((ReentrantLock)getLock()).isHeldByCurrentThread() : "During prepare AST lock must be held.";
            // Preparation installs the same children as a normal specialization, but with the
            // profile disabled.
            int state_ = state;
            if ((state_ & 0b1) != 0 /* prepared for AOT */) {
                return;
            }
            exception__ = BranchProfile.create();
            backendLibrary_ = super.insert(NFI_BACKEND_SIGNATURE_LIBRARY.createDispatched(1));
            exception__.disable();
            if (backendLibrary_ instanceof GenerateAOT.Provider) {
                assert NodeUtil.assertRecursion(backendLibrary_, 1);
                ((GenerateAOT.Provider) backendLibrary_).prepareForAOT(language, root);
            }
            // 0x3 sets both the prepared bit and the `doCall` bit.
            state = state_ = state_ | 0x3 /* add-active doCall(NFISignature, Object, Object[], BranchProfile, NFIBackendSignatureLibrary); prepared for AOT */;
        }

        /**
         * Re-enables the disabled profile if present and clears the children, so the next
         * specialization rebuilds them.
         */
        private void resetAOT() {
            int state_ = state;
            if ((state_ & 0b1) == 0 /* not prepared for AOT */) {
                return;
            }
            if ((state_ & 0b10) != 0 /* is-active doCall(NFISignature, Object, Object[], BranchProfile, NFIBackendSignatureLibrary) */) {
                exception__.reset();
            }
            state = 0;
            backendLibrary_ = null;
        }

        /**
         * Builds the node for the given return-type and argument cached states, with no
         * specialization active.
         */
        public static OptimizedCallSignatureNode create(TypeCachedState retType, ArgsCachedState argsState) {
            return new OptimizedCallSignatureNodeGen(retType, argsState);
        }

    }
    /**
     * Resolved once and shared by all nodes here to create cached, dispatched or uncached backend
     * signature libraries.
     */
    private static final LibraryFactory<NFIBackendSignatureLibrary> NFI_BACKEND_SIGNATURE_LIBRARY = LibraryFactory.resolve(NFIBackendSignatureLibrary.class);
    /**
     * Used by the closure node for its cached library (call0) and its uncached library (call1).
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY = LibraryFactory.resolve(InteropLibrary.class);

}
