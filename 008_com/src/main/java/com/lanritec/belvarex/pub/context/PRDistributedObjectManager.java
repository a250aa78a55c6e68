package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * Interface represents distributed object manager. It encapsulates everything
 * that is related to distributed objects.
 *
 */
@Deprecated
public interface PRDistributedObjectManager {
	
	/**
	 * Version information for this interface.
	 */
	static final String VERSION = ModuleVersion.register("$Id: PRDistributedObjectManager.java 123587 2015-02-09 09:25:31Z DevUserD $");
	
	/**
	 * The map is identified by its name together with the value class and distribution type, so a
	 * lookup must pass the same three values used to create it.
	 */
	public <T extends Serializable> PRDistributedMap getDistributedMap(String mapName, Class<T> valueClass, int typeOfDistribution);
	
	/**
	 * Uses the same name, value class and distribution type as getDistributedMap.
	 */
	public <T extends Serializable> boolean containsDistributedMap(String mapName, Class<T> valueClass, int typeOfDistribution);
}
