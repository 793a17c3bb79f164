package com.oracle.truffle.nfi;

import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.nfi.api.SignatureLibrary;

/** A native function bound to a signature: executing it calls the function through the signature (NFIBoundFunctionGen). */
final class NFIBoundFunction {

    final NFISignature signature;
    final Object function;

    NFIBoundFunction(NFISignature signature, Object function) {
        this.signature = signature;
        this.function = function;
    }

    /**
     * The interop export hands in the uncached SignatureLibrary, so a bound function's call caches
     * no state between executions.
     */
    Object execute(Object[] args, SignatureLibrary signatures) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
        return signatures.call(signature, function, args);
    }
}
