/*
 * Runs one activity in the background on its own requestor, for an agent queue entry, a child
 * requestor started by a parent, or a plain batch request. The constructor keeps the results of
 * copy and copyValues rather than the caller's page objects. run() checks the stop flag and the
 * agent background status, then hands the task to PREnvironment.doWithRequestorLocked. The
 * four-argument run sets identity, access and rulesets on the current thread's requestor, installs
 * the extra pages, queues and runs the activity, then reports to the agent queue or drops the task
 * from the Agent map. completeTask afterwards copies a child's results onto the parent page and
 * releases every reference.
 */
package com.lanritec.belvarex.engine.context;

import com.lanritec.belvarex.authorization.Authorization;
import com.lanritec.belvarex.authorization.AuthorizationUtils;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.pal.LUStatistic;
import com.lanritec.belvarex.engine.pal.LUStatisticFactory;
import com.lanritec.belvarex.engine.pal.PALDuration;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.engine.tracer.TracerSessionRack;
import com.lanritec.belvarex.priv.LogContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.LegacyConfigurationException;
import com.lanritec.belvarex.pub.PRInterruptedException;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.context.PRAbandonProcessingException;
import com.lanritec.belvarex.pub.context.PRAuthentication;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.RulesetList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Handles batch activities and queue processing,
 * which both involve running in background.
 */
public class BatchRequestorTask implements Runnable, EngineRunnable {
    public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: BatchRequestorTask.java,v 1.29 2007/05/04 18:55:56 devuser Exp $");

    protected static final LogHelper oLog = new LogHelper(BatchRequestorTask.class);

    String mClassName = null;
    String mActivityName = null;
    ParameterPage mParameterPage = null;

    /**
     * Set only for child requestors: the page the caller passed in, which completeTask later
     * writes results back into.
     */
    ClipboardPage mParentPage = null;

    /**
     * Tied to a requestor running in it's own thread.
     */
    ClipboardPage mPrimaryPage = null;
    /**
     * Non-null marks an agent run; it supplies ruleset, access groups and tracing, and receives
     * the outcome through runEnd. completeTask nulls it.
     */
    AgentQueue mAgentTask = null;
    /**
     * Null until the four-argument run attaches the thread's requestor; preventStart and
     * hasFinished both test it.
     */
    public PRRequestorImpl mRequestor = null;
    String mRequestorType = null;
    /**
     * When set, the requestor is force-authenticated as this user before any other setup, and the
     * value is put in the log context.
     */
    String mUserID = null;


    String mParentRequestorID = null;

    /**
     * Copies of top-level pages given to the constructor; they are installed into the thread once
     * and the list is then cleared and nulled.
     */
    List mOtherPages;
    /**
     * Set by preventStart; run() returns at once when it is true.
     */
    boolean mPreventStart = false;
    /** Indicates this requestor was launched by a parent requestor and is part of the child requestor facility.
     */
    boolean mIsChildRequestor = false;
    /** Indicates this is launched from Agent process.
     */
    boolean mIsAgent = false;

    /**
     * The hash code as a decimal string, e.g. 12345 becomes "12345"; it is the key used to remove
     * a plain batch task from the Agent map.
     */
    final String mId = Integer.toString(this.hashCode());

    /*** Forbidden construction without parameters***/
    private BatchRequestorTask() {}
    
    /**
     * Copies results back to the parent page and releases the task's references.
     *
     */
    public void completeTask() {
        // mParentPage is set only for child requestors, so results are copied back only for those.
        if (mPrimaryPage != null && mParentPage != null) {
            // The primary page's embedded .pyObject replaces the parent's .pyObject in place, and
            // only when both pages have one.
            ClipboardPage tempPage = (ClipboardPage)mPrimaryPage.getObject(".pyObject");
            if (tempPage != null) {
                ClipboardPage tempPage2 = (ClipboardPage)mParentPage.getObject(".pyObject");
                if (tempPage2 != null) {
                    tempPage2.replace(tempPage, true);
                }
            }
            // The child's output page, if any, is attached to the parent page as pyOutputPage.
            tempPage = mPrimaryPage.getPage(".pyOutputPage");
            if (tempPage != null) {
                mParentPage.putPage("pyOutputPage", tempPage);
            }
        }
        // After this, hasFinished returns false again, because it reports false whenever no
        // requestor is held.
        mRequestor = null;
        if (mPrimaryPage != null) {
            // The working copy is cleared before being dropped so its contents are not kept.
            mPrimaryPage.clear();
        }
        mPrimaryPage = null;
        mParentPage = null;
        mAgentTask = null;
    }

    /**
            * Returns the Id.
            * @return String
            */
    public String getId() {

        return mId;
    }

    /**
            * Marks the task stopped.
            * @return boolean
            */
    public boolean preventStart() {
        // Once the four-argument run has attached a requestor the task is already running, so
        // stopping is refused.
        if (mRequestor != null) {
            return false;
        }
        mPreventStart = true;

        return true;
    }

    /**
     * Indicates if the task has been marked for stop
     *
     */
    public boolean isMarkedForStop() {
        return mPreventStart;
    }

    /**
     * Indicates if the task has finished
     *
     */
    public boolean hasFinished() {
        // Before a requestor is attached, or after completeTask, this reports false; otherwise it
        // reflects whether the requestor was destroyed.
        if (mRequestor == null) {
            return false;
        }
        return mRequestor.isDestroyed();
    }

    /**
            * Indicates if the task is an Agent.
            * @return boolean
            */
    boolean isAgent() {

        return mIsAgent;
    }

    /**
            * Constructs a new BatchRequestorTask object
            * @param aClassName
            * @param aActivityName
            * @param aParameterPage
            * @param aPrimaryPage
            * @param aOtherPages
            * @param aAgentTask
            * @param aRequestorType
            * @param aUserID
            * @param aParentRequestorID
            * @param aNotAChildRequestor
            */
    BatchRequestorTask(String aClassName, String aActivityName,
            ParameterPage aParameterPage, ClipboardPage aPrimaryPage, List aOtherPages,
            AgentQueue aAgentTask, String aRequestorType, String aUserID, String aParentRequestorID, boolean aNotAChildRequestor) {
        if (aPrimaryPage != null) {
            // The new Exception is passed only so the debug log records the call stack that
            // created the task.
            oLog.debug("new BatchRequestorTask: " + aClassName + "." + aActivityName + ": " + aPrimaryPage.getClass().getName(), new Exception());
        }

        mAgentTask = aAgentTask;
        mClassName = aClassName;
        mActivityName = aActivityName;
        // the parameter is the negation of the child flag
        mIsChildRequestor = ! aNotAChildRequestor;
        // Fixed at construction; it stays true even after completeTask nulls mAgentTask.
        mIsAgent = (mAgentTask != null);

        if (aPrimaryPage != null) {
            // The task works on a copy; the original page is kept only for child requestors, as
            // the parent page.
            mPrimaryPage = aPrimaryPage.copy(false, true);
            if (mIsChildRequestor) {
                mParentPage = aPrimaryPage;
                ClipboardPage objPage = (ClipboardPage)aPrimaryPage.getObject(".pyObject");
                if (objPage != null) {
                    // The copied .pyObject is removed and replaced by a page rebuilt from the
                    // original's stream form, so the child gets its own instance.
                    mPrimaryPage.remove(".pyObject");
                    try {
                        byte [] pageStream = ((ClipboardPageAPI)objPage).getStreamForm();
                        objPage = ClipboardPageFactory.acquireAndAdopt(pageStream);
                        mPrimaryPage.putObject("" + ".pyObject", objPage);
                    } catch (InvalidStreamError ise) {
                        // A bad stream aborts construction with a PRRuntimeException naming the
                        // activity and parent requestor.
                        String message = "Error initializing child requestor with activity " + aClassName + "." + aActivityName + " for parent " + aParentRequestorID + ": Invalid stream";
                        oLog.error(message);
                        throw new PRRuntimeException(message, ise);
                    }
                }
            }
        }
        // A null parameter page stays null; the four-argument run then refuses to execute unless
        // the agent access-group branch is taken.
        mParameterPage = (aParameterPage == null) ? null : aParameterPage.copyValues();

        if (aOtherPages != null) {
            mOtherPages = new ArrayList();
            Iterator otherPagesIter = aOtherPages.iterator();
            while (otherPagesIter.hasNext()) {
                Object maybePage = otherPagesIter.next();
                // Every element must be a top-level ClipboardPageAPI; the first element that fails
                // aborts construction with InvalidParameterException.
                if (!(maybePage instanceof ClipboardPageAPI)) {
                    throw new InvalidParameterException("Elements of aOtherPages must be internal implementation of ClipboardPage");
                }
                ClipboardPageAPI page = (ClipboardPageAPI)maybePage;
                if (page.getTopLevelPage() != page) {
                    throw new InvalidParameterException("Page " + page.getReference() + " passed to BatchRequestorTask() is not top level page");
                }
                mOtherPages.add(page.copy());
            }
        }
        mUserID = aUserID;
        mParentRequestorID = aParentRequestorID;

        // A null requestor type defaults to BATCH.
        if (aRequestorType == null) {
            mRequestorType = "BATCH";
        } else {
            mRequestorType = aRequestorType;
        }
    }

    /**
     * Interface Runnable method, for running in a thread.
     *
     */
    public void run() {
        // A stopped task only logs a warning and returns; no runEnd is sent on this path.
        if (mPreventStart) {
            if (oLog.isWarnEnabled()) {
                oLog.warn("Batch activity \"" + mClassName + "." + mActivityName + " prevented from starting.");
            }
            return;
        }

        // Agents are skipped while background processing status is not good.
        if (mAgentTask != null && ! Agent.getBackgroundProcessingStatus().isStatusGood()) {
            oLog.debug("Not executing agents at this time -- timeout not yet expired.");
            mAgentTask.runEnd(null, false);
            return;
        }

        try {
            // Passes zero for the cancel flag and the timeout, and passes this task both as the
            // interface to run and as the last argument.
            PREnvironment.doWithRequestorLocked(mRequestorType,  // aRequestorType
                    0,  // aCancelWaitingActivitiesFlag
                    0L, // aTimeoutMilliSecs
                    this, // aInterfaceToRun (this class)
                    null, // aData1
                    null, // aInput
                    null, // aInfo,
                    this);
        } catch (RuntimeException ex) {
            // Plain batch and child runs rethrow; agent runs report the exception to their queue
            // with the access flag set to true.
            if (mAgentTask == null) {
                throw ex;
            }
            mAgentTask.runEnd(ex, true);
        }
    }

    /**
     * Ignores its arguments and returns null whenever it returns normally; interruptions end up
     * caught and logged below instead of propagating.
     */
    public Object  run(Object aBase1, Object aBase2, Object[] aInput, Map aInfo)
    {
        // the catch block below sets this to the problem, i.e. the exception.
        Throwable theProblem = null;
        // Becomes true only when setting the agent access groups fails; it is passed to runEnd and
        // stops the activity from running.
        boolean isAccessProblem = false;
        try {
            // The requestor comes from the current thread; assigning mRequestor here makes
            // preventStart return false from now on.
            PRThreadImpl theThread = (PRThreadImpl) ThreadContainer.get();
            mRequestor = (PRRequestorImpl)theThread.getRequestor();
            LogContext.put("RequestorId", mRequestor.getId());
            // A child requestor is flagged, given a fixed placeholder client address, and linked
            // to its parent's ID.
            if (mIsChildRequestor) {
                mRequestor.setIsChildRequestor(true);
                mRequestor.setClientIPAddress("(Child Requestor)");
                mRequestor.setParentRequestorID(mParentRequestorID);
            }
            if (mUserID != null) {
                mRequestor.getAuthentication().forceAuthentication(mUserID);
            }

            try {
                if (mUserID != null) {
                    LogContext.put("userid", mUserID);
                }
                if (oLog.isDebugEnabled()) {
                    oLog.debug("Batch activity \"" + mClassName + "." + mActivityName + "\" executing.");
                }
                mRequestor.setDeleteTimeout(0);
                mRequestor.setLastInputForDiagnostic(mClassName + '.' + mActivityName);

                PALImpl palData = (PALImpl)theThread.getPAL();
                PALDuration palRequestTime = (PALDuration)palData.getStatVal(PALStatistic.oTotalRequestTime);

                // Release any previous stats snap-shot
                LUStatistic luStat = mRequestor.getPalSnap();
                // Any earlier statistics snapshot is released before the requestor is given a new
                // one.
                if(luStat != null)
                {
                    LUStatisticFactory.release(mRequestor.getPalSnap());
                }

                // set a new stats snap-shot
                mRequestor.setPalSnap(palData.getLUStatistic());
                // Timing starts here and the finally below stops it on every exit, including the
                // early returns.
                palRequestTime.startTiming();
                try {
                    // If we're an agent, we have to set the access group and ruleset.
                    if (mAgentTask != null) {
                        String rs = mAgentTask.getRuleSetName();
                        String rowNum = mAgentTask.getQueueNumber();
                        ArrayList alTemp = new ArrayList();
                        alTemp.add(rs);
                        // The queue's single ruleset is added to the requestor's ruleset list at
                        // position 0.
                        mRequestor.getAuthorization().alterRuleSetList(0, alTemp);
                        // If tracing was requested, wait up to a minute for a Tracer connection;
                        // once it is connected, give it 15 more seconds.
                        if (mAgentTask.mDoTrace) {
                            mRequestor.setLastInputForDiagnostic(rs + " #" + rowNum + ": Waiting up to 60 seconds for Tracer connection");
                            // Polls once per second for up to 60 checks; when tracing is seen it
                            // sleeps 15 seconds and stops polling. If the tracer connects during
                            // the fourth sleep it is seen at the fifth check, giving about 4 plus
                            // 15 seconds of waiting.
                            for (int i = 0; i < 60; i++) {
                                if (TracerSessionRack.isTracing(mRequestor.getId())) {
                                    Thread.sleep(15000);
                                    break;
                                } else {
                                    Thread.sleep(1000);
                                }
                            }
                            // Clearing the flag means a later run of the same queue entry does not
                            // wait again.
                            mAgentTask.mDoTrace = false;
                        }
                    }
                    // Only agents with a non-empty default access group take this branch; other
                    // agents and all non-agent runs get credentials from the parameter page in the
                    // else branch.
                    if (mAgentTask != null && mAgentTask.getDefaultAccessGroup().length() > 0) {
                        mRequestor.createPage("Code-Security", "LoginError"); // clear error messages
                        try {
                            mRequestor.getAuthorization().setAvailableAccessGroups(mRequestor.getOrCreateThread("STANDARD"),
                                    mAgentTask.getAccessGroups(), mAgentTask.getDefaultAccessGroup());
                        }
                        // processing legacy access group definition.
                        catch (LegacyConfigurationException lcEx) {
                            Authorization auth = mRequestor.getAuthorization();
                            // If the session is not yet legacy, its rulesets and roles are
                            // captured before convertToLegacy and reapplied at position 4
                            // afterwards; an invalid locale becomes a PRSecurityException.
                            if (!auth.isLegacySession()) {
                                RulesetList rslCopy = auth.getRuleSets();
                                List lstRoles = auth.getRoles();
                                try {
                                    auth.convertToLegacy();
                                    List lstRuleSets = new ArrayList();
                                    // add properly formatted ruleset versions to list
                                    for (int i = 0; i < rslCopy.sizeUnlocalized(); i++) {
                                        lstRuleSets.add(rslCopy.getUnlocalized(i).toString());
                                    }
                                    auth.alterRuleSetList(4, lstRuleSets);
                                    auth.alterRoleList(4, lstRoles);
                                } catch (InvalidLocaleException ilEx) {
                                    throw new PRSecurityException("Invalid locale encountered while applying legacy Agent AccessGroup definition");
                                }
                            }
                            // The legacy default access group is then applied to the STANDARD
                            // thread. Anything thrown inside this catch block escapes the sibling
                            // Throwable catch and goes to the outer handler.
                            AuthorizationUtils.applyLegacyAccessGroup(mRequestor.getThread("STANDARD"),
                                    auth, mAgentTask.getDefaultAccessGroup(), true);
                        } catch (Throwable thr) {
                            // Any other failure from setting access groups is flagged as an access
                            // problem and stored, not thrown. The reason is the login error when
                            // there is one, otherwise a default text.
                            isAccessProblem = true;
                            String reason = "possibly out of memory";
                            String loginError = mRequestor.getAuthentication().getLoginError();
                            if (loginError != null) {
                                reason = loginError;
                            }
                            String message = "Problems encountered when setting the access group for the queue activity:  " + reason;
                            if (oLog.isDebugEnabled()) {
                                oLog.debug(message);
                            }
                            theProblem = new PRSecurityException(message, thr);
                        }
                        ClipboardPage theRequestorPage = mRequestor.getRequestorPage();
                        theRequestorPage.putString("pyUserIdentifier", "System");
                        theRequestorPage.putString("pxUserIdentifier", "System");
                        // The agent runs under the System identity with a name such as
                        // "Agent(MyClass.MyActivity)", set even when access setup failed.
                        String agentName = "Agent(" + mClassName + "." + mActivityName + ")";
                        theRequestorPage.putString("pyUserName", agentName);
                        theRequestorPage.putString("pxUserName", agentName);
                        if (isAccessProblem) {
                            // Returning here skips the activity; the outer finally still reports
                            // theProblem with the access flag true.
                            return (null);
                        }
                    } else {
                        String userName;
                        String pw;
                        // Without a parameter page nothing runs and no problem is recorded, so an
                        // agent queue gets runEnd(null, false).
                        if (mParameterPage == null) {
                            oLog.error("Batch activity " + mActivityName + " will not be executed, parameter page with credentials is missing");
                            return (null);
                        }
                        userName = mParameterPage.getString("pzUserName");
                        pw = mParameterPage.getString("pzPassword");

                        // No password: a blank or missing user name runs as System with an
                        // agent-style name and an optional non-empty pzRulesetList at position 0;
                        // otherwise the named user is authenticated without a password.
                        if (pw == null) {
                            ClipboardPage theRequestorPage = mRequestor.getRequestorPage();
                            if (userName == null || userName.trim().equals("")) {
                                theRequestorPage.putString("pyUserIdentifier", "System");
                                theRequestorPage.putString("pxUserIdentifier", "System");
                                String agentName = "Agent(" + mClassName + "." + mActivityName + ")";
                                theRequestorPage.putString("pyUserName", agentName);
                                theRequestorPage.putString("pxUserName", agentName);

                                List rsl = (List)mParameterPage.getObject("pzRulesetList");
                                if (rsl != null && rsl.size() > 0) {
                                    mRequestor.getAuthorization().alterRuleSetList(0, rsl);
                                }
                            } else {
                                mRequestor.getAuthentication().forceAuthentication(userName);
                            }
                        } else {
                            // With a password, normal authentication is required; on failure the
                            // run is logged and skipped.
                            mRequestor.getAuthentication().performAuthentication(userName, pw);
                            if (!mRequestor.getAuthentication().isAuthenticated()) {
                                oLog.error("Batch activity " + mActivityName + " will not be executed, failed authentication");
                                return (null);
                            }
                        }
                    }
                    // An empty activity name is logged and nothing is queued; the run still ends
                    // without a recorded problem.
                    if (mActivityName.length() == 0) {
                        oLog.error("Batch requestor has a blank activity name, execution ignored");
                    } else {
                        if (mOtherPages != null) {
                            Iterator otherPagesIter = mOtherPages.iterator();
                            while (otherPagesIter.hasNext()) {
                                ClipboardPage origPage = (ClipboardPage)otherPagesIter.next();
                                // Each stored page replaces the contents of a new thread page with
                                // the same name.
                                ClipboardPage threadPage = theThread.createPage("", origPage.getName());
                                threadPage.replace(origPage);
                            }
                            // Clearing and nulling the list ensures the pages are installed into
                            // the thread at most once.
                            mOtherPages.clear();
                            mOtherPages = null;
                        }
                        // The activity is queued at position 0 with the primary and parameter
                        // pages, and runActivities below executes it.
                        theThread.appendActivity(0,
                                mClassName,
                                mActivityName,
                                mPrimaryPage,
                                mParameterPage);

                        if (oLog.isDebugEnabled()) {
                            oLog.debug("Batch activity ready to execute: " + mClassName + '.' + mActivityName);
                        }
                        RulesetList rsList = mRequestor.getAuthorization().getRuleSets();
                        if (oLog.isDebugEnabled()) {
                            oLog.debug("Using rulesets: " + rsList.toString());
                        }
                        try {
                            // start a new PAL interaction and record its number in the log context
                            LogContext.put("InteractionNumber", Integer.toString(((PALImpl)theThread.getPAL()).newInteraction()));

                            // run the activities
                            theThread.runActivities();
                        } catch (PRAbandonProcessingException abEx) {
                            // Abandoning processing is only warned about and counts as normal
                            // completion, so theProblem stays null.
                            if (oLog.isWarnEnabled()) {
                                oLog.warn("The Requestor " + mRequestor.getId()
                                        + " terminated early due to a AbandonProcessingException");
                            }
                        }
                    }
                } finally {
                    palRequestTime.stopTiming();
                }

                return (null);

            } catch (PRInterruptedException ie) {
                if (oLog.isWarnEnabled()) {
                    oLog.warn("Batch activity \"" + mClassName + "." + mActivityName + " was interrupted.", ie);
                }
                // The rethrown interruption passes through the finally below and is then logged by
                // the outer catch, so it never leaves this method.
                throw ie;
            } catch (Throwable oneProblem) {
                boolean logError = true;

                // Any other failure is kept for runEnd, and is logged unless it is a
                // PRRuntimeError caused by OutOfMemoryError.
                theProblem = oneProblem;
                if (theProblem instanceof PRRuntimeError) {
                    Throwable cause = ((PRRuntimeError)theProblem).getCause();
                    if (cause instanceof OutOfMemoryError) {
                        logError = false;
                    }
                }
                if (logError) {
                    oLog.error("Batch activity \"" + mClassName + '.' + mActivityName + "\" threw:", oneProblem);
                }

            } finally {
                if (mIsAgent) {
                    PRAuthentication auth = ((PRRequestorImpl)theThread.getRequestor()).getAuthentication(false);
                    // An agent whose requestor ends without authentication gets a TERMINATED usage
                    // snapshot labelled from its ruleset, queue number, activity class and
                    // activity name.
                    if (auth == null || !auth.isAuthenticated())
                    {
                        String procLabel = StringUtils.concat(0, mAgentTask.getRuleSetName(), ":", mAgentTask.getQueueNumber(), ":", mAgentTask.getActivityClass(), ".", mAgentTask.getActivityName());
                        ((PRRequestorImpl)theThread.getRequestor()).takeUsageSnapshot("TERMINATED", procLabel);
                    }
                }

                // report the outcome back to the agent queue
                if (mAgentTask != null) {
                    if (oLog.isDebugEnabled()) {
                        oLog.debug("run(): " + mClassName + "." + mActivityName + "; ending run.");
                    }
                    // Runs once per execution; theProblem is null after a successful run.
                    mAgentTask.runEnd(theProblem, isAccessProblem);
                }

                // no longer need this reference in Agent singleton
                if (!mIsAgent && !mIsChildRequestor) {
                    oLog.info("Removing batch requestor task from map: " + getId());
                    Agent.getInstance().removeBatchRequestorTask(getId());
                }
                // These log keys are removed so later work on this thread does not inherit them.
                LogContext.remove("userid");
                LogContext.remove("RequestorId");
                LogContext.remove("InteractionNumber");
            }
        } catch (PRInterruptedException ie) {
            // An interruption ends here as an error log line and the method returns null.
            oLog.error(ie.toString());
        }
        return (null);
    }

}
