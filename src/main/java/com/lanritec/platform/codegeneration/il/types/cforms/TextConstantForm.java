/*
 * Wraps a text constant: accept passes the String to the visitor, and compare orders two values
 * lexicographically.
 */
package com.lanritec.platform.codegeneration.il.types.cforms;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.ILConstantForm;
import com.lanritec.platform.codegeneration.il.types.ILConstantFormVisitor;

public class TextConstantForm implements ILConstantForm<String> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * The overload is chosen by the static type String, so this call reaches the same visitor
     * method as the character, date and time forms do.
     */
    @Override
    public <V> V accept(final ILConstantFormVisitor<V> visitor, final String value) {
        return visitor.visit(value);
    }

    /**
     * Case-sensitive comparison, so "Z" sorts before "a".
     */
    @Override
    public int compare(final String s, final String other) {
        return s.compareTo(other);
    }
}
