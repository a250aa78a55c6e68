/*
 * Supplies the node's unique ID by asking the PRNode passed at construction on every call, so the
 * result always comes from that node and is not cached here.
 */
package com.lanritec.belvarex.session.internal.mgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRNode;

/**
 * The Default Implementation of NodeIdProvider
 *
 */
public class DefaultNodeIdProvider implements NodeIdProvider {

  @SuppressWarnings("unused")
  private static final String VERSION = ModuleVersion.register("$Id: DefaultNodeIdProvider.java 69724 2013-09-24 19:19:02Z DevUser $");
  
  PRNode theNode;
  
  public DefaultNodeIdProvider(PRNode theNode) {
    this.theNode = theNode;
  }
  
  public String getNodeUniqueID() {
    return theNode.getNodeUniqueID();
  }

}
