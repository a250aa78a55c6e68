/*
 * Builds the limits for one conclusion type when it is constructed. Each value is resolved in
 * three steps: the type-specific setting "conclusioncache/<type name>/<name>", then the
 * "conclusioncache/default/<name>" setting, then the value carried by the CacheElementMetaData.
 * Settings are read only once, in the constructor, so later changes to the settings file do not
 * reach an existing instance; only the setters change it afterwards.
 */
package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.dictionary.CacheElementMetaData;
import com.lanritec.belvarex.exec.external.basic.dictionary.ConclusionCacheStrategy;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class ConclusionTypeConfigImpl implements ConclusionTypeConfig
{
  public static final String COPYRIGHT = "Copyright (c) 2014  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: ConclusionTypeConfigImpl.java 0 2019-10-10 14:58:59Z - $");
  private static final LogHelper oLog = new LogHelper(ConclusionCacheImpl.class);
  private static int MAX_MAP_SIZE = 50000;
  private int mAbsoluteMinSize;
  private long mPruneAtAge;
  private int mAbsoluteMaxSize;
  /**
   * Starts at 0 and is never read from settings. Only setHighWaterMark changes it.
   */
  private int highWaterMark = 0;
  private ConclusionCacheStrategy cacheStrategy;
  
  /**
   * Each resolver reads the engine settings through PREngineProvider, so the engine must be
   * available before a config is built.
   */
  public ConclusionTypeConfigImpl(CacheElementMetaData aCacheMetaData)
  {
    this.mAbsoluteMinSize = getAbsoluteMinSize(aCacheMetaData);
    this.mAbsoluteMaxSize = getAbsoluteMaxSize(aCacheMetaData);
    this.mPruneAtAge = getPruneAge(aCacheMetaData);
    this.cacheStrategy = getStrategy(aCacheMetaData);
  }
  
  public int getmAbsoluteMinSize()
  {
    return mAbsoluteMinSize;
  }
  
  public void setmAbsoluteMinSize(int mAbsoluteMinSize)
  {
    this.mAbsoluteMinSize = mAbsoluteMinSize;
  }
  
  public long getmPruneAtAge()
  {
    return mPruneAtAge;
  }
  
  public void setmPruneAtAge(long mPruneAtAge)
  {
    this.mPruneAtAge = mPruneAtAge;
  }
  
  public int getmAbsoluteMaxSize()
  {
    return mAbsoluteMaxSize;
  }
  
  public void setmAbsoluteMaxSize(int mAbsoluteMaxSize)
  {
    this.mAbsoluteMaxSize = mAbsoluteMaxSize;
  }
  
  public int getHighWaterMark()
  {
    return highWaterMark;
  }
  
  public void setHighWaterMark(int highWaterMark)
  {
    this.highWaterMark = highWaterMark;
  }
  
  public ConclusionCacheStrategy getStrategy() 
  {
    return this.cacheStrategy;
  }
  
  /**
   * Static because it needs no instance state. For a type named X it tries
   * "conclusioncache/X/strategy", then "conclusioncache/default/strategy", then the metadata
   * strategy. An unparseable value counts as missing and falls through to the next step.
   */
  private static ConclusionCacheStrategy getStrategy(CacheElementMetaData aCacheMetaData) 
  {
    ConclusionCacheStrategy strategy = getStrategyFromConfigSettings("conclusioncache/" + aCacheMetaData.getTypeName() + "/strategy");
    if (strategy == null)
    {
      strategy = getStrategyFromConfigSettings("conclusioncache/default/strategy");
    }
    if (strategy == null)
    {
      strategy = aCacheMetaData.getStrategy();
    }
    return strategy;
  }
  
  /**
   * Resolves the prune age in the same three steps as the other limits. The debug message is
   * written before the metadata fallback so that it reports whether a setting was found.
   */
  private long getPruneAge(CacheElementMetaData aCacheMetaData)
  {
    Long pruneAtAge = getConfigSettingAsLong("conclusioncache/" + aCacheMetaData.getTypeName() + "/pruneatage");
    if (pruneAtAge == null)
    {
      pruneAtAge = getConfigSettingAsLong("conclusioncache/default/pruneatage");
    }
    if (oLog.isDebugEnabled()) 
    {
      if (pruneAtAge != null)
      {
        oLog.debug("Setting " + aCacheMetaData.getTypeName() + " minimum prune age to " + pruneAtAge + " milliseconds");
      }
      else
      {
        oLog.debug("Leaving " + aCacheMetaData.getTypeName() + " minimum prune age at class default of " + aCacheMetaData.getPruneAtAge() + " miliseconds");
      }
    }
    if (pruneAtAge == null)
    {
      pruneAtAge = aCacheMetaData.getPruneAtAge();
    }
    // Clamps out-of-range ages to the int range. A setting of -1 or 3000000000 both become
    // 2147483647, while 60000 passes through unchanged.
    if (pruneAtAge < 0 || pruneAtAge > Integer.MAX_VALUE)
    {
      pruneAtAge = new Long(Integer.MAX_VALUE);
    }
    return pruneAtAge;
  }
  
  /**
   * A type-specific maximum of 500 wins over a default setting of 1000. If neither setting is
   * present or parseable, the metadata maximum is used.
   */
  private int getAbsoluteMaxSize(CacheElementMetaData aCacheMetaData)
  {
    Integer absoluteMaxSize = getConfigSettingAsInteger("conclusioncache/" + aCacheMetaData.getTypeName() + "/maximumsize");
    if (absoluteMaxSize == null)
    {
      absoluteMaxSize = getConfigSettingAsInteger("conclusioncache/default/maximumsize");
    }
    if (absoluteMaxSize == null)
    {
      absoluteMaxSize = aCacheMetaData.getAbsoluteMaxSize();
    }
    if (oLog.isDebugEnabled()) 
    {
      oLog.debug("Setting " + aCacheMetaData.getTypeName() + " maximum cache size to " + absoluteMaxSize + " entries");
    }
    
    return absoluteMaxSize;
  }
  
  /**
   * Resolved the same way as the maximum, but with the minimumsize keys.
   */
  private int getAbsoluteMinSize(CacheElementMetaData aCacheMetaData)
  {
    Integer absoluteMinSize = getConfigSettingAsInteger("conclusioncache/" + aCacheMetaData.getTypeName() + "/minimumsize");
    if (absoluteMinSize == null)
    {
      absoluteMinSize = getConfigSettingAsInteger("conclusioncache/default/minimumsize");
    }
    if (absoluteMinSize == null)
    {
      absoluteMinSize = aCacheMetaData.getAbsoluteMinSize();
    }
    if (oLog.isDebugEnabled()) 
    {
      oLog.debug("Setting " + aCacheMetaData.getTypeName() + " minimum cache size to " + absoluteMinSize + " entries");
    }
    
    return absoluteMinSize;
  }
  
  /**
   * Returns null both when the key is absent and when the value is not a valid integer, such as
   * "12abc". The parse failure is logged as a warning, so the caller moves on to its next
   * fallback.
   */
  private static Integer getConfigSettingAsInteger(String aKey)
  {
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Reading " + aKey + " from settings file");
    }
    String configSetting = PREngineProvider.getExec().getSettings().getSetting(aKey);
    if (configSetting != null)
    {
      try
      {
        return new Integer(configSetting);
      }
      catch (NumberFormatException nfe)
      {
        oLog.warn("Exception parsing config setting " + aKey + " as an integer, skipping...", nfe);
      }
    }
    return null;
  }
  
  /**
   * Long counterpart of getConfigSettingAsInteger, with the same null-on-missing-or-invalid rule.
   */
  private static Long getConfigSettingAsLong(String aKey)
  {
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Reading " + aKey + " from settings file");
    }
    String configSetting = PREngineProvider.getExec().getSettings().getSetting(aKey);
    if (configSetting != null)
    {
      try
      {
        return new Long(configSetting);
      }
      catch (NumberFormatException nfe)
      {
        oLog.warn("Exception parsing config setting " + aKey + " as a long, skipping...", nfe);
      }
    }
    return null;
  }
  
  /**
   * The value is upper-cased before enum lookup, so matching is case-insensitive against the
   * constant names. An unknown value is logged via infoForced regardless of log level, and null is
   * returned.
   */
  private static ConclusionCacheStrategy getStrategyFromConfigSettings(String key)
  {
    String configSetting = PREngineProvider.getExec().getSettings().getSetting(key);
    if (configSetting != null)
    {
      try
      {
        return ConclusionCacheStrategy.valueOf(configSetting.toUpperCase());
      }
      catch (IllegalArgumentException ex)
      {
        oLog.infoForced(String.format("Unrecognized value '%1$s' for setting '%2$s'", configSetting, key));
      }
    }
    return null;
  }
}
