/*
 * Declares requestor-management helpers on top of IRequestorManagementExtUtils. They handle a
 * termination pulse message, and look up, build identifiers for and remove termination messages by
 * requestor id. They also check whether a requestor existed before a date on a node, clear a
 * termination cache and handle an operator enable or disable request through clipboard pages.
 */
package com.lanritec.belvarex.session.external.mgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.IRequestorManagementExtUtils;
import com.lanritec.belvarex.pub.context.PRPulseMessage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Date;

public abstract interface IPRRequestorManagementUtils
  extends IRequestorManagementExtUtils
{
  /**
   * The field is not a compile-time constant, so ModuleVersion.register runs when the interface is
   * initialized.
   */
  public static final String VERSION = ModuleVersion.register("$Id: IPRRequestorManagementUtils.java 205280 2016-07-26 11:27:23Z SamRivera $");
  
  public abstract boolean handleRequestorTerminationPulseEvent(PRPulseMessage message);
  
  public abstract boolean isRequestorExistsBefore(String requestorId, Date date, String nodeId);
  
  public abstract String getTerminationMessage(String requestorId);
  
  public abstract String getTerminationMessageIdentifier(String requestorId, String nodeId);
  
  public abstract void removeTerminationMessage(String requestorId);
  
  public abstract void clearPRRequestorTerminationCache();
  
  public abstract ClipboardPage handleEnableOrDisableOperatorRequest(PublicAPI tools, ClipboardPage primaryPage, ClipboardPage secondaryPage, ParameterPage parameters);
}
