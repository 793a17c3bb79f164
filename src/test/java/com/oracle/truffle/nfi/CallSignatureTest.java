/*
 * Drives NFI signatures for the C library's abs, pow and snprintf through a call root, the
 * uncached library and a bare CallSignatureNode. The tests check the results, the interop errors
 * on bad arguments, and the node's cost as it meets several signatures or is prepared for AOT.
 */
package com.oracle.truffle.nfi;

import static com.oracle.truffle.nfi.NFIExample.DOUBLE;
import static com.oracle.truffle.nfi.NFIExample.POINTER;
import static com.oracle.truffle.nfi.NFIExample.SINT32;
import static com.oracle.truffle.nfi.NFIExample.UINT64;
import static com.oracle.truffle.nfi.NFIExample.symbol;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.oracle.truffle.api.CallTarget;
import com.oracle.truffle.api.dsl.GenerateAOT;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.api.nodes.RootNode;
import com.oracle.truffle.nfi.CallSignatureNode.CallSignatureRootNode;
import com.oracle.truffle.nfi.CallSignatureNodeFactory.CachedCallSignatureNodeGen;
import com.oracle.truffle.nfi.NFIExample.BuildRoot;
import com.oracle.truffle.nfi.NFIExample.CallRoot;
import com.oracle.truffle.nfi.NFISignature.SignatureBuilder;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

import org.junit.Test;

public class CallSignatureTest {

    /**
     * Looked up once and shared by every test that calls abs.
     */
    private static final MemorySegment ABS = symbol("abs");

    @Test
    public void callsNativeFunctions() throws Exception {
        NFISignature abs = new BuildRoot().build(SINT32, SINT32);
        NFISignature pow = new BuildRoot().build(DOUBLE, DOUBLE, DOUBLE);
        CallRoot root = new CallRoot(abs);
        // abs(-5) gives 5 and pow(2.0, 10.0) gives 1024.0, both through the root created for abs,
        // so one call site also serves pow's signature.
        assertEquals(5, root.call(abs, ABS, -5));
        assertEquals(1024.0, root.call(pow, symbol("pow"), 2.0, 10.0));

        SignatureBuilder builder = NFIExample.newBuilder();
        NFISignature snprintf = NFIExample.build(NFIExample.BUILDER_LIBRARY.getUncached(builder), builder, 3, SINT32, POINTER, UINT64, POINTER, SINT32);
        try (Arena arena = Arena.ofConfined()) {
            // snprintf(NULL, 0, "%d", 12345) writes nothing and returns 5, the length "12345"
            // would need; the format string lives in the arena, which stays open for both calls.
            Object[] args = {MemorySegment.NULL, 0L, arena.allocateFrom("%d"), 12345};
            assertEquals(5, NFIExample.SIGNATURE_LIBRARY.getUncached(snprintf).call(snprintf, symbol("snprintf"), args));
            assertEquals(5, root.call(snprintf, symbol("snprintf"), args));
        }
    }

    @Test
    public void wrongArgumentsAreInteropErrors() {
        NFISignature abs = new BuildRoot().build(SINT32, SINT32);
        CallRoot root = new CallRoot(abs);
        // Giving no argument for abs's one parameter is an arity error, and the string "-5" is not
        // accepted for a SINT32 parameter.
        assertThrows(ArityException.class, () -> root.signatures.call(abs, ABS));
        assertThrows(UnsupportedTypeException.class, () -> root.signatures.call(abs, ABS, "-5"));
    }

    @Test
    public void fourthSignatureStateMovesTheCallSiteToTheIndirectCall() throws Exception {
        CallSignatureNode node = CachedCallSignatureNodeGen.create();
        CallTarget call = new CallSignatureRootNode(node).getCallTarget();
        NFISignature[] signatures = new NFISignature[4];
        for (int i = 0; i < signatures.length; i++) {
            // Each signature comes from a fresh BuildRoot; call i passes -(i+1), so abs gives 1,
            // 2, 3 and 4.
            signatures[i] = new BuildRoot().build(SINT32, SINT32);
            assertEquals(i + 1, call.call(signatures[i], ABS, new Object[]{-i - 1}));
        }
        // After the four signatures the node is expected to report MONOMORPHIC, the loop below
        // checks that every signature still calls correctly, and a wrong arity still fails.
        assertEquals(NodeCost.MONOMORPHIC, node.getCost());
        for (int i = 0; i < signatures.length; i++) {
            assertEquals(i + 1, call.call(signatures[i], ABS, new Object[]{-i - 1}));
        }
        assertThrows(ArityException.class, () -> call.call(signatures[0], ABS, new Object[0]));
    }

    @Test
    public void preparedCallSiteResetsOnItsFirstCallAndSpecializes() throws Exception {
        CallSignatureNode node = CachedCallSignatureNodeGen.create();
        RootNode root = new CallSignatureRootNode(node);
        // prepareForAOT runs under the root's lock, which the finally block releases even if
        // preparing throws.
        root.getLock().lock();
        try {
            ((GenerateAOT.Provider) node).prepareForAOT(null, root);
        } finally {
            root.getLock().unlock();
        }
        // A prepared node reports POLYMORPHIC until its first real call, after which it reports
        // MONOMORPHIC.
        assertEquals(NodeCost.POLYMORPHIC, node.getCost());
        NFISignature abs = new BuildRoot().build(SINT32, SINT32);
        assertEquals(3, root.getCallTarget().call(abs, ABS, new Object[]{-3}));
        assertEquals(NodeCost.MONOMORPHIC, node.getCost());
    }
}
