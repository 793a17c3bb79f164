package com.oracle.truffle.nfi;

import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.library.LibraryExport;

/**
 * This registers the NFITypeLibrary export for SimpleTypeCachedState. The static block runs when
 * the class is loaded, on the first lookup of the library for the state.
 */
@GeneratedBy(NFIType.SimpleTypeCachedState.class)
final class SimpleTypeCachedStateGen {

    static {
        // Maps the receiver class to this export, so dispatch on a SimpleTypeCachedState finds it.
        LibraryExport.register(NFIType.SimpleTypeCachedState.class, new NFITypeLibraryExports());
    }

    private SimpleTypeCachedStateGen() {
    }

    @GeneratedBy(NFIType.SimpleTypeCachedState.class)
    private static final class NFITypeLibraryExports extends LibraryExport<NFITypeLibrary> {

        /**
         * One stateless instance, returned for cached and uncached use alike.
         */
        private static final NFITypeLibraryExports.Cached CACHE = new NFITypeLibraryExports.Cached();

        private NFITypeLibraryExports() {
            super(NFITypeLibrary.class, NFIType.SimpleTypeCachedState.class, false, false, 0);
        }

        /**
         * The export holds no state, so a single instance serves every receiver, cached or not.
         */
        @Override
        protected NFITypeLibrary createUncached(Object receiver) {
            assert receiver instanceof NFIType.SimpleTypeCachedState;
            return CACHE;
        }

        @Override
        protected NFITypeLibrary createCached(Object receiver) {
            assert receiver instanceof NFIType.SimpleTypeCachedState;
            return CACHE;
        }

        @GeneratedBy(NFIType.SimpleTypeCachedState.class)
        private static final class Cached extends NFITypeLibrary {

            @Override
            public boolean accepts(Object receiver) {
                // Only SimpleTypeCachedState receivers match, so a dispatch that meets another
                // state's class picks another export instead of this one.
                return receiver instanceof NFIType.SimpleTypeCachedState;
            }

            @Override
            public boolean isAdoptable() {
                // The shared instance can't have a single parent node.
                return false;
            }

            @Override
            public Object convertFromNative(NFIType.TypeCachedState receiver, NFIType type, Object value) {
                // Checked only with assertions on; without them a receiver of another state class
                // fails at the cast below with ClassCastException.
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((NFIType.SimpleTypeCachedState) receiver).convertFromNative(type, value);
            }

            @Override
            public Object convertToNative(NFIType.TypeCachedState receiver, NFIType type, Object value) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((NFIType.SimpleTypeCachedState) receiver).convertToNative(type, value);
            }
        }
    }
}
