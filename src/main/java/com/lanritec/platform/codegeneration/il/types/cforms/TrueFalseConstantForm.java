/*
 * Wraps a Boolean constant: accept gives it to the visitor's Boolean overload, and compare orders
 * the two values.
 */
package com.lanritec.platform.codegeneration.il.types.cforms;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.ILConstantForm;
import com.lanritec.platform.codegeneration.il.types.ILConstantFormVisitor;

public class TrueFalseConstantForm implements ILConstantForm<Boolean> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public <V> V accept(final ILConstantFormVisitor<V> visitor, final Boolean value) {
        return visitor.visit(value);
    }

    /**
     * Boolean.compareTo puts false before true, so compare(false, true) is negative and
     * compare(true, true) is zero.
     */
    @Override
    public int compare(final Boolean b, final Boolean other) {
        return b.compareTo(other);
    }
}
