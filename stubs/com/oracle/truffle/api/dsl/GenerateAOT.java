/*
 * Stand-in for the language framework that this project is written against: a plain working
 * replacement, interpreter only, with only what the project calls. See README.md.
 */
package com.oracle.truffle.api.dsl;

import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.nodes.RootNode;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Nodes and libraries that can be prepared ahead of time, before any execution. */
@Target(ElementType.TYPE)
public @interface GenerateAOT {

    /** Prepared by a host's AOT compiler, under the lock of the root. */
    interface Provider {

        void prepareForAOT(TruffleLanguage<?> language, RootNode root);
    }
}
