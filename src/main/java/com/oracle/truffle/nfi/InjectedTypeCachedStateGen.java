/*
 * Registers InjectedTypeCachedState as an exporter of NFITypeLibrary and supplies the library
 * implementations used for it. The static initializer registers NFITypeLibraryExports, and the
 * eager provider makes that initializer run by calling the empty init method. The cached and
 * uncached implementations both accept only InjectedTypeCachedState receivers. They forward
 * convertFromNative and convertToNative to the receiver's own methods, so the library adds no
 * conversion logic.
 */
package com.oracle.truffle.nfi;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.EagerExportProvider;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.NodeCost;

@GeneratedBy(NFIType.InjectedTypeCachedState.class)
public final class InjectedTypeCachedStateGen {

    /**
     * Used only inside assertions, to check that an accepted receiver does not also declare
     * dynamic dispatch.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    static {
        // Runs once when the class initializes, pairing the receiver class with its export so
        // library lookups for that receiver find NFITypeLibraryExports.
        LibraryExport.register(NFIType.InjectedTypeCachedState.class, new NFITypeLibraryExports());
    }

    private InjectedTypeCachedStateGen() {
    }

    /**
     * Has no body; calling it still triggers class initialization, which runs the registration in
     * the static block exactly once.
     */
    private static void init() {
    }

    @GeneratedBy(NFIType.InjectedTypeCachedState.class)
    public static final class NFITypeLibraryEagerProvider implements EagerExportProvider {

        /**
         * Depends entirely on init() forcing class initialization; the registration itself happens
         * in the static block.
         */
        @Override
        public void ensureRegistered() {
            init();
        }

        @Override
        public String getLibraryClassName() {
            // Must match the fully qualified name of NFITypeLibrary, the library whose export this
            // provider makes available.
            return "com.oracle.truffle.nfi.NFITypeLibrary";
        }

    }

    @GeneratedBy(NFIType.InjectedTypeCachedState.class)
    private static final class NFITypeLibraryExports extends LibraryExport<NFITypeLibrary> {

        /**
         * Neither implementation holds per-receiver state and neither is adoptable, so each create
         * method returns one of these shared instances.
         */
        private static final NFITypeLibraryExports.Uncached UNCACHED = new NFITypeLibraryExports.Uncached();
        private static final NFITypeLibraryExports.Cached CACHE = new NFITypeLibraryExports.Cached();

        private NFITypeLibraryExports() {
            // The fourth argument registers the export for AOT preparation. The final 0 is the AOT priority.
            super(NFITypeLibrary.class, NFIType.InjectedTypeCachedState.class, false, true, 0);
        }

        @Override
        protected NFITypeLibrary createUncached(Object receiver) {
            assert receiver instanceof NFIType.InjectedTypeCachedState;
            return UNCACHED;
        }

        @Override
        protected NFITypeLibrary createCached(Object receiver) {
            // Also allows a LibraryExport as the receiver, and returns the same shared Cached
            // instance in either case.
            assert receiver instanceof NFIType.InjectedTypeCachedState || receiver instanceof LibraryExport;
            return CACHE;
        }

        @GeneratedBy(NFIType.InjectedTypeCachedState.class)
        private static final class Cached extends NFITypeLibrary {

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiver) {
                // accepts is a plain type test; the assertion fails only when an
                // InjectedTypeCachedState receiver also reports a dynamic dispatch target.
                assert !(receiver instanceof NFIType.InjectedTypeCachedState) ||
                                DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof NFIType.InjectedTypeCachedState;
            }

            @Override
            public boolean isAdoptable() {
                return false;
            }

            @Override
            public Object convertFromNative(NFIType.TypeCachedState receiver, NFIType type, Object value) {
                // The asserted accepts check guards the cast, which narrows the receiver before
                // the call is forwarded to its own method.
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((NFIType.InjectedTypeCachedState) receiver).convertFromNative(type, value);
            }

            @Override
            public Object convertToNative(NFIType.TypeCachedState receiver, NFIType type, Object value) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((NFIType.InjectedTypeCachedState) receiver).convertToNative(type, value);
            }
        }

        /**
         * Forwards like Cached, but each entry point is a TruffleBoundary so calls stay out of
         * compiled code, and getCost reports MEGAMORPHIC.
         */
        @GeneratedBy(NFIType.InjectedTypeCachedState.class)
        private static final class Uncached extends NFITypeLibrary {

            protected Uncached() {
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof NFIType.InjectedTypeCachedState) ||
                                DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof NFIType.InjectedTypeCachedState;
            }

            @Override
            public boolean isAdoptable() {
                return false;
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object convertFromNative(NFIType.TypeCachedState receiver, NFIType type, Object value) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((NFIType.InjectedTypeCachedState) receiver).convertFromNative(type, value);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object convertToNative(NFIType.TypeCachedState receiver, NFIType type, Object value) {
                // Same guarded cast and forwarding as the cached convertToNative; only the
                // boundary annotation differs.
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((NFIType.InjectedTypeCachedState) receiver).convertToNative(type, value);
            }

        }
    }
}
