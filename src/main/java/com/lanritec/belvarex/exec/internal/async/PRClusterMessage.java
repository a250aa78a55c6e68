/*
 * Serializable envelope that carries a channel name, a payload and a sequence number between
 * cluster nodes; the sequence stays 0 until setUniqueSequence is called, and it is the value the
 * sequencer's queue orders by.
 */
package com.lanritec.belvarex.exec.internal.async;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

class PRClusterMessage<T extends Serializable> implements Serializable
{
  public final static String VERSION = ModuleVersion.register ("$Id: PRClusterMessage.java 0 2019-10-10 14:58:58Z - $"); //$NON-NLS-1$

  private static final long serialVersionUID = 7898390694479804052L;

  private String mChannel;

  private T mMessage;

  private long mSequence;

  PRClusterMessage (String aChannel, T aMessage)
  {
    mChannel = aChannel;
    mMessage = aMessage;
  }

  public String getChannelIdentifier ()
  {
    return mChannel;
  }

  public long getUniqueSequence ()
  {
    return mSequence;
  }

  public T getMessage ()
  {
    return mMessage;
  }

  public void setUniqueSequence (long aSequence)
  {
    mSequence = aSequence;
  }
}
