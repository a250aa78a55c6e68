/*
 * Base clipboard tree node that holds only a parent link and a long of bit flags. Lookups climb
 * mParent: getParentPage skips groups, while getParentPageOrGroup and getParentProperty stop at
 * the first match. The top-level-page calls, cached ones included, are handed to the nearest
 * parent page. getThread and getDirectory combine the tree with the current thread from
 * ThreadContainer. The flags for synchronized state, encoding, decoding and thread family all live
 * in booleanSettings and go through getBooleanFlag and setBooleanFlag.
 */
package com.lanritec.belvarex.data.external.clipboard;

import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StackFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.PageDirectory;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Stack;

public class ClipboardObjectImpl
  implements ClipboardObject
{
  private static final String VERSION = ModuleVersion.register("$Id: ClipboardObjectImpl.java 111950 2014-11-06 09:10:50Z AlexRoe $");
  private static final long serialVersionUID = 7526472295622776147L;
  public ClipboardObject mParent;
  private static char ISSYNCH_UNKNOWN = 'u';
  private static char ISSYNCH_YES = 'y';
  private static char ISSYNCH_NO = 'n';
  
  /**
   * New nodes start with the synchronization state unknown (bit 2), so the first isSynchronized
   * call decides it from the runtime class.
   */
  protected ClipboardObjectImpl()
  {
    setBooleanFlag(2L, true);
  }
  
  private static final LogHelper oLog = new LogHelper(ClipboardObjectImpl.class);
  protected static final ClipboardPage oNoTopLevelPage = ClipboardPageFactory.acquire();
  
  /**
   * Bit set: 1 synchronized, 2 synchronization unknown, 4 being encoded, 8 being decoded, 16 in
   * thread family.
   */
  protected long booleanSettings = 0L;
  protected static final long IS_SYNCHRONIZED_YES = 1L;
  protected static final long IS_SYNCHRONIZED_UNKNOWN = 2L;
  
  protected static final long IS_BEING_ENCODED = 4L;
  
  protected static final long IS_BEING_DECODED = 8L; 
  protected static final long IS_TF = 16L;
  public static final boolean gEnablePropertyChangeTrackingForAjax = true;
  
  /**
   * Climbs the parents one by one; for a property inside group G inside page P, G is passed over
   * and P is returned, and the result is null when the chain ends without a non-group page.
   */
  public ClipboardPage getParentPage()
  {
    ClipboardObject node = getParent();
    while (node != null)
    {
      if ((node instanceof ClipboardPage))
      {
        ClipboardPageAPI page = (ClipboardPageAPI)node;
        
        // groups are skipped; only a real page counts as parent page
        if (page.isGroup())
        {
          node = page.getParent();
        }
        else
        {
          return (ClipboardPage)node;
        }
      }
      else
      {
        node = node.getParent();
      }
    }
    return null;
  }
  
  /**
   * Unlike getParentPage, this stops at the first ClipboardPage even when that page is a group.
   */
  public ClipboardPage getParentPageOrGroup()
  {
    ClipboardObject node = getParent();
    while (node != null)
    {
      if ((node instanceof ClipboardPage)) {
        return (ClipboardPage)node;
      }
      node = node.getParent();
    }
    return null;
  }
  
  public ClipboardProperty getParentProperty()
  {
    ClipboardObject node = getParent();
    while (node != null)
    {
      if ((node instanceof ClipboardProperty)) {
        return (ClipboardProperty)node;
      }
      node = node.getParent();
    }
    return null;
  }
  
  public ClipboardObject getParent()
  {
    return mParent;
  }
  
  public boolean isInThreadFamily() {
	    return getBooleanFlag(IS_TF);
	  }
  public void setParent(ClipboardObject aParent)
  {
    setParent(aParent, false);
  }
  
 
  /**
   * When thread-family support is disabled, only the parent changes and the IS_TF bit keeps its
   * previous value.
   */
  public  void setParent(ClipboardObject aParent, boolean aIsInThreadFamily)
  {
		mParent = aParent;
		if (ClipboardUtilities.enableThreadFamilySupport())
          setBooleanFlag(IS_TF, aIsInThreadFamily);
  }
  
  /**
   * Climbs to the nearest PageDirectory ancestor, replacing the thread-family flag with each
   * non-directory ancestor's flag on the way up. The flag of the node just below the directory
   * therefore decides: if it is set and ThreadContainer has a current thread, that thread is
   * returned instead of the directory. Returns null when no ancestor is a PageDirectory.
   */
  public PageDirectory getDirectory()
  {
	boolean isInThreadFamily = isInThreadFamily();

    
    for (ClipboardObject node = getParent(); node != null; node = node.getParent())
    {
      if ((node instanceof PageDirectory)) {
    	  if(isInThreadFamily)
    	  {
    		  PRThread thread = ThreadContainer.get();
    		  if(thread != null)
    		     return thread;
    		  else     
                 return (PageDirectory)node;
    	  }else
    		  return (PageDirectory)node;
      }else {
      isInThreadFamily = node.isInThreadFamily();
      }
    }
    return null;
  }
  
  public ClipboardPage getTopLevelPage()
  {
    return getTopLevelPage(null);
  }
  
  public String getTopLevelPageClass(String aExcludingClass)
  {
    ClipboardPage result = getTopLevelPage(aExcludingClass);
    return result == null ? null : result.getClassName();
  }
  
  /**
   * With a null class, returns the highest page on the chain: this node itself when it is a page
   * with no parent page, or null when it is neither. With a class, that class must exist in the
   * current thread's database, or null is returned after logging.
   */
  public ClipboardPage getTopLevelPageOfClass(String aClass)
  {
   Stack pageStack = null;
    boolean recordPageStack = false;
    
    
    Database currentDB = null;
    ClassDefinition classDef = null;
    
    
    if (aClass != null)
    {
      currentDB = getThread().getDatabase();
      classDef = currentDB.getClassDef(aClass);
      if (classDef == null)
      {
        oLog.error("Trying to get the top-level page that has nonexistent class \"" + aClass + "\"");
        return null;
      }
      
      
      // Pages are pushed bottom-up, so popping visits them from the top down; for the chain A > B
      // > C with C as this node, A is tested first, then B, then C.
      pageStack = StackFactory.acquire();
      recordPageStack = true;
    }
    try
    {
      ClipboardObject currentObject = this;
      if ((recordPageStack) && ((currentObject instanceof ClipboardPage))) {
        pageStack.push(currentObject);
      }
      ClipboardPage pg = getParentPage();
      while (pg != null)
      {
        currentObject = (ClipboardObject)pg;
        if (recordPageStack) {
          pageStack.push(currentObject);
        }
        pg = pg.getParentPage();
      }
      if (!(currentObject instanceof ClipboardPage)) {
        return null;
      }
      if (recordPageStack)
      {
        // walk from the top-level page down, returning the first page of an acceptable class
        ClipboardPage currentPage = null;
        boolean foundAcceptableClass = false;
        while (!pageStack.empty())
        {
          currentPage = (ClipboardPage)pageStack.pop();
          String currentPageClass = currentPage.getClassName();
          if (classDef.isAncestorOf(currentPageClass))
          {
            foundAcceptableClass = true;
            break;
          }
        }
        // When no page matches, currentPage still holds the last popped page, so the flag rather
        // than currentPage decides the result.
        if (foundAcceptableClass) {
          return currentPage;
        }
        return null;
      }
      return (ClipboardPage)currentObject;
    }
    finally
    {
      // Runs on every return path, including the early return for a non-page; pageStack is null
      // when aClass is null.
      StackFactory.release(pageStack);
    }
  }

  /**
   * Defaults to the current thread. The top-level page's parent is checked only when that thread
   * does not skip owning-thread resolution and has auto-populate disabled, and any parent other
   * than a PRThread falls through to the current thread.
   */
  public PRThread getThread()
  {
    IPRThread currentThread = (IPRThread)ThreadContainer.get();
    if ((currentThread != null) && (!currentThread.shouldSkipOwningThreadResolution()) && (currentThread.getDisableAutoPopulate()))
    {
      // prefer the thread owning the top-level page while it is still valid
      ClipboardObject topLevelPage = (ClipboardObject)getTopLevelPage();
      if (topLevelPage != null)
      {
        ClipboardObject owningThread = topLevelPage.getParent();
        if ((owningThread instanceof PRThread)) {
          return ((IPRThread)owningThread).isValid() ? (PRThread)owningThread : (PRThread)currentThread;
        }
      }
    }
    return (PRThread)currentThread;
  }
  
  /**
   * With no thread available, change tracking is treated as enabled.
   */
  public boolean threadTrackChanges()
  {
    IPRThread thread = (IPRThread)getThread();
    return thread != null ? thread.getChangeTrackingEnabled() : true;
  }
  
  protected EngineDictionary.I getDictionary()
  {
    return EngineDictionary.getInstance();
  }
  
  /**
   * While bit 2 is set, SynchClipboardProperty and SynchClipboardPage instances become
   * synchronized and all others do not; setSynchronized then clears bit 2, so this check runs only
   * once. Example: a new plain node has settings 2, and the first call leaves 0 and returns false.
   */
  public boolean isSynchronized()
  {
    if (getBooleanFlag(2L)) {
      if (((this instanceof SynchClipboardProperty)) || ((this instanceof SynchClipboardPage))) {
        setSynchronized(true);
      } else {
        setSynchronized(false);
      }
    }
    return getBooleanFlag(1L);
  }
  
  /**
   * Setting the state explicitly also clears the unknown bit, so later isSynchronized calls no
   * longer consult the runtime class.
   */
  public void setSynchronized(boolean aIsSynchronized)
  {
    setBooleanFlag(1L, aIsSynchronized);
    setBooleanFlag(2L, false);
  }
  
  
  public void setIsBeingEncoded(boolean aIsBeingEncoded)
  {
    setBooleanFlag(4L, aIsBeingEncoded);
  }
  
  
  public void setIsBeingDecoded(boolean aIsBeingDecoded)
  {
    setBooleanFlag(8L, aIsBeingDecoded);
  }
  
  
  public boolean isBeingEncoded()
  {
    return getBooleanFlag(4L);
  }
  
  
  public boolean isBeingDecoded()
  {
    return getBooleanFlag(8L);
  }
  
  protected final void setBooleanFlag(long aType, boolean aFlag)
  {
    if (aFlag) {
      booleanSettings |= aType;
    } else {
      // 0xFFFFFFFF is the int -1, which widens to a long with all 64 bits set, so the XOR gives
      // the complement of aType and the AND clears only those bits; settings 6 with aType 4 leaves
      // 2.
      booleanSettings &= (aType ^ 0xFFFFFFFF);
    }
  }
  
  protected final boolean getBooleanFlag(long aType)
  {
    return (booleanSettings & aType) != 0L;
  }

  /**
   * Does not look at this node itself; it asks the nearest non-group parent page and returns null
   * when there is none.
   */
  public ClipboardPage getTopLevelPage(String aExcludingClass)
  {
    ClipboardPage parent = getParentPage();
    if (parent != null) {
      return ((ClipboardPageAPI)parent).getTopLevelPage(aExcludingClass);
    }
    return null;
  }
   
  public ClipboardPage getCachedTopLevelPage()
  {
    ClipboardPage parent = getParentPage();
    if (parent != null) {
      return ((ClipboardPageAPI)parent).getCachedTopLevelPage();
    }
    return null;
  }
  
  /**
   * Does nothing when there is no parent page.
   */
  public void setCachedTopLevelPage(ClipboardPage aTopLevelPage)
  {
    ClipboardPage parent = getParentPage();
    if (parent != null) {
      ((ClipboardPageAPI)parent).setCachedTopLevelPage(aTopLevelPage);
    }
  }
  
  public boolean isVirtualListPropertyElementWrapper()
  {
    return false;
  }
}
