package com.lanritec.belvarex.session.external.concurrent;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.session.concurrent.MaximumSessionsReachedException;

public interface ConcurrentBrowserRequestorsService {
	
	/**
	 * Empty Id tag, so the registered version string carries no revision.
	 */
	static final String VERSION = ModuleVersion.register("$Id:$");
	
	/**
	 * Setting path whose /block child below decides whether requestors are blocked at the limit.
	 */
	String MAX_ALLOWED_SESSIONS_KEY = "cluster/requestors/browser/maxactive";	
	/**
	 * Spelled "REQUETORS" in the name; callers must use it as written.
	 */
	String ACTIVE_REQUETORS_KEY = "concurrentActiveRequestors";
	
	// Blocks requestors if system reaches max allowable sessions
	String BLOCK_REQUESTORS_KEY = "cluster/requestors/browser/maxactive/block";
	
	String MAX_SESSIONS_ALERT = "Max allowable active requestor count in the cluster has reached the limit";
	/**
	 * Alert ID sent together with MAX_SESSIONS_ALERT.
	 */
	String MAX_SESSIONS_ALERT_ID = "PEGA0097";
	String MAX_USER_SESSION_COUNT_REACHED_ERROR = "You are unable to log on because the maximum number of user logins has been reached. Please try again later.";
	
	/**
	 * Message saying this count service is for Pega cloud systems only.
	 */
	String ACTIVE_REQUESTERS_CLOUD_ONLY = "This service should be used to retrieve the number of active browser requestors only in a system on Pega cloud.";
	
	/**
	 * Returns total sessions being used by system
	 * @return total session count in a cluster 
	 */
	long getSessionCount();
	
	 /**
	  * Updates system with active session count 
	  * @param pSessionIncrementCount adds to total count if value is positive and subtracts if it is negative
	  * @return updated count
	  */
	 long updateSessionCount(long pSessionIncrementCount);	
	 
	/**
	 *	checks  sessions against max allowable session
	 * @return true if reached max session
	 */
	boolean doesReachedMaxAllowedSessions();
	
	/**
	 *	checks whether a request for static content should be blocked
	 * @return true if the request should be blocked - else false
	 */
	boolean shouldBlockRequestForStaticContent(String uri);
	
	/**
	 * Text returned to a requestor refused by this service.
	 */
	String getBlockedMessage();
		
	/**
	 * checks if reference counter is initialized 
	 */
	boolean isInitialized();
	
	 /**
	  * Processes request when browser requestors reached maximum allowable sessions
	  * @throws MaximumSessionsReachedException
	 */
	void onExceedMaxSessions() throws MaximumSessionsReachedException;
}
