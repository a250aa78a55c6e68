/*
 * Reads StringBuilder pooling sizes and a cased-cache switch from engine settings into static
 * fields, which the instance getters expose. A constructor runs initialize, and a successful load
 * sets wasInitialized, after which any further construction throws ExceptionInInitializerError. If
 * the load fails with that error, the flag stays false and a later construction may retry.
 */
package com.lanritec.belvarex.exec.internal.basic;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ConfigSettings;

/**
 * Configuration settings related to use of the StringBuilder factory.
 * Referenced by StringBuilderFactory.
 *
 * All data members in this class are static; the instance methods
 * give access to the static settings data.
 */
public class ConfigSettingsImpl implements ConfigSettings
{

  public static final String COPYRIGHT = "Copyright (c) 2016  Pegasystems Inc.";

  public static final String VERSION = ModuleVersion.register("$Id: ConfigSettingsImpl.java 0 2019-10-10 14:58:58Z - $");

  private static final LogHelper oLog = new LogHelper(ConfigSettingsImpl.class);

  /**
   * Shared by all instances and package-visible. It is true only after a load that raised no
   * ExceptionInInitializerError.
   */
  static boolean wasInitialized = false;

  /**
   * Fallbacks handed to each settings lookup when a key is not configured.
   */
  private static int defaultNonpoolDefaultArraySize  = 1024;
  private static int defaultPoolTargetSize           = 16;
  private static int defaultPoolDefaultArraySize     = 1024;
  private static int defaultPoolMaxArraySize         = 307201;


  /**
   * Live values. The sizes read 0 until initialize has stored them.
   */
  private static boolean usePooling = true;
  private static int nonpoolDefaultArraySize = 0;
  private static int poolTargetSize = 0;
  private static int poolDefaultArraySize = 0;
  private static int poolMaxArraySize = 0;
  private static boolean enableCasedCache = true;

  /**
   * The singleton rule depends on the static flag, not on instance state.
   */
  public ConfigSettingsImpl()
  {
    if (wasInitialized)
    {
      throw new ExceptionInInitializerError("ConfigSettingsImpl has already been intialized; "
        + "get instance from StringBuilderFactory.getConfig()");
    }
    initialize();
    // Debug output is written only after a successful load.
    if( wasInitialized && oLog.isDebugEnabled() )
    {
      oLog.debug("StringBuilder parameters:");
      oLog.debug("     useFactory = " + usePooling);
      oLog.debug("     nonpoolDefaultArraySize = " + nonpoolDefaultArraySize);
      if (usePooling)
      {
        oLog.debug("     poolTargetSize (size of pool) = " + poolTargetSize);
        oLog.debug("     poolDefaultArraySize (size of new StringBuilder object) = " + poolDefaultArraySize);
      }
      oLog.debug("Enable cased cache: "+enableCasedCache);
    }
  }

  /**
   * Each lookup supplies its own default. Only ExceptionInInitializerError is caught; fields
   * assigned before the failure keep their new values, and other exceptions propagate with the
   * flag unchanged.
   */
  private void initialize()
  {
    boolean foundErrors = false;
    try
    {
      usePooling  = PREngineProvider.getExec().getSettings().getAsBoolean("stringbuilder/usePooling", true);
      nonpoolDefaultArraySize = PREngineProvider.getExec().getSettings().getAsInt("stringbuilder/nopool/defaultArraySize", defaultNonpoolDefaultArraySize);
      poolTargetSize = PREngineProvider.getExec().getSettings().getAsInt("stringbuilder/threadlocalfactory/targetSize", defaultPoolTargetSize);
      poolDefaultArraySize = PREngineProvider.getExec().getSettings().getAsInt("stringbuilder/threadlocalfactory/defaultArraySize", defaultPoolDefaultArraySize);
      poolMaxArraySize = PREngineProvider.getExec().getSettings().getAsInt("stringbuilder/threadlocalfactory/maxArraySize", defaultPoolMaxArraySize);
      enableCasedCache = PREngineProvider.getExec().getSettings().getAsBoolean("collections/casedcache/enable", true);
    }
    catch( ExceptionInInitializerError e )
    {
      foundErrors = true;
    }
    wasInitialized = !foundErrors;

  }

  public boolean wasInitialized()
  {
    return wasInitialized;
  }

  public boolean usePooling()
  {
    return usePooling;
  }

  public int getNonpoolDefaultArraySize()
  {
    return nonpoolDefaultArraySize;
  }

  /** Target size of the pool. */
  public int getPoolTargetSize()
  {
    return poolTargetSize;
  }

  /** Default array size when new buffer is created. */
  public int getPoolDefaultArraySize()
  {
    return poolDefaultArraySize;
  }

  /** Maximum array size for pooled buffers. */
  public int getPoolMaxArraySize()
  {
    return poolMaxArraySize;
  }

  public boolean enableCasedCache()
  {
    return enableCasedCache;
  }


}
