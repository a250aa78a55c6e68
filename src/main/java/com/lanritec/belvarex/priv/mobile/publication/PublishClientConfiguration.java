package com.lanritec.belvarex.priv.mobile.publication;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.mobile.build.RestClientConfiguration;

/**
 * Configuration for publication client
 * <br>
 */
public interface PublishClientConfiguration extends RestClientConfiguration
{
	/**
	 * The REST connection settings (access and timeouts) come from RestClientConfiguration; only
	 * the publication-specific values are declared here.
	 */
	String COPYRIGHT = "Copyright (c) 2016 Example Corp.";
	String VERSION = ModuleVersion.register("$Id: PublishClientConfiguration.java 0 2019-10-10 14:59:47Z - $");

	/**
	 * Returns vendor of amp manager
	 * @return vendor value
	 */
	Vendor getVendor();

	/**
	 * Returns publisher name
	 *
	 * @return publisher name
	 */
	String getPublisherName();

	/**
	 * Return application decription
	 *
	 * @return application decription
	 */
	String getAppDescription();

	/**
	 * Returns application name
	 * @return application name
	 */
	String getAppName();
}
