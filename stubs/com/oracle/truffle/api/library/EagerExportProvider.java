/*
 * Stand-in for the language framework that this project is written against: a plain working
 * replacement, interpreter only, with only what the project calls. See README.md.
 */
package com.oracle.truffle.api.library;

/**
 * A service (META-INF/services) that registers exports of a library as soon as the library is
 * resolved, before any receiver is seen.
 */
public interface EagerExportProvider {

    void ensureRegistered();

    String getLibraryClassName();
}
