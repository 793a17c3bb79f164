package com.oracle.truffle.nfi;

import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.nfi.api.SignatureLibrary;

/**
 * A type of a native signature: the backend's type, which the signature builder hands on to the
 * backend's builder, the cached state that converts values of the type through NFITypeLibrary, and
 * the data that the state needs (an injected argument's value, a closure's signature).
 */
final class NFIType {

    /**
     * The libraries dispatch on this state, not on the NFIType, so every type with the same state
     * shares one conversion path.
     */
    final TypeCachedState cachedState;
    final Object backendType;
    /**
     * For an injected type this is the value native code receives; for a closure type it is the
     * closure's signature. Simple types never read it.
     */
    final Object runtimeData;

    NFIType(TypeCachedState cachedState, Object backendType, Object runtimeData) {
        this.cachedState = cachedState;
        this.backendType = backendType;
        this.runtimeData = runtimeData;
    }

    /**
     * The receiver of NFITypeLibrary. The caches compare states by identity, so each kind of state
     * has one instance.
     */
    abstract static class TypeCachedState {

        /** How many of the caller's arguments an argument of this type takes: 1, or 0 if none. */
        final int managedArgCount;

        TypeCachedState(int managedArgCount) {
            this.managedArgCount = managedArgCount;
        }
    }

    /** Numbers and pointers: the backend converts them, so they pass as they are. */
    static final class SimpleTypeCachedState extends TypeCachedState {

        static final SimpleTypeCachedState INSTANCE = new SimpleTypeCachedState();

        private SimpleTypeCachedState() {
            super(1);
        }

        Object convertToNative(NFIType type, Object value) {
            return value;
        }

        Object convertFromNative(NFIType type, Object value) {
            return value;
        }
    }

    /**
     * An argument that the signature fills in itself: its value is its type's runtimeData. The
     * caller does not pass it, and a closure does not hand it on to its guest function.
     */
    static final class InjectedTypeCachedState extends TypeCachedState {

        static final InjectedTypeCachedState INSTANCE = new InjectedTypeCachedState();

        private InjectedTypeCachedState() {
            // 0 because the caller passes no value for this argument; the signature supplies it.
            super(0);
        }

        Object convertToNative(NFIType type, Object value) {
            // The passed value is ignored, so native code always gets runtimeData whatever the
            // caller sent.
            return type.runtimeData;
        }

        Object convertFromNative(NFIType type, Object value) {
            return value;
        }
    }

    /** A native function pointer of the signature that is the type's runtimeData. */
    static final class ClosureTypeCachedState extends TypeCachedState {

        static final ClosureTypeCachedState INSTANCE = new ClosureTypeCachedState();

        private ClosureTypeCachedState() {
            super(1);
        }

        static final class ConvertToNative {

            /** An executable value becomes a native closure of the signature. */
            static Object convertToNative(ClosureTypeCachedState state, NFIType type, Object value, InteropLibrary interop, SignatureLibrary signatures) {
                // The closure is built for the type's own signature in runtimeData, not for the
                // signature being called.
                return signatures.createClosure(type.runtimeData, value);
            }

            /** Any other value, a native pointer for one, passes as it is. */
            static Object convertToNative(ClosureTypeCachedState state, NFIType type, Object value) {
                return value;
            }
        }

        static final class ConvertFromNative {

            /**
             * A null pointer comes back as it is, not bound, so the guest still sees a null value
             * instead of an executable.
             */
            static Object doNull(ClosureTypeCachedState state, NFIType type, Object value, InteropLibrary interop) {
                return value;
            }

            /** A function pointer comes back as an executable function bound to the signature. */
            static Object doBind(ClosureTypeCachedState state, NFIType type, Object value, InteropLibrary interop, SignatureLibrary signatures) {
                return signatures.bind(type.runtimeData, value);
            }
        }
    }
}
