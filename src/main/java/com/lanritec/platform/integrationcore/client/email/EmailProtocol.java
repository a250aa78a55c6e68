/*
 * Names each known protocol with a lowercase code string, maps codes back to constants and groups
 * the IMAP, POP3 and SMTP families, plain and secure, for compliance checks.
 */
package com.lanritec.platform.integrationcore.client.email;

import java.util.Arrays;
import java.util.EnumSet;

/**
 * EmailProtocol is the enum of the email protocols known to the email clients.
 */
public enum EmailProtocol implements IEmailProtocol
{
    SMTP("smtp"),
    SMTPS("smtps"),
    IMAP("imap"),
    IMAPS("imaps"),
    POP3("pop3"),
    POP3S("pop3s"),
    MSGRAPH("msgraph"),
    STUB_SMTP("stub_smtp"),
    STUB_IMAP("stub_imap"),
    STUB_SMTP_INVALID("stub_smtp_invalid"),
    STUB_IMAP_INVALID("stub_imap_invalid"),
    UNKNOWN("unknown");

    /**
     * MSGRAPH, the stub entries and UNKNOWN belong to none of these sets, so all three checks
     * return false for them.
     */
    private static final EnumSet<EmailProtocol> imapCompliantProtocols = EnumSet.of(IMAP, IMAPS);
    private static final EnumSet<EmailProtocol> pop3CompliantProtocols = EnumSet.of(POP3, POP3S);
    private static final EnumSet<EmailProtocol> smtpCompliantProtocols = EnumSet.of(SMTP, SMTPS);

    EmailProtocol(String code)
    {
        this.code = code;
    }

    public static EmailProtocol getByCode(String aCode)
    {
        // Matches the code ignoring case, so "IMAPS" gives IMAPS; an unmatched or null code gives
        // UNKNOWN.
        return Arrays.stream(EmailProtocol.values()).filter(entry -> entry.code.equalsIgnoreCase(aCode)).findFirst().orElse(UNKNOWN);
    }

    private String code;

    public String getCode()
    {
        return code;
    }

    public static boolean isImapCompliant(EmailProtocol protocol)
    {
        return imapCompliantProtocols.contains(protocol);
    }

    public static boolean isPop3Compliant(EmailProtocol protocol)
    {
        return pop3CompliantProtocols.contains(protocol);
    }

    public static boolean isSmtpCompliant(EmailProtocol protocol)
    {
        return smtpCompliantProtocols.contains(protocol);
    }
}
