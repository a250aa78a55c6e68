package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.LightWeightClipboardPageChangeIndicator;
import com.lanritec.belvarex.data.external.clipboard.StorageStream;
import com.lanritec.belvarex.data.internal.clipboard.sourcehandler.PageSourceHandler;
import com.lanritec.belvarex.data.internal.dictionary.CacheBridge;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.clipboard.IClipboardPageChangeIndicator;
import com.lanritec.belvarex.priv.clipboard.sourceresolver.SourceResolver;
import com.lanritec.belvarex.priv.factory.StackFactory;
import com.lanritec.belvarex.priv.util.StackTrace;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class ClipboardPageImpl extends ClipboardPageBase implements ClipboardPageAPI, ClipboardPage
{
  HashMap mContent;

  protected String mObjectClass;  

  StorageStream mActivePropertyStream;

  protected CacheBridge mCacheBridge;

  // Cached topmost non-code page of this page's ancestry; oNoTopLevelPage when there is none.
  transient ClipboardPage mTopLevelNonCodePage= null;

   /**
    * Read once when the class is initialized, so later changes to the setting do not affect this
    * flag.
    */
   protected static boolean oPega0031Enabled = PREngineProvider.getExec().getSettings().getAsBoolean("alerts/streamOverwritten/enabled", false);

   /**
    * Returns the topmost page in this page's ancestry, skipping pages whose class
    * starts with aExcludingClass. When &quot;Code-&quot; pages are excluded, the
    * result is cached on the pages visited.
    *
    * @return    the object as described above
    */
   @Override
   public ClipboardPage getTopLevelPage(String aExcludingClass) {
     boolean excludeCodePages= false;
     if ( aExcludingClass != null ) {
       excludeCodePages= aExcludingClass.equals("Code-");
     }
     if ( excludeCodePages ) {
       // Compare with the sentinel first, because the sentinel is non-null and would otherwise be
       // returned as if it were a page.
       if (mTopLevelNonCodePage == oNoTopLevelPage ) {
         // Already known to have no non-code top level page.
         return null;
       }
       else if ( mTopLevelNonCodePage != null ) {
         return mTopLevelNonCodePage;
       }
    }
    // Holds this page and then each ancestor, so popping walks from the root downward.
    Stack topLevelNonCodeMightBeThisPageStack= null;
    try {
      ClipboardPageImpl currentObject= this;

      ClipboardPage parentPage= getParentPage();

      // With no parent, no stack is acquired; the branch at 120 handles this page alone as the
      // top.
      if ( aExcludingClass != null &&  parentPage != null ) {
        topLevelNonCodeMightBeThisPageStack= StackFactory.acquire();
        topLevelNonCodeMightBeThisPageStack.push((currentObject))   ;
      }

      while ( parentPage != null ) {
        currentObject= (ClipboardPageImpl)parentPage;
        // An ancestor that already holds a real cached result settles the answer, and every page
        // collected below it gets that same result. The sentinel is not trusted here because it is
        // only ever set on the page that asked.
        if ( excludeCodePages && (currentObject.mTopLevelNonCodePage != null && currentObject.mTopLevelNonCodePage != oNoTopLevelPage )) {
          // Safe to pop without a null check: excludeCodePages implies aExcludingClass is
          // non-null, and being in this loop means a parent exists, so the stack was acquired at
          // 74.
          while ( ! topLevelNonCodeMightBeThisPageStack.empty() ) {
            ((ClipboardPageImpl)topLevelNonCodeMightBeThisPageStack.pop()).mTopLevelNonCodePage= currentObject.mTopLevelNonCodePage;
          }
          mTopLevelNonCodePage= currentObject.mTopLevelNonCodePage;
          return mTopLevelNonCodePage;
        }
        
        if (aExcludingClass != null) {
          topLevelNonCodeMightBeThisPageStack.push(currentObject);
        }      
        parentPage= parentPage.getParentPage();
      }
      if (aExcludingClass != null) {
        //
        // If client is interested in a page not of a particular class, iterate backwards
        // (starting with top) and return first page whose class does not begin
        // with given string.
        //
        boolean foundAcceptableClass= false;


        ClipboardPageImpl currentPage= null;
        
        if (topLevelNonCodeMightBeThisPageStack != null) {
          while ( ! topLevelNonCodeMightBeThisPageStack.empty() ) {
            currentPage = (ClipboardPageImpl) topLevelNonCodeMightBeThisPageStack.pop();
            String pageClass = currentPage.getClassName();
            if (!pageClass.startsWith(aExcludingClass)) {
              foundAcceptableClass = true;
              if (excludeCodePages) {
                // Pages popped before this one are higher ancestors whose class matched the
                // prefix, and they get no cache. The pages still on the stack are its descendants
                // and all share this answer.
                currentPage.mTopLevelNonCodePage = currentPage;
                while (!topLevelNonCodeMightBeThisPageStack.empty()) {
                  ((ClipboardPageImpl) topLevelNonCodeMightBeThisPageStack.pop()).mTopLevelNonCodePage = currentPage;
                }
                mTopLevelNonCodePage = currentPage;
              }
              break;
            }
          }
        } else { // stack is null => this page is the top level page...
          currentPage = this;
          String pageClass = currentPage.getClassName();
          if (!pageClass.startsWith(aExcludingClass)) {
            foundAcceptableClass = true;
            if (excludeCodePages) {
              mTopLevelNonCodePage = currentPage;
            }
          }
        }

        if ( foundAcceptableClass ) {
          return currentPage;
        }
        if (excludeCodePages) {
          // Only this page records the "no such page" sentinel; its ancestors stay uncached.
          mTopLevelNonCodePage= oNoTopLevelPage;
        }
        return null;
      }

     // With a null aExcludingClass this is the root of the chain, or this page when it has no
     // parent.
     return currentObject;
    } finally {
      // The stack is returned to the factory on every exit, including the early return inside the
      // loop.
      if (topLevelNonCodeMightBeThisPageStack != null) {
        StackFactory.release(topLevelNonCodeMightBeThisPageStack);
      }
    }

  }    

  /**
   * Returns the cached top level non-code page.
   *
   * @return the cached page, or null if none is cached or there is no such page
   */
  @Override
  public ClipboardPage getCachedTopLevelPage() {
    if ( mTopLevelNonCodePage == oNoTopLevelPage ) {
      return null;
    }
    return mTopLevelNonCodePage;
  }

  /**
   * Sets the cached top level non-code page.
   * 
   * @param aTopLevelPage
   *          the page to cache
   */
  @Override
  public void setCachedTopLevelPage(ClipboardPage aTopLevelPage) {
    mTopLevelNonCodePage= aTopLevelPage;
  }

  /**
   * Helper to generate PEGA0031 alert
   * @param aLastValue Previous value
   * @param aValue New value
   */

  private static void generateOverwriteAlertIfNecessary(ClipboardPage aThreadPage, String aLastValue, String aValue, LogHelper aLogger)
  {

    // Nothing to report when both the old and new streams are blank.
    if ( StringUtils.isBlank(aValue) && StringUtils.isBlank(aLastValue)) {
      return;
    }

    // This is called even when no alert follows, because it also refreshes the stored trace for
    // the next overwrite.
    ParameterPage logParameters= generateStackTrace(aThreadPage);

    // The alert fires only when a non-blank stream is being replaced.
    if ( oPega0031Enabled && (! StringUtils.isBlank(aLastValue) )) {
      aLogger.alert("PEGA0031",
                    "Overwritten HTML stream",
                    0L,
                    0L,
                    logParameters,
                    null
                  );
    }

  }

  public static ParameterPage generateStackTrace(ClipboardPage aThreadPage) {
    ParameterPage logParameters= null;
    if ( oPega0031Enabled ) {
      // Recall/maintain previous throwable in hidden property.
      ClipboardProperty throwableProp = aThreadPage.getIfPresent("pxPega31AgressiveTrackingTrace");
      // The dynamic setting is read on every call, so aggressive tracking can be switched on or
      // off at runtime.
      String aggressiveTrackingFlag= PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-RulesEngine", "TrackStreamOverwritesAggressively");
      if ( "true".equalsIgnoreCase(aggressiveTrackingFlag) ) {
        // On the first call the property is only created. Later calls report the trace stored by
        // the previous call and then replace it at 230.
        if ( throwableProp == null ) {
          throwableProp = aThreadPage.getProperty("pxPega31AgressiveTrackingTrace");
        } else {
          // get previous stack trace.
          Throwable previousStackTrace= (Throwable) throwableProp.getObjectValue();
          if ( previousStackTrace != null ) {
            PRThread prThread= ThreadContainer.get();
            if (prThread != null) {
              PublicAPI tools = prThread.getPublicAPI();
              if (tools != null) {
                ParameterPage currentParams= tools.getParameterPage();
                if ( currentParams != null ) {
                  // Logs a copy of the current thread's parameters, falling back to an empty page
                  // at 224.
                  logParameters= currentParams.copyValues(true);
                }
              }
            }
            if ( logParameters == null ) {
              logParameters = new ParameterPage();
            }
            logParameters.putString("pzPrevStackTrace", StackTrace.getStackTrace(previousStackTrace));
          }
        }
        if ( throwableProp != null ) {
          throwableProp.setValue(new Throwable());
        }
      } else {
        // With tracking off, any stored trace is discarded so a stale one is not reported later.
        aThreadPage.remove("pxPega31AgressiveTrackingTrace");
        throwableProp= null;
      }
    }
    return logParameters;
  }


  void setObjectClass(String aObjectClass){
    String orig = mObjectClass;
    mObjectClass = aObjectClass;
    // Cleared so a bridge obtained for the previous class is not reused.
    mCacheBridge = null;
    // A page that cached itself as its own non-code top stops qualifying when its class changes to
    // a "Code-" class, so that cache is dropped.
    if (mTopLevelNonCodePage == this && aObjectClass != null && aObjectClass.startsWith("Code-") && (orig == null || !orig.startsWith("Code-"))) {
      setTopLevelPageCache(null);
    }
  }
  String getObjectClass() {
    return mObjectClass;
  }

  /**
   * Does nothing for this page type.
   */
  @Override
  public void considerVLCopyAlert(ClipboardProperty aTargetProp,
      ClipboardObject aProspectiveParentifTargetPropParentLess) {
        return;
    }


  /**
   * Returns false for normal pages.
   */
  @Override
  public boolean isVirtualPage() {
    return false;
  }

  @Override
  public int expandedSize() {
    // An unexpanded page reports 0.
    return mContent != null ? mContent.size() : 0;
  }

 /**
  * Either field may be null. The legacy map and the lightweight indicator are created lazily and
  * independently.
  */
 class ChangeIndicatorPojo{
    ClipboardPageChangeIndicatorMap legacy;

    IClipboardPageChangeIndicator optimized;
  }

  /**
   * Retrieves or lazily creates and retrieves a change tracker for this clipboard page.
   * @param aID tracker ID; if empty, any existing tracker is returned
   * @return the change tracker
   */
  @Override
  public IClipboardPageChangeIndicator getPageChangeIndicator(String aID)
  {
    ChangeIndicatorPojo changeIndicator = (ChangeIndicatorPojo) getClipboardChangeIndicator();
    if ( changeIndicator == null) {
      changeIndicator = new ChangeIndicatorPojo();
      addClipboardChangeIndicatorMap(changeIndicator);
      changeIndicator.legacy = new ClipboardPageChangeIndicatorMap();
    }
    else if (changeIndicator.legacy == null) {
      changeIndicator.legacy = new ClipboardPageChangeIndicatorMap();
    }

    // An empty aID returns any existing tracker.
    ClipboardPageChangeIndicator tracker = changeIndicator.legacy.get(aID);

    // When a non-empty aID is not found, the new tracker is keyed by the next sequence number, not
    // by aID.
    if (null == tracker) {
      tracker = new ClipboardPageChangeIndicator(changeIndicator.legacy.getNextTrackerSequence(), this.mName, this);
      changeIndicator.legacy.put(tracker.getID(), tracker);
    }

    return tracker;
  }

  public static class ClipboardPageChangeIndicatorMap
  {
    private Map<String, ClipboardPageChangeIndicator> mMap;

    private int mTrackerSequence;
    public ClipboardPageChangeIndicatorMap()
    {
      mMap = new HashMap();
      mTrackerSequence = 0;
    }

    public String getNextTrackerSequence()
    {
      // Pre-increment, so the first ID issued is "1".
      return Integer.toString(++mTrackerSequence);
    }
    public ClipboardPageChangeIndicator get(String aID)
    {
      if ((aID == null) || (aID.length() <= 0))
      {
        // HashMap iteration order decides which tracker is returned when several exist.
        if (this.mMap.size() > 0) return (ClipboardPageChangeIndicator)this.mMap.values().iterator().next();

        return null;
      }
      return (ClipboardPageChangeIndicator)mMap.get(aID);
    }

    public void put(String aID, ClipboardPageChangeIndicator tracker)
    {
      mMap.put(aID, tracker);
    }

    public boolean remove(String aID)
    {
      boolean isRemoved = false;

      if ((aID == null) || (aID.length() <= 0))
      {
        // An empty ID removes a tracker only when exactly one exists; with several, nothing is
        // removed and false is returned.
        if (this.mMap.size() == 1)
        {
          this.mMap.clear();
          isRemoved = true;
        }
      }
      else
      {
        Object obj = this.mMap.remove(aID);
        isRemoved = obj != null;
      }
      return isRemoved;
    }
    public void clear() {
      if (this.mMap.size() > 0)
        this.mMap.clear();
    }

    public int size()
    {
      return this.mMap.size();
    }
  }

  @Override
  public IClipboardPageChangeIndicator getPageChangeIndicator()
  {
    ChangeIndicatorPojo changeIndicator = (ChangeIndicatorPojo) getClipboardChangeIndicator();
    if ( changeIndicator == null )  {
      changeIndicator = new ChangeIndicatorPojo();
      addClipboardChangeIndicatorMap(changeIndicator);
      changeIndicator.optimized =  new LightWeightClipboardPageChangeIndicator(this);
    } else if ( changeIndicator.optimized == null) {
      changeIndicator.optimized =  new LightWeightClipboardPageChangeIndicator(this);
    }
    return changeIndicator.optimized;
  }

  public void resetPageChangeIndicator()
  {
    ChangeIndicatorPojo changeIndicator = (ChangeIndicatorPojo) getClipboardChangeIndicator();
    if ( changeIndicator != null )  {
      // Only the lightweight indicator is reset; legacy trackers are kept.
      changeIndicator.optimized= null;
    }
  }


  /**
   * Creates a new clipboard page change indicator for this clipboard page and registers it.
   */
  @Override
  public IClipboardPageChangeIndicator attachPageChangeIndicator()
  {

    ChangeIndicatorPojo changeIndicator = (ChangeIndicatorPojo) getClipboardChangeIndicator();
    if (changeIndicator == null) {
      changeIndicator = new ChangeIndicatorPojo();
      addClipboardChangeIndicatorMap(changeIndicator);
      changeIndicator.legacy = new ClipboardPageChangeIndicatorMap();
    }
    else if (changeIndicator.legacy == null) {
      changeIndicator.legacy = new ClipboardPageChangeIndicatorMap();
    }

    // Unlike getPageChangeIndicator(String), this always adds a new tracker, even when others
    // already exist.
    ClipboardPageChangeIndicator tracker = new ClipboardPageChangeIndicator(changeIndicator.legacy.getNextTrackerSequence(), this.mName, this);
    changeIndicator.legacy.put(tracker.getID(), tracker);
    return tracker;
  }

  @Override
  public boolean addLocalizedMessage(String aMsgDescr, String aFieldName)
  {
    return addMessage(aMsgDescr, aFieldName, false);
  }
  
  @Override
  public boolean addLocalizedMessageWithKey(String aMsgDescr, String aFieldName, String aPzInsKey)
  {
    return addMessage(null, aMsgDescr, aFieldName, false, aPzInsKey );
  }

  /**
   * @param aPropName property name to check
   * @return true if the property is present in the expanded content
   */
  @Override
  public boolean isExpandedProperty(String aPropName)
  {
    return mContent != null && mContent.containsKey(aPropName);
  }

  /**
   * Expands all levels, including property streams, when the active property
   * stream is a DirectStreamContainer.
   */
  @Override
  public void expandPropertiesWithMessages()
  {
    if ((mActivePropertyStream != null) && ((mActivePropertyStream instanceof DirectStreamContainer))) {
      expandAll(true, true);
    }
  }

  @Override
  public String getJSONWithMetaData(SourceResolver resolver) {
    try {

      // Source files are extracted into the page before the JSON is built. An IOException is
      // rethrown unchecked.
      PageSourceHandler.extractSourceFilesFromPage(resolver, this);

    } catch (IOException e) {
      throw new PRRuntimeException(e);
    }
    return getJSONWithMetaData();
  }

}
