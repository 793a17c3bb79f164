/*
 * Builds the two node classes that convert a value to and from native form by passing the cached
 * state, type and value to doConvert together with an NFITypeLibrary. Each cached node keeps an
 * int state in which bit 0 marks AOT preparation and bit 1 marks that its library child exists.
 * execute takes the fast path once bit 1 is set; otherwise it drops to the interpreter and
 * specializes under the node lock. prepareForAOT fills the library ahead of time, and the first
 * interpreted execution afterwards discards that setup and specializes again.
 */
package com.oracle.truffle.nfi;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.dsl.GenerateAOT;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.api.nodes.NodeUtil;
import com.oracle.truffle.api.nodes.RootNode;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@GeneratedBy(ConvertTypeNode.class)
final class ConvertTypeNodeFactory {

    /**
     * Resolved once and shared by both node classes: cached nodes create dispatched instances from
     * it, and the uncached variants use its uncached instance.
     */
    private static final LibraryFactory<NFITypeLibrary> NFI_TYPE_LIBRARY = LibraryFactory.resolve(NFITypeLibrary.class);

    @GeneratedBy(ConvertTypeNode.ConvertToNativeNode.class)
    static final class ConvertToNativeNodeGen extends ConvertTypeNode.ConvertToNativeNode implements GenerateAOT.Provider {

        /**
         * Returned by every getUncached call; because it is not adoptable it is never inserted
         * into a tree, so one shared instance works for all callers.
         */
        private static final ConvertToNativeNodeGen.Uncached UNCACHED = new ConvertToNativeNodeGen.Uncached();

        /**
         * 0 means uninitialized, 0b10 means specialized at run time, and 0b11 means AOT-prepared
         * with a usable library. It is written only after library, so a thread that reads the
         * volatile value with bit 1 set also sees that child.
         */
        @CompilerDirectives.CompilationFinal private volatile int state;
        /**
         * Null until executeAndSpecialize or prepareForAOT inserts a dispatched library; resetAOT
         * sets it back to null.
         */
        @Node.Child private NFITypeLibrary library;

        private ConvertToNativeNodeGen() {
        }

        @Override
        Object execute(NFIType.TypeCachedState cachedState, NFIType type, Object value) {
            int stateValue = this.state;
            // An AOT-prepared node that runs in the interpreter re-specializes, which first clears
            // the AOT setup. Compiled code skips this check and keeps using the prepared library,
            // because bit 1 is also set.
            if (CompilerDirectives.inInterpreter() && (stateValue & 0b1) != 0 /* is-aot-prepared */) {
                return executeAndSpecialize(cachedState, type, value);
            }
            if ((stateValue & 0b10) != 0 /* is-active */) {
                return doConvert(cachedState, type, value, this.library);
            } else {
                // Invalidates compiled code that assumed the uninitialized state, because
                // specialization below writes both state and library.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(cachedState, type, value);
            }
        }

        /**
         * Holds the node lock while state and library change, so concurrent first executions
         * cannot interleave their writes. For example, state 0b11 becomes 0 through resetAOT and
         * then 0b10 with a freshly inserted library.
         */
        private Object executeAndSpecialize(NFIType.TypeCachedState cachedState, NFIType type, Object value) {
            boolean hasLock = true;
            Lock lock = getLock();
            lock.lock();
            try {
                if ((state & 0b1) != 0 /* is-aot-prepared */) {
                    resetAOT();
                }
                int stateValue = this.state;
                // 3 is the limit passed to createDispatched; insert adopts the library as this
                // node's child.
                this.library = super.insert(ConvertTypeNodeFactory.NFI_TYPE_LIBRARY.createDispatched(3));
                this.state = stateValue = stateValue | 0b10 /* is-active */;
                // Unlocks before doConvert so the conversion runs without the lock; clearing
                // hasLock keeps the finally block from unlocking a second time.
                lock.unlock();
                hasLock = false;
                return doConvert(cachedState, type, value, this.library);
            } finally {
                // Still true only if something before the early unlock threw, such as library
                // creation or insertion.
                if (hasLock) {
                    lock.unlock();
                }
            }
        }

        /**
         * Reports UNINITIALIZED until bit 1 is set and MONOMORPHIC afterwards, because there is a
         * single specialization.
         */
        @Override
        public NodeCost getCost() {
            int stateValue = state;
            if ((stateValue & 0b10) == 0 /* is-not-active */) {
                return NodeCost.UNINITIALIZED;
            } else {
                return NodeCost.MONOMORPHIC;
            }
        }

        @Override
        public void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
            // An adoptable node must be prepared while the caller holds its lock; a non-adoptable
            // node skips the check.
            assert !isAdoptable() || ((ReentrantLock) getLock()).isHeldByCurrentThread() : "During prepare AST lock must be held.";
            int stateValue = state;
            // A second preparation returns early and keeps the first library.
            if ((stateValue & 0b1) != 0 /* is-aot-prepared */) {
                return;
            }
            this.library = super.insert(ConvertTypeNodeFactory.NFI_TYPE_LIBRARY.createDispatched(3));
            // Passes the preparation down to the library when the library supports it.
            if (this.library instanceof GenerateAOT.Provider) {
                assert NodeUtil.assertRecursion(library, 1);
                ((GenerateAOT.Provider) this.library).prepareForAOT(language, root);
            }
            // Sets both bits at once, e.g. 0 becomes 0b11, so compiled code treats the node as
            // active without another specialization.
            this.state = stateValue = stateValue | 0b11;
        }

        /**
         * Returns the node to state 0 with no library, but only when bit 0 is set, so a node
         * specialized at run time keeps its library.
         */
        private void resetAOT() {
            int stateValue = this.state;
            if ((stateValue & 0b1) == 0 /* is-not-aot-prepared */) {
                return;
            }
            this.state = 0b0;
            this.library = null;
        }

        public static ConvertTypeNode.ConvertToNativeNode create() {
            return new ConvertToNativeNodeGen();
        }

        public static ConvertTypeNode.ConvertToNativeNode getUncached() {
            return UNCACHED;
        }

        /**
         * Uses the library's uncached instance on every call. TruffleBoundary keeps the call out
         * of compiled code.
         */
        @GeneratedBy(ConvertTypeNode.ConvertToNativeNode.class)
        private static final class Uncached extends ConvertTypeNode.ConvertToNativeNode {

            @Override
            @CompilerDirectives.TruffleBoundary
            Object execute(NFIType.TypeCachedState cachedState, NFIType type, Object value) {
                return doConvert(cachedState, type, value, ConvertTypeNodeFactory.NFI_TYPE_LIBRARY.getUncached());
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
    /**
     * Follows ConvertToNativeNodeGen exactly: the same state bits, lock handling and AOT reset.
     * Only the base class, whose doConvert it invokes, differs.
     */
    @GeneratedBy(ConvertTypeNode.ConvertFromNativeNode.class)
    static final class ConvertFromNativeNodeGen extends ConvertTypeNode.ConvertFromNativeNode implements GenerateAOT.Provider {

        private static final ConvertFromNativeNodeGen.Uncached UNCACHED = new ConvertFromNativeNodeGen.Uncached();

        @CompilerDirectives.CompilationFinal private volatile int state;
        @Node.Child private NFITypeLibrary library;

        private ConvertFromNativeNodeGen() {
        }

        @Override
        Object execute(NFIType.TypeCachedState cachedState, NFIType type, Object value) {
            int stateValue = this.state;
            // As in the to-native node, only interpreted execution discards AOT preparation.
            if (CompilerDirectives.inInterpreter() && (stateValue & 0b1) != 0 /* is-aot-prepared */) {
                return executeAndSpecialize(cachedState, type, value);
            }
            if ((stateValue & 0b10) != 0 /* is-active */) {
                return doConvert(cachedState, type, value, this.library);
            } else {
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(cachedState, type, value);
            }
        }

        private Object executeAndSpecialize(NFIType.TypeCachedState cachedState, NFIType type, Object value) {
            boolean hasLock = true;
            Lock lock = getLock();
            lock.lock();
            try {
                if ((state & 0b1) != 0 /* is-aot-prepared */) {
                    resetAOT();
                }
                int stateValue = this.state;
                this.library = super.insert(ConvertTypeNodeFactory.NFI_TYPE_LIBRARY.createDispatched(3));
                // Setting bit 1 after the library is stored lets later calls reach doConvert
                // directly through execute.
                this.state = stateValue = stateValue | 0b10 /* is-active */;
                lock.unlock();
                hasLock = false;
                return doConvert(cachedState, type, value, this.library);
            } finally {
                if (hasLock) {
                    lock.unlock();
                }
            }
        }

        @Override
        public NodeCost getCost() {
            int stateValue = state;
            if ((stateValue & 0b10) == 0 /* is-not-active */) {
                return NodeCost.UNINITIALIZED;
            } else {
                return NodeCost.MONOMORPHIC;
            }
        }

        @Override
        public void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
            assert !isAdoptable() || ((ReentrantLock) getLock()).isHeldByCurrentThread() : "During prepare AST lock must be held.";
            int stateValue = state;
            if ((stateValue & 0b1) != 0 /* is-aot-prepared */) {
                return;
            }
            this.library = super.insert(ConvertTypeNodeFactory.NFI_TYPE_LIBRARY.createDispatched(3));
            if (this.library instanceof GenerateAOT.Provider) {
                assert NodeUtil.assertRecursion(library, 1);
                ((GenerateAOT.Provider) this.library).prepareForAOT(language, root);
            }
            // Same transition as the to-native node: state becomes 0b11 and the prepared library
            // serves compiled code.
            this.state = stateValue = stateValue | 0b11;
        }

        private void resetAOT() {
            int stateValue = this.state;
            if ((stateValue & 0b1) == 0 /* is-not-aot-prepared */) {
                return;
            }
            // Bit 1 is cleared along with bit 0, so the caller must insert a new library before
            // the node is active again.
            this.state = 0b0;
            this.library = null;
        }

        public static ConvertTypeNode.ConvertFromNativeNode create() {
            return new ConvertFromNativeNodeGen();
        }

        public static ConvertTypeNode.ConvertFromNativeNode getUncached() {
            return UNCACHED;
        }

        /**
         * Stateless singleton with the same uncached-library path as the to-native variant;
         * getCost reports MEGAMORPHIC.
         */
        @GeneratedBy(ConvertTypeNode.ConvertFromNativeNode.class)
        private static final class Uncached extends ConvertTypeNode.ConvertFromNativeNode {

            @Override
            @CompilerDirectives.TruffleBoundary
            Object execute(NFIType.TypeCachedState cachedState, NFIType type, Object value) {
                return doConvert(cachedState, type, value, ConvertTypeNodeFactory.NFI_TYPE_LIBRARY.getUncached());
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

}
