/*
 * A plain holder of the two profiles; JavaEmailClient.initialize rejects one with both empty,
 * while that client's constructor fills in only the receiver.
 */
package com.lanritec.platform.integrationcore.client.email.config;

/**
 * What an email client is initialized with: the profile it sends with and the profile it
 * receives with; a client may have only one of them.
 */
public class EmailClientConfiguration {

    private EmailProfile senderProfile;
    private EmailProfile receiverProfile;

    public EmailProfile getSenderProfile() {
        return senderProfile;
    }

    public void setSenderProfile(EmailProfile senderProfile) {
        this.senderProfile = senderProfile;
    }

    public EmailProfile getReceiverProfile() {
        return receiverProfile;
    }

    public void setReceiverProfile(EmailProfile receiverProfile) {
        this.receiverProfile = receiverProfile;
    }

    @Override
    public String toString() {
        // Relies on each profile's own toString; a missing profile prints as null.
        return "EmailClientConfiguration{sender=" + senderProfile + ", receiver=" + receiverProfile + '}';
    }
}
