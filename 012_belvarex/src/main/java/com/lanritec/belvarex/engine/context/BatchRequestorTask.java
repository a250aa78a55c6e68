/*
 * Runs one activity on its own batch requestor, either for an agent queue, as a child of another
 * requestor, or as a standalone batch job. The constructor snapshots the caller's pages by copy,
 * so later changes by the caller don't reach the task. run() then obtains a locked requestor
 * through PREnvironment.doWithRequestorLocked, and the four-argument run does the work on the
 * requestor found in the current thread: it sets identity and access, transfers pages, appends the
 * activity and runs it. mRequestor is the shared state: it stays null until work starts, which is
 * what preventStart and hasFinished test, and completeTask clears it after copying child results
 * back to the parent page.
 */
package com.lanritec.belvarex.engine.context;

import com.lanritec.belvarex.authorization.Authorization;
import com.lanritec.belvarex.authorization.AuthorizationUtils;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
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
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.util.RulesetList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements Runnable, so it can be handed to a thread or executor, and EngineRunnable, whose
 * four-argument run is where the activity actually executes.
 */
public class BatchRequestorTask
        implements Runnable, EngineRunnable {
    public static final String COPYRIGHT;

    private BatchRequestorTask() {
        mClassName = null;
        mActivityName = null;
        mParameterPage = null;
        mParentPage = null;
        mPrimaryPage = null;
        mAgentTask = null;
        mRequestor = null;
        mRequestorType = null;
        mUserID = null;
        mParentRequestorID = null;
        mOtherPages = null;
        mPreventStart = false;
        mIsChildRequestor = false;
        mIsAgent = false;
        // This class does not override hashCode, so the id is the identity hash written in
        // decimal; such hashes are not guaranteed distinct between live instances.
        mId = Integer.toString(hashCode());
    }

    /**
     * For a child requestor (the only case where mParentPage is set) this writes the child's
     * .pyObject into the parent's with replace and attaches the child's pyOutputPage to the
     * parent. It then clears the child's primary page and drops the requestor, page and queue
     * references. Afterwards hasFinished reports false again because mRequestor is null, and a
     * second call only re-nulls fields.
     */
    public void completeTask() {
        if (mPrimaryPage != null && mParentPage != null) {
            ClipboardPage objectPage = (ClipboardPage) mPrimaryPage.getObject(".pyObject");
            if (objectPage != null) {
                ClipboardPage parentObjectPage = (ClipboardPage) mParentPage.getObject(".pyObject");
                if (parentObjectPage != null) {
                    parentObjectPage.replace(objectPage, true);
                }
            }
            ClipboardPage outputPage = mPrimaryPage.getPage(".pyOutputPage");
            if (outputPage != null) {
                mParentPage.putPage("pyOutputPage", outputPage);
            }
        }
        mRequestor = null;
        if (mPrimaryPage != null) {
            mPrimaryPage.clear();
        }
        mPrimaryPage = null;
        mParentPage = null;
        mAgentTask = null;
    }

    public String getId() {
        return mId;
    }

    /**
     * Succeeds only while no requestor has been bound by the four-argument run; once mRequestor is
     * set the task is already executing and false is returned. The mark is never cleared, so a
     * task stopped this way returns at the top of run() every time.
     */
    public boolean preventStart() {
        if (mRequestor != null) {
            return false;
        } else {
            mPreventStart = true;
            return true;
        }
    }

    public boolean isMarkedForStop() {
        return mPreventStart;
    }

    /**
     * False both before a requestor is bound and after completeTask has nulled it; in between it
     * reflects whether the requestor has been destroyed.
     */
    public boolean hasFinished() {
        if (mRequestor == null) {
            return false;
        } else {
            return mRequestor.isDestroyed();
        }
    }

    boolean isAgent() {
        return mIsAgent;
    }

    /**
     * aNotAChildRequestor is inverted into mIsChildRequestor, so passing false makes a child whose
     * results completeTask copies back into aPrimaryPage. A non-null aAgentTask marks the task as
     * an agent, and a null aRequestorType defaults to BATCH.
     */
    BatchRequestorTask(String aClassName, String aActivityName, ParameterPage aParameterPage, ClipboardPage aPrimaryPage, List aOtherPages, AgentQueue aAgentTask, String aRequestorType, String aUserID, String aParentRequestorID, boolean aNotAChildRequestor) {
        mClassName = null;
        mActivityName = null;
        mParameterPage = null;
        mParentPage = null;
        mPrimaryPage = null;
        mAgentTask = null;
        mRequestor = null;
        mRequestorType = null;
        mUserID = null;
        mParentRequestorID = null;
        mOtherPages = null;
        mPreventStart = false;
        mIsChildRequestor = false;
        mIsAgent = false;
        mId = Integer.toString(hashCode());
        // The new Exception is passed only so the debug entry carries the stack of whoever created
        // the task.
        if (aPrimaryPage != null) oLog.debug("new BatchRequestorTask: " + aClassName + "." + aActivityName + ": " + aPrimaryPage.getClass().getName(), new Exception());
        mAgentTask = aAgentTask;
        mClassName = aClassName;
        mActivityName = aActivityName;
        mIsChildRequestor = !aNotAChildRequestor;
        mIsAgent = mAgentTask != null;
        if (aPrimaryPage != null) {
            // The task always works on a copy, so the caller's primary page is untouched while the
            // activity runs.
            mPrimaryPage = aPrimaryPage.copy(false, true);
            if (mIsChildRequestor) {
                // A child keeps the caller's original page as its parent; completeTask writes
                // results into it.
                mParentPage = aPrimaryPage;
                ClipboardPage parentObjectPage = (ClipboardPage) aPrimaryPage.getObject(".pyObject");
                if (parentObjectPage != null) {
                    // The copied .pyObject is swapped for one rebuilt from the parent's stream
                    // form, giving the child a separate instance built from the parent's bytes.
                    mPrimaryPage.remove(".pyObject");
                    try {
                        byte abParentObjectPageData[] = ((ClipboardPageAPI) parentObjectPage).getStreamForm();
                        ClipboardPage newObjectPage = ClipboardPageFactory.acquireAndAdopt(abParentObjectPageData);
                        mPrimaryPage.putObject(".pyObject", newObjectPage);
                    } catch (InvalidStreamError ise) {
                        // A stream that cannot be read fails construction, so no task exists for a
                        // child whose object page could not be reproduced.
                        String message = "Error initializing child requestor with activity " + aClassName + "." + aActivityName + " for parent " + aParentRequestorID + ": Invalid stream";
                        oLog.error(message);
                        throw new PRRuntimeException(message, ise);
                    }
                }
            }
        }
        // Parameters are snapshotted with copyValues; a null page stays null, and the
        // four-argument run then refuses any run that needs credentials from it.
        mParameterPage = aParameterPage != null ? aParameterPage.copyValues() : null;
        // A null list leaves mOtherPages null, while an empty list gives an empty one. Each
        // element must be an internal ClipboardPageAPI that is its own top-level page, otherwise
        // InvalidParameterException ends construction; accepted pages are stored as copies.
        if (aOtherPages != null) {
            mOtherPages = new ArrayList();
            for (Iterator otherPagesIter = aOtherPages.iterator(); otherPagesIter.hasNext(); ) {
                Object maybePage = otherPagesIter.next();
                if (!(maybePage instanceof ClipboardPageAPI)) throw new InvalidParameterException("Elements of aOtherPages must be internal implementation of ClipboardPage");
                ClipboardPageAPI page = (ClipboardPageAPI) maybePage;
                if (page.getTopLevelPage() != page) throw new InvalidParameterException("Page " + page.getReference() + " passed to BatchRequestorTask() is not top level page");
                mOtherPages.add(page.copy());
            }

        }
        mUserID = aUserID;
        mParentRequestorID = aParentRequestorID;
        if (aRequestorType == null) mRequestorType = "BATCH"; else mRequestorType = aRequestorType;
    }

    /**
     * Returns early, with a warning, if preventStart marked the task. Agent tasks also stop when
     * background processing status is not good, telling the queue through runEnd that the run
     * ended without a problem. Otherwise the work runs under a locked requestor of mRequestorType;
     * a RuntimeException from it is rethrown for plain batch tasks but reported to the agent queue
     * as a problem.
     */
    public void run() {
        if (mPreventStart) {
            if (oLog.isWarnEnabled()) oLog.warn("Batch activity \"" + mClassName + "." + mActivityName + " prevented from starting.");
            return;
        }
        if (mAgentTask != null && !Agent.getBackgroundProcessingStatus().isStatusGood()) {
            oLog.debug("Not executing agents at this time -- timeout not yet expired.");
            mAgentTask.runEnd(null, false);
            return;
        }
        try {
            PREnvironment.doWithRequestorLocked(mRequestorType, 0, 0L, this, null, null, null, this);
        } catch (RuntimeException ex) {
            if (mAgentTask == null) {
                throw ex;
            } else {
                mAgentTask.runEnd(ex, true);
            }
        }
    }

    /**
     * The arguments are not used and the result is always null. The sequence is: bind the thread's
     * requestor, set child and user details, set up agent rulesets and tracing, establish access
     * through the agent's access groups or the parameter page credentials, move extra pages onto
     * the thread, then append and run the activity. Every exit passes through the finally that
     * reports to the agent queue, drops standalone tasks from the Agent map and clears the log
     * context keys.
     */
    public Object run(Object aBase1, Object aBase2, Object aInput[], Map aInfo) {
        Throwable theProblem;
        boolean isAccessProblem;
        theProblem = null;
        isAccessProblem = false;
        try {
            PRThreadImpl theThread = (PRThreadImpl) ThreadContainer.get();
            // From here on preventStart returns false, because the task counts as started.
            mRequestor = (PRRequestorImpl) theThread.getRequestor();
            LogContext.put("RequestorId", mRequestor.getId());
            if (mIsChildRequestor) {
                mRequestor.setIsChildRequestor(true);
                mRequestor.setClientIPAddress("(Child Requestor)");
                mRequestor.setParentRequestorID(mParentRequestorID);
            }
            // A user ID given at construction is forced onto the requestor without a password.
            if (mUserID != null) mRequestor.getAuthentication().forceAuthentication(mUserID);
            try {
                if (mUserID != null) LogContext.put("userid", mUserID);
                if (oLog.isDebugEnabled()) oLog.debug("Batch activity \"" + mClassName + "." + mActivityName + "\" executing.");
                mRequestor.setDeleteTimeout(0);
                mRequestor.setLastInputForDiagnostic((new StringBuilder()).append(mClassName).append('.').append(mActivityName).toString());
                PALImpl palData = (PALImpl) theThread.getPAL();
                PALDuration palRequestTime = (PALDuration) palData.getStatVal(PALStatistic.oTotalRequestTime);
                // Timing started here is stopped in the finally below, so early returns are timed
                // as well.
                palRequestTime.startTiming();
                String rowNum;
                ArrayList alTemp;
                try {
                    if (mAgentTask != null) {
                        String rs = mAgentTask.getRuleSetName();
                        rowNum = mAgentTask.getQueueNumber();
                        alTemp = new ArrayList();
                        alTemp.add(rs);
                        // Agent runs put the queue's ruleset into the requestor's ruleset list
                        // before anything else executes.
                        mRequestor.getAuthorization().alterRuleSetList(0, alTemp);
                        // The wait polls once a second for up to 60 checks, so with no tracer the
                        // run is delayed about a minute; if a tracer appears on the tenth check,
                        // the delay is about 9 seconds plus 15. The flag is then cleared so later
                        // runs don't wait. An InterruptedException from sleep falls to the
                        // Throwable handler below.
                        if (mAgentTask.mDoTrace) {
                            mRequestor.setLastInputForDiagnostic((new StringBuilder()).append(rs).append(" #").append(rowNum).append(": ").append("Waiting up to 60 seconds for Tracer connection").toString());
                            // poll once a second for a Tracer session; once one attaches, give it a further 15 seconds
                            int i = 0;
                            do {
                                if (i >= 60) break;
                                if (TracerSessionRack.isTracing(mRequestor.getId())) {
                                    Thread.sleep(15000L);
                                    break;
                                }
                                Thread.sleep(1000L);
                                i++;
                            } while (true);
                            mAgentTask.mDoTrace = false;
                        }
                    }
                    // Agents with a default access group get their access from the queue's access
                    // groups; all other runs authenticate from the parameter page below.
                    if (mAgentTask != null && mAgentTask.getDefaultAccessGroup().length() > 0) {
                        mRequestor.createPage("Code-Security", "LoginError");
                        try {
                            mRequestor.getAuthorization().setAvailableAccessGroups(mRequestor.getOrCreateThread("STANDARD"), mAgentTask.getAccessGroups(), mAgentTask.getDefaultAccessGroup());
                        } catch (LegacyConfigurationException lcEx) {
                            Authorization auth = mRequestor.getAuthorization();
                            if (!auth.isLegacySession()) {
                                RulesetList rslCopy = auth.getRuleSets();
                                List lstRoles = auth.getRoles();
                                try {
                                    auth.convertToLegacy();
                                    List lstRuleSets = new ArrayList();
                                    for (int i = 0; i < rslCopy.sizeUnlocalized(); i++) lstRuleSets.add(rslCopy.getUnlocalized(i).toString());

                                    auth.alterRuleSetList(4, lstRuleSets);
                                    auth.alterRoleList(4, lstRoles);
                                } catch (InvalidLocaleException ilEx) {
                                    throw new PRSecurityException("Invalid locale encountered while applying legacy Agent AccessGroup definition");
                                }
                            }
                            AuthorizationUtils.applyLegacyAccessGroup(mRequestor.getThread("STANDARD"), auth, mAgentTask.getDefaultAccessGroup(), true);
                        } catch (Throwable thr) {
                            isAccessProblem = true;
                            String reason = "possibly out of memory";
                            String loginError = mRequestor.getAuthentication().getLoginError();
                            if (loginError != null) reason = loginError;
                            String message = "Problems encountered when setting the access group for the queue activity:  " + reason;
                            if (oLog.isDebugEnabled()) oLog.debug(message);
                            theProblem = new PRSecurityException(message, thr);
                        }
                        // The System identity and agent name are set even when access failed,
                        // before the early return.
                        ClipboardPage theRequestorPage = mRequestor.getRequestorPage();
                        theRequestorPage.putString("pyUserIdentifier", "System");
                        theRequestorPage.putString("pxUserIdentifier", "System");
                        String agentName = "Agent(" + mClassName + "." + mActivityName + ")";
                        theRequestorPage.putString("pyUserName", agentName);
                        theRequestorPage.putString("pxUserName", agentName);
                        // The problem is not thrown; the finally block passes it to the agent
                        // queue with the access flag set.
                        if (isAccessProblem) return null;
                    } else {
                        if (mParameterPage == null) {
                            oLog.error("Batch activity " + mActivityName + " will not be executed, parameter page with credentials is missing");
                            return null;
                        }
                        String userName = mParameterPage.getString("pzUserName");
                        String pw = mParameterPage.getString("pzPassword");
                        ClipboardPage theRequestorPage;
                        String agentName;
                        // Without a password a non-blank pzUserName is forced onto the requestor,
                        // while a blank or missing one leaves the run as System under the agent
                        // name; with a password the pair must authenticate or the run is dropped.
                        if (pw == null) {
                            theRequestorPage = mRequestor.getRequestorPage();
                            if (userName != null && !userName.trim().equals("")) mRequestor.getAuthentication().forceAuthentication(userName); else {
                                theRequestorPage.putString("pyUserIdentifier", "System");
                                theRequestorPage.putString("pxUserIdentifier", "System");
                                agentName = "Agent(" + mClassName + "." + mActivityName + ")";
                                theRequestorPage.putString("pyUserName", agentName);
                                theRequestorPage.putString("pxUserName", agentName);
                            }
                        } else {
                            mRequestor.getAuthentication().performAuthentication(userName, pw);
                            if (!mRequestor.getAuthentication().isAuthenticated()) {
                                oLog.error("Batch activity " + mActivityName + " will not be executed, failed authentication");
                                return null;
                            }
                        }
                    }
                    // An empty activity name is logged and skipped but still counts as a normal
                    // completion; a null name would throw here and be handled as a problem.
                    if (mActivityName.length() == 0) {
                        oLog.error("Batch requestor has a blank activity name, execution ignored");
                    } else {
                        // Each saved page becomes a new thread page under its own name, and the
                        // list is then discarded so the pages are transferred only once.
                        if (mOtherPages != null) {
                            Iterator otherPagesIter = mOtherPages.iterator();
                            do {
                                if (!otherPagesIter.hasNext()) break;
                                ClipboardPage origPage = (ClipboardPage) otherPagesIter.next();
                                ClipboardPage threadPage = theThread.createPage("", origPage.getName());
                                threadPage.replace(origPage);
                            } while (true);
                            mOtherPages.clear();
                            mOtherPages = null;
                        }
                        theThread.appendActivity(0, mClassName, mActivityName, mPrimaryPage, mParameterPage);
                        if (oLog.isDebugEnabled()) oLog.debug((new StringBuilder()).append("Batch activity ready to execute: ").append(mClassName).append('.').append(mActivityName).toString());
                        RulesetList rsList = mRequestor.getAuthorization().getRuleSets();
                        if (oLog.isDebugEnabled()) oLog.debug((new StringBuilder()).append("Using rulesets: ").append(rsList.toString()).toString());
                        try {
                            // Each run gets a fresh interaction number for its log entries.
                            LogContext.put("InteractionNumber", Integer.toString(((PALImpl) theThread.getPAL()).newInteraction()));
                            theThread.runActivities();
                        } catch (PRAbandonProcessingException abEx) {
                            if (oLog.isWarnEnabled()) oLog.warn((new StringBuilder()).append("The Requestor ").append(mRequestor.getId()).append(" terminated early due to a AbandonProcessingException").toString());
                        }
                    }
                } finally {
                    palRequestTime.stopTiming();
                }
                return null;
            } catch (PRInterruptedException ie) {
                if (oLog.isWarnEnabled()) oLog.warn("Batch activity \"" + mClassName + "." + mActivityName + " was interrupted.", ie);
                throw ie;
            } catch (Throwable oneProblem) {
                boolean logError = true;
                theProblem = oneProblem;
                if (theProblem instanceof PRRuntimeError) {
                    Throwable cause = ((PRRuntimeError) theProblem).getCause();
                    if (cause instanceof OutOfMemoryError) {
                        logError = false;
                    }
                }
                if (logError) {
                    oLog.error((new StringBuilder()).append("Batch activity \"").append(mClassName).append('.').append(mActivityName).append("\" threw:").toString(), oneProblem);
                }
            } finally {
                // Agent queues always hear how the run ended. Standalone batch tasks, being
                // neither agent nor child, are removed from Agent's task map by id. The log
                // context keys are removed so they don't carry into later work on this thread.
                if (mAgentTask != null) {
                    if (oLog.isDebugEnabled()) oLog.debug("run(): " + mClassName + "." + mActivityName + "; ending run.");
                    mAgentTask.runEnd(theProblem, isAccessProblem);
                }
                if (!mIsAgent && !mIsChildRequestor) {
                    oLog.info("Removing batch requestor task from map: " + getId());
                    Agent.getInstance().removeBatchRequestorTask(getId());
                }
                LogContext.remove("userid");
                LogContext.remove("RequestorId");
                LogContext.remove("InteractionNumber");
            }
        } catch (PRInterruptedException ie) {
            oLog.error(ie.toString());
        }
        return null;
    }

    String mClassName;
    String mActivityName;
    ParameterPage mParameterPage;
    ClipboardPage mParentPage;
    ClipboardPage mPrimaryPage;
    AgentQueue mAgentTask;
    /**
     * Null until the four-argument run binds the thread's requestor, and null again after
     * completeTask.
     */
    public PRRequestorImpl mRequestor;
    String mRequestorType;
    String mUserID;
    String mParentRequestorID;
    /**
     * Copies of the caller's extra top-level pages; null once they have been moved onto the
     * thread.
     */
    List mOtherPages;
    /**
     * Set only by preventStart and never reset.
     */
    boolean mPreventStart;
    boolean mIsChildRequestor;
    boolean mIsAgent;
    final String mId;
    protected static final LogHelper oLog;
    public static final String VERSION;

    static  {
        COPYRIGHT = "Copyright (c) 2005  Example Corp.";
        VERSION = ModuleVersion.register("$Id: BatchRequestorTask.java,v 1.23 2006/06/13 15:31:16 jdoe Exp $");
        oLog = new LogHelper(BatchRequestorTask.class);
    }
}
