/*
 * Checks the cached states of signature builds. The same shape built through one BuildRoot shares
 * a state, and an uncached builder gives none. New shapes past a few change the states or leave
 * them out, and a type that is no NFIType is rejected.
 */
package com.oracle.truffle.nfi;

import static com.oracle.truffle.nfi.NFIExample.SINT32;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.oracle.truffle.nfi.NFIExample.BuildRoot;
import com.oracle.truffle.nfi.NFISignature.SignatureBuilder;
import com.oracle.truffle.nfi.backend.foreign.ForeignSignature;

import org.junit.Test;

public class SignatureBuilderTest {

    @Test
    public void cachedBuildSharesItsStateAndUncachedBuildHasNone() {
        BuildRoot root = new BuildRoot();
        NFISignature abs = root.build(SINT32, SINT32);
        assertNotNull(abs.cachedState);
        // A second build of the same shape on the same root gets the same state; argTypes holds
        // only the one argument, not the return type.
        assertSame(abs.cachedState, root.build(SINT32, SINT32).cachedState);
        assertEquals(ForeignSignature.class, abs.nativeSignature.getClass());
        assertEquals(1, abs.argTypes.length);

        SignatureBuilder builder = NFIExample.newBuilder();
        // The uncached builder still yields a ForeignSignature, but with no cached state.
        NFISignature generic = NFIExample.build(NFIExample.BUILDER_LIBRARY.getUncached(builder), builder, -1, SINT32, SINT32);
        assertNull(generic.cachedState);
        assertEquals(ForeignSignature.class, generic.nativeSignature.getClass());
    }

    @Test
    public void fourthArgumentStateMakesAddArgumentGeneric() {
        BuildRoot root = new BuildRoot();
        NFISignature first = root.build(SINT32, SINT32, SINT32, SINT32);
        assertSame(first.cachedState, root.build(SINT32, SINT32, SINT32, SINT32).cachedState);
        // After a build with one more argument, the earlier shape still gets a state, but not the
        // one it had.
        root.build(SINT32, SINT32, SINT32, SINT32, SINT32);
        NFISignature again = root.build(SINT32, SINT32, SINT32, SINT32);
        assertNotNull(again.cachedState);
        assertNotSame(first.cachedState, again.cachedState);
    }

    @Test
    public void fourthBuiltStateMakesBuildGeneric() {
        BuildRoot root = new BuildRoot();
        assertNotNull(root.build(SINT32, SINT32).cachedState);
        assertNotNull(root.build(SINT32, SINT32, SINT32).cachedState);
        assertNotNull(root.build(SINT32).cachedState);
        // The inner build repeats the third shape, so only the outer build, with a closure return
        // type, is a fourth shape; it gets no state.
        NFISignature fourth = root.build(NFIExample.closure(root.build(SINT32)));
        assertNull(fourth.cachedState);
    }

    @Test
    public void argumentThatIsNoNFITypeIsUnsupported() {
        BuildRoot root = new BuildRoot();
        // A String is no NFIType, so addArgument has no specialization for it.
        assertThrows(UnsupportedSpecializationException.class, () -> root.builders.addArgument(NFIExample.newBuilder(), "sint32"));
    }
}
