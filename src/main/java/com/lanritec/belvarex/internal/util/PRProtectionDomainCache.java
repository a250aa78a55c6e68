package com.lanritec.belvarex.internal.util;

import com.lanritec.belvarex.boot.internal.extbridge.AppServerBaseLogger;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.WeakHashMap;

/**
 * PRProtectionDomainCache keeps a cache of ProtectionDomains <br>
 * Each {@link java.util.HashMap HashMap} maintained here is associated to a specific
 * {@link java.lang.ClassLoader ClassLoader}
 */
public class PRProtectionDomainCache
{
  private final static String VERSION = "$Id: PRProtectionDomainCache.java 203085 2016-07-12 15:16:08Z AlexMorgan $";


  final private static AppServerBaseLogger log = new AppServerBaseLogger(PRProtectionDomainCache.class);


  /**
   * Read once on first use by createReference; later changes to the system property have no
   * effect.
   */
  private static boolean referenceTypeInitialized = false;
  private static boolean useWeakReference = true;


  /**
   * Keyed weakly by ClassLoader, so an entry goes away once its loader is unreachable; each value
   * maps a code source location string to a weak or soft reference.
   */
  private static WeakHashMap<ClassLoader, HashMap<String,Reference<ProtectionDomain>>> pdcache = new WeakHashMap<ClassLoader, HashMap<String,Reference<ProtectionDomain>>>();

  private PRProtectionDomainCache()
  {
    // A private constructor, this prevents from this class having instances
  }

  /**
   * get retrieves a ProtectionDomain from a specific ClassLoader, using the location of the codesource as the key.
   * The first call for a ClassLoader only registers an empty cache for it and returns null.
   */
  public static synchronized ProtectionDomain get(ClassLoader aLoader, CodeSource aCodeSource)
  {
    ProtectionDomain pd = null;
    HashMap<String,Reference<ProtectionDomain>> loaderCache = pdcache.get(aLoader);

    // A loader seen for the first time only gets an empty map; put() ignores loaders without one,
    // so caching starts with the second get() for that loader.
    if (loaderCache == null)
    {
      loaderCache = new HashMap<String,Reference<ProtectionDomain>>();
      pdcache.put(aLoader,loaderCache);
    }
    else if (aCodeSource.getLocation() != null)
    {
      String oKey = aCodeSource.getLocation().toString();
      Reference<ProtectionDomain> wr = loaderCache.get(oKey);
      if (wr != null)
      {
        pd = wr.get();
        // The referent was collected; null is returned so the caller builds and puts a new
        // ProtectionDomain.
        if (pd == null)
        {
          log.warnForced("PRProtectionDomainCache: ProtectionDomain was Garbage Collected for key " +
          oKey);
        }
      }
    }
    return pd;
  }

  /**
   * createReference internal method which creates a Reference object, a SoftReference or a WeakReference using the
   * system property com.lanritec.prprotectiondomaincache.referencetype
   * @param pd the ProtectionDomain to reference
   * @return a WeakReference or SoftReference to pd
   */
  private static Reference<ProtectionDomain> createReference(ProtectionDomain pd)
  {
    if (!referenceTypeInitialized)
    {
      // Any value other than "weak" (case-insensitive) selects soft references; an unset property
      // means weak.
      useWeakReference = "weak".equalsIgnoreCase(System.getProperty("com.lanritec.prprotectiondomaincache.referencetype","weak"));
      referenceTypeInitialized = true;
      log.info("PRProtectionDomainCache is using a " +
          (useWeakReference?"Weak":"Soft") +
          "Reference for pdcache HashMap values.");

    }
    if (useWeakReference)
    {
      return new WeakReference<ProtectionDomain>(pd);
    }
    else
    {
      return new SoftReference<ProtectionDomain>(pd);
    }
  }

  public static synchronized void put(ClassLoader aLoader, CodeSource aCodeSource, ProtectionDomain aPolicyDomain)
  {
    // Any ProtectionDomain already cached for the same location is replaced.
    String oKey = aCodeSource.getLocation() == null ? null : aCodeSource.getLocation().toString();
    if (oKey == null)
    {
      return;
    }

    HashMap<String,Reference<ProtectionDomain>> loaderCache = pdcache.get(aLoader);

    // Only ClassLoaders already registered through get() are cached
    if (loaderCache != null)
    {
      // Replaces any reference already held for this location.
      loaderCache.put(oKey,createReference(aPolicyDomain));
    }
  }

  public static synchronized void remove(ClassLoader aLoader)
  {
    if (aLoader == null)
    {
      return;
    }
    // A null loader is skipped so that no entry is removed for it.
    pdcache.remove(aLoader);
  }
}
