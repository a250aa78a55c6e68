package com.lanritec.belvarex.priv.util;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Helper class that provide cached instances of objects maintained in the pool.
 */
public class IntegerPool
{
    private static final String VERSION = ModuleVersion.register("$Id: IntegerPool.java 31 2009-06-24 13:38:04Z quinnt $");
    private static final LogHelper oLog = new LogHelper(IntegerPool.class);

    // Initialize the access to some constants
    
    /**
     * Cache objects up to this limit
     */
    private static final int CACHED_INTEGER_LIMIT = 506; 

    private static final Integer gMinusOne = new Integer(-1);

    private static final Integer[] gIntegers = new Integer[CACHED_INTEGER_LIMIT];

    // Fill array with objects
    static
    {
        for (int idx = 0; idx < CACHED_INTEGER_LIMIT; idx ++)
        {
            gIntegers[idx] = new Integer(idx);
        }
    }

    /**
     * Get the integer instance for the value handed over.
     * @param value The value to get an {@link Integer} instance for.
     * @return The {@link Integer} class instance that has either been cached or that is a new one.
     */
    public final static Integer get(int value)
    {
        Integer result = null;
        // For example, 42 returns the shared instance at index 42, while 506 or -2 allocate a
        // fresh Integer each call.
        if (value >= 0 && value < CACHED_INTEGER_LIMIT)
        {
            result = gIntegers[value];
        }
        else if (value == -1)
        {
            result = gMinusOne;
        }
        else
        {
            // Fresh instances here mean identity comparison between results is only reliable
            // inside the cached range and for -1.
            result = new Integer(value);
        }
        return result; 
    }

    /**
     * Get the integer instance for the value handed over in a string.
     * The implementation relies on the fact that one can assume that the number has been checked already
     * to only contain digits and will thus not throw a parse error. 
     * 
     * @param valueString The value in a string.
     * @return The {@link Integer} class instance that has either been cached or that is a new one.
     */
    public final static Integer get(String valueString)
    {
        // A non-numeric or out-of-range string throws NumberFormatException; callers are expected
        // to pass digits only.
        int value = Integer.parseInt(valueString);

        Integer result = null;
        
        // Same lookup rule as the int overload, so both return the same instance for equal cached
        // values.
        if (value >= 0 && value < CACHED_INTEGER_LIMIT)
        {
            result = gIntegers[value];
        }
        else if (value == -1)
        {
            result = gMinusOne;
        }
        else
        {
            result = new Integer(value);
        }

        return result;
    }
}
