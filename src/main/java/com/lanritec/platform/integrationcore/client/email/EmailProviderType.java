/*
 * Maps an email protocol onto the kind of client that serves it.
 */
package com.lanritec.platform.integrationcore.client.email;

/**
 * The provider behind an e-mail protocol, by which the integration engine picks the builder of an
 * account's client configuration: the JavaMail clients (SMTP, IMAP, POP3 and their SSL forms) or
 * Microsoft Graph.
 */
public enum EmailProviderType implements IEmailProviderType
{
    JAVAMAIL, MSGRAPH, UNKNOWN;

    /**
     * The provider of the given protocol; UNKNOWN for a protocol that no provider serves.
     */
    public static EmailProviderType getFromProtocol(EmailProtocol protocol)
    {
        // The Graph protocol is checked first, then the three JavaMail families; a protocol in
        // none of them gives UNKNOWN rather than an exception.
        if (protocol == EmailProtocol.MSGRAPH) {
            return MSGRAPH;
        }
        if (EmailProtocol.isSmtpCompliant(protocol) || EmailProtocol.isImapCompliant(protocol)
                || EmailProtocol.isPop3Compliant(protocol)) {
            return JAVAMAIL;
        }
        return UNKNOWN;
    }
}
