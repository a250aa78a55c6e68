/*
 * Stateless helper that rounds doubles through BigDecimal.
 */
package com.lanritec.decision.adm.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Rounding of the figures adaptive models report.
 */
public final class ScaleUtil {

    private ScaleUtil() {
    }

    /**
     * The value rounded half up to the given number of decimals; 2.345 to 2 decimals is 2.35.
     * Not-a-number and infinite values are returned as they are.
     */
    public static double setScale(double value, int scale) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        // valueOf goes through the double's shortest decimal text, so 2.345 is exactly 2.345 here
        // and rounds up; a negative scale rounds to tens, e.g. 1234.0 at scale -2 gives 1200.0.
        return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }
}
