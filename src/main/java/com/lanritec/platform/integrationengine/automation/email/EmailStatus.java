package com.lanritec.platform.integrationengine.automation.email;

/**
 * The status of an e-mail message kept by the e-mail client (pyStatusValue of the message and of
 * its summary): created but not sent, queued for sending, sent, failed to send; DOES_NOT_EXIST
 * answers a status request for a message ID that finds no message.
 */
public enum EmailStatus {
    DRAFT, QUEUED, SENT, FAILED, DOES_NOT_EXIST
}
