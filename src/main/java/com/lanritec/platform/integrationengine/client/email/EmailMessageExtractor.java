package com.lanritec.platform.integrationengine.client.email;

/**
 * Extracts the content of an incoming message onto the clipboard; an e-mail client proxy hands one out per message.
 * No caller uses a member of it yet.
 */
public interface EmailMessageExtractor {
}
