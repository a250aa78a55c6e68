/*
 * Base for page directory handlers that dispatches page lifecycle events to registered listeners
 * and summarizes the held pages for management. Listeners sit in an array of lists indexed by
 * event, and each list is created when the first listener for that event registers. The on*
 * methods walk the list for their event and call each listener in registration order. Subclasses
 * supply page storage through the abstract lookup, naming and rename methods, which
 * getPagesDataForMgmt uses. Most lifecycle hooks are empty defaults; clearForReuse resets the
 * listeners, while clearForDisposal drops them.
 */
package com.lanritec.belvarex.session.internal.mgmt.base.handler;

import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.PageDirectory;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.session.external.mgmt.PRRequestorState;
import com.lanritec.belvarex.session.external.mgmt.PRThreadState;
import com.lanritec.belvarex.session.internal.mgmt.base.IActivator;
import com.lanritec.belvarex.session.internal.mgmt.base.PageDirEventListener;
import com.lanritec.belvarex.session.internal.mgmt.base.PageHandler;
import com.lanritec.belvarex.session.internal.mgmt.base.RequestorThreadSync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractPageHandler 
  implements PageHandler, PRRequestorState, PRThreadState
{
  private static final String VERSION = ModuleVersion.register( "$Id: AbstractPageHandler.java 141506 2015-06-24 08:18:34Z SamTaylor $" );
  private static final LogHelper oLog = new LogHelper( AbstractPageHandler.class );

   
  /**
   * The directory this handler serves; getThread uses it when no thread is bound to the caller,
   * and both clear methods set it to null.
   */
  protected PageDirectory mThisImpl;
  protected String mFamilyName;
  
  /**
   * One list per event, indexed by Event.getIndex(); a slot stays null until a listener registers
   * for that event.
   */
  private List[] mPageDirEventListeners;
  
  public AbstractPageHandler()
  {
    mPageDirEventListeners = new List[PageDirEventListener.Event.values().length]; 
  }
  
  public AbstractPageHandler( PageDirectory aThisImpl )
  {
    this();
    mThisImpl = aThisImpl;
  }
  
  public AbstractPageHandler( PageDirectory aThisImpl, String aFamilyName )
  {
    this();
    mThisImpl = aThisImpl;
    mFamilyName = aFamilyName;
  }
  
  public abstract String getPassivationKey();
  
  public abstract void putPage( String aName, ClipboardPage aPage, boolean aRemove );
  
  @Override
  public void addPageDirEventListener( PageDirEventListener aListener )
  {    
    // The array is null after clearForDisposal, so registering recreates it.
    if ( mPageDirEventListeners == null )
    {
      mPageDirEventListeners = new List[PageDirEventListener.Event.values().length]; 
    }
    // The listener is added under every event it reports; one registered twice is called twice per
    // event.
    PageDirEventListener.Event[] events = aListener.getRegisteredEvents();
    
    for ( PageDirEventListener.Event event: events )
    {
      List eventList = mPageDirEventListeners[event.getIndex()];
      
      if ( eventList == null )
      {
        eventList = new ArrayList( 1 );
        
        mPageDirEventListeners[event.getIndex()] = eventList;
      }
      
      eventList.add( aListener );
    }
  }
  
  @Override
  public void removePageDirEventListener(PageDirEventListener aListener)
  {
    if ( mPageDirEventListeners != null )
    {
      PageDirEventListener.Event[] events = aListener.getRegisteredEvents();
      
      for ( PageDirEventListener.Event event: events )
      {
        List eventList = mPageDirEventListeners[event.getIndex()];
        
        if ( eventList != null )
        {
          // List.remove drops only the first occurrence, so a listener added twice needs two
          // removals.
          eventList.remove( aListener );
        }
      }
    }
  }  
  
  /**
   * Each dispatcher returns at once when no one registered for the event. The size is re-read on
   * every loop pass, so listeners added to the same event during dispatch are also called.
   */
  public void onBeforeAccess( String aPageName )
  {
    PageDirEventListener listener = null;
    
    List onBeforeAccessList = mPageDirEventListeners[PageDirEventListener.Event.ON_BEFORE_ACCESS.getIndex()];
    
    if ( onBeforeAccessList == null )
    {
      return;
    }
    
    for ( int i = 0; i < onBeforeAccessList.size(); i++ )
    {
      listener = (PageDirEventListener) onBeforeAccessList.get(i);

      listener.onBeforeAccess(aPageName);
    }
  }
  
  public void onAccess( String aPageName, ClipboardPage aPage, boolean aUpdateAccess )
  {
    PageDirEventListener listener = null;
    
    List onAccessList = mPageDirEventListeners[PageDirEventListener.Event.ON_ACCESS.getIndex()];
    
    if ( onAccessList == null )
    {
      return;
    }
    
    for ( int i = 0; i < onAccessList.size(); i++ )
    {
      listener = (PageDirEventListener) onAccessList.get(i);

      listener.onAccess(aPageName, aPage, aUpdateAccess);
    }
  }
  
  public void onBeforeAdd( String aPageName, ClipboardPage aPage, ClipboardPage aOldPage )
  {
    PageDirEventListener listener = null;
    
    List onBeforeAddList = mPageDirEventListeners[PageDirEventListener.Event.ON_BEFORE_ADD.getIndex()];
    
    if ( onBeforeAddList == null )
    {
      return;
    }
    
    for ( int i = 0; i < onBeforeAddList.size(); i++ )
    {
      listener = (PageDirEventListener) onBeforeAddList.get(i);

      listener.onBeforeAdd(aPageName, aPage, aOldPage);
    }
  }
  
  public void onAdd( String aPageName, ClipboardPage aPage )
  {
    PageDirEventListener listener = null;
    
    List onAddList = mPageDirEventListeners[PageDirEventListener.Event.ON_ADD.getIndex()];
    
    if ( onAddList == null )
    {
      return;
    }
    
    for ( int i = 0; i < onAddList.size(); i++ )
    {
      listener = (PageDirEventListener) onAddList.get(i);

      listener.onAdd(aPageName, aPage);
    }
  }
  
  public void onBeforeRemove( String aPageName, ClipboardPage aPage )
  {
    PageDirEventListener listener = null;
    
    List onBeforeRemoveList = mPageDirEventListeners[PageDirEventListener.Event.ON_BEFORE_REMOVE.getIndex()];
    
    if ( onBeforeRemoveList == null )
    {
      return;
    }
    
    for ( int i = 0; i < onBeforeRemoveList.size(); i++ )
    {
      listener = (PageDirEventListener) onBeforeRemoveList.get(i);

      listener.onBeforeRemove(aPageName, aPage);
    }
  }
  
  public void onRemove( String aPageName, ClipboardPage aPage )
  {
    PageDirEventListener listener = null;
    
    List onRemoveList = mPageDirEventListeners[PageDirEventListener.Event.ON_REMOVE.getIndex()];
    
    if ( onRemoveList == null )
    {
      return;
    }
    
    for ( int i = 0; i < onRemoveList.size(); i++ )
    {
      listener = (PageDirEventListener) onRemoveList.get(i);

      listener.onRemove(aPageName, aPage);
    }
  }
  
  public void onBeforeRename( String aNewPageName, ClipboardPage aPage )
  {
    PageDirEventListener listener = null;
    
    List onRemoveList = mPageDirEventListeners[PageDirEventListener.Event.ON_BEFORE_RENAME.getIndex()];
    
    if ( onRemoveList == null )
    {
      return;
    }
    
    for ( int i = 0; i < onRemoveList.size(); i++ )
    {
      listener = (PageDirEventListener) onRemoveList.get(i);

      listener.onBeforeRename(aNewPageName, aPage);
    }
  }
  
  public void onRename( String aOldPageName, String aNewPageName, ClipboardPage aPage )
  {
    PageDirEventListener listener = null;
    
    List onRenameList = mPageDirEventListeners[PageDirEventListener.Event.ON_RENAME.getIndex()];
    
    if ( onRenameList == null )
    {
      return;
    }
    
    for ( int i = 0; i < onRenameList.size(); i++ )
    {
      listener = (PageDirEventListener) onRenameList.get(i);

      listener.onRename(aOldPageName, aNewPageName, aPage);
    }
  }    
  
  // Detaches each non-null page from its parent.
  protected void unSetParentForAllPages( Collection aPages )
  {
    // The cast requires every non-null element to be a ClipboardObject; any other type fails with
    // ClassCastException.
    for (Object page : aPages)
    {
      if ( page != null )
      {
        ((ClipboardObject) page).setParent( null);
      }
    }
    
  }
  
  @Override
  public void activate( Map aPassivatedData )
  {
    
  }
  
  /**
   * A null map skips activation; otherwise the activator receives this handler and the map and
   * does the restoring.
   */
  public void activate( Map pageMap, IActivator aActivator )
  {
    if ( pageMap == null )
    {
      return;
    }
   
    aActivator.activate( this, pageMap );
    
  }
  
  @Override
  public void clearData()
  {
    
  }
  
  @Override
  public void onBeforeInitCompletes()
  {
    
  }
  
  @Override
  public void configureThread()
  {
    
  }
  
  /**
   * The default has no state to save and returns null, which activate(Map, IActivator) treats as
   * nothing to restore.
   */
  @Override
  public Map passivate()
  {
    return null;
  }
  
  public abstract String findName( ClipboardPage aPage );
  
  public void notePageActivated(String name)
  {
     
  }
  
  /**
   * Prefers the thread bound to the caller. Only when none is bound and the directory is a
   * RequestorThreadSync does it fall back to that requestor's last used thread, creating one if
   * needed; otherwise it returns null.
   */
  public PRThread getThread() {
    PRThread thread = ThreadContainer.get();
    if (thread == null)
    {
      if (mThisImpl instanceof RequestorThreadSync) 
      {
        thread = ((RequestorThreadSync)mThisImpl).getOrCreateLastUsedThread();
      }
    }
    return thread;
  }
  

  @Override
  public void clearForReuse()
  {
    // Resets to an empty array rather than null, so the dispatch methods keep working on a reused
    // handler.
    mPageDirEventListeners = new List[PageDirEventListener.Event.values().length];
    mThisImpl = null;
  }
  
  @Override
  public void clearForDisposal()
  {
    // Unlike clearForReuse, the array is dropped entirely; addPageDirEventListener recreates it if
    // listeners register again.
    mPageDirEventListeners = null;
    mThisImpl = null;
  }
  
  /****************************** Management Methods *********************************/
  
  public abstract HashSet<String> getPageNames();
  public abstract int estimateDataSize(); 
  public abstract ClipboardPage findPageWithoutLoading( String aName ); 
  public abstract boolean pageExists( String aName );
  public abstract boolean renamePage( ClipboardPage aPage, String aNewName );
  
  //Page information for management: class name, result count for lists, and estimated data size.
  public HashMap getPagesDataForMgmt()
  {
  	// Builds a map from each page name to a HashStringMap with "Class", "Size" and, for list
  	// pages, ".pxResultCount". Pages are fetched through findPageWithoutLoading, so only what that
  	// returns is summarized. Example: a list page with pxResultCount 12 and an estimated size of
  	// 2048 gives Class, .pxResultCount=12 and Size=2048.
  	Set<String> pageNames = getPageNames();
  	HashMap pagesData = new HashMap();
  	
  	Iterator<String> iterateGetPageNames = pageNames.iterator();
  	HashStringMap pageData;
  	String pageName;
  	String className;
  	ClipboardPage page;
  	while(iterateGetPageNames.hasNext())
  	{
  		pageName = iterateGetPageNames.next();
  		pageData = new HashStringMap();
  		page = findPageWithoutLoading(pageName);
  		className = page.getClassName();
  		pageData.putString("Class", className );
  		// Only pages of the list class tested here get a result count; other pages have just Class
  		// and Size.
  		if(className.equals("Code-Pega-List"))
  			pageData.putString(".pxResultCount", page.getString("pxResultCount"));
  		// Size is the page's own estimate as a decimal string, which needs every page here to be a
  		// ClipboardPageAPI.
  		pageData.putString("Size", String.valueOf(((ClipboardPageAPI)page).estimateDataSize()));
  		pagesData.put(pageName,pageData);
  	}
  	return pagesData;
  }
}
