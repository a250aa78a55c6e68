package com.lanritec.platform.integrationengine.client.email;

/**
 * The properties of an e-mail listener (its listener record), as handed to the client configuration builders and message parsers.
 * No caller uses a member of it yet.
 */
public interface IPropertiesEmailListener {
}
