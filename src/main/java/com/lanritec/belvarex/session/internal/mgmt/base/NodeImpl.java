/*
 * Abstract node class that adds nothing to NodeRequestorMgt except its own registered version
 * string and a logger.
 */
package com.lanritec.belvarex.session.internal.mgmt.base;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public abstract class NodeImpl extends NodeRequestorMgt
{
  private static final String VERSION = ModuleVersion.register("$Id: NodeImpl.java 596 2009-10-05 15:57:42Z devfour $");
  private static final LogHelper oLog = new LogHelper(NodeImpl.class);
}
