package com.lanritec.belvarex.integration.engine.internal.client.sms;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Used to send SMS messages to a provider.
 *
 */
public abstract class SMSSender {

    private static final String VERSION = ModuleVersion
            .register("$Id$");

    /**
     * Package-visible and unset until setConfig is called.
     */
    ClipboardPage settings;

    /**
     * Sets the configuration handed to the provider when sending.
     *
     * @param settings contains the credential data.
     */
    public void setConfig(ClipboardPage settings) {
        this.settings = settings;
    }

    /**
     * Sends a message to the given phone number through a newly created provider.
     * @param toPhoneNumber send the message to this phone number
     * @param message text to send
     * @param from sender of the message
     */
    public void send(String toPhoneNumber, String message, String from) {
        // A fresh provider per send means no provider state carries over between messages.
        ISMSProvider provider = createProvider();
        // Config must be applied before sending; a null settings page is passed through unchanged
        // if setConfig was never called.
        provider.setConfig(settings);
        provider.sendMessage(toPhoneNumber, message, from);
    }

    /**
     * Used to test the access credentials.
     *
     * @return true if the provided credentials can be used to
     * verify access to the service.
     */
    public boolean checkCredentials(String keyId, String secretKey) {
        // No config is applied here; the key pair is checked on its own, apart from any stored
        // settings.
        ISMSProvider provider = createProvider();
        return provider.exists(keyId, secretKey);
    }

    /**
     * Provides the specific implementation capable of connecting to a provider.
     *
     * @return the SMS provider
     */
    public abstract ISMSProvider createProvider();
}
