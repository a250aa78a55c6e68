/*
 * Declares the operations that move presence session records through their lifecycle in response
 * to requestor events: adding, activating, updating state and removing sessions, plus bulk cleanup
 * by requestor ids or by node. OperatorPresence exposes an instance of it.
 */
package com.lanritec.platform.presence;

import com.lanritec.belvarex.pub.presence.PresenceRecord;
import com.lanritec.belvarex.session.external.requestor.RequestorLifeCycleEvent;

import java.util.List;

public interface IPresenceLifeCycleEventManager {    
    /**
     * Takes plain requestor, operator and tenant identifiers rather than a lifecycle event, unlike
     * the add, activate, update and remove methods.
     */
    void updateTrackerOrReconnectSession(String aRequestorId, String aOperatorID, String aTenantHash);

    void activateSession(RequestorLifeCycleEvent aEvent);

    void addSession(RequestorLifeCycleEvent aEvent);

    void updateSession(RequestorLifeCycleEvent aEvent, PresenceRecord.State newSessionState, boolean persistUpdateToDataStore);

    void removeSession(RequestorLifeCycleEvent aEvent);

    void cleanupExpiredPassivatedSessions(List<String> requestorIds);

    void deletePresenceRecords(List<String> requestorIds);

    boolean updateSessiontoDisconnectedIfIdle(String aRequestorId, String aOperatorID, String aTenantID);
    
    public void removeAllActiveSessionsFromNonActiveNodes(List<String> oldNodes, List<String> currentNodes);

	void clearPresenceSessionsOfNonActiveNodes(List<String> nodeIds);

	void clearPresenceSessionsFromNode(String nodeId);
}
