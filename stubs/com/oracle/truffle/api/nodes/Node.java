/*
 * Stand-in for the language framework that this project is written against: a plain working
 * replacement, interpreter only, with only what the project calls. See README.md.
 */
package com.oracle.truffle.api.nodes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A node of a tree. A node adopts the children that it inserts; the lock of the topmost node of a
 * tree guards the specialization of every node in it.
 */
public abstract class Node {

    private final ReentrantLock lock = new ReentrantLock();
    Node parent;

    protected Node() {
    }

    /** Adopts newChild and gives it back; a shared node, which can't be adopted, stays as it is. */
    protected final <T extends Node> T insert(T newChild) {
        if (newChild != null && newChild.isAdoptable()) {
            newChild.parent = this;
        }
        return newChild;
    }

    /** The one lock of this node's tree. */
    public final Lock getLock() {
        // Without a root, the top node's own lock; Truffle then uses one global lock.
        return top().lock;
    }

    /** The root of this node's tree, or null while the node is not adopted by one. */
    public final RootNode getRootNode() {
        return top() instanceof RootNode root ? root : null;
    }

    private Node top() {
        Node node = this;
        while (node.parent != null) {
            node = node.parent;
        }
        return node;
    }

    public boolean isAdoptable() {
        return true;
    }

    public NodeCost getCost() {
        return NodeCost.MONOMORPHIC;
    }

    /** A field that holds a child node. */
    @Target(ElementType.FIELD)
    public @interface Child {
    }
}
