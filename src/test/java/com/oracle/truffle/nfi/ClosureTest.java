/*
 * Exercises closure and injected types. A guest function is passed where native code expects a
 * function pointer, and a returned native pointer is bound to its signature, while a null pointer
 * passes as it is. The tests also prepare a closure type's library for AOT and check that an
 * injected argument is neither passed by the caller nor received by the guest function.
 */
package com.oracle.truffle.nfi;

import static com.oracle.truffle.nfi.NFIExample.POINTER;
import static com.oracle.truffle.nfi.NFIExample.RTLD_DEFAULT;
import static com.oracle.truffle.nfi.NFIExample.SINT32;
import static com.oracle.truffle.nfi.NFIExample.UINT64;
import static com.oracle.truffle.nfi.NFIExample.VOID;
import static com.oracle.truffle.nfi.NFIExample.symbol;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.oracle.truffle.api.dsl.GenerateAOT;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.RootNode;
import com.oracle.truffle.nfi.NFIExample.BuildRoot;
import com.oracle.truffle.nfi.NFIExample.CallRoot;
import com.oracle.truffle.nfi.NFIExample.GuestFunction;
import com.oracle.truffle.nfi.NFIType.InjectedTypeCachedState;
import com.oracle.truffle.nfi.backend.foreign.ForeignPointer;
import com.oracle.truffle.nfi.backend.foreign.ForeignType;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

import org.junit.Test;

public class ClosureTest {

    private static final InteropLibrary INTEROP = NFIExample.INTEROP_LIBRARY.getUncached();

    @Test
    public void guestComparatorSortsThroughQsort() {
        BuildRoot builds = new BuildRoot();
        NFIType comparator = NFIExample.closure(builds.build(SINT32, POINTER, POINTER));
        // qsort takes base, count, element size and the comparator, a closure of the int(pointer,
        // pointer) signature built first.
        NFISignature qsort = builds.build(VOID, POINTER, UINT64, UINT64, comparator);
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment ints = arena.allocateFrom(ValueLayout.JAVA_INT, 4, -2, 8, 0);
            // The comparator returns the second int minus the first, so the order is descending:
            // comparing 4 with 8 gives 8 - 4 = 4, which puts 4 after 8.
            new CallRoot(qsort).call(qsort, symbol("qsort"), ints, 4L, 4L, new GuestFunction(p -> NFIExample.intAt(p[1]) - NFIExample.intAt(p[0])));
            assertArrayEquals(new int[]{8, 4, 0, -2}, ints.toArray(ValueLayout.JAVA_INT));
        }
    }

    /** memcpy(dst, src, 0) gives dst back, so the closure argument comes back as native code got it. */
    @Test
    public void onlyExecutableClosureArgumentBecomesClosure() {
        NFISignature memcpy = new BuildRoot().build(POINTER, NFIExample.closure(new BuildRoot().build(SINT32)), POINTER, UINT64);
        CallRoot root = new CallRoot(memcpy);
        // The first parameter has the closure type; a null pointer is not executable, so it passes
        // as it is and comes back null, while a GuestFunction becomes a closure with a non-null
        // pointer.
        Object nullPointer = root.call(memcpy, symbol("memcpy"), MemorySegment.NULL, MemorySegment.NULL, 0L);
        assertTrue(INTEROP.isNull(nullPointer));
        Object closure = root.call(memcpy, symbol("memcpy"), new GuestFunction(args -> 1), MemorySegment.NULL, 0L);
        assertFalse(INTEROP.isNull(closure));
    }

    @Test
    public void nativeFunctionPointerComesBackBoundUnlessNull() throws Exception {
        NFISignature abs = new BuildRoot().build(SINT32, SINT32);
        NFISignature dlsym = new BuildRoot().build(NFIExample.closure(abs), RTLD_DEFAULT, POINTER);
        CallRoot root = new CallRoot(dlsym);
        try (Arena arena = Arena.ofConfined()) {
            // The caller passes only the name, so RTLD_DEFAULT takes none of the caller's
            // arguments; the result is bound to abs's signature, so executing it with -7 gives 7.
            Object function = root.call(dlsym, symbol("dlsym"), arena.allocateFrom("abs"));
            assertEquals(7, INTEROP.execute(function, -7));
            // dlsym finds no such symbol and returns NULL, which comes back as a null value, not
            // as a bound function.
            Object missing = root.call(dlsym, symbol("dlsym"), arena.allocateFrom("no_such_function"));
            assertTrue(INTEROP.isNull(missing));
        }
    }

    /** A closure type's library prepared for AOT after a null result specializes anew on its next call. */
    @Test
    public void preparedClosureTypeForgetsWhatItCached() throws Exception {
        NFIType function = NFIExample.closure(new BuildRoot().build(SINT32, SINT32));
        // The library is made for the closure state and inserted into the root, whose call target
        // converts its first argument from native.
        NFITypeLibrary library = LibraryFactory.resolve(NFITypeLibrary.class).create(function.cachedState);
        RootNode root = new RootNode() {
            @Child NFITypeLibrary types = insert(library);

            @Override
            public Object execute(Object[] arguments) {
                return types.convertFromNative(function.cachedState, function, arguments[0]);
            }
        };
        // The first conversion sees only a null pointer, which stays null.
        assertTrue(INTEROP.isNull(root.getCallTarget().call(new ForeignPointer(MemorySegment.NULL))));
        root.getLock().lock();
        try {
            ((GenerateAOT.Provider) library).prepareForAOT(null, root);
        } finally {
            root.getLock().unlock();
        }
        // After preparing, a non-null abs pointer still comes back bound, so executing it with -7
        // gives 7.
        assertEquals(7, INTEROP.execute(root.getCallTarget().call(new ForeignPointer(symbol("abs"))), -7));
    }

    /** The closure is called through its own signature, which injects 42 before the caller's argument. */
    @Test
    public void injectedArgumentIsNotHandedToTheGuestFunction() {
        NFIType injected = new NFIType(InjectedTypeCachedState.INSTANCE, ForeignType.SINT32, 42);
        NFISignature signature = new BuildRoot().build(SINT32, injected, SINT32);
        Object closure = NFIExample.SIGNATURE_LIBRARY.getUncached(signature).createClosure(signature, new GuestFunction(args -> args.length * 1000 + (int) args[0]));
        CallRoot root = new CallRoot(signature);
        // Called with 8, the signature adds 42 on the native side, but the guest function gets
        // only 8: 1 * 1000 + 8 = 1008, where getting both would give 2 * 1000 + 42 = 2042.
        assertEquals(1008, root.call(signature, closure, 8));
        // Passing the injected value as well is one argument too many.
        assertThrows(ArityException.class, () -> root.signatures.call(signature, closure, 42, 8));
    }
}
