/*
 * Stand-in for the native backend that this project was written against: a small working
 * replacement on java.lang.foreign, with only what the project calls. See README.md.
 */
package com.oracle.truffle.nfi.backend.foreign;

import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.nfi.backend.spi.NFIBackendSignatureLibrary;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.List;

/**
 * The backend's signature: calls a native function through a downcall handle, and makes a closure
 * as an upcall stub. It exports NFIBackendSignatureLibrary.
 */
public final class ForeignSignature {

    private static final Linker LINKER = Linker.nativeLinker();
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY = LibraryFactory.resolve(InteropLibrary.class);
    private static final MethodHandle UPCALL;

    static {
        LibraryExport.register(ForeignSignature.class, new ForeignExport<>(NFIBackendSignatureLibrary.class, ForeignSignature.class, new Exports()));
        try {
            UPCALL = MethodHandles.lookup().findVirtual(ForeignSignature.class, "upcall", MethodType.methodType(Object.class, Object.class, Object[].class));
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final ForeignType retType;
    private final List<ForeignType> argTypes;
    private final FunctionDescriptor descriptor;
    private final MethodHandle downcall;

    /** A signature whose arguments from fixedArgCount on are variadic; with none if it is -1. */
    ForeignSignature(ForeignType retType, List<ForeignType> argTypes, int fixedArgCount) {
        this.retType = retType;
        this.argTypes = argTypes;
        MemoryLayout[] argLayouts = argTypes.stream().map(type -> type.layout).toArray(MemoryLayout[]::new);
        this.descriptor = retType == ForeignType.VOID ? FunctionDescriptor.ofVoid(argLayouts) : FunctionDescriptor.of(retType.layout, argLayouts);
        Linker.Option[] options = fixedArgCount < 0 ? new Linker.Option[0] : new Linker.Option[]{Linker.Option.firstVariadicArg(fixedArgCount)};
        this.downcall = LINKER.downcallHandle(descriptor, options);
    }

    /** Calls the function at an address: a MemorySegment, the backend's pointer value or a long. */
    private Object call(Object function, Object[] args) throws UnsupportedTypeException, UnsupportedMessageException {
        Object[] nativeArgs = new Object[args.length + 1];
        nativeArgs[0] = switch (function) {
            case MemorySegment segment -> segment;
            case ForeignPointer pointer -> pointer.segment();
            case Long address -> MemorySegment.ofAddress(address);
            default -> throw UnsupportedMessageException.create();
        };
        for (int i = 0; i < args.length; i++) {
            nativeArgs[i + 1] = argTypes.get(i).toNative(args[i]);
        }
        try {
            return retType.fromNative(downcall.invokeWithArguments(nativeArgs));
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new AssertionError("A native function throws no checked exception", t);
        }
    }

    /** An upcall stub that executes executable; it lives while the pointer that it gives is reachable. */
    private Object createClosure(Object executable) {
        MethodHandle target = MethodHandles.insertArguments(UPCALL, 0, this, executable).asCollector(Object[].class, argTypes.size()).asType(descriptor.toMethodType());
        return new ForeignPointer(LINKER.upcallStub(target, descriptor, Arena.ofAuto()));
    }

    /**
     * Executes the closure's executable with the native arguments. An exception can't unwind the
     * native frames below: the JVM ends the process on one.
     */
    private Object upcall(Object executable, Object[] nativeArgs) throws Exception {
        Object[] args = new Object[nativeArgs.length];
        for (int i = 0; i < args.length; i++) {
            args[i] = argTypes.get(i).fromNative(nativeArgs[i]);
        }
        return retType.toNative(INTEROP_LIBRARY.getUncached(executable).execute(executable, args));
    }

    private static final class Exports extends NFIBackendSignatureLibrary {

        @Override
        public boolean accepts(Object receiver) {
            return receiver instanceof ForeignSignature;
        }

        @Override
        public boolean isAdoptable() {
            return false;
        }

        @Override
        public Object call(Object signature, Object function, Object... args) throws UnsupportedTypeException, UnsupportedMessageException {
            return ((ForeignSignature) signature).call(function, args);
        }

        @Override
        public Object createClosure(Object signature, Object executable) {
            return ((ForeignSignature) signature).createClosure(executable);
        }
    }
}
