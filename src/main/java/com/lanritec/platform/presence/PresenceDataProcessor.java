/*
 * Declares the persistent-store side of presence. It writes operator attributes and moves sessions
 * through add, activate, update and remove for a given requestor, and it offers bulk cleanup by
 * requestor ids or by node. Most mutators return a boolean outcome, while the bulk cleanups and
 * deletePresenceRecord return nothing.
 */
package com.lanritec.platform.presence;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.presence.PresenceException;
import com.lanritec.belvarex.pub.presence.PresenceRecord;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.List;
import java.util.Map;

/**
 * The persistent data store API
 */
public interface PresenceDataProcessor {

    public final static String VERSION = ModuleVersion.register("$Id: PresenceDataStore.java 207693 2016-08-11 23:17:59Z JohnRoe $");

    /**
     * Custom and standard attributes arrive as two separate name-to-value maps, with the custom
     * ones filed under the given category name.
     */
    boolean setAttributes(String aOperatorId, String aCustomCategoryName, Map<String, String> aCustomAttributeNameAndValues, Map<String, String> aStandardAttributeNameAndValues, boolean isUserTriggered) throws PresenceException;

    boolean addSession(IPRRequestor requestor);

    boolean removeSession(IPRRequestor requestor);

    boolean activateSession(IPRRequestor requestor);

    boolean updateSession(IPRRequestor requestor, PresenceRecord.State state, boolean isUserTriggered);
    
	public void removeAllActiveSessionsFromNonActiveNodes(List<String> oldNodes, List<String> currentNodes);

    public void cleanupExpiredPassivatedSessions(List<String> requestorIds);

    boolean updateSessionStateToDisconnected(String disconnectedRequestorId, String aOperatorID, String aTenantId);

    /**
     * Keyed by operator id alone and returning nothing, unlike the grid's deletePresenceRecord,
     * which takes a key and returns the state changes.
     */
    void deletePresenceRecord(String operatorId);

    boolean clearCustomAttributes(String aOperatorId, String aCustomCategoryName);

    /**
     * Overload that takes the attributes as a clipboard page instead of maps; it also declares the
     * checked PresenceException.
     */
    boolean setAttributes(String aOperatorId, ClipboardPage presenceInformation) throws PresenceException;

	boolean updateSessionOnReconnect(String aRequestorId, String aOperatorID, String aTenantHash);

	public void clearPresenceSessionsOfNonActiveNodes(final List<String> nodeIds);

	void clearPresenceSessions(String nodeId);
	
}
