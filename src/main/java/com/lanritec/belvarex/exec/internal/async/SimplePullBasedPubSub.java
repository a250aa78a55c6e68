/*
 * Contract for a topic where subscribers register by id, publishers add string messages, and each
 * subscriber later pulls the messages it has not yet read.
 */
package com.lanritec.belvarex.exec.internal.async;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

public interface SimplePullBasedPubSub
{
  public static final String COPYRIGHT = "Copyright (c) 2014  Acme Corp.";

  public final static String VERSION =
    ModuleVersion.register ("$Id: SimplePullBasedPubSub.java 0 2019-10-10 14:58:58Z - $"); //$NON-NLS-1$

  public boolean subscribe (String aUniqueId);

  public boolean unSubscribe (String aUniqueId);

  public List<String> getMyPendingMessages (String aUniqueId);

  public boolean publish (String aMessage);

  public boolean hasPendingMessages (String aUniqueId);

  public long getTotalMessageCount ();

  public void clearSubscriptions ();
}
