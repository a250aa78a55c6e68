/*
 * Pins the behaviour of this package's BigDecimal and BigDecimalJDK5Impl: scale and rounding on
 * divide, formatting, valueOf, scale-sensitive equality, and conversion of MathContext to
 * java.math.
 */
package com.lanritec.ibm.icu.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class BigDecimalTest {

    @Test
    public void divideKeepsTheDividendScaleRoundingHalfUp() {
        // Without a scale or context, divide keeps the dividend's scale: 1/3 at scale 0 gives 0,
        // and 2.00/3 at scale 2 rounds 0.666... half up to 0.67.
        assertEquals("0", new BigDecimal("1").divide(new BigDecimal("3")).toString());
        assertEquals("0.67", new BigDecimal("2.00").divide(new BigDecimal("3")).toString());
        // An explicit scale of 4 with half-up gives 3.3333; with only a rounding mode, 5/2 = 2.5
        // rounds down to 2 at the dividend's scale of 0.
        assertEquals("3.3333", new BigDecimal("10").divide(new BigDecimal("3"), 4, BigDecimal.ROUND_HALF_UP).toString());
        assertEquals("2", new BigDecimal("5").divide(new BigDecimal("2"), BigDecimal.ROUND_DOWN).toString());
    }

    @Test
    public void formatRoundsHalfUpOrKeepsTheScale() {
        // format(-1, 2) rounds half up to two decimals, away from zero for negatives; an
        // after-digit count of -1 keeps all three decimals.
        assertEquals("2.35", new BigDecimal("2.345").format(-1, 2));
        assertEquals("-2.35", new BigDecimal("-2.345").format(-1, 2));
        assertEquals("2.345", new BigDecimal("2.345").format(-1, -1));
        // toString expands the exponent form, so 1E+3 prints as 1000.
        assertEquals("1000", new BigDecimal("1E+3").toString());
    }

    @Test
    public void valueOfAndEqualityFollowTheScale() {
        // valueOf(0.1) prints as 0.1, not the double's binary expansion; valueOf(5, 2) gives 5 at
        // scale 2.
        assertEquals("0.1", BigDecimal.valueOf(0.1).toString());
        assertEquals("5.00", BigDecimal.valueOf(5, 2).toString());
        assertEquals(0, new BigDecimal("2.0").compareTo(new BigDecimal("2.00")));
        // compareTo ignores scale, but equals does not.
        assertNotEquals(new BigDecimal("2.0"), new BigDecimal("2.00"));
    }

    @Test
    public void mathContextDigitsBecomeTheDivideScale() {
        MathContext set = new MathContext(3, BigDecimal.ROUND_HALF_EVEN);
        // With three digits and half-even, 2/3 gives 0.667.
        assertEquals("0.667", new BigDecimal("2").divide(new BigDecimal("3"), set).toString());
        // getMathContext converts to the java.math equivalent with the same digits and rounding.
        assertEquals(new java.math.MathContext(3, java.math.RoundingMode.HALF_EVEN), set.getMathContext());
    }

    @Test
    public void jdkImplUsesTheContextForDivideOnlyWhenLimited() {
        BigDecimalJDK5Impl impl = new BigDecimalJDK5Impl();
        impl.setUseContextForDivide(true);
        // While no math context is set, the true is not kept and reads back as false.
        assertEquals(false, impl.getUseContextForDivide());
        impl.setMathContext("decimal32");
        assertEquals("decimal32", impl.getMathContext(false));
        // decimal32 limits results to seven significant digits: 1/3 gives 0.3333333, and even with
        // scale 9, 10/3 gives 3.333333.
        assertEquals("0.3333333", impl.divide(java.math.BigDecimal.ONE, new java.math.BigDecimal(3)).toString());
        assertEquals("3.333333", impl.divide(java.math.BigDecimal.TEN, new java.math.BigDecimal(3), 9, BigDecimal.ROUND_HALF_UP).toString());
    }
}
