/*
 * Thread-level page directory that resolves named clipboard pages for one thread and keeps
 * per-page bookkeeping in step with page events. Lookups check the alias map first and then fall
 * through to the superclass direct lookup, after refusing to run on a destroyed thread. configure
 * creates the read-only data page, editable data page and user page handlers, and attaches
 * listeners that update page metadata, the passivated-name set, the gateway cache and page forward
 * links on add, remove, rename and access. A passivated page is reloaded on first access and put
 * back into the thread; while tracking is on, reloaded names are gathered so
 * handleActivatedPagesDuringPassivation can mark them passivated again. The class also copies
 * pages between threads of one requestor, maps declarative page scopes to directories, manages
 * thread family membership and records data page accesses between start and stop calls.
 */
package com.lanritec.belvarex.session.internal.mgmt.base;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardSettings;
import com.lanritec.belvarex.data.external.clipboard.ClipboardUtilities;
import com.lanritec.belvarex.data.external.clipboard.PageMetaData;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.exec.external.declare.infengine.SerializableVariableChange;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageConstantsAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageInstance;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.runtime.DataPageAccessDetail;
import com.lanritec.belvarex.pub.PRMissingContextError;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.PageDirectory;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl;
import com.lanritec.belvarex.session.internal.mgmt.base.handler.EditableDataPageHandler;
import com.lanritec.belvarex.session.internal.mgmt.base.handler.ReadOnlyDataPageHandler;
import com.lanritec.belvarex.session.internal.mgmt.base.handler.UserPageHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

public abstract class ThreadPageDir extends ThreadData implements PageDirectory
{
    private static final String      VERSION     = ModuleVersion.register(
                                                     "$Id: ThreadPageDir.java 207693 2016-08-11 23:17:59Z devuser $");

    private final static LogHelper   oLog        = new LogHelper(ThreadPageDir.class);

    /**
     * Lifecycle trace logger, used by checkForPassivatedPage to report just-in-time reloads and
     * skipped reactivations.
     */
    private final static LogHelper   oLifeCycle  = new LogHelper("com.lanritec.TRACE.requestor_lifecycle");

    /**
     * Captured once when the class loads, so a later change to the logger level does not change
     * this flag.
     */
    private final static boolean     gIsDebugEnabled = oLog.isDebugEnabled();

    /**
     * Creates the three handlers first, then runs the superclass setup, then attaches listeners.
     * The user page handler gets the gateway, passivation, page reference and metadata listeners.
     * The editable data page handler gets only the passivation and metadata listeners, and the
     * read-only handler gets none here.
     */
    protected void configure()
    {
        mReadOnlyDataPagehandler = new ReadOnlyDataPageHandler(mThisImpl);
        mEditableDataPagehandler = new EditableDataPageHandler(mThisImpl, getDataPageTelemetry());
        mUserPageHandler = new UserPageHandler(mThisImpl);

        super.configure();

        // default primary page name for threads
        setMyPrimaryPageName("pxThread");

        mUserPageHandler.addPageDirEventListener(new GatewayPageListener());

        // One passivation listener instance serves both the user page and editable data page
        // handlers, and it works on the enclosing directory's mPassivatedPages.
        PageActivationPassivationListener tListener = new PageActivationPassivationListener();
        PageReferenceListener pageRefListener = new PageReferenceListener();
        mUserPageHandler.addPageDirEventListener(tListener);
        mUserPageHandler.addPageDirEventListener(pageRefListener);
        mEditableDataPagehandler.addPageDirEventListener(tListener);

        // Shared by both handlers, so user pages and editable data pages both get entries in
        // mThreadPagesMetaData.
        MetaDataUpdateListener metadataListener = new MetaDataUpdateListener();
        mEditableDataPagehandler.addPageDirEventListener(metadataListener);
        mUserPageHandler.addPageDirEventListener(metadataListener);
    }

    /**
     * Keeps mThreadPagesMetaData in step with the directory. An add installs a fresh entry, a
     * remove or replace moves the old entry into history, and an access with the update flag
     * counts a hit. A rename is handled as a removal under the new name followed by a fresh add.
     */
    protected class MetaDataUpdateListener extends PageDirEventAdapter
    {
        public Event[] getRegisteredEvents()
        {
            return new Event[] {Event.ON_BEFORE_ADD, Event.ON_ADD, Event.ON_REMOVE, Event.ON_ACCESS,
                    Event.ON_BEFORE_RENAME, Event.ON_RENAME};
        }

        public void onBeforeAdd(String aPageName, ClipboardPage aPage, ClipboardPage aOldPage)
        {
            // A page that replaces an existing one under the same name first has the old page's
            // metadata moved to history; onAdd then installs a new entry for the new page.
            if (aOldPage != null)
            {
                removeAndRecordPageMetaData(aPageName, aOldPage);
            }
        }

        public void onAdd(String aPageName, ClipboardPage aPage)
        {
            // The entry is keyed by the page's own name (aPage.getName()), not by aPageName.
            addPageMetaData(aPage);
        }

        public void onRemove(String aPageName, ClipboardPage aPage)
        {
            removeAndRecordPageMetaData(aPageName, aPage);
        }

        public void onAccess(String aPageName, ClipboardPage aPage, boolean aUpdateAccess)
        {

            // A missing page, or an access without the update flag, leaves metadata untouched.
            if (aPage == null)
                return;

            if (aUpdateAccess)
            {
                hitPageMetaData(aPage);
            }
        }

        public void onBeforeRename(String aNewPageName, ClipboardPage aPage)
        {
            // Like a removal, record the metadata held under the new name before the rename
            removeAndRecordPageMetaData(aNewPageName, aPage);
        }

        public void onRename(String aOldPageName, String aNewPageName, ClipboardPage aPage)
        {
            // The entry is rebuilt under the page's current name, so counts gathered before the
            // rename go to history and do not carry over.
            addPageMetaData(aPage);
        }
    }

    /**
     * Reacts only to removals. A removed name starting with "LINKED_" also clears that gateway's
     * entry in mGWThreadPages.
     */
    class GatewayPageListener extends PageDirEventAdapter
    {
        public Event[] getRegisteredEvents()
        {
            return new Event[] {Event.ON_REMOVE};
        }

        public void onRemove(String aPageName, ClipboardPage aPage)
        {
            //If we just closed a gateway, we should clean up our cache.
            if (aPageName.startsWith("LINKED_"))
                mGWThreadPages.cleanupGatewayPageEntryInCache(aPageName);
        }
    }

    /**
     * Guards page access on a destroyed thread and reloads passivated pages just before they are
     * looked up. It also clears the pending-passivation flag on any accessed page, and drops names
     * from the passivated set when pages are removed or renamed.
     */
    class PageActivationPassivationListener extends PageDirEventAdapter
    {
        public Event[] getRegisteredEvents()
        {
            return new Event[] {Event.ON_BEFORE_ACCESS, Event.ON_REMOVE, Event.ON_ACCESS, Event.ON_REMOVE, Event.ON_RENAME};
        }

        public void onBeforeAccess(String aPageName)
        {
            // Builds the same error text as getDirectPage. A null requestor, requestor ID or
            // thread name shows as "<unknown>", and a note is added when the requestor is
            // destroyed too.
            if (isDestroyed())
            {
                StringBuilder msg = new StringBuilder();
                String requestorID = "<unknown>";
                if ((mRequestor != null) && (mRequestor.getId() != null))
                {
                    requestorID = mRequestor.getId();
                }
                msg.append("Attempting to check for direct page named ").append(aPageName).append(" on Thread ").append(requestorID).append("/")
                    .append(mName == null ? "<unknown>" : mName).append(", which has been destroyed");
                if ((mRequestor != null) && mRequestor.isDestroyed())
                {
                    msg.append("; the Requestor has also been destroyed");
                }
                throw new PRMissingContextError(msg.toString());
            }

            // Runs before the handler looks for the page, so a passivated page is already back in
            // the thread by the time the lookup happens.
            if (mPassivatedPages != null)
            {
                checkForPassivatedPage(aPageName);
            }
        }

        public void onAccess(String aPageName, ClipboardPage aPage, boolean aUpdateAccess)
        {
            //Set flag noting page activated - after onBeforeAccess allowing activation
            //but before selectPage to prevent it being selected only to find out it's pending deletion
            //This handles both activation by page access and addition of page
            if (aPage != null)
            {
                ((ClipboardPageAPI)aPage).setPendingPassivation(false);
            }
        }

        public void onRemove(String aPageName, ClipboardPage aPage)
        {
            //Handle passivation logic for removed (un-activated) pages
            if (mPassivatedPages != null)
            {
                // A removed page no longer needs reloading, so its name leaves the passivated set.
                mPassivatedPages.remove(aPageName);
            }
        }

        public void onRename(String aOldPageName, String aNewPageName, ClipboardPage aPage)
        {
            //Handle passivation logic for renamed (un-activated) pages
            if (mPassivatedPages != null)
            {
                // Only the new name is dropped from the passivated set; any entry under the old
                // name stays.
                mPassivatedPages.remove(aNewPageName);
            }
        }
    }

    /**
     * Only when the auto-populate setting is on and the removed page is known does it ask the page
     * to check its named-page forward links.
     */
    class PageReferenceListener extends PageDirEventAdapter
    {
        public Event[] getRegisteredEvents()
        {
            return new Event[] {Event.ON_REMOVE};
        }

        public void onRemove(String aPageName, ClipboardPage aPage)
        {
            //If we just closed a page, we should clean up some reference.
            if (ClipboardSettings.gEnableAutoPopulate && (aPage != null))
            {
                ((ClipboardPageAPI)aPage).checkNamedPageForwardLinks();
            }
        }
    }

    /**
     * Passes false and true for the two extra flags of the six-argument createPage.
     * createPageForPageNew passes true and the caller's reserved-name flag instead, together with
     * the legacy create function.
     */
    public final ClipboardPage createPage(String aClassName, String aPageName, boolean aOverrideReserved, BiFunction<PageDirectory, Boolean, ClipboardPage> createPageFunction)
    {
        return createPage(aClassName, aPageName, aOverrideReserved, false, true, createPageFunction);
    }

    /**
     * A name that the public API reports as not a valid page identifier is replaced by an empty
     * string before creation. When there is no public API, the name is passed on unchecked.
     */
    public final ClipboardPage createPageForPageNew(String aClassName, String aPageName, boolean aReservedPageName)
    {
        PegaAPI pega = (PegaAPI) ((PRThread) mThisImpl).getPublicAPI();
        if ((pega != null) && (!pega.isValidPageIdentifier(aPageName)))
        {
            aPageName = "";
        }
        return createPage(aClassName, aPageName, false, true, aReservedPageName, IPRThread.LEGACY_CREATE_PAGE_FUNCTION);
    }

    /**
     * A null page removes the alias; otherwise the name maps to the page. Returns whatever the
     * alias map's remove or put call returns. Aliases are checked first by getPage and pageExists,
     * so an alias hides any real page of the same name.
     */
    public final Object changePageAlias(String aName, ClipboardPage aPage)
    {
        if (aPage == null)
        {
            return mPageAliases.remove(aName);
        }
        return mPageAliases.put(aName, aPage);
    }

    /**
     * Looks only at user pages in this directory, with the access flag on. The alias map and data
     * pages are skipped.
     */
    public final ClipboardPage getPageInThread(String aName)
    {
        return getUserPageInCurrentDir(aName, true);
    }

    /**
     * Resolves with the access update on.
     */
    public final ClipboardPage getPage(String aName)
    {
        return getPage(aName, true);
    }

    public final ClipboardPage getPage(String aName, ParameterPage aParameterPage)
    {
        return getPage(aName, aParameterPage, true);
    }

    /**
     * aDPDef must be non-null. For a parameterized definition, the given parameter page is stored
     * under the decorated name only when none is recorded yet, and an existing one is kept. The
     * lookup itself then uses aParameterPage.
     */
    public final ClipboardPage getPageWithDecoratedName(String aName, ParameterPage aParameterPage, DeclarativePageDefinition aDPDef)
    {
        // If we were passed a decorated page name, we must pass in the parameter page
        if (aDPDef.hasParameters())
        {
            ParameterPage paramPage = mReadOnlyDataPagehandler.getDPIParameterPage(aName);
            if (paramPage == null)
            {
                mReadOnlyDataPagehandler.setDPIParameterPage(aName, aParameterPage);
            }
        }
        return getPage(aName, aParameterPage, true);
    }

    /**
     * An alias wins outright. Otherwise the direct lookup runs with reserved names not overridden,
     * access update on, declarative check on, not from auto-populate, the caller's create flag, no
     * page type and reserved-name flag false.
     */
    public ClipboardPage getPage(String aName, ParameterPage aParameterPage, boolean aCreateIfMissing)
    {
        // mPageAliases override everything, so check there first.  If we find it, just
        // return it without any other rules applying
        if ( mPageAliases.containsKey(aName) )
        {
            return (ClipboardPage)mPageAliases.get(aName);
        }

        return getDirectPage(aName, aParameterPage, false, true, true, false, aCreateIfMissing, null, false);
    }

    /**
     * Same alias-first rule, but uses the shorter direct lookup, which always creates when missing
     * and carries the caller's access flag.
     */
    public final ClipboardPage getPage(String aName, boolean aAccessUpdate)
    {
        // mPageAliases override everything, so check there first.  If we find it, just
        // return it without any other rules applying
        if ( mPageAliases.containsKey(aName) )
        {
            return (ClipboardPage)mPageAliases.get(aName);
        }

        return getDirectPage(aName, false, aAccessUpdate);
    }

    /**
     * Auto-populate lookups skip the alias map and pass true for both the reserved-name override
     * and the from-auto-populate flag.
     */
    public final ClipboardPage getPageForAutoPopulate(String aName, boolean aCheckDeclarativePage)
    {
        return getDirectPage(aName, true, true, aCheckDeclarativePage, true);
    }

    public final ClipboardPage getPageForAutoPopulate(String aName, ParameterPage aParamterPage,
        boolean aCheckDeclarativePage)
    {
        return getDirectPage(aName, aParamterPage, true, true, aCheckDeclarativePage, true, true, null, false);
    }

    /**
     * Every public direct lookup goes through here. On a destroyed thread it throws
     * PRMissingContextError instead of reaching the superclass; otherwise all arguments pass
     * unchanged to the superclass lookup.
     */
    public final ClipboardPage getDirectPage(String aName, ParameterPage aParameterPage, boolean aOverrideReserved,
        boolean aUpdateAccess, boolean aCheckDeclarativePage, boolean aFromAutoPopulate, boolean aCreateIfMissing,
        String pageType, boolean aReservedPageName)
    {
        if (isDestroyed())
        {
            StringBuilder msg = new StringBuilder();
            String requestorID = "<unknown>";
            if ((mRequestor != null) && (mRequestor.getId() != null))
            {
                requestorID = mRequestor.getId();
            }
            msg.append("Attempting to check for direct page named ").append(aName).append(" on Thread ").append(requestorID).append("/")
                .append(mName == null ? "<unknown>" : mName).append(", which has been destroyed");
            if ((mRequestor != null) && mRequestor.isDestroyed())
            {
                msg.append("; the Requestor has also been destroyed");
            }
            throw new PRMissingContextError(msg.toString());
        }
        return super.getDirectPage(aName, aParameterPage, aOverrideReserved, aUpdateAccess, aCheckDeclarativePage,
            aFromAutoPopulate, aCreateIfMissing, pageType, aReservedPageName);
    }


    protected void removeFromPassivatedMap(String aPageName)
    {
        if (mPassivatedPages != null)
        {
            mPassivatedPages.remove(aPageName);
        }
    }

    /**
     * Maps a declarative page scope to the directory that holds pages of that scope. Thread
     * returns this directory, and thread family asks the requestor for the family directory named
     * by mThreadFamily. Requestor returns the requestor's own directory and node returns the node.
     * If the scope matches none of these cases, null is returned, and callers such as
     * getDataPageByInsKey use the result without a null check.
     */
    protected PageDirectoryInternal getPageDirectoryInternal(DeclarativePageConstantsAPI.Scope aScope)
    {
        switch (aScope)
        {
            case thread:
                return this;

            case threadfamily:
                return ((PageDirectoryHandle)mRequestor).getPageDirectoryInternalForFamily(mThreadFamily, this);

            case requestor:
                return ((PageDirectoryHandle)mRequestor).getPageDirectoryInternal(this);

            case node:
                return (PRNodeImpl)mNode;
        }
        return null;
    }

    /**
     * Checks run in this order: name present, name not reserved, page resolvable (aliases count),
     * resolved page not carrying a reserved name. After that the method returns silently unless
     * the name is a user page or an already loaded data page in this directory. A read-only data
     * page is not copied; instead the target thread loads its own instance using the parameter
     * page recorded here.
     */
    public void copyPageToAnotherThread(String aPageName, PRThread aTargetThread)
    {
        // Some checks to be sure we don't muck up our sanity
        if (aPageName == null)
        {
            throw new IllegalArgumentException("You must specify a page name");
        }

        if (PropertyReference.reservedPageName(aPageName))
        {
            throw new IllegalArgumentException("You may not copy a reserved page across threads");
        }

        // Get the page to be copied to make sure that it exists and is not a reserved page name
        ClipboardPage cpToBeCopied = getPage(aPageName, true);
        if (cpToBeCopied == null)
        {
            throw new IllegalArgumentException("No page named \"" + aPageName +"\"");
        }

        // Catches an alias whose target page has a reserved name of its own, even though the alias
        // name itself passed the reserved-name check.
        String sNameCheck = cpToBeCopied.getName();
        if (!sNameCheck.equals(aPageName) && PropertyReference.reservedPageName(sNameCheck))
        {
            throw new IllegalArgumentException("You may not copy a reserved page across threads");
        }
          
        // May be null for a plain user page. It is used unchecked in the read-only branch, so that
        // branch assumes every read-only data page name has a definition.
        DeclarativePageDefinition aDPDef = getDataPageDefinitionIfExists(aPageName);

        // Nothing to copy unless the page is a user page or an already loaded data page in this directory
        if (!userPageExistsInCurrentDir(aPageName))
        {
            if (findDataPageWithoutLoadingInCurrentDir(aPageName, null, aDPDef) == null)
            {
                return;
            }
        }

        // get NonReserved page for readonly DP
        if (isReadOnlyDataPage(null, aPageName))
        {
            // The parameter page is taken from the handler for the definition's type and passed to
            // the target, which stores it under the name if it has none and then resolves the
            // page.
            ParameterPage paramPage = getDataPageHandler(aDPDef.getType()).getDPIParameterPage(aPageName);
            ((IPRThread) aTargetThread).getPageWithDecoratedName(aPageName, paramPage, aDPDef);
        }
        else
        {
            // The value stored in the target under the same name is what copy(false, true)
            // returns, not cpToBeCopied itself.
            ClipboardPage cpCopy = cpToBeCopied.copy(false, true);
            
            // Copy the page to the target thread
            ((IPRThread) aTargetThread).putPage(aPageName,cpCopy);
        }
    }

    /**
     * Copying to the current thread is a no-op. The target is fetched with getOrCreateThread, so a
     * missing thread may be created; a null result raises IllegalArgumentException.
     */
    public void copyPageToAnotherThread(String aPageName, String aToThreadName)
    {
        if (aToThreadName == null)
        {
            throw new IllegalArgumentException("You must specify a thread name");
        }

        if (aToThreadName.equals(((IPRThread) mThisImpl).getName()))
        {
            return;
        }

        IPRThread prtiTarget = (IPRThread) mRequestor.getOrCreateThread(aToThreadName, false);
          
        if (prtiTarget == null)
        {
            throw new IllegalArgumentException("Unable to create thread named \"" + aToThreadName +"\"");
        }
        
        copyPageToAnotherThread(aPageName, prtiTarget);
    }

    /**
     * Unlike copying to another thread, this direction refuses read-only data pages outright when
     * declarative pages are enabled. The source thread must already exist, because getThread does
     * not create one. The copied page is put into this thread under the same name.
     */
    public void copyPageFromAnotherThread(String aPageName, String aFromThreadName)
    {
        // Some checks to be sure we don't muck up our sanity
        if (aPageName == null)
        {
            throw new IllegalArgumentException("You must specify a page name");
        }

        if (aFromThreadName == null)
        {
            throw new IllegalArgumentException("You must specify a thread name");
        }

        if (PropertyReference.reservedPageName(aPageName))
        {
            throw new IllegalArgumentException("You may not copy a reserved page across threads");
        }

        // Comes after the null and reserved-name checks, so a reserved name throws even when the
        // source is this thread.
        if (aFromThreadName.equals(((IPRThread) mThisImpl).getName()))
        {
            return;
        }
    
        if (DeclarativePageConstantsAPI.gEnabled && isReadOnlyDataPage(null, aPageName))
        {
            throw new IllegalArgumentException("You may not copy a declarative page name across threads");
        }

        // Get the target thread for the copy
        IPRThread prtiTarget = (IPRThread) mRequestor.getThread(aFromThreadName);
        if (prtiTarget == null)
        {
            throw new IllegalArgumentException("No such thread named \"" + aFromThreadName +"\"");
        }

        // Get the page to be copied to make sure that it exists and is not a reserved page name
        ClipboardPage cpToBeCopied = prtiTarget.getPage(aPageName);
        if (cpToBeCopied == null)
        {
            throw new IllegalArgumentException("No page named \"" + aPageName +"\"");
        }
        String sNameCheck = cpToBeCopied.getName();
        if (!sNameCheck.equals(aPageName) && PropertyReference.reservedPageName(sNameCheck))
        {
            throw new IllegalArgumentException("You may not copy a reserved page across threads");
        }

        // Copy the page to the target thread
        ClipboardPage cpCopy = cpToBeCopied.copy(false, true);
        putPage(aPageName,cpCopy);
    }

    private final ClipboardPage getDirectPage(String aName, boolean aOverrideReserved)
    {
        return getDirectPage(aName, aOverrideReserved, true, null);
    }

    private final ClipboardPage getDirectPage(String aName, boolean aOverrideReserved, String pageType)
    {
        return getDirectPage(aName, aOverrideReserved, true, pageType);
    }

    // If this is found in passivatedPages, re-activate it and return it.
    final void checkForPassivatedPage(String aName)
    {
        // Check if we need to bring in a passivated page.  If yes, transition the page to active before going any
        // further.
        if ((mPassivatedPages != null) && mPassivatedPages.contains(aName))
        {
            // Check if page was activated earlier within the same thread when other 
            // pages were being passivated.
            if (mTrackActivatedPagesDuringPassivation && (mPagesActivatedDuringPassivation != null) && mPagesActivatedDuringPassivation.contains(aName))
            {
                // In tracking mode, a page already reloaded during this passivation pass is not
                // read again, which avoids replacing the in-memory page with the stored one.
                if (oLifeCycle.isDebugEnabled())
                {
                    oLifeCycle.debug("Detected partially activated page (skipping re-activation): Requestor "
                        + mRequestor.getId() + " Thread " + mName + " Page " + aName);
                }
                return;
            }

            if (oLifeCycle.isDebugEnabled())
            {
                oLifeCycle.debug("Just in time reload of: Requestor " + mRequestor.getId() + " Thread " + mName + " Page " + aName);
            }

            ClipboardPageAPI thePage = null;
            // Reads the stored form of the page, keyed by requestor ID, thread name and page name.
            // A null result means it cannot be restored, and the method throws.
            thePage = NodeRequestorMgt.readPage(mRequestor.getId(), mName, aName);

            if (thePage == null)
            {
                throw new PRMissingContextError("Cannot restore passivated page '" + aName + "' for Thread: " + ((IPRThread) mThisImpl).getName()
                    + " Requestor: " + mRequestor.getId());
            }

            // Put it back in the thread.
            putPage(aName, thePage);

            // Data page names also tell the editable data page handler that the page is active
            // again.
            boolean isDataPage = PREngineProvider.getExec().getDeclarativePageDirectory().isDataPageName(aName);
            if (isDataPage)
            {
                mEditableDataPagehandler.notePageActivated(aName);
            }

            // don't remove if we are keeping track of activated pages
            if (!mTrackActivatedPagesDuringPassivation)
            {
                // Normal mode: the name leaves the passivated set, the serialized change list is
                // restored onto the page, and the activation is counted. This assumes a metadata
                // entry already exists for the name, because recordActivation is called on the
                // result without a null check.
                mPassivatedPages.remove(aName);

                PageMetaData.I pageMetaData = getPageMetaData(aName);

                // As soon as page is activated, deserialize change list.
                deserializeChangeList(thePage, (IPRThread) mThisImpl);

                pageMetaData.recordActivation();
            }
            else
            {
                // Tracking mode: the name stays in the passivated set and is added to
                // mPagesActivatedDuringPassivation. The change list is not restored and no
                // activation is counted. handleActivatedPagesDuringPassivation later marks these
                // names passivated again.
                if (mPagesActivatedDuringPassivation == null)
                {
                    mPagesActivatedDuringPassivation = new HashSet<String>();
                }
                mPagesActivatedDuringPassivation.add(aName);
            }
        }
    }

    /**
     * If the top-level page carries pzSerializedChangeList, its object value is treated as a list
     * of SerializableVariableChange and restored into the page's change lists. The property is
     * then removed, so a later activation will not restore the same changes a second time.
     */
    void deserializeChangeList(ClipboardPage aPage, PRThread aThread)
    {
        ClipboardPageAPI topLevelPage = (ClipboardPageAPI) aPage;
        ClipboardProperty changeListProperty = topLevelPage.getIfPresent("pzSerializedChangeList");

        if (changeListProperty != null)
        {
            @SuppressWarnings("unchecked")
            List<SerializableVariableChange> serializedChangeList = (List<SerializableVariableChange>) changeListProperty.getObjectValue();
            topLevelPage.getChangeLists().restoreSerializedForm(topLevelPage, (IPRThread) aThread, serializedChangeList);
            topLevelPage.remove("pzSerializedChangeList");
        }
    }

    /**
     * Each name gathered while tracking goes back through notePagePassivated. That re-adds it to
     * the passivated set, informs the matching handler and notifies the requestor. The set is then
     * set to null, so the next passivation pass starts empty.
     */
    public final void handleActivatedPagesDuringPassivation()
    {
        if (mPagesActivatedDuringPassivation != null)
        {
            if (oLog.isDebugEnabled() && (mPagesActivatedDuringPassivation.size() > 0))
            {
                oLog.debug("Following pages got partially activated during passivation of other pages - "
                    + mPagesActivatedDuringPassivation);
            }

            for (String pageName : mPagesActivatedDuringPassivation)
            {
                //Mark the page as passivated again
                notePagePassivated(pageName);
            }

            mPagesActivatedDuringPassivation = null;
        }
    }

    private final ClipboardPage getDirectPage(String aName, boolean aOverrideReserved, boolean aUpdateAccess)
    {
        return getDirectPage(aName, null, aOverrideReserved, aUpdateAccess, true, false, null);
    }

    private final ClipboardPage getDirectPage(String aName, boolean aOverrideReserved, boolean aUpdateAccess, String pageType)
    {
        return getDirectPage(aName, null, aOverrideReserved, aUpdateAccess, true, false, pageType);
    }

    private final ClipboardPage getDirectPage(String aName, boolean aOverrideReserved, boolean aUpdateAccess,
        boolean aCheckDeclarativePage, boolean aFromAutoPopulate)
    {
        return getDirectPage(aName, null, aOverrideReserved, aUpdateAccess, aCheckDeclarativePage, aFromAutoPopulate, null);
    }

    private final ClipboardPage getDirectPage(String aName, ParameterPage aParameterPage, boolean aOverrideReserved,
        boolean aUpdateAccess, boolean aCheckDeclarativePage, boolean aFromAutoPopulate, String pageType)
    {
        return getDirectPage(aName, aParameterPage, aOverrideReserved, aUpdateAccess, aCheckDeclarativePage, aFromAutoPopulate,
            true, pageType, false);
    }

    /**
     * A non-null name wins over the page; the page's name is used only when aPageName is null. If
     * both are null, aPage.getName() throws.
     */
    public boolean isReadOnlyDataPage(ClipboardPage aPage, String aPageName)
    {
        String pageName = aPageName;
        if (aPageName == null)
        {
            pageName = aPage.getName();
        }
        return mExecThreadState.isReadOnlyDeclarativePageName(pageName);
    }
    
    /**
     * A null key returns null. Otherwise the definition is taken from the cache, or loaded by its
     * key if missing. The search then covers only the directory for the definition's scope,
     * looking for the definition's page name with the given parameters. If no definition can be
     * found, null is returned.
     */
    public ClipboardPage getDataPageByInsKey(String aInsKey, ParameterPage aParameterPage)

    {
        if (aInsKey == null)
        {
            return null;
        }

        DeclarativePageDefinition dpDef = PREngineProvider.getExec()
            .getDeclarativePageDefinitionCache().getDefinitionIfPresent(aInsKey);

        // If the DP definition was not present in the cache, load it by insKey
        if (dpDef == null)
        {
            dpDef = PREngineProvider.getExec().getDeclarativePageDefinitionCache()
                .loadDefinitionByInsKey((PRThread) mThisImpl, aInsKey);
        }

        if (dpDef != null)
        {
            PageDirectoryInternal pageDir = getPageDirectoryInternal(dpDef.getScope());
            return pageDir.findDataPageInCurrentDir(dpDef.getPageName(), null, aParameterPage, false, dpDef);
        }
        else
        {
            return null;
        }
    }

    /**
     * Only multi-thread requestors lock. The shared-pages lock is taken under the page name only
     * when an editable page of that name exists at requestor or thread family scope.
     */
    private void acquireReqSharedPagesLock(String aName)
    {
        if (mRequestor.isMultiThreadRequestor())
        {
            List<DeclarativePageConstantsAPI.Scope> scopes = new ArrayList<DeclarativePageConstantsAPI.Scope>();
            scopes.add(DeclarativePageConstantsAPI.Scope.requestor);
            scopes.add(DeclarativePageConstantsAPI.Scope.threadfamily);
            boolean isReqPage = editablePageExists(scopes, mThisImpl, aName, this);

            //acquire requestor lock if page has scope of thread family, requestor
            if (isReqPage)
            {
                mRequestor.acquireReqSharedPagesLock(aName, true);
            }
        }
    }

    /**
     * Takes the same requestor lock under one fixed name, whatever page is involved, and again
     * only for multi-thread requestors.
     */
    private void acquireReqSharedPagesLock()
    {
        if (mRequestor.isMultiThreadRequestor())
        {
            mRequestor.acquireReqSharedPagesLock("DummyPageNameForLock", true);
        }
    }

    public final boolean pageExists(String aName)
    {
        // An alias counts as an existing page even if no page of that name is in any directory.
        if (mPageAliases.containsKey(aName))
        {
            return true;
        }

        // Then check current thread directory
        return directPageExists(aName, true);
    }

    public final boolean pageExists(String aName, ParameterPage aParameterPage)
    {
        if (mPageAliases.containsKey(aName))
        {
            return true;
        }

        // Then check current thread directory
        return directPageExists(aName, aParameterPage, true);
    }

    public final boolean directPageExists(String aName, boolean aCheckDeclarative)
    {
        return directPageExists(aName, null, aCheckDeclarative);
    }

    /**
     * Estimate the amount of data used by this page directory and all of the pages it contains
     * @return the amount of data at this level
     */
    public final int estimateDataSize()
    {
        // Counts only directory overhead and the frame-to-transaction strings. Each map key is
        // estimated, and for a non-null mapping its transaction ID is estimated too.
        int total = 0;
        total += estimatePageDirectoryDataSize();

        // For each frame transaction map
        Iterator fit = mFrameTransactionMap.keySet().iterator();
        while (fit.hasNext())
        {
            String key = (String)fit.next();
            total += PREngineProvider.getExec().getMemoryEstimator().estimateString(key, false);
            ThreadUITransaction.FrameTransactionMapping ftm = mFrameTransactionMap.get(key);
            if (ftm != null)
            {
                total += PREngineProvider.getExec().getMemoryEstimator().estimateString(ftm.mTransactionId, false);
            }
        }

        // NOTE:  ClipboardPage estimates are NOT included here, as they can be accessed in an iterative fashion instead
        return total;
    }

    /**
     * True only for user pages held by this thread; data pages of any scope are not considered.
     */
    public boolean isThreadLevelPage(String aName)
    {
        return mUserPageHandler.pageExists(aName);
    }

    /**
     * Returns a new set each time, so callers can change it without touching mPassivatedPages. It
     * is empty when nothing has been passivated.
     */
    public final Set getPassivatedPageNames()
    {
        if (mPassivatedPages == null)
        {
            return new HashSet();
        }
        else
        {
            Set returnSet = new HashSet();
            returnSet.addAll(mPassivatedPages);
            return returnSet;
        }
    }

    public final boolean isPagePassivated(String aPageName)
    {
        return (mPassivatedPages != null && mPassivatedPages.contains(aPageName));
    }

    /**
     * Thread-scope read-only data page names come from the read-only handler. The node and
     * requestor variants ask those owners, passing this thread.
     */
    public final Set getThreadDeclarativePageNames()
    {
        return mReadOnlyDataPagehandler.getDPInstanceNames();
    }

    public final Set getNodeDeclarativePageNames()
    {
        return ((PRNodeImpl) mRequestor.getNode()).getDeclarativePageNames((PRThread) mThisImpl);
    }

    public final Set getRequestorDeclarativePageNames()
    {
        return mRequestor.getDeclarativePageNames((PRThread) mThisImpl);
    }

    public final Set getThreadLoadOnlyDeclarativePageNames()
    {
        // Thread-scope editable data page names, taken from the editable handler with its flag set
        // to true.
        return mEditableDataPagehandler.getDPInstanceNames(true);
    }

    public final Set getRequestorLoadOnlyDeclarativePageNames()
    {
        return mRequestor.getLoadOnlyDeclarativePageNames();
    }

    /**
     * Returns null when no definition exists for the name or no handler exists for its type;
     * otherwise the handler for the definition's type supplies the info map.
     */
    public StringMap getDeclarativePageInfo(String aName)
    {
        DeclarativePageDefinition def = getDataPageDefinitionIfExists(aName);
        if (def == null)
        {
            return null;
        }

        AbstractDataPageHandler handler = getDataPageHandler(def.getType());
        if (handler == null)
        {
            return null;
        }

        return handler.getDeclarativePageInfo(aName);
    }

    public final int getScope()
    {
        return 0;
    }

    /**
     * Searches for declarative pages in order: thread, then thread family if family support is on,
     * then requestor, then node. With family support off, the list holds three scopes.
     */
    protected void setLookupScopeOrder()
    {
        // Initialise the list of scopes in the order we search for declarative pages
        mLookupScopeOrder = new ArrayList<DeclarativePageConstantsAPI.Scope>();
        mLookupScopeOrder.add(DeclarativePageConstantsAPI.Scope.thread);
        
        if (ClipboardUtilities.enableThreadFamilySupport())
        {
            mLookupScopeOrder.add(DeclarativePageConstantsAPI.Scope.threadfamily);
        }
        mLookupScopeOrder.add(DeclarativePageConstantsAPI.Scope.requestor);
        mLookupScopeOrder.add(DeclarativePageConstantsAPI.Scope.node);
    }

    /**
     * Removes the name from this thread's user pages only; copies at other scopes are not touched.
     */
    public boolean removeDataPageFromThreadDirOnly(String aPageName)
    {
        return removeUserPageInCurrentDir(aPageName);
    }

    public void renameAuthorizedInputRefsForPage(String aOldPageName, String aNewPageName)
    {
        mGenThreadState.renameAuthorizedInputRefsForPage(aOldPageName, aNewPageName);
    }

    private boolean isAThreadLevelLoadOnlyDataPageDef(DeclarativePageDefinition aDPDef)
    {
        // Matches thread-scoped editable definitions; isReadOnlyDataPageDef below differs only in
        // requiring the read-only type.
        return ((aDPDef != null) && (aDPDef.getScope() == DeclarativePageConstantsAPI.Scope.thread) && (aDPDef.getType() == DeclarativePageConstantsAPI.Type.editable));
    }

    private boolean isReadOnlyDataPageDef(DeclarativePageDefinition aDPDef)
    {
        return ((aDPDef != null) && (aDPDef.getScope() == DeclarativePageConstantsAPI.Scope.thread) && (aDPDef.getType() == DeclarativePageConstantsAPI.Type.readonly));
    }

    protected void validateClass(String aClassName)
    {
        Dictionary dict = getDictionary();
        // Validation is skipped when there is no dictionary or database, when the class name is
        // null or empty, or when it is "@baseclass".
        if ((dict == null) || (mDatabase == null) || (aClassName == null) || (aClassName.length() <= 0) ||
            (aClassName.equals("@baseclass")))
        {
            // Without a dictionary, a database or a specific class name there is nothing to validate.
        }
        else
        {
            ClassInfo ci = dict.getClassInfo(aClassName);
            // A class that is missing or marked undefined in the dictionary is rejected with
            // InvalidParameterException, which names createPage as the operation.
            if ((ci == null) || ci.isUndefined())
            {
                throw new InvalidParameterException("aClassName", "", "createPage", "Class not defined in dictionary: " + aClassName);
            }
        }
    }

    private boolean isDeclarativePageName(String aName)
    {
        return mExecThreadState.isDeclarativePageName(aName);
    }

    public boolean isDeclarativePageName(String aName, DeclarativePageDefinition aDef)
    {
        return mExecThreadState.isDeclarativePageName(aName, aDef);
    }

    public void setIsDeclarativePageName(String aName, boolean aIsDeclarative)
    {
        mExecThreadState.setIsDeclarativePageName(aName, aIsDeclarative);
    }

    /**
     * Creates the passivated set on first use. Names that the declarative page directory reports
     * as data pages go to the editable data page handler; all others go to the user page handler.
     * The requestor is told on every call, including repeats for the same name.
     */
    public final void notePagePassivated(String aName)
    {
        if (mPassivatedPages == null)
        {
            mPassivatedPages = new HashSet<String>();
        }

        boolean isDataPage = PREngineProvider.getExec().getDeclarativePageDirectory().isDataPageName(aName);
        if (isDataPage)
        {
            mEditableDataPagehandler.notePassivatedPage(aName);
        }
        else
        {
            mUserPageHandler.notePassivatedPage(aName);
        }

        mPassivatedPages.add(aName);
        mRequestor.noteThreadPassivated();
    }

    public final void addPageMetaData(ClipboardPage aPage)
    {
        // Replaces any entry already held for the page's name, so hit counts for that name
        // restart.
        PageMetaData.I metaData = PageMetaData.getNew(aPage, (IPRThread) mThisImpl);
        mThreadPagesMetaData.put(aPage.getName(), metaData);
    }

    public final void hitPageMetaData(ClipboardPage aPage)
    {
        String name = aPage.getName();
        // Pages with a null or empty name are ignored. A named page with no entry gets one created
        // first, so the hit is never lost.
        if (name != null && name.length() > 0)
        {
            PageMetaData.I metaData = mThreadPagesMetaData.get(aPage.getName());
            if (metaData == null)
            {
                // Add metadata for a page that was not recorded when it was added
                addPageMetaData(aPage);
                metaData = mThreadPagesMetaData.get(aPage.getName());
            }
            metaData.hit();
        }
    }

    public final void removeAndRecordPageMetaData(String aPageName, ClipboardPage aPage)
    {
        // The current entry is always removed. Only when collection is enabled and an entry
        // existed is it folded into the historical entry for the same name, which is created on
        // first use. For example, page "A" added, hit three times, then removed adds those three
        // hits to A's history.
        PageMetaData.I oldData = mThreadPagesMetaData.remove(aPageName);
        if (mPageMetaDataCollectionEnabled && (oldData != null))
        {
            PageMetaData.I historicalData;
            if (mThreadPagesHistoricalMetaData == null)
            {
                mThreadPagesHistoricalMetaData = new HashMap<String, PageMetaData.I>();
            }
            
            historicalData = mThreadPagesHistoricalMetaData.get(aPageName);
            if (historicalData == null)
            {
                historicalData = PageMetaData.getNew(aPageName);
                mThreadPagesHistoricalMetaData.put(aPageName, historicalData);
            }

            historicalData.accumulateHistoricalMetaData(oldData, (ClipboardPageAPI)aPage, (IPRThread) mThisImpl);
        }
    }

    public final PageMetaData.I getPageMetaData(String aPageName)
    {
        return mThreadPagesMetaData.get(aPageName);
    }
   
    /**
     * Returns the live map, not a copy. It is null until some page's metadata has been moved to
     * history.
     */
    public final Map<String, PageMetaData.I> getHistoricalPageMetaData()
    {
        return mThreadPagesHistoricalMetaData;
    }

    public final boolean setPageMetaDataCollection(boolean aNewValue)
    {
        // Returns the previous setting so a caller can put it back afterwards.
        boolean oldValue = mPageMetaDataCollectionEnabled;
        mPageMetaDataCollectionEnabled = aNewValue;
        return oldValue;
    }

    public final boolean pageMetaDataCollectionEnabled()
    {
        return mPageMetaDataCollectionEnabled;

    }
    public String getCurrentThreadFamilyName()
    {
        return mThreadFamily;
    }

    public PRThread getThread()
    {
        return (PRThread) mThisImpl;
    }

    public void promoteToThreadFamily(String aName)
    {
        // Has effect only when the thread is in no family, so a second call with another name is
        // ignored. The name is stored as pxFamilyName on the thread page, and the requestor's
        // consumer count for that family goes up by one.
        if (mThreadFamily == null)
        {
            mThreadFamily = aName;
            mThreadPage.putString("pxFamilyName", aName);
            mRequestor.incrementThreadFamilyConsumerCount(aName);
        }
    }

    public void removeFromThreadFamily()
    {
        // Mirrors promoteToThreadFamily. Because both calls are guarded, each family the thread
        // joins is counted up once and down once.
        if (mThreadFamily != null)
        {
            mRequestor.decrementThreadFamilyConsumerCount(mThreadFamily);
            mThreadFamily = null;
            mThreadPage.remove("pxFamilyName");
        }
    }

    public ClipboardPage getPageIfExistsInUserClipboard(String aName)
    {
        // Searches every scope in the list from getLookupScopeOrder for the name, passing false
        // for the two flags after the name and no page type.
        return getPage(getLookupScopeOrder(), (ClipboardObject) mThisImpl, aName, false, false, null, false, this);
    }

    public ClipboardPage findDataPageWithoutLoading(String aName)
    {
        return findDataPageWithoutLoading(aName, null, (DeclarativePageDefinition) null);
    }

    public ClipboardPage findDataPageWithoutLoading(String aName, ParameterPage aParameterPage)
    {
        return findDataPageWithoutLoading(aName, aParameterPage, (DeclarativePageDefinition) null);
    }

    // Returns the page if it is fresh. If it is stale, it is removed from the thread so it
    // does not remain visible in the clipboard, and null is returned.
    private ClipboardPage checkFreshnessAndReturnPage(DeclarativePageInstance pageInDeclDir, String useName,
        DeclarativePageDefinition dpDef, DeclarativePageConstantsAPI.Scope scope, AbstractDataPageHandler dataPageHandler)
    {
        // A non-null result from the freshness check means the instance is still valid. A stale
        // one is removed from the data page handler, using both the full name and the base name
        // taken from the parameterized name.
        if (PREngineProvider.getExec().getDeclarativePageDirectory().checkFreshnessAgainstDefinition(pageInDeclDir,
            (IPRThread) mThisImpl, scope, pageInDeclDir.getName(), dpDef) != null)
        {
            return pageInDeclDir.getPage();
        }
        else
        {
            dataPageHandler.removeDPI(useName,
                ((IPRThread) mThisImpl).getDeclarativePageUtils().getDPNameFromParameterizedDPName(useName),
                true);
            return null;
        }
    }

    public ClipboardPage searchReadOnlyDeclarativePage(String declarativePageDefinitionKey, String aName)
    {
        // Only a definition already in the cache is used; a missing definition, or one that is not
        // read-only, gives null without loading anything.
        DeclarativePageDefinition dpDef = PREngineProvider.getExec()
            .getDeclarativePageDefinitionCache().getDefinitionIfPresent(declarativePageDefinitionKey);
        if (dpDef == null || (dpDef.getType() != DeclarativePageConstantsAPI.Type.readonly))
        {
            return null;
        }
        return findDataPageWithoutLoading(aName, null, dpDef);
    }

    /**
     * Return readiness status of a DataPage specified with a name.
     */
    public boolean isDeclarePageReady(String aDPName, boolean aOnlyIfAsyncPage)
    {
        // Resolves the definition by name and checks readiness with the thread's current parameter
        // page.
        DeclarativePageDefinition dpDef = this.getDataPageDefinitionIfExists(aDPName);
        return isDeclarePageReady(dpDef, null);
    }

    public boolean isDeclarePageReady(String aDPName, ParameterPage aParamPage)
    {
        DeclarativePageDefinition dpDef = this.getDataPageDefinitionIfExists(aDPName);
        return isDeclarePageReady(dpDef, aParamPage);
    }

    public boolean isDeclarePageReady(DeclarativePageDefinition aDPDef, ParameterPage aParamPage)
    {
        boolean isReady = false;
        // A null definition always means not ready. With no parameter page given, the thread's
        // current one is used. The directory for the definition's scope then decides.
        if (aDPDef != null)
        {
            if (aParamPage == null)
            {
                aParamPage = this.getThread().getPublicAPI().getParameterPage();
            }
            PageDirectoryInternal curDir = getPageDirectoryInternal(aDPDef.getScope());
            isReady = curDir.isDeclarePageReadyInCurrentDir(aDPDef, aParamPage);
        }
        return isReady;
    }

    public int getSizeOfDeclarePageCache()
    {
        int size = 0;

        //Get Declare Page Cache Size from Read Only DataPage Handler cache map
        AbstractDataPageHandler dataPageHandler = getDataPageHandler(DeclarativePageConstantsAPI.Type.readonly);
        // Adds the instance counts of the read-only and editable handlers. Each handler is used
        // without a null check, so both must exist.
        size = dataPageHandler.size();

        //Get Declare Page Cache Size from Editable DataPage Handler cache map
        dataPageHandler = getDataPageHandler(DeclarativePageConstantsAPI.Type.editable);
        size = size + dataPageHandler.size();

        return size;
    }

    public boolean startRecordingDataPageAccess()
    {
        // Returns false if recording is already on. Otherwise it reuses the detail set, emptying
        // it so a new recording starts clean, attaches one listener to both handlers, and asks the
        // requestor and the node to add their listeners.
        if (mDataPageAccessListener != null)
        {
            return false;
        }

        if (mDataPageAccessDetails == null)
        {
            mDataPageAccessDetails = new HashSet<DataPageAccessDetail>();
        }
        else
        {
            mDataPageAccessDetails.clear();
        }

        mDataPageAccessListener = new AbstractPageDirectory.DataPageAccessListener(this);
        mReadOnlyDataPagehandler.addPageDirEventListener(mDataPageAccessListener);
        mEditableDataPagehandler.addPageDirEventListener(mDataPageAccessListener);

        mRequestor.addDataPageAccessListener();
        mNode.addDataPageAccessListener();

        return true;
    }

    public boolean stopRecordingDataPageAccess()
    {
        // Returns false if not recording. Listeners are detached in the reverse order of start,
        // and the recorded details stay available until the next start clears them.
        if (mDataPageAccessListener == null)
        {
            return false;
        }

        mNode.removeDataPageAccessListener();
        mRequestor.removeDataPageAccessListener();

        mReadOnlyDataPagehandler.removePageDirEventListener(mDataPageAccessListener);
        mEditableDataPagehandler.removePageDirEventListener(mDataPageAccessListener);

        mDataPageAccessListener = null;

        return true;
    }

    public Set<DataPageAccessDetail> getRecordedDataPagesDetails()
    {
        // Returns a new set, so callers see a snapshot that later recording will not change.
        HashSet<DataPageAccessDetail> accessedDataPages = new HashSet<DataPageAccessDetail>();

        if (mDataPageAccessDetails != null)
        {
            accessedDataPages.addAll(mDataPageAccessDetails);
        }

        return accessedDataPages;
    }

    public boolean isRecordingingDataPageAccess()
    {
        return mDataPageAccessListener != null;
    }

    /**
     * 
     * @param aDataPageAccessDetail  the access to record; ignored until recording has been started.
     */
    public final void recordDataPageAccess(DataPageAccessDetail aDataPageAccessDetail)
    {
        // Adds whenever the detail set exists, which is from the first start onward. Entries that
        // are equal by DataPageAccessDetail equality collapse into one.
        if (mDataPageAccessDetails != null)
        {
            mDataPageAccessDetails.add(aDataPageAccessDetail);
        }
    }

    /**
     * A data page that is still loading lives in the thread's user pages, not in the declarative
     * directory. The node-scope flag is passed to the existence check. The page is returned only
     * if it is the one loading for this definition and these parameters; otherwise null is
     * returned.
     */
    protected ClipboardPage returnCurrentlyLoadingDP(String aPageName, DeclarativePageDefinition aDPDef, ParameterPage aParameterPage)
    {
        ClipboardPage currentlyLoadingDataPagePage;
        ClipboardPage returnPage = null;

        //Check in Thread Dir. Currently loading DP's are never entered into the declarativepagedir
        if (mUserPageHandler.pageExists(aPageName, aDPDef.getScope() == DeclarativePageConstantsAPI.Scope.node))
        {
            currentlyLoadingDataPagePage = mUserPageHandler.getPage(aPageName, false);
            boolean isCorrectTarget = AbstractDataPageHandler.isCurrentlyLoadingPage(currentlyLoadingDataPagePage, aDPDef, aParameterPage);
            if (isCorrectTarget)
            {
                returnPage = (ClipboardPageAPI) mUserPageHandler.getPage(aPageName, false);
            }
        }
        return returnPage;
    }

}
