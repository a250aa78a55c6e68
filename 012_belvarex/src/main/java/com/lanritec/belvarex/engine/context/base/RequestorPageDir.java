/*
 * Keeps a requestor's own named clipboard pages, with lookups that can also reach node-level
 * pages, by passing mRequestorPages, mNode.mNodePages and mThisImpl to PageDirectoryImpl's static
 * helpers. Removing and renaming act only on the requestor map. estimateDataSize sums the
 * requestor page, each requestor page and each PRThread in mThreads.
 */
package com.lanritec.belvarex.engine.context.base;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ReadOnlyException;
import com.lanritec.belvarex.pub.context.PageDirectory;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public abstract class RequestorPageDir extends RequestorData implements PageDirectory
{

  public static final String COPYRIGHT = "Copyright (c) 2005  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: RequestorPageDir.java,v 1.7 2006/04/26 21:10:52 jdoe Exp $");

  public final ClipboardPage createPage(String aClassName, String aPageName)
  {
    return createPage(aClassName, aPageName, false);
  }

  /**
   * A page already under aPageName is first renamed to the empty name, so the name is freed
   * without discarding that page. getPage then yields the page now under the name, which gets the
   * class stamped on it.
   */
  public final ClipboardPage createPage(String aClassName, String aPageName, boolean aOverrideReserved)
  {
    if (pageExists(aPageName))
    {
      ClipboardPage oldPage = getPage(aPageName);
      renamePage(oldPage, "");
    }

    ClipboardPage newPage = getPage(aPageName, aOverrideReserved);
    newPage.putString("pxObjClass", aClassName);

    return newPage;
  }

  /**
   * Every value in mRequestorPages must be a ClipboardPageAPI and every value in mThreads a
   * PRThreadImpl, or the casts throw ClassCastException. mRequestorPage must already be set, and
   * getRequestorPage is one place that sets it.
   */
  public final int estimateDataSize()
  {
    int total = ((ClipboardPageAPI) mRequestorPage).estimateDataSize();

    Iterator it = mRequestorPages.values().iterator();
    ClipboardPageAPI page;
    while (it.hasNext())
    {
      page = (ClipboardPageAPI) it.next();
      total += page.estimateDataSize();
    }

    it = mThreads.values().iterator();
    PRThreadImpl thread;
    while (it.hasNext())
    {
      thread = (PRThreadImpl) it.next();
      total += thread.estimateDataSize();
    }

    return total;
  }

  public final String findName(ClipboardPage aPage)
  {
    return PageDirectoryImpl.findName(mRequestorPages, aPage);
  }

  public final ClipboardPage getPage(String aName)
  {
    return getPage(aName, false);
  }

  /**
   * Without aOverrideReserved, a reserved name is served only if the lookup already finds it;
   * otherwise ReadOnlyException is thrown. Other names go straight to PageDirectoryImpl.getPage.
   */
  public final ClipboardPage getPage(String aName, boolean aOverrideReserved)
  {
    if (!aOverrideReserved && PropertyReference.reservedPageName(aName))
    {
      if (!PageDirectoryImpl.pageExists(mRequestorPages, mNode.mNodePages, null, mThisImpl, aName))
      {
        throw new ReadOnlyException(aName, this.getClass().getName(), "createPage(String, String, boolean)", new StringBuffer().append("reserved page named '").append(aName).append("' does not exist and cannot be created").toString());
      }
    }

    return PageDirectoryImpl.getPage(mRequestorPages, mNode.mNodePages, null, mThisImpl, aName);
  }

  /**
   * Repeats the lookup on every call and refreshes the cached mRequestorPage that estimateDataSize
   * reads.
   */
  public final ClipboardPage getRequestorPage()
  {
    mRequestorPage = getPage("pxRequestor");

    return mRequestorPage;
  }

  public final Map getRequestorPageMap()
  {
    return mRequestorPages;
  }

  public final boolean pageExists(String aName)
  {
    return PageDirectoryImpl.pageExists(mRequestorPages, mNode.mNodePages, null, mThisImpl, aName);
  }

  /**
   * A live key-set view, so removing a name through it removes the page; removeAllPages relies on
   * this.
   */
  public final Set getPageNames()
  {
    return mRequestorPages.keySet();
  }

  public final int getScope()
  {
    return 2;
  }

  public final boolean removePage(String aName)
  {
    return PageDirectoryImpl.removePage(mRequestorPages, aName);
  }

  public final boolean removePage(ClipboardPage aPage)
  {
    return removePage(findName(aPage));
  }

  /**
   * A null aKeepPages removes every named page, and null keys are kept. Names A, B, C with
   * aKeepPages [B] leave only B. Exceptions are logged, not thrown, so removals made before a
   * failure stay done.
   */
  public final void removeAllPages(Vector aKeepPages)
  {
    try
    {
      Set pageNames = getPageNames();
      if (pageNames != null)
      {
        for(Iterator i = pageNames.iterator(); i.hasNext();)
        {
          String pageName = (String)i.next();
          if ((pageName != null) && (aKeepPages == null || !aKeepPages.contains(pageName)))
          {
            i.remove();
          }
        }
      }
    }
    catch(Exception e)
    {
      oLog.error(new StringBuffer().append("Error removing pages: ").append(e.toString()).toString());
    }
  }

  public final boolean renamePage(ClipboardPage aPage, String aName)
  {
    return PageDirectoryImpl.renamePage(mRequestorPages, mThisImpl, aPage, aName);
  }

  private static final LogHelper oLog = new LogHelper(RequestorPageDir.pageDirClass == null ? (RequestorPageDir.pageDirClass = classForName("com.lanritec.belvarex.engine.context.base.RequestorPageDir")) : RequestorPageDir.pageDirClass);

  /**
   * Wraps ClassNotFoundException in NoClassDefFoundError so it can be called from a static field
   * initializer, which cannot throw checked exceptions.
   */
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  static Class pageDirClass;

}
