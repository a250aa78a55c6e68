package com.lanritec.belvarex.session.internal.mgmt.base;

import com.lanritec.belvarex.data.external.clipboard.BasicReference;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.PageDirectory;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Static helpers that keep a name-to-page map for a page directory; the same page must be found
 * again by identity, not equals.
 */
public class PageDirectoryImpl
{
  //Constants
  public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";

  // Static Variables
  public static final String VERSION = ModuleVersion.register("$Id: PageDirectoryImpl.java,v 1.8 2007/01/11 16:52:10 devuser3 Exp $");
  private static final LogHelper oLog = new LogHelper(PageDirectoryImpl.pageDirectoryImplClass == null ? (PageDirectoryImpl.pageDirectoryImplClass = PageDirectoryImpl.loadClass("com.lanritec.belvarex.session.internal.mgmt.base.PageDirectoryImpl")) : PageDirectoryImpl.pageDirectoryImplClass);


  /**
   * Return name of a clipboard page provided by a directory
   * @param aDirectory
   * @param aPage
   * @return the name of a clipboard page in a directory
   */
  static String findName(Map aDirectory, ClipboardPage aPage) {
    // See if we already have the page in the directory.
    String theName = null;
    if (aPage != null) {
      Map.Entry theEntry = findPage(aDirectory, aPage);
      if (theEntry != null)
      {
        theName = (String)theEntry.getKey();
      }
    }
    // Callers get an empty string, never null, for a null page or one not in the directory.
    if (theName == null)
    {
      theName = "";
    }
    return theName;
  }

  // Embedded Pages.
  static ClipboardPage getPage(Map aDirectory, Map aAltDirectory1, Map aAltDirectory2, ClipboardObject aOwner, String aName)
  {
    return getPage(aDirectory, aAltDirectory1, aAltDirectory2, aOwner, aName, false);
  }

  /**
   * get a page for a given name 
   * @param aDirectory
   * @param aAltDirectory1
   * @param aAltDirectory2
   * @param aOwner
   * @param aName
   * @param aIsDeclare true to return null instead of creating a missing page
   * @return the page found or created, or null
   */
  static ClipboardPage getPage(Map aDirectory, Map aAltDirectory1, Map aAltDirectory2, ClipboardObject aOwner, String aName,
      boolean aIsDeclare)
  {
    // Make sure we have a name to play with.
    ClipboardPage thePage = null;
    String useName = null;
    // Names are trimmed before lookup, so " A " and "A" find the same page.
    if (aName != null && aName.length() > 0)
    {
      useName = aName.trim();
      if (useName.length() > 0)
      {
        // See if the name refers to a relative page reference
        thePage = getRelativePage(useName, aOwner);
      }
      // See if the name refers to a real page reference
      if (thePage == null)
        thePage = (ClipboardPage)aDirectory.get(useName);
      // Otherwise look in the first alternate directory
      if (thePage == null && aAltDirectory1 != null)
        thePage = (ClipboardPage)aAltDirectory1.get(useName);

      // and then in the second alternate directory
      if (thePage == null && aAltDirectory2 != null)
        thePage = (ClipboardPage)aAltDirectory2.get(useName);
    }

    // See if we need to create the page when not for Declares
    if (thePage == null && !aIsDeclare)
    {
      // Page not found and must be created, this must be owned by a directory
      if (aOwner instanceof PageDirectory == false)
      {
        throw new InvalidParameterException("aOwner", "com.lanritec.belvarex.engine.context.PageDirectoryImpl",
            "getPage(Map, Map, Map, ClipboardObjectImpl, String)", "must be a PageDirectory");
      }
      // but page of that directory must not use a symbolic name
      if (BasicReference.symbolicPageName(useName))
      {
        throw new InvalidParameterException("aName", "com.lanritec.belvarex.engine.context.PageDirectoryImpl",
            "getPage(Map, Map, Map, ClipboardObjectImpl, String)", "page name " + aName + " is symbolic and cannot be used");
      }

      // Allocate a page
      thePage = ClipboardPageFactory.acquire(aOwner);

      ((ClipboardObject)thePage).setParent(aOwner);

      // A null or blank name still yields a new page parented to the owner, but it is not put in
      // any directory.
      if (useName != null && useName.length() > 0)
      {
        // Set the name of the page in the directory and add it to the directory.
        ((ClipboardPageAPI)thePage).setName(useName);
        aDirectory.put(useName, thePage);
      }
    }
    return thePage;
  } // getPage

  static void putPage(Map aDirectory, ClipboardObject aOwner, ClipboardPage aPage, String aName)
  {
    putPage(aDirectory, aOwner, aPage, aName, false, false);
  }

  /**
   * @param aAllowEmbedded true to take a page that already has a parent, instead of refusing it
   * @param aIsInThreadFamily true when the directory is a thread family's, so the page is marked as such
   */
  static void putPage(Map aDirectory, ClipboardObject aOwner, ClipboardPage aPage, String aName, boolean aAllowEmbedded,
      boolean aIsInThreadFamily)
  {
    // A name has to be passed in.
    String useName = null;
    if ((aName != null) && (aName.length() > 0))
    {
      useName = aName.trim();

      // Verify that this is a directory
      if (aOwner instanceof PageDirectory)
      {
        // but page of that directory must not use a symbolic name
        if (BasicReference.symbolicPageName(useName))
        {
          throw new InvalidParameterException("aName", "com.lanritec.belvarex.engine.context.PageDirectoryImpl",
              "putPage(Map, ClipboardObjectImpl, ClipboardPage, String)" , "page name " + aName + " is symbolic and cannot be used");
        }

        // Make sure the page isn't already owned by some other context.
        ClipboardPageAPI page = (ClipboardPageAPI)aPage;
        // A page may belong to only one parent, so one that already has a parent is refused rather
        // than moved.
        if (!aAllowEmbedded && page.getParent() != null)
        { 
          throw new InvalidParameterException("aPage", "com.lanritec.belvarex.engine.context.PageDirectoryImpl",
              "putPage(Map, ClipboardObjectImpl, ClipboardPage, String)", "page is already embedded: " + aPage.getReference());
        }

        // Unlink the page already stored under that name, if any
        if (aDirectory.containsKey(useName))
        {
          // The page previously under this name is detached before being replaced, so it does not
          // keep pointing at this owner.
          ClipboardPageAPI oldPage = (ClipboardPageAPI)aDirectory.get(useName);
          oldPage.setParent(null);
        }

        // Link this page into the context
        page.setParent(aOwner, aIsInThreadFamily);

        // And rename the page to appear in this scope too
        page.rename(useName, true);

        // Set the reference of the page in the directory
        aDirectory.put(useName, aPage);
      } // Owner must be a directory
      else
      {
        throw new InvalidParameterException("aOwner", "com.lanritec.belvarex.engine.context.PageDirectoryImpl",
            "putPage(Map, ClipboardObjectImpl, ClipboardPage, String)", "must be a PageDirectory");
      }
    } // Have name
    else
    {
      throw new InvalidParameterException("aName", "com.lanritec.belvarex.engine.context.PageDirectoryImpl",
          "putPage(Map, ClipboardObjectImpl, ClipboardPage, String)", "page name " + aName + " is invalid");
    }
  } // putPage

  static boolean pageExists(Map aDirectory, Map aAltDirectory1, Map aAltDirectory2, PageDirectory aOwner, String aName)
  {
    // Make sure we have a name to play with.
    String useName = null;
    if (aName != null && aName.length() > 0)
    {
      useName = aName.trim();
      // See if the name refers to a real page reference
      if (useName.length() > 0 && aDirectory.containsKey(useName))
        return true;
      // Otherwise look in the first alternate directory
      if (aAltDirectory1 != null && aAltDirectory1.containsKey(useName))
        return true;
      // and then in the second alternate directory
      if (aAltDirectory2 != null && aAltDirectory2.containsKey(useName))
        return true;
    }
    return false;
  } // pageExists

  static boolean removePage(Map aDirectory, String aName)
  {
    // Make sure we have a name to play with.
    if (aName != null && aName.length() > 0)
    {
      String useName = aName.trim();
      aDirectory.remove(useName);
    }
    // Always true, even when the name was blank or not present.
    return true;
  } // removePage

  static boolean renamePage(Map aDirectory, PageDirectory aDirOwner, ClipboardPage aPage, String aName)
  {
    // A page has to be passed in
    if (aPage != null)
    {
      // Attach an unowned page to this directory; refuse a page of another directory
      if (aPage.getDirectory() == null)
        ((ClipboardPageAPI)aPage).setParent((ClipboardObject)aDirOwner);
      else
      {
        // A page owned by another directory is refused and its entries are left unchanged.
        if (aPage.getDirectory() != aDirOwner)
          return false;
      }
      Map.Entry theEntry = findPage(aDirectory, aPage);
      if (theEntry != null)
      {
        String oldName = (String)theEntry.getKey();
        // A page stored under a name starting with px or pz keeps its name, and false is returned.
        if (oldName.startsWith("px") || oldName.startsWith("pz"))
          return false;
        aDirectory.remove(theEntry.getKey());
      }
      String useName = null;
      if (aName != null && aName.length() > 0)
      {
        useName = aName.trim();
      }
      if (useName != null && useName.length() > 0)
      {
        // Any other page held under the new name is dropped from the map, with its parent left as
        // it was.
        aDirectory.remove(useName);
        aDirectory.put(useName, aPage);
        ((ClipboardPageAPI)aPage).setName(aName);
      }
    }
    return true;
  } // renamePage

  // Helper methods
  private static Map.Entry findPage(Map aDirectory, ClipboardPage aPage)
  {
    Map.Entry theEntry = null;
    Set theSet = aDirectory.entrySet();
    if (theSet != null)
    {
      Iterator theIterator = theSet.iterator();
      try
      {
        while (theIterator.hasNext())
        {
          Map.Entry oneEntry = (Map.Entry)theIterator.next();
          // Matches by reference, so an equal but different page is not found; the scan takes time
          // in proportion to the directory size.
          if (oneEntry.getValue() == aPage)
          {
            theEntry = oneEntry;
            break;
          }
        }
      } // Loop over entries
      catch (NoSuchElementException ex)
      {
        theEntry = null;
      }
    } // Set of entries is not null
    return theEntry;
  }

  private static ClipboardPage getRelativePage(String aUseName, ClipboardObject aOwner)
  {
    ClipboardPage thePage = null;
    if (aOwner instanceof PageDirectory)
    {
      if (!BasicReference.isAtomicName(aUseName))
      {
        PropertyReference.I pr = PropertyReferencePool.get(aUseName);
        ClipboardProperty cProp = pr.get(null, (PageDirectory)aOwner);
        // Only a mode S property holds a single page; any other mode leaves the name unresolved so
        // the directory maps are searched.
        if (cProp != null && cProp.getMode() == 'S')
          thePage = cProp.getPageValue();
      }
    }
    return thePage;
  } // getRelativePage

  static Class pageDirectoryImplClass;

  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
 catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
