package com.lanritec.belvarex.priv.util;

import com.lanritec.ibm.icu.lang.UCharacter;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.SimplePoolWithPruning;

import java.util.Locale;

/**
 * This cache of upper-cased strings is split into sub-pools, each with its own target size and
 * pruning.
 */
public class UpperCasePool extends SimplePoolWithPruning
{
    //--------------------------------------------------------------------------
    public static final String COPYRIGHT = "Copyright (c) 2006  Example Software Inc.";

    public static final String VERSION = ModuleVersion.register("$Id: UpperCasePool.java,v 1.9 2006/06/13 15:15:35 dev3 Exp $");
    
    private static final LogHelper oLog = new LogHelper(UpperCasePool.class);

    /**
     * Strings longer than 60 chars are converted on every call and never stored.
     */
    private static final int MAXLEN_TO_CACHE        = 60;
    private static final int DEFAULT_INDIVIDUAL_SIZE = 2000;
    private static final int FALLBACK_SIZE = 5000;
    
    /**
     * Slot layout: A-Z 0-25, a-z 26-51, digits 52-61, '.' 62, '[' 63, fallback 64, giving 65
     * slots.
     */
    private static final int UC_ASCII_START = 0;
    private static final int LC_ASCII_START = 26;
    private static final int NUM_START = 52;
    private static final int DOT_START = 62;
    private static final int RSL_START = 63;
    private static final int EVERYTHING_ELSE = 64;
    private static final int SUBPOOL_SIZE = 65;
    
    private static final Locale gDefaultLocale = Locale.getDefault();

    private static boolean gInitialized = false;
    private static final UpperCasePool[] gUpperCasePools = new UpperCasePool[SUBPOOL_SIZE];
    private static final UpperCasePool gFallback = new UpperCasePool("fallback", FALLBACK_SIZE);

    static
    {
        // Slot 64 always holds the fallback pool. getPool never builds a pool for that slot.
        gUpperCasePools[EVERYTHING_ELSE] = gFallback;
    }

    //--------------------------------------------------------------------------

    /**
     * Upper-case cache, split into sub-pools by the first character of the string:
     * one pool each for A-Z, a-z, 0-9, '.' and '[', created on first use.
     * Every other first character goes to the shared fallback pool.
     */
    private UpperCasePool(String aPoolNameSuffix, int aTargetSize)
    {
        // Building any pool, the fallback included during class load, switches the pool path on in
        // get.
        super(aTargetSize, -1, "UpperCase_" + aPoolNameSuffix + "_", oLog);

        // pools may be used from now on
        gInitialized = true;
    }
  
    /**
     * Get an uppercased string which we might have be caching.
     */
    public static String get( Locale aLocale, String aReference )
    {
        String result = null;

        if ( aReference.length() > MAXLEN_TO_CACHE)
        {
            // long strings are not cached
            if (aLocale == null) aLocale = gDefaultLocale; 
            return UCharacter.toUpperCase(aLocale, aReference);
        }

        if (aReference.length() == 0) return aReference;

        // a few frequent values have fixed upper-case forms
        char cFirstChar = aReference.charAt( 0 );
        switch (cFirstChar)
        {
            // @baseclass
            case '@':
            if ("@BASECLASS".equals(aReference) || "@baseclass".equals(aReference))
                {
                    result = "@BASECLASS"; 
                }
                break;
                
            // Embed-Java-
            case 'E':
                if ("Embed-Java-".equals(aReference))
                {
                    result = "EMBED-JAVA-";
                }
                else if ("Embed-Java".equals(aReference))
                {
                    result = "EMBED-JAVA";
                }
                break;

            // System-CachedConclusion
            case 'S':
                if (aReference.startsWith("System-CachedConclusion"))
                {
                    // exact match: use the constant
                    if (aReference.length() == 23)
                    {
                        result = "SYSTEM-CACHEDCONCLUSION"; 
                    }
                    else
                    {
                        if (aLocale == null) aLocale = gDefaultLocale; 
                        result = UCharacter.toUpperCase(aLocale, aReference);
                    }
                }
                break;
                
            default:
                break;
        }
                
        // might have found something above, so just return it
        if (result == null)
        {
            // the pools can only be used once the first one has been built
            if (gInitialized)
            {
                // getPool returns null while another step is still building this character's pool.
                // In that case the string is converted without caching.
                UpperCasePool ucpRef = getPool(aReference);
                
                // null while the pool for this character is being built
                if (ucpRef != null)
                {
                  // attempt to fetch the value out of the pool
                  CaseCacheItem ref = (CaseCacheItem) ucpRef.getObject(aReference);
                
                  if ( ref != null )
                  {
                    // refresh the pool knowing at least one call got the item
                    ref.touch();
                    
                    // return the alternate version
                       return ref.mAlt;
                  }
                  
                  if (aLocale == null) aLocale = gDefaultLocale; 
                  result = UCharacter.toUpperCase(aLocale, aReference);

                  // store the cached item away
                  CaseCacheItem item = new CaseCacheItem( 'U', aReference, result );
                ucpRef.putObject(aReference, item);
                }  
                else
                {
                  // no pool available: convert without caching
                  if (aLocale == null) aLocale = gDefaultLocale; 
                  result = UCharacter.toUpperCase(aLocale, aReference);
                }
            }
            else
            {
                if (aLocale == null) aLocale = gDefaultLocale; 
                result = UCharacter.toUpperCase(aLocale, aReference);
            }
        }

        return result;
    }

    /**
     * Used to remove an entry from the cache.
     */
    static boolean remove( String aReference )
    {
        return getPool(aReference).pruneObject(aReference);
    }
    
    /**
     * Clear all entries from the cached used
     */
    public static void clear()
    {
        synchronized (gUpperCasePools)
        {
            // Slot 64 also holds gFallback, so the loop clears it again. The slots that are still
            // null are skipped.
            gFallback.clearAll();
            
            for (int i = 0; i < gUpperCasePools.length; i++) 
            {
                UpperCasePool ucpRef = gUpperCasePools[i];
                // pools not created yet are null
                if (ucpRef != null) ucpRef.clearAll();
            }
        }
    }
    
    /**
     * Find which of the pools we use for this reference - in accord with class level documentation
     */
    private static UpperCasePool getPool( String aReference )
    {
        // The first char is upper-cased before indexing. Letters therefore land in slots 0-25, and
        // 'a' and 'A' share a pool.
        char cFirstChar = Character.toUpperCase(aReference.charAt( 0 ));
        
        //
        // sub-pool index: uppercase letters, lowercase letters, digits, '.', '[' and everything else.
        //
        int nTryUCAlpha = cFirstChar - 'A';
        int nTryLCAlpha = cFirstChar - 'a';
        int nTryInt     = cFirstChar - '0';

        int nSubpoolIndex = 0;
        
        if(nTryUCAlpha >= 0 && nTryUCAlpha < 26)
        {
            nSubpoolIndex = UC_ASCII_START + nTryUCAlpha;
        }
        else if(nTryLCAlpha >= 0 && nTryLCAlpha < 26)
        {
            nSubpoolIndex = LC_ASCII_START + nTryLCAlpha;
        }
        else if(nTryInt >= 0 && nTryInt <=  9)
        {
            nSubpoolIndex = NUM_START + nTryInt;
        }
        else if(cFirstChar == '.')
        {
            nSubpoolIndex = DOT_START;
        }
        else if(cFirstChar == '[') // only '[' is of interest in these leftovers
        {
            nSubpoolIndex = RSL_START;
        }
        else
        {
            nSubpoolIndex = EVERYTHING_ELSE;
        }
        
        // check for fallback pool usage
        if(nSubpoolIndex == EVERYTHING_ELSE)
        {
            return gFallback; 
        }
      
        // given an actual character, get its sub-pool
        UpperCasePool ucpRef = null;
        
        // a slot holding gFallback (outside its own index) marks a pool that is still being built
        synchronized (gUpperCasePools)
        {
           // try to see if we have a subpool, based on checks above
           ucpRef = gUpperCasePools[nSubpoolIndex];

           if (ucpRef == null)
           {
             // mark the slot as being built while the pool is created
             gUpperCasePools[nSubpoolIndex] = gFallback;
             // Pools are named by their character. For example, names starting with 'p' or 'P' go
             // to pool "UpperCase_P_".
             ucpRef = new UpperCasePool(Character.toString(cFirstChar), getIndividualSize(cFirstChar));

             // store it away or else we're stuck using the fallback.
             gUpperCasePools[nSubpoolIndex] = ucpRef;
           }
           // a pool still being built is treated as missing
           else if (ucpRef == gFallback && nSubpoolIndex != EVERYTHING_ELSE) 
           {
              ucpRef = null;
           }
        }
      
      return ucpRef;
    }

    /**
     * Size of the pool for a given first character; the 'P' pool is twice the default size.
     */
    private static int getIndividualSize(char aPool)
    {
      if (aPool == 'P')
      {
        return 2 * DEFAULT_INDIVIDUAL_SIZE; 
      }
      else
      {
        //common pool size for everything else
        return DEFAULT_INDIVIDUAL_SIZE;
      }
    }

    
}
