/*
 * Orders string-encoded date constants by date rather than by text. compare parses both sides with
 * the PRStringFormat date parser under the 'D' code and compares the resulting Date objects, while
 * accept passes the raw string to the visitor.
 */
package com.lanritec.platform.codegeneration.il.types.cforms;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.PRStringFormat;
import com.lanritec.platform.codegeneration.il.types.ILConstantForm;
import com.lanritec.platform.codegeneration.il.types.ILConstantFormVisitor;

import java.util.Date;

public class DateConstantForm implements ILConstantForm<String> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public <V> V accept(final ILConstantFormVisitor<V> visitor, final String value) {
        return visitor.visit(value);
    }

    @Override
    public int compare(final String s, final String other) {
        // Both strings are parsed with the same code so their instants can be compared directly,
        // whatever their text layout.
        Date c1 = PRStringFormat.pegaToDate('D', s, null);
        Date c2 = PRStringFormat.pegaToDate('D', other, null);

        return c1.compareTo(c2);
    }
}
