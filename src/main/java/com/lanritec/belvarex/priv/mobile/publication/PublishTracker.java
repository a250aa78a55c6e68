package com.lanritec.belvarex.priv.mobile.publication;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Interface for publish status.
 * <br>
 */
public interface PublishTracker
{
	/**
	 * PublishClient extends this interface, so every client can also look up status by application
	 * guid.
	 */
	String COPYRIGHT = "Copyright (c) 2016  Example Corp.";
	String VERSION = ModuleVersion.register("$Id: PublishTracker.java 0 2019-10-10 14:59:47Z - $");

	/**
	 * Returns status of publishing.
	 *
	 * @param appGuid application guid
	 * @return status of publishing
	 * @throws PublishException in case of problems
	 */
	@SuppressWarnings("unused")
	PublishInfo getStatus(String appGuid) throws PublishException;
}
