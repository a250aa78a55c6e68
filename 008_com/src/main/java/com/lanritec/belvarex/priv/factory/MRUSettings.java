/*
 * Declares how a most-recently-used map's settings are stored and read. Both setSettingsBase forms
 * take a type name, size limit, minimum pruning age, message level, and debugging and alert flags.
 * The longer form also takes a drain target size and a drain prune age, which the last two getters
 * return.
 */
package com.lanritec.belvarex.priv.factory;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Settings of a most-recently-used map.
 * 
 *
 */
public interface MRUSettings
{
    /**
     * class identity
     */
    static final String VERSION = ModuleVersion.register("$Id: MRUSettings.java 69724 2013-09-24 19:19:02Z bjones $");

	public void setSettingsBase(
	                            String type,
								int limitSize, 
								int minPruningAge,
								int messageLevel,
								Boolean debugging,
								Boolean generateAlerts
								);
	
	public void setSettingsBase(
								String type,
								int limitSize, 
								int minPruningAge,
								int messageLevel,
								int drainTargetSize,
								int drainPruneAge,
								Boolean debugging,
								Boolean generateAlerts
								);

	public int getInstanceCountLimit();

	public int getMinimumPurgeAge();
	
	public int getMessageLevel();
	
	/**
	 * Setters take Boolean objects that may be null, while the getters return plain booleans.
	 */
	public boolean isDebugging();

	public boolean isGeneratingAlerts();

	public int getMDrainTargetSize();
	
	public int getMDrainPruneAge();

}
