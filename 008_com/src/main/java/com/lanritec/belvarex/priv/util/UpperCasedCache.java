/*
 * Uppercases strings with ICU's locale-independent mapping and keeps the results in two levels of
 * static maps shared by all threads. The first miss computes the result and stores it as a
 * candidate. Later hits on that candidate raise its counter, and once the count passes
 * CANDIDATE_PROMOTION the entry moves into the main cache. Each map is bounded by purging when it
 * grows past its size: the candidate map is dropped all at once, while the main cache loses a
 * block of entries.
 */
package com.lanritec.belvarex.priv.util;

import com.lanritec.ibm.icu.lang.UCharacter;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ConfigSettings;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;

import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class UpperCasedCache
{
  private static final String VERSION = ModuleVersion.register("$Id: UpperCasedCache.java 15868 2011-10-20 18:42:03Z devuser $");
  private static final LogHelper oLog = new LogHelper(UpperCasedCache.class);

  // defaults
  private final static int DEFAULT_CACHE_SIZE = 20000;
  private final static int DEFAULT_CANDIDATES = 3000;
  private final static int DEFAULT_CANDIDATE_PROMOTION = 50;
  private final static int MAX_CANDIDATE_LENGTH = 1000;

  private final static int CACHE_SIZE=DEFAULT_CACHE_SIZE;
  private final static int CANDIDATES=DEFAULT_CANDIDATES;
  private final static int CANDIDATE_PROMOTION=DEFAULT_CANDIDATE_PROMOTION;

  private static final ConcurrentHashMap mCache = new ConcurrentHashMap(CACHE_SIZE);
  private static final ConcurrentHashMap mCandidates = new ConcurrentHashMap(CANDIDATES);

  private static final AtomicLong cachePurgeCount = new AtomicLong(0);
  private static final AtomicLong candidatePurgeCount = new AtomicLong(0);
 
  private static boolean enableCache = true;
  private static boolean wasInitialized = false;

  /**
   * Reads the enable flag from configuration only once. While no settings are available yet, the
   * cache stays enabled and the lookup is retried on every call to get.
   */
  private static void checkInitialized()
  {
	 if ( !wasInitialized )
     {
		 ConfigSettings aSettings = StringBuilderFactory.getConfig();
		 if ( aSettings != null )
		 {
			 enableCache = aSettings.enableCasedCache();
			 wasInitialized = true;
		 }
     }
  }
  
  public static int getCandidateMapSize()
  {
     return(mCandidates.size());
  }
  
  public static int getCacheMapSize()
  {
     return(mCache.size());
  }
  
  public static long getCandidatePurgeCount()
  {
     return(candidatePurgeCount.get());
  }
  
  public static long getCachePurgeCount()
  {
     return(cachePurgeCount.get());
  }
  
  /**
   * Empties only the main cache; candidates and their counts are kept.
   */
  public static void clear()
  {
     mCache.clear();
  }
  
  public static String get(String src )
  {    
	 checkInitialized();
	
     if ( !enableCache )
     {
    	 return (UCharacter.toUpperCase( (Locale)null, src ));
     }
	   
     String result;

     // With the cache enabled, a null src makes ConcurrentHashMap.get throw NullPointerException.
     result = (String)mCache.get( src );

     if ( result == null )
     {
        ChangedCasedItem candidate = (ChangedCasedItem)mCandidates.get( src );

        if ( candidate == null )
        {
           result = (UCharacter.toUpperCase( (Locale)null, src ));
           
           // Don't put long strings in the cache
           if ( src.length() >= MAX_CANDIDATE_LENGTH )
           {
              return result;
           }
           
           // Past 3000 entries the whole candidate map is dropped, so every pending count toward
           // promotion starts again from zero.
           if ( mCandidates.size() > CANDIDATES )
           {
              candidatePurgeCount.incrementAndGet();
              mCandidates.clear(); 
           }
           
           candidate = new ChangedCasedItem( result );   
           mCandidates.put( src, candidate );
        }
        else  
        {
           result = candidate.getValue();

           // With CANDIDATE_PROMOTION at 50, the entry is promoted once inc returns 51 or more.
           if ( candidate.inc() > CANDIDATE_PROMOTION )
           {
              if ( mCache.size() > CACHE_SIZE )
              {
                 long purgeCount = cachePurgeCount.incrementAndGet();
                 
                 if ( oLog.isDebugEnabled() )
                 {
                    oLog.debug("UpperCasedCache: Main cache over threshold. Purge 5% Count: " + purgeCount);
                 }
                 
                 // Removes CACHE_SIZE/20 = 1000 keys (5% of 20000) in the map's iteration order,
                 // which follows neither age nor use.
                 Iterator it = mCache.keySet().iterator();
                 for ( int i=0; i<(CACHE_SIZE/20) && it.hasNext(); i++)
                 {
                    String key = (String)it.next();
                    mCache.remove(key);                  
                 }
              }
                  
              mCache.put( src, result );
              // The promoted key leaves the candidate map, so it no longer counts toward the
              // CANDIDATES limit.
              mCandidates.remove( src );          
           }
           
        }
     
     }
            
    return (result);
  }

}
