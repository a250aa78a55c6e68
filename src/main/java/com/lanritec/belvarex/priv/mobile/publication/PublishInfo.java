package com.lanritec.belvarex.priv.mobile.publication;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Date;

/**
 * Publication info interface.
 * <br>
 */
public interface PublishInfo
{
	/**
	 * Read-only view of one publication; getStatus() uses the PublishStatus codes.
	 */
	String COPYRIGHT = "Copyright (c) 2016  Example Corp.";
	String VERSION = ModuleVersion.register("$Id: PublishInfo.java 0 2019-10-10 14:59:47Z - $");

	/**
	 * Returns application guid
	 *
	 * @return application guid
	 */
	String getApplicationGuid();

	/**
	 * Returns external publication id
	 * @return external publication id
	 */
	String getExternalAppId();

	/**
	 * Returns publish status
	 *
	 * @return publish status
	 */
	PublishStatus getStatus();

	/**
	 * Returns publication date
	 *
	 * @return publication date
	 */
	Date getPublicationDate();
}
