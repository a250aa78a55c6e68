/*
 * Declares the operations an email client offers on top of ResourceClient: setup from a
 * configuration, connecting and disconnecting, building messages from EML streams, sending,
 * filtered retrieval, testing a sender or receiver profile, looking up messages and setting flags.
 * connect takes a reconnect switch and a stream for debug output.
 */
package com.lanritec.platform.integrationcore.client.email;

import com.lanritec.platform.integrationcore.client.ResourceClient;
import com.lanritec.platform.integrationcore.client.email.config.EmailClientConfiguration;
import com.lanritec.platform.integrationcore.client.email.config.MessageFilteringOption;

import java.io.InputStream;
import java.io.PrintStream;

public interface EmailClient extends ResourceClient
{
    String VERSION = "$Id:$";

    void initialize(EmailClientConfiguration clientConfiguration) throws EmailClientException;

    boolean connect(boolean reconnect, PrintStream debugPrintstream) throws EmailClientException;

    boolean disconnect();

    <T extends PegaEmailMessage> T createMessage(InputStream emlFileInputstream) throws EmailClientException;

    <T extends PegaEmailMessage> EmailClientResponse sendEmail(T message, boolean saveInSentFolder) throws EmailClientException;

    EmailClientResponse retrieveEmails(MessageFilteringOption messageFilteringOption) throws EmailClientException;

    EmailClientResponse testConnection(ProfileType profileType);

    /**
     * The message is identified by its UID together with the UIDValidity value, the IMAP pair that
     * pins a message within a mailbox.
     */
    PegaEmailMessage getMessagebyUID(long UIDValidity, long messageUID) throws EmailClientException;

    <T extends PegaEmailMessage> T getMessagebyMessageId(String[] messaegIds, boolean skipMessageType) throws EmailClientException;

    void setFlag(PegaEmailMessage emailMessage, FlagType flagType, boolean setFlagOnOff) throws EmailClientException;

    /**
     * Selects which side of a profile testConnection checks.
     */
    public enum ProfileType
    {
        SENDER, RECEIVER;
    }

    public enum FlagType {
        DELETED, SEEN,

    }
}
