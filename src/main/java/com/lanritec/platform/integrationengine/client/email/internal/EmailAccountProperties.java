/*
 * Turns one e-mail account page into the values the client configuration builders ask for: host,
 * port, user, password, protocol, SSL flag and advanced properties on each side, plus keystore,
 * truststore and SSL version for sending. The constructor keeps the account page and its two
 * embedded pages and copies the two passwords into fields. Every other getter reads the pages
 * again on each call, so it sees the page values of that moment. Receiver values all pass through
 * one lookup that checks two places, while sender values are read from the sender page alone.
 * Ports that are missing or not numeric are replaced by the protocol's standard port.
 */
package com.lanritec.platform.integrationengine.client.email.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.platform.integrationcore.client.email.EmailProtocol;
import com.lanritec.platform.integrationengine.client.email.IEmailAccountProperties;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The settings of an e-mail account record (Data-EmailAccount) as the e-mail client's
 * configuration builders read them. Sender settings stand on the embedded sender page
 * (pyEmbedSenderProtocol, the names EmailAccountBuilder writes and EmailAccountUtility converts
 * old accounts to); receiver settings on the embedded receiver page (pyEmbedReceiverProtocol),
 * each falling back to the property of that name at the top of the account, where older accounts
 * keep them. Passwords are read as stored until {@link #resolveReferences(PRThread)} decodes and
 * resolves them.
 */
public class EmailAccountProperties implements IEmailAccountProperties {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * The whole account record: it is the second place receiver values are looked up, and it is
     * passed along whenever a password is resolved.
     */
    private final ClipboardPage account;
    private final ClipboardPage sender;
    private final ClipboardPage receiver;

    /**
     * Holds the password in its stored form until resolveReferences overwrites it with the decoded
     * and resolved value; the getters return whatever is current, so a caller that needs the
     * usable password must call resolveReferences first.
     */
    private String senderPassword;
    private String receiverPassword;

    public EmailAccountProperties(ClipboardPage account) {
        this.account = account;
        this.sender = account.getProperty("pyEmbedSenderProtocol").getPageValue();
        this.receiver = account.getProperty("pyEmbedReceiverProtocol").getPageValue();
        // The receiver password goes through the same two-place lookup as the other receiver
        // values, while the sender password is read from the sender page only, the same split the
        // getters below keep.
        this.senderPassword = sender.getString("pyPassword");
        this.receiverPassword = receiverString("pyReceiverPassword");
    }

    /**
     * The embedded value wins only when the property exists there and is not blank; otherwise the
     * account-level property of the same name is returned, so an embedded value made only of
     * spaces still gives way. Example: embedded pyReceiverPort blank and account pyReceiverPort
     * "995" gives "995".
     */
    private String receiverString(String name) {
        ClipboardProperty embedded = receiver.getIfPresent(name);
        if (embedded != null && StringUtils.isNotBlank(embedded.getStringValue())) {
            return embedded.getStringValue();
        }
        return account.getString(name);
    }

    /**
     * Decodes the stored sender and receiver passwords and resolves a password that names a setting
     * or a property of the account into its value. A blank password stays as it is.
     */
    @Override
    public void resolveReferences(PRThread thread) {
        senderPassword = resolvePassword(thread, senderPassword);
        receiverPassword = resolvePassword(thread, receiverPassword);
    }

    /**
     * Null and blank passwords skip both steps and come back unchanged, so an account without a
     * password stays without one; any other text is decoded first, and the decoded text is then
     * resolved against the account page.
     */
    private String resolvePassword(PRThread thread, String password) {
        if (StringUtils.isBlank(password)) {
            return password;
        }
        return EmailClientUtils.resolvePassword(thread, EmailClientUtils.decodePassword(password), account);
    }

    /**
     * The port given, or the protocol's default when none is given (0 or less).
     */
    private int port(String value, String protocol, boolean useSSL) {
        // A value is parsed only when it is all digits after trimming; empty, blank, signed or
        // other text counts as 0. Examples: " 587 " gives 587; "" for IMAP with SSL gives 0 and
        // then 993; "0" for POP3 without SSL gives 110.
        int port = StringUtils.isNumeric(StringUtils.trimToEmpty(value)) ? Integer.parseInt(value.trim()) : 0;
        return port > 0 ? port : getDefaultEmailPort(protocol, useSSL);
    }

    @Override
    public ClipboardPage getAccountPage() {
        return account;
    }

    @Override
    public String getReceiverHost() {
        return receiverString("pyReceiverHost");
    }

    @Override
    public int getReceiverPort() {
        // The SSL flag only matters when no usable port is stored, because it then chooses between
        // the SSL and the plain default.
        return port(receiverString("pyReceiverPort"), getReceiverProtocol(), isReceiverUseSSL());
    }

    @Override
    public boolean isReceiverUseSSL() {
        // Only the text "true", in any letter case, turns SSL on; a missing value, blank or any
        // other text means off.
        return Boolean.parseBoolean(receiverString("pyReceiverUseSSL"));
    }

    @Override
    public String getReceiverPassword() {
        return receiverPassword;
    }

    @Override
    public String getReceiverProtocol() {
        return receiverString("pyReceiverProtocol");
    }

    @Override
    public String getReceiverUserId() {
        return receiverString("pyReceiverUserID");
    }

    @Override
    public Map getReceiverAdvancedProps() {
        // Unlike the other receiver values, the advanced properties are read only from the
        // embedded receiver page, with no account-level fallback.
        return getAdvancedProps(receiver.getProperty("pyReceiverAdvancedProps").getPageValue());
    }

    @Override
    public String getSenderHost() {
        return sender.getString("pyHost");
    }

    @Override
    public int getSenderPort() {
        // A stored pySMTPPort wins; without one, SMTP with SSL on gives 465 and with SSL off gives
        // 25.
        return port(sender.getString("pySMTPPort"), getSenderProtocol(), isSenderUseSSL());
    }

    @Override
    public String getSenderDisplayName() {
        return sender.getString("pyFromFullName");
    }

    @Override
    public String getSenderPassword() {
        return senderPassword;
    }

    @Override
    public boolean isSenderUseSSL() {
        // Unlike the receiver side, the flag is read from the sender page as a boolean property,
        // not parsed from text.
        return sender.getBoolean("pyUseSSL");
    }

    @Override
    public String getSenderUserID() {
        return sender.getString("pySMTPUserName");
    }

    @Override
    public String getSenderAddress() {
        return sender.getString("pyEmailAddress");
    }

    @Override
    public String getReplyTo() {
        return sender.getString("pyReplyTo");
    }

    @Override
    public String getSenderProtocol() {
        return sender.getString("pySenderProtocol");
    }

    @Override
    public Map getSenderAdvancedProps() {
        return getAdvancedProps(sender.getProperty("pySenderAdvancedProps").getPageValue());
    }

    @Override
    public String getKeystoreName() {
        return sender.getString("pyKeyStoreInstance");
    }

    @Override
    public String getKeystoreAlias() {
        return sender.getString("pyKeystoreAlias");
    }

    @Override
    public String getTruststore() {
        return sender.getString("pyTrustStore");
    }

    @Override
    public String getSSLVersion() {
        return sender.getString("pySSLProtocolVersion");
    }

    /**
     * The well-known port of the protocol: SMTP 25 (465 over SSL), IMAP 143 (993), POP3 110
     * (995); the protocols whose name ends in "s" are SSL already. 0 for any other protocol.
     */
    @Override
    public int getDefaultEmailPort(String protocol, boolean useSSL) {
        EmailProtocol emailProtocol = EmailProtocol.getByCode(protocol);
        switch (emailProtocol) {
            case SMTP:
                return useSSL ? 465 : 25;
            case SMTPS:
                return 465;
            case IMAP:
                return useSSL ? 993 : 143;
            case IMAPS:
                return 993;
            case POP3:
                return useSSL ? 995 : 110;
            case POP3S:
                return 995;
            // For an unknown protocol with no stored port, port() also ends at 0, because the
            // stored value was already 0 or less.
            default:
                return 0;
        }
    }
}
