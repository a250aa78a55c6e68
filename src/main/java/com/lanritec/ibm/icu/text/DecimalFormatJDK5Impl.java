/*
 * Parses text with a java.text.DecimalFormat forced to return BigDecimal results rather than Long
 * or Double.
 */
package com.lanritec.ibm.icu.text;

import java.math.MathContext;
import java.text.DecimalFormat;
import java.text.ParsePosition;

public class DecimalFormatJDK5Impl implements IDecimalFormat2JDK {
    public final static String COPYRIGHT = "Copyright (c) 2007  Sample Vendor";
    public final static String VERSION = "$Id:$";
    private static final MathContext mMathContext= MathContext.UNLIMITED;

    /**
     * parse
     * 
     * @param aFmt
     *            DecimalFormat
     * @param aText
     *            String
     * @param aParsePosition
     *            ParsePosition
     * @return Number
     */
    public Number parse(DecimalFormat aFmt, String aText,
            ParsePosition aParsePosition) {
        // This changes the caller's format for every later parse too. On success parse advances
        // aParsePosition; on failure it returns null and sets the error index.
        aFmt.setParseBigDecimal(true);
        return aFmt.parse(aText, aParsePosition);
    }
}
