/*
 * Keeps the per-thread working state (pages, activity lists, database, node and requestor
 * references, profiling writer and inference-engine flags) that subclasses read and change
 * directly. initNewInstance gives a fresh object its starting values. clearForReuse returns the
 * object to that state for recycling and increments the sequence number. clearForDisposal releases
 * the same resources, drops the collections, marks the object destroyed and sets the sequence to
 * Long.MIN_VALUE. A caller keeps the value from getSequence and later passes it to validateUse,
 * which throws once the object has been recycled or destroyed.
 */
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
import com.lanritec.belvarex.engine.runtime.ApplicationProfiler;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.priv.InfEngUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractThreadLocalFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.StaleRequestorError;
import com.lanritec.belvarex.pub.database.Database;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/** Holds the per-thread state used by the thread implementation classes.
  *
  * @see com.lanritec.belvarex.engine.context.PRThreadImpl
  * @see com.lanritec.belvarex.engine.context.PRThreadBase
  */
public abstract class ThreadData extends ClipboardObjectImpl
{
  public final static String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
  public final static String VERSION = ModuleVersion.register("$Id: ThreadData.java,v 1.19 2006/05/22 15:14:41 jdoe Exp $");
  /**
   * Shared by all instances; in this class it is used only for the debug message in
   * clearActivityLists.
   */
  private static final LogHelper oLog = new LogHelper(ThreadData.class);

  protected PRThreadImpl mThisImpl;
  protected PRThreadBase mThisBase;
  /**
   * Incremented at the end of each clearForReuse and set to Long.MIN_VALUE by clearForDisposal;
   * validateUse compares a caller's saved value against it.
   */
  protected long mThisSequence = 0L;

  /**
   * Thread-scoped pages keyed by name; ThreadPageDir looks them up after the alias map and drops
   * the map entirely on disposal.
   */
  protected Map mThreadPages;

  /**
   * Always three lists once initialized; clearActivityLists walks every slot and needs each one
   * non-null.
   */
  protected List mActivityLists[];
  protected Database mDatabase;
  protected PRNodeImpl mNode;
  protected PRRequestorImpl mRequestor;

  protected ClipboardPage mNodePage;
  protected ClipboardPage mRequestorPage;
  protected ClipboardPage mThreadPage;

  protected ChangedPropertyLists mChangedPropertyLists;
  protected Map mFrameTransactionMap;

  /**
   * -1 means no pulse count is saved; both clear methods restore it.
   */
  protected long mSavedPulseCounter = -1;

  /**
   * Alias name to page; ThreadPageDir.getPage and pageExists check this map before the direct
   * thread pages.
   */
  protected Map mPageAliases;

  protected Executable mExecutable;
  /**
   * Starts as the empty string and is reset to it, so getName returns null only if a subclass
   * assigns null.
   */
  protected String mName = "";
  protected DeclarativeContext mDeclarativeContext;
  protected MessageEvaluator mMessageEvaluator;

  protected boolean mDisableAutoChaining = false;
  protected boolean mInferenceEngineEnabled = true;
  protected boolean mJavaPageObjectGenerationEnabled = true;
  protected boolean mReadDeclareRulesEnabled = true;
  protected boolean mPropertyInfoLookupEnabled = true;


  protected String mFrameName;

  protected int     mProfileSequenceCounter;
  protected BufferedWriter mProfileWriter;
  protected boolean mProfileThisThread;

  /**
   * Wall-clock milliseconds from updateLastAccess; 0 means no access recorded since the last init
   * or clear.
   */
  protected long mLastAccess;
  /**
   * Only clearForDisposal sets this to true; validateUse and isDestroyed read it.
   */
  protected boolean mDestroyed = false;

  /* Reference to facility for performing common Inference Engine operations */
  protected InfEngUtils mInfEngUtils = null;
  protected boolean mDebugReusable = false;

  protected HashMap mRuleImpl = null;
  protected int mFrameTransactionMapSize = 0;

  protected boolean mIsShowMeInsertBlocked = false;
  protected boolean mIsShowMePropertyBlocked = false;
  protected boolean mIsShowMeDeclarativeBlocked = false;


  /**
   * Initializes all fields for a new instance.
   */
  protected void initNewInstance()
  {
    // Slots 0 to 2 are filled right away so that later clearing never meets a null entry.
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
    mMessageEvaluator = null;
    mName = "";
    mNode = null;
    mNodePage = null;
    mPageAliases = new HashMap();
    mProfileSequenceCounter = 0;
    // A new instance follows the global profiler switch, while both clear methods turn per-thread
    // profiling off.
    mProfileThisThread = ApplicationProfiler.isEnabled();
    mProfileWriter = null;
    mPropertyInfoLookupEnabled = true;
    mReadDeclareRulesEnabled = true;
    mRequestor = null;
    mRequestorPage = null;
    mRuleImpl = new HashMap(32);
    mSavedPulseCounter = -1;
    mThisBase = null;
    mThisImpl = null;
    mThisSequence = 0L;
    mThreadPage = null;
    mThreadPages = new HashMap();

    mFrameTransactionMapSize = 0;
  }

  /** Clear out the object so it can be reused, basically set it up as if
    * initNewInstance had been executed.  Keeps the page maps and activity
    * lists, emptied, and increments mThisSequence so that stale users are
    * detected.
    *
    * Note that the order of data clears here is important.  Don't re-order
    * clearings unless you have a thorough reason as to why.
    */
  public final void clearForReuse()
  {
    // The finally block bumps the sequence even if a cleanup step throws, so holders of the old
    // sequence are rejected either way.
    try
    {
      // Clear out pages
      if (null != mThisBase)
      {
        // Pages are removed first, while mNode, mRequestor and the other references are still set,
        // since page removal in ThreadPageDir goes through those maps.
        mThisBase.removeAllPages(null);//remove pagedir entries for all changed pages
      }

      if (null != mThreadPages)
      {
        // The thread page is removed by name here because ThreadPageDir.removeAllPages skips
        // "pxThread".
        PageDirectoryImpl.removePage(mThreadPages, "pxThread");
      }

      // clear out the activity lists
      if (null != mActivityLists)
      {
        // Lists are emptied but kept for the next use; disposal instead drops them.
        clearActivityLists();
      }

      if (null != mChangedPropertyLists)
      {
        mChangedPropertyLists.clear();
      }

      if (null != mDatabase)
      {
        ((DatabaseImpl)mDatabase).diagnosticDestroy();
        mDatabase = null;
      }

      mDebugReusable = false;

      if (null != mDeclarativeContext)
      {
        // The context is destroyed before the reference is dropped, so its resources are not left
        // for the next user of this object.
        mDeclarativeContext.destroy();
        mDeclarativeContext = null;
      }

      mDestroyed = false;
      mDisableAutoChaining = false;
      mExecutable = null;
      mFrameName = null;

      if (null != mFrameTransactionMap)
      {
        mFrameTransactionMap.clear();
      }

      mInfEngUtils = null;
      mInferenceEngineEnabled = true;
      mIsShowMeInsertBlocked = false;
      mIsShowMePropertyBlocked = false;
      mIsShowMeDeclarativeBlocked = false;

      mJavaPageObjectGenerationEnabled = true;
      mLastAccess = 0;
      mMessageEvaluator = null;
      mName = "";
      mNode = null;
      mNodePage = null;

      if (null != mPageAliases)
      {
        mPageAliases.clear();
      }

      mProfileSequenceCounter = 0;
      // Reuse always turns profiling off, unlike initNewInstance, which reads the global profiler
      // setting.
      mProfileThisThread = false;

      if (mProfileWriter != null)
      {
        try
        {
          // A failed close is ignored so the rest of the reset still runs; the writer is set to
          // null in both cases.
          mProfileWriter.close();
        }
        catch (IOException ioEx)
        {
        }

        mProfileWriter = null;
      }

      mPropertyInfoLookupEnabled = true;
      mReadDeclareRulesEnabled = true;
      mRequestor = null;
      mRequestorPage = null;

      if (null != mRuleImpl)
      {
        mRuleImpl.clear();
      }

      mSavedPulseCounter = -1;
      mThisImpl = null;
      mThreadPage = null;

      // Reset together with the cleared frame transaction map so the two stay consistent.
      mFrameTransactionMapSize = 0;

      AbstractThreadLocalFactory.cleanupAllFactoriesForThisThread();
    }
    finally
    {
      // These run even after an exception. Example: a caller holding sequence 4 fails validateUse
      // once the sequence has become 5.
      mDestroyed = false;
      mThisImpl = null;
      mThisSequence++;
    } 
  }

  /**
   * Uses the same order of steps as clearForReuse, but also nulls the collections and mThisBase so
   * the object cannot be used again, and the finally block marks it destroyed.
   */
  public final void clearForDisposal()
  {
    try
    {
      // Clear out pages
      if (null != mThisBase)
      {
        mThisBase.removeAllPages(null);//remove pagedir entries for all changed pages
      }
      if (null != mThreadPages)
      {
        PageDirectoryImpl.removePage(mThreadPages, "pxThread");
      }

      // clear out the activity lists
      if (null != mActivityLists)
      {
        // The lists are emptied before the array is dropped, so other holders of a list see it
        // empty.
        clearActivityLists();
        mActivityLists[0] = null;
        mActivityLists[1] = null;
        mActivityLists[2] = null;
        mActivityLists = null;
      }

      if (null != mChangedPropertyLists)
      {
        mChangedPropertyLists.clear();
        mChangedPropertyLists = null;
      }

      if (null != mDatabase)
      {
        ((DatabaseImpl)mDatabase).diagnosticDestroy();
        mDatabase = null;
      }

      mDebugReusable = false;

      if (null != mDeclarativeContext)
      {
        mDeclarativeContext.destroy();
        mDeclarativeContext = null;
      }

      mDestroyed = false;
      mDisableAutoChaining = false;
      mExecutable = null;
      mFrameName = null;

      if (null != mFrameTransactionMap)
      {
        mFrameTransactionMap.clear();
        mFrameTransactionMap = null;
      }

      mInfEngUtils = null;
      mInferenceEngineEnabled = true;
      mJavaPageObjectGenerationEnabled = true;
      mLastAccess = 0;
      mMessageEvaluator = null;
      mName = "";
      mNode = null;
      mNodePage = null;

      if (null != mPageAliases)
      {
        mPageAliases.clear();
        mPageAliases = null;
      }

      mProfileSequenceCounter = 0;
      mProfileThisThread = false;

      if (mProfileWriter != null)
      {
        try
        {
          mProfileWriter.close();
        }
        catch (IOException ioEx)
        {
        }

        mProfileWriter = null;
      }

      mPropertyInfoLookupEnabled = true;
      mReadDeclareRulesEnabled = true;
      mRequestor = null;
      mRequestorPage = null;

      if (null != mRuleImpl)
      {
        mRuleImpl.clear();
        mRuleImpl = null;
      }

      mSavedPulseCounter = -1;
      mThisBase = null;
      mThisImpl = null;
      mThreadPage = null;

      // After this, ThreadPageDir.directPageExists still fails cleanly, because it checks
      // isDestroyed before touching the map.
      mThreadPages = null;

      AbstractThreadLocalFactory.cleanupAllFactoriesForThisThread();
    }
    finally
    {
      mDestroyed = true;
      mThisBase = null;
      mThisImpl = null;
      // validateUse fails on mDestroyed alone, so even a caller holding Long.MIN_VALUE is
      // rejected.
      mThisSequence = Long.MIN_VALUE;
    }
  } //ends clearForDisposal

  /** Get the sequence number of this object.  The sequence number tracks reuse
    * of the thread so we can tell when a stale invocation is being done.
    * @return the sequence number
    */
  public final long getSequence()
  {
    // Callers save this value when they receive the thread and pass it to validateUse before later
    // calls.
    return mThisSequence;
  }

  /** Check that the provided sequence is still valid for this object.
    * @param aSequence is the sequence number to be checked against
    * @throws StaleRequestorError if the thread has been destroyed or recycled
    */
  public final void validateUse(long aSequence)
  {
    // Example: a caller saved 5, and after one reuse the sequence is 6, so this throws. After
    // disposal, mDestroyed is true, so it throws whatever the sequence is.
    if (mDestroyed || (mThisSequence != aSequence))
    {
      throw new StaleRequestorError("Thread has been destroyed or recycled");
    }
  }

  /** Clear the activity lists.
    * <p> No lock is taken by this method.
    */
  public final void clearActivityLists()
  {

    if (oLog.isDebugEnabled())
    {
      oLog.debug("Clearing activity lists.");
    }

    // Needs a non-null array with non-null slots; both clear methods check mActivityLists for null
    // before calling.
    for (int listNo = 0; listNo < mActivityLists.length; listNo++)
    {
      mActivityLists[listNo].clear();
    }
  }

  /**
   * Synchronized on this object, unlike the other accessors in this class.
   */
  public final synchronized boolean isDestroyed()
  {
    return mDestroyed;
  }

  public final long getLastAccess()
  {
     return mLastAccess;
  }

  public final void updateLastAccess()
  {
    // Uses wall-clock milliseconds, so the stored value moves if the system clock is changed.
    mLastAccess = System.currentTimeMillis();
  }

  public final String getName()
  {
    return mName;
  }
}
