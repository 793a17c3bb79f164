/*
 * Converts values between managed and native form for ClosureTypeCachedState receivers of
 * NFITypeLibrary, handing each call to the ConvertToNative and ConvertFromNative helpers of
 * ClosureTypeCachedState. A LibraryExport, registered when the outer class is initialized, creates
 * either a Cached node that specializes itself as it runs or an Uncached instance that re-checks
 * every guard on each call. Cached reads stateBits and tries each active variant in a fixed order.
 * On a miss it deoptimizes and calls an AndSpecialize method, which holds the node lock while it
 * adds a per-value library cache entry (at most three per list) or switches to a variant that uses
 * uncached libraries and excludes the cached one. Every state change happens under that lock,
 * while the fast paths read the fields without it.
 */
package com.oracle.truffle.nfi;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.dsl.GenerateAOT;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.EagerExportProvider;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.memory.MemoryFence;
import com.oracle.truffle.api.nodes.EncapsulatingNodeReference;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.api.nodes.RootNode;
import com.oracle.truffle.nfi.NFIType.ClosureTypeCachedState;
import com.oracle.truffle.nfi.api.SignatureLibrary;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds the export. The static initializer registers it when the class is initialized, and the
 * private constructor prevents instances.
 */
@GeneratedBy(NFIType.ClosureTypeCachedState.class)
public final class ClosureTypeCachedStateGen {

    /**
     * Used only inside the accepts assertions, to check that a receiver accepted here does not
     * also use dynamic dispatch.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    /**
     * Gives per-value cached interop libraries through create in the specialize paths, and
     * uncached ones for the boundary and Uncached paths.
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY = LibraryFactory.resolve(InteropLibrary.class);

    /**
     * Signature libraries are always obtained for type.runtimeData, never for the converted value.
     */
    private static final LibraryFactory<SignatureLibrary> SIGNATURE_LIBRARY = LibraryFactory.resolve(SignatureLibrary.class);

    private ClosureTypeCachedStateGen() {
    }

    static {
        // Runs once per class initialization and binds NFITypeLibrary exports to
        // ClosureTypeCachedState receivers.
        LibraryExport.register(NFIType.ClosureTypeCachedState.class, new NFITypeLibraryExports());
    }

    /**
     * Has an empty body. Calling a static method forces class initialization, which runs the
     * registering static block above.
     */
    private static void init() {
    }

    @GeneratedBy(NFIType.ClosureTypeCachedState.class)
    public static final class NFITypeLibraryEagerProvider implements EagerExportProvider {
        @Override
        public void ensureRegistered() {
            // Registration is a side effect of the class initialization this call triggers.
            init();
        }

        @Override
        public String getLibraryClassName() {
            return "com.oracle.truffle.nfi.NFITypeLibrary";
        }
    }

    @GeneratedBy(NFIType.ClosureTypeCachedState.class)
    private static final class NFITypeLibraryExports extends LibraryExport<NFITypeLibrary> {

        private NFITypeLibraryExports() {
            // Binds this export to NFITypeLibrary and to the ClosureTypeCachedState receiver
            // class.
            super(NFITypeLibrary.class, NFIType.ClosureTypeCachedState.class, false, true, 0);
        }

        @Override
        protected NFITypeLibrary createUncached(Object receiver) {
            assert receiver instanceof NFIType.ClosureTypeCachedState;
            // Uncached keeps no fields, so each call can return a fresh instance without any state
            // being lost.
            return new Uncached();
        }

        @Override
        protected NFITypeLibrary createCached(Object receiver) {
            assert (receiver instanceof NFIType.ClosureTypeCachedState || receiver instanceof LibraryExport);
            // A new Cached starts with zero state bits and empty caches. It specializes on its
            // first execution.
            return new Cached();
        }

        @GeneratedBy(NFIType.ClosureTypeCachedState.class)
        private static final class Cached extends NFITypeLibrary implements GenerateAOT.Provider {

            /**
             * Bit 0x1 marks AOT preparation. Bits 0x2, 0x4 and 0x8 select the cached, boundary and
             * fallback convertToNative variants. Bits 0x10, 0x20, 0x40 and 0x80 select doNull,
             * doNullBoundary, doBind and doBindBoundary. Compiled code treats the value as
             * constant and is invalidated before it changes.
             */
            @CompilerDirectives.CompilationFinal private volatile int stateBits;
            /**
             * Bit 0x1 bars the cached convertToNative list, 0x2 bars doNull and 0x4 bars doBind.
             * Once a bit is set, specialization never adds entries to that list again, unless
             * resetAOT clears the word.
             */
            @CompilerDirectives.CompilationFinal private volatile int excludeBits;
            /**
             * Each list head points to the newest entry. Older entries follow through next, and
             * the code never appends past three scanned entries.
             */
            @Node.Child private ConvertToNativeData convertToNativeCache;
            @Node.Child private ConvertFromNativeNullData convertFromNativeNullCache;
            @Node.Child private ConvertFromNativeBindData convertFromNativeBindCache;

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof NFIType.ClosureTypeCachedState) || DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // Acceptance depends only on the class, so one Cached node serves every
                // ClosureTypeCachedState instance. Differences between values are handled by the
                // per-value caches.
                return receiver instanceof NFIType.ClosureTypeCachedState;
            }

            @Override
            @ExplodeLoop
            public Object convertToNative(NFIType.TypeCachedState receiver,
                            NFIType type,
                            Object value) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                assert getRootNode() != null : "Invalid libray usage. Cached library must be adopted by a RootNode before it is executed.";
                ClosureTypeCachedState closureType = (ClosureTypeCachedState) receiver;
                int state = stateBits;
                // In the interpreter, a node still carrying the AOT bit skips the fast path and
                // goes straight to specialization, which clears the AOT state first. Compiled code
                // keeps using the AOT-prepared bits.
                if (!CompilerDirectives.inInterpreter() || (state & 0x1) == 0 /* is-not active AOTCached(prepareAOT) */) {
                    // 0xe is 0x2 | 0x4 | 0x8. If none of the three variants is active, control
                    // falls through to specialization.
                    if ((state & 0xe) != 0 /* is-active convertToNative(NFITypeLibrary, NFIType, Object) || convertToNativeBoundary(NFIType, Object) || convertToNativeFallback(NFIType, Object) */) {
                        if ((state & 0x2) != 0 /* is-active convertToNative(NFITypeLibrary, NFIType, Object) */) {
                            // The loop can be unrolled because the list never grows past three
                            // entries.
                            for (ConvertToNativeData s = this.convertToNativeCache; s != null; s = s.next) {
                                // An entry matches only when its interop library accepts the
                                // value, its signature library accepts the runtime data, and the
                                // value is executable. Otherwise the next entry is tried.
                                if ((s.interop.accepts(value))) {
                                    if ((s.library.accepts(type.runtimeData))) {
                                        if ((s.interop.isExecutable(value))) {
                                            return ClosureTypeCachedState.ConvertToNative.convertToNative(closureType, type, value, s.interop, s.library);
                                        }
                                    }
                                }
                            }
                        }
                        if ((state & 0x4) != 0 /* is-active convertToNativeBoundary(NFIType, Object) */) {
                            // The current encapsulating node is set to this node during the
                            // uncached library calls, so that they are attributed to it. The
                            // finally block restores the previous node on every exit.
                            EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                            Node prev_ = encapsulating_.set(this);
                            try {
                                if (INTEROP_LIBRARY.getUncached().isExecutable(value)) {
                                    return convertToNativeBoundary(state, closureType, type, value);
                                }
                            } finally {
                                encapsulating_.set(prev_);
                            }
                        }
                        // With the boundary variant active, executable values have already
                        // returned above. The fallback therefore sees only the remaining values.
                        if ((state & 0x8) != 0 /* is-active convertToNativeFallback(NFIType, Object) */) {
                            if (convertToNativeFallbackGuard(state, closureType, type, value)) {
                                return ClosureTypeCachedState.ConvertToNative.convertToNative(closureType, type, value);
                            }
                        }
                    }
                }
                // No active variant matched. Compiled code is invalidated before the node state is
                // rewritten.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return convertToNativeAndSpecialize(closureType, type, value);
            }

            @CompilerDirectives.TruffleBoundary
            private Object convertToNativeBoundary(int state, ClosureTypeCachedState closureType, NFIType type, Object value) {
                return ClosureTypeCachedState.ConvertToNative.convertToNative(closureType, type, value, INTEROP_LIBRARY.getUncached(), SIGNATURE_LIBRARY.getUncached());
            }

            /**
             * Candidates are tried in order: a cached per-value entry, then the boundary variant
             * (which replaces the cached list), then the fallback. Every step runs under the
             * node's lock.
             */
            private Object convertToNativeAndSpecialize(ClosureTypeCachedState closureType, NFIType type, Object value) {
                Lock lock = getLock();
                // Records whether the lock is still held. Each return path unlocks before calling
                // the helper, so the helper runs unlocked, and the finally block must not unlock a
                // second time.
                boolean hasLock = true;
                lock.lock();
                try {
                    // Leaving the AOT state behind at the first real specialization prevents AOT
                    // bits from mixing with bits set here.
                    if ((stateBits & 0x1) != 0 /* is-active AOTCached(prepareAOT) */) {
                        resetAOT();
                    }
                    int state = stateBits;
                    int exclude = excludeBits;
                    // The list is scanned again under the lock, so an entry added by another
                    // thread after the fast-path miss is reused rather than duplicated.
                    if ((exclude & 0x1 /* is-not-excluded convertToNative(NFITypeLibrary, NFIType, Object) */) == 0) {
                        // Counts the entries scanned without a match. It limits the list size.
                        int count0_ = 0;
                        ConvertToNativeData s_ = this.convertToNativeCache;
                        if ((state & 0x2 /* is-active convertToNative(NFITypeLibrary, NFIType, Object) */) != 0) {
                            while (s_ != null) {
                                if (s_.interop.accepts(value) && s_.library.accepts(type.runtimeData)) {
                                    if (s_.interop.isExecutable(value)) {
                                        break;
                                    }
                                }
                                s_ = s_.next;
                                count0_++;
                            }
                        }
                        if (s_ == null) {
                            {
                                InteropLibrary convertToNativeInterop_ = super.insert(INTEROP_LIBRARY.create(value));
                                // Example: three existing entries, none matching, leave count0_ at
                                // 3, so no entry is added and an executable value goes on to the
                                // boundary switch. A non-executable value never gets an entry.
                                if (convertToNativeInterop_.isExecutable(value) && count0_ < 3) {
                                    s_ = super.insert(new ConvertToNativeData(this.convertToNativeCache));
                                    s_.interop = s_.insertAccessor(convertToNativeInterop_);
                                    s_.library = s_.insertAccessor(SIGNATURE_LIBRARY.create(type.runtimeData));
                                    // The entry's children must become visible before the entry is
                                    // published as the head, because the fast path reads the list
                                    // without the lock.
                                    MemoryFence.storeStore();
                                    // The new entry's next already points to the old head, so a
                                    // reader sees either the old list or the full new one.
                                    convertToNativeCache = s_;
                                    state = state | 0x2 /* add-active convertToNative(NFITypeLibrary, NFIType, Object) */;
                                    stateBits = state;
                                }
                            }
                        }
                        // Non-null means a matching entry was found or one was just created.
                        if (s_ != null) {
                            lock.unlock();
                            hasLock = false;
                            return ClosureTypeCachedState.ConvertToNative.convertToNative(closureType, type, value, s_.interop, s_.library);
                        }
                    }
                    EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                    Node prev_ = encapsulating_.set(this);
                    try {
                        InteropLibrary convertToNativeInterop__ = INTEROP_LIBRARY.getUncached();
                        if (convertToNativeInterop__.isExecutable(value)) {
                            // Switching to the boundary variant bars the cached list, drops its
                            // entries, and swaps bit 0x2 for 0x4. This happens only for an
                            // executable value that the cached path could not serve, typically
                            // because the limit was reached.
                            exclude = exclude | 0x1 /* exclude convertToNative(NFITypeLibrary, NFIType, Object) */;
                            excludeBits = exclude;
                            convertToNativeCache = null;
                            state = state & 0xfffffffd /* remove-active convertToNative(NFITypeLibrary, NFIType, Object) */;
                            state = state | 0x4 /* add-active convertToNativeBoundary(NFIType, Object) */;
                            stateBits = state;
                            lock.unlock();
                            hasLock = false;
                            // The signature library is also the uncached one, matching what
                            // convertToNativeBoundary passes on later calls.
                            return ClosureTypeCachedState.ConvertToNative.convertToNative(closureType, type, value, convertToNativeInterop__, SIGNATURE_LIBRARY.getUncached());
                        }
                    } finally {
                        encapsulating_.set(prev_);
                    }
                    // A value that is not executable selects the fallback. Nothing is excluded, so
                    // cached entries can still be added for later executable values.
                    state = state | 0x8 /* add-active convertToNativeFallback(NFIType, Object) */;
                    stateBits = state;
                    lock.unlock();
                    hasLock = false;
                    return ClosureTypeCachedState.ConvertToNative.convertToNative(closureType, type, value);
                } finally {
                    if (hasLock) {
                        lock.unlock();
                    }
                }
            }

            @Override
            public NodeCost getCost() {
                // Only the convertToNative bits are considered. The convertFromNative bits do not
                // affect the reported cost.
                int state = stateBits;
                if ((state & 0xe) == 0 /* is-not convertToNative(NFITypeLibrary, NFIType, Object) || convertToNativeBoundary(NFIType, Object) || convertToNativeFallback(NFIType, Object) */) {
                    return NodeCost.UNINITIALIZED;
                } else if ((state & 0xe & (state & 0xe) - 1) == 0 /* only-active convertToNative(NFITypeLibrary, NFIType, Object) || convertToNativeBoundary(NFIType, Object) || convertToNativeFallback(NFIType, Object) */) {
                    ConvertToNativeData s0_ = this.convertToNativeCache;
                    // A single active variant counts as monomorphic only while the cached list has
                    // at most one entry. The boundary and fallback variants leave the list null.
                    if (s0_ == null || s0_.next == null) {
                        return NodeCost.MONOMORPHIC;
                    }
                }
                return NodeCost.POLYMORPHIC;
            }

            @Override
            public void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
                // When the node can be adopted, the caller must hold the node's lock, which is the
                // same lock the specialize methods take.
                assert !isAdoptable() || ((ReentrantLock) getLock()).isHeldByCurrentThread() : "During prepare AST lock must be held.";
                int state = stateBits;
                // Calling this a second time changes nothing.
                if ((state & 0x1) != 0 /* is-active AOTCached(prepareAOT) */) {
                    return;
                }
                // Preparation activates only the fallback convertToNative variant, which needs no
                // per-value cache. Executable values then fail the fallback guard, because bit 0x4
                // is unset, and reach specialization.
                state = state | 0x9 /* add-active AOTCached(prepareAOT) and convertToNativeFallback(NFIType, Object) */;
                stateBits = state;
            }

            private void resetAOT() {
                int state = stateBits;
                // Without the AOT bit there is nothing to undo, and the current specializations
                // are kept.
                if ((state & 0x1) == 0 /* is-not active AOTCached(prepareAOT) */) {
                    return;
                }
                // Clearing both words drops the AOT state and every exclusion, and the caches go
                // with their active bits, so specialization restarts as if uninitialized.
                stateBits = 0;
                excludeBits = 0;
                convertToNativeCache = null;
                convertFromNativeNullCache = null;
                convertFromNativeBindCache = null;
            }

            @Override
            @ExplodeLoop
            public Object convertFromNative(NFIType.TypeCachedState receiver,
                            NFIType type,
                            Object value) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                assert getRootNode() != null : "Invalid libray usage. Cached library must be adopted by a RootNode before it is executed.";
                ClosureTypeCachedState closureType = (ClosureTypeCachedState) receiver;
                int state = stateBits;
                // The AOT check works as in convertToNative.
                if (!CompilerDirectives.inInterpreter() || (state & 0x1) == 0 /* is-not active AOTCached(prepareAOT) */) {
                    // 0xf0 combines the four convertFromNative variant bits.
                    if ((state & 0xf0) != 0 /* is-active doNull(NFITypeLibrary, NFIType, Object) || doNullBoundary(NFITypeLibrary, NFIType, Object) || doBind(NFITypeLibrary, NFIType, Object) || doBindBoundary(NFITypeLibrary, NFIType, Object) */) {
                        if ((state & 0x10) != 0 /* is-active doNull(NFITypeLibrary, NFIType, Object) */) {
                            // Null entries hold only an interop library, because doNull receives
                            // no signature library.
                            for (ConvertFromNativeNullData s = this.convertFromNativeNullCache; s != null; s = s.next) {
                                if ((s.interop.accepts(value))) {
                                    if ((s.interop.isNull(value))) {
                                        return ClosureTypeCachedState.ConvertFromNative.doNull(closureType, type, value, s.interop);
                                    }
                                }
                            }
                        }
                        if ((state & 0x20) != 0 /* is-active doNullBoundary(NFITypeLibrary, NFIType, Object) */) {
                            EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                            Node prev_ = encapsulating_.set(this);
                            try {
                                if (INTEROP_LIBRARY.getUncached().isNull(value)) {
                                    return nullBoundary(state, closureType, type, value);
                                }
                            } finally {
                                encapsulating_.set(prev_);
                            }
                        }
                        // doBind takes only non-null values, so null and non-null values go to
                        // separate variant families.
                        if ((state & 0x40) != 0 /* is-active doBind(NFITypeLibrary, NFIType, Object) */) {
                            for (ConvertFromNativeBindData s = this.convertFromNativeBindCache; s != null; s = s.next) {
                                if ((s.interop.accepts(value))) {
                                    if ((s.library.accepts(type.runtimeData))) {
                                        // The null test uses the entry's own cached interop
                                        // library, the same one that accepted the value.
                                        if ((!s.interop.isNull(value))) {
                                            return ClosureTypeCachedState.ConvertFromNative.doBind(closureType, type, value, s.interop, s.library);
                                        }
                                    }
                                }
                            }
                        }
                        if ((state & 0x80) != 0 /* is-active doBindBoundary(NFITypeLibrary, NFIType, Object) */) {
                            EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                            Node prev_ = encapsulating_.set(this);
                            try {
                                if (!INTEROP_LIBRARY.getUncached().isNull(value)) {
                                    return bindBoundary(state, closureType, type, value);
                                }
                            } finally {
                                encapsulating_.set(prev_);
                            }
                        }
                    }
                }
                // No active variant matched, so compiled code is invalidated before the state is
                // rewritten.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return convertFromNativeAndSpecialize(closureType, type, value);
            }

            @CompilerDirectives.TruffleBoundary
            private Object nullBoundary(int state, ClosureTypeCachedState closureType, NFIType type, Object value) {
                // Runs behind a boundary so the uncached interop call stays out of compiled code.
                return ClosureTypeCachedState.ConvertFromNative.doNull(closureType, type, value, INTEROP_LIBRARY.getUncached());
            }

            @CompilerDirectives.TruffleBoundary
            private Object bindBoundary(int state, ClosureTypeCachedState closureType, NFIType type, Object value) {
                // Like the cached doBind path, but both libraries are uncached, and the signature
                // library is not tied to a specific runtimeData.
                return ClosureTypeCachedState.ConvertFromNative.doBind(closureType, type, value, INTEROP_LIBRARY.getUncached(), SIGNATURE_LIBRARY.getUncached());
            }

            /**
             * Tries the null family first (a cached entry, then doNullBoundary) and then the bind
             * family (a cached entry, then doBindBoundary). The locking and the hasLock handling
             * match convertToNativeAndSpecialize.
             */
            private Object convertFromNativeAndSpecialize(ClosureTypeCachedState closureType, NFIType type, Object value) {
                Lock lock = getLock();
                boolean hasLock = true;
                lock.lock();
                try {
                    // Clears any AOT state before new bits are added, as in the convertToNative
                    // path.
                    if ((stateBits & 0x1) != 0 /* is-active AOTCached(prepareAOT) */) {
                        resetAOT();
                    }
                    int state = stateBits;
                    int exclude = excludeBits;
                    if ((exclude & 0x2 /* is-not-excluded doNull(NFITypeLibrary, NFIType, Object) */) == 0) {
                        // Scanned entries without a match. Three of them stop the null list from
                        // growing.
                        int count1_ = 0;
                        ConvertFromNativeNullData s_ = this.convertFromNativeNullCache;
                        if ((state & 0x10 /* is-active doNull(NFITypeLibrary, NFIType, Object) */) != 0) {
                            while (s_ != null) {
                                if (s_.interop.accepts(value)) {
                                    if (s_.interop.isNull(value)) {
                                        break;
                                    }
                                }
                                s_ = s_.next;
                                count1_++;
                            }
                        }
                        if (s_ == null) {
                            {
                                InteropLibrary nullInterop_ = super.insert(INTEROP_LIBRARY.create(value));
                                // A non-null value creates no null entry and moves on to the bind
                                // family.
                                if (nullInterop_.isNull(value) && count1_ < 3) {
                                    s_ = super.insert(new ConvertFromNativeNullData(this.convertFromNativeNullCache));
                                    s_.interop = s_.insertAccessor(nullInterop_);
                                    // Publishes the fully built entry before making it the list
                                    // head.
                                    MemoryFence.storeStore();
                                    convertFromNativeNullCache = s_;
                                    state = state | 0x10 /* add-active doNull(NFITypeLibrary, NFIType, Object) */;
                                    stateBits = state;
                                }
                            }
                        }
                        if (s_ != null) {
                            lock.unlock();
                            hasLock = false;
                            return ClosureTypeCachedState.ConvertFromNative.doNull(closureType, type, value, s_.interop);
                        }
                    }
                    EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                    Node prev_ = encapsulating_.set(this);
                    try {
                        InteropLibrary convertFromNativeNullInterop__ = INTEROP_LIBRARY.getUncached();
                        if (convertFromNativeNullInterop__.isNull(value)) {
                            // Only the null family switches to its boundary variant here. Any
                            // exclusion of the bind family is left unchanged.
                            exclude = exclude | 0x2 /* exclude doNull(NFITypeLibrary, NFIType, Object) */;
                            excludeBits = exclude;
                            convertFromNativeNullCache = null;
                            state = state & 0xffffffef /* remove-active doNull(NFITypeLibrary, NFIType, Object) */;
                            state = state | 0x20 /* add-active doNullBoundary(NFITypeLibrary, NFIType, Object) */;
                            stateBits = state;
                            lock.unlock();
                            hasLock = false;
                            return ClosureTypeCachedState.ConvertFromNative.doNull(closureType, type, value, convertFromNativeNullInterop__);
                        }
                    } finally {
                        encapsulating_.set(prev_);
                    }
                    // Reaching this point means the uncached isNull check above returned false, so
                    // the value takes the bind family.
                    if ((exclude & 0x4 /* is-not-excluded doBind(NFITypeLibrary, NFIType, Object) */) == 0) {
                        // Entries scanned without a match. At three, the bind list stops growing.
                        int count2_ = 0;
                        ConvertFromNativeBindData s_ = this.convertFromNativeBindCache;
                        if ((state & 0x40 /* is-active doBind(NFITypeLibrary, NFIType, Object) */) != 0) {
                            while (s_ != null) {
                                if (s_.interop.accepts(value) && s_.library.accepts(type.runtimeData)) {
                                    if (!s_.interop.isNull(value)) {
                                        break;
                                    }
                                }
                                s_ = s_.next;
                                count2_++;
                            }
                        }
                        if (s_ == null) {
                            {
                                InteropLibrary bindInterop_ = super.insert(INTEROP_LIBRARY.create(value));
                                // A value accepted as null by the freshly created library gets no
                                // bind entry.
                                if (!bindInterop_.isNull(value) && count2_ < 3) {
                                    s_ = super.insert(new ConvertFromNativeBindData(this.convertFromNativeBindCache));
                                    s_.interop = s_.insertAccessor(bindInterop_);
                                    s_.library = s_.insertAccessor(SIGNATURE_LIBRARY.create(type.runtimeData));
                                    // Publishes the entry's children before making it the head,
                                    // because the fast path reads this list without the lock.
                                    MemoryFence.storeStore();
                                    convertFromNativeBindCache = s_;
                                    state = state | 0x40 /* add-active doBind(NFITypeLibrary, NFIType, Object) */;
                                    stateBits = state;
                                }
                            }
                        }
                        if (s_ != null) {
                            lock.unlock();
                            hasLock = false;
                            return ClosureTypeCachedState.ConvertFromNative.doBind(closureType, type, value, s_.interop, s_.library);
                        }
                    }
                    EncapsulatingNodeReference encapsulating_1 = EncapsulatingNodeReference.getCurrent();
                    Node prev_1 = encapsulating_1.set(this);
                    try {
                        InteropLibrary doBindInterop__ = INTEROP_LIBRARY.getUncached();
                        if (!doBindInterop__.isNull(value)) {
                            // Switches the bind family to doBindBoundary. The bind list is barred
                            // and dropped, and bit 0x40 is swapped for 0x80.
                            exclude = exclude | 0x4 /* exclude doBind(NFITypeLibrary, NFIType, Object) */;
                            excludeBits = exclude;
                            convertFromNativeBindCache = null;
                            state = state & 0xffffffbf /* remove-active doBind(NFITypeLibrary, NFIType, Object) */;
                            state = state | 0x80 /* add-active doBindBoundary(NFITypeLibrary, NFIType, Object) */;
                            stateBits = state;
                            lock.unlock();
                            hasLock = false;
                            return ClosureTypeCachedState.ConvertFromNative.doBind(closureType, type, value, doBindInterop__, SIGNATURE_LIBRARY.getUncached());
                        }
                    } finally {
                        encapsulating_1.set(prev_1);
                    }
                    // The two uncached checks test isNull and its negation. With a consistent
                    // isNull answer, one of them returns before this line.
                    throw new UnsupportedSpecializationException(this, new Node[]{null, null, null}, new Object[]{closureType, type, value});
                } finally {
                    if (hasLock) {
                        lock.unlock();
                    }
                }
            }

            /**
             * While the boundary variant is active, executable values have already returned in the
             * fast path, so a second uncached isExecutable call is skipped. Otherwise executable
             * values are rejected, so specialization can give them a cached or boundary variant.
             */
            private static boolean convertToNativeFallbackGuard(int state, ClosureTypeCachedState closureType, NFIType type, Object value) {
                if ((state & 0x4) == 0 /* is-not active convertToNativeBoundary(NFIType, Object) */) {
                    if (INTEROP_LIBRARY.getUncached().isExecutable(value)) {
                        return false;
                    }
                }
                return true;
            }

            @GeneratedBy(ClosureTypeCachedState.class)
            private static final class ConvertToNativeData extends Node {

                @Node.Child ConvertToNativeData next;
                @Node.Child InteropLibrary interop;
                @Node.Child SignatureLibrary library;

                ConvertToNativeData(ConvertToNativeData next0) {
                    this.next = next0;
                }

                @Override
                public NodeCost getCost() {
                    // Entries report no cost of their own. The enclosing node's getCost stands for
                    // the whole tree.
                    return NodeCost.NONE;
                }

                <T extends Node> T insertAccessor(T n) {
                    // Exposes the protected insert so the enclosing Cached node can adopt
                    // libraries under this entry.
                    return super.insert(n);
                }
            }

            @GeneratedBy(ClosureTypeCachedState.class)
            private static final class ConvertFromNativeNullData extends Node {

                @Node.Child ConvertFromNativeNullData next;
                @Node.Child InteropLibrary interop;

                ConvertFromNativeNullData(ConvertFromNativeNullData next0) {
                    this.next = next0;
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }

                <T extends Node> T insertAccessor(T n) {
                    // Used by the enclosing node to adopt the interop library under this entry.
                    return super.insert(n);
                }
            }

            @GeneratedBy(ClosureTypeCachedState.class)
            private static final class ConvertFromNativeBindData extends Node {

                @Node.Child ConvertFromNativeBindData next;
                @Node.Child InteropLibrary interop;
                @Node.Child SignatureLibrary library;

                ConvertFromNativeBindData(ConvertFromNativeBindData next0) {
                    this.next = next0;
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }

                <T extends Node> T insertAccessor(T n) {
                    // Lets the enclosing node adopt both libraries under this entry.
                    return super.insert(n);
                }
            }
        }

        @GeneratedBy(NFIType.ClosureTypeCachedState.class)
        private static final class Uncached extends NFITypeLibrary {

            protected Uncached() {
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof NFIType.ClosureTypeCachedState) || DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof NFIType.ClosureTypeCachedState;
            }

            @Override
            public boolean isAdoptable() {
                // Not adoptable, so this instance can be used without being inserted into a tree.
                return false;
            }

            @Override
            public NodeCost getCost() {
                // Reported as megamorphic because it handles every value without caching.
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object convertToNative(NFIType.TypeCachedState receiver,
                            NFIType type,
                            Object value) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                ClosureTypeCachedState closureType = (ClosureTypeCachedState) receiver;
                {
                    // An executable value selects the library-based variant. Every other value
                    // gets the fallback, which has no guard, so this method never throws for want
                    // of a variant.
                    if (INTEROP_LIBRARY.getUncached(value).isExecutable(value)) {
                        return ClosureTypeCachedState.ConvertToNative.convertToNative(closureType, type, value, INTEROP_LIBRARY.getUncached(value), SIGNATURE_LIBRARY.getUncached(type.runtimeData));
                    }
                }
                return ClosureTypeCachedState.ConvertToNative.convertToNative(closureType, type, value);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object convertFromNative(NFIType.TypeCachedState receiver,
                            NFIType type,
                            Object value) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                ClosureTypeCachedState closureType = (ClosureTypeCachedState) receiver;
                {
                    // Null values go to doNull. The next block takes the remaining non-null
                    // values.
                    if (INTEROP_LIBRARY.getUncached(value).isNull(value)) {
                        return ClosureTypeCachedState.ConvertFromNative.doNull(closureType, type, value, INTEROP_LIBRARY.getUncached(value));
                    }
                }
                {
                    if (!INTEROP_LIBRARY.getUncached(value).isNull(value)) {
                        return ClosureTypeCachedState.ConvertFromNative.doBind(closureType, type, value, INTEROP_LIBRARY.getUncached(value), SIGNATURE_LIBRARY.getUncached(type.runtimeData));
                    }
                }
                // As in the cached path, a consistent isNull answer means one of the two blocks
                // above has already returned.
                throw new UnsupportedSpecializationException(this, new Node[]{null, null, null}, new Object[]{closureType, type, value});
            }
        }
    }
}
