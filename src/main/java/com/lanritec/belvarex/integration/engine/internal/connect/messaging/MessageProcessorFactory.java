/*
 * Entry point for messaging connector processors. getInstance reads only the step page's class
 * name and the server name, and puts both into the UnsupportedOperationException it always throws,
 * so it never returns a processor.
 */
package com.lanritec.belvarex.integration.engine.internal.connect.messaging;

import com.lanritec.belvarex.priv.integration.connect.MessageProcessor;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Hands out the message processor of a messaging connector step (JMS or MQ, by the connector rule
 * of the step page) for a messaging server. No part of this version holds an implementation of
 * MessageProcessor for either, so this fails naming it.
 */
public final class MessageProcessorFactory
{
  private MessageProcessorFactory()
  {
  }

  public static MessageProcessor getInstance(ClipboardPage aStepPage, String aServerName, PublicAPI aTools)
  {
    // A null step page fails on getClassName with a NullPointerException before that exception is
    // built. aTools is never read.
    throw new UnsupportedOperationException("Message processor of " + aStepPage.getClassName() + " for server " + aServerName
        + ": no part of this version holds a MessageProcessor implementation for JMS or MQ connectors");
  }
}
