/*
 * Provides a per-requestor thread handle that forwards nearly every call to a pooled PRThreadBase,
 * which holds the real thread state. The constructor takes a base from PRThreadFactory, copies the
 * base's sequence number, and then lets the base configure itself with this proxy. Before
 * forwarding, each delegating method calls validateUse, which throws StaleThreadError when the
 * base is null or when the base rejects the saved sequence. A handful of members keep state in the
 * proxy itself and skip that check: the caching flag, the deferred-operations flag and the lazily
 * built declarative page helper. A nested serializable record holds a transaction id, frame data
 * and an update time for each frame.
 */
package com.lanritec.belvarex.engine.context;

import com.lanritec.belvarex.engine.clipboard.ChangedPropertyLists;
import com.lanritec.belvarex.engine.clipboard.ClipboardObject;
import com.lanritec.belvarex.engine.infengine.DeclarativeContext;
import com.lanritec.belvarex.engine.infengine.pages.DeclarativePageUtilsImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.priv.DeclarativePageUtils;
import com.lanritec.belvarex.priv.InfEngUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaThread;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.PageDirectory;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.context.StaleThreadError;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.pal.PAL;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.Random;
import com.lanritec.belvarex.pub.util.StringMap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * This class implements the thread within the requestor
 *
 *
 */
/*
    This class is largely a proxy to the thread implementation inside PRThreadBase.
    Every use is checked against the sequence of the base object, so that referencing
    a stale or destroyed instance causes an exception to be thrown.
 */
public final class PRThreadImpl implements PegaThread, ClipboardObject
{
  /**
   * Pooled object that every delegating method forwards to. A null value makes validateUse throw
   * StaleThreadError and makes isDestroyed return true without asking any base.
   */
  private PRThreadBase        mBase;
  /**
   * Sequence number the base reported when this proxy took it, or -1 before that. isDestroyed
   * compares it with the base's current sequence, and validateUse hands it to the base so the base
   * can reject a proxy whose value no longer matches.
   */
  private long                mSequence;
  /** 
   * Lazily created helper for declarative pages
   */
  private DeclarativePageUtils mDeclarativePageUtils;
  
  /** Keeps track if thread supports caching of data pages */
  private boolean mCachingEnabled;

  /**
     Private constructor.
     <p>
     The calling code must ensure that the mBase for this instance
     is set.
   */
  private PRThreadImpl()
  {
    // Defaults only: a proxy left in this state fails every validated call. The only caller shown
    // is the three-argument constructor, through this(), which then fills in the base.
    mBase = null;
    mSequence = -1;
    mDeclarativePageUtils = null;
    // caching starts enabled by default
    mCachingEnabled = true;
  }

  /**
      Private constructor that connects this object with a
      base acquired from PRThreadFactory
   */
  private PRThreadImpl(PRRequestorImpl aRequestor, String aName, Map aContext)
  {
    // The defaults are set first, then a base is acquired, and the sequence is read before
    // configureThread runs. Because of that order, this proxy already holds the matching base and
    // sequence when it is passed to configureThread, and the value saved is the one the base had
    // when it was handed out.
    this();
    mBase = PRThreadFactory.acquire();
    mSequence = mBase.getSequence();
    mBase.configureThread(aRequestor,this,aName,aContext);
  }

  /**
   * Each call builds a new proxy over a newly acquired base; existing proxies are never reused.
   * aName and aContext go unchanged to the base's configureThread.
   */
  public static final PRThreadImpl acquire(PRRequestorImpl aRequestor, String aName, Map aContext)
  {
    return new PRThreadImpl(aRequestor,aName,aContext);
  }

  /**
   * Check in two stages. A null base fails here with a fixed message. Otherwise the base judges
   * mSequence itself, so what makes a recycled or destroyed base reject the call is decided by
   * PRThreadBase.
   */
  private final void validateUse()
  {
    if (mBase==null)
    {
      throw new StaleThreadError("PRThreadImpl was explicitly destroyed");
    }
    mBase.validateUse(mSequence);
  }

  public final int getNextProfileSequenceCounter()
  {
    validateUse();
    return mBase.getNextProfileSequenceCounter();
  }

  /**
      Cleanup this thread through its base object.

      @param aDestroy destroy mode passed on to the base object
   */
  public final void cleanup(final int aDestroy)
  {
    // The validation runs before cleanup, so a proxy that is already stale throws instead of
    // cleaning up a base it no longer owns. Whether calls through this proxy still pass after
    // cleanup depends on what the base does to its sequence and destroyed state for the given
    // aDestroy mode.
    validateUse();
    mBase.cleanup(aDestroy);
  }

  public boolean getProfileThisThread()
  {
    validateUse();
    return mBase.getProfileThisThread();
  }

  public PrintWriter getProfileWriter()
  {
    validateUse();
    return mBase.getProfileWriter();
  }

  public void addTraceElement(String aString)
  {
    validateUse();
    mBase.addTraceElement(aString);
  }

  /**
   * Five-argument form; the base receives the arguments in the same order. The list that
   * aWhichList selects is interpreted only by the base.
   */
  public final void appendActivity(final int aWhichList,
                                   final String aClassName,
                                   final String aActivityName,
                                   final ClipboardPage aPrimaryPage,
                                   final ParameterPage aParamPage)
  {
    validateUse();
    mBase.appendActivity(aWhichList,
                         aClassName,
                         aActivityName,
                         aPrimaryPage,
                         aParamPage);
  }

  /**
   * Adds the other pages and a PAL duration statistic to the five-argument form, and passes both
   * to the base unchanged.
   */
  public final void appendActivity(final int aWhichList,
                                   final String aClassName,
                                   final String aActivityName,
                                   final ClipboardPage aPrimaryPage,
                                   final ParameterPage aParamPage,
                                   final List aOtherPages,
                                   final PALStatistic aPALDurationStatistic)
  {
    validateUse();
    mBase.appendActivity(aWhichList,
                         aClassName,
                         aActivityName,
                         aPrimaryPage,
                         aParamPage,
                         aOtherPages,
                         aPALDurationStatistic);
  }

  /**
   * This overload puts aActivityRuleClass before aClassName. Both are Strings, so swapping them
   * still compiles, and the base would then resolve the wrong class.
   */
  public final void appendActivity(final int aWhichList,
                                   final String aActivityRuleClass,
                                   final String aClassName,
                                   final String aActivityName,
                                   final ClipboardPage aPrimaryPage,
                                   final ParameterPage aParamPage)
  {
    validateUse();
    mBase.appendActivity(aWhichList,
                         aActivityRuleClass,
                         aClassName,
                         aActivityName,
                         aPrimaryPage,
                         aParamPage);
  }

  /**
   * Forwards to the base, which owns the activity lists that the appendActivity and
   * prependActivity calls fill.
   */
  public final void clearActivityLists()
  {
    validateUse();
    mBase.clearActivityLists();
  }

  public final Database getDatabase()
  {
    validateUse();
    return mBase.getDatabase();
  }

  public final ClipboardPage getNodePage()
  {
    validateUse();
    return mBase.getNodePage();
  }

  public final PRRequestor getRequestor()
  {
    validateUse();
    return mBase.getRequestor();
  }

  public final ClipboardPage getRequestorPage()
  {
    validateUse();
    return mBase.getRequestorPage();
  }

  public final ClipboardPage getThreadPage()
  {
    validateUse();
    return mBase.getThreadPage();
  }

  public final ClipboardPage getPrimaryPage()
  {
    validateUse();
    return mBase.getPrimaryPage();
  }

  public ChangedPropertyLists getChangeLists()
  {
    validateUse();
    return mBase.getChangeLists();
  }

  public Map getStepChangeList()
  {
    validateUse();
    return mBase.getStepChangeList();
  }
  
  public Map getStepChangeListForUpdate()
  {
    validateUse();
    return mBase.getStepChangeListForUpdate();
  }
  
  public String getCircumstanceValue(String aCircumstanceProp)
  {
    validateUse();
    return mBase.getCircumstanceValue(aCircumstanceProp);
  }
  
  public ClipboardProperty getCircumstanceProperty(String aCircumstanceProp)
  {
    validateUse();
    return mBase.getCircumstanceProperty(aCircumstanceProp);
  }

  public final Executable retrieveContext()
  {
    validateUse();
    return mBase.retrieveContext();
  }

  public final PublicAPI getPublicAPI()
  {
    validateUse();
    return mBase.getPublicAPI();
  }

  public final void updateContext(final Executable aExecutable)
  {
    validateUse();
    mBase.updateContext(aExecutable);
  }

  /**
   * Counterpart of the five-argument appendActivity with the same parameters; which end of the
   * list it inserts at is up to the base.
   */
  public final void prependActivity(final int aWhichList,
      final String    aClassName,
      final String    aActivityName,
      final ClipboardPage  aPrimaryPage,
      final ParameterPage   aParamPage)
  {
    validateUse();
    mBase.prependActivity(aWhichList,
                          aClassName,
                          aActivityName,
                          aPrimaryPage,
                          aParamPage);
  }

  /**
   * Runs the activities queued through the append and prepend methods; how the queue is drained is
   * up to the base.
   */
  public final void runActivities()
  {
    validateUse();
    mBase.runActivities();
  }

  /**
   * Separate entry point with the same shape as runActivities; the difference between the two is
   * defined only by the base.
   */
  public final void runActivitiesAlt()
  {
    validateUse();
    mBase.runActivitiesAlt();
  }

  /**
   * Lets callers test the base's activity queue before calling runActivities.
   */
  public boolean haveActivityQueue()
  {
    validateUse();
    return mBase.haveActivityQueue();
  }

  public void serviceInterrupts()
  {
    validateUse();
    mBase.serviceInterrupts();
  }

  public ClipboardPage createPage(String aClassName, String aPageName)
  {
    validateUse();
    return mBase.createPage(aClassName,aPageName);
  }

  public ClipboardPage createPage(String aClassName, String aPageName, boolean aOverrideReserved)
  {
    validateUse();
    return mBase.createPage(aClassName,aPageName,aOverrideReserved);
  }

  /**
   * Returns whatever the base's changePageAlias returns; its meaning is defined by the base.
   */
  public Object changePageAlias(String aName, ClipboardPage aPage)
  {
    validateUse();
    return mBase.changePageAlias(aName,aPage);
  }

  public String findName(ClipboardPage aPage)
  {
    validateUse();
    return mBase.findName(aPage);
  }

  public ClipboardPage getPage(String aName)
  {
    validateUse();
    return mBase.getPage(aName);
  }

  /**
   * Both thread names are passed to the base as given; this proxy does not check that the target
   * thread exists.
   */
  public void copyPageToAnotherThread(String aPageName, String aToThreadName)
  {
    validateUse();
    mBase.copyPageToAnotherThread(aPageName,aToThreadName);
  }
  
  public void copyPageFromAnotherThread(String aPageName, String aFromThreadName)
  {
    validateUse();
    mBase.copyPageFromAnotherThread(aPageName, aFromThreadName);
  }

  public final void putPage(String aName, ClipboardPage aPage)
  {
    validateUse();
    mBase.putPage(aName,aPage);
  }

  public boolean pageExists(String aName)
  {
    validateUse();
    return mBase.pageExists(aName);
  }

  public boolean directPageExists(String aName)
  {
    validateUse();
    return mBase.directPageExists(aName);
  }

  public boolean directPageExists(String aName, boolean aCheckDeclaratives)
  {
    validateUse();
    return mBase.directPageExists(aName, aCheckDeclaratives);
  }

  /**
   * The base's names are copied into a new HashSet on each call. A caller may therefore add or
   * remove entries without touching the base's collection, and later changes to the base's pages
   * do not show up in a set already returned. Each call costs one pass over all page names.
   */
  public Set getPageNames()
  {
    validateUse();
    Set returnSet = new HashSet();
    returnSet.addAll( mBase.getPageNames() );
    return returnSet;
  }

  public int getScope()
  {
    validateUse();
    return mBase.getScope();
  }

  public boolean removePage(String aName)
  {
    validateUse();
    return mBase.removePage(aName);
  }

  public boolean removePage(ClipboardPage aPage)
  {
    validateUse();
    return mBase.removePage(aPage);
  }

  /**
   * aKeepPages goes to the base unchanged; which pages survive is decided by the base's
   * removeAllPages.
   */
  public void removeAllPages(Vector aKeepPages)
  {
    validateUse();
    mBase.removeAllPages(aKeepPages);
  }

  public boolean renamePage(ClipboardPage aPage, String aName)
  {
    validateUse();
    return mBase.renamePage(aPage,aName);
  }

  public final DateTimeUtils getDateTimeUtils()
  {
    validateUse();
    return mBase.getDateTimeUtils();
  }

  public final Random getSystemRandom()
  {
    validateUse();
    return mBase.getSystemRandom();
  }

  public final Dictionary getDictionary()
  {
    validateUse();
    return mBase.getDictionary();
  }

  public ProcessingStatus getActivityStatus()
  {
    validateUse();
    return mBase.getActivityStatus();
  }

  public ProcessingStatus getStepStatus()
  {
    validateUse();
    return mBase.getStepStatus();
  }

  public final PAL getPAL()
  {
    validateUse();
    return mBase.getPAL();
  }

  public InfEngUtils getInfEngUtils()
  {
    validateUse();
    return mBase.getInfEngUtils();
  }

  public String getLocaleName(int aType)
  {
    validateUse();
    return mBase.getLocaleName(aType);
  }

  public String getTimeZoneName()
  {
    validateUse();
    return mBase.getTimeZoneName();
  }

  public String getCurrencyName()
  {
    validateUse();
    return mBase.getCurrencyName();
  }

  public final String getName()
  {
    validateUse();
    return mBase.getName();
  }

  public Map getFrameTransactionMap()
  {
    validateUse();
    return mBase.getFrameTransactionMap();
  }

  public void saveFrameData(String aFrameName, String aFrameData)
  {
    validateUse();
    mBase.saveFrameData(aFrameName, aFrameData);
  }
  
  public boolean checkTransactionId(String aFrameName, String aPostedId)
  {
    validateUse();
    return mBase.checkTransactionId(aFrameName, aPostedId);
  }
  
  /**
   * Unlike checkTransactionId, which uses the base's two-argument overload, this calls the
   * three-argument overload with false. The two public methods therefore differ only in that flag,
   * whose effect is defined by the base.
   */
  public boolean validateTransactionId(String aFrameName, String aPostedId)
  {
    validateUse();
    return mBase.checkTransactionId(aFrameName, aPostedId, false);
  }
  
  public final void prepareTransactionProcessing(String aFrameName)
  {
    validateUse();
    mBase.prepareTransactionProcessing(aFrameName);
  }
  
  /**
   * aGenerateIDOnly is forwarded as is; what the base skips when it is true is decided by the
   * base.
   */
  public final void generateTransactionId(String aFrameName, boolean aGenerateIDOnly)
  {
    validateUse();
    mBase.generateTransactionId(aFrameName, aGenerateIDOnly);
  }
  
  public DeclarativeContext getDeclarativeContext()
  {
    validateUse();
    return mBase.getDeclarativeContext();
  }

  public boolean getDisableAutoChaining()
  {
    validateUse();
    return mBase.getDisableAutoChaining();
  }

  public void setDisableAutoChaining(boolean aValue)
  {
    validateUse();
    mBase.setDisableAutoChaining( aValue );
  }

  public boolean getInferenceEngineEnabled()
  {
    validateUse();
    return mBase.getInferenceEngineEnabled();
  }

  public void setInferenceEngineEnabled(boolean aValue)
  {
    validateUse();
    mBase.setInferenceEngineEnabled( aValue );
  }

  /**
   * Returns the base's result, which may differ from aValue; the base decides what the returned
   * flag means.
   */
  public boolean setInferenceEngineActive(boolean aValue)
  {
    validateUse();
    return mBase.setInferenceEngineActive( aValue );
  }

  public boolean getJavaPageObjectGenerationEnabled()
  {
    validateUse();
    return mBase.getJavaPageObjectGenerationEnabled();
  }

  public boolean setJavaPageObjectGenerationEnabled(boolean aValue)
  {
    validateUse();
    return mBase.setJavaPageObjectGenerationEnabled( aValue );
  }

  public boolean getReadDeclareRulesEnabled()
  {
    validateUse();
    return mBase.getReadDeclareRulesEnabled();
  }

  /**
   * Retrieve whether PropertyInfo lookups are enabled on this thread.
   */
  public boolean getPropertyInfoLookupEnabled()
  {
    validateUse();
    return mBase.getPropertyInfoLookupEnabled();
  }

  /**
   * Enables or disables the propertyInfo lookups on this thread.
   *
   * @param aValue - value of boolean for flag
   */
  public void setPropertyInfoLookupEnabled(boolean aValue)
  {
    validateUse();
    mBase.setPropertyInfoLookupEnabled(aValue);
  }

  public void setReadDeclareRulesEnabled(boolean aValue)
  {
    validateUse();
    mBase.setReadDeclareRulesEnabled( aValue );
  }

  public long getLastAccess()
  {
    validateUse();
    return mBase.getLastAccess();
  }

  public void updateLastAccess()
  {
    validateUse();
    mBase.updateLastAccess();
  }

  /**
   * InvalidLocaleException comes from the base. A stale proxy throws StaleThreadError first,
   * before any locale check.
   */
  public void setLocaleName(String aName)
          throws InvalidLocaleException
  {
    validateUse();
    mBase.setLocaleName(aName);
  }

  public void setLocaleName(int aID, String aName)
          throws InvalidLocaleException
  {
    validateUse();
    mBase.setLocaleName(aID,aName);
  }

  /**
   * aSaveAllPages and aDelete are both forwarded unchanged; the returned Map is the base's own. It
   * is not copied the way getPageNames copies its result.
   */
  public Map passivateThread(boolean aSaveAllPages, boolean aDelete)
  {
    validateUse();
    return mBase.passivateThread(aSaveAllPages, aDelete);
  }

  /**
   * Takes a context Map such as the one passivateThread returns; the base decides how to apply it.
   */
  public void activateThread(Map aContext)
  {
    validateUse();
    mBase.activateThread(aContext);
  }

  /**
   * Pairs with restoreLiveData, which takes the Map produced here.
   */
  public final Map saveLiveData()
  {
    validateUse();
    return mBase.saveLiveData();
  }

  public final void restoreLiveData(Map aContext)
  {
    validateUse();
    mBase.restoreLiveData(aContext);
  }

  public int estimateDataSize()
  {
    validateUse();
    return mBase.estimateDataSize();
  }

  /**
   * Reports staleness without throwing, so it is the one way to test a proxy without catching
   * StaleThreadError. The checks run in order: a null base, then a sequence mismatch, then the
   * base's own flag. For example, if this proxy saved 5 and the base now reports 6, the result is
   * true without consulting the base's destroyed flag. The method is synchronized on this proxy,
   * while the other methods are not.
   */
  public synchronized boolean isDestroyed()
  {
    if (mBase==null)
      return true;
    if (mBase.getSequence()!=mSequence)
      return true;
    return mBase.isDestroyed();
  }

  public void resetRuleImpl()
  {
    validateUse();
    mBase.resetRuleImpl();
  }

  /**
   * Stores the generated implementation under aKeys in the base. getRuleImpl later looks it up by
   * the same keys plus an aspect, and resetRuleImpl clears what the base holds.
   */
  public void saveRuleImpl(StringMap aKeys, GeneratedJava aImpl)
  {
    validateUse();
    mBase.saveRuleImpl(aKeys,aImpl);
  }

  public GeneratedJava getRuleImpl(StringMap aKeys, String aAspect)
  {
    validateUse();
    return mBase.getRuleImpl(aKeys,aAspect);
  }

  public MessageEvaluator getMessageEvaluator()
  {
    validateUse();
    return mBase.getMessageEvaluator();
  }

  public final ClipboardPage getParentPage()
  {
    validateUse();
    return mBase.getParentPage();
  }

  public final ClipboardPage getParentPageOrGroup()
  {
    validateUse();
    return mBase.getParentPageOrGroup();
  }

  public final ClipboardProperty getParentProperty()
  {
    validateUse();
    return mBase.getParentProperty();
  }

  public final ClipboardObject getParent()
  {
    validateUse();
    return mBase.getParent();
  }

  /**
   * The new parent is kept in the base, not in this proxy, so getParent and its related getters
   * all read it back from the base.
   */
  public final void setParent(ClipboardObject aParent)
  {
    validateUse();
    mBase.setParent(aParent);
  }

  public final PageDirectory getDirectory()
  {
    validateUse();
    return mBase.getDirectory();
  }

  public final ClipboardPage getTopLevelPage()
  {
    validateUse();
    return mBase.getTopLevelPage();
  }

  public final ClipboardPage getTopLevelPage(String aExcludingClass)
  {
    validateUse();
    return mBase.getTopLevelPage(aExcludingClass);
  }

  public final ClipboardPage getTopLevelPageOfClass(String aClass)
  {
    validateUse();
    return mBase.getTopLevelPageOfClass(aClass);
  }

  public final String getTopLevelPageClass(String aClass)
  {
    validateUse();
    return mBase.getTopLevelPageClass(aClass);
  }

  public final PRThread getThread()
  {
    validateUse();
    return mBase.getThread();
  }

  public final boolean isSynchronized()
  {
    validateUse();
    return mBase.isSynchronized();
  }

  public final void setSynchronized(boolean aIsSynchronized)
  {
    validateUse();
    mBase.setSynchronized(aIsSynchronized);
  }

  /**
   * Kept in this proxy rather than the base, with no validateUse, so it works even on a destroyed
   * proxy and is not shared with any other proxy over the same base. It starts true.
   */
  public void setCacheEnabled(boolean aEnabled)
  {
    mCachingEnabled = aEnabled;
  }

  /**
   * Reads the proxy-local flag without validation; it returns true until setCacheEnabled is
   * called.
   */
  public boolean getCacheEnabled()
  {
    return mCachingEnabled;
  }

  /**
   * Returns the base's result; whether that is the earlier blocked state is decided by the base.
   * The same holds for the three other blockShowMe methods that follow.
   */
  public boolean blockShowMeInsert(boolean aIsBlocked)
  {
    validateUse();
    return mBase.blockShowMeInsert(aIsBlocked);
  }

  public boolean blockShowMeProperty(boolean aIsBlocked)
  {
    validateUse();
    return mBase.blockShowMeProperty(aIsBlocked);
  }

  public boolean blockShowMeDeclarative(boolean aIsBlocked)
  {
    validateUse();
    return mBase.blockShowMeDeclarative(aIsBlocked);
  }

  public boolean blockShowMeFieldValue(boolean aIsBlocked)
  {
    validateUse();
    return mBase.blockShowMeFieldValue(aIsBlocked);
  }

  public boolean isShowMeInsertBlocked()
  {
    validateUse();
    return mBase.isShowMeInsertBlocked();
  }

  public boolean isShowMePropertyBlocked()
  {
    validateUse();
    return mBase.isShowMePropertyBlocked();
  }

  public boolean isShowMeDeclarativeBlocked()
  {
    validateUse();
    return mBase.isShowMeDeclarativeBlocked();
  }

  public boolean isShowMeFieldValueBlocked()
  {
    validateUse();
    return mBase.isShowMeFieldValueBlocked();
  }

  /**
   * Proxy-local flag, false by default and never reset by construction. Neither accessor calls
   * validateUse.
   */
  private boolean mIsProcessingDeferredOperations;
  public boolean isProcessingDeferredOperations()
  {
    return mIsProcessingDeferredOperations;
  }

  public void setIsProcessingDeferredOperations(boolean flag)
  {
    mIsProcessingDeferredOperations = flag;
  }
  
  /**
   * The override is stored in the base and read back through getRuleDateOverride; the base decides
   * how a null value is handled.
   */
  public void setRuleResolutionDateOverride(Date aDateOverride)
  {
    validateUse();
    mBase.setRuleResolutionDateOverride(aDateOverride);
  }

  public Date getRuleDateOverride()
  {
    validateUse();
    return mBase.getRuleDateOverride();
  }
  
  public String getLastWorkItemForFlowInvocation()
  {
    validateUse();
    return mBase.getLastWorkItemForFlowInvocation();
  }

  public void setLastWorkItemForFlowInvocation(String aLastWorkItemForFlowInvocation)
  {
    validateUse();
    mBase.setLastWorkItemForFlowInvocation(aLastWorkItemForFlowInvocation);
  }

  public void setProfileThisThread(boolean aValue)
  {
    validateUse();
    mBase.setProfileThisThread(aValue);
  }

  /**
   * Forwards to the base's clearDeclarativePageData, not to a method named after freshness.
   * Whatever that base method clears is what this call discards, including the markers that
   * setEvaluatedFreshness records.
   */
  public void clearAlreadyEvaluatedFreshness()
  {
    validateUse();
    mBase.clearDeclarativePageData();
  }

  /**
   * Reads the per-key marker that setEvaluatedFreshness sets; the markers are dropped by
   * clearAlreadyEvaluatedFreshness.
   */
  public boolean haveAlreadyEvaluatedFreshness(String aKey)
  {
    validateUse();
    return mBase.haveAlreadyEvaluatedFreshness(aKey);
  }

  public void setEvaluatedFreshness(String aKey)
  {
    validateUse();
    mBase.setEvaluatedFreshness(aKey);
  }
  
  /**
   * Sets the isDeclarativePageName flag of the page's name
   * @param aName - Name of the page
   * @param aIsDeclarative - Boolean is this page name was generated as a declarative page
   */
  public void setIsDeclarativePageName(String aName, boolean aIsDeclarative)
  {
    validateUse();
    mBase.setIsDeclarativePageName(aName, aIsDeclarative);
  }
  
  /**
   * Removes a Declarative page from PRThreadBase
   * @param aPageName the name of the page to be removed
   * @return boolean - is the aPageName was found and removed
   */
  public boolean removeDeclarativePage(String aPageName)
  {
    validateUse();
    return mBase.removeDeclarativePage(aPageName);
  }

  public Set getThreadDeclarativePageNames()
  {
    validateUse();
    return mBase.getThreadDeclarativePageNames();
  }
  
  public Set getNodeDeclarativePageNames()
  {
    validateUse();
    return mBase.getNodeDeclarativePageNames();
  }

  public String getDeclarativePageInfo(String aFullPageName)
  {
    validateUse();
    return mBase.getDeclarativePageInfo(aFullPageName);
  }

  /**
   * Built at most once per proxy, on first use, and bound to this proxy. There is no validateUse
   * here, so the helper can be created or returned after the proxy is stale; any call the helper
   * makes back into this proxy is still validated. Creation is not synchronized.
   */
  public DeclarativePageUtils getDeclarativePageUtils()
  {
    if (mDeclarativePageUtils == null)
    {
      mDeclarativePageUtils = new DeclarativePageUtilsImpl(this);
    }
    return mDeclarativePageUtils;
  }

  // 
  // FrameTransactionMap
  //
  public class FrameTransactionMapping implements Serializable
  {
    /**
     * A fixed serialVersionUID keeps streams written with this class readable as long as
     * writeObject and readObject keep their field order.
     */
    static final long serialVersionUID = 1605070119251920000L;
    /**
     * Transaction id stored for one frame.
     */
    public String    mTransactionId;
    /**
     * Frame data saved for the same frame.
     */
    public String    mFrameData;
    /**
     * Last update time, returned by getLastUpdate; its unit is set by whoever fills the field.
     */
    public long      mLastUpdated;

    // Custom serialization code

    private void writeObject(ObjectOutputStream out) throws IOException
    {
       // Writes three objects in a fixed order: id, data, then the time boxed as a Long.
       // readObject must read them in exactly this order and with matching casts, or
       // deserialization fails with a ClassCastException.
       out.writeObject(mTransactionId);
       out.writeObject(mFrameData);
       out.writeObject(new Long(mLastUpdated));
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
      // Reads in the order writeObject writes. Because the time is always written as a non-null
      // Long, the unboxing two lines below does not meet a null from a stream this class wrote.
      mTransactionId = (String) in.readObject();
      mFrameData = (String) in.readObject();
      mLastUpdated = ((Long) in.readObject()).longValue();
    }

    /**
     * Returns the raw field value unchanged.
     */
    public long getLastUpdate()
    {
      return mLastUpdated;
    }
  }

  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  /**
   * Computed once, when the class loads, by registering with ModuleVersion.
   */
  public static final String VERSION   = ModuleVersion.register("$Id: PRThreadImpl.java,v 1.168 2007/03/22 21:07:43 devuser Exp $");

  private static final LogHelper oLog =
          new LogHelper(PRThreadImpl.class);

}
