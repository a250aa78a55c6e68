package com.lanritec.ibm.icu.text;

import com.lanritec.ibm.icu.impl.pega.LocaleElements;

import java.util.Locale;

/**
 * Class wrapper implementation of the
 * {@link com.lanritec.ibm.icu.text.RuleBasedNumberFormat} API using an
 * underlying {@link java.text.DecimalFormat} delegate. Methods
 * call through to the delegate.
 * 
 * @see com.lanritec.ibm.icu.text.RuleBasedNumberFormat
 */
public class RuleBasedNumberFormat
    extends DecimalFormat
{

    // INSTANCE VARIABLES

    private static final String VERSION = "$Id: RuleBasedNumberFormat.java 2 2009-06-15 21:25:41Z jdoe $";

    private static final long serialVersionUID = 1L;

    /**
     * Format type for spelled-out numbers; formatted with the locale's
     * default number pattern.
     */
    public static final int SPELLOUT = 1;

    /**
     * Format type for ordinal numbers; formatted with the pattern "#,##0".
     */
    public static final int ORDINAL  = 2;

    /**
     * Format type for durations; formatted with the pattern "#,##0".
     */
    public static final int DURATION = 3;
    
    // CONSTRUCTORS
    
    /**
     * Create a <code>RuleBasedNumberFormat</code> for the given locale.
     * 
     * @param locale the locale.
     * @param format the format type.
     */
    public RuleBasedNumberFormat(Locale locale, int format) {
        // Starts from the locale's plain-number pattern (style 0).
        super(LocaleElements.getDecimalFormat(0, locale));
        switch (format) {
        case SPELLOUT:
            // Spellout keeps the locale pattern; unknown format values also fall through with it.
            break;
        case ORDINAL:
            // Grouped integers without fractions; for example, 1234.4 formats as "1,234".
            applyPattern("#,##0");
            break;
        case DURATION:
            applyPattern("#,##0");
            break;
        }
    }
}
