/*
 * Stand-in for the language framework that this project is written against: a plain working
 * replacement, interpreter only, with only what the project calls. See README.md.
 */
package com.oracle.truffle.api.nodes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** A method whose loops compiled code unrolls. */
@Target(ElementType.METHOD)
public @interface ExplodeLoop {
}
