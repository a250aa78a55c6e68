package com.lanritec.belvarex.session.internal.mgmt.base.handler;

import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PageDirectory;
import com.lanritec.belvarex.pub.util.ConcurrentHashMapWithNullSupport;
import com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl;
import com.lanritec.belvarex.session.internal.mgmt.base.AbstractPageDirectory;
import com.lanritec.belvarex.session.internal.mgmt.base.IPassivator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keep track of user pages (from clipboard)
 */
public class UserPageHandler extends AbstractPageHandler
{
    private static final String VERSION   = ModuleVersion.register("$Id: UserPageHandler.java 164956 2015-11-23 16:16:34Z jsmith $");
    private static final LogHelper oLog = new LogHelper(UserPageHandler.class);

    private Map mUserPages;
    private static final String passivationKey = "mUserPages";

    public UserPageHandler(PageDirectory aThisImpl, boolean isRequestorMultiThreaded, String aFamilyName) {
        super(aThisImpl, aFamilyName);

        // Node handlers use a ConcurrentHashMap and multithreaded requestors use a concurrent map
        // that supports null; all others use a plain HashMap.
        if (mThisImpl instanceof PRNodeImpl) {
            mUserPages = new ConcurrentHashMap();
        }
        else if (mThisImpl instanceof PRRequestor && isRequestorMultiThreaded) {
            mUserPages = new ConcurrentHashMapWithNullSupport();
        }
        else {
            mUserPages = new HashMap();
        }
    }

    public UserPageHandler(PageDirectory aThisImpl) {
        super(aThisImpl);
        if (mThisImpl instanceof PRNodeImpl) {
            mUserPages = new ConcurrentHashMap();
        }
        else {
            mUserPages = new HashMap();
        }
    }

    /**
     * Get the key under which the pages of this handler are passivated.
     */
    @Override
    public String getPassivationKey()
    {
        return UserPageHandler.passivationKey;
    }

    /**
     * Given a ClipboardPage this method will return the name of the page
     * in this handler. The name of the Clipboard page is not necessarily
     * the name in the handler.
     */
    @Override
    public String findName( ClipboardPage aPage )
    {
        Map.Entry theEntry = null;
        Map.Entry oneEntry;
        Set theSet = mUserPages.entrySet();
        if (theSet!=null) {
            Iterator theIterator = theSet.iterator();
            while (theIterator.hasNext())
            {
                oneEntry = (Map.Entry) theIterator.next();
                // Pages are matched by identity, not equals; the first entry holding this exact
                // page gives the name, and null means it is not held here.
                if (oneEntry.getValue()==aPage)
                {
                    theEntry=oneEntry;
                    break;
                }
            }
        }
        return (theEntry!=null) ? (String) theEntry.getKey() : null;
    }

    /**
     * Remove a page from the handler
     */
    public boolean removePage( String aPageName )
    {
        // Names are trimmed, and null or blank names remove nothing and return false.
        String useName = aPageName!=null ? aPageName.trim() : null;
        if (useName!=null && useName.length()>0) {
            // onBeforeRemove is called even when no page is stored under the name, with a null
            // page.
            onBeforeRemove(useName, (ClipboardPage) mUserPages.get(useName));
            Object objResult = mUserPages.remove(useName);
            if (objResult!=null) {
                // The info log is written only for watched page names, and the debug log adds a
                // stack trace of the caller.
                if (oLog.isInfoEnabled() && AbstractPageDirectory.isWatchedUserPage(useName)) {
                    oLog.info("Removing "+AbstractPageDirectory.formatPageNameForDiagnostic(useName));
                    if (oLog.isDebugEnabled())
                    {
                        oLog.debug("Remove Callstack",new Throwable());
                    }
                }
                onRemove(useName, (ClipboardPage) objResult);
                return true;
            }
        }
        return false;
    }

    /**
     * Remove a page from the handler
     */
    public boolean removePage(ClipboardPage aPage)
    {
        // A page not held here gives a null name, so this returns false.
        return removePage( findName( aPage ) );
    }

    /**
     * Get the names of the pages in the handler.
     * Result is a set which contains a String for every page in the handler.
     */
    @Override
    public HashSet<String> getPageNames()
    {
        // A copy is returned so callers do not see later changes to the map.
        return new HashSet<>(mUserPages.keySet());
    }

    /**
     * Passivate user pages: the passivator is asked for each page whether
     * it should be passivated, and if so, passivates it.
     * @param pageMap the passivated pages hash
     * @param passivator the passivator that is responsible for deciding if the
     *                   page should be passivated, and if so, then it should
     *                   passivate it
     */
    public void passivate( Map pageMap, IPassivator passivator) {
        if (pageMap!=null && mUserPages!=null && !mUserPages.isEmpty())
        {
            // The values are copied to an array so passivation does not iterate over the live map.
            Object [] userPages = mUserPages.values().toArray();
            for (int i=0;i<userPages.length;i++)
            {
                ClipboardPage userPage = (ClipboardPage)userPages[i];
                if( passivator.shouldPassivate( userPage)) {
                    passivator.passivate(userPage, pageMap);
                }
            }
        }
    }

    /**
     * Forget a page that has been passivated.
     * @param pageName name of the passivated page
     */
    public void notePassivatedPage(String pageName)
    {
        mUserPages.remove(pageName);
    }

    /**
     * Check if the page exist.
     */
    @Override
    public boolean pageExists(String aPageName)
    {
        onBeforeAccess( aPageName );
        return mUserPages.containsKey(aPageName);
    }

    /**
     * Check if the page exist.
     */
    public boolean pageExists(String aPageName, boolean aIsReadOnlyDataPage)
    {
        // Read-only data page checks skip the access hook.
        if (!aIsReadOnlyDataPage) {
            onBeforeAccess( aPageName );
        }
        return mUserPages.containsKey(aPageName);
    }

    /**
     * Store a page in the handler, it keeps track of the user pages on the clipboard
     */
    @Override
    public void putPage( String aName, ClipboardPage aPage, boolean aRecordMetaData )
    {
        ClipboardPageAPI oldPage = null;
        // The current page under the name is read before the hooks run, so onBeforeAdd sees both
        // the old and the new page.
        if (mUserPages.get(aName) != null) {
            oldPage = (ClipboardPageAPI) mUserPages.get(aName);
        }
        onBeforeAdd(aName, aPage, oldPage);
        // Detach the previous page before the new page is stored
        if (oldPage != null) {
            oldPage.setParent(null);
        }

        mUserPages.put(aName, aPage);
        onAdd(aName, aPage);
    }

    /**
     * Retrieve a page according to its name
     */
    public ClipboardPage getPage( String aPageName, boolean aUpdateAccess )
    {
        onBeforeAccess( aPageName );
        ClipboardPage page = (ClipboardPage) mUserPages.get( aPageName );
        if( page != null ) {
             onAccess( aPageName, page, aUpdateAccess );
        }
        return page;
    }

    /**
     * Rename a page on the clipboard
     */
    @Override
    public boolean renamePage(ClipboardPage aPage, String aName)
    {
        if(aPage!=null)
        {
            // A page with no directory is adopted by this directory; a page owned by another
            // directory is refused with false.
            if (aPage.getDirectory()==null)
            {
                ( (ClipboardPageAPI) aPage ).setParent( (ClipboardObject) mThisImpl );
            }
            else if(aPage.getDirectory()!=mThisImpl)
            {
                return false;
            }
            String oldPageName = aPage.getName();
            String oldName = findName( aPage );
            if (oldName != null)
            {
                // Pages held under names starting with px or pz are never renamed.
                if (oldName.startsWith("px") || oldName.startsWith("pz"))
                {
                    return false;
                }
                // The old entry is removed before onBeforeRename is called.
                mUserPages.remove( oldName );
                onBeforeRename( aName , aPage );
            }

            String useName = null;
            if (aName!=null && aName.length()>0) {
                useName = aName.trim();
            }
            // For a null or blank new name the page is left out of the map but true is still
            // returned; the old entry is already gone.
            if(useName!=null && useName.length()>0)
            {
                // A page already stored under the new name is dropped and replaced by this one.
                mUserPages.remove(useName); //remove the duplicate key if present
                mUserPages.put( useName, aPage );
                ((ClipboardPageAPI)aPage).setName(useName);
                onRename( oldPageName ,  aName , aPage );
            }
        }
        return true;
    }

    /**
     * Estimate the memory size of this handler
     */
    @Override
    public int estimateDataSize()
    {
        int size = 0;
        // Sizes are summed over a copy of the map, so changes made at the same time do not affect
        // the loop.
        Map tempMap = new HashMap();
        tempMap.putAll(mUserPages);
        Iterator it = tempMap.values().iterator();
        while(it.hasNext())
        {
            ClipboardPageAPI page = (ClipboardPageAPI)it.next();
            size += page.estimateDataSize();
        }
        return size;
    }

    /**
     * Retrieve the nr of entities in the handler
     */
    public int size()
    {
        return mUserPages.size();
    }

    /**
     * Find a page without loading the page from the database.
     * Actually it's the same as getPage, since the user pages are not a cache
     * @param aPageName
     * @return ClipboardPage
     */
    @Override
    public ClipboardPage findPageWithoutLoading(String aPageName){
        return this.getPage(aPageName, false);
    }

    //-------------------------------------------------------------------------
    //  Clean up and clear methods
    //-------------------------------------------------------------------------

    /**
     * Cleanup routine called when the containing object is to be disposed of;
     * clears the pages held by this handler.
     */
    @Override
    public void clearForDisposal()
    {
        clearPages();
    }


    /**
     * Clear anything that needs to be cleared so an object can be reused.
     */
    @Override
    public void clearForReuse()
    {
        clearPages();
    }

    /**
     * Clear the pages held by this handler, then the data of the super class.
     */
    @Override
    public void clearData()
    {
        clearPages();
        super.clearData();
    }

    private void clearPages()
    {
        // Parent links are cleared on every page before the map is emptied.
        unSetParentForAllPages(mUserPages.values());
        mUserPages.clear();
    }
}
