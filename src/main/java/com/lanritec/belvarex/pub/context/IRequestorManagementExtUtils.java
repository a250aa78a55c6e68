package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.List;

/**
 * Requestor management utilities
 *
 */
public interface IRequestorManagementExtUtils {

  /**
   * Used when terminating requestors on another node.
   */
  public static final String VERSION = ModuleVersion.register("$Id: IRequestorManagementExtUtils.java 0 2019-10-10 14:59:53Z - $");

  /**
   * Triggers a pulse event for terminating requestors
   * @param  publicAPI        the public API
   * @param  targetNode       the target node to be broadcast
   * @param  auditRequestorIDs list of requestorIDs to be audited in the stop profile
   * @param  stopMessage      the stop message of the user reason provided for terminating the requestor
   * @return                  success or failure Boolean
   */
	public boolean triggerRequestorTerminationPulseEvent(PublicAPI publicAPI,  String targetNode, 
												List<String> auditRequestorIDs, String stopMessage);
}
