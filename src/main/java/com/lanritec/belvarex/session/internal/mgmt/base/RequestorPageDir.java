package com.lanritec.belvarex.session.internal.mgmt.base;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardUtilities;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageConstantsAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageConstantsAPI.Scope;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageConstantsAPI.Type;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.belvarex.exec.external.timers.EnvironmentDiagnostics;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.RequestorIdMasker;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.PRThreadLockException;
import com.lanritec.belvarex.pub.context.PageDirectory;
import com.lanritec.belvarex.pub.context.StaleThreadError;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.PRLockRegistryContainer;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.PRRequestorState;
import com.lanritec.belvarex.session.internal.mgmt.PRThreadImpl;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.replication.ReplicatedPageMap;
import com.lanritec.belvarex.session.internal.mgmt.base.handler.EditableDataPageHandler;
import com.lanritec.belvarex.session.internal.mgmt.base.handler.ReadOnlyDataPageHandler;
import com.lanritec.belvarex.session.internal.mgmt.base.handler.UserPageHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

public abstract class RequestorPageDir extends RequestorData implements PageDirectory
{
  public static final String DUMMY_PAGE_NAME_FOR_LOCK = "DummyPageNameForLock";

  private static final String VERSION = ModuleVersion.register("$Id: RequestorPageDir.java 200948 2016-06-28 13:10:38Z JohnSample $");

  private static final LogHelper oLog = new LogHelper(RequestorPageDir.class);

  static final LogHelper oLifeCycle = new LogHelper("com.lanritec.TRACE.requestor_lifecycle");

  protected static final RequestorIdMasker mRequestorIdMasker = new RequestorIdMasker();

  /**
   * Configures the instance.
   */
  @Override
  protected void configure() {

    // These need to be configured separatly for requestor and ThreadFamilyDirectory
    mReadOnlyDataPagehandler = new ReadOnlyDataPageHandler(mThisImpl);
    mEditableDataPagehandler = new EditableDataPageHandler(mThisImpl, getDataPageTelemetry());
    setMyPrimaryPageName("pxRequestor");
    mUserPageHandler = new UserPageHandler(mThisImpl, mMultiThreadRequestor, null);
    mReplicatedPageMap = new ReplicatedPageMap();

    mRequestorDPPruningListener = new RequestorDPPruner(this);
    mReadOnlyDataPagehandler.addPageDirEventListener(mRequestorDPPruningListener);
    mEditableDataPagehandler.addPageDirEventListener(mRequestorDPPruningListener);
    super.configure();
  }


  public final ClipboardPage createPage (String aClassName, String aPageName)
  {
    return createPage(aClassName, aPageName, false);
  }


  public final ClipboardPage createPage(String aClassName, String aPageName, boolean aOverrideReserved)
  {
    // The lock taken here and in getDirectPage, renamePage and findDeclarativePage is never
    // released in these methods, so the hold count grows. Callers have to balance it, for example
    // with releaseAllReqSharedPagesLock.
    acquireReqSharedPagesLock(aPageName);

    return super.createPage(aClassName, aPageName, aOverrideReserved, false, true, IPRThread.LEGACY_CREATE_PAGE_FUNCTION);
  }

  public final String getId()
  {
    return mId;
  }


  public final int estimateDataSize()
  {
    int total = 0;

    Iterator it = null;

    // this directory
    total += estimatePageDirectoryDataSize();

    // Add current thread families size
    final PageDirectoryInternal pdiForFamily = getPageDirectoryInternalForCurrentFamily(false);

    if (pdiForFamily != null)
    {
      total += ((AbstractPageDirectory) pdiForFamily).estimatePageDirectoryDataSize();
    }


    // Now all the threads...
    Map tempMap = new HashMap();

    // The values are copied into a temporary map so the size loop does not iterate mThreads
    // directly while it may be changing.
    tempMap.putAll(mThreads);                // defensive copy

    it = tempMap.values().iterator();

    while (it.hasNext())
    {
      PRThreadImpl thread = (PRThreadImpl) it.next();

      total += thread.estimateDataSize();
    }

    tempMap = null;

    return total;
  }

  /**
   * Find the variable name the passed in page.
   *
   * @param aPage The page to find.
   * @return The name of the page, or an empty string if it can't be found.
   */
  @Override
  public final String findName(ClipboardPage aPage)
  {
    //find in family directories if present
    String name = null;

    final PageDirectoryInternal pdiForFamily = getPageDirectoryInternalForCurrentFamily(false);
    if(pdiForFamily!= null)
    {
      name =  pdiForFamily.findNameInCurrentDir(aPage);
      // The family directory returns an empty string, not null, when the page is not found, and in
      // that case the search moves on to this directory.
      if(name.length()>0)
      {
        return name;
      }
    }
    return super.findName(aPage);
  }

  @Override
  public final ClipboardPage getPage(String aName)
  {
    return getPage(aName, false);
  }

  @Override
  public ClipboardPage getPage(String aName, ParameterPage aParameterPage)
  {
    return getDirectPage(aName, aParameterPage, false);
  }

  /**
   * Gets the specified page.
   *
   * @param aName              The named page to retrieve.
   * @param aOverrideReserved  A boolean indicating if the page reservation should be overridden
   * @return     The specified page.
   */
  public final ClipboardPage getPage(String aName, boolean aOverrideReserved)
  {
    return getDirectPage(aName, null, aOverrideReserved);
  }

  @Override
  public ClipboardPage getPage(String aName, ParameterPage aParameterPage, boolean aCreateIfMissing)
  {
    return getDirectPage(aName, aParameterPage, false, false, true, false, aCreateIfMissing, null, false);
  }

  private ClipboardPage getDirectPage(String aName, ParameterPage aParameterPage, boolean aOverrideReserved)
  {
    acquireReqSharedPagesLock(aName);
    return getDirectPage(aName, aParameterPage, aOverrideReserved, false, true, false, true, null, false);
  }

  /**
   * Request a lock on the shared pages belonging to the requestor. A lock for this purpose is requested only when
   * referring to or modifying all the other pages in the requestor, that is, pages that are not unique to the thread.
   * A lock for this purpose may also be requested to create a page inside the requestor, irrespective of whether it
   * is unique to the thread or has node level scope
   *
   * @param aPageName  Page name. No shared page lock is acquired if a user page by the same name exists in the
   *                   node directory
   *
   * @return  A flag to indicate whether a lock was actually acquired or not
   */
  public boolean acquireReqSharedPagesLock(String aPageName)
  {
    boolean gotLock = false;

    IPRThread currentThread = (IPRThread) getThread();

    if (currentThread != null)
    {
      try
      {
        // A thread that belongs to another requestor never takes this requestor's lock. A stale
        // thread is only logged, with a thread dump requested, and the code then falls through to
        // the normal path.
        if(mId != null && !mId.equals(currentThread.getRequestor().getId()))
        {
          // the current thread belongs to a different requestor
          return false;
        }
      }
      catch(StaleThreadError e)
      {
        Throwable creationStackTrace = currentThread.getCreated();
        Throwable destructionStackTrace = currentThread.getDestroyed();
        if(creationStackTrace != null && destructionStackTrace != null)
        {
          oLog.error("Thread has been created by :", creationStackTrace );
          oLog.error("Thread has been destroyed by :", destructionStackTrace );
        }
        else
        {
          oLog.error("Thread destruction/creation stack trace are unavailable , please enable logger %s", "com.lanritec.thread.LogThreadCreationDestruction");
        }
        EnvironmentDiagnostics.requestThreadDump();
      }
    }

    // When the current thread already holds the requestor write lock, no shared-page lock is
    // taken, because that lock already gives exclusive access.
    if (!isMultiThreadRequestor())
    {
      return gotLock;
    }

    if (StringUtils.isBlank(aPageName)        ||
        aPageName.equals("pxRequestor") ||
        currentThread == null)
    {
      if (StringUtils.isBlank(aPageName)) {
        if (oLog.isInfoEnabled()) {
          oLog.info("Shared page lock is being requested with empty name, lock will not be acquired in this case.", new Exception());
        }
      }
      else if (aPageName.equals("pxRequestor"))
      {
        if (oLog.isInfoEnabled())
        {
          oLog.info("Shared page lock is being requested for pxRequestor page, lock will not be acquired in this case.", new Exception());
        }
      }
      else if (currentThread == null && oLog.isInfoEnabled()) {
        oLog.info("Shared page lock is being requested for without Thread context, lock will not be acquired in this case.", new Exception());
      }
    }
    else
    {
      IExecutable context = currentThread.retrieveContext();
      PageDirectoryInternal pdi = getPageDirectoryInternal(Scope.node);
      boolean pageExists = pdi.userPageExistsInCurrentDir(aPageName);

      // executable context present and no node level page by this name, we need to lock
      if (context != null && !pageExists)
      {
        try
        {
          // The 160000 ms timeout is the limit for the doubling wait in
          // attemptLockOnReqSharedPages. When that limit is reached, that method throws instead of
          // returning false.
          gotLock = attemptLockOnReqSharedPages(160000L, context, aPageName);
        }
        catch (InterruptedException e)
        {
          throw new PRRuntimeException("Failed to acquire Requestor Page lock", e);
        }
      }
      else
      if(context == null)
      {
        if (oLog.isInfoEnabled())
        {
          oLog.info("A requestor level page, "+aPageName+" is being accessed outside executable context. Shared page lock will not be acquired in this case.", new Exception());
        }
      }
      else
      if (pageExists)
      {
        if (oLog.isInfoEnabled())
        {
          oLog.info("A node level page, "+aPageName+" is being accessed. Shared page lock will not be acquired in this case.", new Exception());
        }
      }
    }

    return gotLock;
  }

  private boolean isCurrentJavaThreadHoldRequestorLock()
  {
    return ((IPRThread)mThisImpl).getLockOwner() == Thread.currentThread();
  }


  /**
   * Getter method to fetch Defintion name from the decorated name
   * The decorated name is of format xyzpa<number> where the Definition name would be xyz
   *
   *
   * @param aDecoratedName - Decorated name of data page for a requestor.
   *
   * @return String - Defintion name to which the record is referring to.
   */
  public String getDefNameFromDecoratedName(String aDecoratedName)
  {
    // The marker is "_pa" (parameterizedDPNameFormat), so the "_" before "pa" is dropped as
    // well: "D_Foo_pa1a2bpz" gives "D_Foo". A name without "pa" gives -2 and throws.
    return aDecoratedName.substring(0, aDecoratedName.lastIndexOf("pa") - 1);
  }

  /**
   * Gets pxRequestor page associated with the requestor.
   * @return pxRequestor page object
   */
  public final ClipboardPage getRequestorPage()
  {
    return getPage("pxRequestor");
  }


  /**
   * Tests whether the specified page exists.
   *
   * @param aName          The named page to test.
   *
   * @return     true if the page exists, false otherwise.
   */
  @Override
  public final boolean pageExists (String aName)
  {
    return pageExists(aName, null);
  }

  @Override
  public boolean pageExists (String aName, ParameterPage aParameterPage)
  {
    return directPageExists(aName, aParameterPage, true);
  }


  /**
   * Returns a set of the names of all pages in this directory, including thread family pages.
   *
   *
   * @return     A <code>Set</code> of unique page names, type <code>String</code>.
   */
  @Override
  public final Set getPageNames()
  {
    return getPageNames(true, true);
  }

  /**
   * Returns a set of the names of all pages in this directory. Optionally includes thread family pages.
   * @param aIncludeThreadFamily - Flag Whether to include pages in the Thread family directory
   * @param aIncludePassivated - Flag whether to return passivated pages (not used)
   *
   * @return     A <code>Set</code> of unique page names, type <code>String</code>.
   */
  public final Set getPageNames(boolean aIncludeThreadFamily, boolean aIncludePassivated)
  {

    // The placeholder name only has to be non-blank and not "pxRequestor" so that a lock is
    // requested. Because no real page uses it, the node-page check never skips the lock.
    acquireReqSharedPagesLock(DUMMY_PAGE_NAME_FOR_LOCK);
    Set returnSet = null;

    try
    {
      returnSet = new HashSet();
      returnSet.addAll(super.getPageNames());

      if (aIncludeThreadFamily)
      {
        Set familyPageNames = getThreadFamilyPageNames();

        if (familyPageNames != null)
        {
          returnSet.addAll(familyPageNames);
        }
      }
    }
    finally
    {
      // releaseReqSharedPagesLock does nothing when the hold count is 0, so calling it is harmless
      // even if acquire did not take the lock.
      releaseReqSharedPagesLock();
    }

    return returnSet;
  }


  /**
   * Get the names of the pages in the thread family directory.
   * @return - A <code>Set</code> of unique page names, type <code>String</code>.
   */

  public final Set getThreadFamilyPageNames()
  {
    return getThreadFamilyPageNames(getFamilyNameForCurrentThread());
  }


  /**
   * gets the names of the pages in the family directory of the requested thread family.
   * @param familyName name of requested family directory
   * @return  A <code>Set</code> of unique page names, type <code>String</code>.
   */
  public final Set getThreadFamilyPageNames(String familyName)
  {
    Set returnSet = null;
    acquireReqSharedPagesLock(DUMMY_PAGE_NAME_FOR_LOCK);

    try
    {
      final PageDirectoryInternal pdiForFamily = mThreadFamilyDirectories.get(familyName);

      if (pdiForFamily != null)
      {
        returnSet = ((PageDirectory) pdiForFamily).getPageNames();
      }
    }
    finally
    {
      releaseReqSharedPagesLock();
    }
    return returnSet;

  }

  @Override
  public final int getScope()
  {
    // Returns the same number as ThreadFamilyDirectory.getScope.
    return 2;
  }


  /**
   * Replaces one page with another.
   *
   * @param aDirectory       The directory containing the page.
   * @param aPage            The page to replace.
   * @param aName            The name of the page.
   *
   * @return                 true if renamed
   */
  private final boolean renamePage (Map aDirectory, ClipboardPage aPage, String aName)
  {
    acquireReqSharedPagesLock(aName);

    return PageDirectoryImpl.renamePage(aDirectory, mThisImpl, aPage, aName);
  }


  /**
   * Puts a page in the current thread family directory or in the requestor directory.
   * @param aPageName name of the page
   * @param aPage Page to save
   * @param isThreadFamily Flag to find whether the operation needs to be done in the current thread family else falls back to request page behaviour.
   */
  public final void putPage(String aPageName, ClipboardPage aPage, boolean isThreadFamily)
  {
    acquireReqSharedPagesLock(aPageName);
    try
    {
      if(isThreadFamily && ClipboardUtilities.enableThreadFamilySupport())
      {
        final PageDirectoryInternal  dirTF = getPageDirectoryInternalForCurrentFamily(true); // create directory if there is none for this thread family
        if(dirTF!=null)
        {
          ((AbstractPageDirectory) dirTF).putPage(aPageName, aPage);
        }
      }
      else
      {
        super.putPage(aPageName, aPage);
      }
    }
    finally
    {
      releaseReqSharedPagesLock();
    }
  }

  /**
   * Remove a page if associated with the current thread family or lowest scope and fall back to requestor page behaviour
   * @param aPage - ClipboardPage
   * @return removed - Flag whether the page has been removed or not.
   */
  @Override
  public final boolean removePage(ClipboardPage aPage)
  {
    boolean removed=false;
    final PageDirectoryInternal  dirTF = getPageDirectoryInternalForCurrentFamily(false);

    if(dirTF!=null)
    {
      removed = ((PageDirectory) dirTF).removePage(aPage);
    }

    if(!removed)
    {
      removed = super.removePage(aPage);
    }

    return removed;
  }


  /**
   * Remove a page if associated with the current thread family or lowest scope and fall back to requestor page behaviour
   * @param aName - name of the page
   * @param aParameterPage - parameters of the page
   * @return removed - Flag whether the page has been removed or not.
   */
  @Override
  public boolean removePage(String aName, ParameterPage aParameterPage)
  {
    acquireReqSharedPagesLock(aName);

    try
    {
      final PageDirectoryInternal pdiForFamily = getPageDirectoryInternalForCurrentFamily(false);
      if (pdiForFamily != null)
      {
          ((PageDirectory) pdiForFamily).removePage(aName, aParameterPage);
      }
    }
    finally
    {
      releaseReqSharedPagesLock();
    }

    // The family copy is removed first. The requestor-level removal still runs, its result is the
    // return value, and it runs after the lock has been released.
    return super.removePage(aName, aParameterPage);
  }


  /**
   * Try to remove declarative page instance for passed name in Readonly Managed page handler
   * if not present then  try to remove from editable if successfull return true
   * @param aDPInstanceName
   * @return true if page removed false if not found for removal.
   */
  protected boolean removeDeclarativePageInstance(String aDPInstanceName)
  {
    if(!mReadOnlyDataPagehandler.removeDPI(aDPInstanceName, null, true))
    {
      return mEditableDataPagehandler.removeDPI(aDPInstanceName, null, true);
    }
    return true;
  }


  /**
   * Removes all pages from the directory except those in ther vector.
   *
   * @param aKeepPages      An optional vector of names of pages not to remove.
   */
  @Override
  public final void removeAllPages(Vector aKeepPages)
  {
    acquireReqSharedPagesLock(DUMMY_PAGE_NAME_FOR_LOCK);
    try
    {
      super.removeAllPages(aKeepPages);
    }
    finally
    {
      releaseReqSharedPagesLock();
    }
  }


  /**
   * Remove a data page from the current thread family directory if thread family is supported and the data page
   * is scoped to thread family and of type readonly
   * @param aName
   */
  public boolean removeThreadFamilyReadOnlyDataPage(String aName)
  {
    if(DeclarativePageConstantsAPI.gEnabled && ClipboardUtilities.enableThreadFamilySupport())
    {
      DeclarativePageDefinition dpDef = getDataPageDefinitionIfExists(aName);
      boolean removed = false;
      if(dpDef != null && dpDef.getScope() == Scope.threadfamily && dpDef.getType() == Type.readonly)
      {
          PageDirectoryInternal pdi = getPageDirectoryInternal(Scope.threadfamily);
          if(pdi != null)
          {
            ParameterPage parameterPage = getThread().getPublicAPI().getParameterPage();
            removed = pdi.removeDeclarativePageInCurrentDir(aName, parameterPage, dpDef, true);
          }
      }
      return removed;
    }
    return false;
  }


  /**
   * Remove the load only page from the master store in the thread family directory
   * @param aName
   * @return always false
   */
  public boolean removeThreadFamilyLoadOnlyDataPage(String aName)
  {
    DeclarativePageDefinition dpDef = null;
    dpDef = getDataPageDefinitionIfExists(aName);

    if(dpDef != null)
    {
      String threadFamilyName  = getFamilyNameForCurrentThread();
      if(threadFamilyName != null && !threadFamilyName.isEmpty())
      {
        ThreadFamilyDirectory pdi = mThreadFamilyDirectories.get(threadFamilyName);
        if(pdi != null)
        {
          ParameterPage parameterPage = ((IPRThread)getThread()).getPublicAPI().getParameterPage();
          pdi.removeDeclarativePageInCurrentDir(aName, parameterPage, dpDef, true);
        }
      }
    }
    return false;
  }

  /**
   * Finds the instance name of the parameterized data page in the current thread family
   * @param aDPDef
   * @param aPageName
   * @param aParameterPage
   * @return null if not present in current thread family /scope
   */
  public String findThreadFamilyParameterizedDPInstanceName(DeclarativePageDefinition aDPDef, String aPageName, ParameterPage aParameterPage)
  {
    if(!DeclarativePageConstantsAPI.gEnabled)
    {
      return null;
    }
    String threadFamilyName  = null;

    if(aDPDef != null)
    {
      threadFamilyName  = getFamilyNameForCurrentThread();
      if(threadFamilyName != null && !threadFamilyName.isEmpty())
      {
        PageDirectoryInternal pdi = getPageDirectoryInternalForCurrentFamily(false);
        if(pdi != null)
        {
          return pdi.getDataPageInstanceNameInCurrentDir(aDPDef, aPageName, aParameterPage);
        }
      }
    }
    return null;
  }

  /**
   * Renames a page, first in the current thread family directory, then in this directory.
   *
   * @param aPage        The page to rename.
   * @param aName        The new name of the page.
   *
   * @return                 true if renamed
   */
  @Override
  public final boolean renamePage (ClipboardPage aPage, String aName)
  {

    final PageDirectoryInternal pdiForFamily = getPageDirectoryInternalForCurrentFamily(false);
    boolean renamed = false;
    // The requestor directory is tried only when the family directory is missing or did not rename
    // the page.
    renamed = pdiForFamily != null ? ((PageDirectory) pdiForFamily).renamePage(aPage, aName) : false;
    if(!renamed)
    {
      renamed = super.renamePage(aPage, aName);
    }
    return renamed;
  }


  /**
   * Returns the set of keys to the thread family directories
   * @return set of family names in the belvarex context
   */
  public final Set getFamilyNames()
  {
    Set returnSet = new HashSet();

    returnSet.addAll(mThreadFamilyDirectories.keySet());

    return returnSet;
  }

  /**
   * Returns the family of the running thread
   * @return family name the current runnin thread belongs to
   */
  private final String getFamilyNameForCurrentThread()
  {
    if(!ClipboardUtilities.enableThreadFamilySupport()) return null;

    final IPRThread thread = (IPRThread)getThread();
    if(thread == null) return null;

    return thread.getThreadFamilyName();
  }

  /**
   * createRequestorPage : Method to Create the Page in Thread-Family context if
   * UseThreadFamily argument is true, otherwise (or if no page could be created there)
   * in the requestor context.
   *
   */
  public final ClipboardPage createRequestorPage(String aClassName, String aPageName, boolean aUseThreadFamily)
  {
    ClipboardPage newPage = null;

      acquireReqSharedPagesLock(aPageName);
      try
      {
        if(aUseThreadFamily)
        {
          final PageDirectoryInternal  pdi = getPageDirectoryInternalForCurrentFamily(true); // create if missing
          if (pdi != null)
          {
            newPage =  ((AbstractPageDirectory)pdi).createPage(aClassName, aPageName, true, false, true, IPRThread.LEGACY_CREATE_PAGE_FUNCTION);
          }
        }
        if(newPage == null)
        {
          boolean removedTFDir = false;
          // keep the thread family out of the lookup while creating the page at requestor level
          if(mLookupScopeOrder.get(0) == Scope.threadfamily)
          {
            removedTFDir = true;
            mLookupScopeOrder.remove(0);
          }

          try
          {
            // Create the page in Requestor Context
            newPage = super.createPage(aClassName, aPageName, true, false, true, IPRThread.LEGACY_CREATE_PAGE_FUNCTION);
          }
          finally
          {
            if(removedTFDir)
            {
              mLookupScopeOrder.add(0,Scope.threadfamily);
            }
          }
        }
      }
      finally
      {
        releaseReqSharedPagesLock();
      }

    return newPage;
  }


  public ClipboardPage findThreadFamilyDeclarativePage(IPRThread aThread, String aPageName, ParameterPage aParameterPage, boolean aFromAutoPopulate, DeclarativePageDefinition aDPDef)
  {
    if(DeclarativePageConstantsAPI.gEnabled && aThread != null && ClipboardUtilities.enableThreadFamilySupport())
    {
      if(aDPDef == null)
      {
        aDPDef = getDataPageDefinitionIfExists(aPageName);
      }

      ClipboardPage page = null;
      if(aDPDef != null)
      {
        acquireReqSharedPagesLock(aPageName);
        try
        {
           if(aDPDef.getScope() == Scope.threadfamily)
          {
            PageDirectoryInternal pdi = getPageDirectoryInternal(Scope.threadfamily);
            if(pdi != null)
            {
              page = pdi.findDataPageInCurrentDir(aPageName, null, aParameterPage, aFromAutoPopulate, aDPDef);
            }
          }
        }
        finally
        {
          releaseReqSharedPagesLock();
        }
      }
      return page;
    }
    return null;
  }

  public final Set getDeclarativePageNames(PRThread aThread)
  {
    return mReadOnlyDataPagehandler.getDPInstanceNames();
  }

  /**
   * Find a declarative page in this ClipboardData object.
   *
   * @param aPageName The name of the page to find.
   * @param aParameterPage The parameter page
   *
   * @return The data page found, else null if not found.
   */
  public final ClipboardPage findDeclarativePage(IPRThread aThread, String aPageName, ParameterPage aParameterPage, boolean aFromAutoPopulate, DeclarativePageDefinition aDPDef)
  {
    DeclarativePageDefinition dpDef = getDataPageDefinitionIfExists(aPageName);
    acquireReqSharedPagesLock(aPageName);
    return findDataPage(aPageName, null, aParameterPage, aFromAutoPopulate, dpDef);
  }

  /**
   * To identify if a data page definition is a requestor scoped editable (load only) page
   * @param aDPDef
   * @return
   */
  private boolean isLoadOnlyDeclarePageName(DeclarativePageDefinition aDPDef)
  {
    if(aDPDef != null && aDPDef.getScope() == Scope.requestor && aDPDef.getType() == Type.editable)
    {
      return true;
    }
    return false;
  }

  /**
  * This method is used acquire lock on requestor shared pages.
  *
  * @param aMsecs
  * @param context
  * @param aPageName
  * @return true if the lock was acquired
  *
  * @throws InterruptedException
  */
 public final boolean attemptLockOnReqSharedPages (long aMsecs, IExecutable context, String aPageName)
   throws InterruptedException
 {
   /*
    * Try gradually longer times to receive the lock.
    * Start out at 160 msecs, then doubling until the
    * caller's timeout value is hit (or exceeded, and the function throws).
    */
   long newLockInterval = 160L;
   boolean gotLock = false;

   try
   {
     while (!gotLock)
     {
       // The message divides the interval by 1000 with integer arithmetic, so the first attempts
       // report 0 seconds.
       oLog.info("Waited for "+newLockInterval/1000L+" seconds at "+new Date(System.currentTimeMillis()));
       MultiThreadedRequestorDiagnosticContainer.startRequestorLockWaitTime();
       // Each attempt waits on the write lock, which is reentrant, so a thread already holding it
       // gets it again at once and the hold count only goes up; every success needs its own
       // matching release.
       gotLock = mReqSharedPagesLock.writeLock().tryLock (newLockInterval, TimeUnit.MILLISECONDS);

       if (gotLock)
       {
         if(context != null) context.incrReqSharedPagesLockHeld();
         if (mtLog.isWarnEnabled())
         {
           mtLog.warn("A requestor page, "+aPageName+" is being accessed hence a shared page's lock is acquired",
               MultiThreadHelper.gPrintStackTrace ? new Exception() : null
           );
         }
         MultiThreadedRequestorDiagnosticContainer.incrementRequestorLockRequestedCount();
         PRLockRegistryContainer.acquireLock(mThisImpl);
       }
       else
       {
         // The wait doubles after each failed attempt: 160, 320, 640 and so on. With the 160000 ms
         // timeout passed from acquireReqSharedPagesLock, attempts last 160 through 81920 ms, the
         // loop stops once the next interval reaches 163840, and the total wait is about 163.68
         // seconds.
         newLockInterval = newLockInterval << 1;
         if (newLockInterval >= aMsecs)
         {
           break;
         }
       }
     }
   }
   finally
   {
     // Runs on every exit path, including an interrupt thrown by tryLock, so a wait-time
     // measurement that was started always gets stopped.
     MultiThreadedRequestorDiagnosticContainer.stopRequestorLockWaitTime();
   }

   if (!gotLock)
   {
     // The value reported here is the doubled interval that stopped the loop, counted in
     // milliseconds, even though the message text says seconds; with the usual timeout it reads
     // 163840.
     String msg1 = StringUtils.concat(0, "Unable to get common page lock on requestor ", " within ", Long.valueOf(newLockInterval), " seconds: ");
     String thisThreadName = Thread.currentThread().getName();
     //  If the lock cannot be obtained within the timeout period, take a complete Java thread dump
     String origNameLock = mReqSharedPagesLock.getOwner().getName();
     String msg = StringUtils.concat(0, msg1, "(thisThread = ", thisThreadName, ") (originally locked by = ", origNameLock, ")" );
     mtLog.infoForced(msg);
     EnvironmentDiagnostics.requestThreadDump();
     throw new PRThreadLockException(msg);
   }

   return gotLock;
 }


 /**
  * Returns the number of common-page requestor lock that is being held per thread. Used to detect if there is any
  * illegal lock held by the thread at a particular execution point, such as time out or activity failure time
  *
  * @return   Number of locks held per thread
  */
 public final int getReqSharedPagesLocksHeld ()
 {
   return mReqSharedPagesLock.getWriteHoldCount();
 }


 /**
  * releases the lock on the requestor shared pages.
  *
  */
 public final void releaseReqSharedPagesLock()
 {
   // Only one hold is released per call; a reentrant holder must call once for each acquire, or
   // use releaseAllReqSharedPagesLock.
   long numHeld = mReqSharedPagesLock.getWriteHoldCount();

   if (numHeld > 0L)
   {
    mReqSharedPagesLock.writeLock().unlock();

    IExecutable context = null == getThread() ? null : ((IPRThread)getThread()).retrieveContext();
    if(context != null) context.decrReqSharedPagesLockHeld();

    if (mtLog.isWarnEnabled())
    {
      mtLog.warn("Released a shared pages lock for requestor " + mRequestorIdMasker.mask(mId),
          MultiThreadHelper.gPrintStackTrace ? new Exception() : null
      );
    }

    MultiThreadedRequestorDiagnosticContainer.incrementRequestorLockReleasedCount();
    PRLockRegistryContainer.releaseLock(mThisImpl);
   }
 }

 /**
  * Release the lock on the shared pages as many times as lock was held.
  */
 public final void releaseAllReqSharedPagesLock()
 {
 //Release all lock held
   int numHeld = mReqSharedPagesLock.getWriteHoldCount();
    if (numHeld > 0)
    {
      // The hold count is read once at the start, and then that many single releases are made.
      for (int idx=numHeld; idx > 0; idx--)
      {
        releaseReqSharedPagesLock();
      }
    }
 }

 
/**
 * This method determines if the requestor acts as a multi thread requestor.
 * It does not when the current thread holds the requestor write lock.
 * 
 * @returns true if the requestor acts like a multithread requestor.
 */
public boolean isMultiThreadRequestor()
{
  // The requestor behaves as single-threaded while the current thread holds the requestor write
  // lock.
  return mMultiThreadRequestor && !mLock.isWriteLockedByCurrentThread();
}

 @Override
 protected void setLookupScopeOrder()
 {
    mLookupScopeOrder = new ArrayList();

    // Lookup order puts the thread family first when it is enabled, then requestor, node and
    // thread. createRequestorPage relies on the family scope being at index 0.
    if(ClipboardUtilities.enableThreadFamilySupport())
    {
     mLookupScopeOrder.add(Scope.threadfamily);
    }
    mLookupScopeOrder.add(Scope.requestor);
    mLookupScopeOrder.add(Scope.node);
    mLookupScopeOrder.add(Scope.thread);

 }


  /**
   * Get PageDirectory Internal for a particular scope and the current thread if necessary
   */
  @Override
  protected PageDirectoryInternal getPageDirectoryInternal(Scope aScope)
  {
   switch (aScope)
   {
   case  node : return mNode;
   case requestor : return mThisBase;
   case threadfamily: return  getPageDirectoryInternalForCurrentFamily(true);
   case thread :
          PageDirectoryHandle  pdhThread = (PageDirectoryHandle) getThread();
          if(pdhThread == null) return null;
          return pdhThread.getPageDirectoryInternal(this);
   }
   return null;
  }


  /**
   * Get the named thread family directory
   * @param aFamilyName family name of the directory
   * @return if the requested directory is absent, it will be created if allowed
   */
  public PageDirectoryInternal getPageDirectoryInternalForFamily(String aFamilyName, boolean aCreateIfMissing)
  {
    ThreadFamilyDirectory tfDir = mThreadFamilyDirectories.get(aFamilyName);
    // A family directory is created only for a family name already present in the consumer-count
    // map. Creation uses double-checked locking on the directories map, so racing threads end up
    // with one instance.
    if(tfDir == null && aCreateIfMissing && mThreadFamilyConsumerCounts.containsKey(aFamilyName))
    {
      synchronized(mThreadFamilyDirectories)
      {
        tfDir = mThreadFamilyDirectories.get(aFamilyName);
        if(tfDir == null)
        {
          tfDir = new ThreadFamilyDirectory(aFamilyName);
          mThreadFamilyDirectories.put(aFamilyName, tfDir);
        }
      }
    }
    return tfDir;
  }

  /**
   * Get the current thread family directroy
   * @param aCreateIfMissing
   * @return
   */
  public PageDirectoryInternal getPageDirectoryInternalForCurrentFamily (boolean aCreateIfMissing)
  {
    return getPageDirectoryInternalForFamily(getFamilyNameForCurrentThread(), aCreateIfMissing);
  }


  @Override
  public boolean isReadOnlyDataPage(ClipboardPage aPage, String aPageName)
  {
    if(DeclarativePageConstantsAPI.gEnabled)
    {
      if((aPage.isReadOnly()) && ( PREngineProvider.getExec().getDeclarativePageDefinitionCache().hasName(null, (IPRRequestor)mThisImpl, aPageName)))
      {
        return true;
      }
    }
    return false;
  }


  public void addDataPageAccessListener()
  {
    PRThread thread = getThread();

    if (thread == null)
    {
      // no current thread
      return;
    }

    // Thread names are kept in a set, so one listener serves all of them. It is detached only
    // after the last registered thread removes itself.
    if (mDataPageAccessListeningThreads == null)
    {
      mDataPageAccessListeningThreads = new HashSet<String>();
    }
    mDataPageAccessListeningThreads.add(thread.getName());

    if (mDataPageAccessListener != null)
    {
      return;
    }

    mDataPageAccessListener = new DataPageAccessListener(this);
    mReadOnlyDataPagehandler.addPageDirEventListener(mDataPageAccessListener);
    mEditableDataPagehandler.addPageDirEventListener(mDataPageAccessListener);
  }

  public void removeDataPageAccessListener()
  {
    if (mDataPageAccessListener == null)
    {
      return;
    }

    PRThread thread = getThread();

    if (thread == null)
    {
      // no current thread
      return;
    }

    mDataPageAccessListeningThreads.remove(thread.getName());

    if (!mDataPageAccessListeningThreads.isEmpty())
    {
      return;
    }

    mReadOnlyDataPagehandler.removePageDirEventListener(mDataPageAccessListener);
    mEditableDataPagehandler.removePageDirEventListener(mDataPageAccessListener);
    mDataPageAccessListener = null;
  }

  /**
   * A thread family directory is used as a master data page store for all the data pages associated with a thread family.
   *
   */
  public class ThreadFamilyDirectory extends AbstractPageDirectory implements PageDirectory
  {

    /** Name of the Thread family*/
    String mFamilyName ;


    /**
     * Initiates a master store for the thread family with passed family name.
     *
     * @param aFamilyName - Family name of the Thread family
     */
    public ThreadFamilyDirectory(String aFamilyName)
    {
      // Assigned before the handlers are built so that they are tied to this family directory and
      // not to the enclosing requestor.
      mThisImpl = this;

      setMyPrimaryPageName("pxRequestor");

      mFamilyName =  aFamilyName;

      mReadOnlyDataPagehandler = new ReadOnlyDataPageHandler(mThisImpl, aFamilyName);
      mEditableDataPagehandler = new EditableDataPageHandler(mThisImpl, aFamilyName, getDataPageTelemetry());
      setMyPrimaryPageName("pxRequestor");
      mUserPageHandler = new UserPageHandler(mThisImpl, RequestorPageDir.this.mMultiThreadRequestor, aFamilyName);

      configure();
    }


    /** Return Requestor Scope **/
    @Override
    public int getScope()
    {
      return 2;
    }

    @Override
    public Scope getScopeEnum()
    {
      return Scope.threadfamily;
    }


    @Override
    protected void setLookupScopeOrder()
    {
      mLookupScopeOrder = new ArrayList();

      if(ClipboardUtilities.enableThreadFamilySupport())
      {
       mLookupScopeOrder.add(Scope.threadfamily);
      }
      mLookupScopeOrder.add(Scope.requestor);
      mLookupScopeOrder.add(Scope.node);
      mLookupScopeOrder.add(Scope.thread);
    }


    protected void passivate(Map theContext, boolean saveAllPages)
    {
      // save all pages in each page handler
      Map familyPassivationMap = new HashMap();
      // Each family stores its state under its family name. activate reads it back by the same key
      // and expects it to be there, or it throws.
      theContext.put(mFamilyName, familyPassivationMap);
      IPassivator pagePassivator = new RequestorPageDirThreadFamilyDirectoryClosure(this);
      pagePassivator.addState("saveAllPages", saveAllPages);

      Map userPageMap = new HashMap();
      familyPassivationMap.put(mUserPageHandler.getPassivationKey(), userPageMap);
      mUserPageHandler.passivate(userPageMap, pagePassivator);

      Map editablePageMap = new HashMap();
      familyPassivationMap.put(mEditableDataPagehandler.getPassivationKey(), editablePageMap);
      mEditableDataPagehandler.passivate(editablePageMap, pagePassivator);


      Map readOnlyPageMap = new HashMap();
      familyPassivationMap.put(mReadOnlyDataPagehandler.getPassivationKey(), readOnlyPageMap);
      mReadOnlyDataPagehandler.passivate(readOnlyPageMap, pagePassivator);
  }



    public void activate(Map theContext)
    {
      IActivator activator = new RequestorPageDirThreadFamilyDirectoryClosure2(this);
      Map familyMap =   (Map) theContext.get(mFamilyName);

      Map pageMap = (Map) familyMap.get(mUserPageHandler.getPassivationKey());
      mUserPageHandler.activate(pageMap, activator);

      pageMap =  (Map) familyMap.get(mEditableDataPagehandler.getPassivationKey());
      mEditableDataPagehandler.activate(pageMap, activator);

      pageMap = (Map) familyMap.get(mReadOnlyDataPagehandler.getPassivationKey());
      mReadOnlyDataPagehandler.activate(pageMap, activator);
    }

    public HashMap getPagesDataForMgmt()
    {
      HashMap map =  mUserPageHandler.getPagesDataForMgmt();
      map.putAll(mEditableDataPagehandler.getPagesDataForMgmt());
      return map;
    }

    /**
     * Returns the named page.
     *
     * @param aName            The name of the page to return.
     * @return    The named page in the thread family master page store.
     */
    @Override
    public ClipboardPage getPage(String aName)
    {
      return getPage(aName, null);
    }


    @Override

    public ClipboardPage getPage(String aName, ParameterPage aParameterPage)
    {
      return getPage(aName, aParameterPage, true);
    }

    @Override
    public ClipboardPage getPage(String aName,ParameterPage aParameterPage,boolean aCreateIfMissing)
    {
      return getDirectPage(aName, aParameterPage, false, false, true, false, aCreateIfMissing, null, false);
    }

    @Override
    public boolean pageExists(String aName)
    {
      return pageExists(aName, null);
    }

    @Override
    public boolean pageExists(String aName,ParameterPage aParameterPage)
    {
      return directPageExists(aName, aParameterPage, true);
    }

    @Override
    protected PageDirectoryInternal getPageDirectoryInternal(Scope aScope)
    {
     switch (aScope)
     {
     case  node : return RequestorPageDir.this.mNode;
     case requestor : return RequestorPageDir.this.mThisBase;
     case threadfamily: return  this;
     // Unlike the requestor version, there is no null check here, so without a current thread this
     // throws.
     case thread :
          PageDirectoryHandle  pdhThread = (PageDirectoryHandle) getThread();
          return pdhThread.getPageDirectoryInternal(this);
     }
     return null;
    }
  }



  /**
   * This class handles the Requestor datapage auto pruning logic.
   *
   */
  static class RequestorDPPruner extends PageDirEventAdapter implements PRRequestorState
  {
    /** Reference to the log object for debugging purpose*/
    static final LogHelper oLog = new LogHelper(RequestorDPPruner.class);
    /** Maintain a map of the thread names and the requestor data pages referenced by them
     * This map can have growth concerns where any requested data page gets stored unless deleted
     * implicitly or explicity.
     */
    private Map<String, Set<String>> mDPsReferredByThread;

    /** Maintain the count of threads that refer to the requestor datapage
     * If this count goes to zero, then the associated data page can be pruned.
     */
    private Map<String, Integer> mCountOfThreadRefsToReqDP;

    /** Reference to the Requestor hosting this object which will aid in  removing DPs*/
    private RequestorPageDir mRequestorBase;

    /**
     * Constructor constructs the map objects for tracking the records
     *
     * @param aRequestorBase - Requestor that is hosting this object
     */
    public RequestorDPPruner(RequestorPageDir aRequestorBase)
    {
      mRequestorBase = aRequestorBase;
      mDPsReferredByThread = new HashMap<String, Set<String>>();
      mCountOfThreadRefsToReqDP = new HashMap<String, Integer>();
    }



    @Override
    public void clearForReuse()
    {
      if (mCountOfThreadRefsToReqDP != null)
      {
        mCountOfThreadRefsToReqDP.clear();
      }
      if (mDPsReferredByThread != null)
      {
        mDPsReferredByThread.clear();
      }
    }

    /**
     * Clear the reference count map and reference map
     */
    @Override
    public void clearForDisposal()
    {
      if (mCountOfThreadRefsToReqDP != null)
      {
        mCountOfThreadRefsToReqDP.clear();
        mCountOfThreadRefsToReqDP = null;
      }
      if (mDPsReferredByThread != null)
      {
        mDPsReferredByThread.clear();
        mDPsReferredByThread = null;
      }
    }

    @Override
    public void activate(Map aPassivatedData)
    {
      if (aPassivatedData != null)
      {
        if (mCountOfThreadRefsToReqDP == null)
        {
          // Passivated maps are taken only while the field is null, that is after
          // clearForDisposal. An empty map is left out on passivate, so after activate it can stay
          // null.
          mCountOfThreadRefsToReqDP = (Map<String, Integer>) aPassivatedData.get("mCountOfThreadRefsToReqDP");
        }
        if (mDPsReferredByThread == null)
        {
          mDPsReferredByThread = (Map<String, Set<String>>) aPassivatedData.get("mDPsReferredByThread");
        }
      }
    }


    @Override
    public Map passivate()
    {
      Map theContext = new HashMap();

      if (mCountOfThreadRefsToReqDP != null && mCountOfThreadRefsToReqDP.size() > 0)
      {
        theContext.put("mCountOfThreadRefsToReqDP", mCountOfThreadRefsToReqDP);
      }

      if (mDPsReferredByThread != null && mDPsReferredByThread.size() > 0)
      {
        theContext.put("mDPsReferredByThread", mDPsReferredByThread);
      }
      return theContext;
    }



    /**
     * Remember that the specified thread has accessed the data page.
     * A repeated reference from the same thread is counted only once.
     *
     * @param aDPName - Simple Enterprise Name of the Data Page
     * @param aThread - Thread doing the access
     */
     public  void recordDPReference(String aDPName, PRThread aThread)
    {
      if (aThread == null)
      {
        // If no thread is given, use the current thread...
        aThread = mRequestorBase.getThread();
      }

      // No reference is recorded without a thread, or when auto-populate is turned off for that
      // thread.
      if (aThread == null || aThread.getDisableAutoPopulate())
      {
        return;
      }

      DeclarativePageDefinition dpDef = null;
      // Filter out editable and non idle DataPages
      dpDef = mRequestorBase.getDataPageDefinitionIfExists(aDPName);

      // Only read-only pages that may go idle take part in pruning. Editable pages and pages
      // without a definition are never counted, so they are never pruned here.
      if (dpDef == null
          || dpDef.getType().equals(Type.editable)
          ||  !dpDef.allowIdle())
      {
        return;
      }

      String threadName = aThread.getName();

      /*
       * Increment the ref count for this requestor DP.
       */
      Integer count = mCountOfThreadRefsToReqDP.get(aDPName);
      Set<String> dpsInThread = mDPsReferredByThread.get(threadName);

     if (dpsInThread == null)
     {
       dpsInThread = new  HashSet<String>();
       mDPsReferredByThread.put(threadName, dpsInThread);
     }

     // A thread adds to a page's count only the first time it refers to that page, so the count
     // equals the number of different thread names holding a reference, not the number of
     // accesses.
     if (!dpsInThread.contains(aDPName))
     {
       dpsInThread.add(aDPName);
       if (count == null)
       {
         mCountOfThreadRefsToReqDP.put(aDPName, 1);
       }
       else
       {
         mCountOfThreadRefsToReqDP.put(aDPName, count+1);
       }
       if (oLog.isDebugEnabled())
       {
         oLog.debug("RequestorPageAutoPruning: recording reference to: " + aDPName +" from: " +threadName + ". Resulting count: " + mCountOfThreadRefsToReqDP.get(aDPName));
       }
     }
    }

    /**
     * Remove all references to a requestor DP
     * @param aDPName
     */
    public void removeAllDPReferences(String aDPName)
    {
      if(oLog.isDebugEnabled())
      {
        oLog.debug("RequestorPageAutoPruning: removing all references to : " + aDPName);
      }
      // The ref count is removed first and then used as a budget, so the scan of the per-thread
      // sets stops as soon as every thread that recorded this page has been cleared; a count of 0
      // skips the scan.
      int count = mCountOfThreadRefsToReqDP.get(aDPName) == null ?  0 : mCountOfThreadRefsToReqDP.remove(aDPName);

      if(count>0)
      {
        for (Set<String> s : mDPsReferredByThread.values())
        {
          if (s.remove(aDPName))
          {
            --count;
          }
          if (count == 0)
          {
            break;
          }
        }
      }
    }


    /**
     * Removes the data page references of the given thread. A data page whose
     * last reference goes away is removed from the requestor.
     * @param aThreadName - Name of the thread to be removed
     */
    public void removeThreadsDPReferences(String aThreadName)
    {
      Set<String> dpsInThread = mDPsReferredByThread.get(aThreadName);

      if (dpsInThread != null)
      {
        // The loop works on a copy because removeDeclarativePage can raise ON_REMOVE, which comes
        // back into removeAllDPReferences and changes the stored sets while this loop runs.
        dpsInThread = new HashSet<String>(dpsInThread);
        for (String dpName : dpsInThread)
        {
          Integer count = mCountOfThreadRefsToReqDP.get(dpName);
          if (count != null)
          {
            // A count of 1 or less means this thread holds the last reference. The entry is not
            // cleared here; it is expected to go away through the ON_REMOVE callback when the page
            // is removed.
            if (count > 1)
            {
              mCountOfThreadRefsToReqDP.put(dpName, count - 1);
              if (oLog.isDebugEnabled())
              {
                oLog.debug("RequestorPageAutoPruning: removing reference to: " + dpName +" from: " +aThreadName + ". Resulting count: " + mCountOfThreadRefsToReqDP.get(dpName));
              }
            }
            else
            {
              if (oLog.isDebugEnabled())
              {
                oLog.debug("RequestorPageAutoPruning: Pruning Data Page: " + dpName + " as the refernce count is zero");
              }
              //Remove this from the Requestor as its last reference has been gone.
              mRequestorBase.removeDeclarativePage(dpName);
            }
          }
        }
        mDPsReferredByThread.remove(aThreadName);
      }
    }

    @Override
    public Event[] getRegisteredEvents()
    {
      return new Event[]{PageDirEventListener.Event.ON_ADD, PageDirEventListener.Event.ON_REMOVE,
                         PageDirEventListener.Event.ON_ACCESS, PageDirEventListener.Event.ON_RENAME};
    }



    /**
     * Records thread reference to the Data Page
     * This addresses the auto pruning of data page at page level granularity
     * Only if Read Only
     */
    @Override
    public void onAccess(String aPageName, ClipboardPage aPage, boolean aUpdateAccess)
    {
      recordDPReference(aPageName, null);
    }

    @Override
    public void onAdd(String aPageName, ClipboardPage aPage)
    {
      recordDPReference(aPageName, null);
    }

    @Override
    public void onRemove(String aPageName, ClipboardPage aPage)
    {
      // Removing a page drops every thread reference to it, and the count starts over if the page
      // comes back.
      removeAllDPReferences(aPageName);
    }

    @Override
    public void onRename(String aOldPageName, String aNewPageName, ClipboardPage aPage)
    {
      // A rename moves tracking to the new name. The old name's counts are dropped, and the
      // current thread is recorded as the only reference so far.
      removeAllDPReferences(aOldPageName);
      recordDPReference(aNewPageName, null);
    }


    @Override
    public void onBeforeInitCompletes()
    {
        // no implementation
    }
  }
  
}
