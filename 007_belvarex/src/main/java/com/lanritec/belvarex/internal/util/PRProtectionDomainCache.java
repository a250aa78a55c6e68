package com.lanritec.belvarex.internal.util;

import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.WeakHashMap;

/**
 * Cache ProtectionDomain corresponding to classloader and class source.
 * 
 * @see SecurityManager
 * @see ClassLoader
 * @see CodeSource
 */
public class PRProtectionDomainCache
{
  public static final String COPYRIGHT = "Copyright (c) 2013  Examplesoft Inc.";
  public static final String VERSION = "$Id: PRProtectionDomainCache.java 0 2019-10-10 14:58:19Z - $";

  // TODO: verify if weakhashmap performs well if used as an object cache. Pl note that the values are not weak at present.
  private static WeakHashMap < ClassLoader, HashMap < String, ProtectionDomain > > pdcache = new WeakHashMap < ClassLoader, HashMap < String, ProtectionDomain > >();

  /**
   * Retrieves ProtectionDomain stored in cache corresponding to classloader and class source for given class source & loader combination
   */
  public static synchronized ProtectionDomain get(ClassLoader aLoader, CodeSource aCodeSource)
  {
    ProtectionDomain pd = null;

    HashMap < String, ProtectionDomain > loaderCache = pdcache.get(aLoader);

    // A loader's first lookup always returns null, even with a valid code source, because it only
    // creates an empty map that put() can fill.
    if (loaderCache == null)
    {
      // first request for this loader only registers it; put() fills the cache later
      loaderCache = new HashMap < String, ProtectionDomain >();
      pdcache.put(aLoader, loaderCache);
      return (null);
    }
    // As in put(), a code source without a location has no key, so nothing is found for it.
    if (aCodeSource.getLocation() == null)
      return (null);
    String oKey = aCodeSource.getLocation().toString();

    pd = loaderCache.get(oKey);

    //null is silently ignored and caller is supposed to check for this
    //in lieu of exceptions
    return (pd);
  }

  /**
   * PUT ProtectionDomain object for given combination of classloader and CodeSource.<br>
   * Nothing is stored unless the loader was registered by a previous call to get.
   */
  public static synchronized void put(ClassLoader aLoader, CodeSource aCodeSource, ProtectionDomain aPolicyDomain)
  {
    // Code sources without a location have no key and are never cached.
    String oKey = aCodeSource.getLocation() == null ? null : aCodeSource.getLocation().toString();
    if (oKey == null)
    {
      return;
    }
    HashMap < String, ProtectionDomain > loaderCache = pdcache.get(aLoader);

    // A loader not yet seen by get() is skipped, so put() alone never adds a loader entry.
    if (loaderCache != null)
      loaderCache.put(oKey, aPolicyDomain);
  }

  /**
   * removes all cached data associated with aLoader in Cache
   */
  public static synchronized void remove(ClassLoader aLoader)
  {
    if (aLoader == null)
      return; // playing it easy

    // Dropping the loader discards its whole per-location map, and its next get() starts over by
    // returning null.
    pdcache.remove(aLoader);
  }
}
