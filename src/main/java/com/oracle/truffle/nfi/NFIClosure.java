package com.oracle.truffle.nfi;

import com.oracle.truffle.api.CallTarget;
import com.oracle.truffle.nfi.NFISignature.SignatureCachedState;

/**
 * What a native closure executes: a guest function through the closure call of its signature
 * (NFIClosureGen). The backend hands it the native arguments.
 */
final class NFIClosure {

    final NFISignature signature;
    final Object executable;
    final CallTarget closureCall;

    NFIClosure(NFISignature signature, Object executable) {
        this.signature = signature;
        this.executable = executable;
        // a signature of the generic build has no cached state whose closure call it could share
        this.closureCall = signature.cachedState != null ? signature.cachedState.polymorphicClosureCall
                        : SignatureCachedState.createClosureCall(signature.retType.cachedState, signature.argsState);
    }

    /**
     * nativeArgs holds one value for each declared argument type, injected ones included. The
     * closure call drops those before the guest function runs.
     */
    Object execute(Object[] nativeArgs) {
        return closureCall.call(signature, executable, nativeArgs);
    }
}
