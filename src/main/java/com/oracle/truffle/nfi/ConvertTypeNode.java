/*
 * Converts one value between managed and native form by sending, through the type library, the
 * matching message to the type's cached state. The to-native node converts call arguments and
 * closure results, and the from-native node converts call results and closure arguments.
 */
package com.oracle.truffle.nfi;

import com.oracle.truffle.api.nodes.Node;

/** Converts a value of an NFIType by its cached state. */
abstract class ConvertTypeNode extends Node {

    abstract Object execute(NFIType.TypeCachedState cachedState, NFIType type, Object value);

    abstract static class ConvertToNativeNode extends ConvertTypeNode {

        static Object doConvert(NFIType.TypeCachedState cachedState, NFIType type, Object value, NFITypeLibrary library) {
            return library.convertToNative(cachedState, type, value);
        }
    }

    abstract static class ConvertFromNativeNode extends ConvertTypeNode {

        static Object doConvert(NFIType.TypeCachedState cachedState, NFIType type, Object value, NFITypeLibrary library) {
            return library.convertFromNative(cachedState, type, value);
        }
    }
}
