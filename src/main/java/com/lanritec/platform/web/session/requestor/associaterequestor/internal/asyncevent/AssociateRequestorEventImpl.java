/*
 * Immutable event that carries only the id of the associate requestor to destroy; toString gives
 * "AssociateRequestorEvent[id]" for logs.
 */
package com.lanritec.platform.web.session.requestor.associaterequestor.internal.asyncevent;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Destroy event for one associate requestor, identified by its requestor id.
 */
public class AssociateRequestorEventImpl implements AssociateRequestorEvent {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Set once in the constructor; if the caller passes null, it stays null and toString shows
   * "null".
   */
  private final String mRequestorId;

  public AssociateRequestorEventImpl(String aRequestorId) {
    mRequestorId = aRequestorId;
  }

  @Override
  public String getRequestorId() {
    return mRequestorId;
  }

  @Override
  public String toString() {
    return "AssociateRequestorEvent[" + mRequestorId + "]";
  }
}
