/*
 * Treats a String constant as plain character data: accept hands the value to the visitor's String
 * overload, and compare orders two values as text.
 */
package com.lanritec.platform.codegeneration.il.types.cforms;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.ILConstantForm;
import com.lanritec.platform.codegeneration.il.types.ILConstantFormVisitor;

@Deprecated
public class CharacterConstantForm implements ILConstantForm<String> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public <V> V accept(final ILConstantFormVisitor<V> visitor, final String value) {
        return visitor.visit(value);
    }

    /**
     * The order is case-sensitive and goes by UTF-16 code unit, so compare("B", "a") is negative
     * because 'B' comes before 'a'; a null first argument throws NullPointerException.
     */
    @Override
    public int compare(final String s, final String other) {
        return s.compareTo(other);
    }
}
