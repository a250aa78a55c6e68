/*
 * Holds, for one database, whether custom properties were applied and, optionally, the list of
 * their keys. The constructor fixes the name and the applied flag, while the key list is set
 * separately and stays null until setCustomPropKeys is called.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

public class CustomPropertiesStatusInfo 
{
    private static final String VERSION = ModuleVersion.register ("$Id: CustomPropertiesStatusInfo.java 149044 2015-08-17 09:05:20Z RobinLee $");
    
	private boolean isCustomPropertiesApplied;
	private String dbName;
	private List<String> customPropKeys;

	public CustomPropertiesStatusInfo(String dbName,boolean isCustomPropertiesApplied)
	{
		this.dbName = dbName;
		this.isCustomPropertiesApplied = isCustomPropertiesApplied;
	}

	public boolean isCustomPropertiesApplied() 
	{
		return isCustomPropertiesApplied;
	}

	public String getDbName() 
	{
		return dbName;
	}
	
	public List<String> getCustomPropKeys()
	{
		return customPropKeys;
	}
	
	/**
	 * The list reference is stored as given, so later changes the caller makes to it show through
	 * getCustomPropKeys.
	 */
	public void setCustomPropKeys(List<String> customPropKeys)
	{
		this.customPropKeys = customPropKeys;
	}
}
