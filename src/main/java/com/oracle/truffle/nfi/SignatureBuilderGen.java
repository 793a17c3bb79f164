/*
 * Registers an implementation of NFIBackendSignatureBuilderLibrary for
 * NFISignature.SignatureBuilder receivers, with a cached and an uncached variant. The static
 * initializer hands an exports object to LibraryExport, which creates a Cached node per receiver
 * or a shared Uncached instance on request. Cached holds a child backend library for the
 * receiver's backendBuilder and a bit set in state_0_ recording which specializations of
 * addArgument, setReturnType and build have been reached. A miss on the fast path falls into a
 * locked specialize method that updates those bits and at most three inline-cache entries before
 * calling the chosen specialization. Uncached sends every call to the generic specializations with
 * a backend library looked up per call.
 */
package com.oracle.truffle.nfi;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.memory.MemoryFence;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.nfi.backend.spi.NFIBackendSignatureBuilderLibrary;

import java.util.concurrent.locks.Lock;

/**
 * Holder for the library factories and the static registration; it has a private constructor and
 * is never instantiated.
 */
@GeneratedBy(NFISignature.SignatureBuilder.class)
final class SignatureBuilderGen {

    /**
     * Used only in the accepts assertions, to check that an exported receiver does not also
     * declare dynamic dispatch.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY = LibraryFactory.resolve(DynamicDispatchLibrary.class);
    /**
     * Supplies both the cached child library bound to a backendBuilder and the uncached lookups
     * used by Uncached.
     */
    private static final LibraryFactory<NFIBackendSignatureBuilderLibrary> BACKEND_BUILDER_LIBRARY = LibraryFactory.resolve(NFIBackendSignatureBuilderLibrary.class);

    static {
        // Runs when this class is initialized, so the export exists before any library lookup for
        // a SignatureBuilder receiver can succeed.
        LibraryExport.register(NFISignature.SignatureBuilder.class, new NFIBackendSignatureBuilderLibraryExports());
    }

    private SignatureBuilderGen() {
    }

    @GeneratedBy(NFISignature.SignatureBuilder.class)
    private static final class NFIBackendSignatureBuilderLibraryExports extends LibraryExport<NFIBackendSignatureBuilderLibrary> {

        private NFIBackendSignatureBuilderLibraryExports() {
            super(NFIBackendSignatureBuilderLibrary.class, NFISignature.SignatureBuilder.class, false, false, 0);
        }

        @Override
        protected NFIBackendSignatureBuilderLibrary createUncached(Object receiver) {
            assert receiver instanceof NFISignature.SignatureBuilder;
            // Uncached holds no per-receiver state; each call resolves the backend library from
            // the receiver it is given.
            return new Uncached();
        }

        @Override
        protected NFIBackendSignatureBuilderLibrary createCached(Object receiver) {
            assert receiver instanceof NFISignature.SignatureBuilder;
            // The receiver is only used at construction to bind the backend child library; later
            // calls may pass any receiver that accepts approves.
            return new Cached(receiver);
        }

        @GeneratedBy(NFISignature.SignatureBuilder.class)
        private static final class Cached extends NFIBackendSignatureBuilderLibrary {

            /**
             * Created for the backendBuilder of the receiver seen at construction, and passed to
             * every specialization as the backend library.
             */
            @Node.Child private NFIBackendSignatureBuilderLibrary backendBuilderLibrary_;
            /**
             * Active-specialization bits: 0b1 addArgument doCached, 0b10 addArgument doGeneric,
             * 0b100 setReturnType doSet, 0b1000 build doCached, 0b10000 build doGeneric. Zero
             * means nothing has run yet.
             */
            @CompilerDirectives.CompilationFinal private volatile int state_0_;
            /**
             * Excluded bits: 0b1 bans addArgument doCached and 0b10 bans build doCached; once set
             * they are never cleared, so that specialization stays off for this node.
             */
            @CompilerDirectives.CompilationFinal private volatile int exclude_;
            /**
             * Head of a newest-first linked list of at most three entries, each keyed by a
             * previous-arguments state and an argument type state.
             */
            @Node.Child private AddArgumentCachedData addArgumentCache_;
            /**
             * Head of a newest-first list of at most three cached signature states, keyed by args
             * and return type state identity.
             */
            @Node.Child private BuildCachedData buildCache_;

            protected Cached(Object receiver) {
                NFISignature.SignatureBuilder castReceiver = (NFISignature.SignatureBuilder) receiver;
                this.backendBuilderLibrary_ = super.insert(BACKEND_BUILDER_LIBRARY.create(castReceiver.backendBuilder));
            }

            @Override
            public boolean accepts(Object arg0Value) {
                assert !(arg0Value instanceof NFISignature.SignatureBuilder) || DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(arg0Value) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                if (arg0Value instanceof NFISignature.SignatureBuilder) {
                    NFISignature.SignatureBuilder arg0Value_ = (NFISignature.SignatureBuilder) arg0Value;
                    // A receiver whose backendBuilder the bound child library rejects is refused,
                    // so a different cached instance is created for it.
                    if (!backendBuilderLibrary_.accepts(arg0Value_.backendBuilder)) {
                        return false;
                    }
                    return true;
                } else {
                    return false;
                }
            }

            @ExplodeLoop
            @Override
            public void addArgument(Object arg0Value, Object arg1Value) {
                assert arg0Value instanceof NFISignature.SignatureBuilder : "Invalid library usage. Library does not accept given receiver.";
                assert getRootNode() != null : "Invalid libray usage. Cached library must be adopted by a RootNode before it is executed.";
                NFISignature.SignatureBuilder arg0Value_ = (NFISignature.SignatureBuilder) arg0Value;
                int state_0 = state_0_;
                // Fast path: only runs specializations whose bits are already set; anything else,
                // including a non-NFIType argument, goes to the slow path below.
                if ((state_0 & 0b11) != 0 /* is-active doCached || doGeneric */) {
                    if (arg1Value instanceof NFIType) {
                        NFIType arg1Value_ = (NFIType) arg1Value;
                        if ((state_0 & 0b1) != 0 /* is-active doCached */) {
                            AddArgumentCachedData s1_ = addArgumentCache_;
                            while (s1_ != null) {
                                // Both keys are compared by identity, so a hit needs the very same
                                // state objects; on a hit doCached reuses the precomputed
                                // newArgsState.
                                if ((arg0Value_.argsState == (s1_.prevArgsState)) && (arg1Value_.cachedState == s1_.argState)) {
                                    NFISignature.SignatureBuilder.AddArgument.doCached(arg0Value_, arg1Value_, s1_.prevArgsState, s1_.argState, s1_.newArgsState, this.backendBuilderLibrary_);
                                    return;
                                }
                                s1_ = s1_.next_;
                            }
                        }
                        if ((state_0 & 0b10) != 0 /* is-active doGeneric */) {
                            NFISignature.SignatureBuilder.AddArgument.doGeneric(arg0Value_, arg1Value_, this.backendBuilderLibrary_);
                            return;
                        }
                    }
                }
                // The specialization state is about to change, so compiled code depending on the
                // current bits is discarded and execution continues in the interpreter.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                addArgumentAndSpecialize(arg0Value_, arg1Value);
            }

            private void addArgumentAndSpecialize(NFISignature.SignatureBuilder arg0Value_, Object arg1Value) {
                // The lock serializes state changes when several threads hit the slow path on the
                // same node; the fields are re-read inside it.
                Lock lock = getLock();
                boolean hasLock = true;
                lock.lock();
                try {
                    int state_0 = state_0_;
                    int exclude = exclude_;
                    if (arg1Value instanceof NFIType) {
                        NFIType arg1Value_ = (NFIType) arg1Value;
                        if ((exclude & 0b1) == 0 /* is-not-excluded doCached */) {
                            // Counts entries walked without a match, to enforce the limit of three
                            // cached pairs.
                            int count3_ = 0;
                            AddArgumentCachedData s1_ = addArgumentCache_;
                            if ((state_0 & 0b1) != 0 /* is-active doCached */) {
                                while (s1_ != null) {
                                    if ((arg0Value_.argsState == (s1_.prevArgsState)) && (arg1Value_.cachedState == s1_.argState)) {
                                        break;
                                    }
                                    s1_ = s1_.next_;
                                    count3_++;
                                }
                            }
                            if (s1_ == null) {
                                // Example: entries for pairs A, B and C exist and pair D arrives;
                                // the walk ends with count3_ = 3, nothing is inserted, s1_ stays
                                // null, and the block below excludes doCached for good.
                                if (count3_ < 3) {
                                    s1_ = super.insert(new AddArgumentCachedData(addArgumentCache_));
                                    s1_.prevArgsState = arg0Value_.argsState;
                                    s1_.argState = arg1Value_.cachedState;
                                    // The resulting state is computed once here so each later hit
                                    // on this entry skips the addArg computation.
                                    s1_.newArgsState = s1_.prevArgsState.addArg(s1_.argState);
                                    // Makes the entry's fields visible before the entry is
                                    // published as the new head, so a lock-free reader on the fast
                                    // path never sees a half-filled entry.
                                    MemoryFence.storeStore();
                                    addArgumentCache_ = s1_;
                                    state_0 = state_0 | 0b1 /* add-active doCached */;
                                    state_0_ = state_0;
                                }
                            }
                            if (s1_ != null) {
                                // The lock is dropped before the specialization runs, so the
                                // backend call does not execute while holding it; hasLock stops
                                // the finally block from unlocking twice.
                                lock.unlock();
                                hasLock = false;
                                NFISignature.SignatureBuilder.AddArgument.doCached(arg0Value_, arg1Value_, s1_.prevArgsState, s1_.argState, s1_.newArgsState, this.backendBuilderLibrary_);
                                return;
                            }
                        }
                        {
                            // Reached when the cache is full or doCached was already excluded: the
                            // list is dropped, doCached is switched off and doGeneric on, so every
                            // later call takes the generic path.
                            exclude = exclude | 0b1 /* add-excluded doCached */;
                            exclude_ = exclude;
                            addArgumentCache_ = null;
                            state_0 = state_0 & 0xfffffffe /* remove-active doCached */;
                            state_0 = state_0 | 0b10 /* add-active doGeneric */;
                            state_0_ = state_0;
                            lock.unlock();
                            hasLock = false;
                            NFISignature.SignatureBuilder.AddArgument.doGeneric(arg0Value_, arg1Value_, this.backendBuilderLibrary_);
                            return;
                        }
                    }
                    // Only NFIType arguments are supported; anything else reports both values in
                    // the exception.
                    throw new UnsupportedSpecializationException(this, new Node[]{null, null}, arg0Value_, arg1Value);
                } finally {
                    if (hasLock) {
                        lock.unlock();
                    }
                }
            }

            @Override
            public NodeCost getCost() {
                // Reflects only the addArgument bits and list, not setReturnType or build.
                int state_0 = state_0_;
                if ((state_0 & 0b11) == 0 /* is-not-active doCached && doGeneric */) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    // x & (x - 1) clears the lowest set bit, so zero means exactly one bit is set.
                    // Example: 0b01 gives 0 and one entry gives MONOMORPHIC; 0b11 gives 0b10,
                    // which is POLYMORPHIC.
                    if ((state_0 & 0b11 & ((state_0 & 0b11) - 1)) == 0 /* is-single-active doCached || doGeneric */) {
                        AddArgumentCachedData s1_ = addArgumentCache_;
                        if (s1_ == null || s1_.next_ == null) {
                            return NodeCost.MONOMORPHIC;
                        }
                    }
                    return NodeCost.POLYMORPHIC;
                }
            }

            @Override
            public void setReturnType(Object arg0Value, Object arg1Value) {
                assert arg0Value instanceof NFISignature.SignatureBuilder : "Invalid library usage. Library does not accept given receiver.";
                assert getRootNode() != null : "Invalid libray usage. Cached library must be adopted by a RootNode before it is executed.";
                NFISignature.SignatureBuilder arg0Value_ = (NFISignature.SignatureBuilder) arg0Value;
                int state_0 = state_0_;
                // setReturnType has a single specialization and no cache; its bit only records
                // that an NFIType has been seen.
                if ((state_0 & 0b100) != 0 /* is-active doSet */) {
                    if (arg1Value instanceof NFIType) {
                        NFIType arg1Value_ = (NFIType) arg1Value;
                        NFISignature.SignatureBuilder.SetReturnType.doSet(arg0Value_, arg1Value_, this.backendBuilderLibrary_);
                        return;
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                setReturnTypeAndSpecialize(arg0Value_, arg1Value);
            }

            private void setReturnTypeAndSpecialize(NFISignature.SignatureBuilder arg0Value_, Object arg1Value) {
                Lock lock = getLock();
                boolean hasLock = true;
                lock.lock();
                try {
                    int state_0 = state_0_;
                    if (arg1Value instanceof NFIType) {
                        NFIType arg1Value_ = (NFIType) arg1Value;
                        // Once set, this bit stays on, so later NFIType calls take the fast path
                        // without locking.
                        state_0 = state_0 | 0b100 /* add-active doSet */;
                        state_0_ = state_0;
                        lock.unlock();
                        hasLock = false;
                        NFISignature.SignatureBuilder.SetReturnType.doSet(arg0Value_, arg1Value_, this.backendBuilderLibrary_);
                        return;
                    }
                    throw new UnsupportedSpecializationException(this, new Node[]{null, null}, arg0Value_, arg1Value);
                } finally {
                    if (hasLock) {
                        lock.unlock();
                    }
                }
            }

            @ExplodeLoop
            @Override
            public Object build(Object arg0Value) {
                assert arg0Value instanceof NFISignature.SignatureBuilder : "Invalid library usage. Library does not accept given receiver.";
                assert getRootNode() != null : "Invalid libray usage. Cached library must be adopted by a RootNode before it is executed.";
                NFISignature.SignatureBuilder arg0Value_ = (NFISignature.SignatureBuilder) arg0Value;
                int state_0 = state_0_;
                // Same scheme as addArgument, using bits 0b1000 and 0b10000 and the build cache
                // list.
                if ((state_0 & 0b11000) != 0 /* is-active doCached || doGeneric */) {
                    if ((state_0 & 0b1000) != 0 /* is-active doCached */) {
                        BuildCachedData s1_ = buildCache_;
                        while (s1_ != null) {
                            // Hits only when both the argument state and the return type state are
                            // identical to those captured in the entry.
                            if ((arg0Value_.argsState == (s1_.cachedState.args)) && (arg0Value_.retTypeState == s1_.cachedState.retType)) {
                                return NFISignature.SignatureBuilder.Build.doCached(arg0Value_, s1_.cachedState, this.backendBuilderLibrary_);
                            }
                            s1_ = s1_.next_;
                        }
                    }
                    if ((state_0 & 0b10000) != 0 /* is-active doGeneric */) {
                        return NFISignature.SignatureBuilder.Build.doGeneric(arg0Value_, this.backendBuilderLibrary_);
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return buildAndSpecialize(arg0Value_);
            }

            private NFISignature buildAndSpecialize(NFISignature.SignatureBuilder arg0Value_) {
                Lock lock = getLock();
                boolean hasLock = true;
                lock.lock();
                try {
                    int state_0 = state_0_;
                    int exclude = exclude_;
                    if ((exclude & 0b10) == 0 /* is-not-excluded doCached */) {
                        int count3_ = 0;
                        BuildCachedData s1_ = buildCache_;
                        if ((state_0 & 0b1000) != 0 /* is-active doCached */) {
                            while (s1_ != null) {
                                if ((arg0Value_.argsState == (s1_.cachedState.args)) && (arg0Value_.retTypeState == s1_.cachedState.retType)) {
                                    break;
                                }
                                s1_ = s1_.next_;
                                count3_++;
                            }
                        }
                        if (s1_ == null) {
                            // A candidate state is built from the builder, and the check below
                            // requires its args and retType to be the builder's own current state
                            // objects.
                            NFISignature.SignatureCachedState cached_ = NFISignature.SignatureCachedState.create(arg0Value_);
                            // If either state differs, or three entries already exist, no entry is
                            // added; s1_ stays null and the block below switches build to
                            // doGeneric permanently.
                            if (arg0Value_.argsState == cached_.args && arg0Value_.retTypeState == cached_.retType) {
                                if (count3_ < 3) {
                                    s1_ = super.insert(new BuildCachedData(buildCache_));
                                    s1_.cachedState = cached_;
                                    // Publishes the filled entry only after its cachedState store,
                                    // as in addArgument.
                                    MemoryFence.storeStore();
                                    buildCache_ = s1_;
                                    state_0 = state_0 | 0b1000 /* add-active doCached */;
                                    state_0_ = state_0;
                                }
                            }
                        }
                        if (s1_ != null) {
                            lock.unlock();
                            hasLock = false;
                            return NFISignature.SignatureBuilder.Build.doCached(arg0Value_, s1_.cachedState, this.backendBuilderLibrary_);
                        }
                    }
                    {
                        // Dropping buildCache_ and clearing bit 0b1000 means the fast path can
                        // only reach doGeneric from now on.
                        exclude = exclude | 0b10 /* add-excluded doCached */;
                        exclude_ = exclude;
                        buildCache_ = null;
                        state_0 = state_0 & 0xfffffff7 /* remove-active doCached */;
                        state_0 = state_0 | 0b10000 /* add-active doGeneric */;
                        state_0_ = state_0;
                        lock.unlock();
                        hasLock = false;
                        return NFISignature.SignatureBuilder.Build.doGeneric(arg0Value_, this.backendBuilderLibrary_);
                    }
                } finally {
                    if (hasLock) {
                        lock.unlock();
                    }
                }
            }

            @Override
            public void makeVarargs(Object arg0Value) {
                assert arg0Value instanceof NFISignature.SignatureBuilder : "Invalid library usage. Library does not accept given receiver.";
                assert getRootNode() != null : "Invalid libray usage. Cached library must be adopted by a RootNode before it is executed.";
                NFISignature.SignatureBuilder arg0Value_ = (NFISignature.SignatureBuilder) arg0Value;
                // No specialization state is involved; the call goes straight to the builder with
                // the bound backend library.
                arg0Value_.makeVarargs(this.backendBuilderLibrary_);
            }

            @GeneratedBy(NFISignature.SignatureBuilder.class)
            private static final class AddArgumentCachedData extends Node {

                /**
                 * Older entry; new entries are prepended, so the list runs newest to oldest.
                 */
                @Node.Child AddArgumentCachedData next_;
                /**
                 * Key compared by identity with the receiver's argsState.
                 */
                @CompilerDirectives.CompilationFinal NFISignature.ArgsCachedState prevArgsState;
                @CompilerDirectives.CompilationFinal NFIType.TypeCachedState argState;
                /**
                 * Precomputed result of prevArgsState.addArg(argState), filled once at insertion.
                 */
                @CompilerDirectives.CompilationFinal NFISignature.ArgsCachedState newArgsState;

                AddArgumentCachedData(AddArgumentCachedData next_) {
                    this.next_ = next_;
                }

                @Override
                public NodeCost getCost() {
                    // Entries report no cost of their own; the owning library's getCost describes
                    // the cache.
                    return NodeCost.NONE;
                }
            }

            @GeneratedBy(NFISignature.SignatureBuilder.class)
            private static final class BuildCachedData extends Node {

                @Node.Child BuildCachedData next_;
                /**
                 * Set once at insertion and then treated as a compilation constant; its args and
                 * retType are the lookup keys.
                 */
                @CompilerDirectives.CompilationFinal NFISignature.SignatureCachedState cachedState;

                BuildCachedData(BuildCachedData next_) {
                    this.next_ = next_;
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }
            }
        }

        @GeneratedBy(NFISignature.SignatureBuilder.class)
        private static final class Uncached extends NFIBackendSignatureBuilderLibrary {

            protected Uncached() {
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object arg0Value) {
                assert !(arg0Value instanceof NFISignature.SignatureBuilder) || DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(arg0Value) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // Accepts any SignatureBuilder without checking its backendBuilder, since the
                // backend library is resolved per call.
                return arg0Value instanceof NFISignature.SignatureBuilder;
            }

            @Override
            public boolean isAdoptable() {
                // The single shared instance is never inserted into a node tree.
                return false;
            }

            @Override
            public NodeCost getCost() {
                // Always reports MEGAMORPHIC because it never specializes on any receiver.
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public void addArgument(Object arg0Value, Object arg1Value) {
                assert accepts(arg0Value) : "Invalid library usage. Library does not accept given receiver.";
                NFISignature.SignatureBuilder arg0Value_ = (NFISignature.SignatureBuilder) arg0Value;
                if (arg1Value instanceof NFIType) {
                    NFIType arg1Value_ = (NFIType) arg1Value;
                    // Always uses doGeneric, never the identity cache; the backend library is
                    // fetched uncached for this receiver's backendBuilder on every call.
                    NFISignature.SignatureBuilder.AddArgument.doGeneric(arg0Value_, arg1Value_, BACKEND_BUILDER_LIBRARY.getUncached(arg0Value_.backendBuilder));
                    return;
                }
                throw new UnsupportedSpecializationException(this, new Node[]{null, null}, arg0Value_, arg1Value);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public void setReturnType(Object arg0Value, Object arg1Value) {
                assert accepts(arg0Value) : "Invalid library usage. Library does not accept given receiver.";
                NFISignature.SignatureBuilder arg0Value_ = (NFISignature.SignatureBuilder) arg0Value;
                if (arg1Value instanceof NFIType) {
                    NFIType arg1Value_ = (NFIType) arg1Value;
                    // Same per-call backend lookup as addArgument; non-NFIType values are rejected
                    // below.
                    NFISignature.SignatureBuilder.SetReturnType.doSet(arg0Value_, arg1Value_, BACKEND_BUILDER_LIBRARY.getUncached(arg0Value_.backendBuilder));
                    return;
                }
                throw new UnsupportedSpecializationException(this, new Node[]{null, null}, arg0Value_, arg1Value);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object build(Object arg0Value) {
                assert accepts(arg0Value) : "Invalid library usage. Library does not accept given receiver.";
                NFISignature.SignatureBuilder arg0Value_ = (NFISignature.SignatureBuilder) arg0Value;
                // Has no argument checks beyond the receiver assertion, because build takes only
                // the receiver.
                return NFISignature.SignatureBuilder.Build.doGeneric(arg0Value_, BACKEND_BUILDER_LIBRARY.getUncached(arg0Value_.backendBuilder));
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public void makeVarargs(Object arg0Value) {
                assert accepts(arg0Value) : "Invalid library usage. Library does not accept given receiver.";
                NFISignature.SignatureBuilder arg0Value_ = (NFISignature.SignatureBuilder) arg0Value;
                // The uncached backend library for this receiver's backendBuilder is passed to the
                // builder's own makeVarargs.
                arg0Value_.makeVarargs(BACKEND_BUILDER_LIBRARY.getUncached(arg0Value_.backendBuilder));
            }
        }
    }
}
