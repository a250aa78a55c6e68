package com.lanritec.belvarex.engine.context.base;

import com.lanritec.belvarex.engine.clipboard.ChangedPropertyLists;
import com.lanritec.belvarex.engine.clipboard.ClipboardObjectImpl;
import com.lanritec.belvarex.engine.context.MessageEvaluator;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.PRThreadBase;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.database.DatabaseImpl;
import com.lanritec.belvarex.engine.infengine.DeclarativeContext;
import com.lanritec.belvarex.engine.infengine.pages.DeclarativePageConstants;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.priv.InfEngUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.collections.map.HashedMap;
import com.lanritec.belvarex.priv.factory.AbstractThreadLocalFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.StaleRequestorError;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.util.collections.StringPool;

import java.io.PrintWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *  The data

for the thread.
 *
 *
 */
public abstract class ThreadData extends ClipboardObjectImpl
{

    public static final String COPYRIGHT = "Copyright (c) 2005  Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: ThreadData.java,v 1.36 2007/04/27 12:19:07 devuser Exp $");
    /**
     * The class literal is resolved once through loadClass and cached in threadDataClass; a
     * missing class becomes NoClassDefFoundError during class initialization.
     */
    private static final LogHelper oLog = new LogHelper(ThreadData.threadDataClass != null ? ThreadData.threadDataClass : (ThreadData.threadDataClass = loadClass("com.lanritec.belvarex.engine.context.base.ThreadData")));
    /** The implementation for the thread.*/
    protected PRThreadImpl mThisImpl;
    /** The base for the thread.*/
    protected PRThreadBase mThisBase;
    /** The sequence number representing this generation. */
    protected long mThisSequence = 0;
    /** The thread pages (map). */
    protected Map mThreadPages;
    protected Map mThreadDeclarePages;
    /** The activity lists.*/
    protected List mActivityLists[];
    /** The database implementation in use. */
    protected Database mDatabase;
    /** The node implementation for this Java VM.*/
    protected PRNodeImpl mNode;
    /** The requestor implementation for this thread.*/
    protected PRRequestorImpl mRequestor;
    /** The page holding the node implementation. */
    protected ClipboardPage mNodePage;
    /** The page holding the requestor implementation. */
    protected ClipboardPage mRequestorPage;
    /** The temporary thread page. */
    protected ClipboardPage mThreadPage;
    /** The lists of clipboard pages and properties changed. */
    protected ChangedPropertyLists mChangedPropertyLists;
    /** The map of values used by activities on the "frame scope". */
    protected Map mFrameTransactionMap;
    protected Map mDeclarativePageNameCache;
    /** The saved pulse counter for the thread. */
    protected long mSavedPulseCounter = -1;
    /** The optional map of frame-scoped "aliases". */
    protected Map mPageAliases;
    /** The currently executing executable (rule). */
    protected Executable mExecutable;
    /** The activity name. */
    protected String mName = "";
    /** The InferenceEngineDB. */
    protected DeclarativeContext mDeclarativeContext;
    /** local metadata message evaluator. */
    protected MessageEvaluator mMessageEvaluator;
    /**
     * True if auto chaining has been disabled. This is equivalent to the @disableAutoChaining activity flag.
     */
    protected boolean mDisableAutoChaining = false;
    /**
     * Indicates whether or not the DeclarativeEngine is enabled. When disabled, the DeclarativeEngine will not perform
     * any dependency analysis, or re-evaluate declare rules.
     */
    protected boolean mInferenceEngineEnabled = true;
    /** Whether or not generation of Java PageObjects is enabled. */
    protected boolean mJavaPageObjectGenerationEnabled = true;
    /**
     * Whether or not reading declare rule (instances) from the database is enabled. When not enabled, no declare rules
     * will be loaded. Rules which are already in memory will not be discarded.
     */
    protected boolean mReadDeclareRulesEnabled = true;
    /**
     * Whether or not looking up PropertyInfo objects from static checked in rules is enabled. When not enabled, static
     * properties will not be recognized, and no dependency analysis will be performed on them.
     */
    protected boolean mPropertyInfoLookupEnabled = true;
    protected String mFrameName;
    protected int mProfileSequenceCounter;
    protected PrintWriter mProfileWriter;
    protected boolean mProfileThisThread;
    protected long mLastAccess;
    /** Indicates whether or not the ThreadContext associated with this thread has been destroyed. */
    protected boolean mDestroyed = false;
    protected InfEngUtils mInfEngUtils = null;
    /** Whether or not this thread is used by another thread. Default is false */
    protected boolean mDebugReusable = false;
    protected HashMap mRuleImpl = null;
    protected int mFrameTransactionMapSize = 0;
    protected boolean mIsShowMeInsertBlocked = false;
    protected boolean mIsShowMePropertyBlocked = false;
    protected boolean mIsShowMeDeclarativeBlocked = false;
    protected boolean mIsShowMeFieldValueBlocked = false;
    protected Date mRuleDateOverride = null;
    protected String mLastWorkItemForFlowInvocation;
    protected Set mAlreadyEvaluatedFreshness;
    private Throwable mLastRecycled = null;

    /**
     * Initializes the fields of a new instance.
     */
    protected void initNewInstance()
    {
        // Three activity lists are always allocated; clearActivityLists clears each element, so
        // every slot must be non-null while the array exists.
        mActivityLists = new LinkedList[3];
        mActivityLists[0] = new LinkedList();
        mActivityLists[1] = new LinkedList();
        mActivityLists[2] = new LinkedList();
        mChangedPropertyLists = new ChangedPropertyLists();
        mDatabase = null;
        mDebugReusable = false;
        mDeclarativeContext = null;
        mDestroyed = false;
        mDisableAutoChaining = false;
        mExecutable = null;
        mFrameName = null;
        mFrameTransactionMap = new HashMap();
        mInfEngUtils = null;
        mInferenceEngineEnabled = true;
        mIsShowMeDeclarativeBlocked = false;
        mIsShowMeInsertBlocked = false;
        mIsShowMePropertyBlocked = false;
        mJavaPageObjectGenerationEnabled = true;
        mLastAccess = 0;
        mLastWorkItemForFlowInvocation = null;
        mMessageEvaluator = null;
        mName = "";
        mNode = null;
        mNodePage = null;
        mPageAliases = new HashMap();
        mProfileSequenceCounter = 0;
        mProfileThisThread = false;
        mProfileWriter = null;
        mPropertyInfoLookupEnabled = true;
        mReadDeclareRulesEnabled = true;
        mRequestor = null;
        mRequestorPage = null;
        mRuleImpl = new HashMap(32);
        mSavedPulseCounter = -1;
        mThisBase = null;
        mThisImpl = null;
        mThisSequence = 0;
        mThreadPage = null;
        mThreadPages = new HashMap();
        // Declarative thread pages use HashedMap, while ordinary thread pages use a
        // java.util.HashMap.
        mThreadDeclarePages = new HashedMap();
        mFrameTransactionMapSize = 0;
        mAlreadyEvaluatedFreshness = new HashSet();
        mDeclarativePageNameCache = new HashStringMap();

        if (oLog.isDebugEnabled())
        {
            // Captures the creation stack only under debug logging, so validateUse can report
            // where a stale thread was created without paying for a Throwable otherwise.
            mLastRecycled = new Throwable();
        }
    }


    /**
     * Resets this thread data for reuse, keeping the thread page map and activity lists allocated.
     */
    public final void clearForReuse()
    {
        try
        {
            // Remove all the pages in the thread.
            if (mThisBase != null)
            {
                // Pages are removed before the fields referring to the node, requestor and base
                // are cleared below, since removal goes through mThisBase.
                mThisBase.removeAllPages(null);
            }
            if (mThreadPages != null)
            {
                // The "pxThread" entry is removed from the thread page map itself, which is kept
                // for reuse rather than replaced.
                PageDirectoryImpl.removePage(mThreadPages, "pxThread");
            }
            // Clear our activity lists since we can clear these.
            if (mActivityLists != null)
            {
                clearActivityLists();
            }
            if (mChangedPropertyLists != null)
            {
                mChangedPropertyLists.clear();
            }
            if (mDatabase != null)
            {
                ((DatabaseImpl) mDatabase).diagnosticDestroy();
                mDatabase = null;
            }
            mDebugReusable = false;
            if (mDeclarativeContext != null)
            {
                mDeclarativeContext.destroy();
                mDeclarativeContext = null;
            }
            mDestroyed = false;
            mDisableAutoChaining = false;
            mExecutable = null;
            mFrameName = null;
            if (mFrameTransactionMap != null)
            {
                mFrameTransactionMap.clear();
            }
            if (mInfEngUtils != null)
            {
                // The reporter is captured with 0 before the reference is dropped, both on reuse
                // and on disposal.
                mInfEngUtils.getReporter().capture(0);
                mInfEngUtils = null;
            }
            mInferenceEngineEnabled = true;
            mIsShowMeInsertBlocked = false;
            mIsShowMePropertyBlocked = false;
            mIsShowMeDeclarativeBlocked = false;
            mJavaPageObjectGenerationEnabled = true;
            mLastAccess = 0;
            mLastWorkItemForFlowInvocation = null;
            mMessageEvaluator = null;
            mName = "";
            mNode = null;
            mNodePage = null;
            if (mPageAliases != null)
            {
                mPageAliases.clear();
            }
            mProfileSequenceCounter = 0;
            mProfileThisThread = false;
            if (mProfileWriter != null)
            {
                // The profile writer is closed here, so the stream is not left open when the
                // instance is reused or discarded.
                mProfileWriter.close();
                mProfileWriter = null;
            }
            mPropertyInfoLookupEnabled = true;
            mReadDeclareRulesEnabled = true;
            mRequestor = null;
            mRequestorPage = null;
            if (mRuleImpl != null)
            {
                mRuleImpl.clear();
            }
            mSavedPulseCounter = -1;
            mThisImpl = null;
            mThreadPage = null;
            mFrameTransactionMapSize = 0;
            if (mAlreadyEvaluatedFreshness != null)
            {
                mAlreadyEvaluatedFreshness.clear();
            }
            if (mDeclarativePageNameCache != null)
            {
                mDeclarativePageNameCache.clear();
            }
            if (mThreadDeclarePages != null)
            {
                mThreadDeclarePages.clear();
            }
            // Called last inside try so thread-local factory state for the calling thread is
            // cleaned up after all fields are reset; if an earlier step throws, it is skipped.
            AbstractThreadLocalFactory.cleanupAllFactoriesForThisThread();
        }
        finally
        {
            // Reset again in finally so a reused instance is never left marked destroyed when a
            // cleanup step throws partway through.
            mDestroyed = false;
            mThisImpl = null;
            // Incrementing in finally means every reuse invalidates the sequence held by earlier
            // callers even if a cleanup step above threw, so validateUse rejects them with "Thread
            // has been recycled".
            mThisSequence++;
        }
    }

    /**
     * This completely destroys this Thread Data; after calling this, a thread object must be recreated and reinitialized
     * before it can be used again.
     */
    public final void clearForDisposal()
    {
        try
        {
            // Remove all the pages in the thread.
            if (mThisBase != null)
            {
                mThisBase.removeAllPages(null);
            }
            if (mThreadPages != null)
            {
                PageDirectoryImpl.removePage(mThreadPages, "pxThread");
            }
            if (mActivityLists != null)
            {
                clearActivityLists();
                // Each slot is nulled only after clearActivityLists has emptied it, because that
                // method dereferences every element.
                mActivityLists[0] = null;
                mActivityLists[1] = null;
                mActivityLists[2] = null;
                mActivityLists = null;
            }
            if (mChangedPropertyLists != null)
            {
                mChangedPropertyLists.clear();
                mChangedPropertyLists = null;
            }
            if (mDatabase != null)
            {
                ((DatabaseImpl) mDatabase).diagnosticDestroy();
                mDatabase = null;
            }
            mDebugReusable = false;
            if (mDeclarativeContext != null)
            {
                mDeclarativeContext.destroy();
                mDeclarativeContext = null;
            }
            mDestroyed = false;
            mDisableAutoChaining = false;
            mExecutable = null;
            mFrameName = null;
            if (mFrameTransactionMap != null)
            {
                mFrameTransactionMap.clear();
                mFrameTransactionMap = null;
            }
            if (mInfEngUtils != null)
            {
                mInfEngUtils.getReporter().capture(0);
                mInfEngUtils = null;
            }
            mInferenceEngineEnabled = true;
            mJavaPageObjectGenerationEnabled = true;
            mLastAccess = 0;
            mLastWorkItemForFlowInvocation = null;
            mMessageEvaluator = null;
            mName = "";
            mNode = null;
            mNodePage = null;
            if (mPageAliases != null)
            {
                mPageAliases.clear();
                mPageAliases = null;
            }
            mProfileSequenceCounter = 0;
            mProfileThisThread = false;
            if (mProfileWriter != null)
            {
                mProfileWriter.close();
                mProfileWriter = null;
            }
            mPropertyInfoLookupEnabled = true;
            mReadDeclareRulesEnabled = true;
            mRequestor = null;
            mRequestorPage = null;
            if (mRuleImpl != null)
            {
                mRuleImpl.clear();
                mRuleImpl = null;
            }
            mSavedPulseCounter = -1;
            mThisBase = null;
            mThisImpl = null;
            mThreadPage = null;
            mThreadPages = null;
            mThreadDeclarePages = null;
            if (mAlreadyEvaluatedFreshness != null)
            {
                mAlreadyEvaluatedFreshness.clear();
                mAlreadyEvaluatedFreshness = null;
            }
            if (mDeclarativePageNameCache != null)
            {
                mDeclarativePageNameCache.clear();
                mDeclarativePageNameCache = null;
            }
            AbstractThreadLocalFactory.cleanupAllFactoriesForThisThread();
        }
        finally
        {
            // Set in finally so that even a failed disposal leaves the instance marked destroyed
            // and validateUse rejects any later use.
            mDestroyed = true;
            mThisBase = null;
            mThisImpl = null;
            // Long.MIN_VALUE is never reached by clearForReuse's increments from 0 in practice, so
            // any caller still holding an older sequence fails validateUse here as well as on
            // mDestroyed.
            mThisSequence = Long.MIN_VALUE;
        }
    }

    /**
     * Callers keep this value and pass it to validateUse later to detect that the instance was
     * recycled or disposed in between.
     */
    public final long getSequence()
    {
        return mThisSequence;
    }

    /**
     * Throws StaleRequestorError when this data was disposed, or when aSequence is not the value
     * getSequence returned before the latest clearForReuse or clearForDisposal. The destroyed
     * check runs first, so a disposed instance reports "destroyed" rather than "recycled".
     */
    public final void validateUse(long aSequence)
    {

        if (mDestroyed)
        {
            StaleRequestorError error = new StaleRequestorError("Thread has been destroyed");
            oLog.error("Trying to use a destroyed thread", error);
            // mLastRecycled is only set when debug logging was enabled at initNewInstance, so the
            // creation stack is logged only in that case.
            if (mLastRecycled != null)
            {
                oLog.error("Thread was created at the following stack", mLastRecycled);
            }
            throw error;
        }
        if (mThisSequence != aSequence)
        {
            StaleRequestorError error = new StaleRequestorError("Thread has been recycled");
            oLog.error("Trying to use a recycled thread", error);
            if (mLastRecycled != null)
            {
                oLog.error("Thread was created at the following stack", mLastRecycled);
            }
            throw error;
        }
    }


    /**
     * Requires mActivityLists and all its elements to be non-null; callers here check the array
     * first.
     */
    public final void clearActivityLists()
    {
        if (oLog.isDebugEnabled())
        {
            oLog.debug("Clearing activity lists.");
        }
        for (int i = 0; i < mActivityLists.length; i++)
        {
            mActivityLists[i].clear();
        }
    }

    /**
     * Gets the <code>Destroyed</code> property
     *
     * @return <code>boolean</code>
     */
    public final synchronized boolean isDestroyed()
    {
        return mDestroyed;
    }

    /**
     * Gets the <code>LastAccess</code> property
     *
     * @return <code>long</code>
     */
    public final long getLastAccess()
    {
        return mLastAccess;
    }

    /**
     * Updates the <code>LastAccess</code> property with the current system times.
     */
    public final void updateLastAccess()
    {
        // Stores wall-clock milliseconds; 0 after initNewInstance or a clear means never accessed
        // since then.
        mLastAccess = System.currentTimeMillis();
    }

    /**
     * Gets the <code>Name</code> property
     *
     * @return <code>String</code>
     */
    public final String getName()
    {
        return mName;
    }

    public String getLastWorkItemForFlowInvocation()
    {
        return mLastWorkItemForFlowInvocation;
    }

    public void setLastWorkItemForFlowInvocation(String aLastWorkItemForFlowInvocation)
    {
        mLastWorkItemForFlowInvocation = aLastWorkItemForFlowInvocation;
    }

    /**
     * Does nothing when declarative pages are disabled, which also avoids touching sets that are
     * not needed in that mode.
     */
    public void clearDeclarativePageData()
    {

        if (!DeclarativePageConstants.gEnabled)
        {
            return;
        }

        if (DeclarativePageConstants.oLog.isDebugEnabled())
        {
            DeclarativePageConstants.oLog.debug("clearAlreadyEval");
        }
        mAlreadyEvaluatedFreshness.clear();
        mDeclarativePageNameCache.clear();
    }

    /**
     * When declarative pages are disabled this reports every key as already evaluated, so callers
     * skip freshness evaluation entirely.
     */
    public boolean haveAlreadyEvaluatedFreshness(String aKey)
    {

        // always return true if not enabled
        if (!DeclarativePageConstants.gEnabled)
        {
            return true;
        }

        return mAlreadyEvaluatedFreshness.contains(aKey);
    }

    /**
     * When declarative pages are disabled nothing is recorded, consistent with
     * haveAlreadyEvaluatedFreshness answering true.
     */
    public void setEvaluatedFreshness(String aKey)
    {

        if (!DeclarativePageConstants.gEnabled)
        {
            return;
        }

        if (DeclarativePageConstants.oLog.isDebugEnabled())
        {
            DeclarativePageConstants.oLog.debug("setAlreadyEval: " + aKey);
        }
        // Keys are interned through StringPool so repeated keys share one String instance in the
        // set; duplicates are ignored by the set.
        mAlreadyEvaluatedFreshness.add(StringPool.get(aKey));
    }
    static Class threadDataClass;


    /**
     * Converts ClassNotFoundException into NoClassDefFoundError with the same message, so callers
     * need not handle a checked exception.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
              throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
