/*
 * Checks this package's DecimalFormat and NumberFormat against expected output for US and German
 * symbols: the default rounding mode, exact parsing, currency fraction digits and locale-based
 * instances.
 */
package com.lanritec.ibm.icu.text;

import static org.junit.Assert.assertEquals;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.ibm.icu.util.Currency;

import java.math.RoundingMode;
import java.util.Locale;

import org.junit.Test;

public class DecimalFormatTest {

    @Test
    public void roundsHalfEvenByDefault() {
        DecimalFormat fmt = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US));
        assertEquals(RoundingMode.HALF_EVEN, fmt.getRoundingMode());
        // Half-even rounds ties to the even digit, 0.25 to 0.2 and 0.35 to 0.4; after switching to
        // half-up, 0.25 goes to 0.3.
        assertEquals("0.2", fmt.format(new BigDecimal("0.25")));
        assertEquals("0.4", fmt.format(new BigDecimal("0.35")));
        fmt.setRoundingMode(RoundingMode.HALF_UP);
        assertEquals("0.3", fmt.format(new BigDecimal("0.25")));
    }

    @Test
    public void parseKeepsEveryDigit() throws Exception {
        DecimalFormat fmt = new DecimalFormat("#,##0.###", new DecimalFormatSymbols(Locale.US));
        // Parsing returns a java.math.BigDecimal with all nine decimals, beyond the three that the
        // pattern shows.
        assertEquals(new java.math.BigDecimal("1234567890.123456789"), fmt.parse("1,234,567,890.123456789"));
    }

    @Test
    public void currencyPatternTakesTheCurrencyFractionDigits() {
        DecimalFormat fmt = new DecimalFormat("\u00A4#,##0.00", new DecimalFormatSymbols(Locale.US));
        // With the currency sign in the pattern, yen's zero fraction digits apply; a pattern
        // without the sign keeps its own two.
        fmt.setCurrency(Currency.getInstance("JPY"));
        assertEquals(0, fmt.getMaximumFractionDigits());
        DecimalFormat plain = new DecimalFormat("#,##0.00", new DecimalFormatSymbols(Locale.US));
        plain.setCurrency(Currency.getInstance("JPY"));
        assertEquals(2, plain.getMaximumFractionDigits());
    }

    @Test
    public void instancesFollowTheLocale() {
        // German symbols swap the separators: 1234.5 prints as 1.234,5.
        assertEquals("1.234,5", NumberFormat.getNumberInstance(Locale.GERMANY).format(1234.5));
        // The ordinal formatter is expected to drop the fraction and give 1,234 for 1234.4.
        assertEquals("1,234", new RuleBasedNumberFormat(Locale.US, RuleBasedNumberFormat.ORDINAL).format(1234.4));
    }
}
