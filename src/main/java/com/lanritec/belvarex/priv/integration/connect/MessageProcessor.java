package com.lanritec.belvarex.priv.integration.connect;

/**
 * Processes the messages of a messaging connector for a connector step page and server, as handed
 * out by ServiceUtils.getMessageProcessor(). No caller invokes an operation on it yet.
 */
public interface MessageProcessor
{
}
