package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Contract for tracking action requests so later posts can be checked against what was registered.
 */
public interface ITamperingUtils
{
	/**
	 * Registered with ModuleVersion when the interface is first loaded.
	 */
	public static final String VERSION = ModuleVersion.register("$Id: ITamperingUtils.java 0 2019-10-10 14:59:49Z - $");
	
	public static final String COPYRIGHT = "Copyright (c) 2014  Pegasystems Inc.";
	
	//register to audit trail and build a map of hashtokens to data
	public void registerActionRequest(IActionRequest request);
        		
	//Utilities
	public IActionRequest getActionRequest();
	
	//get an action request with EntireClipboard set to false, i.e., don't ever include/post clipboard properties
	public IActionRequest getPropertyActionRequest();
	
	//create a unique token to be included in each action request
	public String createToken();	
}
