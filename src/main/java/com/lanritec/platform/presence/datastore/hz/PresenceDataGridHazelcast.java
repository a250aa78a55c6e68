/*
 * Keeps operator presence in one Hazelcast map keyed by tenant hash and lower-cased operator id,
 * and routes every change through one compare-and-set loop. replace and the other mutators build a
 * Change, a function that edits a copy of the entry and reports the resulting session state
 * changes, or null for no change. change reads the entry, applies the Change, then inserts,
 * removes or replaces the entry, retrying on a lost race. Bulk clean-ups run the same loop per
 * entry through changeAll. Events are published only after a successful swap, and the read methods
 * hand out copies of the records.
 */
package com.lanritec.platform.presence.datastore.hz;

import com.hazelcast.core.IMap;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.presence.PresenceException;
import com.lanritec.belvarex.pub.presence.PresenceRecord;
import com.lanritec.belvarex.pub.presence.PresenceRecord.Session;
import com.lanritec.belvarex.pub.presence.PresenceRecord.State;
import com.lanritec.belvarex.pub.presence.PresenceStandardAttributes;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.platform.hazelcast.Hz;
import com.lanritec.platform.presence.IPresenceSessionStateChange;
import com.lanritec.platform.presence.PresenceDataGrid;
import com.lanritec.platform.presence.PresencePreProcessInfo;
import com.lanritec.platform.presence.PresenceRecordInternal;
import com.lanritec.platform.presence.PresenceSettings;
import com.lanritec.platform.presence.RecordProcessorFactory;
import com.lanritec.platform.presence.daemon.PresenceSessionStateChange;
import com.lanritec.platform.presence.query.IPresenceQueryEngine;
import com.lanritec.platform.presence.query.PresenceQueryEngineHazelcast;
import com.lanritec.platform.presence.recordprocessors.PresenceEventPublishUtility;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.inject.Inject;

/**
 * Operator presence kept in a Hazelcast map, one {@link PresenceRecordHazelcast} per tenant and
 * operator. A change reads the entry, changes a copy and swaps it in with a compare-and-set
 * replace, retrying (settings operatorpresence/replaceintervalinmillis, at most
 * {@link PresenceSettings#getMaxAttemptsForConsecutiveReplace()} times) when another node changed
 * the entry meanwhile. An operator without sessions and custom attributes leaves the map.
 * Each successful change publishes the sessions' state changes and the operator's presence event.
 */
public class PresenceDataGridHazelcast implements PresenceDataGrid {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper(PresenceDataGridHazelcast.class);

  /**
   * Name of the distributed map holding the presence records.
   */
  public static final String CACHE_NAME = "OperatorPresence";

  private final Hz mHz;

  private final PresenceSettings mSettings;

  private final PRSessionProviderForModules mSessionProvider;

  private final PresenceQueryEngineHazelcast mQueryEngine;

  @Inject
  public PresenceDataGridHazelcast(Hz aHz, PresenceSettings aSettings, PRSessionProviderForModules aSessionProvider,
      PresenceQueryEngineHazelcast aQueryEngine) {
    mHz = aHz;
    mSettings = aSettings;
    mSessionProvider = aSessionProvider;
    mQueryEngine = aQueryEngine;
  }

  /**
   * The operator id is lower-cased, so operators that differ only in case share one entry, while
   * the tenant hash is kept as given; a null operator id throws.
   */
  static String getKey(String aTenantHash, String aOperatorId) {
    return aTenantHash + PresenceRecordInternal.SUBSCRIPTION_KEY_DELIMITER + aOperatorId.toLowerCase();
  }

  /**
   * The map is looked up on every call rather than held in a field.
   */
  private IMap<String, PresenceRecordHazelcast> getMap() {
    return mHz.getHazelcastInstance().getMap(CACHE_NAME);
  }

  @Override
  public void initialize() {
    // Fetching the map once at start creates it on the cluster ahead of the first read or write.
    getMap();
  }

  @Override
  public String getCacheName() {
    return CACHE_NAME;
  }

  @Override
  public IPresenceQueryEngine getPresenceQueryEngine() {
    return mQueryEngine;
  }

  @Override
  public PresenceRecordInternal getPresenceRecord(String aOperatorId, String aTenantId, String aCategory) {
    PresenceRecordHazelcast record = getMap().get(getKey(aTenantId, aOperatorId));
    if (record == null) {
      return null;
    }
    // The category filtering below works on this copy, not on the value the map returned, and
    // nothing is written back.
    PresenceRecordHazelcast copy = record.copy();
    // A custom category other than the stored one has no attributes for this operator.
    if (!PresenceRecordInternal.STANDARD_CATEGORY.equalsIgnoreCase(aCategory)
        && !aCategory.equalsIgnoreCase(copy.getCustomCategoryName())) {
      // The standard category keeps all attributes, and another category keeps them only if it
      // matches the stored one ignoring case: with A stored, asking for B returns the operator
      // without custom attributes. aCategory must not be null.
      copy.clearAllCustomAttributes();
    }
    return copy;
  }

  /**
   * Runs the query clauses of the arguments through the query engine: aQueryString is the clause
   * logic, aArguments the select clauses.
   */
  @Override
  public List<PresenceRecord> query(String aQueryString, String[] aArguments, String aCategory) {
    throw new UnsupportedOperationException("Presence is queried through getPresenceQueryEngine()");
  }

  @Override
  public void setAttributes(PresenceRecord aPresenceRecord) {
    // Builds a fresh record and overwrites the entry with set, bypassing the compare-and-set loop
    // and publishing nothing; sessions stored before but absent from aPresenceRecord are lost. The
    // argument must be a PresenceRecordInternal for the tenant hash cast.
    PresenceRecordHazelcast record = new PresenceRecordHazelcast(aPresenceRecord.getOperatorId(),
        ((PresenceRecordInternal) aPresenceRecord).getTenantHash());
    record.setFullName(aPresenceRecord.getFullName());
    record.setStatus(aPresenceRecord.getStatus());
    record.setLoggedInTime(aPresenceRecord.getLoggedInTime());
    record.setSessions(aPresenceRecord.getSessions() != null ? aPresenceRecord.getSessions() : new ArrayList<>());
    // If the input has no custom attributes, the new record keeps none and has no category.
    if (aPresenceRecord.getCustomAttributes() != null) {
      record.setCustomCategoryName(aPresenceRecord.getCustomCategoryName());
      record.setCustomAttributes(aPresenceRecord.getCustomAttributes());
    }
    getMap().set(getKey(record.getTenantHash(), record.getOperatorId()), record);
  }

  // ------------------------------------------------------------------ changes

  /**
   * One change of an entry: changes the copy and returns the sessions' state changes, or null if
   * nothing is to change.
   */
  @FunctionalInterface
  private interface Change {
    /**
     * Returning null leaves the entry alone; an empty list means the entry is written but no
     * session changed state.
     */
    List<IPresenceSessionStateChange> apply(PresenceRecordHazelcast aRecord);
  }

  /**
   * Applies aChange to the entry of aKey by compare-and-set. A new entry is made only with
   * aCreate. Returns the state changes, or null if nothing changed.
   */
  private List<IPresenceSessionStateChange> change(String aKey, String aOperatorId, String aTenantHash,
      boolean aCreate, Change aChange) {
    IMap<String, PresenceRecordHazelcast> map = getMap();
    // With a setting of zero or less, the loop never runs and the change is given up at once.
    long attempts = mSettings.getMaxAttemptsForConsecutiveReplace();
    for (long attempt = 1; attempt <= attempts; attempt++) {
      PresenceRecordHazelcast old = map.get(aKey);
      if (old == null && !aCreate) {
        return null;
      }
      // The Change always works on a copy, so the untouched old value can serve as the expected
      // value of the swap.
      PresenceRecordHazelcast copy = old != null ? old.copy() : new PresenceRecordHazelcast(aOperatorId, aTenantHash);
      List<IPresenceSessionStateChange> stateChanges = aChange.apply(copy);
      // A null from the Change ends the call at once; a no-op is not retried.
      if (stateChanges == null) {
        return null;
      }
      // The record's overall state is derived again from its sessions before the swap, so it
      // always matches the sessions written.
      copy.updateStateFromSessions();
      boolean empty = copy.getSessions().isEmpty() && copy.getCustomAttributes().isEmpty();
      boolean swapped;
      if (old == null) {
        // A new entry that ended up empty is not stored, and the change still counts as done.
        // putIfAbsent returns null only when this call inserted the entry, so a concurrent insert
        // by another node fails the attempt.
        swapped = empty || map.putIfAbsent(aKey, copy) == null;
      } else if (empty) {
        // The two-argument remove and the three-argument replace succeed only if the entry still
        // equals old, which detects a change made by another node since the read.
        swapped = map.remove(aKey, old);
      } else {
        swapped = map.replace(aKey, old, copy);
      }
      if (swapped) {
        return stateChanges;
      }
      oLog.debug("Presence entry %s changed meanwhile, attempt %s of %s", aKey, attempt, attempts);
      try {
        // A failed swap sleeps before the next read, even after the last attempt: with 3 attempts
        // at 100 ms, the change gives up after up to 300 ms of sleep.
        Thread.sleep(mSettings.getIntervalForConsecutiveReplaceInMillis());
      } catch (InterruptedException e) {
        // The interrupt flag is restored and retrying stops, so the change ends as failed.
        Thread.currentThread().interrupt();
        break;
      }
    }
    oLog.warn("Could not change presence entry %s", aKey);
    // Returning null after all attempts makes callers treat the change as not made and publish
    // nothing.
    return null;
  }

  /**
   * Applies aChange to every entry, publishing what changed.
   */
  private List<IPresenceSessionStateChange> changeAll(Change aChange) {
    List<IPresenceSessionStateChange> all = new ArrayList<>();
    // The entry set is a snapshot. Each entry is re-read inside change with creation off, so an
    // entry removed meanwhile is skipped rather than recreated, and the snapshot's record only
    // supplies the operator id and tenant hash.
    for (Map.Entry<String, PresenceRecordHazelcast> entry : getMap().entrySet()) {
      PresenceRecordHazelcast record = entry.getValue();
      List<IPresenceSessionStateChange> changes = change(entry.getKey(), record.getOperatorId(), record.getTenantHash(),
          false, aChange);
      if (changes != null) {
        // Each operator whose entry changed gets its own session events and standard event.
        publish(record.getOperatorId(), record.getTenantHash(), changes);
        all.addAll(changes);
      }
    }
    return all;
  }

  private void publish(String aOperatorId, String aTenantHash, List<IPresenceSessionStateChange> aStateChanges) {
    // Session state events go out first, then the operator's standard presence event.
    PresenceEventPublishUtility.triggerSessionStateChangeEvent(aStateChanges);
    PresenceEventPublishUtility.triggerPublishForStandardEvent(aOperatorId, aTenantHash);
  }

  private static Session session(Session aFrom, String aRequestorId, String aNodeId, String aDevice, State aState,
      boolean aPassivated) {
    // The new session takes only the geo location from aFrom, and every other field from the
    // arguments; without aFrom it has no geo location.
    return new Session.Builder().setRequestorId(aRequestorId).setNodeId(aNodeId).setDevice(aDevice)
        .setGeoLocation(aFrom != null ? aFrom.getGeoLocation() : null).setState(aState)
        .setIsAPassivatedSession(aPassivated).build();
  }

  private static int indexOf(List<Session> aSessions, String aRequestorId) {
    for (int i = 0; i < aSessions.size(); i++) {
      // Returns the first session with that requestor id; a stored session with a null requestor
      // id would throw here.
      if (aSessions.get(i).getRequestorId().equals(aRequestorId)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Sets the state (and passivation) of the requestor's session, adding it when aCreate.
   */
  private Change sessionChange(PresencePreProcessInfo aInfo, State aState, boolean aPassivated, boolean aCreate) {
    return record -> {
      List<Session> sessions = record.getSessions();
      int index = indexOf(sessions, aInfo.getRequestorId());
      if (index < 0 && !aCreate) {
        return null;
      }
      Session old = index >= 0 ? sessions.get(index) : null;
      State oldState = old != null ? old.getState() : State.OFFLINE;
      /**
       * Add and activate stamp this node on the session, moving a stored session here; an update
       * keeps the node the session was stored with.
       */
      String nodeId = aCreate || old == null ? mSessionProvider.getSystemNodeID() : old.getNodeId();
      /**
       * A user agent in the request wins. Without one, an existing session keeps its device and a
       * new session gets null.
       */
      String device = aInfo.getUserAgent() != null || old == null ? aInfo.getUserAgent() : old.getDevice();
      Session updated = session(old, aInfo.getRequestorId(), nodeId, device, aState, aPassivated);
      if (index >= 0) {
        sessions.set(index, updated);
      } else {
        sessions.add(updated);
      }
      /**
       * The full name is overwritten only when the request gives one.
       */
      if (aInfo.getFullName() != null) {
        record.setFullName(aInfo.getFullName());
      }
      /**
       * The logged-in time is set as the Instant's ISO-8601 text only while none is stored, so
       * later sessions keep the first time.
       */
      if (record.getLoggedInTime() == null) {
        record.setLoggedInTime(Instant.now().toString());
      }
      /**
       * An unchanged state still returns an empty, non-null list, so the entry is written anyway,
       * for example to store a new passivation flag or device.
       */
      return stateChange(aInfo.getRequestorId(), oldState, aState);
    };
  }

  private static List<IPresenceSessionStateChange> stateChange(String aRequestorId, State aFrom, State aTo) {
    List<IPresenceSessionStateChange> changes = new ArrayList<>();
    // Only a real move produces an entry; ACTIVE to ACTIVE yields an empty list.
    if (aFrom != aTo) {
      changes.add(new PresenceSessionStateChange(aRequestorId, aFrom, aTo));
    }
    return changes;
  }

  /**
   * Removes the sessions aRemove selects, each one a change to OFFLINE.
   */
  private static Change removeSessions(Predicate<Session> aRemove) {
    // Removal goes through the iterator so that the list can shrink while it is walked.
    return record -> {
      List<IPresenceSessionStateChange> changes = new ArrayList<>();
      for (Iterator<Session> it = record.getSessions().iterator(); it.hasNext();) {
        Session session = it.next();
        if (aRemove.test(session)) {
          it.remove();
          // Each removed session is reported as going OFFLINE from whatever state it had; only
          // those that were ACTIVE change the active count.
          changes.add(new PresenceSessionStateChange(session.getRequestorId(), session.getState(), State.OFFLINE));
        }
      }
      /**
       * Null when nothing matched, so the entry is not written and nothing is published.
       */
      return changes.isEmpty() ? null : changes;
    };
  }

  /**
   * Sets the state of the session of aRequestorId on aNodeId.
   */
  private static Change sessionState(String aRequestorId, String aNodeId, State aState) {
    return record -> {
      List<Session> sessions = record.getSessions();
      int index = indexOf(sessions, aRequestorId);
      /**
       * A null aNodeId accepts the session on any node; otherwise a session held by another node
       * is left alone.
       */
      if (index < 0 || (aNodeId != null && !aNodeId.equals(sessions.get(index).getNodeId()))) {
        return null;
      }
      Session old = sessions.get(index);
      /**
       * Only the state changes; the node, device, passivation and geo location are carried over.
       */
      sessions.set(index, session(old, aRequestorId, old.getNodeId(), old.getDevice(), aState, old.isPassivatedSession()));
      return stateChange(aRequestorId, old.getState(), aState);
    };
  }

  @Override
  public boolean replace(String aCustomCategory, RecordProcessorFactory.Type aType, PresencePreProcessInfo aInfo) {
    String operatorId = aInfo.getOperatorId();
    String tenantHash = aInfo.getTenantId();
    Change change;
    // Only add, activate and attribute changes may create an entry for an operator not yet in the
    // map.
    boolean create = false;
    switch (aType) {
    case AddSession:
      change = sessionChange(aInfo, State.ACTIVE, false, true);
      create = true;
      break;
    case ActivateSession:
      change = sessionChange(aInfo, aInfo.getStateTobeUpdated(), false, true);
      create = true;
      break;
    case UpdateSession:
      change = sessionChange(aInfo, aInfo.getStateTobeUpdated(), aInfo.getIsPassivated(), false);
      break;
    case DisconnectSession:
      change = sessionState(aInfo.getRequestorId(), null, State.DISCONNECTED);
      break;
    case RemoveSession:
      // RemoveSession, the expiry clean-up and NodeCrash all remove sessions; the entry itself
      // leaves the map in change once no sessions and no custom attributes remain.
      change = removeSessions(s -> s.getRequestorId().equals(aInfo.getRequestorId()));
      break;
    case CleanupExpiredSessions:
      change = removeSessions(s -> aInfo.getCleanedRequestorIds().contains(s.getRequestorId()));
      break;
    case NodeCrash:
      change = removeSessions(s -> s.getNodeId().equals(aInfo.getNodeCrashId()));
      break;
    case AddAttributes:
      change = record -> {
        // A record holds one custom category. Overwriting, or switching to another category
        // (compared ignoring case), drops the attributes stored before the new ones are added.
        // Unless overwriting, aCustomCategory must not be null.
        if (aInfo.isOverwriteAttributes() || !aCustomCategory.equalsIgnoreCase(record.getCustomCategoryName())) {
          record.clearAllCustomAttributes();
        }
        record.setCustomCategoryName(aCustomCategory);
        if (aInfo.getCustomAttributeNameAndValues() != null) {
          aInfo.getCustomAttributeNameAndValues().forEach(record::setCustomAttribute);
        }
        Map<String, String> standard = aInfo.getStandardAttributeNameAndValues();
        if (standard != null) {
          // Only STATUS and OPERATOR_NAME are taken from the standard attributes; any others are
          // ignored.
          if (standard.containsKey(PresenceStandardAttributes.STATUS.getName())) {
            record.setStatus(standard.get(PresenceStandardAttributes.STATUS.getName()));
          }
          if (standard.containsKey(PresenceStandardAttributes.OPERATOR_NAME.getName())) {
            record.setFullName(standard.get(PresenceStandardAttributes.OPERATOR_NAME.getName()));
          }
        }
        // Attribute changes report no session state changes but always write the entry.
        return new ArrayList<>();
      };
      create = true;
      break;
    case ClearCustomAttributes:
      // Writes only when clearCustomAttributes reports that it removed something.
      change = record -> record.clearCustomAttributes() ? new ArrayList<>() : null;
      break;
    default:
      throw new IllegalArgumentException("Unknown presence change " + aType);
    }
    List<IPresenceSessionStateChange> changes = change(getKey(tenantHash, operatorId), operatorId, tenantHash, create,
        change);
    if (changes == null) {
      return false;
    }
    // Attribute changes publish a presence event for the category in place of the session and
    // standard events.
    if (aType == RecordProcessorFactory.Type.AddAttributes || aType == RecordProcessorFactory.Type.ClearCustomAttributes) {
      PresenceEventPublishUtility.triggerPresencePublishEvent(operatorId, tenantHash, aCustomCategory, false, true);
    } else {
      publish(operatorId, tenantHash, changes);
    }
    return true;
  }

  @Override
  public List<IPresenceSessionStateChange> deletePresenceRecord(String aOperatorId) {
    // Matches the operator ignoring case across every tenant. A record changed by another node
    // after the snapshot fails the conditional remove and is skipped, not retried.
    List<IPresenceSessionStateChange> changes = new ArrayList<>();
    for (Map.Entry<String, PresenceRecordHazelcast> entry : getMap().entrySet()) {
      PresenceRecordHazelcast record = entry.getValue();
      if (record.getOperatorId().equalsIgnoreCase(aOperatorId) && getMap().remove(entry.getKey(), record)) {
        for (Session session : record.getSessions()) {
          // The OFFLINE changes are returned rather than published, so the caller decides what to
          // do with them.
          changes.add(new PresenceSessionStateChange(session.getRequestorId(), session.getState(), State.OFFLINE));
        }
      }
    }
    return changes;
  }

  private List<PresenceRecordHazelcast> records(Predicate<PresenceRecordHazelcast> aFilter) {
    // Every read through this helper scans all entries of the map and returns copies.
    return getMap().values().stream().filter(aFilter).map(PresenceRecordHazelcast::copy).collect(Collectors.toList());
  }

  private static boolean hasSession(PresenceRecordHazelcast aRecord, Predicate<Session> aSession) {
    return aRecord.getSessions().stream().anyMatch(aSession);
  }

  @Override
  public List<? extends PresenceRecord> getPresenceRecordsByNodeId(String aNodeId) {
    // A record is returned whole when any of its sessions is on aNodeId, including its sessions on
    // other nodes.
    return records(r -> hasSession(r, s -> aNodeId.equals(s.getNodeId())));
  }

  @Override
  public List<? extends PresenceRecord> getPresenceRecordsByRequestorIds(List<String> aRequestorIds) {
    return records(r -> hasSession(r, s -> aRequestorIds.contains(s.getRequestorId())));
  }

  @Override
  public Optional<Session> getSessionRecord(String aRequestorId) {
    // Returns the first matching session in the map's iteration order, which is unspecified,
    // without copying it.
    for (PresenceRecordHazelcast record : getMap().values()) {
      for (Session session : record.getSessions()) {
        if (session.getRequestorId().equals(aRequestorId)) {
          return Optional.of(session);
        }
      }
    }
    return Optional.empty();
  }

  /**
   * Stores the page's properties as the operator's attributes of the page's class (the custom
   * category); aTenantId is the operator's tenant.
   */
  @Override
  public boolean setAttributes(String aOperatorId, String aTenantId, ClipboardPage aCustomAttributesPage)
      throws PresenceException {
    Map<String, String> attributes = new java.util.HashMap<>();
    // Properties whose names start with px are not stored as attributes; each of the others is
    // stored as its string value.
    for (Object value : (Collection<?>) aCustomAttributesPage.values()) {
      ClipboardProperty property = (ClipboardProperty) value;
      if (property.getName() != null && !property.getName().startsWith("px")) {
        attributes.put(property.getName(), property.getStringValue());
      }
    }
    PresencePreProcessInfo info = new PresencePreProcessInfo(aOperatorId, aTenantId, attributes, null, true);
    // The page's pxObjClass becomes the custom category, so setting attributes of another class
    // replaces those stored for the previous class.
    return replace(aCustomAttributesPage.getString("pxObjClass"), RecordProcessorFactory.Type.AddAttributes, info);
  }

  @Override
  public boolean clearAttributes(String aOperatorId, String aTenantId, String aCustomCategoryName) {
    String key = getKey(aTenantId, aOperatorId);
    // Operator precedence makes the whole && the condition. Clearing runs only when the stored
    // category matches ignoring case, and a false result gives null, so nothing is written.
    List<IPresenceSessionStateChange> changes = change(key, aOperatorId, aTenantId, false,
        record -> aCustomCategoryName.equalsIgnoreCase(record.getCustomCategoryName()) && record.clearCustomAttributes()
            ? new ArrayList<>() : null);
    if (changes == null) {
      return false;
    }
    // Only a successful clear publishes, naming the category that was cleared.
    PresenceEventPublishUtility.triggerPresencePublishEvent(aOperatorId, aTenantId, aCustomCategoryName, false, true);
    return true;
  }

  @Override
  public void cleanupExpiredPassivatedSessions(List<String> aRequestorIds) {
    // Each operator whose sessions were removed gets its events through changeAll; a null list
    // would throw as soon as a session is tested.
    changeAll(removeSessions(s -> aRequestorIds.contains(s.getRequestorId())));
  }

  @Override
  public boolean updateStateToDisconnected(String aRequestorId, String aOperatorId, String aTenantId, String aNodeId) {
    // A non-null aNodeId limits the disconnect to a session held by that node.
    List<IPresenceSessionStateChange> changes = change(getKey(aTenantId, aOperatorId), aOperatorId, aTenantId, false,
        sessionState(aRequestorId, aNodeId, State.DISCONNECTED));
    if (changes == null) {
      return false;
    }
    publish(aOperatorId, aTenantId, changes);
    return true;
  }

  @Override
  public boolean updateSessionOnReconnect(String aRequestorId, String aOperatorId, String aTenantId, String aNodeId) {
    // Reconnecting sets the session back to ACTIVE with the same node check, a delta of 1 when
    // coming from DISCONNECTED.
    List<IPresenceSessionStateChange> changes = change(getKey(aTenantId, aOperatorId), aOperatorId, aTenantId, false,
        sessionState(aRequestorId, aNodeId, State.ACTIVE));
    if (changes == null) {
      return false;
    }
    publish(aOperatorId, aTenantId, changes);
    return true;
  }

  @Override
  public void removeAllActiveSessionsFromNonActiveNodes(List<String> aOldNodes, List<String> aCurrentActiveNodes) {
    // Only the list of active nodes decides; aOldNodes plays no part.
    clearPresenceSessionsOfNonActiveNodes(aCurrentActiveNodes);
  }

  @Override
  public void clearPresenceSessionsOfNonActiveNodes(List<String> aActiveNodeIds) {
    oLog.debug("Retaining the records in presence for node(s) : %s", aActiveNodeIds);
    // Every session whose node is not in the list is removed, including one whose node id is null.
    changeAll(removeSessions(s -> !aActiveNodeIds.contains(s.getNodeId())));
  }

  @Override
  public void clearSessions(String aNodeId) {
    oLog.debug("Deleting the records in presence for node : %s", aNodeId);
    // aNodeId must not be null; sessions with a null node id are kept.
    changeAll(removeSessions(s -> aNodeId.equals(s.getNodeId())));
  }

  private static Function<PresenceRecordHazelcast, Optional<PresenceRecord>> activeOnly() {
    // Returns a copy holding only the ACTIVE sessions, or empty when there are none; the stored
    // record is not changed.
    return record -> {
      List<Session> active = record.getSessions().stream().filter(s -> s.getState() == State.ACTIVE)
          .collect(Collectors.toList());
      if (active.isEmpty()) {
        return Optional.empty();
      }
      PresenceRecordHazelcast copy = record.copy();
      copy.setSessions(active);
      return Optional.of(copy);
    };
  }

  @Override
  public Optional<PresenceRecord> activeSessionsForAnOperatorUsingRequestorId(String aRequestorId) {
    for (PresenceRecordHazelcast record : getMap().values()) {
      // The first record holding the requestor's session decides: if that operator has no active
      // session left, the result is empty.
      if (hasSession(record, s -> s.getRequestorId().equals(aRequestorId))) {
        return activeOnly().apply(record);
      }
    }
    return Optional.empty();
  }

  @Override
  public Optional<PresenceRecord> activeSessionsForAnOperatorUsingOperatorId(String aOperatorId, String aTenantHash) {
    PresenceRecordHazelcast record = getMap().get(getKey(aTenantHash, aOperatorId));
    return record == null ? Optional.empty() : activeOnly().apply(record);
  }

  @Override
  public List<PresenceRecord> getAllPresenceRecords(String aTenantId) {
    // A null tenant, or the default shared tenant's name, returns every operator of every tenant;
    // otherwise aTenantId is compared with each record's tenant hash.
    return new ArrayList<>(records(r -> aTenantId == null || aTenantId.equals(r.getTenantHash())
        || TenantIdentifier.oDefaultShared.getTenantName().equals(aTenantId)));
  }

  /**
   * Defragmenting is a matter of the database table; a Hazelcast map has nothing to defragment.
   */
  @Override
  public void defragmentPresenceSessions() {
    oLog.debug("Presence is kept in Hazelcast: there is no session table to defragment.");
  }
}
