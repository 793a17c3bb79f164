/*
 * Stand-in for the native backend that this project was written against: a small working
 * replacement on java.lang.foreign, with only what the project calls. See README.md.
 */
package com.oracle.truffle.nfi.backend.foreign;

import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.library.LibraryExport;

import java.lang.foreign.MemorySegment;

/**
 * The backend's pointer value. It exports InteropLibrary: it is a pointer, and null at address 0.
 * A closure's pointer holds its upcall stub, which stays alive while the pointer is reachable.
 */
public record ForeignPointer(MemorySegment segment) {

    static {
        LibraryExport.register(ForeignPointer.class, new ForeignExport<>(InteropLibrary.class, ForeignPointer.class, new Exports()));
    }

    private static final class Exports extends InteropLibrary {

        @Override
        public boolean accepts(Object receiver) {
            return receiver instanceof ForeignPointer;
        }

        @Override
        public boolean isAdoptable() {
            return false;
        }

        @Override
        public boolean isNull(Object receiver) {
            return ((ForeignPointer) receiver).segment.address() == 0;
        }

        @Override
        public boolean isPointer(Object receiver) {
            return true;
        }

        @Override
        public long asPointer(Object receiver) {
            return ((ForeignPointer) receiver).segment.address();
        }
    }
}
