/*
 * Turns presence operations (adding, activating, updating and removing sessions; setting and
 * clearing attributes; cleaning up nodes) into calls on an injected PresenceDataGrid. Session
 * calls pack the lowercased operator id, requestor id and tenant hash into a
 * PresencePreProcessInfo and call replace with a RecordProcessorFactory type. Attribute calls
 * instead take the tenant from the current PRThread. Reconnect and disconnect updates also pass
 * this node's id. Two trigger methods publish presence and session-state-change events on the
 * EventBus. All fields are set in the constructor and never reassigned.
 */
package com.lanritec.platform.presence;

import com.google.inject.Inject;
import org.bushe.swing.event.EventBus;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.SystemInformation;
import com.lanritec.belvarex.priv.presence.PresenceRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.presence.PresenceException;
import com.lanritec.belvarex.pub.presence.PresenceRecord;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.platform.presence.daemon.PresenceSessionStateChangeEvent;
import com.lanritec.platform.presence.listener.PresencePublishEvent;
import com.lanritec.platform.presence.listener.PresencePublishEventListener;
import com.lanritec.platform.presence.recordprocessors.PresenceEventPublishUtility;

import java.util.List;
import java.util.Map;

import javax.inject.Named;

/**
 * This class handles remove, add and attribute processing by delegating to the presence data grid.
 * It also publishes presence and session state change events for listeners.
 */
public class PresenceDataProcessorImpl implements PresenceDataProcessor {
  private static final String VERSION = ModuleVersion.register("$Id: PresenceDataStoreIgnite.java 207693 2016-08-11 23:17:59Z jdoe $");

  private LogHelper oLog = new LogHelper(PresenceDataProcessorImpl.class);
  /**
   * Receives every data operation this class performs; the two trigger methods are the only ones
   * that do not touch it.
   */
  private PresenceDataGrid mPresenceDataGrid = null;
  /**
   * Read once from SystemInformation.isMT() at construction. It decides whether
   * getTenantHash(PRThread) looks at the thread's requestor or uses the default shared tenant.
   */
  private boolean mMultiTenantSystem;
  /**
   * Injected under the name CurrentNodeId and passed to the grid's disconnect and reconnect
   * updates.
   */
  private String mNodeId;
  private PresenceSettings presenceSettings;

  @Inject
  public PresenceDataProcessorImpl(PresenceDataGrid dataGrid, @Named("CurrentNodeId") String aCurrentNodeId, SystemInformation systemDetector, PresenceSettings presenceSettings) {
    mPresenceDataGrid = dataGrid;
    mMultiTenantSystem = systemDetector.isMT();
    this.mNodeId = aCurrentNodeId;
    this.presenceSettings = presenceSettings;
  }

  /**
   * Sets custom/standard attributes of the operator's presence record.
   */
  @Override
  public boolean setAttributes(String aOperatorId, String aCustomCategoryName,
      Map<String, String> aCustomAttributeNameAndValues, Map<String, String> aStandardAttributeNameAndValues, boolean aOverwrite) {
    // With no PRThread on the current thread, no tenant can be resolved, so a
    // PresenceRuntimeException is thrown before the grid is touched.
    PRThread aThread = ThreadContainer.get();
    if (null == aThread) {
      throw new PresenceRuntimeException("Thread Container is null");
    }
    String tenantHash = getTenantHash(aThread);

    // Bundles both attribute maps and the overwrite flag with the operator and tenant. replace
    // with type AddAttributes then applies them under the given custom category.
    PresencePreProcessInfo presencePreProcessInfo = new PresencePreProcessInfo(
        aOperatorId,
        tenantHash, aCustomAttributeNameAndValues,
        aStandardAttributeNameAndValues, aOverwrite);

    return mPresenceDataGrid
        .replace(aCustomCategoryName, RecordProcessorFactory.Type.AddAttributes, presencePreProcessInfo);
  }

  public void triggerPresencePublishEvent(String aOperatorId, String aTenantHash,
      String aCustomCategoryName, boolean aStandardAttributeChangeStatus,
      boolean aCustomAttributeChangeStatus) {
    // When presence is disabled in settings, nothing is published and listeners never see the
    // change.
    if (!presenceSettings.isPresenceEnabled())
      return;

    // The PUBLISH event carries two flags saying whether standard attributes, custom attributes or
    // both changed.
    EventBus.publish(new PresencePublishEvent.Builder().setCategory(aCustomCategoryName)
        .setOperatorId(aOperatorId).setTenantHash(aTenantHash)
        .setStandardStatus(aStandardAttributeChangeStatus)
        .setCustomStatus(aCustomAttributeChangeStatus)
        .setPresenceEventType(PresencePublishEventListener.PublishPresenceEvent.PUBLISH).build());
  }

  public void triggerSessionStateChangeEvent(List<IPresenceSessionStateChange> aStateChanges) {
    // A null or empty list publishes nothing and only writes a debug line.
    if (aStateChanges != null && !aStateChanges.isEmpty()) {
      EventBus.publish(new PresenceSessionStateChangeEvent(aStateChanges));
      return;
    }
    // no state changes, so no event is published
    oLog.debug("Not triggering statechange event as there are no state changes");
  }

  /**
   * In a single-tenant system this returns the default shared tenant hash, whatever the thread's
   * requestor says. In a multi-tenant system it casts the thread's requestor to IPRRequestor, so a
   * requestor of another type throws ClassCastException.
   */
  private String getTenantHash(PRThread aThread) {
    String aTenantHash = TenantIdentifier.oDefaultShared.getTenantHash();
    if (isMultiTenantEnvironment()) {
      aTenantHash = ((IPRRequestor) aThread.getRequestor()).getTenantIdentifier().getTenantHash();
    }
    return aTenantHash;
  }

  @Override
  public boolean addSession(final IPRRequestor aRequestor) {

    // Identity is resolved first. The display name and user agent are then read from the requestor
    // page and attached before replace runs with a null category and type AddSession.
    PresencePreProcessInfo preProcessInfo = getPreProcessInfo(aRequestor);
    final String fullName = aRequestor.getRequestorPage().getString("pyUserName");
    // A dotted property path reads the user agent from the page's nested HTTP request headers.
    final String userAgent = aRequestor.getRequestorPage().getString(".pyHTTPRequestHeaders.pyUserAgent");
    oLog.debug("addSession(): call invoked for operator: %s, tenantHash: %s, requestorId: %s",
        preProcessInfo.getOperatorId(), preProcessInfo.getTenantId(), aRequestor.getId());
    preProcessInfo.setFullName(fullName);
    preProcessInfo.setUserAgent(userAgent);

    return mPresenceDataGrid.replace(null, RecordProcessorFactory.Type.AddSession, preProcessInfo);
  }

  /**
   * Uses the requestor's own tenant hash and ignores the multi-tenant flag, unlike
   * getTenantHash(PRThread).
   */
  private PresencePreProcessInfo getPreProcessInfo(final IPRRequestor aRequestor) {
    String operatorId = getOperatorId(aRequestor);
    String tenantHash = getTenantHash(aRequestor);
    return new PresencePreProcessInfo(operatorId, aRequestor.getId(), tenantHash);
  }

  @Override
  public boolean removeSession(IPRRequestor aRequestor) {
    PresencePreProcessInfo presencePreProcessInfo = getPreProcessInfo(aRequestor);
    oLog.debug("removeSession(): call invoked for operator: %s, tenantHash: %s, requestorId: %s",
        presencePreProcessInfo.getOperatorId(), presencePreProcessInfo.getTenantId(),
        aRequestor.getId());
    // Besides the debug line, a warning carrying a new Exception logs the caller's stack trace
    // whenever a session is removed, but only when warn logging is enabled.
    if(oLog.isWarnEnabled()) {
      oLog.warn(new Exception(), "removeSession(): call invoked for operator: %s, tenantHash: %s, requestorId: %s",
              presencePreProcessInfo.getOperatorId(), presencePreProcessInfo.getTenantId(),
              aRequestor.getId());
    }
    return mPresenceDataGrid.replace(null, RecordProcessorFactory.Type.RemoveSession, presencePreProcessInfo);
  }

  @Override
  public boolean activateSession(IPRRequestor aRequestor) {
    PresencePreProcessInfo preProcessInfo = getPreProcessInfo(aRequestor);
    final String fullName = aRequestor.getRequestorPage().getString("pyUserName");
    final String userAgent = aRequestor.getRequestorPage().getString(".pyHTTPRequestHeaders.pyUserAgent");
    preProcessInfo.setFullName(fullName);
    preProcessInfo.setUserAgent(userAgent);
    // Unlike addSession, activation sets the target state to ACTIVE explicitly before replace runs
    // with type ActivateSession.
    preProcessInfo.setStateToBeUpdated(PresenceRecord.State.ACTIVE);
    return mPresenceDataGrid.replace(null, RecordProcessorFactory.Type.ActivateSession, preProcessInfo);
  }

  /**
   * Updates the requestor's session with the given state and passivation flag.
   */
  @Override
  public boolean updateSession(IPRRequestor aRequestor, PresenceRecord.State aState, boolean aIsPassivated) {
    PresencePreProcessInfo preProcessInfo = getPreProcessInfo(aRequestor);
    oLog.debug("updateSession(): call invoked for operator: %s, tenantHash: %s, requestorId: %s",
        preProcessInfo.getOperatorId(), preProcessInfo.getTenantId(), aRequestor.getId());
    // The stack-trace warning is logged only for passivating updates; ordinary state changes get
    // just the debug line.
    if (oLog.isWarnEnabled() && aIsPassivated) {
      oLog.warn(new Exception(),
          "updateSession(): call invoked for operator: %s, tenantHash: %s, requestorId: %s",
          preProcessInfo.getOperatorId(), preProcessInfo.getTenantId(), aRequestor.getId());
    }
    // The state and passivation flag travel inside the info object to the UpdateSession record
    // processor.
    preProcessInfo.setStateToBeUpdated(aState);
    preProcessInfo.setIsPassivated(aIsPassivated);

    return mPresenceDataGrid.replace(null, RecordProcessorFactory.Type.UpdateSession, preProcessInfo);
  }

  @Override
  public void cleanupExpiredPassivatedSessions(final List<String> cleanedRequestorIds) {
    oLog.debug("cleanupExpiredPassivatedSessions(): call invoked for list of : %s", cleanedRequestorIds);
    // The list of requestor ids is passed straight to the grid, which does the cleanup.
    mPresenceDataGrid.cleanupExpiredPassivatedSessions(cleanedRequestorIds);
  }

  /**
   * Protected, so subclasses can change how a requestor's tenant is resolved; getPreProcessInfo
   * relies on it.
   */
  protected String getTenantHash(IPRRequestor aRequestor) {
    String tenantHash = aRequestor.getTenantIdentifier().getTenantHash();
    return tenantHash;
  }

  protected String getOperatorId(IPRRequestor aRequestor) {
    // Lowercasing makes operator ids case-insensitive: "Admin@Org" and "admin@org" map to the same
    // record. A missing pxUserIdentifier value that comes back null would throw
    // NullPointerException here.
    return (aRequestor.getRequestorPage().getString("pxUserIdentifier")).toLowerCase();
  }

  @Override
  public boolean updateSessionStateToDisconnected(final String disconnectedRequestorId,
      final String aOperatorID, final String aTenantId) {
    oLog.debug("Call invoked for requestorId: %s", disconnectedRequestorId);
    // Adds this node's id to the caller's requestor, operator and tenant ids.
    return mPresenceDataGrid
        .updateStateToDisconnected(disconnectedRequestorId, aOperatorID, aTenantId, mNodeId);
  }

  public boolean isMultiTenantEnvironment() {
    return mMultiTenantSystem;
  }

  @Override
  public void deletePresenceRecord(String operatorId) {
    oLog.debug("deletePresenceRecord() on operator %s", operatorId);

    // The grid returns the session state changes the deletion caused. They are published through
    // PresenceEventPublishUtility, not through this class's triggerSessionStateChangeEvent.
    List<IPresenceSessionStateChange> stateChanges = mPresenceDataGrid.deletePresenceRecord(
        operatorId);
    PresenceEventPublishUtility.triggerSessionStateChangeEvent(stateChanges);
  }

  @Override
  public boolean clearCustomAttributes(String aOperatorId, String aCustomCategoryName) {
    // Same thread precondition as setAttributes, because the tenant comes from the thread's
    // requestor.
    PRThread aThread = ThreadContainer.get();
    if (null == aThread) {
      throw new PresenceRuntimeException("Thread Container is null");
    }
    return mPresenceDataGrid
        .clearAttributes(aOperatorId, getTenantHash(aThread), aCustomCategoryName);
  }

  @Override
  public boolean setAttributes(final String aOperatorId,
      final ClipboardPage aCustomAttributesClipboardPage) throws PresenceException {
    PRThread aThread = ThreadContainer.get();
    if (null == aThread) {
      throw new PresenceRuntimeException("Thread Container is null");
    }
    // This clipboard-page variant calls the grid's setAttributes directly instead of going through
    // replace and a record-processor type.
    return mPresenceDataGrid.setAttributes(aOperatorId, getTenantHash(aThread),
        aCustomAttributesClipboardPage);

  }

  @Override
  public boolean updateSessionOnReconnect(final String aRequestorId, final String aOperatorID,
      final String aTenantHash) {
    // Marks the session as reconnected on this node, using mNodeId, while the tenant hash is
    // supplied by the caller.
    return mPresenceDataGrid
        .updateSessionOnReconnect(aRequestorId, aOperatorID, aTenantHash, mNodeId);
  }

  @Override
  public void removeAllActiveSessionsFromNonActiveNodes(final List<String> oldNodes,
      final List<String> currentNodes) {
    oLog.debug("removeAllActiveSession(): call invoked, oldNodes: %s, currentNodes: %s", oldNodes,
        currentNodes);
    // Both node lists are passed through unchanged; the grid decides which active sessions belong
    // to nodes that are no longer active.
    mPresenceDataGrid.removeAllActiveSessionsFromNonActiveNodes(oldNodes, currentNodes);
  }

  @Override
  public void clearPresenceSessionsOfNonActiveNodes(final List<String> currentNodeIds) {
    oLog.debug("clearPresenceSessionsOfNonActiveNodes(): call invoked currentNodeIds: %s", currentNodeIds);
    // Only the ids of current nodes are given, so the grid must clear sessions of any node not in
    // the list.
    mPresenceDataGrid.clearPresenceSessionsOfNonActiveNodes(currentNodeIds);
  }

  @Override
  public void clearPresenceSessions(String nodeId) {
    oLog.debug("clearPresenceSessions(): call invoked NodeId: %s", nodeId);
    // Clears sessions for one named node, which need not be this one.
    mPresenceDataGrid.clearSessions(nodeId);
  }

}
