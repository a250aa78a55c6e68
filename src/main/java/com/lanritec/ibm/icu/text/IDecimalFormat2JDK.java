/*
 * Declares a single parse operation over a given JDK DecimalFormat, text and ParsePosition.
 */
package com.lanritec.ibm.icu.text;

import java.text.DecimalFormat;
import java.text.ParsePosition;

/**
 * Parses text with a JDK DecimalFormat so that no decimal digits are lost.
 */
public interface IDecimalFormat2JDK {

	Number parse(DecimalFormat aFmt, String aText, ParsePosition aParsePosition);
}
