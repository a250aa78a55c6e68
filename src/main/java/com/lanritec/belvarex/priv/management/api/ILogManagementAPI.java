/*
 * Adds or removes requestor and thread filters on the given node, and returns a ClipboardPage for
 * each call.
 */
package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public interface ILogManagementAPI {
  
  public ClipboardPage addRequestorAndThreadFilter(String nodeId, String requestor, String threadId, String debugLevelallings);
  
  public ClipboardPage removeRequestorAndThreadFilter(String nodeId, String requestor);
  
}
