/*
 * A plain holder of the three settings a broadcast topic is created from; nothing is checked, so
 * unset fields stay null.
 */
package com.lanritec.platform.message.internal.broadcast;

import com.lanritec.platform.message.PRTopicConfig;
import com.lanritec.platform.messaging.messagebus.MessageHandler;

import java.io.Serializable;

/**
 * Settings of a broadcast topic: its name, the handler that receives its messages and the type of
 * those messages.
 */
public class BroadcastTopicConfig<T extends Serializable> implements PRTopicConfig<T>
{
  private String mTopicName;
  /**
   * For a broadcast channel, BroadcastCommunication sets this to the notification listener that
   * should receive the topic's messages.
   */
  private MessageHandler<T> mCallback;
  private Class<T> mMessageType;

  @Override
  public void setTopicName(String aName)
  {
    mTopicName = aName;
  }

  @Override
  public String getTopicName()
  {
    return mTopicName;
  }

  @Override
  public void setCallback(MessageHandler<T> aCallBack)
  {
    mCallback = aCallBack;
  }

  @Override
  public MessageHandler<T> getCallback()
  {
    return mCallback;
  }

  @Override
  public void setMessageType(Class<T> aMessageType)
  {
    mMessageType = aMessageType;
  }

  @Override
  public Class<T> getMessageType()
  {
    return mMessageType;
  }
}
