/*
 * Wraps a PRThreadBase obtained from PRThreadFactory in a handle that, on most calls, checks the
 * base still belongs to this handle before forwarding the call. The link is the sequence number
 * read from the base at construction. validateUse and isValid hand it to the base, and isDestroyed
 * treats a changed base sequence as destruction. Most methods are straight delegations. A few
 * build their result here: the merged page-name set, the hashed name for passivated pages, the
 * events broadcast to every thread of the requestor, and the bit-flag save and restore of
 * inference settings around a critical area. Creation and cleanup stack traces are kept only while
 * a dedicated debug logger is on.
 */
package com.lanritec.belvarex.session.internal.mgmt;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.PRDataThreadState;
import com.lanritec.belvarex.data.external.clipboard.ChangedPropertyLists;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardSettings;
import com.lanritec.belvarex.data.external.clipboard.ClipboardUtilities;
import com.lanritec.belvarex.data.external.clipboard.PageMetaData;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.deploy.external.PRDeployThreadState;
import com.lanritec.belvarex.exec.external.PRExecThreadState;
import com.lanritec.belvarex.exec.external.basic.UserSpecializations;
import com.lanritec.belvarex.exec.external.declare.infengine.DeclarativeContext;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageConstantsAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.belvarex.exec.internal.declare.infengine.DeclarativeMetadataUtil;
import com.lanritec.belvarex.generation.external.PRGenThreadState;
import com.lanritec.belvarex.monitor.external.PRMonThreadState;
import com.lanritec.belvarex.monitor.external.pal.PALStatistic;
import com.lanritec.belvarex.priv.DataImportUtils;
import com.lanritec.belvarex.priv.DeclarativePageUtils;
import com.lanritec.belvarex.priv.InfEngUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PushNotificationsUtils;
import com.lanritec.belvarex.priv.runtime.DataPageAccessDetail;
import com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime;
import com.lanritec.belvarex.priv.runtime.IPackageRuntime;
import com.lanritec.belvarex.priv.runtime.IUIEngine;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.DedicatedQueueProcessor;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.context.PRQueueManager;
import com.lanritec.belvarex.pub.context.PRRequestProcessor;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.PageDirectory;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.context.StaleThreadError;
import com.lanritec.belvarex.pub.context.StandardQueueProcessor;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.pal.PAL;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.Random;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.DataPageMetaData;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IMessageEvaluator;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.PassivationException;
import com.lanritec.belvarex.session.external.mgmt.QueueProcessorMessageManager;
import com.lanritec.belvarex.session.external.mgmt.RequestorLockInfo;
import com.lanritec.belvarex.session.internal.authorization.Authorization;
import com.lanritec.belvarex.session.internal.authorization.AuthorizationUtils;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.StreamChangeTracker;
import com.lanritec.belvarex.session.internal.mgmt.base.AbstractPageDirectory;
import com.lanritec.belvarex.session.internal.mgmt.base.PageDirectoryHandle;
import com.lanritec.belvarex.session.internal.mgmt.base.PageDirectoryInternal;
import com.lanritec.belvarex.session.internal.mgmt.base.ThreadUITransaction;
import com.lanritec.belvarex.session.internal.mgmt.util.FlushDeclarativePageEvent;
import com.lanritec.belvarex.session.internal.mgmt.util.GatewayCacheChangeEvent;
import com.lanritec.belvarex.session.internal.mgmt.util.PxUseLocaleEvent;
import com.lanritec.belvarex.session.internal.mgmt.util.SecuritySnapshotChangeEvent;
import com.lanritec.platform.web.session.security.urltamp.QueryParamRegistrar;

import java.io.IOException;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;
import java.util.Vector;
import java.util.function.BiFunction;

/**
 * This class acts as a proxy: responsibility for the
 * work is passed to PRThreadBase, but the acquire and validateUse mechanism is managed here.
 */
public final class PRThreadImpl extends PageDirectoryHandle implements IPRThread
{
  private static final String VERSION = ModuleVersion.register("$Id: PRThreadImpl.java 192149 2016-05-11 08:43:51Z devuser $");
  /**
   * General logger for this class. Only its debug level is consulted here, to trace changes to the
   * autochaining, autopopulate and data page loading switches together with the stack that made
   * each change.
   */
  private static final LogHelper oLog = new LogHelper(PRThreadImpl.class);
  /**
   * Logger chosen by name rather than by class, so creation and cleanup tracing can be switched on
   * by itself. While its debug level is on, the constructor and cleanup capture Throwables that
   * hold the calling stack.
   */
  private static final LogHelper oLogThreadCreationDestruction = new LogHelper("com.lanritec.thread.LogThreadCreationDestruction");
  
  /**
   * Bit flags packed into the int that beginCriticalArea returns and endCriticalArea reads back.
   * 0x02, 0x04 and 0x08 record the prior settings for a call made with fromThreadContainer false.
   * 0x10, 0x20 and 0x40 record the same three settings for a call made with true, and 0x01 marks
   * that such a result must be restored. Each value is a distinct single bit, so they combine with
   * | without overlapping.
   */
  public static final int CRIT_MUST_RESET_TLS_THREAD = 0x01;
  public static final int CRIT_AUTOCHAINING_DISABLED = 0x02;
  public static final int CRIT_INFENGINE_ENABLED = 0x04;
  public static final int CRIT_PROPINFOLOOKUP_ENABLED = 0x08;
  public static final int CRIT_TLS_AUTOCHAINING_DISABLED = 0x10;
  public static final int CRIT_TLS_INFENGINE_ENABLED = 0x20;
  public static final int CRIT_TLS_PROPINFOLOOKUP_ENABLED = 0x40;

  // the context object: this is the implementation used by the PRThreadImpl here.
  public PRThreadBase mBase = null;
  /**
   * Sequence of mBase as captured at construction. It holds -1 only until the constructor assigns
   * it. Every validateUse and isValid call hands this value to the base, and isDestroyed treats
   * any later difference from mBase.getSequence() as destruction.
   */
  private long mSequence = -1;
  /**
   * Stack captured at construction. It is non-null only if creation/destruction debug logging was
   * on at that moment, and getCreated returns it unchanged.
   */
  private Throwable mCreated = null;
  /**
   * Stack captured when cleanup starts, under the same logger condition. It stays null otherwise,
   * a later cleanup call with logging on replaces it, and getDestroyed returns it.
   */
  private Throwable mDestroyed = null;
  

  /**
   * private constructor. note that PRThreadBase contains significant initialization logic. we defer this once the object is
   * acquired and usable within the PRThreadImpl.
   */
  private PRThreadImpl(IPRRequestor aRequestor, String aName, Map aContext)
  {
    this(aRequestor, aName, aContext, false);
  }

  /**
   * private constructor. note that PRThreadBase contains significant initialization logic. we defer this once the object is
   * acquired and usable within the PRThreadImpl.
   */
  private PRThreadImpl(IPRRequestor aRequestor, String aName, Map aContext, boolean aSkipAuth)
  {
    // The base is obtained first and its sequence is read straight away. The captured value
    // therefore belongs to the base this handle is about to configure, and every later validation
    // compares against it.
    mBase = PRThreadFactory.acquire();
    mSequence = mBase.getSequence();
    // configureThread receives this handle together with the caller's requestor, name and context.
    // aSkipAuth is forwarded unchanged.
    mBase.configureThread(aRequestor, this, aName, aContext, aSkipAuth);
    
    // Creation is traced only while the dedicated logger is on. The Throwable is kept in mCreated,
    // so getCreated can later show where this handle was built. When no requestor is given, an
    // empty id is written.
    if(oLogThreadCreationDestruction.isDebugEnabled()){
    	mCreated = new Throwable();
    	
    	StringBuilder sb = new StringBuilder(50);
    	sb.append("PRThreadImpl creation   <Requestor owning this Thread : ").append( aRequestor != null ? aRequestor.getId() : "").append("> ");
    	sb.append("<Assigned name for this Thread : ").append(aName).append(">");
    	oLogThreadCreationDestruction.debug(sb.toString(), mCreated );
    }
  }
  
  /**
   * we acquire our pagedirectory, and at the same time create and configure the hidden implementation.
   */
  public final static PRThreadImpl acquire(IPRRequestor aRequestor, String aName, Map aContext)
  {
    // Both factories build a new handle on every call. This one fixes aSkipAuth to false.
    return new PRThreadImpl(aRequestor, aName, aContext, false);
  }
  
  /**
   * we acquire our pagedirectory, and at the same time create and configure the hidden implementation.
   */
  public final static PRThreadImpl acquire(IPRRequestor aRequestor, String aName, Map aContext, boolean aSkipAuth)
  {
    // Lets the caller choose aSkipAuth, which reaches configureThread through the constructor
    // unchanged.
    return new PRThreadImpl(aRequestor, aName, aContext, aSkipAuth);
  }

  /**
   * this method validates that the our hidden context is correct. this method is invoked when external caller access attempts
   * to use this object, through the public API.
   */
  @Override
  public final void validateUse()
  {
    // A null base counts as stale and raises StaleThreadError at once. Otherwise the decision is
    // left to the base, which is given the sequence captured at construction.
    if(mBase == null){
      throw new StaleThreadError("PRThreadImpl was explicitly destroyed");
    }

    mBase.validateUse(mSequence);
    return;
  }
  
  /**
   * Non-throwing counterpart of validateUse. It returns false for a null base, and otherwise the
   * base's silent check of the captured sequence.
   */
  @Override
  public final boolean isValid()
  {
    if(mBase == null){
      return false;
    }
    
    return mBase.validateUseSilently(mSequence);
  }

  /**
   * method to tag the thread with a flag indicating if the thread is serving as root for a static assembly.
   */
  @Override
  public void setStaticAssembly(boolean isStaticAssembly){
    // Static assembly flag accessors validate, then read or write the flag held by the base.
    validateUse();
    mBase.setStaticAssembly(isStaticAssembly);
  }
  
  /**
   * method to query the thread with a flag indicating if the thread is serving as root for a static assembly.
   * 
   * @return boolean - whether thread is static assembly
   */
  @Override
  public boolean getStaticAssembly()
  {
    validateUse();
    return mBase.getStaticAssembly();
  }
  
  /**
   * The requestor id, thread name and passivation thread name are read before validation and
   * before mBase.cleanup runs. This lets the trace in the finally block report them whatever state
   * cleanup leaves behind. A null aPassivationThread or null requestor yields an empty string in
   * the trace.
   */
  public final void cleanup(int aDestroy, IPRThread aPassivationThread) throws PassivationException
  {
	  String requestorId = (mBase.getRequestor() != null) ? mBase.getRequestor().getId() : "";
	  String name = mBase.getName();
	  String passivationThreadName = aPassivationThread != null ? aPassivationThread.getName() : "";
	  
	  // Validation follows those reads, so a stale handle still throws StaleThreadError before any
	  // cleanup work starts.
	  validateUse();
	  
	  if(oLogThreadCreationDestruction.isDebugEnabled()){
	    // Captured before the base's cleanup, so the stack stored in mDestroyed points at the
	    // caller of cleanup.
	    mDestroyed = new Throwable();
	  }
	  
	  // The finally block writes the trace even when mBase.cleanup throws PassivationException or
	  // an unchecked error, and the exception still propagates to the caller.
	  try{
		  mBase.cleanup(aDestroy, aPassivationThread);
	  }
	  finally{
		  if(oLogThreadCreationDestruction.isDebugEnabled()){
			 
			StringBuilder sb = new StringBuilder(50);
			sb.append("PRThreadImpl.cleanup() ");
			sb.append("<Requestor owning this Thread : ").append(requestorId).append("> ");
			sb.append("<Thread Name : ").append(name).append("> ");
			sb.append("< aDestroy :").append(aDestroy).append("> ");
			sb.append("< aPassivationThread :").append(passivationThreadName).append(">");
			oLogThreadCreationDestruction.debug(sb.toString(), mDestroyed );
		  }
	  }

  }
  
  /**
   * Both trace overloads validate and hand either a text or a stack frame to the base.
   */
  @Override
  public void addTraceElement(String aString) 
  {
    validateUse();
    mBase.addTraceElement(aString);
  }

  @Override
  public void addTraceElement(PRStackFrame aFrame) 
  {
    validateUse();
    mBase.addTraceElement(aFrame);
  }

  /**
   * The four appendActivity overloads share one pattern: validate, then forward every argument
   * unchanged. They differ only in their argument lists. One adds isFromWeb, one adds other pages
   * and a PAL duration statistic, and one puts an activity rule class ahead of the class name.
   */
  @Override
  public final void appendActivity(int aWhichList, String aClassName, String aActivityName, ClipboardPage aPrimaryPage,
      ParameterPage aParamPage, boolean isFromWeb)
  {
    validateUse();
    mBase.appendActivity(aWhichList, aClassName ,aActivityName, aPrimaryPage, aParamPage, isFromWeb);
  }
  
  @Override
  public final void appendActivity(int aWhichList, String aClassName, String aActivityName, ClipboardPage aPrimaryPage,
      ParameterPage aParamPage)
  {
    validateUse();
    mBase.appendActivity(aWhichList, aClassName ,aActivityName, aPrimaryPage, aParamPage);    
  }
  
  @SuppressWarnings("rawtypes")
  @Override
  public final void appendActivity(int aWhichList, String aClassName, String aActivityName, ClipboardPage aPrimaryPage,
		      ParameterPage aParamPage, List aOtherPages, PALStatistic aPALDurationStatistic)
  {
    validateUse();
    mBase.appendActivity(aWhichList, aClassName ,aActivityName, aPrimaryPage, aParamPage, aOtherPages, aPALDurationStatistic);    
  }

  @Override
  public final void appendActivity(int aWhichList, String aActivityRuleClass, String aClassName, String aActivityName, 
      ClipboardPage aPrimaryPage, ParameterPage aParamPage)
  {
    validateUse();
    mBase.appendActivity(aWhichList, aActivityRuleClass, aClassName ,aActivityName, aPrimaryPage, aParamPage);    
  }

  /**
   * Validates, then asks the base to clear its activity lists; prependActivity and runActivities
   * below follow the same validate-then-forward order.
   */
  @Override
  public final void clearActivityLists()
  {
    validateUse();
    mBase.clearActivityLists();
  }
  
  @Override
  public final Database getDatabase()
  {
    validateUse();
    Database answer = mBase.getDatabase();
    return answer;
  }

  /**
   * Same object as getDatabase, but validateUse is skipped, so the sequence check never throws
   * StaleThreadError here. A null base still fails with a NullPointerException. The other
   * NoUsageValidation getters follow the same rule.
   */
  @Override
  public final Database getDatabaseNoUsageValidation()
  {
    Database answer = mBase.getDatabase();
    return answer;
  }
  
  @Override
  public final ClipboardPage getNodePage()
  {
    validateUse(); 
    ClipboardPage answer = mBase.getNodePage();
    return answer;
  }
  
  @Override
  public final PRRequestor getRequestorNoUsageValidation()
  {
    PRRequestor answer = mBase.getRequestor();
    return answer;
  }
  
  /**
   * The base returns a PRRequestor, which is cast to IPRRequestor. The base's requestor must
   * therefore implement that interface, or a ClassCastException follows. A null requestor passes
   * the cast as null.
   */
  @Override
  public final IPRRequestor getRequestor()
  {
    validateUse();
    PRRequestor answer = mBase.getRequestor();
    return (IPRRequestor)answer;
  }

  @Override
  public final ClipboardPage getRequestorPage()
  {
    validateUse();
    ClipboardPage answer = mBase.getRequestorPage();
    return answer;
  }

  @Override
  public final ClipboardPage getThreadPage()
  {
    validateUse();
    ClipboardPage answer = mBase.getThreadPage();
    return answer;
  }

  @Override
  public final ClipboardPage getPrimaryPage()
  {
    validateUse();
    ClipboardPage answer = mBase.getPrimaryPage();
    return answer;
  }

  /**
   * Change lists and step change lists come from the base after validation. The ForUpdate variant
   * is a separate call on the base, and this handle adds nothing of its own.
   */
  @Override
  public ChangedPropertyLists getChangeLists()
  {
    validateUse(); 
    return mBase.getChangeLists();
  }
 
  @Override
  public Map getStepChangeList()
  {
    validateUse(); 
    return mBase.getStepChangeList();
  }

  @Override
  public Map getStepChangeListForUpdate()
  {
    validateUse(); 
    return mBase.getStepChangeListForUpdate();
  }

  /**
   * Circumstance lookups validate and return the base's answer, either as text or as the property
   * itself.
   */
  @Override
  public String getCircumstanceValue(String aCircumstanceProp)
  {
    validateUse(); 
    String answer = mBase.getCircumstanceValue(aCircumstanceProp);
    return answer;
  }

  @Override
  public ClipboardProperty getCircumstanceProperty(String aCircumstanceProp)
  {
    validateUse(); 
    ClipboardProperty answer = mBase.getCircumstanceProperty(aCircumstanceProp);
    return answer;
  }
  
  /**
   * retrieveContext and updateContext move an IExecutable out of and into the base after
   * validation.
   */
  @Override
  public final IExecutable retrieveContext()
  {
    validateUse();
    IExecutable answer = mBase.retrieveContext();
    return answer;
  }
  
  @Override
  public final PublicAPI getPublicAPI()
  {
    validateUse();
    PublicAPI answer = mBase.getPublicAPI();
    return answer;
  }
  
  /**
   * Unvalidated twin of getPublicAPI; it returns the same base object without the sequence check.
   */
  @Override
  public final PublicAPI getPublicAPINoUsageValidation()
  {
    PublicAPI answer = mBase.getPublicAPI();
    return answer;
  }

  @Override
  public final void updateContext(IExecutable aExecutable)
  {
    validateUse();
    mBase.updateContext(aExecutable);
  }

  @Override
  public final void prependActivity(int aWhichList, String aClassName, String aActivityName, ClipboardPage aPrimaryPage,
      ParameterPage aParamPage)
  {
    validateUse();
    mBase.prependActivity(aWhichList, aClassName ,aActivityName, aPrimaryPage, aParamPage);
  }
 
  @Override
  public final void runActivities()
  {
    validateUse();
    mBase.runActivities();
  }

  @Override
  public final void runActivitiesAlt()
  {
    validateUse();
    mBase.runActivitiesAlt();
  }
  
  @Override
  public boolean haveActivityQueue()
  {
    validateUse();
    return mBase.haveActivityQueue();
  }
  
  /**
   * Lets the base service interrupts for this thread after the usual validation.
   */
  @Override
  public void serviceInterrupts()
  {
    validateUse();
    mBase.serviceInterrupts();
  }

  /**
   * Passes false as the third argument to the three-argument createPage.
   */
  @Override
  public ClipboardPage createPage(String aClassName, String aPageName)
  {
    return createPage(aClassName, aPageName, false);
  }

  /**
   * The page-building function is passed through untouched; this handle neither calls it nor
   * checks it.
   */
  @Override
  public ClipboardPage createPage(String aClassName, String aPageName, boolean aOverrideReserved, 
	               BiFunction<PageDirectory, Boolean, ClipboardPage> createPageFunction)
  {
    validateUse();
    ClipboardPage answer = mBase.createPage(aClassName, aPageName, aOverrideReserved, createPageFunction);
    return answer;
  }

  /**
   * Defaults aReservedPageName to true. Callers that need false use the three-argument form.
   */
  @Override
  public ClipboardPage createPageForPageNew(String aClassName, String aPageName)
  {
    return createPageForPageNew(aClassName, aPageName, true);
  }
  
  @Override
  public ClipboardPage createPageForPageNew(String aClassName, String aPageName, boolean aReservedPageName)
  {
    validateUse();
    ClipboardPage answer = mBase.createPageForPageNew(aClassName, aPageName, aReservedPageName);
    return answer;
  }
  
  /**
   * Validates, then lets the base rebind aName to aPage; the returned Object is the base's result,
   * unchanged.
   */
  @Override
  public Object changePageAlias(String aName, ClipboardPage aPage)
  {
    validateUse();
    Object answer = mBase.changePageAlias(aName, aPage);
    return answer;
  }
  
  @Override
  public String findName(ClipboardPage aPage)
  {
    validateUse();
    String answer = mBase.findName(aPage);
    return answer;
  }

  /**
   * Passes true as the flag to mBase.getPage. getPageNoAccessUpdate passes false instead, and
   * getPage(String, boolean) lets the caller choose.
   */
  @Override
  public ClipboardPage getPage(String aName)
  {
    validateUse();
    ClipboardPage answer = mBase.getPage(aName, true);
    return answer;
  }

  /**
   * Parameterised lookups forward the ParameterPage as given. The three-argument form adds
   * aCreateIfMissing for the base.
   */
  @Override
  public final ClipboardPage getPage(String aName, ParameterPage aParameterPage)
  {
    validateUse();
    ClipboardPage answer = mBase.getPage(aName, aParameterPage);
    return answer;
  }

  @Override
  public final ClipboardPage getPage(String aName, ParameterPage aParameterPage, boolean aCreateIfMissing)
  {
    validateUse();
    ClipboardPage answer = mBase.getPage(aName, aParameterPage, aCreateIfMissing);
    return answer;
  }
  
  @Override
  public ClipboardPage getPage(String aName, boolean aFlag)
  {
    validateUse();
    ClipboardPage answer = mBase.getPage(aName, aFlag);
    return answer;
  }
  
  /**
   * Identical to getPage(String) except that false, not true, is passed as the base's flag.
   */
  @Override
  public ClipboardPage getPageNoAccessUpdate(String aName)
  {
    validateUse(); 
    ClipboardPage answer = mBase.getPage(aName, false);
    return answer;
  }
  
  /**
   * Looks the name up only through the base's getPageInThread, after validation.
   */
  @Override
  public ClipboardPage getPageInThread(String  aName)
  {
	  validateUse(); 
	  ClipboardPage answer = mBase.getPageInThread(aName);
	  return answer;
  }
  
  /**
   * Both auto-populate lookups pass aCheckDeclarativePage on to the base, optionally with a
   * parameter page.
   */
  @Override
  public final ClipboardPage getPageForAutoPopulate(String aName, boolean aCheckDeclarativePage)
  {
    validateUse();
    ClipboardPage answer = mBase.getPageForAutoPopulate(aName, aCheckDeclarativePage);
    return answer;
  }
  
  @Override
  public final ClipboardPage getPageForAutoPopulate(String aName, ParameterPage aParamterPage, boolean aCheckDeclarativePage)
  {
    validateUse();
    ClipboardPage answer = mBase.getPageForAutoPopulate(aName, aParamterPage, aCheckDeclarativePage);
    return answer;
  }

  /**
   * Validates, then asks the base whether the named page is passivated.
   */
  @Override
  public boolean isPagePassivated(String aPageName)
  {
    validateUse();
    return mBase.isPagePassivated(aPageName);
  }

	/**
	 * Copies between threads are done by the base in either direction, with the other thread named
	 * by string or given as a PRThread.
	 */
	@Override
	public void copyPageToAnotherThread(String aPageName, String aToThreadName) 
	{
		validateUse();
		mBase.copyPageToAnotherThread(aPageName, aToThreadName);
	}

	@Override
	public void copyPageToAnotherThread(String aPageName, PRThread aTargetThread) 
	{
		validateUse();
		mBase.copyPageToAnotherThread(aPageName, aTargetThread);		
	}

	@Override
	public void copyPageFromAnotherThread(String aPageName, String aFromThreadName) 
	{
		validateUse();
	    mBase.copyPageFromAnotherThread(aPageName, aFromThreadName);		
	}

  /**
   * Validates, then stores aPage under aName in the base's directory.
   */
  @Override
  public final void putPage(String aName, ClipboardPage aPage)
  {
    validateUse();
    mBase.putPage(aName, aPage);
  }

  /**
   * Existence checks validate and return the base's answer. The direct variants also pass
   * aCheckDeclaratives through.
   */
  @Override
  public boolean pageExists(String aName)
  {
    validateUse();
    boolean answer = mBase.pageExists(aName);
    return answer;
  }

  @Override
  public boolean pageExists(String aName, ParameterPage aParameterPage)
  {
    validateUse();
    boolean answer = mBase.pageExists(aName, aParameterPage);
    return answer;
  }
  
  @Override
  public boolean directPageExists(String aName, boolean aCheckDeclaratives)
  {
    validateUse();
    boolean answer = mBase.directPageExists(aName, aCheckDeclaratives);
    return answer;
  }
  
  @Override
  public boolean directPageExists(String aName, ParameterPage aParameterPage, boolean aCheckDeclaratives)
  {
    validateUse();
    boolean answer = mBase.directPageExists(aName, aParameterPage, aCheckDeclaratives);
    return answer;
  }  
  
  /**
   * Includes passivated pages by default.
   */
  @Override
  public Set getPageNames()
  {
    return getPageNames(true);
  }  
  
  /**
   * Builds a fresh HashSet on every call, so callers may change the result without touching the
   * base's own sets. The base is asked with the same flag. When the flag is true, the passivated
   * names are added as well, and a name found in both sources appears once. Example: base names
   * {A, B} and passivated {B, C} give {A, B, C}. With false, only the base's answer is copied.
   */
  @SuppressWarnings("unchecked")
  public Set getPageNames(boolean aIncludePassivated)
  {
    validateUse();
    Set returnSet = new HashSet();
    returnSet.addAll(mBase.getPageNames(aIncludePassivated));
    if (aIncludePassivated)
    {
      returnSet.addAll(mBase.getPassivatedPageNames());
    }
    return returnSet;
  }  
  
  /**
   * Unlike getPageNames, no copy is made here; the set is whatever the base returns.
   */
  @Override
  public Set getPassivatedPageNames()
  {
    validateUse();
    Set answer = mBase.getPassivatedPageNames();
    return answer;
  }  
  
  @Override
  public int getScope()
  {
    validateUse();
    return mBase.getScope();
  }

  /**
   * Passes a null ParameterPage, so removal by name goes through the two-argument path.
   */
  @Override
  public boolean removePage(String aName)
  {
    return removePage(aName, null);
  }

  @Override
  public boolean removePage(String aName, ParameterPage aParameterPage)
  {
    validateUse();
    boolean answer = mBase.removePage(aName, aParameterPage);
    return answer;
  }

  /**
   * Removal by page object rather than by name. The result is the base's boolean, unchanged.
   */
  @Override
  public boolean removePage(ClipboardPage aPage)
  {
    validateUse();
    boolean answer = mBase.removePage(aPage);
    return answer;
  }

// remove the reference to the datapage from the thread in-memory directory only
@Override
public boolean removeDataPageFromThreadDirOnly(String aPageName){
   validateUse();
   return mBase.removeDataPageFromThreadDirOnly(aPageName);
}
  
  /**
   * aKeepPages is passed to the base as given; this handle does not inspect it.
   */
  @Override
  public void removeAllPages(Vector aKeepPages)
  {
    validateUse();
    mBase.removeAllPages(aKeepPages);
  }

  /**
   * Validates, then has the base rename aPage to aName; the base's boolean comes back unchanged.
   */
  @Override
  public boolean renamePage(ClipboardPage aPage, String aName)
  {
    validateUse();
    boolean answer = mBase.renamePage(aPage, aName);
    return answer;
  }

  /**
   * Date utilities, the system Random and the dictionary all come from the base after validation.
   */
  @Override
  public final DateTimeUtils getDateTimeUtils()
  {
    validateUse(); 
    DateTimeUtils answer = mBase.getDateTimeUtils();
    return answer;
  }

  @Override
  public final Random getSystemRandom()
  {
    validateUse();
    Random answer = mBase.getSystemRandom();
    return answer;
  }
  
  @Override
  public final EngineDictionary.I getDictionary()
  {
    validateUse();
    EngineDictionary.I answer = mBase.getDictionary();
    return answer;
  }

  /**
   * Activity and step processing status are read from the base after validation.
   */
  @Override
  public ProcessingStatus getActivityStatus()
  {
    validateUse(); 
    return mBase.getActivityStatus();
  }

  @Override
  public ProcessingStatus getStepStatus()
  {
    validateUse(); 
    return mBase.getStepStatus();
  }

  @Override
  public final PAL getPAL()
  {
    validateUse();
    return mBase.getPAL();
  }

  /**
   * Validation here depends on the global ClipboardSettings.gEnforceObjectUsageValidation flag.
   * When that flag is off, the utilities come straight from the base even for a stale handle.
   * getDisableAutoChaining and getPropertyInfoLookupEnabled follow the same rule.
   */
  @Override
  public InfEngUtils getInfEngUtils()
  {
    if(ClipboardSettings.gEnforceObjectUsageValidation){
      validateUse();
    }
    return mBase.getInfEngUtils();
  }

  /**
   * Locale, time zone and currency names are read from the base. aType selects which locale name
   * the base returns.
   */
  @Override
  public String getLocaleName(int aType)
  {
    validateUse();
    return mBase.getLocaleName(aType);
  }
  
  @Override
  public String getTimeZoneName()
  {
    validateUse();
    return mBase.getTimeZoneName();
  }

  @Override
  public String getCurrencyName()
  {
    validateUse();
    return mBase.getCurrencyName();
  }

  @Override
  public final String getName()
  {
    validateUse();
    String answer = mBase.getName();
    return answer;
  }

  /**
   * Returns the base's frame-to-transaction map after validation.
   */
  public Map<String, ThreadUITransaction.FrameTransactionMapping> getFrameTransactionMap(){
	  validateUse();
	  return mBase.getFrameTransactionMap();
  }
  
  /**
   * Frame data is saved with a flag telling the base whether the response went out through a
   * direct stream.
   */
  @Override
  public void saveFrameData(String aFrameName, String aFrameData, boolean aHasResponseStreamedViaDirectStream){
	  validateUse();
	  mBase.saveFrameData(aFrameName, aFrameData, aHasResponseStreamedViaDirectStream);
  }
  
  /**
   * The two-argument check forwards to the base's two-argument check.
   */
  @Override
  public boolean checkTransactionId(String aFrameName, String aPostedId)
  {
	  validateUse();
	  return mBase.checkTransactionId(aFrameName, aPostedId);
  }

  /**
   * Public three-argument form that lets the caller set aRestore.
   */
  public boolean checkTransactionId(String aFrameName, String aPostedId, boolean aRestore)
  {
	  validateUse();
	  return mBase.checkTransactionId(aFrameName, aPostedId, aRestore);
  }
  
  /**
   * Uses the base's three-argument check with aRestore fixed to false.
   */
  @Override
  public boolean validateTransactionId(String aFrameName, String aPostedId)
  {
	  validateUse();
	  return mBase.checkTransactionId(aFrameName, aPostedId, false);
  }

  /**
   * Preparing and generating transaction ids validate, then act on the named frame in the base.
   */
  @Override
  public final void prepareTransactionProcessing(String aFrameName)
  {
	  validateUse();
	  mBase.prepareTransactionProcessing(aFrameName);
  }
  
  
  @Override
  public final void generateTransactionId(String aFrameName, boolean aGenerateIDOnly)
  {
	  validateUse();
	  mBase.generateTransactionId(aFrameName, aGenerateIDOnly);
  }

  /**
   * Input-property bookkeeping: noting, checking and clearing authorised input references all live
   * in the base.
   */
  @Override
  public void noteInputProperty(String aInputProperty)
  {
    validateUse();
    mBase.noteInputProperty(aInputProperty);
  }
  
  @Override
  public boolean checkPropertyFromRequest(String aProperty)
  {
    validateUse();
    return mBase.checkPropertyFromRequest(aProperty);  
  }
  
  @Override
  public void clearAuthorizedInputRefsForPage(String aPage)
  {
    validateUse();
    mBase.clearAuthorizedInputRefsForPage(aPage);
  }

  /**
   * Validates, then hands the frame data text to the base.
   */
  @Override
  public void reportFrameData(String aFrameData)
  {
    validateUse();
    mBase.reportFrameData(aFrameData);
  }

  /**
   * Returns the base's declarative context after validation.
   */
  @Override
  public DeclarativeContext getDeclarativeContext()
  {
    validateUse();
    return mBase.getDeclarativeContext();
  }
  
  @Override
  public boolean getDisableAutoChaining()
  {
    if(ClipboardSettings.gEnforceObjectUsageValidation){
      validateUse();
    }
    return mBase.getDisableAutoChaining(); 
  }

  /**
   * Conclusion cache lookup is backed by the base's page-association switch. This getter and the
   * setter below read and write DisablePageAssoc.
   */
  @Override
  public boolean getDisableConclusionCacheLookup()
  {
    validateUse(); 
    return mBase.getDisablePageAssoc();
  }

  @Override
  public void setDisableConclusionCacheLookup(boolean aSetting)
  {
    validateUse(); 
    mBase.setDisablePageAssoc(aSetting);
  }

  /**
   * In debug mode each change is logged with a new Exception, so the log shows the stack that
   * toggled the switch. getName and getRequestor validate again. The requestor must be non-null
   * here, or getId fails.
   */
  @Override
  public void setDisableAutoChaining(boolean aValue)
  {
    validateUse();
    if(oLog.isDebugEnabled()){
      if(aValue)
        oLog.debug("disabling autochaining on thread : " + getName() + " of requestor : " + getRequestor().getId(), new Exception());
      else
    	oLog.debug("enabling autochaining on thread : " + getName() + " of requestor : " + getRequestor().getId(), new Exception());
    }
    mBase.setDisableAutoChaining(aValue);
  }

  @Override
  public boolean getUserDisabledAutoChaining()
  {
    validateUse(); 
    return mBase.getUserDisabledAutoChaining();
  }

  @Override
  public void setUserDisabledAutoChaining(boolean aValue)
  {
    validateUse();
    mBase.setUserDisabledAutoChaining(aValue);
  }

  @Override
  public boolean getInferenceEngineEnabled()
  {
    // no usage validation here
    return mBase.getInferenceEngineEnabled();
  }

  /**
   * The enabled setter validates, even though the matching getter does not.
   */
  @Override
  public void setInferenceEngineEnabled(boolean aValue)
  {
    validateUse();
    mBase.setInferenceEngineEnabled(aValue);
  }

  /**
   * Active and load setters return the base's boolean answer unchanged. The load getter validates
   * too.
   */
  @Override
  public boolean setInferenceEngineActive(boolean aValue)
  {
    validateUse();
    return mBase.setInferenceEngineActive(aValue);
  }

  @Override
  public boolean setInferenceEngineLoad(boolean aValue)
  {
    validateUse();
    return mBase.setInferenceEngineLoad(aValue);
  }

  @Override
  public boolean getInferenceEngineLoad()
  {
    validateUse(); 
    return mBase.getInferenceEngineLoad();
  }

  /**
   * Change tracking flag, read from or written to the base after validation.
   */
  @Override
  public boolean getChangeTrackingEnabled()
  {
    validateUse();
    return mBase.getChangeTrackingEnabled();
  }
  
  @Override
  public void setChangeTrackingEnabled(boolean aValue)
  {
    validateUse();
    mBase.setChangeTrackingEnabled(aValue);
  } 
 
  /**
   * Java page object generation: the setter returns the base's boolean answer unchanged.
   */
  @Override
  public boolean getJavaPageObjectGenerationEnabled()
  {
    validateUse();
    return mBase.getJavaPageObjectGenerationEnabled();
  }
  
  @Override
  public boolean setJavaPageObjectGenerationEnabled(boolean aValue)
  {
    validateUse();
    return mBase.setJavaPageObjectGenerationEnabled(aValue);
  } 
  
  public boolean getReadDeclareRulesEnabled()
  {
    validateUse();
    return mBase.getReadDeclareRulesEnabled();
  }
  
  /**
   * Validation is conditional on the global enforcement flag, as in getInfEngUtils.
   */
  @Override
  public boolean getPropertyInfoLookupEnabled()
  {
    if(ClipboardSettings.gEnforceObjectUsageValidation){
      validateUse();
    }
    return mBase.getPropertyInfoLookupEnabled(); 
  }  
  
  @Override
  public void setPropertyInfoLookupEnabled(boolean aValue)
  {
    validateUse();
    mBase.setPropertyInfoLookupEnabled(aValue);
  }  

  public void setReadDeclareRulesEnabled(boolean aValue)
  {
    validateUse();
    mBase.setReadDeclareRulesEnabled(aValue);
  }
  
  /**
   * Last-access time in the base, read or refreshed after validation.
   */
  public long getLastAccess()
  {
    validateUse();
    return mBase.getLastAccess();
  }
  
  @Override
  public void updateLastAccess()
  {
    validateUse();
    mBase.updateLastAccess();
  }

  /**
   * Specializations are stored in and read from the base.
   */
  @Override
  public void setSpecializations(UserSpecializations specializations)
  {
    validateUse();
    mBase.setSpecializations(specializations);
  }

  @Override
  public UserSpecializations getSpecializations()
  {
    validateUse();
    return mBase.getSpecializations();
  }
  
  /**
   * The locale is set on this thread's base first, so an InvalidLocaleException stops the method
   * before any event is queued. A PxUseLocaleEvent carrying the new name, but not aID, is then
   * queued for every thread name the requestor reports, and processStartupEvents is called with
   * this handle. With no requestor, only this thread's locale changes.
   */
  @Override
  public void setLocaleName(int aID, String aName) throws InvalidLocaleException
  {
    validateUse();
    mBase.setLocaleName(aID, aName);
    // getRequestor validates again and yields an IPRRequestor. It is held as a PRRequestor and
    // cast back for the event calls.
    PRRequestor requestor = this.getRequestor();
    if(requestor != null){
      Set<String> threadNames = requestor.getThreadNames();
      for(String threadName : threadNames){
        ((IPRRequestor)requestor).addThreadEvent(threadName, new PxUseLocaleEvent(aName));
      }
	  ((IPRRequestor)requestor).processStartupEvents(this);
    }
  }

  /**
   * Passivation of the whole thread is done by the base; the returned Map is the base's result.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Override
  public Map passivateThread(boolean aSaveAllPages, boolean aDelete, IPRThread aPassivationThread)
  {
    validateUse();
    return mBase.passivateThread(aSaveAllPages, aDelete, aPassivationThread);
  }

/**
 * The StringBuffer and stream parameters pass through unchanged. Any InvalidStreamError or other
 * exception from the base propagates to the caller.
 */
@Override
public byte[] getPageBytes(String pageName, StringBuffer aFromCacheKey, ClipboardPageAPI.GetStreamFormParameter aParameters)
		throws InvalidStreamError, Exception 
{
	validateUse();
	return mBase.getPageBytes(pageName, aFromCacheKey, aParameters);
}
  
  /**
   * Activation and the live-data save/restore pair all go to the base; each validates first.
   */
  @SuppressWarnings("rawtypes")
  public void activateThread(Map aContext)
  {
    validateUse();
    mBase.activateThread(aContext);
  }
  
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
  
  /**
   * Validates, then returns the base's own size estimate.
   */
  public int estimateDataSize()
  {
    validateUse();
    return mBase.estimateDataSize();
  }

  /**
   * Three cases are checked in order. First, no base. Second, a base whose sequence differs from
   * the captured one: for example, captured 7 and current 8 makes this handle report destroyed
   * without asking the base. Otherwise the base's own destroyed flag decides. synchronized
   * serialises calls on this handle only; it takes no lock on the base.
   */
  @Override
  public synchronized boolean isDestroyed()
  {
    if(mBase == null){
      return true; 
    }
	else if(mBase.getSequence() != mSequence){
      return true;
    }
    else{
      return mBase.isDestroyed();
    }    
  }
  
  /**
   * Rule implementation cache calls: reset, save by StringMap or by key, and read.
   */
  @Override
  public void resetRuleImpl()
  {
    validateUse();
    mBase.resetRuleImpl();
  }
  
  @SuppressWarnings({ "deprecation", "rawtypes" })
  @Override
  @Deprecated
  public void saveRuleImpl(StringMap aKeys, Object aImpl)
  {
    validateUse();
    mBase.saveRuleImpl(aKeys, aImpl);
  }  
  
  @Override
  public void saveRuleImpl(String reusableKey, Object aImpl)
  {
    validateUse();
    mBase.saveRuleImpl(reusableKey, aImpl);
  }
  
  @Override
  public Object getRuleImpl(String aFUAKey)
  {
    validateUse();
    return mBase.getRuleImpl(aFUAKey);
  }

  /**
   * In-use state is kept per generated Java hash in the base.
   */
  @Override
  public void saveRuleImplInUseState(Integer genJavaHash, Boolean bInUse)
  {
    validateUse();
    mBase.saveRuleImplInUseState(genJavaHash, bInUse);
  }

  @Override
  public boolean getRuleImplInUseState(Integer genJavaHash)
  {
    validateUse();
    return mBase.getRuleImplInUseState(genJavaHash);
  }

  /**
   * Returns the base's message evaluator. beginCriticalArea and endCriticalArea use it to switch
   * rule messages off and on.
   */
  @Override
  public IMessageEvaluator getMessageEvaluator()
  {
      validateUse();
      return mBase.getMessageEvaluator();
  }
  
  /**
   * The four parent accessors return null on every call and skip validation, so a stale handle
   * also gets null. setParent, by contrast, validates and passes the parent to the base.
   */
  @Override
  public final ClipboardPage getParentPage()
  {
    // no implementation
    return null;
  }

  @Override
  public final ClipboardPage getParentPageOrGroup()
  {
    // no implementation
    return null;
  }
  
  @Override
  public final ClipboardProperty getParentProperty()
  {
    // no implementation
    return null;
  }

  @Override
  public final ClipboardObject getParent() 
  {
    // no implementation
    return null;
  }

  @Override
  public final void setParent(ClipboardObject aParent)
  {
    validateUse();
    mBase.setParent(aParent);
  }
  
  /**
   * Directory and top-level page lookups validate and return the base's answer.
   */
  @Override
  public final PageDirectory getDirectory()
  {
    validateUse();
    PageDirectory answer = mBase.getDirectory();
    return answer;
  }
  
  @Override
  public final ClipboardPage getTopLevelPage()
  {
    validateUse();
    ClipboardPage answer = mBase.getTopLevelPage();
    return answer;
  }
  
  @Override
  public final ClipboardPage getTopLevelPage(String aExcludingClass)
  {
    validateUse();
    ClipboardPage answer = mBase.getTopLevelPage(aExcludingClass);
    return answer;
  }

  @Override
  public final ClipboardPage getTopLevelPageOfClass(String aClass)
  {
    validateUse();
    ClipboardPage answer = mBase.getTopLevelPageOfClass(aClass);
    return answer;
  }
  
  @Override
  public final String getTopLevelPageClass(String aClass)
  {
    validateUse();
    String answer = mBase.getTopLevelPageClass(aClass);
    return answer;
  }

  /**
   * Returns the base's thread, not this handle.
   */
  @Override
  public final PRThread getThread()
  {
    validateUse();
    PRThread answer = mBase.getThread();
    return answer;
  }

  /**
   * Synchronized flag of the base, read or written after validation.
   */
  @Override
  public final boolean isSynchronized()
  {
    validateUse();
    boolean answer = mBase.isSynchronized();
    return answer;
  }

  @Override
  public final void setSynchronized(boolean aIsSynchronized)
  {
    validateUse();
    mBase.setSynchronized(aIsSynchronized);
    return;
  }

  /**
   * The encode/decode setters validate, but their getters below read the base without validation.
   */
  @Override
  public void setIsBeingEncoded(boolean aIsBeingEncoded)
  {
    validateUse();
    mBase.setIsBeingEncoded(aIsBeingEncoded);
  }

  @Override
  public void setIsBeingDecoded(boolean aIsBeingDecoded)
  {
    validateUse();
    mBase.setIsBeingDecoded(aIsBeingDecoded);
  }

  @Override
  public boolean isBeingEncoded()
  {
    return mBase.isBeingEncoded();
  }

  @Override
  public boolean isBeingDecoded()
  {
    return mBase.isBeingDecoded();
  }

  /**
   * Cache and deferred-operation switches go straight to the base's data thread state without
   * validation.
   */
  @Override
  public void setCacheEnabled(boolean aEnabled)
  {
    mBase.getDBThreadState().setCacheEnabled(aEnabled);
  }

  @Override
  public boolean getCacheEnabled()
  {
    return mBase.getDBThreadState().getCacheEnabled();
  }
  
  /**
   * The four blockShowMe methods return the base's boolean result unchanged. The is...Blocked
   * getters below read the matching setting.
   */
  @Override
  public boolean blockShowMeInsert(boolean aIsBlocked)
  {
    validateUse(); 
    return mBase.blockShowMeInsert(aIsBlocked);
  }

  @Override
  public boolean blockShowMeProperty(boolean aIsBlocked)
  {
    validateUse(); 
    return mBase.blockShowMeProperty(aIsBlocked);
  }
  
  @Override
  public boolean blockShowMeDeclarative(boolean aIsBlocked)
  {
    validateUse(); 
    return mBase.blockShowMeDeclarative(aIsBlocked);
  }
  
  @Override
  public boolean blockShowMeFieldValue(boolean aIsBlocked)
  {
    validateUse(); 
    return mBase.blockShowMeFieldValue(aIsBlocked);
  }
  
  @Override
  public boolean isShowMeInsertBlocked()
  {
    validateUse();
    return mBase.isShowMeInsertBlocked();
  }

  @Override
  public boolean isShowMePropertyBlocked()
  {
    validateUse();
    return mBase.isShowMePropertyBlocked();
  }
  
  @Override
  public boolean isShowMeDeclarativeBlocked()
  {
    validateUse();
    return mBase.isShowMeDeclarativeBlocked();
  }

  @Override
  public boolean isShowMeFieldValueBlocked()
  {
    validateUse();
    return mBase.isShowMeFieldValueBlocked();
  }
  
  @Override
  public boolean isProcessingDeferredOperations()
  {
    return mBase.getDBThreadState().isProcessingDeferredOperations();
  }

  @Override
  public void setIsProcessingDeferredOperations(boolean flag)
  {
    mBase.getDBThreadState().setIsProcessingDeferredOperations(flag);
  }
  
  /**
   * Rule resolution date override, stored in and read from the base.
   */
  @Override
  public void setRuleResolutionDateOverride(Date aDateOverride)
  {
    validateUse();
    mBase.setRuleResolutionDateOverride(aDateOverride);
  }  
  
  @Override
  public Date getRuleDateOverride()
  {
    validateUse();
    return mBase.getRuleDateOverride();
  }  

	/**
	 * Last work item used for a flow invocation, kept in the base.
	 */
	@Override
  public String getLastWorkItemForFlowInvocation() 
  {
        validateUse();
        return mBase.getLastWorkItemForFlowInvocation();
    }

	@Override
  public void setLastWorkItemForFlowInvocation(String aLastWorkItemForFlowInvocation) 
  {
        validateUse();
        mBase.setLastWorkItemForFlowInvocation(aLastWorkItemForFlowInvocation);
    }

	/**
	 * Clears freshness marks by clearing the base's declarative page data as a whole, the same
	 * call that clearOnNewInteraction makes. The two methods after it test and set a single key.
	 */
	@SuppressWarnings("javadoc")
	@Override
	public void clearAlreadyEvaluatedFreshness() {
		validateUse();
		mBase.clearDeclarativePageData();	
	}
	
	@SuppressWarnings("javadoc")
	@Override
	public boolean haveAlreadyEvaluatedFreshness(String aKey) {
		validateUse();		
		return mBase.haveAlreadyEvaluatedFreshness(aKey);
	}

	@SuppressWarnings("javadoc")
	@Override
	public void setEvaluatedFreshness(String aKey) {	
		validateUse();
		mBase.setEvaluatedFreshness(aKey);		
	}
	 
  /**
   * Marks or unmarks aName as a declarative page in the base.
   */
  @Override
  public void setIsDeclarativePageName(String aName, boolean aIsDeclarative)
  {
    validateUse();
    mBase.setIsDeclarativePageName(aName, aIsDeclarative);
  }
  
  /**
   * Delegates with a null ParameterPage.
   */
  @Override
  public boolean removeDeclarativePage(String aName)
  {
    return removeDeclarativePage(aName, null);
  }
  
  /**
   * Validates, then returns the base's answer unchanged.
   */
  @Override
	public boolean shouldCreateReduxPage() 
  {
    validateUse();
		return mBase.shouldCreateReduxPage();
	}
  
  /**
   * This overload skips validation and passes a null definition to the base's three-argument
   * removal. The public three-argument method further down validates first.
   */
  @SuppressWarnings("unused")
  @Override
  public boolean removeDeclarativePage(String aName, ParameterPage aParameterPage)
  {
    return mBase.removeDeclarativePage(aName, aParameterPage, null);
  }

  /**
   * Declarative page name sets per scope (thread, node, requestor, load-only) come from the base
   * after validation.
   */
  @SuppressWarnings("rawtypes")
  @Override
  public Set getThreadDeclarativePageNames()
  {
    validateUse();
    return mBase.getThreadDeclarativePageNames();
  }

  /**
   * Skips validation. The lookup is named to find the page without loading it.
   */
  @Override
  public ClipboardPage findDataPageWithoutLoading(String aName)
  {
    return mBase.findDataPageWithoutLoading(aName);
  }
  
  
  @SuppressWarnings("rawtypes")
  @Override
  public Set getNodeDeclarativePageNames()
  {
    validateUse();
    return mBase.getNodeDeclarativePageNames();
  }

  @SuppressWarnings("rawtypes")
  @Override
  public Set getRequestorDeclarativePageNames()
  {
    validateUse();
    return mBase.getRequestorDeclarativePageNames();
  }
  
  @Override
  public Set getThreadLoadOnlyDeclarativePageNames()
  {
    validateUse();  
    return mBase.getThreadLoadOnlyDeclarativePageNames();
  }
  
  @Override
  public Set getRequestorLoadOnlyDeclarativePageNames()
  {
    validateUse();  
    return mBase.getRequestorLoadOnlyDeclarativePageNames();
  }
  
  /**
   * Validates, then returns the base's StringMap describing the named declarative page.
   */
  @Override
  public StringMap getDeclarativePageInfo(String aName)
  {
    validateUse(); 
    return mBase.getDeclarativePageInfo(aName);
  }
  
  /**
   * Utility objects are returned from the base without validation.
   */
  @Override
  public DeclarativePageUtils getDeclarativePageUtils()
  {
    return mBase.getDeclarativePageUtils();
  }
  
  @Override
  public DataImportUtils getDataImportUtils()
  {
    return mBase.getDataImportUtils();
  }
  
  /**
   * DatabaseException from the base propagates to the caller.
   */
  @Override
  public final PRQueueManager getQueueManager() throws DatabaseException{
    validateUse();
    return mBase.getQueueManager(); 
  }

  /**
   * Returns the base's request processor after validation.
   */
  @Override
  public final PRRequestProcessor getRequestProcessor(){
    validateUse();
    return mBase.getRequestProcessor();
  }

   @Override
  public final Authorization getAuthorization()
  {
    validateUse();
    return mBase.getAuthorization();
  }
  
  @Override
  public final boolean havePrivilege(String privilegeName) 
  {
	  return getAuthorization().havePrivilege(this, privilegeName, "@baseclass", null);
  }
  
  /**
   * Returns the same Authorization object as getAuthorization, typed as IAuthorization, without
   * validation.
   */
  @Override
  public final IAuthorization getAuthorizationNoUsageValidation()
  {
    return mBase.getAuthorization();
  }

   /**
    * The shrink flag setter validates, but the getter below reads the base without validation.
    */
   @Override
  public void setShrinkJavaScriptEnabled(boolean aIsEnabled)
  {
    validateUse();
    mBase.setShrinkJavaScriptEnabled(aIsEnabled);
  }
  
  @Override
  public boolean isShrinkJavaScriptEnabled()
  {
    return mBase.isShrinkJavaScriptEnabled();
  }
  

  /**
   * Validates, then records in the base that the named page was passivated.
   */
  @Override
  public final void notePagePassivated(String aName) 
  {
    validateUse();
    mBase.notePagePassivated(aName);
  }

/**
 * The page metadata methods from here on forward without validateUse.
 */
public final void addPageMetaData(ClipboardPage aPage)
	{
      mBase.addPageMetaData(aPage);
	}

  @Override
	public final void removeAndRecordPageMetaData(String aPageName, ClipboardPage aPage)
	{
		mBase.removeAndRecordPageMetaData(aPageName, aPage);
	}

  @Override
  public final void hitPageMetaData(ClipboardPage aPage)
  {
    mBase.hitPageMetaData(aPage);
  }
  
  @Override
  public final PageMetaData.I getPageMetaData(String aPageName)
  {
    return mBase.getPageMetaData(aPageName);
  }
  
  @Override
  public final Map<String, PageMetaData.I> getHistoricalPageMetaData()
  {
    return mBase.getHistoricalPageMetaData();
  }

  @Override
  public final boolean setPageMetaDataCollection(boolean aNewValue)
  {
    return mBase.setPageMetaDataCollection(aNewValue);
  }

  @Override
  public final boolean pageMetaDataCollectionEnabled()
  {
    return mBase.pageMetaDataCollectionEnabled();
  }

  /**
   * Pending-passivation flag of the base, read and written without validation.
   */
  public boolean isPendingPassivation()
  {
    return mBase.isPendingPassivation();
  }

  public void setIsPendingPassivation(boolean aIsPendingPassivation)
  {
    mBase.setIsPendingPassivation(aIsPendingPassivation);
  }
  
  /**
   * Validation runs first, so a stale handle throws even when thread family support is off in
   * ClipboardUtilities. With support off, null is returned without consulting the base.
   */
  @SuppressWarnings("deprecation")
  @Deprecated
  @Override
  public String getThreadFamilyName()
  {
    validateUse();
    if (!ClipboardUtilities.enableThreadFamilySupport())
      return null;
 
    return mBase.getCurrentThreadFamilyName();
  }

  /**
   * Deprecated thread family calls validate and forward. setParent with a family flag does the
   * same.
   */
  @SuppressWarnings("deprecation")
  @Deprecated
  @Override
  public void promoteToThreadFamily(String aName)
  {
    validateUse();
    mBase.promoteToThreadFamily(aName);
  }

  @SuppressWarnings("deprecation")
  @Deprecated
  @Override
  public void removeFromThreadFamily()
  {
    validateUse();
    mBase.removeFromThreadFamily();
  }
  
  @Override
  public final void setParent(ClipboardObject aParent, boolean aIsInThreadFamily)
  {
    validateUse();
    mBase.setParent(aParent, aIsInThreadFamily);
  }
  
  @SuppressWarnings("deprecation")
  @Deprecated
  @Override
  public final boolean isInThreadFamily()
  {
    validateUse();
    return mBase.isInThreadFamily();
  }

  /**
   * Per-subsystem thread states are returned from the base without validation.
   */
  @Override
  public PRDataThreadState getDBThreadState()
  {
    return mBase.getDBThreadState();
  }
  
  @Override
  public PRGenThreadState getGenThreadState()
  {
    return mBase.getGenThreadState();
  }
  
  @Override
  public PRExecThreadState getExecThreadState()
  {
    return mBase.getExecThreadState();
  }
  
  @Override
  public PRMonThreadState getMonThreadState()
  {
    return mBase.getMonThreadState();
  }
  
  public PRDeployThreadState getDeployThreadState()
  {
    return mBase.getDeployThreadState();
  }

  /**
   * Auto stream and package runtime contexts are stored in and read from the base after
   * validation.
   */
  @Override
  public IAutoStreamRuntime getAutoStreamRuntimeContext()
  {
      validateUse();
      return mBase.getAutoStreamRuntimeContext();
  }

  @Override
  public void setAutoStreamRuntimeContext(IAutoStreamRuntime aContext)
  {
      validateUse();
      mBase.setAutoStreamRuntimeContext(aContext);
  }
  
  @Override
  public IPackageRuntime getPackageRuntimeContext()
  {
    validateUse();
    return mBase.getPackageRuntimeContext();
  }
  
  @Override
  public void setPackageRuntimeContext(IPackageRuntime aContext)
  {
    validateUse();
    mBase.setPackageRuntimeContext(aContext);
  }
  
  /**
   * Answered by the base's exec thread state rather than by the base itself. The overload that
   * takes a DeclarativePageDefinition skips validation.
   */
  @Override
  public boolean isDeclarativePageName(String aName)
  {
    validateUse();
    return mBase.getExecThreadState().isDeclarativePageName(aName);
  }
  
  public boolean isDeclarativePageName(String aName, DeclarativePageDefinition aDPDef)
  {
    return mBase.getExecThreadState().isDeclarativePageName(aName, aDPDef);
  }

  @Override
  public boolean isReadOnlyDeclarativePageName(String aName)
  {
    validateUse();
    return mBase.getExecThreadState().isReadOnlyDeclarativePageName(aName);
  }
  
  @SuppressWarnings("deprecation")
  @Override
  @Deprecated
  public boolean isAsyncDeclarativePageName(String aName)
  {
    validateUse();
    return mBase.getExecThreadState().isAsyncDeclarativePageName(aName);
  }

  /**
   * Queues the shared GatewayCacheChangeEvent instance for every thread name of the requestor,
   * then has the requestor process startup events with this handle. Nothing is queued without a
   * requestor. getRequestor validates, so a stale handle throws here.
   */
  @Override
  public void noteThreadCommitted() 
  {
      PRRequestor requestor = this.getRequestor();
      if(requestor != null){
        Set<String> threadNames = requestor.getThreadNames();
        for(String tName : threadNames){
          ((IPRRequestor)requestor).addThreadEvent(tName, GatewayCacheChangeEvent.getInstance());
        }
  	    ((IPRRequestor)requestor).processStartupEvents(this);
      }
  }
  
  /**
   * Each thread receives its own FlushDeclarativePageEvent for aPrimaryPage. The result is true
   * whenever a requestor exists and the events were queued, and false only when there is none. It
   * does not say whether any page was actually flushed.
   */
  @Override
  public boolean flushDeclarativePage(ClipboardPage aPrimaryPage)
  {
    boolean markedFlush = false; 
    PRRequestor requestor = this.getRequestor();
    if(requestor != null){
      Set<String> threadNames = requestor.getThreadNames();
      for(String tName : threadNames){
        ((IPRRequestor)requestor).addThreadEvent(tName, new FlushDeclarativePageEvent(aPrimaryPage));
      }
  	    ((IPRRequestor)requestor).processStartupEvents(this);
      markedFlush = true;
      }
    return markedFlush;
  }

  /**
   * Gateway lookups skip validateUse and pass this handle and true to the base's gateway page
   * info. The next overload also passes the required property names.
   */
  @SuppressWarnings({ "unused", "rawtypes" })
  @Override
  public ClipboardPage getGatewayPage(String aGatewayKeyClass, Map aGatewayKeyMap)
  {
      return (mBase.getGatewayPagesInfo().getGatewayPage(this, aGatewayKeyClass, aGatewayKeyMap, true));
  }
  
  @SuppressWarnings({ "unused", "rawtypes" })
  @Override
  public ClipboardPage getGatewayPage(String aGatewayKeyClass, Map aGatewayKeyMap, String[] aReqProperties)
  {
      return (mBase.getGatewayPagesInfo().getGatewayPage(this, aGatewayKeyClass, aGatewayKeyMap, true, aReqProperties));
  }
  
  /**
   * Name lookup and cache membership use the same gateway info without passing this handle.
   */
  @SuppressWarnings({ "unused", "rawtypes" })
  @Override
  public String getGatewayPageName(String aGatewayKeyClass, Map aGatewayKeyMap)
  {
    return mBase.getGatewayPagesInfo().getGatewayPageName(aGatewayKeyClass, aGatewayKeyMap);
  }
  
  @Override
  public boolean isPageInGatewayCache(ClipboardPage aPage)
  {
    return mBase.getGatewayPagesInfo().isPageInGatewayCache(aPage);
  }
  
  /**
   * aRequired is passed to the base, which decides what to return when no tracker map exists.
   */
  public StreamChangeTracker.StreamChangeTrackerMap getStreamChangeTrackerMap(boolean aRequired)
  {
    validateUse();
    return mBase.getStreamChangeTrackerMap(aRequired);
  }

  /**
   * Activated-page tracking is switched and handled by the base without validation.
   */
  @Override
  public boolean isTrackingActivatedPages()
  {
    return mBase.isTrackingActivatedPages();
  }
  
  @Override
  public void setTrackActivatedPages(boolean aTrackActivatePages)
  {    
    mBase.setTrackActivatedPages(aTrackActivatePages);
  }

  @Override
  public void handleActivatedPagesDuringPassivation()
  {
    mBase.handleActivatedPagesDuringPassivation();
  }
  
  /**
   * Validation is skipped; the base looks for the page in the user clipboard.
   */
  @Override
  public ClipboardPage getPageIfExistsInUserClipboard(String pageName)
  {
      return mBase.getPageIfExistsInUserClipboard(pageName);
  }

  /**
   * Removes this handle's pages from the gateway cache by passing this to the base's gateway info.
   */
  @Override
  public void removeAllPagesFromGatewayCache()
  {
    mBase.getGatewayPagesInfo().cleanupGatewayPagesForThread(this);
  }
  
  @Override
  public ClipboardPage searchReadOnlyDeclarativePage(String declarativePageDefinitionKey, String aName)
  {
    return mBase.searchReadOnlyDeclarativePage(declarativePageDefinitionKey, aName);
  }
  
  /**
   * Per-thread scratch objects come from the base without validation, and maxSize is passed
   * through for the char buffers.
   */
  @Override
  public ParsePosition getInitializedParsePosition()
  {
    return mBase.getInitializedParsePosition();
  }

  @Override
  public FieldPosition getInitializedFieldPosition()
  {
    return mBase.getInitializedFieldPosition();
  }
  
  @Override
  public char[] getInitializedCharBuffer(int maxSize)
  {
    return mBase.getInitializedCharBuffer(maxSize);
  }

  @Override
  public char[] getInitializedStringPoolSetCharBuffer(int maxSize)
  {
    return mBase.getInitializedStringPoolSetCharBuffer(maxSize);
  }

  /**
   * Readiness checks skip validation and accept a name, a parameter page or a definition.
   */
  @Override
  public boolean isDeclarePageReady(String aDPName, boolean aOnlyIfAsyncPage)
  {
    return mBase.isDeclarePageReady(aDPName, aOnlyIfAsyncPage);
  }

  @Override
  public boolean isDeclarePageReady(String aDPName, ParameterPage aParamPage)
  {
    return mBase.isDeclarePageReady(aDPName, aParamPage);
  }

  @Override
  public boolean isDeclarePageReady(DeclarativePageDefinition aDPDef, ParameterPage aParamPage)
  {
    return mBase.isDeclarePageReady(aDPDef, aParamPage);
  }
  
  /**
   * aScope is not used; the base resolves the instance name from the page name and parameters
   * only. The overload further down that takes a Scope enum behaves the same way.
   */
  public String findParameterizedDPInstanceName(String aPageName, ParameterPage aParameterPage, int aScope)
  {
    return mBase.findParameterizedDPInstanceName(aPageName, aParameterPage);
  }

  /**
   * Skips validation; the base reports the cache size.
   */
  @Override
  public int getSizeOfDeclarePageCache(){
    return mBase.getSizeOfDeclarePageCache();
  }

    /**
   * Generates a mapping between the Pool ID and page cacheKey.
   *
   * @param poolID new pool ID being added to the system
   * @param cacheKey pegaCacheKey that corresponds to the new poolID
   */
  @Override
  public void mapCacheKeyToPoolID(String poolID, String cacheKey) {
        validateUse();
        mBase.mapCacheKeyToPoolID(poolID, cacheKey);
    }

    /**
   * Removes the mapping between the Pool ID and page cacheKey.
   *
   * @param poolID pool ID being removed from the system
   */
  @Override
  public void removeCacheKeyListForPoolID(String poolID) {
        validateUse();
        mBase.removeCacheKeyListForPoolID(poolID);
    }

    /**
   *
   * @param poolID pool ID for which the list of keys is required
   * @return Set containing all the page cache keys mapped to the provided Pool ID
   */
  @Override
  public Set<String> getCacheKeysForPoolID(String poolID) {
        validateUse();
        return mBase.getCacheKeysForPoolID(poolID);
    }

  /**
   * Checks whether the provided ID exists in the PoolID Vs Page cacheKey collection
   *
   * @param poolID pool ID being queried.
   * @return whether provided pool id exists in the PoolID Vs Page cacheKey collection
   */
  @Override
  public boolean poolIDExists(String poolID) {
        validateUse();
        return mBase.poolIDExists(poolID);
    }

  /**
   * The getter skips validation while the setter validates. Both work on the base's autopopulate
   * switch.
   */
  @Override
  public boolean getDisableAutoPopulate()
  {
    return mBase.getDisableAutoPopulate(); 
  }

  @Override
  public void setDisableAutoPopulate(boolean aValue)
  {
    validateUse();
    // Each change is logged with a new Exception, so the log shows who toggled the switch.
    if(oLog.isDebugEnabled()){
      if(aValue)
        oLog.debug("disabling autopopulate on thread : " + getName() + " of requestor : " + getRequestor().getId(), new Exception());
      else
        oLog.debug("enabling autopopulate on thread : " + getName() + " of requestor : " + getRequestor().getId(), new Exception());
    }
    mBase.setDisableAutoPopulate(aValue);
  }
  
  @Override
   public boolean getDisableDataPageLoading()
   {
     return mBase.getDisableDataPageLoading();
   }
    
  /**
   * Does not call validateUse itself. With debug on, the getName and getRequestor calls inside the
   * message validate, so a stale handle throws only when debug logging is on.
   */
  @Override
   public void setDisableDataPageLoading(boolean aValue)
   {
     if(oLog.isDebugEnabled()){
       if(aValue)
         oLog.debug("disabling data page load on thread : " + getName() + " of requestor : " + getRequestor().getId() + ". all data pages are considered as fresh, no refresh strategy will be applied");
       else
         oLog.debug("enabling data page load on thread : " + getName() + " of requestor : " + getRequestor().getId() + ". data page refresh strategy will be applied");
     }
		 mBase.setDisableDataPageLoading(aValue);
   }



	/**
	 * Same shape as the data page loading pair, but these read and write the base's reloading
	 * switch.
	 */
	@Override
	public boolean getDisableDataPageReLoading() {
		return mBase.getDisableDataPageReLoading();
	}

	@Override
	public void setDisableDataPageReLoading(boolean aValue) {
		 if(oLog.isDebugEnabled()){
       if(aValue)
         oLog.debug("disabling data page reload on thread : " + getName() + " of requestor : " + getRequestor().getId() + ". All existing data pages are considered as fresh, no refresh strategy will be applied. If data page is not present in the memory, it will get loaded.");
       else
         oLog.debug("enabling data page reload on thread : " + getName() + " of requestor : " + getRequestor().getId() + ". Data page refresh strategy will be applied");
     }
	   mBase.setDisableDataPageReLoading(aValue);
    }
	
  /**
   * The lock methods validate, then forward. lockAttempt returns the base's result for the given
   * aMsecs wait, and holdLockOfOtherThread hands another IPRThread to the base.
   */
  @Override
  public final boolean isHeldByCurrentThread()
  {
    validateUse();
    boolean answer = mBase.isHeldByCurrentThread();
    return answer;
  }

  @Override
  public Thread getLockOwner()
  {
    validateUse();
    Thread answer = mBase.getLockOwner();
    return answer;
  }
  
  @Override
  public void lockAcquire() throws InterruptedException
  {
    validateUse();
    mBase.lockAcquire();
  }
  
  @Override
  public boolean lockAttempt(long aMsecs) throws InterruptedException
  {
    validateUse();
    boolean answer = mBase.lockAttempt(aMsecs);
    return answer;
  }
  
  @Override
  public void lockBackout()
  {
    validateUse();
    mBase.lockBackout();
  }
  
  @Override
  public int lockGetHoldCount()
  {
    validateUse();
    int answer = mBase.lockGetHoldCount();
    return answer;
  }
  
  @Override
  public final void holdLockOfOtherThread(IPRThread prThread)
  {
    validateUse();
    mBase.holdLockOfOtherThread(prThread);
  }
  
  @Override
  public boolean lockIsHeld()
  {
    validateUse();
    boolean answer = mBase.lockIsHeld();
    return answer;
  }
  
  @Override
  public void lockRelease()
  {
    validateUse();
    mBase.lockRelease();
  }
  
  @Override
  public void lockReleaseAll()
  {
    validateUse();
    mBase.lockReleaseAll();
  }
  
  @Override
  public boolean hasQueuedThreads()
  {
    validateUse();
    boolean answer = mBase.hasQueuedThreads();
    return answer;
  }

  /**
   * Validates, then returns the base's only-once check for the given name.
   */
  @Override
  public boolean checkOnlyOnce(String aOnlyOnceName) 
  {
    validateUse();
    return mBase.checkOnlyOnce(aOnlyOnceName);
  }
  
  /**
   * Clears three kinds of per-interaction state in one call, in this order: only-once names,
   * declarative page data (the same clear done by clearAlreadyEvaluatedFreshness) and alert data.
   * clearOnlyOnce alone clears only the first.
   */
  @Override
  public void clearOnNewInteraction() 
  {
    validateUse();
    mBase.clearOnlyOnce();
    mBase.clearDeclarativePageData();
    mBase.clearAlertData();
  }

  @Override
  public void clearOnlyOnce() 
  {
    validateUse();
    mBase.clearOnlyOnce();
  }
  
  /**
   * Initial only-once names are cleared, recorded and read as a set in the base.
   */
  @Override
  public void clearInitialOnlyOnce()
  {
    validateUse();
    mBase.clearInitialOnlyOnce();
  }

  @Override
  public void setInitialOnlyOnceEncountered(String aOnlyOnceName) 
  {
    validateUse();
    mBase.setInitialOnlyOnceEncountered(aOnlyOnceName);
  }
  
  @Override
  public Set<String> getInitialOnlyOnceEncountered()
  {
    validateUse();
    return mBase.getInitialOnlyOnceEncountered();
  }

  /**
   * Validates, then returns the base's set of new only-once names.
   */
  @SuppressWarnings("rawtypes")
  @Override
  public Set getNewOnlyOnceNames()
  {
    validateUse();  
    return mBase.getNewOnlyOnceNames();
  }

  /**
   * Non-interactive stream attributes are read or cleared in the base.
   */
  @Override
  public final HashMap getNonInteractiveStreamAttributes() 
  { 
    validateUse();
    return mBase.getNonInteractiveStreamAttributes(); 
  }

  @Override
  public final void clearNonInteractiveStreamAttributes() 
  { 
    validateUse();
    mBase.clearNonInteractiveStreamAttributes();      
  }

  /**
   * Table creation and DB byte governor switches of the base, each validated.
   */
  @Override
  public void setTableCreationDisabled(boolean aDisableTableCreation)
  {
    validateUse(); 
    mBase.setTableCreationDisabled(aDisableTableCreation);
  }

  @Override
  public boolean isTableCreationDisabled()
  {
    validateUse(); 
    return mBase.isTableCreationDisabled();
  }

  @Override
  public final void setIgnoreDBByteGovernor(boolean aIgnoreDBByteGovernor) 
  { 
    validateUse(); 
    mBase.setIgnoreDBByteGovernor(aIgnoreDBByteGovernor);
  }    

  @Override
  public final boolean isIgnoreDBByteGovernor() 
  { 
    validateUse(); 
    return mBase.isIgnoreDBByteGovernor();
  }    
  
  /**
   * Validates, then returns the base's boolean answer to the interrupt.
   */
  @Override
  public final boolean interrupt() {
    validateUse();
    return mBase.interrupt();
  }

  /**
   * Last input text kept for diagnostics in the base.
   */
  @Override
  public String getLastInputForDiagnostic()
  {
    validateUse();
    return mBase.getLastInputForDiagnostic();
  }

  @Override
  public void setLastInputForDiagnostic(String aLastCommand)
  {  
    validateUse();
    mBase.setLastInputForDiagnostic(aLastCommand);
  }
  
  /**
   * Thread-local requestor page of the base: set it, reset it, or ask whether one is present.
   */
  @Override
  public void setThreadLocalRequestorPage(ClipboardPage localReqPage)
  {
    validateUse(); 
    mBase.setThreadLocalRequestorPage(localReqPage);
  }

  @Override
  public void resetThreadLocaRequestorPage()
  {
    validateUse();
    mBase.resetThreadLocaRequestorPage();
  }

  @Override
  public boolean hasThreadLocalReqPage()
  {
    validateUse();
    return mBase.hasThreadLocalReqPage();
  }
  
  /**
   * Removes the named declarative page only from the user directory, through the base.
   */
  @Override
  public boolean removeDeclarativePageFromUserDir(String aName, ParameterPage aParameterPage)
  {
    validateUse();
    return mBase.removeDeclarativePageFromUserDir(aName, aParameterPage);
  }
  
  /**
   * Returns the Java thread recorded by the base.
   */
  @Override
  public Thread getJavaThread()
  {
    validateUse(); 
    return mBase.getJavaThread();
  }
  
  @Override
  public boolean isThreadLevelPage(String aName)
  {
    validateUse(); 
    return mBase.isThreadLevelPage(aName);
  }
  
  /**
   * Delegates to the base's haveAlreadyGeneratedAlert under a longer public name.
   */
  @Override
  public boolean haveAlreadyGeneratedAlertInCurrentInteraction(String aRuleName)
  {
    validateUse();
    return mBase.haveAlreadyGeneratedAlert(aRuleName);
  }

  /**
   * Validates, then records in the base that an alert was generated for aKey.
   */
  @Override
  public void generatedAlertForRule(String aKey)
  {
    validateUse();
    mBase.generatedAlertForRule(aKey);
  }

  /**
   * Skips validation. The result keeps the first 50 characters of aName, then "____", then the
   * name-based (MD5, version 3) UUID of aName's bytes in the platform default charset with the
   * dashes removed, which is 32 hex digits. Any name gives a result of 50 + 4 + 32 = 86
   * characters. substring(0,50) throws StringIndexOutOfBoundsException for names shorter than 50
   * characters, so callers must pass longer names.
   */
  @Override
  public String hashPassivatedPageName(String aName)
  {
    String hash =  UUID.nameUUIDFromBytes(aName.getBytes()).toString().replaceAll("-","");
    String newName = aName.substring(0,50)+"____"+hash;
    return newName;
  }

  @Override
  public boolean isNameTooLong(String aName) {
    // A strict comparison: a 248-character name is accepted, and 249 or more counts as too long.
    return aName.length() > 248; 
  }
  
  /**
   * Validates, then looks the data page up by instance key and parameters in the base.
   */
  @Override
  public ClipboardPage getDataPageByInsKey(String aInsKey, ParameterPage aParameterPage){
    validateUse();
    return mBase.getDataPageByInsKey(aInsKey, aParameterPage);
  }
  
  /**
   * Same broadcast pattern as noteThreadCommitted, using the shared SecuritySnapshotChangeEvent
   * instance. getRequestor validates first.
   */
  @Override
  public void updateSecuritySnapshotPage()
  {
    PRRequestor requestor = this.getRequestor();
    if(requestor != null){
      Set<String> threadNames = requestor.getThreadNames();
      for(String tName : threadNames){
        ((IPRRequestor)requestor).addThreadEvent(tName, SecuritySnapshotChangeEvent.getInstance());
      }
        ((IPRRequestor)requestor).processStartupEvents(this);
    }
  }
  
  /**
   * Acts on aThread, not on this handle, through the AuthorizationUtils singleton and without
   * validation.
   */
  @Override
  public void overrideSecuritySnapshotPage(PRThread aThread)
  {
    AuthorizationUtils.getInstance().rebuildSecuritySnapshotPage(aThread);
  }
  
  @Override
  public void clearSavedConnections()
  {
	// nothing to clear
  }
  
  /**
   * Both trace getters return null unless creation/destruction debug logging was on at the
   * matching moment.
   */
  @Override
  public Throwable getCreated(){
    return mCreated;
  }
  
  @Override
  public Throwable getDestroyed(){
    return mDestroyed;
  }
  
  /**
   * Skips validation; the base builds the instance name from the definition, the name in it and
   * the parameters.
   */
  public String getDPIName(DeclarativePageDefinition aDPDef, String aDPNameInDef, ParameterPage aParameterPage){
	  
	  return mBase.getDPIName(aDPDef, aDPNameInDef, aParameterPage);
  }

/**
 * Exposes the base as the internal page directory only to owners that are AbstractPageDirectory
 * instances. Any other owner, including null, gets null.
 */
@Override
protected PageDirectoryInternal getPageDirectoryInternal(ClipboardObject owner) {
	
	return (!(owner instanceof AbstractPageDirectory)) ? null : mBase;
}

/**
 * Renaming authorised input references skips the validation that clearing them performs.
 */
@Override
public void renameAuthorizedInputRefsForPage(String aOldPageName,	String aNewPageName) 
{
	mBase.renameAuthorizedInputRefsForPage(aOldPageName, aNewPageName);	
}

/**
 * Declarative processing and BAC validation switches go to the base without validation.
 */
@Override
public void disableClipboardDeclarativeProcessing()
{
  mBase.disableClipboardDeclarativeProcessing();
}

@Override
public void disableBACValidation() {
  mBase.disableBACValidation();

}

@Override
public boolean isBACValidationDisabled() 
{
  return mBase.isBACValidationDisabled();

}
@Override
public void restoreClipboardDeclarativeProcessing()
{
  mBase.restoreClipboardDeclarativeProcessing();
}

/**
 * Owning-thread-resolution flag of the base, read and written without validation.
 */
@Override
public boolean shouldSkipOwningThreadResolution() {
	return mBase.shouldSkipOwningThreadResolution();
}

@Override
public void setSkipOwningThreadResolution(boolean skipOwningThreadResolution) {
	mBase.setSkipOwningThreadResolution(skipOwningThreadResolution);
}

/**
 * Returns the base's lock stack; no copy is made here.
 */
@Override
public Stack<RequestorLockInfo> getRequestorLockStack() {
	return mBase.getRequestorLockStack();
}

@Override
public ClipboardPage findDataPageWithoutLoading(String aName, ParameterPage aParameterPage) {
	return mBase.findDataPageWithoutLoading(aName, aParameterPage);
}

@Override
public Set<String> getDeclarativePageNames() {
	return mBase.getDeclarativePageNames();
}

/**
 * aScope is not passed on, just as in the int-scope overload.
 */
@Override
public String findParameterizedDPInstanceName(String aPageName, ParameterPage aParameterPage, DeclarativePageConstantsAPI.Scope aScope) {
	return mBase.findParameterizedDPInstanceName(aPageName, aParameterPage);
}

/**
 * The only removeDeclarativePage overload here that validates before calling the base.
 */
@Override
public boolean removeDeclarativePage(String aPageName, ParameterPage aParameterPage, DeclarativePageDefinition aDef) {
	validateUse();
	return mBase.removeDeclarativePage(aPageName, aParameterPage, aDef);
}

/**
 * Skips validation and returns the base's definition for the page name.
 */
@Override
public DeclarativePageDefinition getDataPageDefinitionIfExists(String aPageName) {
	return mBase.getDataPageDefinitionIfExists(aPageName);
}

@Override
public PushNotificationsUtils getPushNotificationsUtils() {
    return mBase.getPushNotificationsUtils();
}

/**
 * Data page access recording is started, stopped, queried and fed through the base after
 * validation.
 */
@Override
public boolean startRecordingDataPageAccess() {
  validateUse();
    return mBase.startRecordingDataPageAccess();
}

@Override
public boolean stopRecordingDataPageAccess() {
  validateUse();
  return mBase.stopRecordingDataPageAccess();
}

@Override
public Set<DataPageAccessDetail> getRecordedDataPagesDetails() {
  validateUse();
  return mBase.getRecordedDataPagesDetails();
}

@Override
public void recordDataPageAccess(DataPageAccessDetail aDataPageAccessDetail) {
  validateUse();
  mBase.recordDataPageAccess(aDataPageAccessDetail);
}

@Override
public boolean isRecordingingDataPageAccess() {
  validateUse();
    return mBase.isRecordingingDataPageAccess();
}

/**
 * UI engine stored in and read from the base.
 */
@Override
public IUIEngine getUIEngine() {
    validateUse();
    return mBase.getUIEngine();
}

@Override
public void setUIEngine(IUIEngine acontext) {
    validateUse();
    mBase.setUIEngine(acontext);

};

/**
 * Rule filter state is kept per rule key in the base.
 */
@Override
public void setRuleFilterStateForRule(String aRuleKey, boolean aState) {
    validateUse();
    mBase.setRuleFilterStateForRule(aRuleKey, aState);
}

@Override
public boolean isRuleFilterEnabledForRule(String aRuleKey) {
    validateUse();
    return mBase.isRuleFilterEnabledForRule(aRuleKey);
}

@SuppressWarnings("rawtypes")
@Override
public Map getClassToFeatureMap() {
    // Validates, then returns the base's class-to-feature map.
    validateUse();
    return mBase.getClassToFeatureMap();
}

/**
 * Both branches snapshot autochaining, inference engine and property info lookup as bits before
 * changing anything, then force the same state. That state is autochaining disabled, rule messages
 * off, inference engine off and property info lookup off. The two branches write to different
 * bits. Example: with autochaining already disabled, inference on and lookup off, a call with
 * false returns 0x02|0x04 = 0x06, and a call with true returns 0x01|0x10|0x20 = 0x31.
 */
@Override
public int beginCriticalArea(boolean fromThreadContainer) {
    int result = 0;
    if(fromThreadContainer == false) {
        if(getDisableAutoChaining())  {
            result |= CRIT_AUTOCHAINING_DISABLED;
        }
        if(getInferenceEngineEnabled()) {
            result |= CRIT_INFENGINE_ENABLED;
        }
        if(getPropertyInfoLookupEnabled()) {
            result |= CRIT_PROPINFOLOOKUP_ENABLED;
        }

        setDisableAutoChaining(true);
        getMessageEvaluator().setDisableRuleMessage(true);
        setInferenceEngineEnabled(false);
        setPropertyInfoLookupEnabled(false);
    } else {
        // 0x01 tells endCriticalArea that a thread-container result must be restored.
        result |= CRIT_MUST_RESET_TLS_THREAD;

        if(getDisableAutoChaining()) {
            result |= CRIT_TLS_AUTOCHAINING_DISABLED;
        }
        if(getInferenceEngineEnabled())  {
            result |= CRIT_TLS_INFENGINE_ENABLED;
        }
        if(getPropertyInfoLookupEnabled()) {
            result |= CRIT_TLS_PROPINFOLOOKUP_ENABLED;
        }

        setDisableAutoChaining(true);
        getMessageEvaluator().setDisableRuleMessage(true);
        setInferenceEngineEnabled(false);
        setPropertyInfoLookupEnabled(false);
    }

    return result;
}

/**
 * Restores each setting from the bit that beginCriticalArea recorded. Rule messages are always
 * re-enabled, because their prior state was not recorded. The value must come back with the same
 * fromThreadContainer it was taken with. Example: 0x31 with true restores autochaining disabled,
 * inference enabled and lookup disabled.
 */
@Override
public void endCriticalArea(boolean fromThreadContainer, int aPrevSettings) {
    if(fromThreadContainer == false) {
        setDisableAutoChaining((aPrevSettings & CRIT_AUTOCHAINING_DISABLED) != 0);
        setInferenceEngineEnabled((aPrevSettings & CRIT_INFENGINE_ENABLED) != 0);

        getMessageEvaluator().setDisableRuleMessage(false);
        setPropertyInfoLookupEnabled((aPrevSettings & CRIT_PROPINFOLOOKUP_ENABLED) != 0);
    } else
    if((aPrevSettings & CRIT_MUST_RESET_TLS_THREAD) != 0) {
        setDisableAutoChaining((aPrevSettings & CRIT_TLS_AUTOCHAINING_DISABLED) != 0);
        setInferenceEngineEnabled((aPrevSettings & CRIT_TLS_INFENGINE_ENABLED) != 0);

        getMessageEvaluator().setDisableRuleMessage(false);
        setPropertyInfoLookupEnabled((aPrevSettings & CRIT_TLS_PROPINFOLOOKUP_ENABLED) != 0);
    }
}

/**
 * Comes from the engine provider's exec component rather than from the base, and skips validation.
 */
@Override
public DeclarativeMetadataUtil getDeclarativeMetadataUtil() {
  return PREngineProvider.getExec().getDeclarativeMetadataUtil();
}

/**
 * Both queue processor getters go through getQueueProcessorMessageManager, so they validate too.
 */
@Override
public DedicatedQueueProcessor getDedicatedQueueProcessor(String queueName) {
  return getQueueProcessorMessageManager().getDedicatedQueueProcessor(queueName);
}

@Override
public QueueProcessorMessageManager getQueueProcessorMessageManager() {
  validateUse();
  return mBase.getQueueProcessorMessageManager();
}

@Override
public StandardQueueProcessor getStandardQueueProcessor() {
  return getQueueProcessorMessageManager().getStandardQueueProcessor();
}

/**
 * Locale-specific specializations; an InvalidLocaleException from the base propagates to the
 * caller.
 */
@Override
public UserSpecializations getSpecializations(String aClientDeviceId, String aLocale)
        throws InvalidLocaleException {
    validateUse();
    return mBase.getSpecializations(aClientDeviceId, aLocale);
}

/**
 * Validates, then has the base look the page up under its decorated name.
 */
@Override
public ClipboardPage getPageWithDecoratedName(String aPageName, ParameterPage paramPage, DeclarativePageDefinition aDPDef)
{
    validateUse();
    return mBase.getPageWithDecoratedName(aPageName, paramPage, aDPDef);
}

/**
 * Data page metadata is looked up by instance name, and moved to the thread, through the base.
 */
@Override
public DataPageMetaData getDPMetaData(String aDPIName) {
  validateUse();
  return mBase.getDPMetaData(aDPIName);
}

@Override
public void moveDataPageToThread(DataPageMetaData aDpMetaData) {
  validateUse();
  mBase.moveDataPageToThread(aDpMetaData);
}

/**
 * Query string registration, with or without a thread name, is checked, reset and dumped by the
 * base; IOException from the dump propagates.
 */
@Override
public void registerQueryString(Map<String, String> queryParams) {
  validateUse();
  mBase.registerQueryString(queryParams);
}

@Override
public void registerQueryString(String aStrThreadName, Map<String, String> queryParams) {
  validateUse();
  mBase.registerQueryString(aStrThreadName, queryParams);
}

@Override
public boolean isQueryStringRegistered(Map<String, String> queryParams, boolean validateAllFeatures) {
  validateUse();
  return mBase.isQueryStringRegistered(queryParams, validateAllFeatures);
}

@Override
public void resetQueryStringRegistration() {
  validateUse();
  mBase.resetQueryStringRegistration();
}

@Override
public String dumpQueryStringRegistry(Map<String, String> queryParams) throws IOException {
  validateUse();
  return mBase.dumpQueryStringRegistry(queryParams);
}

/**
 * Not part of the interface; it returns the base's registrar through getQueryParamRegistar.
 */
public QueryParamRegistrar getQueryParamRegistrar() {
  validateUse();
  return mBase.getQueryParamRegistar();
}

/**
 * Read-only data page caching is keyed by uniqueSessionId when enabled. All three calls validate
 * first.
 */
@Override
public void enableReadOnlyDataPagesCaching(String uniqueSessionId){
  validateUse();
  mBase.enableReadOnlyDataPagesCaching(uniqueSessionId);
}
@Override
public void disableReadOnlyDataPagesCaching(){
  validateUse();
  mBase.disableReadOnlyDataPagesCaching();
}
@Override
public boolean isReadOnlyDataPagesCachingEnabled(){
  validateUse();
  return mBase.isReadOnlyDataPagesCachingEnabled();
}
}
