/*
 * Reads a single named scalar from a page, supplying a Page-based handle that returns a Scalar and
 * a ClipboardPage-based handle that returns a TypeValuePair. A null page yields null on both
 * paths. The nested ScalarGroupOperation reuses the same handles and changes only its type code
 * and label. The property form is a cached ScalarPropertyOperation that takes its legacy handle
 * from the PROPERTY operation. The if-present form is the operation itself.
 */
package com.lanritec.platform.clipboard.query.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.clipboard.property.Scalar;

import java.lang.invoke.MethodHandle;

import static java.lang.invoke.MethodType.methodType;
import static java.util.Objects.isNull;

/**
 * ScalarOperation just retrieves the value at the specified operation from the Clipboard.
 */
class ScalarOperation implements Operation {


    private static final String VERSION = ModuleVersion.register("$Id ScalarOperation 2018-06-29 $");
    private final MethodHandle reduxMethodHandle;
    private final MethodHandle clipboardPageMethodHandle;
    private Operation scalarPropertyOp;


    protected ScalarOperation() {
        // Both static methods are named process; the method type chosen here selects the
        // ClipboardPage overload and the Page overload.
        clipboardPageMethodHandle = lookUpStaticMethodHandle("process", methodType(TypeValuePair.class, ClipboardPage.class, String.class));
        reduxMethodHandle = lookUpStaticMethodHandle("process", methodType(Scalar.class, Page.class, String.class));
    }

    public static Scalar process(Page aPage, String key) {
        return isNull(aPage) ? null : aPage.getScalar(key);
    }

    public static TypeValuePair process(ClipboardPage aPage, String key) {
        // The value is read as a string with getString and paired with the page and key.
        return isNull(aPage) ? null :  new TypeValuePair(aPage, key,aPage.getString(key));
    }

    @Override
    public MethodHandle getReduxMethodHandle() {
        return reduxMethodHandle;
    }

    @Override
    public MethodHandle getLegacyMethodHandle() {
        return clipboardPageMethodHandle;
    }

    @Override
    public char type() {
        // ScalarValueQueryExecutor checks for code 's' on the first operation to choose its direct
        // atomic scalar read.
        return 's';
    }

    public static class ScalarGroupOperation extends ScalarOperation {

        @Override
        public char type() {
            // Because of code 'g', a group step is not treated as an atomic scalar by the 's'
            // check, although it reads the same way.
            return 'g';
        }

        @Override
        public String toString() {
            return "Scalar group";
        }

    }

    @Override
    public String toString() {
        return "Scalar";
    }

    @Override
    public Operation asPropertyOperation() {
        if (isNull(scalarPropertyOp)) {
            scalarPropertyOp = new ScalarPropertyOperation(this);
        }
        return scalarPropertyOp;
    }

    @Override
    public Operation getIfPresentOp() {
        // No separate if-present variant exists for a plain scalar read.
        return this;
    }


    private static class ScalarPropertyOperation extends AbstractPropertyOperation {
        private static final String VERSION = ModuleVersion.register("$Id:$");

        private ScalarPropertyOperation(ScalarOperation scalarOperation) {
            super(scalarOperation);
        }

        @Override
        public MethodHandle getLegacyMethodHandle() {
            // The legacy handle is delegated to the PROPERTY operation's handle, while the rest
            // comes from AbstractPropertyOperation.
            return Operation.Type.PROPERTY.operation().getLegacyMethodHandle();
        }

        @Override
        public Operation getIfPresentOp() {
            return this;
        }

    }

    @Override
    public boolean isAtomicOperation() {
        // Marks this read as atomic, a single step with no chaining.
        return true;
    }
}
