package com.lanritec.belvarex.exec.internal.util.factory;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.MRUSettings;

/**
 * This class is an implementation of  {@link MRUSettings}
 */
public class MRUSettingsImpl implements MRUSettings
{
    /** The Copyright String. */
    public static final String COPYRIGHT = "Copyright (c) 2003  Acme Software";
    public static final String VERSION = ModuleVersion.register("$Id: MRUSettingsImpl.java 0 2019-10-10 14:59:04Z - $");

    // MRU configuration settings
	private static final String DEFAULT_CONFIG_ROOT = "collections/mru/general";
	/**
	 * Instance limit used when the key starts with "fua/" or "appcentric/" and no instance count
	 * was given.
	 */
	public static final int DEFAULT_FUA_INSTANCE_COUNT = 20000;
	public static final int DEFAULT_INSTANCE_COUNT = 3000;
	private static final int DEFAULT_PURGE_AGE = 10;
	private static final int DEFAULT_MESSAGE_LEVEL = 0;
	private static final boolean DEFAULT_DEBUGGING = false;
	private static final int DEFAULT_DRAIN_PRUNE_AGE = 20;
	public static final int DEFAULT_DRAIN_TARGET_SIZE = 600;
	
	/** The MRU settings base. */
	private String mSettingsBase;
	
	/** The m instance count limit. */
	private int mInstanceCountLimit;
	
	/** The m purge age. */
	private int mPurgeAge;
	
	/** The m message level. */
	private int mMessageLevel;
	
	/** The m is debugging. */
	private boolean mIsDebugging;
	
	/** The m is generating alerts. */
	private boolean mIsGeneratingAlerts;
	
	/** The m drain prune age. */
	private int mDrainPruneAge;
	
	/** The m drain target size. */
	private int mDrainTargetSize;

    /**
	 * Instantiates a new MRUSettings.
	 */
	public MRUSettingsImpl()
	{
		// Just use base ones
		mInstanceCountLimit = DEFAULT_INSTANCE_COUNT;
		mPurgeAge = DEFAULT_PURGE_AGE;
		mMessageLevel = DEFAULT_MESSAGE_LEVEL;
		mIsDebugging = DEFAULT_DEBUGGING;
		mDrainPruneAge = 60000*DEFAULT_DRAIN_PRUNE_AGE;
		mDrainTargetSize = DEFAULT_DRAIN_TARGET_SIZE;
		// Reads the settings under the default root at once. Any configured values replace the
		// defaults assigned just above.
		setSettingsBase(null, -1, -1, -1, null, null);
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.priv.factory.MRUSettings#setSettingsBase(java.lang.String, int, int, int, java.lang.Boolean, java.lang.Boolean)
	 */
	public void setSettingsBase(String aConfigKey, int aDefaultInstanceCount, int aDefaultPurgeAge, int aDefaultMessageLevel, Boolean aDefaultDebugging, Boolean aGenerateAlerts)
	{
		// A null or empty key falls back to the general root "collections/mru/general".
		mSettingsBase = (aConfigKey==null||"".equals(aConfigKey))?DEFAULT_CONFIG_ROOT:aConfigKey;
		
		// Override default for FUA MRU Values.
		if (aDefaultInstanceCount==-1)
		{
			// The prefix test ignores case here, but the "fua/" alert check further down is
			// case-sensitive.
			if (mSettingsBase.toLowerCase().startsWith("fua/") || mSettingsBase.toLowerCase().startsWith("appcentric/"))
			{
				aDefaultInstanceCount=DEFAULT_FUA_INSTANCE_COUNT;
			}
		}
		
		mInstanceCountLimit = PREngineProvider.getExec().getSettings().getAsInt(mSettingsBase+"/instancecountlimit", aDefaultInstanceCount==-1?DEFAULT_INSTANCE_COUNT:aDefaultInstanceCount);
		// The setting is read in minutes and stored in milliseconds. Example: the default 10
		// becomes 600000.
		mPurgeAge = 60000*PREngineProvider.getExec().getSettings().getAsInt(mSettingsBase+"/mruminimumpurgeage", aDefaultPurgeAge==-1?DEFAULT_PURGE_AGE:aDefaultPurgeAge);
		
		mMessageLevel = PREngineProvider.getExec().getSettings().getAsInt(mSettingsBase+"/messagelevel", aDefaultMessageLevel==-1?DEFAULT_MESSAGE_LEVEL:aDefaultMessageLevel);
		// The global "mru/debugging" value is read first. The key-specific setting then overrides
		// it.
		mIsDebugging = PREngineProvider.getExec().getSettings().getAsBoolean("mru/debugging", aDefaultDebugging==null?DEFAULT_DEBUGGING:aDefaultDebugging); // general override
		mIsDebugging = PREngineProvider.getExec().getSettings().getAsBoolean(mSettingsBase+"/debugging", mIsDebugging); // specific override

		// Special Handling.
		if (mSettingsBase.startsWith("fua/"))
		{
			// A key starting with "fua/" always generates alerts; aGenerateAlerts and the
			// generatealerts setting are ignored.
			mIsGeneratingAlerts=true; //Always generating alerts for FUA
		}
		else
		{
			mIsGeneratingAlerts=(aGenerateAlerts==null?false:aGenerateAlerts.booleanValue());
			mIsGeneratingAlerts = PREngineProvider.getExec().getSettings().getAsBoolean(mSettingsBase+"/generatealerts", mIsGeneratingAlerts);
		}
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.priv.factory.MRUSettings#setSettingsBase(java.lang.String, int, int, int, int, int, java.lang.Boolean, java.lang.Boolean)
	 */
	public void setSettingsBase(String aConfigKey, int aDefaultInstanceCount, int aDefaultPurgeAge, int aDrainTargetSize, int aminDrainPruneAge, int aDefaultMessageLevel, Boolean aDefaultDebugging, Boolean aGenerateAlerts)
	{
		// elaborate on standard settings
		Settings aSettingsRef = PREngineProvider.getExec().getSettings();
		// Must run first, because mSettingsBase, which the drain keys below are built from, is set
		// by this call.
		setSettingsBase(aConfigKey, aDefaultInstanceCount, aDefaultPurgeAge, aDefaultMessageLevel, aDefaultDebugging, aGenerateAlerts);
		// The setting is in minutes and stored in milliseconds. Example: the default 20 becomes
		// 1200000.
		mDrainPruneAge = 60000*aSettingsRef.getAsInt(mSettingsBase+"/mruminimumdrainpruneage", aminDrainPruneAge==-1?DEFAULT_DRAIN_PRUNE_AGE:aminDrainPruneAge);
		mDrainTargetSize = aSettingsRef.getAsInt(mSettingsBase+"/draintargetsize", aDrainTargetSize==-1?DEFAULT_DRAIN_TARGET_SIZE:aDrainTargetSize);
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
		// Returns milliseconds, already converted from the minutes value in the settings.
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

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.priv.factory.MRUSettings#isGeneratingAlerts()
	 */
	public boolean isGeneratingAlerts()
	{
		return mIsGeneratingAlerts;
	}	
	
	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.priv.factory.MRUSettings#getMDrainPruneAge()
	 */
	public int getMDrainPruneAge()
	{
		// Returns milliseconds, already converted from the minutes value in the settings.
		return mDrainPruneAge;
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.priv.factory.MRUSettings#getMDrainTargetSize()
	 */
	public int getMDrainTargetSize()
	{
		return mDrainTargetSize;
	}
}
