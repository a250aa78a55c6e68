/*
 * Reads string-builder pooling sizes and the cased-cache switch once from the engine's settings
 * into static fields, then serves them through getters. Because the state is static, every
 * instance reports the same values. The constructor throws if an earlier construction already
 * completed, so only one successful initialization is allowed. A failed attempt leaves the flag
 * false, so a later construction may try again. Before a successful initialization the integer
 * settings read 0 and both boolean settings read true.
 */
package com.lanritec.belvarex.exec.internal.basic;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ConfigSettings;

public class ConfigSettingsImpl implements ConfigSettings
{

  private static final String VERSION = ModuleVersion
      .register("$Id:$");

  private static final LogHelper oLog = new LogHelper(
      ConfigSettingsImpl.class);

  /**
   * Becomes true only when initialize finished without catching an error. The constructor and
   * wasInitialized both test it.
   */
  static boolean wasInitialized = false;
  
  // Default settings which may be overridden in init
  private static int     defaultNonpoolDefaultArraySize = 1024;
  private static int     defaultPoolTargetSize          = 16;
  private static int     defaultPoolDefaultArraySize    = 1024;
  private static int     defaultPoolMaxArraySize        = 1024*300+1;
  
  // Final settings read in by init
  private static boolean usePooling                = true;
  private static int     nonpoolDefaultArraySize        = 0;
  private static int     poolTargetSize                 = 0;
  private static int     poolDefaultArraySize           = 0;
  private static int     poolMaxArraySize               = 0;
  private static boolean enableCasedCache                = true;

  /* PUBLIC METHODS */

  public ConfigSettingsImpl()
  {
    // only one instance may be initialized
    if (wasInitialized)
    {
      // Thrown as an Error rather than an exception, so it passes ordinary catch (Exception)
      // handlers.
      throw new ExceptionInInitializerError(
          "ConfigSettingsImpl has already been intialized; get instance from StringBuilderFactory.getConfig()");
    }
    
    initialize();
    
    // Settings are logged only after a successful read and when debug logging is on. The pool
    // sizes are logged only when pooling is enabled.
    if ( wasInitialized
        && oLog.isDebugEnabled() )
    {
      oLog.debug( "StringBuilder parameters:" );
      oLog.debug( "     useFactory = " + usePooling );
      oLog.debug( "     nonpoolDefaultArraySize = " + nonpoolDefaultArraySize );
      if ( usePooling )
      {
        oLog.debug( "     poolTargetSize (size of pool) = " + poolTargetSize );
        oLog.debug( "     poolDefaultArraySize (size of new StringBuilder object) = " + poolDefaultArraySize );
      }
      oLog.debug( "Enable cased cache: " + enableCasedCache );
    }
  }

  private void initialize()
  {
    boolean foundErrors = false;

    try {
      // Each value looks up the engine and its settings again. A setting that is absent takes the
      // default passed as the second argument.
      usePooling = PREngineProvider.getExec().getSettings().getAsBoolean( 
          "stringbuilder/usePooling", true );
      nonpoolDefaultArraySize = PREngineProvider.getExec().getSettings().getAsInt( 
      "stringbuilder/nopool/defaultArraySize", defaultNonpoolDefaultArraySize );
      poolTargetSize = PREngineProvider.getExec().getSettings().getAsInt( 
      "stringbuilder/threadlocalfactory/targetSize", defaultPoolTargetSize );
      poolDefaultArraySize = PREngineProvider.getExec().getSettings().getAsInt(
      "stringbuilder/threadlocalfactory/defaultArraySize", defaultPoolDefaultArraySize );
      poolMaxArraySize = PREngineProvider.getExec().getSettings().getAsInt(
      "stringbuilder/threadlocalfactory/maxArraySize", defaultPoolMaxArraySize );
      enableCasedCache =  PREngineProvider.getExec().getSettings().getAsBoolean(
      "collections/casedcache/enable", true);
    }
    catch(ExceptionInInitializerError e)
    {
      foundErrors = true;
    }
    
    // A caught error leaves the flag false, and wasInitialized() reports it that way.
    wasInitialized = !foundErrors;
  }
  

  /*
   * (non-Javadoc)
   * 
   * @see com.lanritec.belvarex.priv.factory.ConfigSettings#wasInitialized()
   */
  @Override
public boolean wasInitialized()
  {
    return wasInitialized;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.lanritec.belvarex.priv.factory.ConfigSettings#usePooling()
   */
  @Override
public boolean usePooling()
  {
    return usePooling;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.lanritec.belvarex.priv.factory.ConfigSettings#getNonpoolDefaultArraySize()
   */
  @Override
public int getNonpoolDefaultArraySize()
  {
    return nonpoolDefaultArraySize;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.lanritec.belvarex.priv.factory.ConfigSettings#getPoolTargetSize()
   */
  @Override
public int getPoolTargetSize()
  {
    return poolTargetSize;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.lanritec.belvarex.priv.factory.ConfigSettings#getPoolDefaultArraySize
   * ()
   */
  @Override
public int getPoolDefaultArraySize()
  {
    return poolDefaultArraySize;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.lanritec.belvarex.priv.factory.ConfigSettings#getPoolMaxArraySize()
   */
  @Override
public int getPoolMaxArraySize()
  {
    return poolMaxArraySize;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.lanritec.belvarex.priv.factory.ConfigSettings#enableCasedCache()
   */
  @Override
public boolean enableCasedCache()
  {
    return enableCasedCache;
  }
}
