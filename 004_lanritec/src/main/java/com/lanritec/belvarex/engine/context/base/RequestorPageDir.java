package com.lanritec.belvarex.engine.context.base;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.infengine.pages.DeclarativePageConstants;
import com.lanritec.belvarex.engine.infengine.pages.DeclarativePageDefinitionCache;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ReadOnlyException;
import com.lanritec.belvarex.pub.context.PageDirectory;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Sub-class of requestor that independently implements the PageDirectory
 * interface.
 */
public abstract class RequestorPageDir extends RequestorData implements PageDirectory
{
  public static final String COPYRIGHT =
    "Copyright (c) 2005  Example Vendor Ltd.";
  public static final String VERSION =
    com.lanritec.belvarex.priv.ModuleVersion.register("$Id: RequestorPageDir.java,v 1.16 2007/03/19 13:43:53 devuser1 Exp $");

  private static final LogHelper oLog = new LogHelper(com.lanritec.belvarex.engine.context.base.RequestorPageDir.class);

/* public interface PageDirectory methods */

  /**
   * Create a new top level clipboard page named <code>name</code>. If a page
   * with that name already exists, it is renamed out of the way first.
   *
   * @param aClassName String the pxObjClass value to set in the page
   * @param aPageName String the name to assign to the new page
   * @return a reference to the new page object.
   */
  public final ClipboardPage createPage(final String aClassName, final String aPageName)
  {
    return createPage(aClassName, aPageName, false);
  }

  /**
   * Create a new top level clipboard page named <code>name</code>. If a page
   * with that name already exists, it is renamed out of the way first.
   * Declarative pages cannot be created this way.
   *
   * @param aClassName String the pxObjClass value to set in the page
   * @param aPageName String the name to assign to the new page
   * @param bOverrideProtectedWrite whether a reserved page name may be created
   * @return a reference to the new page object.
   */
  public final ClipboardPage createPage
    (final String aClassName, final String aPageName, final boolean bOverrideProtectedWrite)
  {
    
    // An existing page of the same name is renamed to the empty name rather than removed, so
    // references already held to it stay valid while the name becomes free for the new page.
    if (pageExists(aPageName))
    {
      ClipboardPage oldPage = getPage(aPageName);
      renamePage(oldPage, "");
    }
    
    // The declarative check runs after the rename, so an existing page has already been moved
    // aside by the time this throws for a declarative name.
    if (DeclarativePageConstants.gEnabled && DeclarativePageDefinitionCache.hasName(null, mThisImpl, aPageName))
    {
      throw new ReadOnlyException(aPageName, this.getClass().getName(), "createPage(String, String, boolean)", "declarative page named '"+aPageName+"' cannot be manually created");
    }
    // getPage creates the page when it is missing, so this call both creates and returns it; a
    // reserved name throws here unless bOverrideProtectedWrite is true.
    ClipboardPage page = getPage(aPageName, bOverrideProtectedWrite);
    // pxObjClass is written after creation, so a page returned by getPage without this step
    // carries no class value.
    page.putString("pxObjClass", aClassName);
    return page;
  }

  /**
   * Calculate a rough estimate of the data size of this requestor: the
   * requestor page, the top level requestor pages and all threads.
   *
   * @return int rough estimation of data size of objects
   */
  public final int estimateDataSize()
  {
    // estimated size of the requestor page
    int nCount = ((ClipboardPageAPI)mRequestorPage).estimateDataSize();

    // estimated size of (non-thread) pages
    Iterator iter = mRequestorPages.values().iterator();
    while (iter.hasNext())
    {
      ClipboardPageAPI page = (ClipboardPageAPI)iter.next();

      nCount += page.estimateDataSize();
    }

    // estimated counts for threads
    iter = mThreads.values().iterator();
    while (iter.hasNext())
    {
      PRThreadImpl thread = (PRThreadImpl)iter.next();
      nCount += thread.estimateDataSize();
    }

    return nCount;
  }

  /**
   * Find the name of a given page in the actual directory.
   *
   * @param aPage Page object whose name will be discovered.
   * @return the name under which the page may be retrieved.
   */
  public final String findName(ClipboardPage aPage)
  {
    return PageDirectoryImpl.findName(mRequestorPages, aPage);
  }

  /**
   * Get the page associated with the given name from the directory.
   * Reserved page names that do not exist cannot be created.
   *
   * @param aName String name of a clipboard page
   * @return a page object with the given name in this directory.
   */
  public final ClipboardPage getPage(String aName)
  {
    return getPage(aName, false);
  }//end method getPage(String)

  /**
   * Get the page associated with the given name from the directory.
   * If declarative pages are enabled and the name belongs to a declarative
   * page, the node's declarative page is returned when found.
   *
   * @param aName String name of a clipboard page
   * @param bOverrideProtectedWrite whether a reserved page name may be created
   * @return a page object with the given name in this directory.
   */
  public final ClipboardPage getPage(String aName, boolean bOverrideProtectedWrite)
  {
    // A reserved page that does not exist yet may not be created
    // unless the override is requested.
    if (!bOverrideProtectedWrite && 
          PropertyReference.reservedPageName(aName) &&
          (!PageDirectoryImpl.pageExists(mRequestorPages,
                                        mNode.mNodePages,
                                        null, // PRThreadImpl
                                        mThisImpl, // Requestor
                                        aName
          )))
    {
        throw new ReadOnlyException(aName, this.getClass().getName(), "createPage(String, String, boolean)", "reserved page named '"+aName+"' does not exist and cannot be created");
    }
    
    // pxRequestor is excluded from the declarative lookup, so the requestor page always comes from
    // the page directory and never from the node's declarative pages.
    if (DeclarativePageConstants.gEnabled && 
        aName != null &&
        !aName.equals("pxRequestor") &&
        DeclarativePageDefinitionCache.hasName((PRThreadImpl)getThread(), mThisImpl, aName)
    )
    {
      // look up the declarative page on the node
      ClipboardPage declPage = mNode.findDeclarativePage((PRThreadImpl)getThread(), aName);
      // When the node has no declarative page of this name, lookup falls through to the ordinary
      // directory, which may create a plain page under the declarative name.
      if (declPage != null)
      {
        return declPage;
      }
    }    
    // Requestor pages and node pages are passed together, with a null thread, so lookups at
    // requestor scope see both sets while thread pages are never searched.
    return PageDirectoryImpl.getPage(mRequestorPages,
                                     mNode.mNodePages,
                                     null, // PRThreadImpl
                                     mThisImpl, // Requestor
                                     aName
    );
  }//end method getPage(String, boolean)

  /**
   * Get the clipboard page containing information about this requestor.
   *
   * @return the requestor page.
   */
  public final ClipboardPage getRequestorPage()
  {
    // The cached field is refreshed on every call, so estimateDataSize reads whatever page this
    // last returned.
    mRequestorPage = getPage("pxRequestor");
    return mRequestorPage;
  }//end method getRequestorPage

  /**
   * Return the top-level page map of this requestor.
   *
   * @return a <code>Map</code> containing the top level pages in the requestor.
   */
  public final Map getRequestorPageMap() 
  {
    return mRequestorPages;
  }

  /**
   * Determine whether a given clipboard page already exists in the directory.
   *
   * @param aName String name to test
   * @return true if page exists in this object with the given name
   */
  public final boolean pageExists(String aName)
  {
    return PageDirectoryImpl.pageExists(mRequestorPages,
                                        mNode.mNodePages,
                                        null, // PRThreadImpl
                                        mThisImpl, // Requestor
                                        aName
                                        );
  }//end method pageExists

  /**
   * Get the names of top level clipboard pages in this object.
   *
   * @return keys of map of pages
   */
  public final Set getPageNames()
  {
    // The returned set is the live key view of the page map, and removeAllPages deletes pages
    // through it.
    Set returnSet = mRequestorPages.keySet();
    return returnSet;
  }//end method getPageNames

  /**
   * Get the enumerated scope of this object.
   *
   * @return an integer flag indicating the page directory type (requestor scope)
   */
  public final int getScope()
  {
    // 2 is the requestor scope value reported to PageDirectory callers.
    return 2;
  }//end method getScope

  /**
   * Remove a clipboard page from this object.
   *
   * @param aName the name of the page to remove
   * @return whether a page was removed (false = could not be found)
   */
  public final boolean removePage(String aName)
  {
    return PageDirectoryImpl.removePage(mRequestorPages, aName);
  }//end method removePage

  /**
   * Remove a clipboard page from this object.
   *
   * @param aPage Page to remove
   * @return whether a page was removed (false = could not be found).
   */
  public final boolean removePage(ClipboardPage aPage)
  {
    // findName supplies the name; if it finds no page, the result depends on what removePage
    // receives for a missing name.
    return removePage(findName(aPage)); //call above method
  }//end method removePage(Page)

  /**
   * Remove all pages from this object, except for those named in the keepPages
   * vector. If that parameter is null, all pages will be deleted.
   * @param aKeepPages Vector of names of pages to keep.
   */
  public final void removeAllPages(Vector aKeepPages)
  {
    // Any exception stops the removal partway and is only logged, so some pages may remain
    // afterwards.
    try
    {
      Set pageNames = getPageNames();
  
      if (pageNames != null)
      {
        Iterator i = pageNames.iterator();
  
        while(i.hasNext())
        {
          String pageName = (String)i.next();
  
          // Pages with null names are always kept; a null aKeepPages removes every other page.
          if
          (
               (pageName != null)
            && (
                  (aKeepPages == null)
               || !aKeepPages.contains(pageName)
                )
          )
          {
            // Removing through the key iterator deletes the entry from mRequestorPages itself
            // without a concurrent-modification failure.
            i.remove();
          }
        }
      }
    }
    catch (Exception e)
    {
      oLog.error("Error removing pages: " + e.toString(), e);
    }
  }//end method removeAllPages(Vector)

  /**
   * Rename an existing clipboard page in the directory.
   *
   * @param aPage Page object whose name must be changed
   * @param aNewName String new name to assign to clipboard page
   * @return whether page was found (false = could not be found).
   */
  public final boolean renamePage(ClipboardPage aPage, String aNewName)
  {
    return PageDirectoryImpl.renamePage(mRequestorPages,
                                        mThisImpl, // Requestor
                                        aPage,
                                        aNewName
                                       );
  }//end method renamePage

    static Class class$(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class requestorPageDirClass;

}//end class RequestorPageDir
