package com.lanritec.belvarex.priv.mobile.publication;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Interface for publish configuration builder.
 * <br>
 */
public interface PublishClientConfigurationBuilder
{
	/**
	 * Each with-method returns the builder so calls can be chained; build() may throw
	 * PublishException.
	 */
	String COPYRIGHT = "Copyright (c) 2016  Example Corp.";
	String VERSION = ModuleVersion.register("$Id: PublishClientConfigurationBuilder.java 0 2019-10-10 14:59:47Z - $");

	/**
	 * Set vendor.
	 * @param vendor vendor
	 * @return this for chaining
	 */
	@SuppressWarnings("unused")
	PublishClientConfigurationBuilder withVendor(Vendor vendor);

	/**
	 * Set access params.
	 * @param user username
	 * @param password password
	 * @param url url
	 * @return this for chaining
	 */
	PublishClientConfigurationBuilder withAccess(String user, String password, String url);

	/**
	 * Set connection timeout.
	 * @param timeout timeout in ms
	 * @return this for chaining
	 */
	@SuppressWarnings("unused")
	PublishClientConfigurationBuilder withConnectionTimeout(int timeout);

	/**
	 * Set socket timeout.
	 * @param timeout timeout in ms
	 * @return this for chaining
	 */
	@SuppressWarnings("unused")
	PublishClientConfigurationBuilder withSocketTimeout(int timeout);

	/**
	 * Set publisher name.
	 *
	 * @param publisherName publisher name
	 * @return this for chaining
	 */
	@SuppressWarnings("unused")
	PublishClientConfigurationBuilder withPublisherName(String publisherName);

	/**
	 * Set application description.
	 *
	 * @param appDescription application description
	 * @return this for chaining
	 */
	@SuppressWarnings("unused")
	PublishClientConfigurationBuilder withAppDescription(String appDescription);

	/**
	 * Set application name.
	 *
	 * @param appName app name
	 * @return this for chaining
	 */
	@SuppressWarnings("unused")
	PublishClientConfigurationBuilder withAppName(String appName);

	/**
	 * Build configuration
	 *
	 * @return configuration
	 * @throws PublishException in case of problems
	 */
	PublishClientConfiguration build() throws PublishException;
}
