/*
 * Wraps a decimal constant held as a BigDecimal: accept gives the number to the visitor's
 * BigDecimal overload, and compare uses the value's own compareTo.
 */
package com.lanritec.platform.codegeneration.il.types.cforms;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.ILConstantForm;
import com.lanritec.platform.codegeneration.il.types.ILConstantFormVisitor;

public class DecimalConstantForm implements ILConstantForm<BigDecimal> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public <V> V accept(final ILConstantFormVisitor<V> visitor, final BigDecimal value) {
        return visitor.visit(value);
    }

    /**
     * A null first argument throws NullPointerException before any comparison is made.
     */
    @Override
    public int compare(final BigDecimal s, final BigDecimal other) {
        return s.compareTo(other);
    }
}
