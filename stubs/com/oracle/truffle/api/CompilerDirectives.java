/*
 * Stand-in for the language framework that this project is written against: a plain working
 * replacement, interpreter only, with only what the project calls. See README.md.
 */
package com.oracle.truffle.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Directives to the compiler. Nothing is compiled here: all code runs in the interpreter. */
public final class CompilerDirectives {

    private CompilerDirectives() {
    }

    public static boolean inInterpreter() {
        // Always true here; Truffle gives false in compiled code.
        return true;
    }

    /** Leaves compiled code and drops it; nothing is compiled here, so there is nothing to drop. */
    public static void transferToInterpreterAndInvalidate() {
    }

    /** A field that compiled code may take as a constant. */
    @Target(ElementType.FIELD)
    public @interface CompilationFinal {
    }

    /** A method that compiled code calls rather than inlines. */
    @Target(ElementType.METHOD)
    public @interface TruffleBoundary {
    }
}
