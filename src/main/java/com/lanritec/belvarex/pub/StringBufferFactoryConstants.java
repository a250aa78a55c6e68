package com.lanritec.belvarex.pub;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This public class contains the constants that define the buffer pool
 * capacities, pool sizes and pool limits for pooled StringBuffers.
 *
 */
public class StringBufferFactoryConstants {
    
    /**
     * Registering the revision string at class load makes it visible to the module version
     * registry; the field itself is never read here.
     */
    private static final String VERSION = ModuleVersion.register("$Id: StringBufferFactoryConstants.java 4737 2010-05-03 18:19:25Z devuser1 $"); //$NON-NLS-1$

    /**
     * The logger must be initialised before the static block below runs, because static
     * initialisers execute in textual order and the block uses it.
     */
    private static final LogHelper oLog = new LogHelper(StringBufferFactoryConstants.class); //$NON-NLS-1$

    
    // POOL_CAPACITIES defines the supported tiers in the pool of StringBuffers.
    // Each entry in this array should contain the maximum number of character in the internal capacity array.
    // For example, POOL_CAPACITIES[0] will maintain StringBuffer with <= POOL_CAPACITIES[0] characters allowed in the internal array.
    // A StringBuffer is placed in the tier corresponding to its capacity. 
    // The highest tier, e.g. POOL_CAPACITIES[POOL_CAPACITIES.length-1], is the largest allowed StringBuffer to be added to the pool.
    // Add or remove constants to increase/decrease the number of pooled StringBuffers.
    
    // This array must have the same number of entries as eache of PER_CAPACITY_POOL_SIZE and PER_CAPACITY_POOL_LIMIT.
    public static final int[] POOL_CAPACITIES = new int[]
        {
            33, 65, 129, 257, 1025, 2049, 4097, 6145, 10241, 32769, 61441, 102401
        };

    // PER_CAPACITY_POOL_SIZE defines the number of StringBuffers to create and maintain for each desired capacity range.
    // The indices correspond to the POOL_CAPACITIES so they must have the same number of elements.
    public static final int[] PER_CAPACITY_POOL_SIZE = new int[]
        {
            10,         // number of StringBuffers in pool from 0 to 32 characters
            10,         // number of StringBuffers in pool from 33 to 64 characters
            50,         // number of StringBuffers in pool from 65 to 128 characters
            100,        // number of StringBuffers in pool from 129 to 256 characters
            100,        // number of StringBuffers in pool from 257 to 1024 characters
            100,        // number of StringBuffers in pool from 1025 to 2048 characters
            10,         // number of StringBuffers in pool from 2049 to 4096 characters
            100,        // number of StringBuffers in pool from 4097 to 6144 characters
            100,        // number of StringBuffers in pool from 6145 to 10240 characters
            50,         // number of StringBuffers in pool from 10241 to 32768 characters
            10,         // number of StringBuffers in pool from 32769 to 61440 characters
            10          // number of StringBuffers in pool from 61441 to 102400 characters
        };
    
    
    // PER_CAPACITY_POOL_LIMIT defines the maximum number of StringBuffers to create for any desired capacity range.
    // The indices correspond to the POOL_CAPACITIES so they must have the same number of elements.
    public static final int[] PER_CAPACITY_POOL_LIMIT = new int[]
        {
            100,        // maximum number of StringBuffers in pool from 0 to 32 characters
            100,        // maximum number of StringBuffers in pool from 33 to 64 characters
            200,        // maximum number of StringBuffers in pool from 65 to 128 characters
            200,        // maximum number of StringBuffers in pool from 129 to 256 characters
            200,        // maximum number of StringBuffers in pool from 257 to 1024 characters
            200,        // maximum number of StringBuffers in pool from 1025 to 2048 characters
            50,         // maximum number of StringBuffers in pool from 2049 to 4096 characters
            200,        // maximum number of StringBuffers in pool from 4097 to 6144 characters
            150,        // maximum number of StringBuffers in pool from 6145 to 10240 characters
            100,        // maximum number of StringBuffers in pool from 10241 to 32768 characters
            20,         // maximum number of StringBuffers in pool from 32769 to 61440 characters
            20          // maximum number of StringBuffers in pool from 61441 to 102400 characters
        };

    // Defines the default number of characters to be allocated for StringBuffers when no capacity hint is given.
    public static final int DEFAULT_ACQUIRE_SIZE = 1024;
    
    // defines how long to wait before pruning the pool.
    public static final int PRUNE_WAIT_TIME_MILLIS = 60000; // default 60 seconds

    
    /** 
     * This is a sanity check that the set of constants passed in are valid. 
     * Specificially, they must all have the same number of elements.
     */
    static {
        // This check only logs and never throws, so a length mismatch still lets the class load.
        // Any code indexing the three arrays in step can then go out of bounds on the shorter one.
        if( ( POOL_CAPACITIES.length != PER_CAPACITY_POOL_LIMIT.length )
        ||
            ( POOL_CAPACITIES.length != PER_CAPACITY_POOL_SIZE.length )) {
            // The first message is always logged on any mismatch; the two specific messages that
            // follow say which array differs and give both lengths.
            String sError = "User Defnied StringBufferFactoryConstants.POOL_CAPACITIES,PER_CAPACITY_POOL_SIZE,PER_CAPACITY_POOL_LIMIT MUST all have the same number of entries!";      
            oLog.error( sError );
            // Each pair is checked separately so that both mismatches are reported when both
            // arrays are wrong. For example, 12 capacities with 11 sizes logs "Sizes: 12/11".
            if( POOL_CAPACITIES.length != PER_CAPACITY_POOL_SIZE.length ){
                oLog.error( "StringBufferFactoryConstants.POOL_CAPACITIES does not match PER_CAPACITY_POOL_SIZE! Sizes: " + POOL_CAPACITIES.length + "/" + PER_CAPACITY_POOL_SIZE.length );
            }
            if( POOL_CAPACITIES.length != PER_CAPACITY_POOL_LIMIT.length ){
                oLog.error( "StringBufferFactoryConstants.POOL_CAPACITIES does not match PER_CAPACITY_POOL_LIMIT! Sizes: " + POOL_CAPACITIES.length + "/" + PER_CAPACITY_POOL_LIMIT.length );
            }
        }
    }// end static block

}
