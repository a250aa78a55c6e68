package com.lanritec.platform.integrationengine.client.email;

import com.lanritec.platform.integrationcore.client.email.EmailProviderType;

/**
 * Factory to generate instances of email client config builders
 *
 */
public interface EmailClientConfigBuilderFactory {

	/**
	 * Callers pick a builder by provider type; what an unknown or null type yields depends on the
	 * implementation.
	 */
	String VERSION = "$Id:$";
	public static final String COPYRIGHT = "Copyright (c) 2019  Example Corp.";

	/**
	 * Get an instance of email client config builder for the given provider type
	 * 
	 * @param providerType
	 * @return
	 */
	EmailClientConfigBuilder getEmailClientConfigBuilder(EmailProviderType providerType);
}
