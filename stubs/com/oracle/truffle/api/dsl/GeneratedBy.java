/*
 * Stand-in for the language framework that this project is written against: a plain working
 * replacement, interpreter only, with only what the project calls. See README.md.
 */
package com.oracle.truffle.api.dsl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** The handwritten class that a generated class was generated from. */
@Target(ElementType.TYPE)
public @interface GeneratedBy {

    Class<?> value();
}
