package com.lanritec.platform.integrationengine.client.email;

import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.integrationcore.client.email.EmailClient;
import com.lanritec.platform.integrationcore.client.email.IEmailProviderType;
import com.lanritec.platform.integrationcore.client.email.config.EmailClientConfiguration;

/**
 * Abstraction to build the email client configurations for different profile
 * types
 */
public interface EmailClientConfigBuilder extends IEmailProviderType {

	/**
	 * Every setter returns the builder, so calls can be chained before buildClientConfig, which
	 * takes the profile type and builds from whatever has been set so far.
	 */
	String VERSION = "$Id:$";

	/**
	 * Set the email account properties
	 * 
	 * @param accountProperties
	 * @return
	 */
	EmailClientConfigBuilder setEmailAccountProperties(IEmailAccountProperties accountProperties);

	/**
	 * Set the email listener settings
	 * 
	 * @param listenerSettings
	 * @return
	 */
	EmailClientConfigBuilder setEmailListenerSettings(ISettingsEmailListener listenerSettings);

	/**
	 * Set the email listener properties
	 * 
	 * @param listenerProperties
	 * @return
	 */
	EmailClientConfigBuilder setEmailListenerProperties(IPropertiesEmailListener listenerProperties);

	/**
	 * Set value of property testConnectivity
	 * 
	 * @param testConnectivity
	 * @return
	 */
	EmailClientConfigBuilder setTestConnectivity(boolean testConnectivity);

	/**
	 * Build the email client configuration
	 * 
	 * @param profileType
	 *            - the profile for which the configs are built
	 * @return
	 */
	EmailClientConfiguration buildClientConfig(EmailClient.ProfileType profileType);

	/**
	 * Set the public API
	 * 
	 * @param tools
	 */
	EmailClientConfigBuilder setTools(PublicAPI tools);
}
