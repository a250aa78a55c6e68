/*
 * Wraps a Double constant: accept gives it to the visitor's Double overload, and compare uses
 * Double's total ordering.
 */
package com.lanritec.platform.codegeneration.il.types.cforms;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.ILConstantForm;
import com.lanritec.platform.codegeneration.il.types.ILConstantFormVisitor;

public class DoubleConstantForm implements ILConstantForm<Double> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public <V> V accept(final ILConstantFormVisitor<V> visitor, final Double value) {
        return visitor.visit(value);
    }

    /**
     * Double.compareTo imposes a total order: -0.0 sorts below 0.0 and NaN above every other
     * value, so compare(NaN, 1.0) is positive.
     */
    @Override
    public int compare(final Double s, final Double other) {
        return s.compareTo(other);
    }
}
