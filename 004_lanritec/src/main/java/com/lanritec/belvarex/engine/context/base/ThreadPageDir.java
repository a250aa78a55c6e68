package com.lanritec.belvarex.engine.context.base;

import com.lanritec.belvarex.engine.clipboard.ClipboardObject;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.infengine.pages.DeclarativePageConstants;
import com.lanritec.belvarex.engine.infengine.pages.DeclarativePageDefinitionCache;
import com.lanritec.belvarex.engine.infengine.pages.DeclarativePageDirectoryImpl;
import com.lanritec.belvarex.engine.infengine.pages.DeclarativePageInstance;
import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALDuration;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRMissingContextError;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.ReadOnlyException;
import com.lanritec.belvarex.pub.context.PageDirectory;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * This class contains methods used by PRThreads to manipulate the pages that are contained within
 * them. It is a ThreadData implementation which maintains the thread's page lists and aliases,
 * but otherwise uses PageDirectoryImpl to do the actual page work.
 */
public abstract class ThreadPageDir extends ThreadData implements PageDirectory {
  public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
  public static final String VERSION = ModuleVersion
          .register("$Id: ThreadPageDir.java,v 1.30 2007/03/20 21:17:10 devuser Exp $");

  private static final LogHelper oLog = new LogHelper(ThreadPageDir.class);

  /**
   * Creates a new page, and assigns the class name for the new page.
   * If there is already a page with this name, the old page is renamed first.
   * 
   * @param aClassName
   *          -- the name of the class for the new page
   * @param aPageName
   *          -- name of the new page
   * @return the created page
   */
  public final ClipboardPage createPage(String aClassName, String aPageName) {
    return createPage(aClassName, aPageName, false);
  }

  /**
   * Creates a new page, and assigns the class name for the new page.
   * If there is already a page with this name, the old page is renamed first.
   * 
   * @param aClassName
   *          -- the name of the class for the new page
   * @param aPageName
   *          -- name of the new page
   * @param aOverrideReserved
   *          -- true if it is OK to create even with a reserved name
   * @return the created page
   */
  public final ClipboardPage createPage(String aClassName, String aPageName, boolean aOverrideReserved) {
    if (oLog.isDebugEnabled()) {
      oLog.debug("createPage(" + aClassName + ", " + aPageName + ")");
    }

    // If there is a page name, then validate it (and throw an exception if
    // invalid).
    if ((aPageName != null) && (aPageName.length() > 0) && !PropertyReference.validPageName(aPageName)) {
      throw new InvalidParameterException("aPageName", "PRThread", "createPage", "Page name is invalid: " + aPageName);
    }

    if (!aOverrideReserved && PropertyReference.reservedPageName(aPageName)) {
      throw new ReadOnlyException(aPageName, getClass().getName(), "createPage(String, String, boolean)",
              "new page name '" + aPageName + "' is reserved");
    }

    if (DeclarativePageConstants.gEnabled && isDeclarativePageName(aPageName)) {
      throw new ReadOnlyException(aPageName, getClass().getName(), "createPage(String, String, boolean)",
              "new page name '" + aPageName + "' is reserved as a declarative page");
    }

    PageDirectory pd = null;
    boolean directPageExists = directPageExists(aPageName);
    boolean ableToRename = true;

    // If there is already a page with this name, then rename the old page so
    // that the new page can be created.
    if (directPageExists) {
      // The existing page may sit in the requestor or node directory rather than this thread; its
      // directory is captured before the rename only so the debug output below can report its
      // scope and owner.
      ClipboardPage oldPage = getPage(aPageName);
      pd = ((ClipboardObject) oldPage).getDirectory();

      // Old page is renamed to "".
      ableToRename = renamePage(oldPage, "");
    }

    // The check needs at least four characters, which excludes short strings such as "$" before
    // the case-insensitive compares. $CLASS maps to @baseclass, and $ANY, $NONE and $UNDEFINED map
    // to a page with no class; any other $-name passes through unchanged.
    if ((aClassName != null) && (aClassName.length() >= 4) && (aClassName.charAt(0) == '$')) {
      if (aClassName.equalsIgnoreCase("$CLASS")) {
        aClassName = "@baseclass";
      } else if (aClassName.equalsIgnoreCase("$ANY") || aClassName.equalsIgnoreCase("$NONE")
              || aClassName.equalsIgnoreCase("$UNDEFINED")) {
        aClassName = null;
      }
    }

    // If a dictionary and database are available and the given class name is
    // not defined in the dictionary, then throw an exception.
    Dictionary dict = getDictionary();
    // Dictionary validation runs only when both a dictionary and a database are present. A null or
    // empty class name, and @baseclass, are never checked.
    if ((dict != null) && (mDatabase != null) && (aClassName != null) && (aClassName.length() > 0)
            && (!aClassName.equals("@baseclass"))) {
      ClassInfo ci = dict.getClassInfo(aClassName);

      if ((ci == null) || ci.isUndefined()) {
        throw new InvalidParameterException("aClassName", "PRThread", "createPage", "Class not defined in dictionary: "
                + aClassName);
      }
    }

    // getDirectPage creates the page when the name is absent; reserved names are refused here
    // unless aOverrideReserved is set or the page already exists.
    ClipboardPage newPage = getDirectPage(aPageName, aOverrideReserved);

    try {
      newPage.putString("pxObjClass", aClassName);
    } catch (Exception e) {
      if (oLog.isDebugEnabled()) {
        oLog.debug("Problem assigning class to new page '" + aPageName + "' with class name: '" + aClassName + "'");

        String ownerName = null;

        if (pd instanceof ThreadPageDir) {
          ownerName = ((ThreadPageDir) pd).getName();
        } else if (pd == null) {
          ownerName = "<none>";
        } else {
          ownerName = "(unknown: class = " + pd.getClass().getName() + ")";
        }

        oLog.debug("Page creation error details:  Direct page existed = " + directPageExists + "; Able to rename = "
                + ableToRename + "; Old page directory scope = " + (pd == null ? "<none>" : String.valueOf(pd.getScope()))
                + "; Current scope = "
                + this.getScope() + "; Old page directory name = " + ownerName + "; Current page directory name = "
                + this.getName() + "; page content = " + newPage.toString(), e);
      }

      // don't let the exception percolate up
    }
    return newPage;
  }

  /**
   * Sets or removes the page alias by the given name.
   *
   * @param aName -- page alias to replace/put
   * @param aPage -- page to relate with the alias, or null to remove the alias
   * @return the previous page for the alias if one existed
   */
  public final Object changePageAlias(String aName, ClipboardPage aPage) {
    if (aPage == null) {
      // Passing a null page removes the alias rather than mapping the name to null, so pageExists
      // and getPage stop seeing it.
      return mPageAliases.remove(aName);
    }
    
    return mPageAliases.put(aName, aPage);
  }

  /**
   * Find the name that a page is stored under in this thread's page directory, if any.
   *
   * @param aPage page to find the name for
   * @return name that the given page is stored under in this directory
   */
  public final String findName(ClipboardPage aPage) {
    return PageDirectoryImpl.findName(mThreadPages, aPage);
  }

  /**
   * @return the page under the given name or alias in this thread
   */
  public final ClipboardPage getPage(String aName) {
    // Aliases shadow any direct page of the same name.
    if (mPageAliases.containsKey(aName))
      return (ClipboardPage) mPageAliases.get(aName);

    return getDirectPage(aName, false);
  }

  /**
   * Copy a page from this thread to another thread of this requestor.
   * The page must be a thread-level page of this thread.
   *
   * @param aPageName name of page to copy to the other thread
   * @param aToThreadName name of the other thread to copy the page to
   * @exception IllegalArgumentException if any preconditions are not met
   */
  public void copyPageToAnotherThread(String aPageName, String aToThreadName) {
    if (aPageName == null)
      throw new IllegalArgumentException("You must specify a page name");
    if (aToThreadName == null)
      throw new IllegalArgumentException("You must specify a thread name");

    if (PropertyReference.reservedPageName(aPageName)) {
      throw new IllegalArgumentException("You may not copy a reserved page across threads");
    }

    // Copying to the calling thread returns before the declarative-name and thread checks, so
    // those checks never throw for the calling thread.
    if (aToThreadName.equals(mThisImpl.getName()))
      return; // fast case for copy to self

    if (DeclarativePageConstants.gEnabled && isDeclarativePageName(aPageName)) {
      throw new IllegalArgumentException("You may not copy a declarative page name across threads");
    }

    // The target thread is created on demand here, whereas copyPageFromAnotherThread requires the
    // source thread to exist already.
    PRThreadImpl prtiTarget = (PRThreadImpl) mRequestor.getOrCreateThread(aToThreadName, false);
    if (prtiTarget == null)
      throw new IllegalArgumentException("Unable to create thread named \"" + aToThreadName + "\"");

    ClipboardPage cpToBeCopied = getPage(aPageName);

    if (cpToBeCopied == null)
      throw new IllegalArgumentException("No page named \"" + aPageName + "\"");

    // The name passed in may be an alias, so the real page name is checked as well; an alias must
    // not be used to carry a reserved page to another thread.
    String sNameCheck = cpToBeCopied.getName();

    if (!sNameCheck.equals(aPageName) && PropertyReference.reservedPageName(sNameCheck))
      throw new IllegalArgumentException("You may not copy a reserved page across threads");

    // The requestor and node maps are passed as null so that only pages owned by this thread
    // qualify.
    if (!PageDirectoryImpl.pageExists(mThreadPages, null, null, mThisImpl, sNameCheck))
      throw new IllegalArgumentException("You may only copy thread-level pages");

    // Both threads get independent pages, so later edits on one thread are not seen on the other.
    ClipboardPage cpCopy = cpToBeCopied.copy(false, true);

    prtiTarget.putPage(aPageName, cpCopy);
  }

  /**
   * Copy a page from another thread of this requestor to this thread.
   *
   * @param aPageName name of page to copy from the other thread
   * @param aFromThreadName name of the other thread to copy the page from
   * @exception IllegalArgumentException if any preconditions are not met
   */
  public void copyPageFromAnotherThread(String aPageName, String aFromThreadName) {
    if (aPageName == null)
      throw new IllegalArgumentException("You must specify a page name");
    if (aFromThreadName == null)
      throw new IllegalArgumentException("You must specify a thread name");

    if (PropertyReference.reservedPageName(aPageName)) {
      throw new IllegalArgumentException("You may not copy a reserved page across threads");
    }

    if (aFromThreadName.equals(mThisImpl.getName()))
      return; // fast case for copy from self

    if (DeclarativePageConstants.gEnabled && isDeclarativePageName(aPageName)) {
      throw new IllegalArgumentException("You may not copy a declarative page name across threads");
    }

    PRThreadImpl prtiTarget = (PRThreadImpl) mRequestor.getThread(aFromThreadName);
    if (prtiTarget == null)
      throw new IllegalArgumentException("No such thread named \"" + aFromThreadName + "\"");

    ClipboardPage cpToBeCopied = prtiTarget.getPage(aPageName);

    if (cpToBeCopied == null)
      throw new IllegalArgumentException("No page named \"" + aPageName + "\"");

    String sNameCheck = cpToBeCopied.getName();

    if (!sNameCheck.equals(aPageName) && PropertyReference.reservedPageName(sNameCheck))
      throw new IllegalArgumentException("You may not copy a reserved page across threads");

    ClipboardPage cpCopy = cpToBeCopied.copy(false, true);

    putPage(aPageName, cpCopy);
  }

  /**
   * Returns the page under the given name, ignoring page aliases. Declarative pages are
   * checked first; otherwise the thread, requestor and node pages are used.
   */
  private final ClipboardPage getDirectPage(String aName, boolean aOverrideReserved) {
    // A reserved name may be read when a page by that name already exists at thread, requestor or
    // node level; it is never created here without aOverrideReserved.
    if (!aOverrideReserved && PropertyReference.reservedPageName(aName)
            && !PageDirectoryImpl.pageExists(mThreadPages, mRequestor.getRequestorPageMap(), mNode.mNodePages,
                    mThisImpl, aName)) {
      throw new ReadOnlyException(aName, getClass().getName(), "createPage(String, String, boolean)",
              "reserved page named '" + aName + "' does not exist and cannot be created");
    }

    // Declarative pages take precedence over an ordinary page with the same name.
    if (DeclarativePageConstants.gEnabled && isDeclarativePageName(aName)) {
      ClipboardPage p = findDeclarativePage(aName);
      if (p != null) {
        return p;
      }
    }

    // Looks the name up in the thread, requestor and node page maps; when no page is found, this
    // same call is what createPage relies on to create one.
    return PageDirectoryImpl.getPage(mThreadPages, mRequestor.getRequestorPageMap(), mNode.mNodePages, mThisImpl, aName);
  }

  /**
   * Adds the given page to the directory, relating it with the given name.
   * Users may not store pages with declarative page names in the pages bag.
   */
  public final void putPage(String aName, ClipboardPage aPage) {
    // Validation that user isn't working with declarative pages.
    if (isDeclarativePageName(aName)) {
      // The check runs before aPage is touched, so a null page with a declarative name throws a
      // NullPointerException from aPage.getName() rather than the ReadOnlyException.
      throw new ReadOnlyException(aPage.getName(), getClass().getName(), "putPage(String)", "declarative page named '"
              + aName + "' cannot be added as a named page with this method.");
    }

    PageDirectoryImpl.putPage(mThreadPages, mThisImpl, aPage, aName);
  }

  /**
   * @return true if there is a page alias or a direct page with the given name
   */
  public final boolean pageExists(String aName) {
    if (mPageAliases.containsKey(aName))
      return true;

    return directPageExists(aName);
  }

  /**
   * Returns true if there is a direct page by this name, including declarative pages.
   * 
   * @param aName -- page name to check
   * @return true if there is a direct page with the given name
   */
  public final boolean directPageExists(String aName) {
    return directPageExists(aName, true);
  }

  /**
   * Returns true if there is a direct page by this name in the thread, requestor or node pages.
   * 
   * @param aName -- page name to check
   * @param aCheckDeclarative -- pass true to search Declarative pages too of this name (which is the
   * safer behavior)
   * @return true if there is a direct page with the given name
   */
  public final boolean directPageExists(String aName, boolean aCheckDeclarative) {
    // Throw PRMissingContextError if the Thread has been destroyed
    if (isDestroyed()) {
      StringBuffer msg = new StringBuffer();
      msg.append("Attempting to check for direct page named ");
      msg.append(aName);
      msg.append(" on Thread ");
      String requestorID = "<unknown>";
      if (mRequestor != null && mRequestor.getId() != null) {
          requestorID = mRequestor.getId();
      }
      msg.append(requestorID);
      msg.append("/");
      msg.append((mName == null) ? "<unknown>" : mName);
      msg.append(", which has been destroyed");
      if (mRequestor != null && mRequestor.isDestroyed()) {
          msg.append("; the Requestor has also been destroyed");          
      }
      throw new PRMissingContextError(msg.toString());
    }

    if (DeclarativePageConstants.gEnabled && aCheckDeclarative && isDeclarativePageName(aName)) {
      ClipboardPage p = findDeclarativePage(aName);
      if (p != null) {
        return true;
      }
    }

    // Aliases are not considered here; pageExists checks them first.
    return PageDirectoryImpl.pageExists(mThreadPages, mRequestor.getRequestorPageMap(), mNode.mNodePages, mThisImpl,
            aName);
  }

  /**
   * @return estimated size of data in this thread's page, its pages and its declarative pages
   */
  public final int estimateDataSize() {
    int total = ((ClipboardPageAPI) mThreadPage).estimateDataSize();

    java.util.Iterator it = mThreadPages.values().iterator();
    ClipboardPageAPI page;
    while (it.hasNext()) {
      page = (ClipboardPageAPI) it.next();
      total += page.estimateDataSize();
    }

    // Declarative pages add their own size only when the feature is enabled and this thread holds
    // any.
    if (DeclarativePageConstants.gEnabled && (mThreadDeclarePages != null)) {
      it = mThreadDeclarePages.values().iterator();
      while (it.hasNext()) {
        DeclarativePageInstance dpi = (DeclarativePageInstance) it.next();
        total += dpi.size();
      }
    }

    return total;
  }

  /**
   * Get the names of all pages owned directly by the thread.
   * The returned set need not be cloned by the caller.
   * <p>
   * Note that this will return null if the thread has no page map.
   * 
   * @return names of all pages in this thread (or null if this thread has no page map)
   */
  public final java.util.Set getPageNames() {
    if (mThreadPages == null)
      return null;
    // The key set comes from a shallow clone of the page map, so callers can iterate it while
    // pages are removed, as removeAllPages does, without a concurrent modification failure. The
    // cast assumes the page map is a HashMap.
    java.util.Set returnSet = ((Map) ((HashMap) mThreadPages).clone()).keySet();
    return returnSet;
  }

  /**
   * Get the names of any declarative pages owned directly by this 
   * thread object.
   * <p>
   * Note that this will return null if there is no declarative page map.
   * 
   * @return Set of names of any declarative pages owned by this
   * thread object.
   */
  public final Set getThreadDeclarativePageNames() {
    if (mThreadDeclarePages == null)
      return null;

    Set returnSet;
    returnSet = new HashSet();
    returnSet.addAll(mThreadDeclarePages.keySet());

    return returnSet;
  }

  /**
   * Get the names of any declarative pages owned by the node.
   * 
   * @return Set of names of any declarative pages owned by the node.
   */
  public final Set getNodeDeclarativePageNames() {
    return ((PRNodeImpl) mRequestor.getNode()).getDeclarativePageNames(mThisImpl);
  }

  public String getDeclarativePageInfo(String aName) {
    if (mThreadDeclarePages == null)
      return "not defined";

    DeclarativePageInstance dpi = ((DeclarativePageInstance) mThreadDeclarePages.get(aName));

    if (dpi == null)
      return "not defined";

    return dpi.toString();
  }

  /**
   * @return the scope of this directory
   */
  public final int getScope() {
    // This constant identifies the thread level among directory scopes; createPage compares it
    // against the old page's scope only in its debug output.
    return 3;
  }

  /**
   * Removes the page by the given name. Declarative pages of this thread are
   * removed from the declarative page map.
   * 
   * @param aName -- name of the page to remove
   * @return false if removing the page failed with an exception, otherwise true
   */
  public final boolean removePage(String aName) {
    boolean status = false;

    // A declarative page of this thread is dropped from the declarative map first. If none was
    // held there, the name still goes to the ordinary thread pages.
    if (DeclarativePageConstants.gEnabled && isDeclarativePageName(aName)) {
      if (removeDeclarativePage(aName)) {
        return true;
      }
    }

    try {
      status = PageDirectoryImpl.removePage(mThreadPages, aName);
      // Any normal return counts as success, whatever the directory reported; only an exception
      // yields false.
      status = true;
    } catch (Exception e) {
      oLog.error("Unable to remove page: " + e.toString());
      status = false;
    }
    return status;
  }

  public final boolean removePage(ClipboardPage aPage) {
    // A page not stored in this thread resolves to whatever findName returns for it, and that name
    // is passed on to removePage unchanged.
    return removePage(findName(aPage));
  }

  public final void removeAllPages(Vector aKeepPages) {
    Set pageNames = getPageNames();
    if (pageNames != null) {
      for (Iterator i = pageNames.iterator(); i.hasNext();) {
        try {
          String pageName = (String) i.next();
          if (pageName != null) {
            // The pxThread page is always kept, whatever aKeepPages holds.
            if (!"pxThread".equalsIgnoreCase(pageName)) {
              if (aKeepPages == null || !aKeepPages.contains(pageName)) {
                removePage(pageName);
              }
            }
          }
        } catch (Exception e) {
          oLog.error("Tried to remove page that is in use: " + e.toString(), e);
          // The first failure stops the whole sweep, so pages after it in iteration order stay in
          // place.
          break;
        }
      }
    }
  }

  /**
   * Renames the given page to the given name.
   * 
   * @param aPage
   *          -- the page to rename
   * @param aName
   *          -- the new name of the page
   * @return the result of the rename in the page directory
   */
  public final boolean renamePage(ClipboardPage aPage, String aName) {
    // Validation that user is not working with declarative pages.
    if (isDeclarativePageName(aPage.getName())) {
      throw new ReadOnlyException(aPage.getName(), getClass().getName(), "renamePage(String)", "declarative page named '"
              + aPage.getName() + "' cannot be renamed with this method.");
    }

    // Validation that user not trying to rename to a name that would
    // produce a declarative page.
    if (isDeclarativePageName(aName)) {
      throw new ReadOnlyException(aName, getClass().getName(), "renamePage(String)", "declarative page named '" + aName
              + "' cannot be renamed with this method.");
    }

    return PageDirectoryImpl.renamePage(mThreadPages, mThisImpl, aPage, aName);
  }

  ///////////////////////////////////////////////////////////////////////////
  // Declarative page logic. Check Thread first, and if not found, go to Node.
  /////////////////////////////////////////////////////////////////////////////
  public final ClipboardPage findDeclarativePage(String aPageName) {
    if (!DeclarativePageConstants.gEnabled) {
      return null;
    }

    // PAL statistic
    PALImpl pal = (PALImpl) (mThisImpl.getPAL());
    ((PALCount) (pal.getStatVal(PALStatistic.oDeclarativePageLookupCount))).increment();
    PALDuration loadTimer = (PALDuration) (pal.getStatVal(PALStatistic.oDeclarativePageLookupTime));
    loadTimer.startRecursiveTiming();

    try {
      // First check the thread specific decl pages.
      ClipboardPage page = DeclarativePageDirectoryImpl.findDeclarativePage(mThreadDeclarePages, mThisImpl, 0, aPageName);
      if (page != null) {
        return page;
      }

      // Second check the shared decl pages in the node.
      return mNode.findDeclarativePage(mThisImpl, aPageName);
    } finally {
      loadTimer.stopTiming();
    }
  }

  /**
   * Is this a name of a Declarative page? Remember and use cached
   * information to improve performance.
   */
  @SuppressWarnings("unchecked")
  private boolean isDeclarativePageName(String aName) {
    if (aName == null) {
      return false;
    }

    if (DeclarativePageConstants.gUseCachedLookup) {
      // Use a local cache to avoid expensive lookups.
      Object value = mDeclarativePageNameCache.get(aName);
      // Identity comparison with the literal "px" works only because every negative entry is
      // stored with that same literal constant; a name cached as "" (or any other non-null value)
      // is treated as declarative.
      if (value == "px") {
        return false;
      }

      // On a cache miss the dictionary lookup runs once and the answer is remembered both ways, so
      // later calls for the same name take one map lookup; a positive result is stored as "" and a
      // negative one as "px".
      if (value == null) {
        // Value not cached, lookup value.
        boolean result = false;
        result = DeclarativePageDefinitionCache.hasName(mThisImpl, mRequestor, aName);
        if (result) {
          mDeclarativePageNameCache.put(aName, "");
        } else {
          mDeclarativePageNameCache.put(aName, "px");
        }
        return result;
      } else {
        return true;
      }
    } else {
      // Perform real lookup each time.
      return DeclarativePageDefinitionCache.hasName(mThisImpl, mRequestor, aName);
    }
  }

  /**
   * Overrides the cached answer for a name using the same markers that isDeclarativePageName
   * reads: "" for declarative, "px" for not declarative. It has effect only while cached lookups
   * are enabled.
   */
  public void setIsDeclarativePageName(String aName, boolean aIsDeclarative) {
    if (aIsDeclarative) {
      mDeclarativePageNameCache.put(aName, "");
    } else {
      mDeclarativePageNameCache.put(aName, "px");
    }
  }

  /**
   * Removes the given declarative page from this thread's declarative pages if present.
   * 
   * @param aName --
   *          name of the page
   */
  public boolean removeDeclarativePage(String aName) {
    if (!DeclarativePageConstants.gEnabled) {
      return false;
    }
    // A thread without a declarative page map, or a name not present, gives false.
    if (mThreadDeclarePages == null) {
      return false;
    }
    return (mThreadDeclarePages.remove(aName) != null);
  }
}
