package com.lanritec.belvarex.ra.priv.util;

/**
 * Hands out shared Integer instances for -1 and for small non-negative
 * values, creating new instances for all other values.
 */
public class IntegerPool {

    private static final String VERSION = "$Id: IntegerPool.java 0 2024-03-15 20:42:05Z - $";

    // number of cached non-negative integers
    private static final int CACHED_INTEGER_LIMIT = 506;

    // shared instance for -1
    private static final Integer gMinusOne = new Integer(-1);

    // shared instances for 0 up to CACHED_INTEGER_LIMIT - 1
    private static final Integer[] gIntegers = new Integer[CACHED_INTEGER_LIMIT];

    static {
        // fill the array with integers
        for (int idx = 0; idx < CACHED_INTEGER_LIMIT; idx++) {
            gIntegers[idx] = new Integer(idx);
        }
    }

    /**
     * Get a single integer from the static pool.
     * @param aValue the value of the integer you want
     * @return the integer we found or created
     */
    public final static Integer get(int aValue) {
        Integer result = null;
        // Range 0 to 505 is served from the shared array; -1 has its own shared instance;
        // everything else gets a fresh Integer, so identity comparison holds only inside that
        // range.
        if (aValue >= 0 && aValue < CACHED_INTEGER_LIMIT) {
            result = gIntegers[aValue];
        } else if (aValue == -1) {
            result = gMinusOne;
        } else {
            result = new Integer(aValue);
        }
        return result;
    }

    /**
     * Get an integer from the static pool
     * @param aValueString the string representation of the integer you want
     * from the pool
     * @return the integer we found or created
     */
    public final static Integer get(String aValueString) {
        // Throws NumberFormatException for null or non-numeric input; the lookup then follows the
        // same rules as get(int).
        int aValue = Integer.parseInt(aValueString);
        Integer result = null;
        if (aValue >= 0 && aValue < CACHED_INTEGER_LIMIT) {
            result = gIntegers[aValue];
        } else if (aValue == -1) {
            result = gMinusOne;
        } else {
            result = new Integer(aValue);
        }
        return result;
    }
}
