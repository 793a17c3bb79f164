/*
 * Stand-in for the language framework that this project is written against: a plain working
 * replacement, interpreter only, with only what the project calls. See README.md.
 */
package com.oracle.truffle.api.profiles;

import com.oracle.truffle.api.CompilerDirectives;

/** Records whether a branch was entered, so that compiled code may leave out one that never was. */
public final class BranchProfile {

    private static final BranchProfile UNCACHED = new BranchProfile(true);

    private boolean visited;

    private BranchProfile(boolean visited) {
        this.visited = visited;
    }

    public static BranchProfile create() {
        return new BranchProfile(false);
    }

    /** A shared profile that counts every branch as entered. */
    public static BranchProfile getUncached() {
        return UNCACHED;
    }

    public void enter() {
        if (!visited) {
            CompilerDirectives.transferToInterpreterAndInvalidate();
            visited = true;
        }
    }

    /** Counts the branch as entered, so that it no longer records. */
    public void disable() {
        visited = true;
    }

    /** Forgets what was recorded. */
    public void reset() {
        visited = false;
    }
}
