/*
 * Collects settings for a conclusion cache through chained setters, each returning the builder,
 * and then creates a ConclusionCacheImpl from the aging controller, the write-throttling flag and
 * the type count. build checks that an aging controller and a type count were both supplied, and
 * throws IllegalArgumentException otherwise.
 */
package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.exec.external.basic.dictionary.ConclusionCache;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A builder for constructing ConclusionCache instances. Clients must set the
 * aging controller (or ask for the default one) and the type count.
 */
public class ConclusionCacheBuilder
{

  public static final String VERSION = ModuleVersion.register("$Id: ConclusionCacheBuilder.java 0 2019-10-10 14:58:58Z - $");

  private ConclusionCacheImpl.AgingControllerAndListener agingController;

  boolean writeThrottling = false;

  int typeCount; //number of conclusionid's registered for this conclusion cache

  /**
   * Records whether setTypeCount was called, so an explicit count of zero is accepted while a
   * count never set makes build fail.
   */
  boolean didSetTypeCount = false;

  private boolean isMT = false;

  public ConclusionCacheBuilder setAgingController(ConclusionCacheImpl.AgingControllerAndListener aAgingController)
  {
    agingController = aAgingController;
    return this;
  }

  /**
   * Creates a new ThrottledAger on every call; like setAgingController, the last call before build
   * wins.
   */
  public ConclusionCacheBuilder useDefaultAgingController()
  {
    return setAgingController(new ConclusionCacheImpl.ThrottledAger());
  }

  public ConclusionCacheBuilder setWriteThrottling(boolean aWriteThrottling)
  {
    writeThrottling = aWriteThrottling;
    return this;
  }

  public ConclusionCacheBuilder setTypeCount(int aTypeCount) {
    didSetTypeCount = true;
    typeCount = aTypeCount;
    return this;
  }

  public ConclusionCacheBuilder setMT(boolean aIsMT) {
    isMT = aIsMT;
    return this;
  }

  public ConclusionCache build()
  {
    if (agingController == null)
    {
      throw new IllegalArgumentException("Must specify an aging controller, or specify that the default should be used.");
    }

    if (!didSetTypeCount) {
      throw new IllegalArgumentException("Must specify type count (the number of unique implementations that will be registered with this cache.)");
    }

    // Write throttling keeps its false default when setWriteThrottling was never called.
    return new ConclusionCacheImpl(agingController,writeThrottling,typeCount);
  }
}
