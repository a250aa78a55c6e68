package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.engine.dictionary.DictionaryImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ShutdownHandlerRegistry;
import com.lanritec.belvarex.priv.factory.StackFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.PageDirectory;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.dictionary.Dictionary;

import java.lang.reflect.Method;
import java.util.Stack;

/**
 * This is the implementation for the ClipboardObject interface. This class should be
 * used as the superclass for all sub-objects of ClipboardPage (i.e. Clipboard Objects like
 * Property, Message, etc.)
 *
 */

public class ClipboardObjectImpl implements ClipboardObject
{
 

  public static final String COPYRIGHT = "Copyright (c) 2003  " +
                                         "Example Corp.";
  
  public static final String VERSION = 
  ModuleVersion.register("$Id: ClipboardObjectImpl.java,v 1.10 2006/08/25 13:09:19 devuser2 Exp $"); 

  /* Handle to parent object in hierarchy */
  private ClipboardObject mParent;

  /* Handle to the first ancestor page whose class doesn't start with "Code-". Initialized to
     null. If it is equal to oNoTopLevelPage, then no parent one is to be found. */
  ClipboardPage mTopLevelNonCodePage = null;

  /**
   * Three-valued cache so the instanceof checks in isSynchronized run at most once per object.
   */
  private static char ISSYNCH_UNKNOWN = 'u';
  private static char ISSYNCH_YES = 'y';
  private static char ISSYNCH_NO = 'n';

  /* We keep the answer to #isSynchronized (initialized to ISSYNCH_UNKNOWN) */
  private char mIsSynchronized = ISSYNCH_UNKNOWN;

  /** is the object owned by a thread? */
  protected boolean mOwnedByThread = true;

  static Class clipboardObjectImplClass;

  private static final LogHelper oLog =
    new LogHelper(clipboardObjectImplClass == null ? clipboardObjectImplClass = loadClass("com.lanritec.belvarex.engine.clipboard.ClipboardObjectImpl") : clipboardObjectImplClass);

  // Marker meaning that no top-level non-code page exists
  static ClipboardPage oNoTopLevelPage = new ClipboardPageImpl();

  static
  {
    initializeCOI();
  }

  /**
   * Recreates the marker and registers shutdownCOI, which nulls it; after a shutdown this must run
   * again before the marker is used.
   */
  public static void initializeCOI()
  {
    oNoTopLevelPage = new ClipboardPageImpl();
    final Method shutdownMethod = ShutdownHandlerRegistry.getHandlerMethod(clipboardObjectImplClass == null ? clipboardObjectImplClass = loadClass("com.lanritec.belvarex.engine.clipboard.ClipboardObjectImpl") : clipboardObjectImplClass,"shutdownCOI");

    ShutdownHandlerRegistry.register(shutdownMethod, null, "initializeCOI");
  }

  public static final void shutdownCOI()
  {
    oNoTopLevelPage = null;
  }

  /**
   * Returns the parent page. If the element is in a list, then returns the page which
   * is the parent of the list (which is the parent of the property that holds the list).
   * @return ClipboardPage The parent page, or null if there isn't one.
   */
  public ClipboardPage getParentPage()
  {
    // Group pages are stepped over, so an element of a list reports the page that owns the list.
    ClipboardObject parent = getParent();
    while (parent != null)
    {
      if (parent instanceof ClipboardPage)
      {
        /* This must be a ClipboardPageAPI object, so it is cast directly to call isGroup(). */
        if (!((ClipboardPageAPI) parent).isGroup())
        {
          // found it!
          return (ClipboardPage) parent;
        }
      }
      parent = parent.getParent();
    }
    return null; // couldn't find a parent page
  }

  public ClipboardPage getParentPageOrGroup()
  {
    ClipboardObject parent = getParent();
    while (parent != null)
    {
      if (parent instanceof ClipboardPage)
      {
        return (ClipboardPage) parent;
      }
      parent = parent.getParent();
    }

    return null; // couldn't find a parent page
  }

  /**
   * Returns the parent property.
   * @return ClipboardProperty The parent property, or null if there isn't one.
   */
  public ClipboardProperty getParentProperty()
  {
    ClipboardObject parent = getParent();
    while (parent != null)
    {
      if (parent instanceof ClipboardProperty)
      {
        // found it!
        return (ClipboardProperty) parent;
      }
      parent = parent.getParent();
    }
    return null; // couldn't find a parent property
  }

  /**
   * Returns the parent object.
   * @return ClipboardObject The parent object, or null if there isn't one.
   */
  public ClipboardObject getParent()
  {
    return mParent;
  }

  /**
   * Sets the parent object.
   * @param aParent The new parent object.
   */
  public void setParent(ClipboardObject aParent)
  {
    this.mParent = aParent;
  }

  /**
   * Returns the object's first ancestor that is a directory - normally, its page directory.
   * Note that if the object is not (yet) associated with any directory, this method returns null.
   * @return PageDirectory
   */
  public PageDirectory getDirectory()
  {
    ClipboardObject parent = getParent();
    while (parent != null)
    {
      if (parent instanceof PageDirectory)
      {
        // found it!
        return (PageDirectory) parent;
      }
      parent = parent.getParent();
    }
    return null; // couldn't find a page directory
  }

  /**
   * Returns the top-most page above this object, walking up through non-group pages.
   */
  public ClipboardPage getTopLevelPage()
  {
    return getTopLevelPage(null);
  }

  public String getTopLevelPageClass(String aExcludingClass)
  {
    final ClipboardPage topLevelPage = getTopLevelPage(aExcludingClass);

    return topLevelPage == null ? null : topLevelPage.getClassName();
  }

  /**
   * With "Code-" the answer is cached on this object and on every page passed on the way; any
   * other excluded class is recomputed each time.
   */
  public ClipboardPage getTopLevelPage(String aExcludingClass)
  {
    boolean excludeCodePages = false;
    if (aExcludingClass != null)
      excludeCodePages = aExcludingClass.equals("Code-");

    // If we looked before, let's get out quickly
    if (excludeCodePages)
    {
      // Returns straight from the cache, so a cached answer is not revisited if the page tree
      // later changes.
      if (mTopLevelNonCodePage == oNoTopLevelPage)
      {
        return null;
      }
      else if (mTopLevelNonCodePage != null)
      {
        return mTopLevelNonCodePage;
      }
    }
    
    Stack pageStack = null;
    try
    {
      // When the argument is null, we return the top-most page. Otherwise, we return the top-most
      //  page in the ancestor chain (including itself) whose class doesn't start with the excluded
      //  class name. Thus, we have to store the page stack we unroll.
      ClipboardObjectImpl currentObject = this;
      ClipboardPage parentPage = getParentPage();
  
      if (aExcludingClass != null)
      {
        if (parentPage != null)
        {
          // The stack holds pages from this object upward so they can be popped top-down, finding
          // the highest page whose class does not start with the excluded prefix.
          pageStack = StackFactory.acquire();
  
          // For efficiency, we will avoid pushing into the stack if the property itself is not a page anyway
          //  but only if there is a need for the stack (i.e. we are to check for a top page of alternate class).
          if (currentObject instanceof ClipboardPage)
            pageStack.push(currentObject);
        }
      }
  
      while (parentPage != null)
      {
        currentObject = (ClipboardObjectImpl) parentPage;
  
        if (excludeCodePages)
        {
          // See if the page already knows its top-level non-code page
          if (currentObject.mTopLevelNonCodePage != null
              && currentObject.mTopLevelNonCodePage != oNoTopLevelPage)
          {
            // Propagate this non-code parent to all other pages along the current stack
            while (!pageStack.empty())
            {
              final ClipboardObjectImpl obj = (ClipboardObjectImpl) pageStack.pop();
              obj.mTopLevelNonCodePage = currentObject.mTopLevelNonCodePage;
            }
            // Also set the same page as the top-most non-code parent of this page
            mTopLevelNonCodePage = currentObject.mTopLevelNonCodePage;
            return mTopLevelNonCodePage;
          }
        }
  
        if (aExcludingClass != null)
        {
          pageStack.push(currentObject);
        }
  
        final ClipboardPage lastParentPage = parentPage;
        parentPage = lastParentPage.getParentPage();
      }
  
      // We left the loop since getParentPage() returned null; currentObject should be a page.
      if (!(currentObject instanceof ClipboardPage))
      {
        // this is a weird case: it means that the clipboard is a property and not a page
        return null;
      }
  
      if (aExcludingClass != null)
      {
        ClipboardPage currentPage = null;
        boolean foundAcceptableClass = false;
        // pageStack is null only when this object has no parent page, so this object is itself the
        // top-most page and is tested alone.
        if (pageStack != null)
        {
          // pop the first page, the top-level
          while ((!pageStack.empty()))
          {
            currentPage = (ClipboardPage) pageStack.pop();
            final String pageClass = currentPage.getClassName();
  
            // Remember, take the top-most page that isn't of the given class or descendent of that class
            if (!pageClass.startsWith(aExcludingClass))
            {
              foundAcceptableClass = true;
              break;
            }
          }
  
          if (foundAcceptableClass)
          {
            // See if we need to remember the acceptable parent
            if (excludeCodePages)
            {
              // First, say where this page's top-level non-code page
              ((ClipboardObjectImpl) currentPage).mTopLevelNonCodePage = currentPage;
              // Then propagate this page to all other pages along the current stack
              while (!pageStack.empty())
              {
                final ClipboardObjectImpl obj = (ClipboardObjectImpl) pageStack.pop();
                obj.mTopLevelNonCodePage = currentPage;
              }
              // Also set the same page as the top-most non-code parent of this page
              mTopLevelNonCodePage = currentPage;
            }
          }
        }
        else
        {
          // Note: this page has to be a top-most page..
          currentPage = (ClipboardPage) this;
  
          // See if the original page itself has to be returned
          final String pageClass = currentPage.getClassName();
          if (!pageClass.startsWith(aExcludingClass))
          {
            foundAcceptableClass = true;
  
            if (excludeCodePages)
              mTopLevelNonCodePage = currentPage;
          }
        }
  
        if (foundAcceptableClass)
        {
          return currentPage;
        }
  
        // Note: if clipboard has to be exluded, then we might have a stale top non-code page reference
        //  in some of the child pages.. Still, that reference points to the page of excluded class, which
        //  implies the objects will eventually be purged.
        if (excludeCodePages)
          mTopLevelNonCodePage = oNoTopLevelPage;
  
        return null;
      }
  
      return (ClipboardPage) currentObject;
    }
    finally 
    {
      // The pooled stack is handed back on every exit, including the early returns.
      if (pageStack != null)
        StackFactory.release(pageStack);
    }
  }

  /* See ClipboardObject #getTopLevelPageOfClass */
  public ClipboardPage getTopLevelPageOfClass(String aClass)
  {
    Stack pageStack = null;
    
    // When the argument is null, we return the top-most page. Otherwise, we return the top-most
    //  page in the ancestor chain (including itself) of the given class or a descendant of it.
    //  Thus, we have to store the page stack we unroll.
    boolean recordPageStack = false;
    
    // See if we actually have to record the page stack we go through and, if so, check
    //  that the argument class is a legal class
    Database currentDB = null;
    ClassDefinition classDef = null;
    if (aClass != null)
    {
      // Needs a current thread and database; an unknown class name is logged and yields null.
      currentDB = getThread().getDatabase();
      classDef = currentDB.getClassDef(aClass);
      
      if (classDef == null)
      {
        // the class is unknown
        oLog.error("Trying to get the top-level page that has nonexistent class \"" + aClass + "\"");
        return null;
      }
      
      pageStack = StackFactory.acquire();
      recordPageStack = true;
    }

    try
    {    
      ClipboardObject currentObject = this;
      
      // For efficiency, we will avoid pushing into the stack if the property itself is not a page anyway
      //  but only if there is a need for the stack (i.e. we are to push all pages we go through).
      if (recordPageStack)
      {
        if (currentObject instanceof ClipboardPage)
          pageStack.push(currentObject);
      }
      
      // Try find the first top-level page
      ClipboardPage parentPage = getParentPage();
      while (parentPage != null)
      {
        currentObject = (ClipboardObject) parentPage;
    
        if (recordPageStack)
        {            
          pageStack.push(currentObject);
        }
        
        final ClipboardPage lastParentPage = parentPage;
        parentPage = lastParentPage.getParentPage();
      }
    
      // We left the loop since getParentPage() returned null; currentObject should be a page.
      if (!(currentObject instanceof ClipboardPage))
      {
        // this is a weird case: it means that the clipboard is a property and not a page
        return null;
      }
    
      if (recordPageStack)
      {
        // We have to unroll the stack and look from the top-level page down the hierarchy..
        ClipboardPage currentPage = null;
        boolean foundAcceptableClass = false;
    
        while ((!pageStack.empty()))
        {
          currentPage = (ClipboardPage) pageStack.pop();
          final String currentPageClass = currentPage.getClassName();
          
          // See if the current page of prototype (or the same class)
          if (classDef.isAncestorOf(currentPageClass))
          {
            // We found the top-most class of the needed type
            foundAcceptableClass = true;
            break;
          }
        }
    
        if (foundAcceptableClass)
        {
          return currentPage;
        }
    
        return null;
      }
    
      // If we did not have to check whether that page is of alternative class, then this has to
      //  be the needed top page (see logic at the beginning of the method)
      return (ClipboardPage) currentObject;    
    }
    finally
    {
      // Called even when no stack was acquired, so release is handed null in that case.
      StackFactory.release(pageStack);
    }    
  }

  /** Retrieve a handle to the current PRThread */
  public final PRThread getThread()
  {
    return ThreadContainer.get();
  }

  /** Returns the associated dictionary */
  protected Dictionary getDictionary()
  {
    return DictionaryImpl.getDictionary();
  }

  /** Indicates whether this object is capable of
   *  synchronized behavior */
  public final boolean isSynchronized()
  {
    // Decided from the concrete class on first use, unless setSynchronized has already fixed the
    // answer.
    if (mIsSynchronized == ISSYNCH_UNKNOWN)
    {
      /* Cache the answer */
      if ((this instanceof SynchClipboardPropertyImpl) ||
        (this instanceof SynchClipboardPageImpl))
      {
        mIsSynchronized = ISSYNCH_YES;
      }
      else mIsSynchronized = ISSYNCH_NO;
    }

    /* Return the cached answer */
    return (mIsSynchronized == ISSYNCH_YES);
  }

  /** Marks this object as synchronized or not. */
  public final void setSynchronized(boolean aIsSynchronized)
  {
    if (aIsSynchronized)
      mIsSynchronized = ISSYNCH_YES;
    else
      mIsSynchronized = ISSYNCH_NO;
  }

  ClipboardPage getCachedTopLevelPage()
  {
    // Hides the marker from callers: both "not yet looked" and "known to have none" come back as
    // null.
    if (mTopLevelNonCodePage == oNoTopLevelPage)
    {
      return null;
    }
    else
    {
      return mTopLevelNonCodePage;
    }
  }

  void setCachedTopLevelPage(ClipboardPage aTopLevelPage)
  {
    mTopLevelNonCodePage = aTopLevelPage;
  }

  /**
   * A missing class becomes an Error, so it surfaces during class initialization rather than as a
   * checked exception.
   */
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
