/*
 * Adapts a stored operator record and its session records to the presence record interface.
 * Operator ID, state and logged-in time are read from and written to the wrapped OperatorRecord.
 * Full name, status, geo location, tenant hash and the custom attribute map are not kept, so their
 * getters return empty, null or false and their setters do nothing. Sessions are rebuilt as
 * PresenceRecord.Session objects by createSession on every getSessions call. A custom attributes
 * page is kept only when its class is not the standard session class, and that class name then
 * selects the filtered JSON form.
 */
package com.lanritec.platform.presence.datastore.database;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.presence.PresenceRecord;
import com.lanritec.platform.presence.PresenceRecordInternal;
import com.lanritec.platform.presence.listener.PresenceRecordJsonConverter;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@SuppressWarnings("PMD.UnusedPrivateField")
public class PresenceRecordDatabase implements PresenceRecordInternal {

	private static final String VERSION = "$Id:$";

	OperatorRecord mOperatorRecord;
	/**
	 * Null when the single-argument constructor is used; getSessions then returns an empty list.
	 */
	List<SessionRecord> mSessions;
	ClipboardPage  mCustomAttributes;
	/**
	 * Null when no page was set or the page had the standard session class; otherwise it holds the
	 * custom page's class name.
	 */
	String mCustomCategoryName;

	public PresenceRecordDatabase(OperatorRecord operatorRecord) {
		this.mOperatorRecord = operatorRecord;
	}
	
	public PresenceRecordDatabase(OperatorRecord operatorRecord, List<SessionRecord> sessionRecords) {
		mOperatorRecord = operatorRecord;
		mSessions = sessionRecords;
	}

	@Override
	public String getOperatorId() {
		return mOperatorRecord.getOperatorID();
	}

	@Override
	public String getFullName() {
		return "";
	}

	@Override
	public PresenceRecord.State getState() {
		return mOperatorRecord.getState();
	}

	@Override
	public String getStatus() {
		return null;
	}

	/**
	 * The database grid stores no geo location.
	 */
	@Override
	public String getGeoLocation() {
		return null;
	}

	@Override
	public String getLoggedInTime() {
		return mOperatorRecord.getLoggedInTime();
	}
	
	@Override
	public String getCustomCategoryName() {
		return mCustomCategoryName;
	}
	
	@Override
	public Map<String, String> getCustomAttributes() {
		return null;
	}
	
	@Override
	public String toJson() {
		// The flag is true only after setCustomAttributesPage has recorded a non-standard class
		// name.
		return PresenceRecordJsonConverter.convertFilteredPresenceRecordToJson(this, getCustomCategoryName() != null);
	}

	@Override
	public String getTenantHash() {
		return null;
	}

	@Override
	public void setTenantHash(String aTenantHash) {

	}

	@Override
	public Object getCacheObject() {
		return this;
	}


	@Override
	public void setOperatorId(String operatorId) {
		mOperatorRecord.setOperatorID(operatorId);
	}

	@Override
	public void setFullName(String fullName) {

	}

	@Override
	public void setState(PresenceRecord.State state) {
		mOperatorRecord.setState(state);
	}

	@Override
	public void setLoggedInTime(String loggedInTime) {
		mOperatorRecord.setLoggedInTime(loggedInTime);
	}

	@Override
	public void setStatus(String status) {

	}

	@Override
	public void setCustomAttributes(Map<String, String> customAttributes) {

	}

	@Override
	public void clearAllCustomAttributes() {

	}

	@Override
	public void setCustomAttribute(String aAttributeName, String aAttributeValue) {

	}

	@Override
	public String getCustomAttribute(String aAttributeName) {
		return null;
	}

	@Override
	public boolean clearCustomAttributes() {
		return false;
	}

	@Override
	public void setSessions(List<PresenceRecord.Session> sessions) {

	}

	@Override
	public void setCustomAttributesPage(ClipboardPage customAttributes) {
		// The name must be set first because isReturnCategoryCustom reads it. For a standard
		// session page the name becomes null and the page is not stored, so any page stored
		// earlier stays in place.
		setCustomCategoryName(customAttributes);
        if (isReturnCategoryCustom()) {
            mCustomAttributes = customAttributes;
        }
	}
	
	private void setCustomCategoryName(ClipboardPage customAttributes) {
		// customAttributes must not be null, since getClassName is called on it directly.
		String className = customAttributes.getClassName();
		// Example: class "Data-OperatorPresence-Session" gives null, while class "X" gives "X".
		mCustomCategoryName = "Data-OperatorPresence-Session".equals(className) ? null : className;
	}
	
	private boolean isReturnCategoryCustom(){
		return getCustomCategoryName() != null;
	}
	
	@Override
	public ClipboardPage getCustomAttributesPage() {
		return mCustomAttributes;
	}

	@Override
	public List<PresenceRecord.Session> getSessions() {
		// A new list is built on each call. A null element in mSessions becomes a null entry,
		// because createSession returns null for it. The empty case returns the shared raw
		// Collections.EMPTY_LIST.
		return mSessions == null?
				Collections.EMPTY_LIST
				:
				mSessions
				.stream()
				.map(s -> createSession(s))
				.collect(Collectors.toList());
	}
	
	/**
	 * Copies requestor ID, passivated flag, state, device and node ID. The operator ID is not
	 * carried into the session.
	 */
	public PresenceRecord.Session createSession(SessionRecord sessionRecord) {
        
		return sessionRecord == null?
				null
				:
				new PresenceRecord.Session.Builder()
				.setRequestorId(sessionRecord.getRequestorID())
				.setIsAPassivatedSession(sessionRecord.getIsPassivated())
				.setState(sessionRecord.getState())
				.setDevice(sessionRecord.getDevice())
				.setNodeId(sessionRecord.getNodeId())
				.build();
	}
}
