/*
 * Enforces a limit on concurrent browser requestors by keeping a distributed atomic counter named
 * concurrentActiveRequestors and comparing it with the configured maximum. initialize must run
 * first. It does nothing unless JUnit mode or the isPegaCloud() check holds, and it leaves the
 * service uninitialized when the configured maximum is zero or less. Once initialized, the counter
 * is changed by updateSessionCount, which the subscribed listener calls, and it is read by
 * shouldBlockRequestForStaticContent and doesReachedMaxAllowedSessions. While uninitialized,
 * getSessionCount, updateSessionCount and the two limit checks return 0 or false. Exceeding the
 * limit logs a performance alert, and onExceedMaxSessions throws with the blocked message when the
 * settings ask for blocking.
 */
package com.lanritec.platform.presence.sessionconcurrency.system;

import com.google.inject.Inject;
import org.bushe.swing.event.EventBus;
import com.lanritec.belvarex.priv.AlertEvent;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.SystemInformation;
import com.lanritec.belvarex.priv.session.concurrent.MaximumSessionsReachedException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.presence.PresenceException;
import com.lanritec.belvarex.pub.presence.PresenceQueryClause;
import com.lanritec.belvarex.pub.presence.PresenceRecord;
import com.lanritec.belvarex.pub.presence.PresenceStandardAttributes;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.session.external.concurrent.ConcurrentBrowserRequestorsService;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.presence.PresenceServiceInternal;
import com.lanritec.platform.datagrid.atomiccounter.DistributedAtomicCounter;
import com.lanritec.platform.datagrid.atomiccounter.DistributedAtomicCounterController;
import com.lanritec.platform.presence.PresenceRecordInternal;
import com.lanritec.platform.presence.PresenceSettings;
import com.lanritec.platform.presence.daemon.PresenceSessionStateChangeEvent;

import java.util.ArrayList;
import java.util.List;

public class ConcurrentBrowserRequestorsServiceImpl implements  ConcurrentBrowserRequestorsService
{   

    private static final String SERVICE_IS_NOT_INITIALIZED = "Concureent HTTP Session service is not initialized";
   

    private static final String VERSION = ModuleVersion.register("$Id: ConcurrentBrowserRequestorsServiceImpl.java 205507 2016-07-27 11:31:42Z jdoe $");
    private static final LogHelper oLog = new LogHelper(ConcurrentBrowserRequestorsServiceImpl.class);

    
    /**
     * False until initialize gets through every step; the other methods' guards rely on it, and
     * destroy uses it to decide whether to unsubscribe.
     */
    private  boolean mIsinitialized;
    
    /**
     * Stays -1 until initialize reads the setting; after a successful initialize it is always
     * greater than 0.
     */
    private long mMaxActiveSessions = -1L;
    
    /**
     * Set only by initialize, so it is null while the service is uninitialized.
     */
    private DistributedAtomicCounter mSessionCounter ;
   
    private PresenceServiceInternal mPresenceService;
    /**
     * Built once during initialize from the maximum: a maximum of 50 gives a message containing
     * (50). It is null before that.
     */
    private String mBlockedMessageContent;
    private ConcurrentBrowserRequestorStateChangeListener mListener;
    
    private  DistributedAtomicCounterController atomicCounterController;
    
    private PRSessionProviderForModules sessionProvider;

    private SystemInformation systemInfo;
    private PresenceSettings presenceSettings;

    @Inject
    public ConcurrentBrowserRequestorsServiceImpl(DistributedAtomicCounterController atomicCounterController, final PRSessionProviderForModules sessionProvider,SystemInformation systemInfo, ConcurrentBrowserRequestorStateChangeListener aListener,
            PresenceSettings presenceSettings)
    {
        // Construction only stores collaborators; the service stays inert until initialize is
        // called.
        this.mIsinitialized = false;
        this.atomicCounterController = atomicCounterController;
        this.sessionProvider = sessionProvider;
        this.systemInfo = systemInfo;
        this.mListener=aListener;
        this.presenceSettings=presenceSettings;
    }
    /**
     *  Create service instance and subscribe for requestor status change events which are triggered from elsewhere
     */
    public void initialize(PresenceServiceInternal aPresenceService, boolean aShouldSubscribeForEvents) {
        
        // initialize only in PegaCloud or JUnit mode
        if(shouldBlockInitializationOfService()) {
            // Returning here leaves mIsinitialized false, so every later check lets requests
            // through.
            return ;
        }                      

        mMaxActiveSessions = getMaxActiveSessionsSettingValue();
        // A maximum of zero or less turns the limit off; the presence service, counter and
        // subscription are then left unset.
        if (mMaxActiveSessions <= 0) {
            mIsinitialized=false;
            return;
        }
        mPresenceService = aPresenceService;

        this.mSessionCounter = getDistributedAtomicCounter();
        
        if(aShouldSubscribeForEvents)
        {
            mListener = getEventListener();
            EventBus.subscribe(PresenceSessionStateChangeEvent.class, mListener);
        }
        mBlockedMessageContent = constructBlockedMessage();
        // Set last, so the guards treat the service as unusable until the counter and the message
        // exist.
        mIsinitialized=true;
    }

    public void destroy() {

        // If initialize stopped early, nothing was subscribed, so only an initialized service
        // unsubscribes.
        if (this.mIsinitialized) {

            EventBus.unsubscribe(PresenceSessionStateChangeEvent.class, mListener);

        }

    }

    public boolean shouldBlockInitializationOfService() {
        // True means skip initialization. For example, a node in neither JUnit mode nor cloud mode
        // returns true.
        return (!systemInfo.isJunitMode() && !this.isPegaCloud() );
    }
 
    /**
     * Returns the injected listener, so subscribe and unsubscribe use the same object.
     */
    private ConcurrentBrowserRequestorStateChangeListener getEventListener() {
        return mListener;
    }
    
    public  DistributedAtomicCounter getDistributedAtomicCounter()
    {
        // Looks up the counter by a fixed name and creates it with 0 if it is absent.
        return atomicCounterController.getOrCreateCounter("concurrentActiveRequestors", 0L);
    }

    boolean isPegaCloud()
    {
        return systemInfo.isPegaCloud();
    }

    boolean isMultiTenant()
    {
        return systemInfo.isMT();
    }
    
    
    public int getMaxActiveSessionsSettingValue() {
        return presenceSettings.getMaxActiveSessionsAllowed();
    }
    

   
    public long getSessionCount() {

        if (!mIsinitialized) {
            oLog.debug(SERVICE_IS_NOT_INITIALIZED);
            return 0;
        }

        // Reads the current value on every call; there is no local copy.
        return mSessionCounter.get();

    }

 /**
  * Check the incoming request may result in creating a session
  * If yes, then compare against total active sessions in the cluster 
  * and if total active request count has reached configured max sessions limit, then block the request
  * If it is within the configured limit, let it proceed
  * However, if the active requestor in the incoming request is already in the present context list then  don't block it
  * 
  */
    @Override
    public boolean shouldBlockRequestForStaticContent(String aRequestorId) {
        if (!mIsinitialized) {
            oLog.debug(SERVICE_IS_NOT_INITIALIZED);
            return false;
        }

        // The literal requestor id none never counts against the limit.
        if ("none".equals(aRequestorId)) {
            return false;
        }

        boolean shouldBlockRequest = false;
        boolean isActive = false;

        // A requestor that the session provider can still find is treated as active.
        IPRRequestor aRequestor = sessionProvider.retrieveRequestor(aRequestorId);
        if (aRequestor != null) {
            isActive = true;
        }
        long sessionCount = this.getSessionCount();

        // Case where we need to allow requests if the requestor id is an
        // existing one or page load from client using browser disconnect
        // But  do not allow requests in case of browser disconnect which happens as part of authentication time out
        if ((isActive) && !aRequestor.isBrowserDisconnected()
                && !aRequestor.getAuthentication().hasTimedOut()) {
            // A found requestor that is connected and not timed out already holds a counted
            // session, so it passes whatever the count is.
            shouldBlockRequest = false;
        } else if (isRequestorActiveAndrDisconnectedOrTimedOut(isActive, aRequestor) || !isActive)
        {

            // Every other case (an unknown requestor, a disconnected browser or a timed-out
            // authentication) is blocked once the count reaches the maximum: with a maximum of
            // 100, a count of 100 blocks and 99 passes.
            if (mMaxActiveSessions != -1 && sessionCount >= mMaxActiveSessions) {
                shouldBlockRequest = true;
            }

        }

        return shouldBlockRequest;
    }

    private boolean isRequestorActiveAndrDisconnectedOrTimedOut(boolean isActive, IPRRequestor aRequestor) {
        // True only for a found requestor whose browser is disconnected or whose authentication
        // has timed out.
        return ((isActive) && (aRequestor.isBrowserDisconnected() || aRequestor.getAuthentication()
                .hasTimedOut()));
    }

 /**
  *  Check for Max requestor session limit at present state and check against threshold, if activeSessionCount >= max session
  *  then consider as limit is reached, else NO   
  */
    @Override
    public boolean doesReachedMaxAllowedSessions()
    {
        if (!mIsinitialized)
        {
            oLog.debug(SERVICE_IS_NOT_INITIALIZED);
            return false;
        }

        boolean hasReachedLimit = false;
        long sessionCount = this.getSessionCount();
        // Reaching the maximum counts as the limit: with a maximum of 100, a count of 100 returns
        // true.
        if (mMaxActiveSessions != -1 && sessionCount >= mMaxActiveSessions)
        {
            oLog.debug("Current Distributed Active Reqeustor Session Count %s", String.valueOf(sessionCount) );
            hasReachedLimit = true;
            // The diagnostic presence query runs only when info logging is enabled.
            if( oLog.isInfoEnabled())
            {
               this.printPresenceInformationForDiagnosticPurpose();
            }
        }

        return hasReachedLimit;

    }

    public void printPresenceInformationForDiagnosticPurpose() 
    {

        boolean isMT = isMultiTenant();
        IPRThread thread = (IPRThread) ThreadContainer.get();
        // Skipped in multi-tenant mode and when no thread is bound to the current context.
        if (!isMT && thread!=null)
        {
            // query presence records whose operator ID is empty
            List<PresenceQueryClause> clauses = new ArrayList<PresenceQueryClause>();

            String query = "A";
            // The single clause is labelled A, which is also the whole query string, so the query
            // is just this clause.
            PresenceQueryClause clause1 = PresenceQueryClause.Builder.createEqualsClause('A', "Standard",PresenceStandardAttributes.OPERATOR_ID.getName(), "''", true);
            clauses.add(clause1);
            List<PresenceRecord> resultList = null;

            try
            {
                resultList = mPresenceService.queryPresence(query, clauses, "Standard");

            }
            catch (PresenceException e)
            {
                // A failed query is logged and leaves resultList null, so nothing is printed.
                oLog.warnForced("Failed to fetch presence information for query %s",query,e  );
            }

            if(null!= resultList)
            {
                this.iterateAndPrinttheInfo(resultList);
            }

        }

    }

    private void iterateAndPrinttheInfo(List<PresenceRecord> aResultList) 
    {
        for (PresenceRecord record : aResultList)
        {
            // Sessions come from the PresenceRecordInternal view of each record.
            List<PresenceRecord.Session> aSessionList = ((PresenceRecordInternal)record).getSessions();
            String operatorId = record.getOperatorId();
            
            oLog.info("Presence Record Diagnostic Info starts here for operatorID %s",operatorId );
            oLog.info("toString() of PresenceRecord %s ",record );
            if(null!=aSessionList )
            {
                for(PresenceRecord.Session aSession : aSessionList)
                {
                   oLog.info("SessionInfo %s",aSession );
                }
            }
            else
            {
                oLog.info("Empty Sessions encountered in presence record for operator ",record );
            }
            
            oLog.info("Presence Record Diagnostic Info ends here for operatorID %s",operatorId );
        }
    }

    @Override
    public long updateSessionCount(long aValue)
    {

        if(!mIsinitialized)
        {
            oLog.debug(SERVICE_IS_NOT_INITIALIZED);
            return 0;
        }
        
        // Adds the signed delta atomically and returns the new total: 5 plus -2 gives 3.
        long sessionCount = mSessionCounter.addAndGet(aValue);

        if(oLog.isDebugEnabled())
        {
            oLog.debug(new Exception(),"Browser active session count is added by [%s] and updated to [%s]", aValue, sessionCount);
        }

        // A negative total, such as 1 plus -3 giving -2, is reset to 0, but the method still
        // returns -2.
        if (sessionCount < 0)
        {
            if(oLog.isDebugEnabled())
            {
                oLog.debug(new Exception(),"Session counter cannot be in -ve values. [%s]. Resetting the counter to 0", sessionCount);
            }
            mSessionCounter.getAndSet((long) 0);
        }

        // Alerts only on increases that push the total past the maximum: with a maximum of 100,
        // 100 plus 1 gives 101 and alerts, while reaching exactly 100 does not.
        if (aValue > 0 && sessionCount > mMaxActiveSessions)
        {
             triggerAlert(sessionCount);
        }

        return sessionCount;
    }

    @Override
    public boolean isInitialized()
    {
        return mIsinitialized;
    }

    private String constructBlockedMessage() {

        StringBuilder strBlockedMessageBuilder = new StringBuilder();
        strBlockedMessageBuilder
                .append("You are unable to log on because the maximum number of user logins (").append(mMaxActiveSessions)
                .append(") has been reached. Please try again later.");
        return strBlockedMessageBuilder.toString();
    }

    @Override
    public String getBlockedMessage() {
        return mBlockedMessageContent;
    }

    private boolean shouldBlockRequest() {
          return presenceSettings.shouldBlockRequest();
    }
    
    @Override
    public void onExceedMaxSessions()throws MaximumSessionsReachedException  {
        
        // When the settings enable blocking, this alerts with the count the new session would make
        // and throws with the blocked message; otherwise it returns and the session goes ahead.
        if (shouldBlockRequest()) {
            this.triggerAlert(this.getSessionCount()+1);
            oLog.debug("Blocking session as max allowable active requestor count in the cluster has reached the limit ");
            throw new MaximumSessionsReachedException(this.getBlockedMessage());
        }
        
    }
    private void triggerAlert(long aSessionCount)
    {
        
        if(oLog.isDebugEnabled())
        {
            oLog.debug(new Exception(),"Maximum active sessions limit reached. Warning alert is generated");
        }
        
       
        // The alert carries the observed count and the configured maximum, and withoutRequestor
        // logs it with empty requestor details.
        AlertEvent alertEvent =  AlertEvent.newPerformanceAlert("PEGA0097", "Max allowable active requestor count in the cluster has reached the limit", aSessionCount, mMaxActiveSessions);
        AlertEvent.AlertLogEvent alertLogEvent = alertEvent.withoutRequestor("", "", "");
        alertLogEvent.log(oLog);

    }
}
