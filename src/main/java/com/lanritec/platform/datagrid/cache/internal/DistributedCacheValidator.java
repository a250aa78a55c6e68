/*
 * Checks cache names against a fixed allow-list that is built once at construction; the
 * distributed cache controller rejects any name this class does not accept.
 */
package com.lanritec.platform.datagrid.cache.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class DistributedCacheValidator 
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final Set<String> listOfSupportedCacheNames;

  public DistributedCacheValidator()
  {
    // The names come from a package-private method, so a subclass in this package can supply its
    // own list, and the unmodifiable view stops the stored set from being changed later.
    listOfSupportedCacheNames = Collections.unmodifiableSet(getListOfSupportedCacheNames());
  }

  public boolean isValidCacheName(String cacheName)
  {
    // Matching is exact and case-sensitive, and a null name returns false.
    return listOfSupportedCacheNames.contains(cacheName);
  }

  Set<String> getListOfSupportedCacheNames()
  {
    // Each call builds a new mutable set containing ten names.
    Set<String> cacheNames = new HashSet<>();
    cacheNames.add("AggregationServiceImpl");
    cacheNames.add("AggregationConfiguration");
    cacheNames.add("DistributedRESTServiceCacheImpl#REST_SERVICE_CACHE");
    cacheNames.add("OAuthCache");
    cacheNames.add("DefaultMobileDownloadTokens");
    cacheNames.add("MobileRemoteLogRequestMap");
    cacheNames.add("OfflineSyncMap");
    cacheNames.add("StaticContentAGCache");
    cacheNames.add("OAuthJTICache");
    cacheNames.add("TestCache");

    return cacheNames;
  }
}
