/*
 * Stand-in for the native backend that this project was written against: a small working
 * replacement on java.lang.foreign, with only what the project calls. See README.md.
 */
package com.oracle.truffle.nfi.backend.foreign;

import com.oracle.truffle.api.interop.UnsupportedTypeException;

import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/** The backend's types: the native layout of each, and how its values go to and come from native. */
public enum ForeignType {
    VOID(null),
    SINT8(ValueLayout.JAVA_BYTE),
    UINT8(ValueLayout.JAVA_BYTE),
    SINT16(ValueLayout.JAVA_SHORT),
    UINT16(ValueLayout.JAVA_SHORT),
    SINT32(ValueLayout.JAVA_INT),
    UINT32(ValueLayout.JAVA_INT),
    SINT64(ValueLayout.JAVA_LONG),
    UINT64(ValueLayout.JAVA_LONG),
    FLOAT(ValueLayout.JAVA_FLOAT),
    DOUBLE(ValueLayout.JAVA_DOUBLE),
    POINTER(ValueLayout.ADDRESS);

    final MemoryLayout layout;

    ForeignType(MemoryLayout layout) {
        this.layout = layout;
    }

    /**
     * The value of this type's layout for value: a number from any boxed number; a pointer from a
     * MemorySegment, the backend's pointer value, a long address or null.
     */
    Object toNative(Object value) throws UnsupportedTypeException {
        if (this == VOID) {
            return null;
        } else if (this == POINTER) {
            return switch (value) {
                case null -> MemorySegment.NULL;
                case MemorySegment segment -> segment;
                case ForeignPointer pointer -> pointer.segment();
                case Long address -> MemorySegment.ofAddress(address);
                default -> throw UnsupportedTypeException.create(value);
            };
        } else if (value instanceof Number number) {
            return switch (this) {
                case SINT8, UINT8 -> number.byteValue();
                case SINT16, UINT16 -> number.shortValue();
                case SINT32, UINT32 -> number.intValue();
                case SINT64, UINT64 -> number.longValue();
                case FLOAT -> number.floatValue();
                default -> number.doubleValue();
            };
        }
        throw UnsupportedTypeException.create(value);
    }

    /** The value of a native value of this type: an unsigned one widened, a pointer as the backend's pointer value. */
    Object fromNative(Object value) {
        return switch (this) {
            case UINT8 -> Byte.toUnsignedInt((Byte) value);
            case UINT16 -> Short.toUnsignedInt((Short) value);
            case UINT32 -> Integer.toUnsignedLong((Integer) value);
            case POINTER -> new ForeignPointer((MemorySegment) value);
            default -> value;
        };
    }
}
