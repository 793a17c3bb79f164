package com.oracle.truffle.nfi;

import com.oracle.truffle.api.CallTarget;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.nfi.CallSignatureNode.CachedCallSignatureNode;
import com.oracle.truffle.nfi.CallSignatureNode.CallSignatureRootNode;
import com.oracle.truffle.nfi.CallSignatureNodeFactory.OptimizedCallClosureNodeGen;
import com.oracle.truffle.nfi.CallSignatureNodeFactory.OptimizedCallSignatureNodeGen;
import com.oracle.truffle.nfi.NFIType.TypeCachedState;
import com.oracle.truffle.nfi.backend.spi.NFIBackendSignatureBuilderLibrary;
import com.oracle.truffle.nfi.backend.spi.NFIBackendSignatureLibrary;

import java.util.ArrayList;
import java.util.List;

/**
 * A native signature: the backend's signature, the types of its arguments and of its result, and
 * its cached state, which the signatures of one cached build share; a signature of the generic
 * build has none. It exports SignatureLibrary (NFISignatureGen).
 */
final class NFISignature {

    final Object nativeSignature;
    final SignatureCachedState cachedState;
    final ArgsCachedState argsState;
    final NFIType retType;
    final NFIType[] argTypes;

    private NFISignature(SignatureBuilder builder, Object nativeSignature, SignatureCachedState cachedState) {
        this.nativeSignature = nativeSignature;
        this.cachedState = cachedState;
        this.argsState = builder.argsState;
        this.retType = builder.retType;
        // The argument types are copied out of the builder's list, so adding to that builder later
        // leaves this signature unchanged.
        this.argTypes = builder.argTypes.toArray(new NFIType[0]);
    }

    Object call(Object function, Object[] args, CachedCallSignatureNode callSignature) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
        // The call node picks how to call from the signature: a direct optimized call, the
        // indirect call, or the slow path.
        return callSignature.execute(this, function, args);
    }

    Object bind(Object function) {
        // Every bind makes a new bound function; nothing is cached on the signature.
        return new NFIBoundFunction(this, function);
    }

    Object createClosure(Object executable, NFIBackendSignatureLibrary backendLibrary) {
        // Native calls into the backend's closure run this NFIClosure, which the backend pairs
        // with the native signature.
        return backendLibrary.createClosure(nativeSignature, new NFIClosure(this, executable));
    }

    /** The state of a signature's arguments, one argument added at a time. */
    static final class ArgsCachedState {

        /**
         * Every builder starts here; a signature with no arguments keeps this state.
         */
        static final ArgsCachedState NO_ARGS = new ArgsCachedState(0);

        /** How many arguments the caller passes: the injected ones are not among them. */
        final int managedArgCount;

        private ArgsCachedState(int managedArgCount) {
            this.managedArgCount = managedArgCount;
        }

        ArgsCachedState addArg(TypeCachedState argState) {
            // A state is never changed, only replaced. From a count of 1, adding a type whose
            // state counts 0 gives 1, and one whose state counts 1 gives 2.
            return new ArgsCachedState(managedArgCount + argState.managedArgCount);
        }
    }

    /**
     * The state of the signatures of one cached build: the call target of their indirect call, and
     * of their closures, each running the optimized node of this state.
     */
    static final class SignatureCachedState {

        final TypeCachedState retType;
        final ArgsCachedState args;
        final CallTarget polymorphicSignatureCall;
        final CallTarget polymorphicClosureCall;

        private SignatureCachedState(TypeCachedState retType, ArgsCachedState args) {
            this.retType = retType;
            this.args = args;
            // Both call targets are built once, when the state is created, and every signature of
            // this state shares them.
            this.polymorphicSignatureCall = new CallSignatureRootNode(createOptimizedSignatureCall()).getCallTarget();
            this.polymorphicClosureCall = createClosureCall(retType, args);
        }

        static SignatureCachedState create(SignatureBuilder builder) {
            // This reads the builder's states, so it must come after the return type is set and
            // all arguments are added.
            return new SignatureCachedState(builder.retTypeState, builder.argsState);
        }

        CallSignatureNode createOptimizedSignatureCall() {
            return OptimizedCallSignatureNodeGen.create(retType, args);
        }

        static CallTarget createClosureCall(TypeCachedState retType, ArgsCachedState args) {
            // Each call makes a new call target; NFIClosure calls this directly only for a
            // signature with no cached state.
            return new CallSignatureRootNode(OptimizedCallClosureNodeGen.create(retType, args)).getCallTarget();
        }
    }

    /**
     * Builds a signature: hands each type's backend type on to the backend's builder, and tracks
     * the states of the arguments and of the result, which SignatureBuilderGen caches.
     */
    static final class SignatureBuilder {

        final Object backendBuilder;
        final List<NFIType> argTypes = new ArrayList<>();
        ArgsCachedState argsState = ArgsCachedState.NO_ARGS;
        NFIType retType;
        TypeCachedState retTypeState;

        SignatureBuilder(Object backendBuilder) {
            this.backendBuilder = backendBuilder;
        }

        void makeVarargs(NFIBackendSignatureBuilderLibrary backendLibrary) {
            backendLibrary.makeVarargs(backendBuilder);
        }

        static final class AddArgument {

            static void doCached(SignatureBuilder builder, NFIType type, ArgsCachedState prevArgsState, TypeCachedState argState, ArgsCachedState newArgsState,
                            NFIBackendSignatureBuilderLibrary backendLibrary) {
                backendLibrary.addArgument(builder.backendBuilder, type.backendType);
                builder.argTypes.add(type);
                // The builder's arguments state is replaced by the new state passed in;
                // prevArgsState and argState are not read here.
                builder.argsState = newArgsState;
            }

            static void doGeneric(SignatureBuilder builder, NFIType type, NFIBackendSignatureBuilderLibrary backendLibrary) {
                // The new arguments state is computed on every call here, instead of being taken
                // from a cache.
                doCached(builder, type, builder.argsState, type.cachedState, builder.argsState.addArg(type.cachedState), backendLibrary);
            }
        }

        static final class SetReturnType {

            static void doSet(SignatureBuilder builder, NFIType type, NFIBackendSignatureBuilderLibrary backendLibrary) {
                backendLibrary.setReturnType(builder.backendBuilder, type.backendType);
                builder.retType = type;
                builder.retTypeState = type.cachedState;
            }
        }

        static final class Build {

            static NFISignature doCached(SignatureBuilder builder, SignatureCachedState cachedState, NFIBackendSignatureBuilderLibrary backendLibrary) {
                return new NFISignature(builder, backendLibrary.build(builder.backendBuilder), cachedState);
            }

            static NFISignature doGeneric(SignatureBuilder builder, NFIBackendSignatureBuilderLibrary backendLibrary) {
                // A null cached state marks a generic-build signature. Its calls take the slow
                // path, and each of its closures gets its own call target.
                return doCached(builder, null, backendLibrary);
            }
        }
    }
}
