package com.lanritec.belvarex.priv.mobile.publication;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * REST publish client interface.
 * <br>
 */
public interface PublishClient extends PublishTracker
{
	/**
	 * A publish client can also report status, because it extends PublishTracker.
	 */
	String COPYRIGHT = "Copyright (c) 2016  Example Corp.";
	String VERSION = ModuleVersion.register("$Id: PublishClient.java 0 2019-10-10 14:59:47Z - $");

	/**
	 * Publish application with specified id
	 * 
	 * @param externalAppId id in external system (amp manager)
	 * @return publishing status
	 * @throws PublishException in case of problems
	 */
	@SuppressWarnings("unused")
	PublishStatus publish(String externalAppId) throws PublishException;
}
