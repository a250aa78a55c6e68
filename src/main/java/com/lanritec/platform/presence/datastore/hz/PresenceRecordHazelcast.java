/*
 * Holds one operator's presence as a value of the Hazelcast presence map: the standard attributes,
 * a list of sessions, and the attributes of one custom category. The operator state is derived
 * from the sessions whenever the session list is replaced, while the other setters change single
 * fields only. Callers edit a record made by copy() rather than an entry read from the map. copy()
 * rebuilds every session and the attribute map, so those edits never reach the original, and the
 * query engine relies on this when it strips attributes from its results. The record writes itself
 * as JSON through the shared converter.
 */
package com.lanritec.platform.presence.datastore.hz;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.presence.PresenceRecord;
import com.lanritec.platform.presence.PresenceRecordInternal;
import com.lanritec.platform.presence.listener.PresenceRecordJsonConverter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An operator's presence as the Hazelcast grid keeps it, one entry per tenant and operator: the
 * operator's standard attributes, sessions and custom category attributes. Entries are values in
 * a distributed map, so they are changed on copies ({@link #copy()}) and swapped in atomically.
 */
public class PresenceRecordHazelcast implements PresenceRecordInternal, Serializable {

  /**
   * Fixes the serialised form that the presence map stores for each record.
   */
  private static final long serialVersionUID = 1L;

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private String mOperatorId;
  private String mTenantHash;
  private String mFullName;
  private String mStatus;
  private String mLoggedInTime;
  /**
   * Starts OFFLINE, the same state updateStateFromSessions gives a record without sessions.
   */
  private State mState = State.OFFLINE;
  private ArrayList<Session> mSessions = new ArrayList<>();
  private String mCustomCategoryName;
  private HashMap<String, String> mCustomAttributes = new HashMap<>();

  public PresenceRecordHazelcast(String aOperatorId, String aTenantHash) {
    mOperatorId = aOperatorId;
    mTenantHash = aTenantHash;
  }

  /**
   * A copy whose sessions and custom attributes can be changed without touching this record.
   */
  public PresenceRecordHazelcast copy() {
    PresenceRecordHazelcast copy = new PresenceRecordHazelcast(mOperatorId, mTenantHash);
    copy.mFullName = mFullName;
    copy.mStatus = mStatus;
    copy.mLoggedInTime = mLoggedInTime;
    // The state is copied as stored, not recomputed, so a state set with setState survives the
    // copy.
    copy.mState = mState;
    for (Session session : mSessions) {
      // Each session is rebuilt through its builder, so the copy holds its own session objects,
      // and only the fields set here carry over.
      copy.mSessions.add(new Session.Builder().setRequestorId(session.getRequestorId()).setNodeId(session.getNodeId())
          .setDevice(session.getDevice()).setGeoLocation(session.getGeoLocation()).setState(session.getState())
          .setIsAPassivatedSession(session.isPassivatedSession()).build());
    }
    copy.mCustomCategoryName = mCustomCategoryName;
    copy.mCustomAttributes.putAll(mCustomAttributes);
    return copy;
  }

  /**
   * The operator's state is the highest state of the sessions (ACTIVE over DISCONNECTED over
   * AWAY), OFFLINE without sessions.
   */
  void updateStateFromSessions() {
    // Walks up from OFFLINE and keeps the session state with the greatest value. Sessions whose
    // state is null are skipped, so a record whose only session has no state stays OFFLINE.
    State state = State.OFFLINE;
    for (Session session : mSessions) {
      if (session.getState() != null && session.getState().getValue() > state.getValue()) {
        state = session.getState();
      }
    }
    mState = state;
  }

  @Override
  public String getOperatorId() {
    return mOperatorId;
  }

  @Override
  public void setOperatorId(String aOperatorId) {
    mOperatorId = aOperatorId;
  }

  @Override
  public String getTenantHash() {
    return mTenantHash;
  }

  @Override
  public void setTenantHash(String aTenantHash) {
    mTenantHash = aTenantHash;
  }

  @Override
  public String getFullName() {
    return mFullName;
  }

  @Override
  public void setFullName(String aFullName) {
    mFullName = aFullName;
  }

  @Override
  public State getState() {
    return mState;
  }

  @Override
  public void setState(State aState) {
    mState = aState;
  }

  @Override
  public String getStatus() {
    return mStatus;
  }

  @Override
  public void setStatus(String aStatus) {
    mStatus = aStatus;
  }

  /**
   * The grid keeps the geo location per session only.
   */
  @Override
  public String getGeoLocation() {
    return null;
  }

  @Override
  public String getLoggedInTime() {
    return mLoggedInTime;
  }

  @Override
  public void setLoggedInTime(String aLoggedInTime) {
    mLoggedInTime = aLoggedInTime;
  }

  @Override
  public List<Session> getSessions() {
    // Returns the live list: adding or removing sessions through it leaves the state unchanged,
    // whereas setSessions recomputes it.
    return mSessions;
  }

  @Override
  public void setSessions(List<Session> aSessions) {
    // Copies the given list and then recomputes the state, so a state set earlier with setState is
    // overwritten here.
    mSessions = new ArrayList<>(aSessions);
    updateStateFromSessions();
  }

  @Override
  public String getCustomCategoryName() {
    return mCustomCategoryName;
  }

  void setCustomCategoryName(String aCustomCategoryName) {
    mCustomCategoryName = aCustomCategoryName;
  }

  @Override
  public Map<String, String> getCustomAttributes() {
    // Live map: changes through it act on this record directly.
    return mCustomAttributes;
  }

  @Override
  public void setCustomAttributes(Map<String, String> aCustomAttributes) {
    mCustomAttributes = new HashMap<>(aCustomAttributes);
  }

  @Override
  public void clearAllCustomAttributes() {
    mCustomAttributes.clear();
    // Dropping the category name too means toJson leaves out the custom block, and the record no
    // longer matches a custom-category query.
    mCustomCategoryName = null;
  }

  @Override
  public void setCustomAttribute(String aName, String aValue) {
    mCustomAttributes.put(aName, aValue);
  }

  @Override
  public String getCustomAttribute(String aName) {
    return mCustomAttributes.get(aName);
  }

  /**
   * @return true if there were custom attributes to clear
   */
  @Override
  public boolean clearCustomAttributes() {
    // Measured before clearing. A record with a category name but no attributes returns false,
    // although its category name is still cleared.
    boolean hadAttributes = !mCustomAttributes.isEmpty();
    clearAllCustomAttributes();
    return hadAttributes;
  }

  @Override
  public Object getCacheObject() {
    // The record itself is the map value, so no conversion is needed.
    return this;
  }

  @Override
  public String toJson() {
    // The custom category and its attributes are written only while a category name is set.
    return PresenceRecordJsonConverter.convertFilteredPresenceRecordToJson(this, mCustomCategoryName != null);
  }
}
