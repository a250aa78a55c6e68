/*
 * Declares the cache-backed store of presence records that the presence layer queries and mutates.
 * It covers lookups by operator and tenant, by requestor ids, by node id and by named query. It
 * also covers attribute writes, record replacement through a processor type, session-state changes
 * such as disconnect and reconnect, and cleanup per node.
 */
package com.lanritec.platform.presence;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.presence.PresenceException;
import com.lanritec.belvarex.pub.presence.PresenceRecord;
import com.lanritec.platform.presence.query.IPresenceQueryEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Interface to implement caching
 *
 */
public interface PresenceDataGrid {

    /**
     * Interface fields are implicitly public, static and final, so these constants are shared by
     * every implementation.
     */
    final static String COPYRIGHT = "Copyright (c) 2016  Example Corp.";
    final static String VERSION = ModuleVersion.register("$Id: PresenceDataGrid.java 207693 2016-08-11 23:17:59Z JohnRoe $");

    public PresenceRecordInternal getPresenceRecord(String aOperatorId, String aTenantId, String aCategory);

    public List<PresenceRecord> query(String queryName, String[] args, String aCategory);

    public void setAttributes(PresenceRecord presenceRecord);

    String getCacheName();
    
    boolean replace(String aKey, RecordProcessorFactory.Type aType, PresencePreProcessInfo aPresenceInfo);

	/**
	 * Deletion reports the session state changes it caused as a list, letting the caller act on
	 * each one.
	 */
	public List<IPresenceSessionStateChange> deletePresenceRecord(String key);

	void initialize();

	IPresenceQueryEngine getPresenceQueryEngine();
	
	List<? extends PresenceRecord> getPresenceRecordsByNodeId(String aNodeId);

	List<? extends PresenceRecord> getPresenceRecordsByRequestorIds(List<String> requestorIds);
	
	Optional<PresenceRecord.Session> getSessionRecord(String requestorId);

	/**
	 * Declares the checked PresenceException, so callers must catch or propagate it, unlike the
	 * other setAttributes overload.
	 */
	boolean setAttributes(String operatorId, String aTenantId, ClipboardPage presenceInformation)
			throws PresenceException;

	boolean clearAttributes(String aOperatorId, String aTenantId, String mode);

	void cleanupExpiredPassivatedSessions(List<String> requestorIds);

	boolean updateStateToDisconnected(String aRequestorId, String aOperatorId, String aTenantId, String aNodeId);
	
	boolean updateSessionOnReconnect(String aRequestorId, String aOperatorId, String aTenantId, String aNodeId);
	
	public void removeAllActiveSessionsFromNonActiveNodes(List<String> aOldNodes, List<String> aCurrentActiveNodes);	
	
	Optional<PresenceRecord> activeSessionsForAnOperatorUsingRequestorId(String aRequestorId);

	Optional<PresenceRecord> activeSessionsForAnOperatorUsingOperatorId(String operatorId, String aTenantHash);

    void clearPresenceSessionsOfNonActiveNodes(final List<String> nodeIds);

    /**
     * The default returns a new empty list for any tenant, so an implementation that does not
     * override it reports no records rather than failing.
     */
    default List<PresenceRecord> getAllPresenceRecords(String tenantID){
        return new ArrayList<>();
    }

	/**
	 * Declares the checked DatabaseException, so every caller must handle or propagate it.
	 */
	void defragmentPresenceSessions() throws DatabaseException;

	void clearSessions(String nodeId);

}
