/*
 * Works out the MRU cache settings for one configuration root, taking each value from the
 * configuration, then the caller's default, then the class default. The no-argument constructor
 * resolves everything under the general root with no caller defaults. A later call to
 * setSettingsBase works them out again and overwrites every field. The getters return the last
 * values worked out; purge age is in milliseconds.
 */
package com.lanritec.belvarex.engine.factory;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.MRUSettings;

public class MRUSettingsImpl implements MRUSettings
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor Ltd.";

  public static final String VERSION = ModuleVersion.register ("$Id: MRUSettingsImpl.java,v 1.6 2006/06/14 21:52:28 rroe Exp $");
  
  private static final String DEFAULT_CONFIG_ROOT = "collections/mru/general";
  
  /**
   * Used only when the caller passes -1 for the instance count and the root begins with "fua/",
   * ignoring case.
   */
  private static final int DEFAULT_FUA_INSTANCE_COUNT   = 20000;
  private static final int DEFAULT_INSTANCE_COUNT   = 3000; 
  private static final int DEFAULT_PURGE_AGE        = 10;     // In minutes
  private static final int DEFAULT_MESSAGE_LEVEL    = 0;
  private static final boolean DEFAULT_DEBUGGING       = false;
  
  private String mSettingsBase;
  
  /**
   * These initial values are always overwritten, because the constructor calls setSettingsBase.
   */
  private int mInstanceCountLimit= DEFAULT_INSTANCE_COUNT;
  private int mPurgeAge         = DEFAULT_PURGE_AGE;
  private int mMessageLevel     = DEFAULT_MESSAGE_LEVEL;
  private boolean mIsDebugging     = DEFAULT_DEBUGGING;
  private boolean mIsGeneratingAlerts = false;

  
  public MRUSettingsImpl()
  {
    // -1 and null mean "no caller default", so each value falls through to the configuration or
    // the class default.
    this.setSettingsBase(null, -1, -1, -1, null, null);
  }
  
  /* (non-Javadoc)
   * @see com.lanritec.belvarex.priv.factory.MRUSettings#setSettingsBase(java.lang.String, int, int, int, java.lang.Boolean, java.lang.Boolean)
   */
  public void setSettingsBase( String aConfigKey, int aDefaultInstanceCount, int aDefaultPurgeAge, int aDefaultMessageLevel, Boolean aDefaultDebugging, Boolean aGenerateAlerts)
  {
    // A null or empty key falls back to the general root.
    mSettingsBase = aConfigKey != null && !"".equals(aConfigKey) ? aConfigKey : DEFAULT_CONFIG_ROOT;
    
    // We'll use a different default limit for FUA caches than the normal one
    if (aDefaultInstanceCount == -1 && mSettingsBase.toLowerCase().startsWith("fua/"))
    {
      aDefaultInstanceCount = DEFAULT_FUA_INSTANCE_COUNT;
    }
    
    // Example: with key "fua/rules" and count -1, the default becomes 20000 and the lookup key is
    // "fua/rules/instancecountlimit". A configured value there replaces the default.
    mInstanceCountLimit = Settings.getAsInt (mSettingsBase + "/instancecountlimit", aDefaultInstanceCount != -1 ? aDefaultInstanceCount : DEFAULT_INSTANCE_COUNT);
    mPurgeAge           = Settings.getAsInt (mSettingsBase + "/mruminimumpurgeage", aDefaultPurgeAge != -1 ? aDefaultPurgeAge : DEFAULT_PURGE_AGE);
    // Example: 10 minutes becomes 600000 ms. Values above 35791 minutes do not fit in an int after
    // the multiply.
    mPurgeAge           = mPurgeAge * 60000; // The setting is in minutes, but is kept in ms
    mMessageLevel       = Settings.getAsInt (mSettingsBase + "/messagelevel", aDefaultMessageLevel != -1 ? aDefaultMessageLevel : DEFAULT_MESSAGE_LEVEL);
    // Debugging is read in two levels: the shared "mru/debugging" setting first, then a per-root
    // setting that overrides it.
    mIsDebugging        = Settings.getAsBoolean ("mru/debugging", aDefaultDebugging == null ? DEFAULT_DEBUGGING : aDefaultDebugging.booleanValue());
    mIsDebugging        = Settings.getAsBoolean (mSettingsBase + "/debugging", mIsDebugging);
    
    // This test is case-sensitive, unlike the FUA limit check above. So a root "FUA/x" gets the
    // 20000 default limit but not forced alerts. For "fua/" roots, alerts are always on and the
    // configuration is not consulted.
    if (mSettingsBase.startsWith("fua/"))
    {
      mIsGeneratingAlerts = true;
    }
    else
    {
      // Other roots take the caller's choice (false if null), which the per-root "generatealerts"
      // setting can then override.
      mIsGeneratingAlerts = aGenerateAlerts != null ? aGenerateAlerts.booleanValue() : false;
      mIsGeneratingAlerts = Settings.getAsBoolean (mSettingsBase + "/generatealerts", mIsGeneratingAlerts);
    }
  }


  /* (non-Javadoc)
   * @see com.lanritec.belvarex.priv.factory.MRUSettings#getInstanceCountLimit()
   */
  public int getInstanceCountLimit()
  {
    return mInstanceCountLimit;
  }


  /* (non-Javadoc)
   * @see com.lanritec.belvarex.priv.factory.MRUSettings#getMinimumPurgeAge()
   */
  public int getMinimumPurgeAge()
  {
    return mPurgeAge;
  }


  /* (non-Javadoc)
   * @see com.lanritec.belvarex.priv.factory.MRUSettings#getMessageLevel()
   */
  public int getMessageLevel()
  {
    return mMessageLevel;
  }


  /* (non-Javadoc)
   * @see com.lanritec.belvarex.priv.factory.MRUSettings#isDebugging()
   */
  public boolean isDebugging()
  {
    return mIsDebugging;
  }


  /*
   * (non-Javadoc)
   * @see com.lanritec.belvarex.priv.factory.MRUSettings#isGeneratingAlerts()
   */
  public boolean isGeneratingAlerts()
  {
    return mIsGeneratingAlerts;
  }

     
}
