package com.lanritec.belvarex.engine.context.base;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRMissingContextError;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.ReadOnlyException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.PageDirectory;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Basic operations on Thread scoped clipboard pages.
 */

public abstract class ThreadPageDir extends ThreadData
        implements PageDirectory
{

  public final static String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
  public final static String VERSION = ModuleVersion.register("$Id: ThreadPageDir.java,v 1.11 2006/04/26 21:10:51 rroe Exp $");
  private static final LogHelper oLog = new LogHelper(ThreadPageDir.class);

  /**
   * Creates an new page
   * @param aClassName Name of a class in the pega application database (rule set dictionary).
   * @param aPageName Does not have to be unique.
   *                  If null, thread will assign unique name.
   *                  If not null, thread will try and use the pageName and
   *                  possibly prepend a qualifier to it to make unique if
   *                  necessary.  The page can only be referred to by this
   *                  name.
   * @return The unpopulated page.
   */
  public final ClipboardPage createPage(String aClassName, String aPageName)
  {
    return createPage(aClassName, aPageName, false);
  }
  /**
   * Creates an new page
   * @param aClassName Name of a class in the pega application database (rule set dictionary).
   * @param aPageName Does not have to be unique.
   * If null, thread will assign unique name.
   * If not null, thread will try and use the pageName and possibly prepend a qualifier to it to make unique if necessary.
   * The page can only be referred to by this name
   * @return The unpopulated page.
   */
  public final ClipboardPage createPage(String aClassName, String aPageName, boolean aOverrideReserved)
  {
    if (oLog.isDebugEnabled()) oLog.debug("createPage(" + aClassName + ", " + aPageName + ")");

    // Only a non-empty name is checked for syntax; a null or empty name goes through unchecked.
    if(null != aPageName && aPageName.length() > 0)
    {
      if(! PropertyReference.validPageName(aPageName))
      {
        throw new InvalidParameterException("aPageName", "PRThread", "createPage", "Page name is invalid: "+aPageName);
      }
    }

    // The reserved-name check runs even for a null or empty name; aOverrideReserved skips it,
    // which lets internal callers create reserved pages.
    if (false == aOverrideReserved && PropertyReference.reservedPageName(aPageName))
    {
      throw new ReadOnlyException(aPageName,
                                  getClass().getName(),
                                  "createPage(String, String, boolean)",
                                  "new page name '" + aPageName + "' is reserved");
    }

    // TODO should this be hidden, or is replacement behaviour preferable?
    if (directPageExists(aPageName) == true)
    {
      ClipboardPage oldPage = getPage(aPageName);
      renamePage(oldPage, "");
    }

    // Names shorter than four characters cannot match any $ alias, so the check is skipped for
    // them.
    if (null != aClassName && aClassName.length() >= 4)
    {
      // if we see a $ character at the first position,
      // its supposed to be a pre defined class name
      // we map it to the matching clipboard class name
      if (aClassName.charAt(0) == '$')
      {
        // $Class maps to "@baseclass"
        if (aClassName.equalsIgnoreCase("$CLASS"))
        {
          aClassName = "@baseclass";
        }
        // $Any, $None and $Undefined map to null
        else if (aClassName.equalsIgnoreCase("$ANY") ||
            aClassName.equalsIgnoreCase("$NONE")  ||
          aClassName.equalsIgnoreCase("$UNDEFINED"))
        {
          aClassName = null;
        }
      }
    }

    // if no class or exists
    Dictionary dict = getDictionary();
    // Class validation only happens when both a dictionary and a database are present; otherwise
    // any class name is accepted.
    if ((null != dict) && (null != mDatabase))
    {
      if ((null != aClassName) && (0 < aClassName.length()))
      {
        // if not clipboard base class
        if ( ( aClassName.equals("@baseclass") ) == false)
        {
          ClassInfo ci = dict.getClassInfo(aClassName);
          if ((null == ci) || (ci.isUndefined() == true))
          {
            throw new InvalidParameterException("aClassName", "PRThread", "createPage", "Class not defined in dictionary: "+aClassName);
          }
        }
      }
    }

    // Get page, then set its class property
    ClipboardPage newPage = getDirectPage(aPageName, aOverrideReserved);
    try
    {
      // A failure to set the class is only logged, so the caller still gets the page back without
      // its class set.
      newPage.putString("pxObjClass", aClassName);
    }
    catch (Exception e)
    {
      oLog.error("Error creating page", e);
    }

    return newPage;
  }

  /**
   * Changes an alias for a thread page and returns the previous page that
   * alias was associated with.
   * @param aName Alias we are changing
   * @param aPage Page to map the thread name to
   * @return Original page that the alias was mapped to (could be null)
   */
  public final Object changePageAlias(String aName, ClipboardPage aPage)
  {
    // A null page removes the alias; in both cases the previously mapped page, or null, is
    // returned.
    if (aPage == null)
    {
      return mPageAliases.remove(aName);
    }
    else
    {
      return mPageAliases.put(aName, aPage);
    }
  }

  /**
   * Returns page name for aPage or null if it
   * an unknown page.
   *
   * @param aPage
   * @return
   */
  public final String findName(ClipboardPage aPage)
  {

    return PageDirectoryImpl.findName(mThreadPages, aPage);
  }

  /**
   * Get a page by name that was created under this thread
   * @param aName Name of the page
   * @return Actual page with that name or null if page doesn't exist
   */
  public final ClipboardPage getPage(String aName)
  {
    // Aliases take precedence over direct pages of the same name.
    if (mPageAliases.containsKey(aName))
    {
      return (ClipboardPage) mPageAliases.get(aName);
    }
    else
    {
      return getDirectPage(aName, false);
    }
  }

  /**
   * Copy a thread-level clipboard page to another thread.
   *
   * @param aPageName The name of the page to be copied
   * @param aToThreadName The name of the intended target thread - this method creates the thread on the fly
   */
  public void copyPageToAnotherThread(String aPageName, String aToThreadName)
  {
    // the algorithm is as follows:
    // 1. if the thread, page name is null, throw an IAE
    // 2. if the reserved thread page has been requested, throw an IAE
    // 3. if the source and target threads are the same, return without performing an operation
    // 4. create the target thread if it doesn't already exist
    // 5. get the page to be copied to another thread, and if it is null, throw an IAE
    // 6. if the name of the page retrieved doesn't match the name the thread wanted but it is a
    //    reserved page, throw an IAE.
    // 7. if it isn't a thread-level page, then it can't be copied; throw an IAE
    // 8. create a deep copy of the retrieved page
    // 9. put the copied page in the target thread

    if (aPageName == null)
    {
      throw new IllegalArgumentException("You must specify a page name");
    }
    else if (aToThreadName == null)
    {
      throw new IllegalArgumentException("You must specify a thread name");
    }
    else if(PropertyReference.reservedPageName(aPageName))
    {
      throw new IllegalArgumentException("You may not copy a reserved page across threads");
    }
    else if(aToThreadName.equals(mThisImpl.getName()))
    {
      return;
    }
    else
    {
      // The target thread is created if it does not exist, unlike copyPageFromAnotherThread, which
      // requires it to exist.
      PRThreadImpl prtiTarget = (PRThreadImpl) mRequestor.getOrCreateThread(aToThreadName, false);
      if(prtiTarget == null)
      {
        throw new IllegalArgumentException("Unable to create thread named \"" + aToThreadName + "\"");
      }
      else
      {
        // okay, the target thread exists... now, get the page
        ClipboardPage cpToBeCopied = getPage(aPageName);
        if(cpToBeCopied == null)
        {
          throw new IllegalArgumentException("No page named \"" + aPageName + "\"");
        }
        else
        {
          // now we have a page, if the page name doesn't match the name the thread wanted,
          // there is a problem
          String sNameCheck = cpToBeCopied.getName();
          // This blocks an alias that hides a reserved page from exporting that page under a
          // non-reserved name.
          if((! sNameCheck.equals(aPageName))&&PropertyReference.reservedPageName(sNameCheck))
          {
            throw new IllegalArgumentException("You may not copy a reserved page across threads");
          }
          else
          {
            // if its name is in the page list for this thread, we're good to go
            if(! PageDirectoryImpl.pageExists(mThreadPages, null, null, mThisImpl, sNameCheck))
            {
              // a non-reserved page that isn't thread-level, which we can't copy
              throw new IllegalArgumentException("You may only copy thread-level pages");
            }
            else
            {
              // this is just a deep copy, so don't worry about the page directory
              ClipboardPage cpCopy = cpToBeCopied.copy(false, true);

              // now, put it in the thread's page stack
              prtiTarget.putPage(aPageName, cpCopy);
            }
          }
        }
      }
    }
  }

  /**
   * Copies a page from another thread, replacing any page with a matching name
   *
   * @param aPageName The name of the page which is going to be copied
   * @param aFromThreadName The name of the thread from which the page will be copied
   */
  public void copyPageFromAnotherThread(String aPageName, String aFromThreadName)
  {
    // this method does essentially the same thing as the copy to another thread method,
    // but logically in the opposite direction
    if (aPageName == null)
    {
      throw new IllegalArgumentException("You must specify a page name");
    }
    else if (aFromThreadName == null)
    {
      throw new IllegalArgumentException("You must specify a thread name");
    }
    else if(PropertyReference.reservedPageName(aPageName))
    {
      throw new IllegalArgumentException("You may not copy a reserved page across threads");
    }
    else if(aFromThreadName.equals(mThisImpl.getName()))
    {
      return;
    }
    else
    {
      PRThreadImpl prtiTarget = (PRThreadImpl) mRequestor.getThread(aFromThreadName);
      if(prtiTarget == null)
      {
        throw new IllegalArgumentException("No such thread named \"" + aFromThreadName + "\"");
      }
      else
      {
        ClipboardPage cpToBeCopied = prtiTarget.getPage(aPageName);
        if(cpToBeCopied == null)
        {
          throw new IllegalArgumentException("No page named \"" + aPageName + "\"");
        }
        else
        {
          String sNameCheck = cpToBeCopied.getName();
          if((! sNameCheck.equals(aPageName))&&PropertyReference.reservedPageName(sNameCheck))
          {
            throw new IllegalArgumentException("You may not copy a reserved page across threads");
          }
          else
          {
            // just a deep copy
            ClipboardPage cpCopy = cpToBeCopied.copy(false, true);
            // Any page of the same name in this thread is replaced.
            putPage(aPageName, cpCopy);
          }
        }
      }
    }
  }
  private final ClipboardPage getDirectPage(String aName, boolean aOverrideReserved)
  {
    // A reserved name can only be read when that page already exists in some scope; it is never
    // created on demand unless the override is set.
    if ( !aOverrideReserved
        && PropertyReference.reservedPageName(aName)
        && !PageDirectoryImpl.pageExists(mThreadPages,
                                         mRequestor.getRequestorPageMap(),
                                         mNode.mNodePages,
                                         mThisImpl,
                                         aName))
    {
      throw new ReadOnlyException(aName,
                                  getClass().getName(),
                                  "createPage(String, String, boolean)",
                                  "reserved page named '" + aName + "' does not exist and cannot be created");
    }

    // The lookup covers thread, requestor and node page maps, so mRequestor and mNode must be set.
    return PageDirectoryImpl.getPage(mThreadPages,
                                     mRequestor.getRequestorPageMap(),
                                     mNode.mNodePages,
                                     mThisImpl,
                                     aName);
  }


  /**
   * Add direct page to this thread with name provided.
   */
  public final void putPage(String aName, ClipboardPage aPage)
  {
    PageDirectoryImpl.putPage(mThreadPages, mThisImpl, aPage, aName);
  }

  /**
   * Verify that the page name specified by aName is actually in use by this thread.
   * @param aName
   * @return  Whether or not the named page is in use.
   */
  public final boolean pageExists(String aName)
  {
    if (mPageAliases.containsKey(aName))
    {
      return true;
    }
    else
    {
      return directPageExists(aName);
    }
  }

  public final boolean directPageExists(String aName)
  {
      // A destroyed thread fails here with a descriptive error instead of a null-pointer failure
      // on the cleared maps.
      if (isDestroyed())
      {
        StringBuffer msg = new StringBuffer();
        String requestorID = "<unknown>";
        if (mRequestor != null && mRequestor.getId() != null)
          requestorID = mRequestor.getId();

        msg.append("Attempting to check for direct page named ").append(aName);
        msg.append(" on Thread ").append(requestorID);
        msg.append('/').append((mName == null) ? "<unknown>" : mName);
        msg.append(", which has been destroyed");

        if (mRequestor != null && mRequestor.isDestroyed())
          msg.append("; the Requestor has also been destroyed");

        throw new PRMissingContextError(msg.toString());
      }

      return PageDirectoryImpl.pageExists(mThreadPages, mRequestor.getRequestorPageMap(), mNode.mNodePages, mThisImpl, aName);
  }

/**
 * Estimate the size of the "in memory" data structures for this object:
 * the thread page plus all pages of this thread.
 *
 * @return Estimated Size of the in memory presence of the object.
 */
public final int estimateDataSize()
{
  // mThreadPage must be set, since it is cast and dereferenced without a null check.
  int total = ((ClipboardPageAPI)mThreadPage).estimateDataSize();
  Iterator it = mThreadPages.values().iterator();
  while(it.hasNext())
  {
    ClipboardPageAPI page = (ClipboardPageAPI) it.next();
    total += page.estimateDataSize();
  }
  return total;
}

  /**
   * The set of Clipboard page names for this Thread.
   * @return Set (String), or null if there are no thread pages
   */
  public final Set getPageNames()
  {
    if (null == mThreadPages) return null;
    // The map is cloned so callers can iterate the names while pages are being removed, as in
    // removeAllPages.
    Map map = (Map)((HashMap)(mThreadPages)).clone();
    return map.keySet();
  }

  /**
   * Return the scope of this PageDirectory
   * @return the thread scope
   */
  public final int getScope()
  {
    return 3;
  }

  /**
   * Destroy a page.  Attempting to destroy non-existant
   * page is not an error (analogy to non-existant file on disk).
   * @param aName is the name of the page to be destroyed
   * @return false if removing the page failed with an exception, true otherwise
   */
  public final boolean removePage(String aName)
  {
    // The result of PageDirectoryImpl.removePage is overwritten, so this returns true unless an
    // exception occurs, even when no page was found.
    boolean status = false;
    try
    {
      status = PageDirectoryImpl.removePage(mThreadPages, aName);
      status = true;
    }
    catch (Exception e)
    {
      oLog.error("Unable to remove page: " + e.toString());
      status = false;
    }

    return status;
  }

  /**
   * Destroy a page.  Attempting to destroy non-existant
   * page is not an error (analogy to non-existant file on disk).
   * <p>
   * <b>NOTE</b> if multiple pages have the same internal name
   * (same ClipboardPage object instance has different names in
   * the context) then this might remove the wrong one.
   *
   * @param aPage is the page to be destroyed
   * @return success or failure of removal
   */
  public final boolean removePage(ClipboardPage aPage)
  {
    // If the page has no name in this thread, findName can return null, and the removal is then
    // attempted with a null name.
    return removePage(findName(aPage));
  }

  /**
   * Clear out the pages of this thread, except the
   * pxThread page and the pages named in aKeepPages.
   * Stops at the first page that fails to be removed.
   *
   * @param aKeepPages Names of pages to keep (all pages are removed if
   *                   null is passed in for this parameter).
   */
  public final void removeAllPages(Vector aKeepPages)
  {
    Set pageNames = getPageNames();

    if (null == pageNames) return;

    Iterator i = pageNames.iterator();
    while (i.hasNext())
    {
      try
      {
        String pageName = (String)i.next();
        // pxThread is always kept; clearForReuse and clearForDisposal remove it separately.
        if( (null != pageName) && ( ! "pxThread".equalsIgnoreCase(pageName)) )
        {
          if ( (null == aKeepPages) || (false == aKeepPages.contains(pageName)) )
          {
        removePage(pageName);
          }
        }
      }
      catch (Exception e)
      {
        oLog.error("Tried to remove page that is in use: " + e.toString());
        // The method returns on the first exception, so pages after it are left in place.
        return;
      }
    }
  }

  /**
   * Rename a page.  Attempting to rename a
   * non-existant page, or attempting to rename
   * to a name that is already used by another
   * page is an error.
   *
   * <p><b>NOTE:</b> you may only rename a page
   * whose internal id matches what you expect
   * to rename.  This is because the id for
   * ClipboardPage and ClipboardBuffer are
   * identical.  And a buffer is what this
   * method expects to act on.
   *
   * @param aPage is the page to be renamed
   * @param aName is the name to rename the page to
   * @return status of success
   */
  public final boolean renamePage(ClipboardPage aPage, String aName)
  {
    // TODO think about whether we need to propagate to child frames's page Directory
    boolean renamed = PageDirectoryImpl.renamePage(mThreadPages, mThisImpl, aPage, aName);
    return renamed;
  }

  // TODO perhaps extend from a DatabaseMgr class
  /**
   * Returns the (generated) clipboard page that holds the
   * declarative information for the given application and page.
   *
   * @param aThread Thread to look up the page for
   * @param aApplicationName Application name
   * @param aApplicationVersion Application version
   * @param aPageName Name of the declarative page
   * @return Clipboard page containing the declarative information
   */
  public final ClipboardPage getDeclarativePage(PRThread aThread, String aApplicationName, String aApplicationVersion, String aPageName)
  {
    // The thread is passed as given rather than this one, with 0 as a fixed argument.
    return PageDirectoryImpl.getDeclarativePage(aThread, 0, aApplicationName, aApplicationVersion, aPageName);
  }

}//ends ThreadPageDir
