/*
 * Event carrying only the id of the requestor the destroy listener cleans up.
 */
package com.lanritec.platform.web.session.requestor.associaterequestor.internal.asyncevent;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface AssociateRequestorEvent {

  public static final String VERSION = ModuleVersion.register("$Id:$");

  public String getRequestorId();
}
