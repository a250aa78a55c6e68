package com.lanritec.platform.presence.sessionconcurrency.operator;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.StaleRequestorError;
import com.lanritec.belvarex.pub.presence.PresenceQueryClause;
import com.lanritec.belvarex.pub.presence.PresenceRecord;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.session.external.concurrent.ConcurrentSessionService;
import com.lanritec.belvarex.session.external.concurrent.ConcurrentSessionSettings;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.presence.PresenceServiceInternal;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;

/**
 * This class checks whether an operator has reached the maximum number of concurrent sessions.
 *
 */

public class ConcurrentSessionServiceImpl implements ConcurrentSessionService
{
	private static final String VERSION = ModuleVersion.register("$Id: ConcurrentSessionServiceImpl$");
    private static final LogHelper oLog = new LogHelper(ConcurrentSessionServiceImpl.class);

    private int mConcurrentSessionsAllowed;
    private PresenceServiceInternal mPresenceService;
    private ConcurrentSessionSettings mSettings;
    private PRSessionProviderForModules sessionProvider;

    /**
     * Replaces the settings given to the constructor, which changes the whitelist used by later
     * checks.
     */
    public void setSettings(ConcurrentSessionSettingsImpl settings) {
        this.mSettings = settings;
    }


    @Inject
    public ConcurrentSessionServiceImpl(PresenceServiceInternal aPresenceService, ConcurrentSessionSettings aSettings,
                                        PRSessionProviderForModules sessionProvider)
    {
        this.mPresenceService = aPresenceService;
        this.mSettings = aSettings;
        this.sessionProvider = sessionProvider;
    }

    /**
     * Reads the number of concurrent sessions allowed from the given page.
     */
    @Override
    public void initialize(ClipboardPage procesPage)
    {
        String concurrentSessions  = procesPage.getString("pxConcurrentSessions");

        mConcurrentSessionsAllowed = getCountOfConcurrentSessionsAllowed(concurrentSessions);

        oLog.infoForced("ConcurrentSession Service is initialized !!");

    }
    /**
     * Checks whether the operator owning the given requestor has reached the maximum number of active sessions.
     *
     * @param aRequestorId the requestor ID of the operator
     */
    @Override
    public boolean doesOperatorHavingRequestorHasMaximumActiveSessions(String aRequestorId)
    {
        if (StringUtils.isBlank(aRequestorId)) {
            throw new IllegalArgumentException("RequestorId is empty or null");
        }

        // Skipped checks report false, so a disabled presence service or quiesce state never
        // blocks a session.
        if (skipProcessing()) {
            return false;
        }

        Optional<PresenceRecord> presenceRecord = mPresenceService.activeSessionsForAnOperatorUsingRequestorId(aRequestorId);
        if (!presenceRecord.isPresent()) {
            return false;
        }

        // Reaching the limit counts as maximum, e.g. 2 active sessions with a limit of 2 gives
        // true.
        return getActiveSessionCount(presenceRecord.get(), aRequestorId) >= mConcurrentSessionsAllowed;
    }

    /**
     * Checks whether the operator has reached the maximum number of active sessions, based on presence data.
     *
     * @param aOperatorID  - Id of the Operator
     * @param  aCurrentRequestorID - requestor id correspond to the current session
     * @return true if the operator has reached the maximum number of active sessions, false otherwise
     */

    @Override
    public boolean doesOperatorHaveMaximumActiveSessions(String aOperatorID,String aCurrentRequestorID)
    {
            // Validation precedes skipProcessing, so a blank operator id throws even when checks
            // are skipped.
            validateInputs(aOperatorID);

        if (skipProcessing()) {
            return false;
        }

        if (isWhiteListedOperator(aOperatorID)) {
            return false;
        }

        Optional<PresenceRecord> presenceRecord = mPresenceService.activeSessionsForAnOperatorUsingOperatorId(aOperatorID);
        return presenceRecord
                .filter(record -> getActiveSessionCount(record, aCurrentRequestorID) >= mConcurrentSessionsAllowed)
                .isPresent();
    }

    private void validateInputs(String aOperatorID) {
        if (StringUtils.isBlank(aOperatorID)) {
            throw new IllegalArgumentException("OperatorID is empty or null");
        }

    }

    private List<PresenceQueryClause> formQueryClauseForOperator(String aOperatorID) {
        List<PresenceQueryClause> queryClauses = new ArrayList<>();
        // Add operator clause
        PresenceQueryClause operatorClause = PresenceQueryClause.Builder.createEqualsClause('A',
                "Standard", "operatorId", aOperatorID, false);
        queryClauses.add(operatorClause);
        return queryClauses;
    }

    /**
     * Unlimited sessions are stored as Integer.MAX_VALUE, which this check treats as no limit.
     */
    private boolean skipProcessing() {
        // bail if presence is not enabled
        if (!mPresenceService.isEnabled()) {
            oLog.warn("Maximum Concurrent Sessions is not supported as Operator Presence is not enabled");
            return true;
        }

        if (sessionProvider.isInQuiesceState()) {
            return true;
        }

        if (mConcurrentSessionsAllowed == Integer.MAX_VALUE) {
            oLog.debug("Skipping the check for maximum concurrent sessions for an operator as maximum concurrent sessions is set to unlimited");
            return true;
        }

        return false;
    }

    /**
     * Filters the record's session list in place, so the record passed in is modified; a null or
     * whitelisted record counts 0.
     */
    private int getActiveSessionCount(PresenceRecord aOperatorRecord,String aCurrentRequestorID ) {
        List<PresenceRecord.Session> sessions = new ArrayList<>();
        if(aOperatorRecord !=null && !isWhiteListedOperator(aOperatorRecord.getOperatorId())) {
            sessions = aOperatorRecord.getSessions();
            CollectionUtils.filter(sessions,new ActiveRequestorsPredicate(this,aCurrentRequestorID));
            oLog.debug("No.of active sessions in presence for operator %s is %s.", aOperatorRecord.getOperatorId(),sessions.size());
        }
        return sessions.size();
    }
	/**
	 * This method is used to check if the operator Id for which the authentication token is being requested is
	 * whitelisted.
	 *
	 * @param aOperatorId - Operator Id for which the authentication token is being requested.
	 * @return - true if the operator is whitelisted and false otherwise.
	 */
    private boolean isWhiteListedOperator(String aOperatorId){
        // Operator ids are matched ignoring case.
        for(String whiteListOperator : mSettings.getWhiteListedOperators()){
            if(aOperatorId.equalsIgnoreCase(whiteListOperator)){
                oLog.debug("Operator is whitelisted using dynamic system settings. OperatorId: %s",aOperatorId);
                return true;
            }
        }
        return false;

    }

    /**
     * This method is used to check if the requestor is still active
     *
     * @param aRequestorId - Requestor Id associated with the session.
     * @return - true for requestor active and false for requestor is not present
     */
    @Override
    public boolean isRequestorActive(String aRequestorId){

        if (StringUtils.isBlank(aRequestorId)) {
            throw new IllegalArgumentException("RequestorId is empty or null");
        }

        boolean status = false;
        IPRRequestor aRequestor = sessionProvider.retrieveRequestor(aRequestorId);

        if(aRequestor != null){
            status = true;
        }
        return status;
    }
    /**
     * This method is used for deriving the count of Concurrent Sessions allowed as configured.
     *
     * @return maxConcurrentSessionsAllowed - returns the integer value of concurrent sessions allowed
     */
    protected int getCountOfConcurrentSessionsAllowed(String aConcurrentSessions)
	{
	    int maxConcurrentSessionsAllowed;

	    // "none" means one session; blank, unparsable, zero or negative values all become
	    // unlimited.
	    if(!StringUtils.isBlank(aConcurrentSessions) && "none".equalsIgnoreCase(aConcurrentSessions)) {
	        maxConcurrentSessionsAllowed = 1;
	    }
	    else if("unlimited".equalsIgnoreCase(aConcurrentSessions)){
	        // Defaulting to integer max value to enable unlimited sessions
	        maxConcurrentSessionsAllowed = Integer.MAX_VALUE;
	    }
	    else {
            //parse it since we expect digits
		    try {
                maxConcurrentSessionsAllowed = Integer.parseInt(aConcurrentSessions);
            } catch (NumberFormatException aEx) {
                //Invalid value. Defaulting to unlimited.
                oLog.error("Invalid value given for pyConcurrentSessions: %s. So, allowing UNLIMITED sessions.", aConcurrentSessions);
                maxConcurrentSessionsAllowed = Integer.MAX_VALUE;
            }
		}

	    //In case the value is not positive, defaulting to unlimited sessions.
	    maxConcurrentSessionsAllowed = maxConcurrentSessionsAllowed > 0 ? maxConcurrentSessionsAllowed
                : Integer.MAX_VALUE ;

	    oLog.debug("Maximum Concurrent sessions allowed for an operator is: %s", String.valueOf(maxConcurrentSessionsAllowed));

		return maxConcurrentSessionsAllowed;
	}
	/**
	 * This method is used to check if the browser is disconnected from the server
	 *
	 * @param aRequestorId - Requestor Id associated with the session.
	 * @return boolean status - returns true when requestor is active and browser is disconnected
	 */
	@Override
	public boolean isBrowserDisconnected(String aRequestorId){

        // Unlike the other checks, skipProcessing runs before the blank-id check, so a blank id
        // returns false when skipped.
        if(skipProcessing()){
            return false;
        }
        if (StringUtils.isBlank(aRequestorId)) {
            throw new IllegalArgumentException("RequestorId is empty or null");
        }

        boolean status = false;
        IPRRequestor aRequestor = sessionProvider.retrieveRequestor(aRequestorId);
        try{
            if(aRequestor != null && aRequestor.getTypeName().equalsIgnoreCase("BROWSER") && aRequestor.isBrowserDisconnected()){
                status = true;
            }
        }catch (StaleRequestorError sre){
            oLog.trace("Requestor is stale ",sre);
        }
        return status;
    }
}
