/*
 * Stand-in for the language framework that this project is written against: a plain working
 * replacement, interpreter only, with only what the project calls. See README.md.
 */
package com.oracle.truffle.api.interop;

import com.oracle.truffle.api.library.LibraryDispatch;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.Node;

/**
 * What an annotation processor would have generated for InteropLibrary: its dispatched library,
 * and the export for receivers that have none of their own (registered for Object).
 */
final class InteropLibraryGen {

    static {
        LibraryFactory.registerDispatched(InteropLibrary.class, Dispatched::new);
        LibraryExport.register(Object.class, new DefaultExport());
    }

    private InteropLibraryGen() {
    }

    private static final class DefaultExport extends LibraryExport<InteropLibrary> {

        private DefaultExport() {
            super(InteropLibrary.class, Object.class, true, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            return new Default(receiver.getClass());
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            return new Default(receiver.getClass());
        }
    }

    /** The library's own answers, for the receivers of one class. */
    private static final class Default extends InteropLibrary {

        private final Class<?> receiverClass;

        private Default(Class<?> receiverClass) {
            this.receiverClass = receiverClass;
        }

        @Override
        public boolean accepts(Object receiver) {
            return receiver.getClass() == receiverClass;
        }
    }

    private static final class Dispatched extends InteropLibrary {

        @Node.Child private LibraryDispatch<InteropLibrary> dispatch;

        private Dispatched(LibraryDispatch<InteropLibrary> dispatch) {
            this.dispatch = insert(dispatch);
        }

        @Override
        public boolean accepts(Object receiver) {
            return true;
        }

        @Override
        public boolean isExecutable(Object receiver) {
            return dispatch.get(receiver).isExecutable(receiver);
        }

        @Override
        public Object execute(Object receiver, Object... arguments) throws UnsupportedTypeException, ArityException, UnsupportedMessageException {
            return dispatch.get(receiver).execute(receiver, arguments);
        }

        @Override
        public boolean isNull(Object receiver) {
            return dispatch.get(receiver).isNull(receiver);
        }

        @Override
        public boolean isPointer(Object receiver) {
            return dispatch.get(receiver).isPointer(receiver);
        }

        @Override
        public long asPointer(Object receiver) throws UnsupportedMessageException {
            return dispatch.get(receiver).asPointer(receiver);
        }
    }
}
