package com.lanritec.belvarex.session.internal.mgmt;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Common interface for an object which
 * provides the current nodeUniqueID
 * value.
 *
 */

public interface NodeIdProvider
{
	/**
	 * Registers this file's revision string with ModuleVersion when the interface is initialized.
	 */
	static final String VERSION = ModuleVersion.register("$Id: NodeIdProvider.java 69724 2013-09-24 19:19:02Z DevUserFour $");
	
	/**
	 * Returns current node unique ID value.
	 * 
	 * @return current NUI value
	 */
	public String getNodeUniqueID();

}
