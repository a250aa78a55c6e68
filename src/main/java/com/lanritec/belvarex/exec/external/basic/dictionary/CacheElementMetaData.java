package com.lanritec.belvarex.exec.external.basic.dictionary;

import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Map;

/**
 * Per-type metadata describing how a conclusion type is cached, invalidated and preloaded.
 */
public interface CacheElementMetaData
{
  public static final String VERSION = ModuleVersion.register
    ("$Id: CacheElementMetaData.java 102007 2014-08-22 05:43:35Z DevUserB $");


  // name used to identify this conclusion instance in database and elsewhere.
  String getTypeName ();

  int getTypeID ();

  String getVersion ();

  ConclusionCacheStrategy getStrategy ();
  /**
   * When true, resolveKeyFromRule can map a changed dependent rule's keys to the conclusion key.
   */
  boolean canResolveKeyFromDependentRule();
  /* Overload this method in any conclusion instance which needs to listen to the changes in dependent rules.
   */
  boolean checkIfDependentRule(String className);

  String resolveKeyFromRule(StringMap keysToResolveKeys);

  boolean shouldInvalidateAll(StringMap keys);

  boolean isAddToCacheAfterInvalidation ();

  /**
   * When true, instances are built eagerly through preLoad rather than lazily on first access.
   */
  boolean isPreLoad();

  /**
   * Refreshes the content of the cache element.
   * @param aThread
   * @param aDepKey
   * @param aTenant
   * @param aInitParams
   * @return the conclusion holding the preloaded content, or NULL if a call to preLoad() has failed
   *          or has not been done yet. NULL is the default according to the method implementation
   *          in ConclusionBase of this method.
   */
  Conclusion preLoad(PRThread aThread, String aDepKey, TenantIdentifier aTenant, Map aInitParams);

  boolean isCacheDataStoreRequired();
  boolean isUpdatable();
  boolean mustCheckPropertyInfoLookupEnabled();
  Conclusion newInstance();
  ConclusionBase.ConclusionSearchOrder getSearchOrder ();
  
  
  /**
   * Lower and upper bounds on the number of cached entries for this type.
   */
  int getAbsoluteMinSize ();

  int getAbsoluteMaxSize (); 
  
  /**
   * Age after which an entry may be pruned, in the units of the access ticker.
   */
  long getPruneAtAge();
}
