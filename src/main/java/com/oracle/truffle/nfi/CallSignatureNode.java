package com.oracle.truffle.nfi;

import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.nodes.IndirectCallNode;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.RootNode;
import com.oracle.truffle.api.profiles.BranchProfile;
import com.oracle.truffle.nfi.ConvertTypeNode.ConvertFromNativeNode;
import com.oracle.truffle.nfi.ConvertTypeNode.ConvertToNativeNode;
import com.oracle.truffle.nfi.ConvertTypeNodeFactory.ConvertFromNativeNodeGen;
import com.oracle.truffle.nfi.ConvertTypeNodeFactory.ConvertToNativeNodeGen;
import com.oracle.truffle.nfi.NFISignature.ArgsCachedState;
import com.oracle.truffle.nfi.NFISignature.SignatureCachedState;
import com.oracle.truffle.nfi.NFIType.TypeCachedState;
import com.oracle.truffle.nfi.backend.spi.NFIBackendSignatureLibrary;

/** Calls a function through a signature, or, for a closure, a guest function from native code. */
abstract class CallSignatureNode extends Node {

    abstract Object execute(NFISignature signature, Object function, Object[] args) throws ArityException, UnsupportedTypeException, UnsupportedMessageException;

    /**
     * Converts each argument to native by its type's state, calls the backend and converts its
     * result back. The caller passes no argument for an injected one, whose state fills it in.
     */
    static Object callNative(NFISignature signature, Object function, Object[] args, ArgsCachedState argsState, TypeCachedState retType, BranchProfile exception,
                    ConvertToNativeNode convertArg, ConvertFromNativeNode convertRet, NFIBackendSignatureLibrary backendLibrary)
                    throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
        // The caller passes only managed arguments, so the count is checked against
        // managedArgCount and not argTypes.length. dlsym's signature (RTLD_DEFAULT, POINTER) has 2
        // argument types, but its caller passes 1.
        if (args.length != argsState.managedArgCount) {
            // Entering the profile marks the throw as reached, so compiled code keeps it out of
            // the common path until an arity mismatch actually happens.
            exception.enter();
            throw ArityException.create(argsState.managedArgCount, args.length);
        }
        // There is one native argument for each declared type, injected ones included, in declared
        // order.
        Object[] nativeArgs = new Object[signature.argTypes.length];
        int managedArgIdx = 0;
        for (int i = 0; i < nativeArgs.length; i++) {
            NFIType type = signature.argTypes[i];
            // A type whose state counts no managed argument gets null, and its state supplies the
            // value. managedArgIdx moves on only for the other types, one caller argument each.
            Object arg = type.cachedState.managedArgCount == 0 ? null : args[managedArgIdx++];
            nativeArgs[i] = convertArg.execute(type.cachedState, type, arg);
        }
        // The backend gets the converted values in the order of signature.argTypes.
        Object ret = backendLibrary.call(signature.nativeSignature, function, nativeArgs);
        return convertRet.execute(retType, signature.retType, ret);
    }

    /**
     * The call site of a signature: a direct call of the optimized node of each of up to 3 cached
     * states, one indirect call for all of them beyond that, and the slow path for a signature
     * with no cached state.
     */
    abstract static class CachedCallSignatureNode extends CallSignatureNode {

        /**
         * cachedState is not read here. Each cached state has its own optimized node, and the
         * signature is still passed so its argument types are read on every call.
         */
        static Object doOptimizedDirect(NFISignature signature, Object function, Object[] args, SignatureCachedState cachedState, CallSignatureNode call)
                        throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            return call.execute(signature, function, args);
        }

        /** The call target throws the call's exceptions as they are. */
        static Object doOptimizedIndirect(NFISignature signature, Object function, Object[] args, IndirectCallNode call) {
            // This is only for a signature with a cached state, since signature.cachedState is
            // dereferenced. The arguments go in the order CallSignatureRootNode reads them:
            // signature, function, args.
            return call.call(signature.cachedState.polymorphicSignatureCall, signature, function, args);
        }

        static Object doSlowPath(NFISignature signature, Object function, Object[] args, BranchProfile exception, ConvertToNativeNode convertArg, ConvertFromNativeNode convertRet,
                        NFIBackendSignatureLibrary nativeLibrary) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            // This uses the signature's own argument and result states, so it serves a
            // generic-build signature whose cachedState is null.
            return callNative(signature, function, args, signature.argsState, signature.retType.cachedState, exception, convertArg, convertRet, nativeLibrary);
        }
    }

    /** The call of the signatures of one cached state. */
    abstract static class OptimizedCallSignatureNode extends CallSignatureNode {

        /**
         * Both states are fixed for the node's life; one node serves exactly one cached state.
         */
        final TypeCachedState retType;
        final ArgsCachedState argsState;
        @Child private ConvertToNativeNode convertArg;
        @Child private ConvertFromNativeNode convertRet;

        OptimizedCallSignatureNode(TypeCachedState retType, ArgsCachedState argsState) {
            this.retType = retType;
            this.argsState = argsState;
            // Inserting adopts the converters as children of this node.
            this.convertArg = insert(ConvertToNativeNodeGen.create());
            this.convertRet = insert(ConvertFromNativeNodeGen.create());
        }

        Object doCall(NFISignature signature, Object function, Object[] args, BranchProfile exception, NFIBackendSignatureLibrary backendLibrary)
                        throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            return callNative(signature, function, args, argsState, retType, exception, convertArg, convertRet, backendLibrary);
        }
    }

    /**
     * A closure's call from native code: converts the native arguments from native, leaving out
     * the injected ones, executes the guest function and converts its result to native.
     */
    abstract static class OptimizedCallClosureNode extends CallSignatureNode {

        final TypeCachedState retType;
        final ArgsCachedState argsState;
        @Child private ConvertFromNativeNode convertArg;
        @Child private ConvertToNativeNode convertRet;

        OptimizedCallClosureNode(TypeCachedState retType, ArgsCachedState argsState) {
            this.retType = retType;
            this.argsState = argsState;
            this.convertArg = insert(ConvertFromNativeNodeGen.create());
            this.convertRet = insert(ConvertToNativeNodeGen.create());
        }

        Object doCall(NFISignature signature, Object function, Object[] args, BranchProfile exception, InteropLibrary interop)
                        throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            // args holds one native value for each declared argument type, so i indexes both
            // arrays. Injected ones are dropped, so the guest sees only managedArgCount values.
            Object[] guestArgs = new Object[argsState.managedArgCount];
            int managedArgIdx = 0;
            for (int i = 0; i < args.length; i++) {
                NFIType type = signature.argTypes[i];
                if (type.cachedState.managedArgCount != 0) {
                    guestArgs[managedArgIdx++] = convertArg.execute(type.cachedState, type, args[i]);
                }
            }
            // The guest function runs before the result is converted; its interop exceptions
            // propagate unchanged.
            return convertRet.execute(retType, signature.retType, interop.execute(function, guestArgs));
        }
    }

    /** Runs a call node as a call target, with the signature, the function and the arguments. */
    static final class CallSignatureRootNode extends RootNode {

        @Child private CallSignatureNode call;

        CallSignatureRootNode(CallSignatureNode call) {
            this.call = insert(call);
        }

        @Override
        public Object execute(Object[] arguments) {
            try {
                // The argument layout (signature, function, args) must match doOptimizedIndirect
                // and NFIClosure.execute.
                return call.execute((NFISignature) arguments[0], arguments[1], (Object[]) arguments[2]);
            } catch (ArityException | UnsupportedTypeException | UnsupportedMessageException e) {
                // a call target declares no exceptions; its caller gets the call's as it is
                throw CallSignatureRootNode.<RuntimeException> silenceException(e);
            }
        }

        /**
         * The cast to E is unchecked and erased, so the original checked exception is thrown
         * unwrapped. The RuntimeException type only lets the caller write a throw.
         */
        @SuppressWarnings("unchecked")
        private static <E extends Exception> E silenceException(Exception e) throws E {
            throw (E) e;
        }
    }
}
