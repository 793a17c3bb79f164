/*
 * Stand-in for the native backend that this project was written against: a small working
 * replacement on java.lang.foreign, with only what the project calls. See README.md.
 */
package com.oracle.truffle.nfi.backend.foreign;

import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.nfi.backend.spi.NFIBackendSignatureBuilderLibrary;

import java.util.ArrayList;
import java.util.List;

/** The backend's signature builder, of ForeignType arguments and result. It exports NFIBackendSignatureBuilderLibrary. */
public final class ForeignSignatureBuilder {

    static {
        LibraryExport.register(ForeignSignatureBuilder.class, new ForeignExport<>(NFIBackendSignatureBuilderLibrary.class, ForeignSignatureBuilder.class, new Exports()));
    }

    private final List<ForeignType> argTypes = new ArrayList<>();
    private ForeignType retType = ForeignType.VOID;
    /** How many arguments come before the variadic ones, or -1 for a signature with none. */
    private int fixedArgCount = -1;

    private static final class Exports extends NFIBackendSignatureBuilderLibrary {

        @Override
        public boolean accepts(Object receiver) {
            return receiver instanceof ForeignSignatureBuilder;
        }

        @Override
        public boolean isAdoptable() {
            return false;
        }

        @Override
        public void addArgument(Object builder, Object type) {
            ((ForeignSignatureBuilder) builder).argTypes.add((ForeignType) type);
        }

        @Override
        public void setReturnType(Object builder, Object type) {
            ((ForeignSignatureBuilder) builder).retType = (ForeignType) type;
        }

        @Override
        public void makeVarargs(Object builder) {
            ForeignSignatureBuilder foreignBuilder = (ForeignSignatureBuilder) builder;
            foreignBuilder.fixedArgCount = foreignBuilder.argTypes.size();
        }

        @Override
        public Object build(Object builder) {
            ForeignSignatureBuilder foreignBuilder = (ForeignSignatureBuilder) builder;
            return new ForeignSignature(foreignBuilder.retType, List.copyOf(foreignBuilder.argTypes), foreignBuilder.fixedArgCount);
        }
    }
}
