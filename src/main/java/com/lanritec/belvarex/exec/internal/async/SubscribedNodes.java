/*
 * A serializable HashSet of strings naming the nodes that a channel message is sent to.
 */
package com.lanritec.belvarex.exec.internal.async;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashSet;

class SubscribedNodes extends HashSet<String>
{
  public static final String VERSION = ModuleVersion.register ("$Id: SubscribedNodes.java 0 2019-10-10 14:58:58Z - $"); //$NON-NLS-1$

  private static final long serialVersionUID = -4727608355619982452L;
}
