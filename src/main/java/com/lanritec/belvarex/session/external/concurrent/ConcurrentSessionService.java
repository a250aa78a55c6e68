package com.lanritec.belvarex.session.external.concurrent;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public interface ConcurrentSessionService {
	
	static final String VERSION = ModuleVersion.register("$Id:$");
	/**
	 * Response text for a session blocked by the per-operator limit.
	 */
	String gBlockedRequestorResponseMessageContent = "The current session is blocked, as the maximum number of active sessions for the current operator has been reached";
	
	/**
	 * @return true if Operator in the same requestor has reached maximum allowed active sessions, false otherwise
	 */	
	boolean doesOperatorHavingRequestorHasMaximumActiveSessions(String pRequestorKey);
	
	/**
	 * @param pRequestorKey : Ref id of the requestor.
	 * @param pOperatorKey  : ID of the operator.
	 * @return true if Operator in the pRequestorKey has maximum allowed active sessions. False otherwise 
	 */
	boolean doesOperatorHaveMaximumActiveSessions(String pRequestorKey, String pOperatorKey);
	
	/**
	 * Initialize the ConcurrentSessionService
	 */
	void initialize(ClipboardPage pNewPulseContext);
	
	/**
	 * Check if the requestor is active
	 * @return true if pRequestorKey is active , false otherwise.
	 */	
	boolean isRequestorActive(String pRequestorKey);
	
	/**
	 * Keyed by requestor reference, like isRequestorActive.
	 */
	boolean isBrowserDisconnected(String pRequestorKey);

}
