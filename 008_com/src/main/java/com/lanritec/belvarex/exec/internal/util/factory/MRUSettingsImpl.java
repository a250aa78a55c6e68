package com.lanritec.belvarex.exec.internal.util.factory;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.MRUSettings;

/**
 * The Impl for settings of the MRUConfig. This one is general, expects to be named in the config file/table as
 * collections/mru/general
 * <p>
 * For MRUs that require them, specify settings base in a general override value.
 * 
 * @see com.lanritec.belvarex.priv.factory.MRUSettings for definitions of the methods
 */

public class MRUSettingsImpl implements MRUSettings
{
    // Add a version tracker. It makes for easier debugging if/when there are problems with other modules/classes
    // in the application that use this class.
    private final static String VERSION = ModuleVersion.register("$Id: MRUSettingsImpl.java 187852 2016-04-15 10:18:06Z jdoe $");

    // The setting to load configuration from
    private static final String DEFAULT_CONFIG_ROOT = "collections/mru/general";

    public static final int DEFAULT_FUA_INSTANCE_COUNT = 20000;
    public static final int DEFAULT_INSTANCE_COUNT = 3000;
    private static final int DEFAULT_PURGE_AGE = 10;
    private static final int DEFAULT_MESSAGE_LEVEL = 0;
    private static final boolean DEFAULT_DEBUGGING = false;
    private static final int DEFAULT_DRAIN_PRUNE_AGE = 20;
    public static final int DEFAULT_DRAIN_TARGET_SIZE = 600;

    private int mInstanceCountLimit = DEFAULT_INSTANCE_COUNT;
    private int mPurgeAge = DEFAULT_PURGE_AGE;
    private int mMessageLevel = DEFAULT_MESSAGE_LEVEL;
    private String mSettingsBase;
    private boolean mIsDebugging = DEFAULT_DEBUGGING;
    private boolean mIsGeneratingAlerts = false;
    private int mDrainPruneAge = 60000 * DEFAULT_DRAIN_PRUNE_AGE;
    private int mDrainTargetSize = DEFAULT_DRAIN_TARGET_SIZE;

    /**
     * Do a constructor, but use the setSetting methods
     */
    public MRUSettingsImpl()
    {
        // The -1 and null arguments select the defaults under the general settings root.
        setSettingsBase(null, -1, -1, -1, null, null);

    }

    /**
     * Get the operational settings, which will be optimized for MRUs but are expected to be generally applicable
     * 
     * @see com.lanritec.belvarex.priv.factory.MRUSettings#setSettingsBase(String, int, int, int, Boolean, Boolean)
     */
    public void setSettingsBase(String aConfigKey, int aDefaultInstanceCount, int aDefaultPurgeAge, int aDefaultMessageLevel, Boolean aDefaultDebugging, Boolean aGenerateAlerts)
    {

        // A null or empty key falls back to the general root.
        mSettingsBase = ((aConfigKey == null) || ("".equals(aConfigKey))) ? DEFAULT_CONFIG_ROOT : aConfigKey;
        // Only when the caller passed no count does a "fua/" or "appcentric/" root, matched
        // ignoring case, raise the default to 20000 instead of 3000.
        if( ((aDefaultInstanceCount == -1) && (mSettingsBase.toLowerCase().startsWith("fua/") || mSettingsBase.toLowerCase().startsWith("appcentric/"))) )
            aDefaultInstanceCount = DEFAULT_FUA_INSTANCE_COUNT;

        // A configured value always wins over the default chosen here.
        mInstanceCountLimit = PREngineProvider.getExec().getSettings().getAsInt(mSettingsBase + "/instancecountlimit", (aDefaultInstanceCount == -1) ? DEFAULT_INSTANCE_COUNT : aDefaultInstanceCount);
        // The setting is read in minutes and stored in milliseconds: the default of 10 becomes
        // 600000.
        mPurgeAge = 60000 * PREngineProvider.getExec().getSettings().getAsInt(mSettingsBase + "/mruminimumpurgeage", (aDefaultPurgeAge == -1) ? DEFAULT_PURGE_AGE : aDefaultPurgeAge);
        mMessageLevel = PREngineProvider.getExec().getSettings().getAsInt(mSettingsBase + "/messagelevel", (aDefaultMessageLevel == -1) ? DEFAULT_MESSAGE_LEVEL : aDefaultMessageLevel);
        // The global "mru/debugging" value is read first and becomes the fallback for the per-root
        // value on the next line.
        mIsDebugging = PREngineProvider.getExec().getSettings().getAsBoolean("mru/debugging", aDefaultDebugging == null ? DEFAULT_DEBUGGING : aDefaultDebugging.booleanValue());
        mIsDebugging = PREngineProvider.getExec().getSettings().getAsBoolean(mSettingsBase + "/debugging", mIsDebugging);

        // This check is case-sensitive, unlike the one above; a "fua/" root always generates
        // alerts and ignores both the argument and the setting.
        if( mSettingsBase.startsWith("fua/") )
            mIsGeneratingAlerts = true;
        else {
        // With no argument given the default is false, and the setting may still override it.
        mIsGeneratingAlerts = (aGenerateAlerts != null) ? aGenerateAlerts.booleanValue() : false;
            mIsGeneratingAlerts = ((PREngineProvider.getExec().getSettings().getAsBoolean(mSettingsBase + "/generatealerts",mIsGeneratingAlerts )));
        }
    }

    /*
     * (non-Javadoc)
     * @see com.lanritec.belvarex.priv.factory.MRUSettings#setSettingsBase(java.lang.String, int, int, int, int, int,
     * java.lang.Boolean, java.lang.Boolean)
     */
    public void setSettingsBase(String aConfigKey, int aDefaultInstanceCount, int aDefaultPurgeAge, int aDrainTargetSize, int aminDrainPruneAge, int aDefaultMessageLevel,
                    Boolean aDefaultDebugging, Boolean aGenerateAlerts)
    {
        Settings settings = PREngineProvider.getExec().getSettings();
        // The base call runs first because it fixes mSettingsBase, which the drain settings below
        // depend on.
        setSettingsBase(aConfigKey, aDefaultInstanceCount, aDefaultPurgeAge, aDefaultMessageLevel, aDefaultDebugging, aGenerateAlerts);

        // Read in minutes and stored in milliseconds: the default of 20 becomes 1200000.
        mDrainPruneAge = 60000 * settings.getAsInt(mSettingsBase + "/mruminimumdrainpruneage", (aminDrainPruneAge == -1) ? DEFAULT_DRAIN_PRUNE_AGE : aminDrainPruneAge);
        // The drain target size is a count and is used as read, with no scaling.
        mDrainTargetSize = settings.getAsInt(mSettingsBase + "/draintargetsize", (aDrainTargetSize == -1) ? DEFAULT_DRAIN_TARGET_SIZE : aDrainTargetSize);

    }

    /**
     * @see com.lanritec.belvarex.priv.factory.MRUSettings#getInstanceCountLimit()
     */
    public int getInstanceCountLimit()
    {
        return mInstanceCountLimit;
    }

    /**
     * @see com.lanritec.belvarex.priv.factory.MRUSettings#getMinimumPurgeAge()
     */
    public int getMinimumPurgeAge()
    {
        return mPurgeAge;
    }

    /**
     * @see com.lanritec.belvarex.priv.factory.MRUSettings#getMessageLevel()
     */
    public int getMessageLevel()
    {
        return mMessageLevel;
    }

    /**
     * @see com.lanritec.belvarex.priv.factory.MRUSettings#isDebugging()
     */
    public boolean isDebugging()
    {
        return mIsDebugging;
    }

    /**
     * 
     * @see com.lanritec.belvarex.priv.factory.MRUSettings#isGeneratingAlerts()
     */
    public boolean isGeneratingAlerts()
    {
        return mIsGeneratingAlerts;
    }

    public int getMDrainPruneAge()
    {
        return mDrainPruneAge;
    }

    public int getMDrainTargetSize()
    {
        return mDrainTargetSize;
    }
}
