package com.lanritec.platform.integrationengine.client.email;

/**
 * The parser of incoming messages that an e-mail client proxy hands out for an e-mail listener's properties and settings.
 * No caller uses a member of it yet.
 */
public interface PegaMessageParser {
}
