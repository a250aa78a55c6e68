package com.lanritec.platform.integrationengine.client.email;

/**
 * The settings of an e-mail listener, as handed to the client configuration builders and message parsers.
 * No caller uses a member of it yet.
 */
public interface ISettingsEmailListener {
}
