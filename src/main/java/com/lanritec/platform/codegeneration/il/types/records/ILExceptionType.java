/*
 * Record type for an exception that carries an error string. Every field name resolves to TEXT,
 * and two exception types are equal exactly when their error strings are equal.
 */
package com.lanritec.platform.codegeneration.il.types.records;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.ILConstantForm;
import com.lanritec.platform.codegeneration.il.types.ILRecordType;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.ILType;
import com.lanritec.platform.codegeneration.il.types.ILTypeVisitor;

public class ILExceptionType implements ILRecordType {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final String error;

    public ILExceptionType(String error) {
        this.error = error;
    }

    @Override
    public ILType resolve(String name) {
        // The name is ignored, so any field lookup on an exception type yields TEXT.
        return ILScalar.TEXT;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> ILConstantForm<T> getConstantForm() {
        // This type has no constant form, so callers get null.
        return null;
    }

    @Override
    public <V> V accept(ILTypeVisitor<V> visitor) {
        return visitor.visit(this);
    }

    @Override
    public int hashCode() {
        // The error is expected to be non-null, because both hashCode and equals call methods on
        // it.
        return error.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ILExceptionType) {
            ILExceptionType o = (ILExceptionType) obj;
            return error.equals(o.error);
        }
        return false;
    }

    public String getError() { return error; }
}
