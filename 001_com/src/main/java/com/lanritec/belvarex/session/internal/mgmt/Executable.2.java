package com.lanritec.belvarex.session.internal.mgmt;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.InstanceNameAPI;
import com.lanritec.belvarex.integration.engine.external.AlertsHelper;
import com.lanritec.belvarex.integration.engine.external.PRIntegrationEngineProvider;
import com.lanritec.belvarex.monitor.eventlogger.MapSerializer;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.monitor.external.runtime.ApplicationProfiler;
import com.lanritec.belvarex.monitor.external.tracer.TraceProfiler;
import com.lanritec.belvarex.monitor.external.tracer.TracerSession;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.SecurityAlertCode;
import com.lanritec.belvarex.priv.tracer.ActivityTraceInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.priv.usagevalidation.UsageDataExtractor;
import com.lanritec.belvarex.priv.usagevalidation.UsageDataRequestGenerator;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRAbandonProcessingException;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.pal.PAL;
import com.lanritec.belvarex.pub.runtime.ActivityTerminateException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.mgmt.util.URLAccessUtil;
import java.util.Map;
import java.util.Stack;

public class Executable implements IExecutable, MapSerializer, com.lanritec.platform.executionengine.runtime.Runtime {
    protected static final LogHelper oLog = new LogHelper(Executable.class);

    /**
     * static standard log handler for AuditRules output
     */
    protected static final LogHelper oLogAuditRules = new LogHelper("AuditRules");

	protected final Executable mCaller;

    protected final IPRThread mThread;
    protected TracerSession mTracer;

    protected final PRStackFrameImpl mFirstFrame;
    protected PRStackFrameImpl mTopOfStack;
    private String mActivityClassName = ""; //class name of rule who's rule-connect-xxx has been issued.
    private TraceProfiler mTraceProfile = null;
    private Stack mApplicationProfilerStack;

    protected ApplicationProfiler mProfiler;

    private String mActivityType = "";

    private boolean mTimingConnect = false;

    /**
     * Cached details of the activity step being traced.
     */
    private String mActivityStepDetails = "";

    private static final boolean gAuditLoggingAllowed;

    private AlertsHelper mConnectElapsed = null;

    /**
     * Privileges for which a Rule Security Mode warning has been logged.
     * Each key has the format <AccessGroup>:<PrivilegeName>
     */
    private static final Map<String, Boolean> RSMWarnedPrivileges;

    /**
     * Reading the flag also removes it from the parameter page, so only the first call for a
     * dispatched activity returns true and later calls return false.
     */
    private boolean isDispatchedActivity() {
        boolean isDispatchActivity = false;
        ParameterPage parmPage = getParameterPage();
        if (parmPage != null) {
            isDispatchActivity = parmPage.getAsBoolean("pyDispatchActivity");
            if (isDispatchActivity) {
                parmPage.remove("pyDispatchActivity");
            }
        }
        return isDispatchActivity;
    }

    /*
     * Checks the rule execution privileges for aRuleInUse.
     *
     * For rules from "Rule-HTML-Property" class, do not check privileges.
     *
     * @param aRuleInUse Rule in use
     */
    @Override
    public boolean hasImplicitPrivilege(RuleTraceInfo aRuleInUse) {
        String objClass = getObjClassName(aRuleInUse);
        String instanceName = getInstanceName(aRuleInUse, objClass);
        String appliesToClassName = getAppliesToClassName(aRuleInUse);
        String ruleSetName = aRuleInUse.getRuleSetName();
        String ruleSetVersion = aRuleInUse.getRuleSetVersion();

        return hasImplicitPrivilege(objClass, appliesToClassName, instanceName, ruleSetName, ruleSetVersion);
    }

    /*
     * Method to check if privilege check should take place for specified rule, then checks for rule execution privileges
     *
     */
    @Override
    public boolean hasImplicitPrivilege(String objClass, String appliesToClassName, String instanceName, String ruleSetName, String ruleSetVersion) {
        String ruleSecurityMode = getRuleSecurityMode();
        // The check is skipped when the mode is "Allow", compared without regard to case, and
        // always skipped for Rule-HTML-Property rules, which then run without any privilege
        // lookup.
        if (!RuleSecurityMode.ALLOW.toString().equalsIgnoreCase(ruleSecurityMode) && !"Rule-HTML-Property".equals(objClass)) {
            // Only "Warn" and "Deny" lead to a privilege lookup. Any other non-blank mode is
            // logged as invalid and execution is refused.
            if (RuleSecurityMode.WARN.toString().equalsIgnoreCase(ruleSecurityMode)
                    || RuleSecurityMode.DENY.toString().equalsIgnoreCase(ruleSecurityMode)) {
                // The implicit privilege name is "<class>:<INSTANCE NAME IN UPPER CASE>",
                // shortened by getImpPrivHash when it is longer than 64 characters.
                String implicitPrivName = createImplicitPrivilegeName(objClass, instanceName);
                String classSpecificPrivs = "";
                String[] privClass = { appliesToClassName };
                String[] privName = { implicitPrivName };
                // Both lookups are made against the applies-to class, first with the implicit name
                // and then with the class-specific name.
                boolean hasPrivilege = havePrivilege(privName, privClass);
                if (!hasPrivilege) {
                    // check for presence of Class-Specific Privilege (from Access Manager provider)
                    classSpecificPrivs = getAccessManagerProvider().getClassSpecificImplicitPrivilege(
                            objClass, appliesToClassName, instanceName);
                    // The class-specific name overwrites privName[0], so when neither lookup
                    // grants the privilege, the warn-once key below is built from the
                    // class-specific name and not from the implicit one.
                    privName[0] = classSpecificPrivs;
                    hasPrivilege = havePrivilege(privName, privClass);
                }
                if (hasPrivilege) {
                    return true;
                }
                if (RuleSecurityMode.WARN.toString().equalsIgnoreCase(ruleSecurityMode)) {
                    // In Warn mode execution is always allowed. The warning is written only once
                    // per access group and privilege for as long as the static map holds the
                    // entry, and that map is shared by every Executable.
                    if (!isPrivilegeLoggedForRuleSecurityMode(privName[0])) {
                        oLog.warnForced("RuleSecurityModeWarn:RuleExecutionPermitted\t" + instanceName + "\t"
                                + appliesToClassName + "\t" + classSpecificPrivs + "\t" + ruleSetName + "\t" + ruleSetVersion);
                        addEntryToWarnedPrivilegeListForRuleSecurityMode(privName[0]);
                    }
                    return true;
                }
                // In Deny mode the refusal is logged both as an error and as security alert
                // SECU0007 before false is returned.
                String msg = "RuleSecurityModeDeny:RuleExecutionDenied\t" + instanceName + "\t"
                        + appliesToClassName + "\t" + classSpecificPrivs + "\t" + ruleSetName + "\t" + ruleSetVersion;
                oLog.error(msg);
                oLog.alertSecurity(SecurityAlertCode.SECU0007, msg);
                return false;
            }
            oLog.error("Invalid Rule Security Mode");
            return false;
        }
        return true;
    }

    /**
     * Records a warned privilege so the same warning is not logged again for the current access group.
     */
    private void addEntryToWarnedPrivilegeListForRuleSecurityMode(String privilegeName) {
        if (oLog.isDebugEnabled()) {
            oLog.debug("Adding " + getCurrentAccessGroup() + ":" + privilegeName + " to visited privileges list for RuleSecurityMode");
        }
        // putIfAbsent keeps the first entry, so a repeated warning for the same key never replaces
        // it. The key has the form "<access group>:<privilege>".
        RSMWarnedPrivileges.putIfAbsent(getCurrentAccessGroup() + ":" + privilegeName, true);
    }

    private String getCurrentAccessGroup() {
        ClipboardPage accessGroupPage = findPage("AccessGroup");
        // Without an AccessGroup page the group is "", so the warn-once key becomes ":<privilege>"
        // and is shared by every requestor that has no access group page.
        return accessGroupPage == null ? "" : accessGroupPage.getString("pyAccessGroup");
    }

    private boolean isPrivilegeLoggedForRuleSecurityMode(String privilegeName) {
        return RSMWarnedPrivileges.getOrDefault(getCurrentAccessGroup() + ":" + privilegeName, false);
    }

    /* Resolves the class that the rule applies to.
     */
    private String getAppliesToClassName(RuleTraceInfo aRuleInUse) {
        String appliesToClassName = "";
        String handle = aRuleInUse.getInsKey();
        // The defined-on class is taken from the instance handle. The class map lookup below only
        // replaces it with the class definition's name.
        appliesToClassName = PREngineProvider.getData().getInstanceName().getDefinedOnClassFromHandle(handle);
        try {
            // Any failure of the class map lookup keeps the defined-on class taken from the
            // handle.
            appliesToClassName = PREngineProvider.getData().getClassMap().getDef(appliesToClassName).getName();
        } catch (Exception e) {
            // keep the defined-on class name from the handle
        }
        return appliesToClassName;
    }

    /* Resolves the class of the passed in Rule
     */
    private String getObjClassName(RuleTraceInfo aRuleInUse) {
        String handle = aRuleInUse.getInsKey();

        InstanceNameAPI in = PREngineProvider.getData().getInstanceName();
        // When the class definition cannot be found, the error is logged and the class group from
        // the handle is returned unchanged.
        String objClassName = in.getClassGroupFromHandle(handle);
        try {
            objClassName = PREngineProvider.getData().getClassMap().getDef(objClassName).getName();
        } catch (BadClassDefinitionException e) {
            oLog.error("Exception while getting privilge name : ", e);
        }
        return objClassName;
    }

    /* Method returns the instance name for the passed in Rule. Method assumes that the class for the rule is passed in
     *
     * @param objClass	- the class of the rule
     */
    private String getInstanceName(RuleTraceInfo aRuleInUse, String objClass) {
        String instanceName = null;
        String handle = aRuleInUse.getInsKey();
        InstanceNameAPI in = PREngineProvider.getData().getInstanceName();
        try {
            // substring(1) drops the first character of the instance id returned for the class.
            // instanceName stays null if the class definition is not found.
            instanceName = in.getInsIdFromInsName(objClass, in.getInsNameFromHandle(PREngineProvider.getData().getClassMap().
                    getDef(objClass), handle)).substring(1);
        } catch (BadClassDefinitionException e) {
            oLog.error("Exception while getting privilge name : ", e);
        }
        return instanceName;
    }

    /* Method creates the privilege name for the passed in objClass and instanceName. If the privilege name is longer than 64 characters,
     * 	its first 32 characters are followed by a digest of the entire name
     */
    private String createImplicitPrivilegeName(String objClass, String instanceName) {
        String privilegeName = objClass + ":" + instanceName.toUpperCase();
        return getImpPrivHash(privilegeName);
    }

    /*
     * Returns the privilege name that will be used for implicit privilege check during rule-execution.
     *
     * @param impPrivilege  The privilege that will be hashed
     */
    private String getImpPrivHash(String impPrivilege) {
        // The length test uses the trimmed name, but the substring and the digest use the
        // untrimmed one. For example, a 70-character name becomes its first 32 characters followed
        // by the digest of all 70, while a 64-character name is returned unchanged.
        if (impPrivilege != null && impPrivilege.trim().length() > 64) {
            return impPrivilege.substring(0, 32)
                    + PREngineProvider.getExec().getPRCryptoUtils().digestString(impPrivilege);
        } else {
            return impPrivilege;
        }
    }

    /*
     * Checks if any of privNames was granted to this Executable.
     *
     * @param privNames The privileges to look for
     * @param privClasses The privilege classes
     *
     * @return True if one of the privileges was granted
     */
    private boolean havePrivilege(String[] privNames, String[] privClasses /* never null */) {
        boolean hasPrivilege = false;

        // privNames and privClasses are read as parallel arrays, so privClasses must be at least
        // as long as privNames. The first privilege that is granted ends the search.
        if (privNames.length > 0) {
            IAuthorization authorization = (IAuthorization) mThread.getAuthorization();
            ClipboardPage primaryPage = getPrimaryPage();

            for (int iii = 0; iii < privNames.length; iii++) {
                if (authorization.havePrivilege(this, privNames[iii], privClasses[iii], primaryPage)) {
                    // we can stop now
                    hasPrivilege = true;
                    break;
                }
            }
        }

        return hasPrivilege;
    }

    /*
     * Get the value of the rule security mode for the Executable.
     *
     * The pyRuleSecurityMode of the AccessGroup page is used if available and not blank. Otherwise
     * the value of the authorization handle is used; if that is blank too, 'Allow' is returned.
     *
     * @return The current rule security mode.
     */
    @Override
    public String getRuleSecurityMode() {
        ClipboardPage agPage = findPage("AccessGroup");
        String ruleSecurityMode = null;
        // A missing AccessGroup page counts as a blank mode.
        ruleSecurityMode = (agPage != null) ? agPage.getString("pyRuleSecurityMode") : "";
        // The authorization handle is asked only when the page value is blank. If that is blank or
        // null too, "Allow" is returned, so this method never returns null or blank.
        ruleSecurityMode = StringUtils.isBlank(ruleSecurityMode) && getAuthorizationHandle() != null ? getAuthorizationHandle()
                .getRuleSecurityMode() : ruleSecurityMode;
        return (ruleSecurityMode != null && ruleSecurityMode.trim().length() > 0) ? ruleSecurityMode
                : RuleSecurityMode.ALLOW.toString();
    }

    /**
     * Get the value of the URL access mode for the PRExecutable
     *
     * @return the URL access mode for the PRExecutable
     */
    @Override
    public String getURLAccessMode() {
        return URLAccessUtil.getURLAccessMode(this);
    }

    /**
     * Get the service for extracting usage data
     *
     * @return UsageDataExtractor
     */
    @Override
    public UsageDataExtractor getUsageDataExtractor() {
        return PREngineProvider.getData().getUsageDataExtractor();
    }

    /**
     * Get the service for constructing queries for usage data
     *
     * @return UsageDataRequestGenerator
     */
    @Override
    public UsageDataRequestGenerator getUsageDataRequestGenerator() {
        return PREngineProvider.getData().getUsageDataRequestGenerator();
    }

    private void startPalForConnector(ActivityTraceInfo aRuleInUse) {
        String alertInsKey = mActivityClassName;
        String activityKeyName = aRuleInUse.getKeyName();
        // Both prefix and suffix are matched without regard to case. 13 is the length of
        // "RULE-CONNECT-" and 7 the length of " INVOKE". For a key shorter than 7 characters the
        // start offset is negative, and regionMatches then returns false.
        boolean isInvokeActivity = activityKeyName.regionMatches(true, 0, "RULE-CONNECT-", 0, 13)
                && activityKeyName.regionMatches(true, activityKeyName.length() - 7, " INVOKE", 0, 7);

        if (isInvokeActivity) {
            // Retrieve Connector key for alerts.
            ClipboardPage primaryPage = getPrimaryPage();
            // The connector's pzInsKey is used as the alert key when there is a primary page.
            // Otherwise the key stays mActivityClassName.
            if (primaryPage != null) {
                alertInsKey = primaryPage.getString("pzInsKey");
            }

            PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();

            // The alerts helper is created once per Executable and reused for later connector
            // calls. The alert is enabled by default and its threshold defaults to 1000 unless the
            // settings give other values.
            if (mConnectElapsed == null) {
                mConnectElapsed = ((PRIntegrationEngineProvider) PREngineProvider.getIntegrationEngine())
                        .ctorAlertsHelper("Total time for interaction", "PEGA0020",
                        psf.getConnectElapsed(), new PALDurationStatistic[] { psf.getConnectOutMapReqTime(),
                        psf.getConnectClientResponseElapsed(), psf.getConnectInMapReqTime() });
                mConnectElapsed.setEnabled(PREngineProvider.getExec().getSettings().getAsBoolean(
                        "alerts/connectors/totalRequestTime/enabled", true),
                        PREngineProvider.getExec().getSettings().getAsInt(
                                "alerts/connectors/totalRequestTime/threshold", 1000));
            }

            // The rule key and start wall time are reset on every invocation, because the reused
            // helper would otherwise report the previous call.
            mConnectElapsed.setRuleKey(alertInsKey);
            mConnectElapsed.setInitialWallTime(mThread);

            PAL pal = getPAL();
            pal.incrementConnectCount();
            pal.startTimingConnect();
            // This flag pairs the timing start with the stop in activityEpilog, so the stop runs
            // only after a start.
            mTimingConnect = true;

            // add elapsed time requestor breakdown to alert
            IPRRequestor req = (IPRRequestor) getRequestor();
            // The PAL snapshot taken at connector start is kept on the requestor so the
            // elapsed-time breakdown can be added to the alert.
            req.getMonRequestorState().setConnectPalSnap(((IPAL) pal).getLUStatistic());
        }
    }

    @Override
    public void activityEpilog(StringMap aLocalVars, ActivityTraceInfo aRuleInUse) {
        // The activity class name is cleared at the end of each activity so that a later connector
        // alert does not fall back on a stale key.
        mActivityClassName = "";

        // Stop rule-connect time.
        if (mTimingConnect) {
            PAL pal = getPAL();
            pal.stopTimingConnect();
            mTimingConnect = false;
            // A failure to raise the connector alert is logged and not rethrown, so the rest of
            // the epilog still runs.
            try {
                mConnectElapsed.alert(mThread, oLog);
            }
            catch (IllegalStateException e) {
                oLog.error(e.getMessage());
            }
        }

        // If we're tracing, make the call
        if (mTracer != null) {
            // Declare Collection rules are traced as a generic "Collection End" event and do not
            // use the trace profiler.
            if ("Rule-Declare-Collection".equalsIgnoreCase(aRuleInUse.getRuleType())) {
                logTraceEvent("Declare Collection", "Collection End", null, aRuleInUse, aRuleInUse.getInsKey(), null,
                        true, getPrimaryPage(), getParameterPage(), null);
            } else {
                mTraceProfile.stopActivity();
                mTracer.traceActivityEnd(this, aLocalVars, aRuleInUse, mTraceProfile);
            }
        }

        // If we're profiling, flush the application profiler
        if (mThread.getMonThreadState().getProfileThisThread()) {
            // The application profiler is flushed only for threads marked for profiling.
            PREngineProvider.getMon().flushApplicationProfiler(mThread);
        }

        // Audit output needs both the static permission and info level on the AuditRules log.
        if (gAuditLoggingAllowed && oLogAuditRules.isInfoEnabled()) {
            outputAuditMSG("Activity End", aRuleInUse.getActivityType(), aRuleInUse.getKeyName(),
                    aRuleInUse.getInsKey(), aRuleInUse.getRuleSetName(), aRuleInUse.getRuleSetVersion());
        }

        mActivityType = "";
    }

    @Override
    public void automationProlog(StringMap aLocalVars, ActivityTraceInfo aRuleInUse) {
        if (mTracer != null) {
            mTracer.traceAutomationInputs(this, aLocalVars, aRuleInUse, mTraceProfile);
        }
    }

    @Override
    public boolean hasJSONWebToken() {
        // The token counts as present only if psync_id is neither null nor blank.
        String token = getRequestor().getRequestorPage().getString("psync_id");
        return StringUtils.isNotBlank(token);
    }

    @Override
    public void automationEpilog(StringMap aLocalVars, ActivityTraceInfo aRuleInUse, ParameterPage paramPage) {
        if (mTracer != null) {
            mTracer.traceAutomationOutputs(this, aLocalVars, aRuleInUse, mTraceProfile, paramPage);
        }
    }

    @Override
    public void automationEpilog(StringMap aLocalVars, ActivityTraceInfo aRuleInUse) {
        // This overload passes a null parameter page to the tracer.
        automationEpilog(aLocalVars, aRuleInUse, null);
    }

    /**
     * Reacts to a purge pulse by disabling all entries of the assembly cache.
     */
    @Override
    public void reactToPurgePulse() {
        // "*" disables every entry in the assembly cache.
        PREngineProvider.getGen().getAssemblyCache().disableByName("*");
    }

    @Override
    public String getActivityStepDetails() {
        return mActivityStepDetails;
    }

    /**
     * Saves the current application profiler on a stack local to this Executable
     * and acquires a new profiler from the Monitor API.
     */
    private void prologUpdateApplicationProfiler() {
        // Nested when expressions and steps each push the current profiler, so the epilogs can
        // restore the outer one in order.
        if (mProfiler != null) {
            if (mApplicationProfilerStack == null) {
                mApplicationProfilerStack = new Stack();
            }
            mApplicationProfilerStack.add(mProfiler);
        }
        // A new profiler is acquired even when nothing was pushed, which is the case for the
        // outermost level.
        mProfiler = PREngineProvider.getMon().getApplicationProfilerFactory().acquire(this);
    }

    /**
     * Pops the previous profiler from the stack local to this Executable,
     * or clears the current profiler if the stack is empty.
     */
    private void epilogUpdateApplicationProfiler() {
        // An empty or never-created stack means this was the outermost level, so profiling ends
        // with a null profiler.
        if (mApplicationProfilerStack != null && mApplicationProfilerStack.size() > 0) {
            mProfiler = (ApplicationProfiler) mApplicationProfilerStack.pop();
        } else {
            mProfiler = null;
        }
    }

    /**
     * Stops processing if the requestor was abandoned, then starts tracing and profiling of a when expression.
     */
    @Override
    public void activityStepWhenExpressionProlog(RuleTraceInfo aRuleInUse, String aExpression) {
        // A requestor status of -1 stops processing with PRAbandonProcessingException before any
        // tracing or profiling starts.
        if (mThread.getRequestor().getRequestorStatus() == -1) {
            throw new PRAbandonProcessingException();
        }

        // If we're tracing, make the call
        if (mTracer != null) {
            // The trace profiler is created on first use. The epilog methods call it without a
            // null check and rely on this prolog having run while tracing.
            if (mTraceProfile == null) {
                mTraceProfile = PREngineProvider.getMon().ctorTraceProfiler();
            }
            mTraceProfile.startWhen();
            mTracer.traceActivityWhenExpressionBegin(this, aRuleInUse, aExpression);
        }
        // A profiler is pushed only for profiled threads. The matching epilogs pop only when
        // mProfiler is non-null.
        if (mThread.getMonThreadState().getProfileThisThread()) {
            prologUpdateApplicationProfiler();
        }
    }

    @Override
    public void activityStepEpilog(StringMap aLocalVars, ActivityTraceInfo aRuleInUse, String aStep,
                                   String aStepMethod, boolean attemptedStep) {
        if (mTracer != null) {
            // Declare Collection steps are logged as generic "Step End" events and do not stop the
            // trace profiler.
            if ("Rule-Declare-Collection".equalsIgnoreCase(aRuleInUse.getRuleType())) {
                logTraceEvent("Declare Collection", "Step End", null, aRuleInUse, aRuleInUse.getInsKey(), aStepMethod,
                        aStep, true, getPrimaryPage(), false, getParameterPage(), null);
            } else {
                mTraceProfile.stopStep();
                mTracer.traceActivityStepEnd(this, aLocalVars, aRuleInUse, aStep, aStepMethod, mTraceProfile,
                        attemptedStep);
            }
        }
        /* If the step was attempted to execute, we should report the step back to profiler for processing */
        if (attemptedStep && mProfiler != null) {
            mProfiler.reportStep(aRuleInUse.getInsKey(), aStep, aStepMethod);
            epilogUpdateApplicationProfiler();
        }

    }

    @Override
    public void activityStepSkipped(String aSkippedStepReason) {
        // Tracer supported
        if (mTracer != null) {
            mTracer.traceActivityStepSkip(aSkippedStepReason);
        }
    }

    @Override
    public boolean isLocalVariableCollectionEnabled() {
        return mTracer != null && mTracer.getSettings().isLocalVariableCollectionEnabled();
    }

    @Override
    public void activityStepWhenEpilog(RuleTraceInfo aRuleInUse, boolean aStatus, boolean aInlined) {
        if (mTracer != null) {
            mTraceProfile.stopWhen();
            mTracer.traceActivityWhenEnd(this, aRuleInUse, aStatus, mTraceProfile);
        }
        if (mProfiler != null) {
            mProfiler.reportWhen(aRuleInUse.getInsKey(), aStatus, aInlined);
            epilogUpdateApplicationProfiler();
        }
    }

    /**
     *
     * Detach this Executable from the Thread
     * For the initial executable of a multi-thread requestor, release the thread's locks
     * and the locks of the requestor's shared pages.
     */

    @Override
    public final void pop() {
        // Thread locks and requestor shared-page locks are released only when the initial
        // Executable of a multi-thread requestor is popped.
        if (mCaller == null && mThread != null && mThread.getRequestor().isMultiThreadRequestor()) {
            mFirstFrame.releaseThreadsLockAcqWithinStackFrame();
            mFirstFrame.releaseReqSharedPagesLocks();
        }

        // The first frame is always flushed and the stack top cleared, even when this Executable
        // is not the current context.
        mFirstFrame.flush();
        mTopOfStack = null;

        boolean logDetails = false;
        // A pop of an Executable that is not current is logged as fatal but not stopped. The
        // context is still set to the caller.
        if (mThread.retrieveContext() != this) {
            oLog.fatal("Usage error - popping Executable that is not current");
            logDetails = true;
        }

        // For the initial Executable mCaller is null, so the thread is left without a context.
        mThread.updateContext(mCaller);

        /*
         * Output log info since this may be in error
         */
        if (oLog.isDebugEnabled() || logDetails) {
            if (mCaller == null) {
                // The new Exception is passed to the log only to record the stack trace of the
                // caller that popped.
                oLog.infoForced(
                        "Popping initial executable for PRThread: " + mThread.getName() + " belonging to Requestor " +
                                mThread.getRequestor().getId(),
                        new Exception());
            } else if (mCaller != null) {
                oLog.infoForced(
                        "Popping executable for PRThread: " + mThread.getName() + " belonging to Requestor " +
                                mThread.getRequestor().getId(), new Exception());
            }
        }

    }

    @Override
    public void activityStepWhenExpressionEpilog(RuleTraceInfo aRuleInUse, String aExpression, boolean aStatus) {
        if (mTracer != null) {
            mTraceProfile.stopWhen();

            mTracer.traceActivityWhenExpressionEnd(this, aRuleInUse, aExpression, aStatus, mTraceProfile);
        }
        if (mProfiler != null) {
            mProfiler.reportWhen(aRuleInUse.getInsKey(), aStatus, true);
            epilogUpdateApplicationProfiler();
        }

    }

    /**
     * Tracing Exception handler for when exceptions requiring no change to the activity step
     *
     * @param aRuleInUse
     * @param step
     */
    @Override
    public void activityStepExceptionHandler(Throwable exception, StringMap aLocalVars,
                                             ActivityTraceInfo aRuleInUse, String step) {
        // ActivityTerminateException is not traced

        if (mTracer != null && !ActivityTerminateException.class.isInstance(exception)) {
            // ActivityTerminateException is excluded because it ends an activity on purpose and is
            // not traced as an error.
            mTracer.traceException(this, aLocalVars, exception, aRuleInUse, step);
        }

    }

    /**
     * Checks if the tracer settings allow an event type
     *
     * @param aEventType the event type
     * @param aRuleSet   the rule set of the event
     * @return boolean  true if the event is traceable, false otherwise
     */
    @Override
    public boolean isTraceEnabled(String aEventType, String aRuleSet) {
        boolean status = false;
        // If we're tracing, make the call
        if (mTracer != null) {
            // Without an active tracer no event is traceable.
            status = mTracer.isEventTraceable(aEventType, aRuleSet);
        }
        return status;
    }

    /**
     * Checks if the tracer settings allow an event type for the rule set of the rule in use
     *
     * @param aEventType the event type
     * @return boolean  true if the event is traceable
     */
    @Override
    public boolean isTraceEnabled(String aEventType, RuleTraceInfo aRuleInUse) {
        return isTraceEnabled(aEventType, aRuleInUse.getRuleSetName());
    }

    /**
     * Gets tracer settings for this executable.
     *
     * @return Map - trace settings, or null if not tracing
     */
    @Override
    public Map getTracerSettings() {
        if (mTracer != null) {
            // The tracer settings are returned as a map, or null when not tracing.
            return mTracer.getSettings().toMap();
        }
        return null;
    }

    /**
     * Gets the PAL of the thread of this executable
     *
     * @return PAL - associated with this thread
     */
    @Override
    public PAL getPAL() {
        return mThread.getPAL();
    }

    @Override
    public void logAlertTraceEvent(String aID, String aIDLabel, String aType, long aKPIValue, long aKPIThreshold,
                                   int aUniqueInteger, String aTimestamp, String aLine) {
        if (mTracer != null) {
            mTracer.logAlertTraceEvent(aID, aIDLabel, aType, aKPIValue, aKPIThreshold, aUniqueInteger, aTimestamp, aLine);
        }
    }

    /**
     * Shorter call for logTraceEvent that does not consider the passed primary page
     */
    @Override
    public void logTraceEvent(String aEventType, String aEventName, String aStatus, String aRuleSet,
                              String aClassInstanceName, String aStepMethodName, boolean aStackTrace,
                              ClipboardPage PrimaryPage, StringMap ParameterPage, StringMap OptionalProperties) {
        // This overload always passes false, so the tracer does not use the passed primary page.
        logTraceEvent(aEventType, aEventName, aStatus, aRuleSet, aClassInstanceName, aStepMethodName, aStackTrace, PrimaryPage, false, ParameterPage, OptionalProperties);
    }

    /**
     * Logs user event to the tracer, with a null thread id
     *
     * @param aEventType       the event type
     * @param aEventName       the event name
     * @param aStatus          the status
     * @param aRuleSet         the rule set
     * @param aClassInstanceName the class instance name
     * @param aStackTrace      whether a stack trace is added
     * @param PrimaryPage
     * @param aConsiderPassedPrimaryPage whether the passed primary page is used
     * @param ParameterPage    the parameters
     * @param OptionalProperties optional properties
     */
    @Override
    public void logTraceEvent(String aEventType, String aEventName, String aStatus, String aRuleSet,
                              String aClassInstanceName, String aStepMethodName, boolean aStackTrace,
                              ClipboardPage PrimaryPage, boolean aConsiderPassedPrimaryPage, StringMap ParameterPage, StringMap OptionalProperties) {
        if (mTracer != null) {
            // The thread id argument is always null for events logged here.
            mTracer.logTraceEvent(this, aEventType, aEventName, null, aStatus, aRuleSet, aClassInstanceName,
                    aStepMethodName, aStackTrace, PrimaryPage, aConsiderPassedPrimaryPage, ParameterPage,
                    OptionalProperties);

        }
    }

}
