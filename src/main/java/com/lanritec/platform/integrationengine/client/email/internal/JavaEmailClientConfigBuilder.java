/*
 * A builder is used by setting the account properties and, if needed, the connectivity-test flag,
 * then calling buildClientConfig once for each profile type; the listener-settings,
 * listener-properties and tools setters keep nothing. Each build reads the account properties
 * again, so a change to them between builds shows up in the next configuration.
 */
package com.lanritec.platform.integrationengine.client.email.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.integrationcore.client.email.EmailClient;
import com.lanritec.platform.integrationcore.client.email.EmailProtocol;
import com.lanritec.platform.integrationcore.client.email.config.EmailClientConfiguration;
import com.lanritec.platform.integrationcore.client.email.config.JavaEmailProfile;
import com.lanritec.platform.integrationcore.client.email.config.JavaEmailReceiverProfile;
import com.lanritec.platform.integrationcore.client.email.config.JavaEmailSenderProfile;
import com.lanritec.platform.integrationengine.client.email.EmailClientConfigBuilder;
import com.lanritec.platform.integrationengine.client.email.IEmailAccountProperties;
import com.lanritec.platform.integrationengine.client.email.IPropertiesEmailListener;
import com.lanritec.platform.integrationengine.client.email.ISettingsEmailListener;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the configuration of the JavaMail e-mail client (SMTP, IMAP, POP3) from an e-mail
 * account: the sender profile from the account's sender settings, the receiver profile from its
 * receiver settings, each with the account's advanced settings as JavaMail session properties.
 */
public class JavaEmailClientConfigBuilder implements EmailClientConfigBuilder {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Must be set before buildClientConfig, which dereferences it without a null check.
     */
    private IEmailAccountProperties accountProperties;
    /**
     * False unless set, so a normal send keeps the sender's authentication retry.
     */
    private boolean testConnectivity;

    /**
     * Returns this so the setters can be chained before buildClientConfig.
     */
    @Override
    public EmailClientConfigBuilder setEmailAccountProperties(IEmailAccountProperties accountProperties) {
        this.accountProperties = accountProperties;
        return this;
    }

    /**
     * The listener's settings hold nothing the JavaMail profiles take.
     */
    @Override
    public EmailClientConfigBuilder setEmailListenerSettings(ISettingsEmailListener listenerSettings) {
        return this;
    }

    /**
     * The listener's properties hold nothing the JavaMail profiles take.
     */
    @Override
    public EmailClientConfigBuilder setEmailListenerProperties(IPropertiesEmailListener listenerProperties) {
        return this;
    }

    /**
     * A connection test makes one login attempt: the sender profile then does not retry a
     * refused authentication.
     */
    @Override
    public EmailClientConfigBuilder setTestConnectivity(boolean testConnectivity) {
        this.testConnectivity = testConnectivity;
        return this;
    }

    /**
     * The JavaMail profiles need nothing of the requestor's context.
     */
    @Override
    public EmailClientConfigBuilder setTools(PublicAPI tools) {
        return this;
    }

    @Override
    public EmailClientConfiguration buildClientConfig(EmailClient.ProfileType profileType) {
        // Each call fills in only one profile: the receiver profile for RECEIVER, and the sender
        // profile for any other value, null included.
        EmailClientConfiguration configuration = new EmailClientConfiguration();
        if (profileType == EmailClient.ProfileType.RECEIVER) {
            // The protocol is looked up from the account's code when the profile is made, because
            // sessionProperties later reads it back from the profile to name the SSL property.
            JavaEmailReceiverProfile receiver = new JavaEmailReceiverProfile(EmailProtocol.getByCode(accountProperties.getReceiverProtocol()));
            receiver.setHost(accountProperties.getReceiverHost());
            receiver.setPort(accountProperties.getReceiverPort());
            receiver.setUseSSL(accountProperties.isReceiverUseSSL());
            receiver.setUserId(accountProperties.getReceiverUserId());
            // The password is passed on as the account holds it; nothing here decodes or resolves
            // it.
            receiver.setUserPassword(accountProperties.getReceiverPassword());
            receiver.setAdvancedProperties(sessionProperties(receiver, accountProperties.getReceiverAdvancedProps()));
            configuration.setReceiverProfile(receiver);
        } else {
            JavaEmailSenderProfile sender = new JavaEmailSenderProfile(EmailProtocol.getByCode(accountProperties.getSenderProtocol()));
            sender.setHost(accountProperties.getSenderHost());
            sender.setPort(accountProperties.getSenderPort());
            sender.setUseSSL(accountProperties.isSenderUseSSL());
            sender.setUserId(accountProperties.getSenderUserID());
            // Only the sender profile carries a display name and the auth-retry switch; the
            // receiver has neither.
            sender.setUserName(accountProperties.getSenderDisplayName());
            sender.setUserPassword(accountProperties.getSenderPassword());
            sender.setDisableAuthRetry(testConnectivity);
            sender.setAdvancedProperties(sessionProperties(sender, accountProperties.getSenderAdvancedProps()));
            configuration.setSenderProfile(sender);
        }
        return configuration;
    }

    /**
     * The account's advanced settings (name to value) as JavaMail session properties, with the SSL
     * protocol version the account names, if any, as the protocol's ssl.protocols.
     */
    private Map<String, String> sessionProperties(JavaEmailProfile profile, Map advancedProps) {
        // A new map on each call, so the sender and receiver profiles never share one.
        Map<String, String> properties = new HashMap<String, String>();
        // Example: with SSL version TLSv1.2 and a protocol whose code is smtp, this adds
        // mail.smtp.ssl.protocols=TLSv1.2.
        if (StringUtils.isNotBlank(accountProperties.getSSLVersion())) {
            properties.put("mail." + profile.getProtocol().getCode() + ".ssl.protocols", accountProperties.getSSLVersion());
        }
        // Advanced settings are added after the SSL entry, so one with the same key replaces it.
        if (advancedProps != null) {
            for (Object entry : advancedProps.entrySet()) {
                Map.Entry setting = (Map.Entry) entry;
                // Null keys and values are skipped, and other values are turned into text, so the
                // number 30000 becomes "30000".
                if (setting.getKey() != null && setting.getValue() != null) {
                    properties.put(String.valueOf(setting.getKey()), String.valueOf(setting.getValue()));
                }
            }
        }
        return properties;
    }
}
