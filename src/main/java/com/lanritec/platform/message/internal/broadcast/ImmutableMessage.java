/*
 * Wraps a MessageInbound and passes each read through to it while exposing no setters, so
 * callbacks given the wrapper cannot reach the wrapped object's mutators.
 */
package com.lanritec.platform.message.internal.broadcast;

import com.lanritec.platform.message.broadcast.MessageInbound;

import java.util.List;

/**
 * Read-only view of a received message, handed to the subscribers' callbacks so that none of them
 * can change what the next one sees.
 */
public final class ImmutableMessage implements MessageInbound
{
  private static final long serialVersionUID = 1L;

  private final MessageInbound mMessage;

  public ImmutableMessage(MessageInbound aMessage)
  {
    // The wrapped message is kept by reference, not copied; changes made through another reference
    // still show through the wrapper.
    mMessage = aMessage;
  }

  @Override
  public String getType()
  {
    return mMessage.getType();
  }

  @Override
  public String getMessageAsJSON()
  {
    return mMessage.getMessageAsJSON();
  }

  @Override
  public String getClassName()
  {
    return mMessage.getClassName();
  }

  @Override
  public String getTenantId()
  {
    return mMessage.getTenantId();
  }

  @Override
  public boolean containsAny(String aPath, List<String> aValuesList)
  {
    return mMessage.containsAny(aPath, aValuesList);
  }

  @Override
  public String toString()
  {
    return mMessage.toString();
  }
}
