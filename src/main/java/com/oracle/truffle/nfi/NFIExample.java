/*
 * Drives the NFI layer from a host's side, with Java's foreign linker supplying symbols and native
 * memory. BuildRoot and CallRoot are root nodes whose call targets each hold one cached builder
 * library or one cached SignatureLibrary. Everything built or called through one instance
 * therefore shares that instance's caches. The order of calls in main matters: the signatures
 * passed to the call site named calls decide when it runs out of cached states. The AOT
 * preparation also needs the root's lock held. GuestFunction supplies its own InteropLibrary
 * export, which lets a closure execute host code.
 */
package com.oracle.truffle.nfi;

import com.oracle.truffle.api.dsl.GenerateAOT;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.RootNode;
import com.oracle.truffle.nfi.NFISignature.SignatureBuilder;
import com.oracle.truffle.nfi.NFIType.ClosureTypeCachedState;
import com.oracle.truffle.nfi.NFIType.InjectedTypeCachedState;
import com.oracle.truffle.nfi.NFIType.SimpleTypeCachedState;
import com.oracle.truffle.nfi.api.SignatureLibrary;
import com.oracle.truffle.nfi.backend.foreign.ForeignSignatureBuilder;
import com.oracle.truffle.nfi.backend.foreign.ForeignType;
import com.oracle.truffle.nfi.backend.spi.NFIBackendSignatureBuilderLibrary;

import java.lang.foreign.Arena;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.util.Arrays;

/**
 * The start. It does the part of the language host that isn't here: it builds signatures, calls
 * libc's functions through them with the native backend of stubs/, hands a guest function to qsort
 * as a closure, receives dlsym's function pointer as a bound function, and prepares a call site
 * ahead of time.
 */
public final class NFIExample {

    /**
     * BuildRoot creates cached builder libraries from this factory, and the snprintf build uses
     * its uncached one.
     */
    static final LibraryFactory<NFIBackendSignatureBuilderLibrary> BUILDER_LIBRARY = LibraryFactory.resolve(NFIBackendSignatureBuilderLibrary.class);
    static final LibraryFactory<SignatureLibrary> SIGNATURE_LIBRARY = LibraryFactory.resolve(SignatureLibrary.class);
    static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY = LibraryFactory.resolve(InteropLibrary.class);

    /**
     * All simple types share SimpleTypeCachedState.INSTANCE and differ only in their backend type.
     */
    static final NFIType SINT32 = simple(ForeignType.SINT32);
    static final NFIType UINT64 = simple(ForeignType.UINT64);
    static final NFIType DOUBLE = simple(ForeignType.DOUBLE);
    static final NFIType POINTER = simple(ForeignType.POINTER);
    static final NFIType VOID = simple(ForeignType.VOID);
    /** dlsym's handle, which the signature fills in: RTLD_DEFAULT, a null pointer. */
    static final NFIType RTLD_DEFAULT = new NFIType(InjectedTypeCachedState.INSTANCE, ForeignType.POINTER, MemorySegment.NULL);

    private NFIExample() {
    }

    public static void main(String[] args) throws Exception {
        // signatures of numbers, and of callbacks, as two parse sites of a host would build them
        BuildRoot numbers = new BuildRoot();
        NFISignature abs = numbers.build(SINT32, SINT32);
        NFISignature pow = numbers.build(DOUBLE, DOUBLE, DOUBLE);
        BuildRoot callbacks = new BuildRoot();
        // A function-pointer type whose signature is int(pointer, pointer). It serves as qsort's
        // comparator argument.
        NFIType comparator = closure(callbacks.build(SINT32, POINTER, POINTER));
        NFISignature qsort = callbacks.build(VOID, POINTER, UINT64, UINT64, comparator);
        // dlsym's result has the closure type of abs's signature. RTLD_DEFAULT is injected, so the
        // symbol name is the only argument that callers pass.
        NFISignature dlsym = callbacks.build(closure(abs), RTLD_DEFAULT, POINTER);
        SignatureBuilder builder = newBuilder();
        // Arguments from index 3 on are variadic. With argTypes POINTER, UINT64, POINTER, SINT32,
        // makeVarargs therefore runs just before the SINT32 is added. This build uses the uncached
        // builder library and a fresh builder.
        NFISignature snprintf = build(BUILDER_LIBRARY.getUncached(builder), builder, 3, SINT32, POINTER, UINT64, POINTER, SINT32);

        // One call site serves every call below. Its SignatureLibrary is created for abs, but
        // Cached accepts any NFISignature.
        CallRoot calls = new CallRoot(abs);
        print("abs(-5)", calls.call(abs, symbol("abs"), -5));
        print("pow(2.0, 10.0)", calls.call(pow, symbol("pow"), 2.0, 10.0));
        try (Arena arena = Arena.ofConfined()) {
            // Called with the uncached SignatureLibrary rather than through calls, so snprintf
            // adds no state to that site. With a null buffer and size 0, snprintf returns the
            // length it would write: 5 for 12345.
            Object length = SIGNATURE_LIBRARY.getUncached(snprintf).call(snprintf, symbol("snprintf"), MemorySegment.NULL, 0L, arena.allocateFrom("%d"), 12345);
            print("snprintf(NULL, 0, \"%d\", 12345)", length);

            // Five 4-byte ints; qsort receives this segment, a count of 5L and an element size of
            // 4L.
            MemorySegment ints = arena.allocateFrom(ValueLayout.JAVA_INT, 5, 3, 9, 1, 7);
            // The comparator reads each int through its two pointer arguments. qsort sorts the
            // segment in place, giving [1, 3, 5, 7, 9].
            calls.call(qsort, symbol("qsort"), ints, 5L, 4L, new GuestFunction(pointers -> Integer.compare(intAt(pointers[0]), intAt(pointers[1]))));
            print("qsort({5, 3, 9, 1, 7}) with a guest comparator", Arrays.toString(ints.toArray(ValueLayout.JAVA_INT)));

            // a fourth signature state at the call site: from here on it calls indirectly
            Object function = calls.call(dlsym, symbol("dlsym"), arena.allocateFrom("abs"));
            // The returned function is executed through InteropLibrary with the one managed
            // argument -7, which gives 7.
            print("dlsym(RTLD_DEFAULT, \"abs\")(-7)", INTEROP_LIBRARY.getUncached(function).execute(function, -7));
            Object missing = calls.call(dlsym, symbol("dlsym"), arena.allocateFrom("no_such_function"));
            print("dlsym(RTLD_DEFAULT, \"no_such_function\") is null", INTEROP_LIBRARY.getUncached(missing).isNull(missing));
            print("abs(-9), called indirectly", calls.call(abs, symbol("abs"), -9));
        }

        // A fresh call site that has seen no call yet, so AOT preparation starts from its
        // uninitialized state.
        CallRoot prepared = new CallRoot(abs);
        // prepareForAOT asserts that the current thread holds the AST lock when the library is
        // adoptable. The finally block releases the lock even if preparation throws.
        prepared.getLock().lock();
        try {
            ((GenerateAOT.Provider) prepared.signatures).prepareForAOT(null, prepared);
        } finally {
            prepared.getLock().unlock();
        }
        // After preparation, the site runs abs as usual: abs(-3) gives 3.
        print("abs(-3) after the call site was prepared for AOT", prepared.call(abs, symbol("abs"), -3));
    }

    static NFIType simple(ForeignType type) {
        // The last argument carries what a type needs beyond its backend type. Here it is nothing;
        // for RTLD_DEFAULT it is the injected value, and for a closure type it is the signature.
        return new NFIType(SimpleTypeCachedState.INSTANCE, type, null);
    }

    /** A native function pointer of signature. */
    static NFIType closure(NFISignature signature) {
        return new NFIType(ClosureTypeCachedState.INSTANCE, ForeignType.POINTER, signature);
    }

    static SignatureBuilder newBuilder() {
        // Each SignatureBuilder wraps a new backend builder. Its argument list only grows, so
        // every build in this class uses a new one.
        return new SignatureBuilder(new ForeignSignatureBuilder());
    }

    /** Builds retType(argTypes) through builders; the arguments from varargsAt on are variadic, none if it is -1. */
    static NFISignature build(NFIBackendSignatureBuilderLibrary builders, SignatureBuilder builder, int varargsAt, NFIType retType, NFIType... argTypes) {
        for (int i = 0; i < argTypes.length; i++) {
            // makeVarargs runs before the argument at varargsAt is added, so that argument is the
            // first variadic one. With -1, or an index past the end, it never runs.
            if (i == varargsAt) {
                builders.makeVarargs(builder);
            }
            builders.addArgument(builder, argTypes[i]);
        }
        builders.setReturnType(builder, retType);
        return (NFISignature) builders.build(builder);
    }

    static MemorySegment symbol(String name) {
        // orElseThrow: a symbol the default lookup cannot find ends the run with
        // NoSuchElementException.
        return Linker.nativeLinker().defaultLookup().find(name).orElseThrow();
    }

    static int intAt(Object pointer) throws UnsupportedMessageException {
        // asPointer yields the raw address. The zero-length segment from ofAddress is widened to 4
        // bytes before the int at offset 0 is read.
        return MemorySegment.ofAddress(INTEROP_LIBRARY.getUncached(pointer).asPointer(pointer)).reinterpret(Integer.BYTES).get(ValueLayout.JAVA_INT, 0);
    }

    private static void print(String call, Object result) {
        System.out.println(call + " = " + result);
    }

    /** A parse site of the host's: builds signatures through a cached builder library that it holds. */
    static final class BuildRoot extends RootNode {

        /**
         * One cached library serves every build at this site, so all signatures built here go
         * through the same caches.
         */
        @Child NFIBackendSignatureBuilderLibrary builders = insert(BUILDER_LIBRARY.create(newBuilder()));

        NFISignature build(NFIType retType, NFIType... argTypes) {
            // The types travel as the call target's arguments, so each build runs inside this root
            // node with its cached library.
            return (NFISignature) getCallTarget().call(retType, argTypes);
        }

        @Override
        public Object execute(Object[] arguments) {
            // -1, so signatures built here are never variadic.
            return NFIExample.build(builders, newBuilder(), -1, (NFIType) arguments[0], (NFIType[]) arguments[1]);
        }
    }

    /** A call site of the host's: calls through a cached SignatureLibrary that it holds. */
    static final class CallRoot extends RootNode {

        @Child SignatureLibrary signatures;

        CallRoot(NFISignature signature) {
            // Created from the first signature, but because Cached accepts any NFISignature, it
            // serves every signature called here.
            this.signatures = insert(SIGNATURE_LIBRARY.create(signature));
        }

        Object call(NFISignature signature, Object function, Object... args) {
            // The arguments travel as signature, function and argument array, in the order that
            // execute unpacks them.
            return getCallTarget().call(signature, function, args);
        }

        @Override
        public Object execute(Object[] arguments) {
            try {
                return signatures.call(arguments[0], arguments[1], (Object[]) arguments[2]);
            } catch (ArityException | UnsupportedTypeException | UnsupportedMessageException e) {
                // Interop's checked exceptions become unchecked, since a call target cannot
                // declare them.
                throw new IllegalArgumentException(e);
            }
        }
    }

    /** A guest function of the host's own, executable through InteropLibrary. */
    static final class GuestFunction {

        static {
            // The static initializer registers the export when GuestFunction first loads, before
            // any instance can be looked up.
            LibraryExport.register(GuestFunction.class, new GuestFunctionExport());
        }

        final Body body;

        GuestFunction(Body body) {
            this.body = body;
        }

        /** The guest code, with the arguments that the function is executed with. */
        interface Body {

            /**
             * May throw UnsupportedMessageException, so a body can use interop messages such as
             * asPointer.
             */
            Object execute(Object[] arguments) throws UnsupportedMessageException;
        }
    }

    private static final class GuestFunctionExport extends LibraryExport<InteropLibrary> {

        /**
         * One stateless instance for all receivers.
         */
        private static final InteropLibrary LIBRARY = new InteropLibrary() {

            @Override
            public boolean accepts(Object receiver) {
                return receiver instanceof GuestFunction;
            }

            @Override
            public boolean isAdoptable() {
                // The instance is shared by all receivers, so it is never adopted into a node
                // tree.
                return false;
            }

            @Override
            public boolean isExecutable(Object receiver) {
                // Reports every receiver as executable; callers are expected to have checked
                // accepts.
                return true;
            }

            @Override
            public Object execute(Object receiver, Object... arguments) throws UnsupportedMessageException {
                // The arguments reach the body unchanged, so the comparator sees the two values
                // the closure produced from qsort's pointers.
                return ((GuestFunction) receiver).body.execute(arguments);
            }
        };

        GuestFunctionExport() {
            super(InteropLibrary.class, GuestFunction.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            return LIBRARY;
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            return LIBRARY;
        }
    }
}
