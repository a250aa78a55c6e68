/*
 * Maps a provider type to a configuration builder; each call for the JavaMail type returns a new
 * JavaEmailClientConfigBuilder, so callers never share builder state.
 */
package com.lanritec.platform.integrationengine.client.email.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.integrationcore.client.email.EmailProviderType;
import com.lanritec.platform.integrationengine.client.email.EmailClientConfigBuilder;
import com.lanritec.platform.integrationengine.client.email.EmailClientConfigBuilderFactory;
import com.lanritec.platform.integrationengine.client.email.PegaEmailError;
import com.lanritec.platform.integrationengine.client.email.PegaEmailException;

/**
 * Gives a new configuration builder for each request, for the provider of the account's
 * protocol: JavaMail for SMTP, IMAP and POP3 accounts. A provider without a builder (an unknown
 * protocol) is reported as invalid mail server details.
 */
public class EmailClientConfigBuilderFactoryImpl implements EmailClientConfigBuilderFactory {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public EmailClientConfigBuilder getEmailClientConfigBuilder(EmailProviderType providerType) {
        // Any other value, including null, falls through to the exception, whose message names the
        // type it got, "null" for a null argument.
        if (providerType == EmailProviderType.JAVAMAIL) {
            return new JavaEmailClientConfigBuilder();
        }
        throw new PegaEmailException(PegaEmailError.INVALID_MAIL_SERVER_DETAILS, "No e-mail client configuration for provider " + providerType);
    }
}
