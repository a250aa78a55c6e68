/*
 * The SMS contract has three calls: setConfig takes a settings page, sendMessage sends a text, and
 * exists checks a key pair. exists reports the answer as a boolean instead of throwing.
 */
package com.lanritec.belvarex.integration.engine.internal.client.sms;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * A service that delivers SMS messages (Amazon SNS, say), as an {@link SMSSender} uses it: it is
 * configured with the settings page that holds the credentials, sends a message, and tells
 * whether a pair of access keys reaches the service.
 */
public interface ISMSProvider
{
    public static final String VERSION = "$Id:$";

    void setConfig(ClipboardPage settings);

    /**
     * The arguments run recipient number first, then the text, then the sender.
     */
    void sendMessage(String toPhoneNumber, String message, String from);

    /**
     * True when the service accepts the access key id and secret key.
     */
    boolean exists(String keyId, String secretKey);
}
