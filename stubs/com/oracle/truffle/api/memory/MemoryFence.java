/*
 * Stand-in for the language framework that this project is written against: a plain working
 * replacement, interpreter only, with only what the project calls. See README.md.
 */
package com.oracle.truffle.api.memory;

import java.lang.invoke.VarHandle;

/** Memory fences. */
public final class MemoryFence {

    private MemoryFence() {
    }

    /** Orders the stores before it before the stores after it. */
    public static void storeStore() {
        VarHandle.storeStoreFence();
    }
}
