/*
 * Keeps a static registry of named caches, all guarded by the class lock. Each cache holds a
 * package map and a class-name map, which callers set and fill through public fields. An unknown
 * name returns null, and registering an existing name replaces the earlier cache.
 */
package com.lanritec.belvarex.internal.bootstrap.phase2.loaderfs;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PRClasspathCache
{
	private static final String VERSION = "$Id: PRClasspathCache.java 482 2009-09-04 17:59:31Z asmith $";
	private static final Map gCacheDirectory = new HashMap( 128 );
	
	public Map mPackageCache;
	public Map mClassNameCache;
	
  public static synchronized PRClasspathCache
  getCache(String aName)
  {
  	PRClasspathCache instance = (PRClasspathCache)gCacheDirectory.get( aName );
  	return instance;
  }
  
  public static synchronized void
  registerCache(String aName, PRClasspathCache aCache)
  {
  	gCacheDirectory.put( aName, aCache );
  }
  
  public static synchronized void
  cleanup()
  {
  	Iterator itr = gCacheDirectory.values().iterator();
    while ( itr.hasNext() )
    {
    	PRClasspathCache entry = (PRClasspathCache)itr.next();
    	// Either map may still be null, since nothing here creates them.
    	if ( entry.mPackageCache != null )
	    	entry.mPackageCache.clear();
	    if ( entry.mClassNameCache != null ) 
		    entry.mClassNameCache.clear();
    }
	gCacheDirectory.clear();
  }  
}
