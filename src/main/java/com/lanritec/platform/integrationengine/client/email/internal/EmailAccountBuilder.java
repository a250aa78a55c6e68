/*
 * Fluent builder for an e-mail account page. The constructor creates the account page and takes
 * its embedded sender page. Each setter writes one sender property and returns the builder, and
 * build returns the account page. Setters may be called in any order and repeated, with the last
 * value winning. build returns the same page every time, so setter calls made after build still
 * change it.
 */
package com.lanritec.platform.integrationengine.client.email.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Builds an e-mail account page (Data-EmailAccount) whose sender details stand on its embedded
 * sender page (pyEmbedSenderProtocol), under the names that {@link EmailAccountUtility} reads and
 * converts old-style accounts to.
 */
public class EmailAccountBuilder {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final ClipboardPage account;
    private final ClipboardPage sender;

    public EmailAccountBuilder(PublicAPI tools) {
        account = tools.createPage("Data-EmailAccount", null);
        // All setters write to this embedded page, never to the account's own top-level
        // properties.
        sender = account.getProperty("pyEmbedSenderProtocol").getPageValue();
    }

    /**
     * Common path for the string setters; useSSL writes its boolean itself, because this helper
     * takes only strings.
     */
    private EmailAccountBuilder put(String name, String value) {
        sender.getProperty(name).setValue(value);
        return this;
    }

    public EmailAccountBuilder keyStoreInstance(String value) {
        return put("pyKeyStoreInstance", value);
    }

    public EmailAccountBuilder keyStoreAlias(String value) {
        return put("pyKeystoreAlias", value);
    }

    public EmailAccountBuilder useSSL(boolean value) {
        sender.getProperty("pyUseSSL").setValue(value);
        return this;
    }

    public EmailAccountBuilder smtpPort(String value) {
        return put("pySMTPPort", value);
    }

    public EmailAccountBuilder host(String value) {
        return put("pyHost", value);
    }

    public EmailAccountBuilder password(String value) {
        return put("pyPassword", value);
    }

    public EmailAccountBuilder smtpUsername(String value) {
        return put("pySMTPUserName", value);
    }

    public EmailAccountBuilder emailAddress(String value) {
        return put("pyEmailAddress", value);
    }

    public EmailAccountBuilder replyTo(String value) {
        return put("pyReplyTo", value);
    }

    public EmailAccountBuilder fromFullName(String value) {
        return put("pyFromFullName", value);
    }

    public EmailAccountBuilder trustStore(String value) {
        return put("pyTrustStore", value);
    }

    public EmailAccountBuilder sslProtocolVersion(String value) {
        return put("pySSLProtocolVersion", value);
    }

    /**
     * Marks the sender as SMTP, the protocol the account's sender details are for.
     */
    public EmailAccountBuilder setProtocol() {
        // The value is fixed as "smtp": callers do not choose a protocol, they only decide whether
        // to call this.
        return put("pySenderProtocol", "smtp");
    }

    public ClipboardPage build() {
        // Not a copy: the page handed out is the one the setters write to.
        return account;
    }
}
