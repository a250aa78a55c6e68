/*
 * Carries one requestor life-cycle event: an EventType plus, depending on the constructor used, a
 * requestor, a node id or a list of requestor ids. Each constructor sets only the type and its own
 * payload, so the other fields stay null and their getters return null. Equality and hashing cover
 * all four fields, so two events are equal only when the type and every payload match.
 */
package com.lanritec.belvarex.session.external.requestor;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.List;
import java.util.Objects;

public class RequestorLifeCycleEvent {

  private static final String VERSION = ModuleVersion.register("$Id: PresenceLifeCycleEvent.java 205507 2016-07-27 11:31:42Z HelenPrice $");

  public static enum EventType {
    LOGIN, RELOGIN, LOGOFF, PASSIVATED, ACTIVATED, TIMED_OUT, NODE_LEFT, PASSIVATED_REQUESTORS_CLEANUP, DISCONNECTED, CLEANUP_BLACKLIST_OPERATORS
  }

  private IPRRequestor mRequestor;
  private EventType mEventType;
  private String mNodeId;
  /**
   * Stored as given without a copy, so later changes made by the caller show through
   * getRequestorIds and alter hashCode.
   */
  private List<String> mRequestorIds;

  public RequestorLifeCycleEvent(final EventType aEventType) {
    mEventType = aEventType;
  }

  public RequestorLifeCycleEvent(final EventType aEventType, final IPRRequestor aRequestor) {
    mRequestor = aRequestor;
    mEventType = aEventType;
  }

  /**
   * The parameter name points to NODE_LEFT, but any EventType is accepted and stored unchecked.
   */
  public RequestorLifeCycleEvent(final EventType aNodeLeft, final String aNodeId) {
    mEventType = aNodeLeft;
    mNodeId = aNodeId;
  }

  public RequestorLifeCycleEvent(final EventType aEventType, final List<String> aRequestorIds) {
    mEventType = aEventType;
    mRequestorIds = aRequestorIds;
  }

  public EventType getEventType() {
    return mEventType;
  }

  public IPRRequestor getRequestor() {
    return mRequestor;
  }

  public String getNodeId() {
    return mNodeId;
  }

  public List<String> getRequestorIds() {
    return mRequestorIds;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    // Comparing getClass means an instance of a subclass is never equal to an instance of this
    // class.
    if (o == null || getClass() != o.getClass())
      return false;
    final RequestorLifeCycleEvent that = (RequestorLifeCycleEvent) o;
    return Objects.equals(mRequestor, that.mRequestor) && mEventType == that.mEventType
        && Objects.equals(mNodeId, that.mNodeId) && Objects.equals(mRequestorIds, that.mRequestorIds);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mRequestor, mEventType, mNodeId, mRequestorIds);
  }

}
