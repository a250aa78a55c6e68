/*
 * Wraps an Integer constant: accept gives it to the visitor's Integer overload, and compare orders
 * two values numerically.
 */
package com.lanritec.platform.codegeneration.il.types.cforms;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.ILConstantForm;
import com.lanritec.platform.codegeneration.il.types.ILConstantFormVisitor;

public class IntegerConstantForm implements ILConstantForm<Integer> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public <V> V accept(final ILConstantFormVisitor<V> visitor, final Integer value) {
        return visitor.visit(value);
    }

    /**
     * compareTo returns only the sign and does not subtract, so compare(Integer.MIN_VALUE, 1) is
     * negative rather than wrapping around.
     */
    @Override
    public int compare(final Integer i, final Integer other) {
        return i.compareTo(other);
    }
}
