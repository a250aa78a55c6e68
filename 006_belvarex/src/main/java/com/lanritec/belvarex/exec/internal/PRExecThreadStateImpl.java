package com.lanritec.belvarex.exec.internal;

import com.lanritec.belvarex.exec.external.PRExecThreadState;
import com.lanritec.belvarex.exec.external.declare.infengine.DeclarativeContext;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.RuntimeCache;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageConstantsAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.belvarex.exec.internal.declare.infengine.DeclarativeContextImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.RuntimeCacheImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.pages.DeclarativePageConstantsImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.pages.DeclarativePageDefinitionCacheImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.PRThreadStateImpl;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Thread state bean for the prpc exec package.
 */
public class PRExecThreadStateImpl extends PRThreadStateImpl implements PRExecThreadState
{
  public static final String VERSION = ModuleVersion.register("$Id: PRExecThreadStateImpl.java 0 2019-10-10 14:58:58Z - $");

  protected Map<String, Map> mDataContentKeys = null;
  protected RuntimeCacheImpl mDeclarativeRuntimeCache;

  protected Set mAlreadyEvaluatedFreshness;
  protected Set mRulesAlreadyRaisedVLAlerts;
  protected Map mDeclarativePageNameCache;

  protected DeclarativeContextImpl mDeclarativeContext = null;
  protected String mOriginRequestor;
  protected String mOriginThread;
  /**
   * -1 is the value until setSerivceGraphColor assigns one.
   */
  protected int mServiceGraphColor = -1;

  /**
   * MASTER_DISABLE_DECL is the master switch. When its bit is 0, every facet getter below reports
   * declarative processing off, whatever its own bit holds.
   */
  private static final byte MASTER_DISABLE_DECL = 1;
  private static final byte AUTO_CHAIN_INDEX = 2;
  private static final byte INF_ENG_INDEX = 4;
  private static final byte JAVA_PAGE_OBJECT_INDEX = 8;
  private static final byte DATA_PAGE_LOAD_INDEX = 16;
  private static final byte AUTO_POPULATE_INDEX = 32;

  /**
   * The bits below live in mFacetStateOtherBooleans, and the master switch does not gate them.
   */
  private static final byte USER_DISABLED_AUTOCHAINING = 1;
  private static final byte CHANGE_TRACKING_ENABLED = 2;
  private static final int INFERENCE_ENGINE_LOAD = 4;
  private static final int READ_DECLARE_RULES_ENABLED = 8;
  private static final int ENFORCE_RELATIVEPATH_STATIC_TAG = 16;
  private static final int SHRINK_JAVASCRIPT_ENABLED = 32;
  /**
   * Both facet bytes start with every bit set (0xFF), so each declarative facet begins enabled and
   * the master flag reads as not disabled.
   */
  private byte mFacetStateDeclarativeProcessing = (byte) 0xFF;

  {
      // The instance initializer runs before the constructor body, so the second byte is 0xFF when
      // setDefaultFalseForVariousSettings clears its user, relative-path and shrink bits; the
      // other bits, such as change tracking, stay on.
      mFacetStateOtherBooleans = mFacetStateDeclarativeProcessing;
  }

  private byte mFacetStateOtherBooleans;

  public PRExecThreadStateImpl(IPRThread aThread)
  {
    super(aThread);

    mAlreadyEvaluatedFreshness = new HashSet();
    mRulesAlreadyRaisedVLAlerts = null;
    mDeclarativePageNameCache = new HashStringMap();
    mDeclarativeContext = null;
    // This runs before mDeclarativeContext is created, so it must not depend on that context.
    setDefaultFalseForVariousSettings();

    mDeclarativeContext = new DeclarativeContextImpl(this.mThread);
    
    //initializing the datacontentkey map
    mDataContentKeys = Collections.synchronizedMap(new HashMap<>());
  } // constructor

  private void setDefaultFalseForVariousSettings() {
	// Passing false keeps construction and clearing from writing the shrink flag back to the
	// thread's authorization.
	setShrinkJavaScriptEnabled(false, false);
	setEnforceRelativePathInStaticTag(false);
	setUserDisabledAutoChaining(false);
  }

  public void activate(Map aContext)
  {
    // This expects the map written by passivate. A missing key gives a NullPointerException, and a
    // value that is not a Byte gives a ClassCastException.
    mFacetStateDeclarativeProcessing = ((Byte) aContext.get("mClipboardFacetStateFirstGroup")).byteValue();
    mFacetStateOtherBooleans = ((Byte) aContext.get("mClipboardFacetStateSecondGroup")).byteValue();
  }
  public void clearForDisposal()
  {
    if (mAlreadyEvaluatedFreshness != null)
    {
      clearAlreadyEvaluatedFreshnessSet();
      mAlreadyEvaluatedFreshness = null;
    }

    if (mRulesAlreadyRaisedVLAlerts != null)
    {
      mRulesAlreadyRaisedVLAlerts.clear();
      mRulesAlreadyRaisedVLAlerts = null;
    }

    if (mDeclarativePageNameCache != null)
    {
      mDeclarativePageNameCache.clear();
      mDeclarativePageNameCache = null;
    }

    if (mDeclarativeContext != null)
    {
      mDeclarativeContext.destroy();
      mDeclarativeContext = null;
    }
    setDefaultFalseForVariousSettings();

    //clearing the datacontentkey map
    if(mDataContentKeys!=null)
    	mDataContentKeys.clear();
    
    // mDataContentKeys is only nulled on disposal, so nothing may use it after disposal.
    mDataContentKeys=null;
    
    // The facet bytes are reset to 0xFF after setDefaultFalseForVariousSettings, so the bits it
    // cleared come back set.
    mFacetStateDeclarativeProcessing = (byte) 0xFF;
    mFacetStateOtherBooleans = mFacetStateDeclarativeProcessing;
  }
  /**
   * Unlike disposal, the collections stay allocated for the next use. The declarative context is
   * still destroyed and left null, so handle_runActivitiesAltStart and getDeclarativeContext see
   * null until a new one is assigned.
   */
  public void clearForReuse()
  {
    if (mAlreadyEvaluatedFreshness != null)
      clearAlreadyEvaluatedFreshnessSet();

    if (mRulesAlreadyRaisedVLAlerts != null)
      mRulesAlreadyRaisedVLAlerts.clear();

    if (mDeclarativePageNameCache != null)
      mDeclarativePageNameCache.clear();

    if (mDeclarativeContext != null)
    {
      mDeclarativeContext.destroy();
      mDeclarativeContext = null;
    }

    //clearing the datacontentkey map
    if(mDataContentKeys!=null)
    mDataContentKeys.clear();
    
    // As in disposal, the facet bytes are reset to 0xFF; the false defaults are applied after that.
    mFacetStateDeclarativeProcessing = (byte) 0xFF;
    mFacetStateOtherBooleans = mFacetStateDeclarativeProcessing;
    setDefaultFalseForVariousSettings();
  }
  /**
   * Only the two facet bytes survive passivation. The caches, declarative context and origin
   * fields are not saved.
   */
  public Map passivate()
  {
    Map theContext = new HashMap();
    theContext.put("mClipboardFacetStateFirstGroup", new Byte(mFacetStateDeclarativeProcessing));
    theContext.put("mClipboardFacetStateSecondGroup", new Byte(mFacetStateOtherBooleans));
    return theContext;
  }

  public void clearDeclarativePageData()
  {
    if (!DeclarativePageConstantsAPI.gEnabled)
      return;
 
    if (DeclarativePageConstantsImpl.oLog.isDebugEnabled())
      DeclarativePageConstantsImpl.oLog.debug("clearAlreadyEval");
    
    clearAlreadyEvaluatedFreshnessSet();
    mDeclarativePageNameCache.clear();
  } // clearDeclarativePageData

  /**
   * Clears the already evaluated freshness set for declararive page.
   * 
   */
  public void clearAlreadyEvaluatedFreshnessSet()
  {
    mAlreadyEvaluatedFreshness.clear();
  }

  /**
   * Clears alert data.
   */
  public void clearAlertData()
  {
    if (mRulesAlreadyRaisedVLAlerts != null)
      mRulesAlreadyRaisedVLAlerts.clear();
  }

  /**
   * Return true if the specified key has already been recomputed.
   *
   * @param aKey the (.KEY) that identifies a recomputation candidate
   * @return true if the specified key has already been recomputed
   */
  public boolean haveAlreadyEvaluatedFreshness(String aKey)
  {
    // When declarative pages are disabled, every key counts as already evaluated, so no freshness
    // recomputation is triggered.
    if (!DeclarativePageConstantsAPI.gEnabled)
      return true;

    return mAlreadyEvaluatedFreshness.contains(aKey);
  } // haveAlreadyEval

  /**
   * Return true if there's already been a VL Alert generated for the specified key.
   *
   * @param aRuleName the name of a Alert candidate
   * @return true if the specified ruleName has already generated an Alert
   */
  public boolean haveAlreadyGeneratedAlert(String aRuleName)
  {
    // The set is created lazily because the constructor leaves it null and clearForDisposal nulls
    // it again.
    if (mRulesAlreadyRaisedVLAlerts == null)
      mRulesAlreadyRaisedVLAlerts = new HashSet();

    return mRulesAlreadyRaisedVLAlerts.contains(aRuleName);
  } // haveAlreadyGeneratedAlert

  /**
   * Records that a VL Alert has been generated for the specified key.
   *
   * @param aKey the name of the rule that generated an Alert
   */
  public void generatedAlertForRule(String aKey)
  {
    if (mRulesAlreadyRaisedVLAlerts == null)
      mRulesAlreadyRaisedVLAlerts = new HashSet();

    mRulesAlreadyRaisedVLAlerts.add(aKey);
  } // generatedAlertForRule

  public void setEvaluatedFreshness(String aKey)
  {
    if (!DeclarativePageConstantsAPI.gEnabled)
      return;

    if (DeclarativePageConstantsImpl.oLog.isDebugEnabled())
      DeclarativePageConstantsImpl.oLog.debug("setAlreadyEval: " + aKey);
    
    mAlreadyEvaluatedFreshness.add(aKey);
  }

  public final DeclarativeContext getDeclarativeContext()
  {
    return mDeclarativeContext;
  }

  public final void configureThread()
  {
  } // configureThread

  public final void handle_runActivitiesAltStart()
  {
    // The page context is pushed only when the stack is empty, so nested activity runs do not push
    // it twice.
    if (mDeclarativeContext.isEmpty())
    {
      if (mThread.pageExists("pyDeclarativeContext"))
      {
        mDeclarativeContext.pushContext(mThread.getPage("pyDeclarativeContext", true));
      }
    }
  } // handle_runActivitiesAltStart

  public final void handle_runActivitiesAltEnd()
  {
    // This clears the whole context stack, including entries pushed before the matching start.
    mDeclarativeContext.clear();
  } // handle_runActivitiesAltEnd

  public final boolean isDeclarativePageName(String aName)
  {
    return isDeclarativePageName(aName, null);
  } // isDeclarativePageName

  public final boolean isDeclarativePageName(String aName, DeclarativePageDefinition aDef)
  {
    if (aName == null)
      return false;

    // Cache values are markers compared by reference: "" means declarative and "px" means not
    // declarative. Both are literals, so interned, which is what makes == match entries put by
    // this class.
    if (DeclarativePageConstantsAPI.gUseCachedLookup)
    {
      Object value = mDeclarativePageNameCache.get(aName);
      if (value == null)
      {
        boolean result = false;
        
        // A supplied definition proves the name is declarative without a lookup, and the result is
        // cached either way.
        if (aDef != null)
          result = true;
        else
          result = DeclarativePageDefinitionCacheImpl.getCache().hasName(mThread, mThread.getRequestor(), aName);
  
        if (result)
          mDeclarativePageNameCache.put(aName, "");
        else
          mDeclarativePageNameCache.put(aName, "px");
  
        return result;
      }

      // Any cached value other than the "px" literal counts as declarative.
      if (value == "px")
        return false;
      else
        return true;
    }

    return DeclarativePageDefinitionCacheImpl.getCache().hasName(mThread, mThread.getRequestor(), aName);

  } // isDeclarativePageName

  public final boolean isReadOnlyDeclarativePageName(String aName)
  {
    if (aName == null)
      return false;

    boolean isLoadActivityCall = true;
    // Names already cached as not declarative need no read-only lookup.
    if (mDeclarativePageNameCache.get(aName) == "px")
      isLoadActivityCall = false;

    return isLoadActivityCall
        && DeclarativePageDefinitionCacheImpl.getCache().isReadOnlyDeclarePage(mThread, mThread.getRequestor(), aName);
  } // isReadOnlyDeclarativePageName

  public final boolean isLoadOnlyDeclarePageName(String aName)
  {
    if (aName == null)
      return false;

    boolean isLoadActivityCall = true;

    if (mDeclarativePageNameCache.get(aName) == "px")
      isLoadActivityCall = false;

    return isLoadActivityCall
        && DeclarativePageDefinitionCacheImpl.getCache().isLoadOnlyDeclarePage(mThread, mThread.getRequestor(), aName);
  } // isLoadOnlyDeclarativePageName

  public final boolean isAsyncDeclarativePageName(String aName)
  {
    if (aName == null)
      return false;

    boolean isLoadActivityCall = true;

    if (mDeclarativePageNameCache.get(aName) == "px")
      isLoadActivityCall = false;

    return isLoadActivityCall
        && DeclarativePageDefinitionCacheImpl.getCache().isAsyncDeclarePage(mThread, mThread.getRequestor(), aName);
  } // isAsyncDeclarativePageName

  public void setIsDeclarativePageName(String aName, boolean aIsDeclarative)
  {
    // This overwrites any cached lookup result. A null aName is stored as the map allows; the
    // lookups return false for null before reading the cache.
    if (aIsDeclarative)
      mDeclarativePageNameCache.put(aName, "");
    else
      mDeclarativePageNameCache.put(aName, "px");
  } // setIsDeclarativePageName

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.exec.external.PRExecThreadState#getDisableAutoChaining()
   */
  public final boolean getDisableAutoChaining()
  {
    // A cleared bit means disabled, so with the master switch off this always returns true.
    return isMasterDeclarativeDisabled() || (mFacetStateDeclarativeProcessing & AUTO_CHAIN_INDEX) == 0;
  } // getDisableAutoChaining

  public final void setDisableAutoChaining(boolean aValue)
  {
    if(!isMasterDeclarativeDisabled())
    {
     
      // The byte cast keeps the inverted mask in byte range for the compound &=. For example, ~2
      // is 0xFD.
      if (aValue)
        mFacetStateDeclarativeProcessing &= ((byte) ~AUTO_CHAIN_INDEX);
      else   // !aValue
        mFacetStateDeclarativeProcessing |= AUTO_CHAIN_INDEX;
    }
    else if (!aValue)
    {
      throw new PRRuntimeException("Incorrect usage - Cannot change state of Auto chainging when Clipboard Declarative Processing is disabled");
    }
    
  } // setDisableAutoChaining
  
  
  /* (non-Javadoc)
   * @see com.lanritec.belvarex.exec.external.PRExecThreadState#getInferenceEngineEnabled()
   */
  public final boolean getInferenceEngineEnabled()
  {
    return !isMasterDeclarativeDisabled() && (mFacetStateDeclarativeProcessing & INF_ENG_INDEX) == INF_ENG_INDEX;
  } // getInferenceEngineEnabled
  
  String mStackTrace = null;
  public final void setInferenceEngineEnabled(boolean aValue)
  {
    if(!isMasterDeclarativeDisabled())
    {
      if (aValue)
        mFacetStateDeclarativeProcessing |= INF_ENG_INDEX;
      else   // !aValue
        mFacetStateDeclarativeProcessing &= ~INF_ENG_INDEX;
    }
    else if (aValue)
    {
      throw new PRRuntimeException("Incorrect usage - Cannot change state of Inference Engine when Clipboard Declarative Processing is disabled");
    }
    
  } // setInferenceEngineEnabled
 
  
  /* (non-Javadoc)
   * @see com.lanritec.belvarex.exec.external.PRExecThreadState#getDisableAutoPopulate()
   */
  public boolean getDisableAutoPopulate()
  {
    return isMasterDeclarativeDisabled() || (mFacetStateDeclarativeProcessing & AUTO_POPULATE_INDEX) == 0;
  } // getDisableAutoPopulate
 
  /* (non-Javadoc)
   * @see com.lanritec.belvarex.exec.external.PRExecThreadState#setDisableAutoPopulate(boolean)
   */
  public void setDisableAutoPopulate(boolean aValue)
  {
    if(!isMasterDeclarativeDisabled())
    {
     
      if (aValue)
        mFacetStateDeclarativeProcessing &= ((byte) ~AUTO_POPULATE_INDEX);
      else   // !aValue
        mFacetStateDeclarativeProcessing |= AUTO_POPULATE_INDEX;
    }
    else if (!aValue)
    {
      throw new PRRuntimeException("Incorrect usage - Cannot change state of Auto Populate when Clipboard Declarative Processing is disabled");
    }
    
  } // setDisableAutoPopulate
  
  
  /* (non-Javadoc)
   * @see com.lanritec.belvarex.exec.external.PRExecThreadState#getDisableDataPageLoading()
   */
  public boolean getDisableDataPageLoading()
  {
    return isMasterDeclarativeDisabled() || (mFacetStateDeclarativeProcessing & DATA_PAGE_LOAD_INDEX) == 0;
  } // getDisableDataPageLoading
 
  /* (non-Javadoc)
   * @see com.lanritec.belvarex.exec.external.PRExecThreadState#setDisableDataPageLoading(boolean)
   */
  public void setDisableDataPageLoading(boolean aValue)
  {
    if(!isMasterDeclarativeDisabled())
    {
     
      if (aValue)
        mFacetStateDeclarativeProcessing &= ((byte) ~DATA_PAGE_LOAD_INDEX);
      else   // !aValue
        mFacetStateDeclarativeProcessing |= DATA_PAGE_LOAD_INDEX;
    }
    else if (!aValue)
    {
      throw new PRRuntimeException("Incorrect usage - Cannot change state of Data Page Loading when Clipboard Declarative Processing is disabled");
    }
    
  } // setDisableDataPageLoading
 
  /**
   * Indicates whether Java Pages will be used for the currently clipboard page.
   * Default is true.
   * 
   * @return true if Java Pages feature is enabled
   */
  public boolean getJavaPageObjectGenerationEnabled()
  {
    return !isMasterDeclarativeDisabled() && (mFacetStateDeclarativeProcessing & JAVA_PAGE_OBJECT_INDEX) == JAVA_PAGE_OBJECT_INDEX;
  } // getJavaPageObjectGenerationEnabled
 
  /**
   * Sets whether Java Pages will be used for the currently clipboard page. The
   * specified value replaces the current value. Default is true.
   * 
   * @param aValue
   *            whether to use Java Pages for the current clipboard page
   * 
   * @return previous value
   */
  public boolean setJavaPageObjectGenerationEnabled(boolean aValue)
  { 
    // The returned value is the effective state read before the change, which already includes the
    // master switch.
    boolean oldValue = getJavaPageObjectGenerationEnabled();
    
    if(!isMasterDeclarativeDisabled())
    {
     
      if (aValue)
        mFacetStateDeclarativeProcessing |= JAVA_PAGE_OBJECT_INDEX;
      else   // !aValue
        mFacetStateDeclarativeProcessing &= ~JAVA_PAGE_OBJECT_INDEX;
    }
    else if (aValue)
    {
      throw new PRRuntimeException("Incorrect usage - Cannot change state of Auto Populate when Clipboard Declarative Processing is disabled");
    }
    
    return oldValue;
  } // setJavaPageObjectGenerationEnabled

  public void disableClipboardDeclarativeProcessing()
  {
    // Clearing bit 1 leaves every other facet bit as it was, so restoring the master switch brings
    // back the earlier per-facet settings.
    mFacetStateDeclarativeProcessing &= ((byte) ~MASTER_DISABLE_DECL);
  } // disableClipboardDeclarativeProcessing
 
  public void restoreClipboardDeclarativeProcessing()
  {
    mFacetStateDeclarativeProcessing |= MASTER_DISABLE_DECL;
  } // restoreClipboardDeclarativeProcessing
  
  private boolean isMasterDeclarativeDisabled()
  {
    return (mFacetStateDeclarativeProcessing & MASTER_DISABLE_DECL) == 0;
  } // isMasterDeclarativeDisabled

  /**
   * Turns autochaining of all the methods off or on for the objects on a clipboard page
   */
  public final void setUserDisabledAutoChaining(boolean aValue)
  {
    if (aValue)
    {
      mFacetStateOtherBooleans |= USER_DISABLED_AUTOCHAINING;
    }
    else
    {
      mFacetStateOtherBooleans &= ((byte) ~USER_DISABLED_AUTOCHAINING);
    }
  } // setUserDisabledAutoChaining

  /**
   * Returns whether the user has disabled autochaining completely on the object. False - no, true - yes
   */
  public final boolean getUserDisabledAutoChaining()
  {
    return (mFacetStateOtherBooleans & USER_DISABLED_AUTOCHAINING) == USER_DISABLED_AUTOCHAINING;
  } // getUserDisabledAutoChaining
  
  /**
   * This flag is turned on when the inference engine performs the loading. False - no, true - yes
   * 
   * @param aValue the value to set
   * 
   * @return true if the flag was on earlier, false otherwise
   */
  public final boolean setInferenceEngineLoad(boolean aValue)
  {
      boolean previous = getInferenceEngineLoad();
      if (aValue)
      {
          mFacetStateOtherBooleans |= INFERENCE_ENGINE_LOAD;
      } else {
          mFacetStateOtherBooleans &= ~INFERENCE_ENGINE_LOAD;
      }

      return previous;
  } // setInferenceEngineLoad


  /**
   * Returns whether the inference engine load flag is on. False - no, true - yes
   */
  public final boolean getInferenceEngineLoad()
  {
    return (mFacetStateOtherBooleans & INFERENCE_ENGINE_LOAD) == INFERENCE_ENGINE_LOAD;
  } // getInferenceEngineLoad
  
  /**
   * Set value to indicate whether change tracking is enabled (true) or not (false). 
   * @param aValue
   */
  public final void setChangeTrackingEnabled(boolean aValue)
  {
      if (aValue)
      {
          mFacetStateOtherBooleans |= CHANGE_TRACKING_ENABLED;
      } else {
          mFacetStateOtherBooleans &= ~CHANGE_TRACKING_ENABLED;
      }
  } //setChangeTrackingEnabled
  
  /**
   * Get value to indicate whether change tracking is enabled (true) or not (false). 
   * @return true if change tracking is enabled and false otherwise 
   */
  public final boolean getChangeTrackingEnabled()
  {
    return (mFacetStateOtherBooleans & CHANGE_TRACKING_ENABLED) == CHANGE_TRACKING_ENABLED;
  } // getChangeTrackingEnabled
  
  /**
   * Set value to indicate whether reading Declare Rules is enabled (true) or not (false). 
   * @param aValue
   */
  public final void setReadDeclareRulesEnabled(boolean aValue)
  {
    if (aValue)
    {
      mFacetStateOtherBooleans |= READ_DECLARE_RULES_ENABLED;
    }
    else 
    {
      mFacetStateOtherBooleans &= ~READ_DECLARE_RULES_ENABLED;
    }
  } //setReadDeclareRulesEnabled
  
  /**
   * Get value to indicate whether reading Declare Rules is enabled (true) or not (false). 
   * @return true if reading Declare Rules is enabled and false otherwise 
   */
  public final boolean getReadDeclareRulesEnabled()
  { 
    return (mFacetStateOtherBooleans & READ_DECLARE_RULES_ENABLED) == READ_DECLARE_RULES_ENABLED;
  } // getReadDeclareRulesEnabled

  /**
   *  Set value to indicate whether Shrink java script enabled (true) or not (false).
   *  @param aShrinkJavaScriptEnabled true if it is enabled or false
   */
  public void setShrinkJavaScriptEnabled(boolean aShrinkJavaScriptEnabled) {
	  setShrinkJavaScriptEnabled(aShrinkJavaScriptEnabled, true);
  }
  
  /**
   * @param aShrinkJavaScriptEnabled true if shrinking java script is enabled
   * @param aSetAuthorization whether to also set the value on the thread's authorization
   */
  public void setShrinkJavaScriptEnabled(boolean aShrinkJavaScriptEnabled, boolean aSetAuthorization){
	  if(aShrinkJavaScriptEnabled){
		  mFacetStateOtherBooleans |= SHRINK_JAVASCRIPT_ENABLED;
	  } else {
		  mFacetStateOtherBooleans &=  ~SHRINK_JAVASCRIPT_ENABLED;
	  }
	  
	  /** Keep the authorization's Shrink Java Script setting in step with the thread facet */
	  if(aSetAuthorization && this.mThread != null && mThread.getAuthorization() != null) {
		 ((IAuthorization)this.mThread.getAuthorization()).setShrinkJavaScriptEnabled(aShrinkJavaScriptEnabled);
	  }

  }

  /**
   * Get value to indicated whether shrink java script is enabled or not
   */
  public boolean isShrinkJavaScriptEnabled() {
	 return (mFacetStateOtherBooleans & SHRINK_JAVASCRIPT_ENABLED) == SHRINK_JAVASCRIPT_ENABLED;
  }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.exec.external.PRExecThreadState#setEnforceRelativePathInStaticTag(boolean)
   */
  @Override
  public void setEnforceRelativePathInStaticTag(boolean aEnforceRelativePathInStaticTag) {
	if(aEnforceRelativePathInStaticTag){
		mFacetStateOtherBooleans |= ENFORCE_RELATIVEPATH_STATIC_TAG;
	} else {
		mFacetStateOtherBooleans &=  ~ENFORCE_RELATIVEPATH_STATIC_TAG;
	}
  }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.exec.external.PRExecThreadState#getEnforceRelativePathInStaticTag()
   */
  @Override
  public boolean getEnforceRelativePathInStaticTag() {
	return (mFacetStateOtherBooleans & ENFORCE_RELATIVEPATH_STATIC_TAG) == ENFORCE_RELATIVEPATH_STATIC_TAG;
  }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.exec.external.PRExecThreadState#getDeclarativeRuntimeCache()
   */
  @Override
  public RuntimeCacheImpl getDeclarativeRuntimeCache() {
      return mDeclarativeRuntimeCache;
  }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.exec.external.PRExecThreadState#storeDeclarativeRuntimeCache(com.lanritec.belvarex.exec.external.declare.infengine.cbi.RuntimeCache)
   */
  @Override
  public void storeDeclarativeRuntimeCache(RuntimeCache aCacheHandle) {
      // Only a replacement is logged. The first store, when the field is still null, is not.
      if (oLog.isDebugEnabled() && mDeclarativeRuntimeCache != null) 
      {
          oLog.debug("Switching runtime declarative cache from \"" + mDeclarativeRuntimeCache + "\" to \"" + aCacheHandle + "\"");
      }
      mDeclarativeRuntimeCache = (RuntimeCacheImpl)aCacheHandle;
  }

  
  /* (non-Javadoc)
   * @see com.lanritec.belvarex.exec.external.PRExecThreadState#setOriginRequestor(java.lang.String)
   */
  @Override
  public void setOriginRequestor(String requestorId) {
      mOriginRequestor = requestorId;
  }

  
  /* (non-Javadoc)
   * @see com.lanritec.belvarex.exec.external.PRExecThreadState#getOriginRequestor()
   */
  @Override
  public String getOriginRequestor() {
      return mOriginRequestor;
  }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.exec.external.PRExecThreadState#setOriginThread(java.lang.String)
   */
  @Override
  public void setOriginThread(String threadId) {
      mOriginThread = threadId;
  }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.exec.external.PRExecThreadState#getOriginThread()
   */
  @Override
  public String getOriginThread() {
      return mOriginThread;
  }


  @Override
  public int getServiceGraphColor() {
      return mServiceGraphColor;
  }


  @Override
  public void setSerivceGraphColor(int aServiceGraphColor) {
      mServiceGraphColor = aServiceGraphColor;
  }
    
}
