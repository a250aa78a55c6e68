/*
 * Adapts a runtime API object to an activity-style programming interface. Each subclass implements
 * perform() and calls the final helpers here. Those helpers turn their arguments into string-map
 * parameters, clipboard page lookups or database calls on the API held in mTools. Pages and
 * properties come back wrapped in Page and Property objects, and many lookups that fail are logged
 * and return a wrapper around null instead of throwing, so callers should test isBound or
 * isDefined. The shared state is mTools and what it reaches: the primary and parameter pages, the
 * thread and requestor pages, the step status, and the ruleset context that editRule and haveClass
 * install for getRuleBasis, getRuleSample and later haveClass calls.
 */
package Pega;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Iterator;

/**
 * Holds no per-call state apart from mTools, so one instance can be pointed at a different API
 * through cleanForReuse instead of being rebuilt.
 */
public abstract class Activity implements com.lanritec.belvarex.pub.runtime.Activity {

  public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor Ltd.";

  public static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: Activity.java,v 1.12 2006/04/26 21:06:28 devuser Exp $");

  /** Logger for this class */
  private final static com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(Activity.class);

  /**
   * Every helper below works through this field. It is public and replaced by cleanForReuse, so
   * any holder of this object sees the new API after a rebind.
   */
  public com.lanritec.belvarex.priv.PegaAPI mTools;

	protected String mRuleSet = null;


  // ACTIVITY LISTING:
  /**
   * Indicates that the calling activity's activity-list-current should be added to as an implication
   *  of the calling activity.
   */
  public static final byte LIST_CURRENT = 0;
  /**
   * Indicates that the calling activity's activity-list should be added to as an implication
   *  of the calling activity.
   */
  public static final byte LIST_ACTIVITY = 1;
  /**
   * Indicates that the calling flow's work0layout activity-list should be added to as an
   *  implication of calling activity.
   */
  public static final byte LIST_WORKFLOW = 2;



  // INSTANCE OPERATION RESULT CODES:
  public static final int GOOD = 0;
  /**
   * Warnings are negative and failures are positive, with GOOD as zero. setReturnStatus relies on
   * this split when it maps these codes to step-status levels.
   */
  public static final int WARN = -1;
  public static final int WARN_INTERNALREASON = -2;
  public static final int WARN_MISSING = -3;
  public static final int WARN_NOTFOUND = -4;
  public static final int WARN_DUPLICATE = -5;
  public static final int WARN_WITHERRORS = -6;
  public static final int WARN_REPEAT = -7;
  /**
   * Every failure code from FAIL through FAIL_RESERVEDNAME ends up at the same level in
   * setReturnStatus, so the finer codes here are not kept on the step status.
   */
  public static final int FAIL = 1;
  public static final int FAIL_INTERNALREASON = 2;
  public static final int FAIL_MISSING = 3;
  public static final int FAIL_NOTFOUND = 4;
  public static final int FAIL_DUPLICATE = 5;
  public static final int FAIL_FORMAT = 6;
  public static final int FAIL_DATATYPE = 7;
  public static final int FAIL_LOCKED = 8;
  public static final int FAIL_CAPABILITY = 9;
  public static final int FAIL_SECURITY = 10;
  public static final int FAIL_EXPRESSION = 11;
  public static final int FAIL_TIMEOUT = 12;
  public static final int FAIL_RESERVEDNAME = 13;



  //-----------------------------------------------------------------------------------
  // Security rights:
  // -----------------------------------------------------------------------------------

	public static final byte ROLES_NONE = 0;
	/**
	 * Role and ruleset function codes are separate byte ranges that both start with NONE as zero,
	 * so a zero byte means "no change" in either range.
	 */
	public static final byte ROLES_APPEND = 1;
	public static final byte ROLES_DELETE = 2;
	public static final byte ROLES_REPLACE = 3;

	public static final byte RULESETS_NONE = 0;
	public static final byte RULESETS_PREPEND = 1;
	public static final byte RULESETS_APPEND = 2;
	public static final byte RULESETS_DELETE = 3;
	public static final byte RULESETS_DELETEUPTO = 4;
	public static final byte RULESETS_REPLACE = 5;


	//-----------------------------------------------------------------------------------
	// Constructor:
	// -----------------------------------------------------------------------------------
	public Activity(com.lanritec.belvarex.priv.PegaAPI aTools) {
		// The null check runs before cleanForReuse, so a constructed Activity always starts with a
		// non-null mTools.
		if (aTools == null)
			throw new com.lanritec.belvarex.pub.PRRuntimeError("PubicAPI argument is null; cannot construct new Activity.");

		cleanForReuse(aTools);
	
	}	
	/**
	 * Rebinds this object to another API without constructing a new Activity. The constructor uses
	 * it for the first binding.
	 */
	public void cleanForReuse(com.lanritec.belvarex.priv.PegaAPI aTools) {
	    mTools = aTools;
	}

                                                                                                                                             
	/**
	 * A null argument passes the cast and is then rejected by the null check. An object that is
	 * not that API type fails the cast with ClassCastException before any check runs.
	 */
	public Activity(com.lanritec.belvarex.pub.runtime.PublicAPI aTools) {
		this((com.lanritec.belvarex.priv.PegaAPI)aTools);
	}
	
	/**
	 * Shares the other activity's API object instead of copying it, so both activities act on the
	 * same pages and status. mRuleSet is not carried over and stays null.
	 */
	public Activity(Activity aContext) {
		mTools = aContext.mTools;                           		
	}

  /**
   * Builds a new wrapper on each call around whatever page the API reports as primary at that
   * moment, so a wrapper kept from an earlier call is not updated when the primary page changes.
   */
  public final Page getPrimaryPage() {
    return new Page(mTools, mTools.getPrimaryPage());
  }

  public final PublicAPI getPublicAPI() {
    return mTools;
  }

  public abstract void perform();

 //----------------------------------------------------------------------------------
  // Parameter Definition/Retrieval:
  // -----------------------------------------------------------------------------------

  public final void defineParameterByReference(String aName, String aReference) {
    // The reference is resolved against the primary page at call time, and the property object
    // found there is stored as the parameter's value.
    com.lanritec.belvarex.pub.clipboard.ClipboardProperty prop = mTools.getPrimaryPage().getProperty(aReference);
    mTools.getParameterPage().define(aName, prop);
  }

  public final void defineParameterByValue(
    String aName,
    String aValue) {

    mTools.getParameterPage().define(aName, aValue);
  }

  public final String getParameterValue(
    String aName) {

    // A parameter that is missing and one set to the empty string both come back as "". Use
    // isParameterDefined to tell them apart.
    String value = null;

    // check current activity's parameters:
    value = mTools.getParamValue(aName);
    if (value != null)
      return (value);

    return ("");
  }

  public final boolean isParameterDefined(
    String aName) {

    return (mTools.getParameterPage().isDefined(aName));
  }

  public final void removeParameter(
    String aName) {

    mTools.getParameterPage().remove(aName);
  }


  public final void setParameterValue(
    String aName,
    String aValue) {

    mTools.putParamValue(aName, aValue);
  }

 //-----------------------------------------------------------------------------------
  // Activity/When/Trans Invocation:
  // -----------------------------------------------------------------------------------

  public final void doActivity(
    String aClassName,
    String aActivityName,
    Page aNewPrimaryPage,
    ParameterPage aNewParmPage) {
     // Plain activity calls go through doActivitySpecial with the activity rule class, which sends
     // them down the doActivity branch.
     doActivitySpecial(aClassName, aActivityName, aNewPrimaryPage, aNewParmPage,"Rule-Obj-Activity");
  }


 public final void doActivitySpecial(
    String aClassName,
    String aActivityName,
    Page aNewPrimaryPage,
    ParameterPage aNewParmPage,
    String ActivityPageClass) {

   if (oLog.isDebugEnabled())
     oLog.debug("Running doActivity()");
    // use the specified primary page if not null:
    com.lanritec.belvarex.pub.clipboard.ClipboardPage primPage;
    // An unbound Page, meaning one whose getRefPage is null, counts the same as no page here. Both
    // fall back to the current primary page.
    primPage = (aNewPrimaryPage == null ? null : aNewPrimaryPage.getRefPage());
    if (primPage == null)
      primPage = mTools.getPrimaryPage();

    // First get the class name:
    String activityClass;
    // A null or empty class name means "use the class of the chosen primary page". For example, a
    // call with "" and a primary page of class Work-Item looks up the activity in Work-Item.
    if ((aClassName == null) || (aClassName.length() == 0)) {

      // fall back to the primary page's class:
      if (primPage != null)
        activityClass = primPage.getClassName();
      else
        activityClass = mTools.getPrimaryPage().getClassName();
    } else
      activityClass = aClassName;

    if (oLog.isDebugEnabled())
    {
      oLog.debug("activity rule class = "+ ActivityPageClass);
      oLog.debug("activity class = " + activityClass);
      oLog.debug("activity name = " + aActivityName);
    }
    
    com.lanritec.belvarex.pub.util.StringMap params = new com.lanritec.belvarex.pub.util.HashStringMap();
    // The rule class, class name and activity name together identify the rule to run, and all
    // three are always set, unlike in evaluateWhen.
    params.putString("pxObjClass", ActivityPageClass);
    params.putString("pyClassName", activityClass);
    params.putString("pyActivityName", aActivityName);

    // The match ignores case, so "rule-obj-activity" also takes the doActivity branch. Any other
    // rule class goes to doAction. A null ActivityPageClass throws a NullPointerException here,
    // after the map has been filled.
    if(ActivityPageClass.equalsIgnoreCase("Rule-Obj-Activity"))
    	mTools.doActivity(params, primPage, aNewParmPage);
    else
    	mTools.doAction(params, primPage, aNewParmPage);
  }
  

  public final void endActivity() {
    mTools.terminateActivity();
  }


  public final boolean evaluateWhen(
    String aClassName,
    String aWhenName,
    Page aNewPrimaryPage,
    ParameterPage aNewParmPage) {

    com.lanritec.belvarex.pub.util.StringMap params = new com.lanritec.belvarex.pub.util.HashStringMap();
    params.putString("pxObjClass", "Rule-Obj-When");
    // With no class name the key is simply left out of the map, instead of falling back to the
    // primary page's class as doActivitySpecial does.
    if (aClassName != null)
      params.putString("pyClassName", aClassName);
    params.putString("pyBlockName", aWhenName);

    // Always push a frame with the given primary/parameter pages:
    com.lanritec.belvarex.pub.clipboard.ClipboardPage primPage;
    // An unbound or missing page is handed to pushStackFrame as null, so the frame gets no
    // substitute primary page from this method.
    primPage = (aNewPrimaryPage == null ? null : aNewPrimaryPage.getRefPage());
    com.lanritec.belvarex.pub.context.PRStackFrame stackFrame;
    stackFrame = mTools.pushStackFrame("Activity.evaluateWhen", aNewParmPage, primPage, false, false);
    // The frame is popped in finally, so it is removed even when the when evaluation throws.
    // Without this, a failed evaluation would leave its pages on the stack for the caller's later
    // steps.
    try {
      return (mTools.evaluateWhen(params));
    } finally {
      mTools.popStackFrame(stackFrame, false);
    }

  }

  //-----------------------------------------------------------------------------------
  // Streaming/GetRules/Page Building:
  // -----------------------------------------------------------------------------------

  public final String getStream(
    byte aStreamType,
    String aStreamName,
    com.lanritec.belvarex.pub.clipboard.ClipboardPage aPrimaryPage) {
    // Convenience form with no qualifier, so for types 6 and 8 the type-specific qualifier key is
    // left out of the request.
    return (getStream(aStreamType, aStreamName, null, aPrimaryPage));
  }

  public final String getStream(
    byte aStreamType,
    String aStreamName,
    String aQualifier,
    com.lanritec.belvarex.pub.clipboard.ClipboardPage aPrimaryPage) {

    com.lanritec.belvarex.pub.util.StringMap params = new com.lanritec.belvarex.pub.util.HashStringMap();

    // Only the four codes below are accepted. Codes 1 and 2 both select the HTML rule class and
    // differ only in the pzInput key that 2 adds. Codes 6 and 8 add their qualifier only when it
    // is non-null.
    switch (aStreamType) {
      case 1 :
        // Template:
        params.putString("pxObjClass", "Rule-Obj-HTML");
        break;

      case 2 :
        // Form:
        params.putString("pxObjClass", "Rule-Obj-HTML");
        params.putString("pzInput", "NoInput");
        break;

      case 6 :
        params.putString("pxObjClass", "Rule-Obj-Corr");
        if (aQualifier != null)
          params.putString("pyCorrType", aQualifier);
        break;

      case 8 :
        params.putString("pxObjClass", "Rule-Obj-XML");
        if (aQualifier != null)
          params.putString("pyXMLType", aQualifier);
        break;

      default :
        // The message puts a tab between the key and the bad code, for example
        // "getStream-BadStreamType\t3" for a type of 3.
        throw new IllegalArgumentException("getStream-BadStreamType\t" + aStreamType);
    }
    params.putString("pyStreamName", aStreamName);

    com.lanritec.belvarex.pub.clipboard.ClipboardPage primPage;
    // The fallback primary page is used only to work out the class name. The page handed to
    // mTools.getStream below is the caller's argument as given.
    primPage = (aPrimaryPage == null ? mTools.getPrimaryPage() : aPrimaryPage);
    String className = null;
    // Missing page, null class and empty class all resolve to "@baseclass". A page of class
    // Data-Order resolves to "Data-Order".
    if (primPage == null)
      className = "@baseclass";
    else if ((className = primPage.getClassName()) == null)
      className = "@baseclass";
    else if (className.length() == 0)
      className = "@baseclass";
    params.putString("pyClassName", className);

    return(mTools.getStream(params, aPrimaryPage));
  }

  public final Page createPage(String aObjClass, String aPageName) {
    // Any exception during creation yields a wrapper around null instead of propagating, so
    // callers learn of failure only by checking isBound on the result.
    try {
      com.lanritec.belvarex.pub.clipboard.ClipboardPage cbPage = mTools.getThread().createPage(aObjClass, aPageName);
      return new Page(mTools, cbPage);
    }
    catch (Exception e) {
      return new Page(mTools, null);
    }
  }

  public final Page getPage(String aPageName) {
    // Like createPage, any lookup failure is swallowed and shows up as an unbound Page.
    try {
      com.lanritec.belvarex.pub.clipboard.ClipboardPage cbPage = mTools.getThread().getPage(aPageName);
      return new Page(mTools, cbPage);
    }
    catch (Exception e) {
      return new Page(mTools, null);
    }
  }

  public final Property getProperty(String aReference) {
    try {
      // A failed lookup produces a Property around null, which isDefined reports as not defined.
      com.lanritec.belvarex.pub.clipboard.ClipboardProperty prop = mTools.getProperty(aReference);
      return new Property(prop, mTools);
    }
    catch (Exception e) {
      return new Property(null, mTools);
    }
  }

  public static final boolean isBound(Page aPage) {
    // Guards against a null wrapper before asking the wrapper itself, so both null and unbound
    // pages give false.
    return (aPage != null) && aPage.isBound();
  }

  public static final boolean isDefined(Property aProperty) {
    if (aProperty == null)
      return false;

    return aProperty.isDefined();
  }

  public final Page loadXML(String aXMLStream) {
    // The page is fetched before parsing, and a parse error is logged but not rethrown, so the
    // returned Page is the same clipboard page whether or not the XML was read.
    com.lanritec.belvarex.pub.clipboard.ClipboardPage newPage = mTools.getThread().getPage("");
    try {
      newPage.adoptXMLForm(aXMLStream);
    } catch (com.lanritec.belvarex.pub.clipboard.InvalidStreamError ise) {
      oLog.error("loadXML '" + aXMLStream + "'", ise);
    }
    return new Page(mTools, newPage);
  }

  public final boolean pageExists(String aPageName) {
    return (mTools.getThread().pageExists(aPageName));
  }

  public final Page showCache(String aPage) {
    throw new UnsupportedOperationException("Activity.showCache");
  }

  //-----------------------------------------------------------------------------------
  // PAL (Performance Analysis) routines
  //-----------------------------------------------------------------------------------

  public final void palDataClear() {
    mTools.getThread().getPAL().clearStats();
  }

  /**
   * The phase argument only triggers a warning. The full statistics page is returned whatever
   * phase is named.
   */
  public final Page palDataGet(String aPage, String aPhase) {

    // Phases are no longer supported
    if (aPhase != null && aPhase.length() > 0)
      oLog.warn("We no longer support obtaining PAL data for individual phases.");

    com.lanritec.belvarex.pub.clipboard.ClipboardPage palData = mTools.getThread().getPAL().getStats();
    // The target comes from getPage, so on a failed lookup getRefPage is null and replace throws a
    // NullPointerException. The named page must exist.
    Page resultPage = getPage(aPage);
    resultPage.getRefPage().replace(palData);
    return (resultPage);
  }

  public final void palIncrement(
    String aProperty) {
    throw new UnsupportedOperationException("Activity.palIncrement");
  }

  public final void palStart(
    String aProperty,
    String aWall) {
    throw new UnsupportedOperationException("Activity.palStart");
  }

  public final void palStop(
    String aProperty) {
    throw new UnsupportedOperationException("Activity.palStop");
  }

  //-----------------------------------------------------------------------------------
  // Cached BLOB/Instance-State/Commit:
  // -----------------------------------------------------------------------------------

  public final void cacheClear() {
    mTools.getDatabase().clearCache();
  }

  public final void cacheClearRules() {
    throw new UnsupportedOperationException("Activity.cacheClearRules");
  }

  public final int storeCacheChanges() {
    throw new UnsupportedOperationException("Activity.storeCacheChanges");
  }

  public final int applyCacheChanges(Page aPage) {
    throw new UnsupportedOperationException("Activity.applyCacheChanges");
  }

  /**
   * Only DatabaseException is turned into a false result. Any other runtime exception from the
   * commit propagates to the caller.
   */
  public final boolean commit() {
    try {
      mTools.getDatabase().commit();
      return true;
    } catch (com.lanritec.belvarex.pub.database.DatabaseException e) {
      oLog.error("Error while attempting to commit", e);
      return false;
    }
  }

  public final String lookupValue(
    String aReference,
    String aObjClass,
    Page aKeys) {
    throw new UnsupportedOperationException("Activity.lookupValue");
  }

  public final Page objOpen(
    String aHandle) {
    // objOpen forms open with the security flag set to true; the openInstance forms pass false.
    return(openInstance(aHandle, true));
  }

  public final Page objOpen(
    Page aKeys,
    String aObjClass) {
    return(openInstance(aKeys, aObjClass, true));
  }

  public final Page openInstance(
    String aHandle) {
    return(openInstance(aHandle, false));
  }

  // Private method helper method with an "aSecurity" parameter.
  // aSecurity indicates whether the method should check the security settings for this particular instance.
  // objOpen passes true and openInstance passes false.
  private final Page openInstance(
    String aHandle, boolean aSecurity) {

    try {
      com.lanritec.belvarex.pub.clipboard.ClipboardPage instancePage;
      // Any exception, not just database ones, is logged and becomes an unbound Page. A missing
      // handle and a database fault therefore look the same to the caller.
      instancePage = mTools.getDatabase().open(aHandle, aSecurity);
      return(new Page(mTools, instancePage));
    }
    catch (Exception ex) {
      oLog.error("Problem opening an instance: " + ex, ex);
      return(new Page(mTools, null));
    }
  }

  public final Page openInstance(
    Page aKeys,
    String aObjClass) {
    return(openInstance(aKeys, aObjClass, false));
  }
  
  // Stamps aObjClass on the key page, then opens the instance it identifies.
  private final Page openInstance(Page aKeys,
    String aObjClass, boolean aSecurity) {
    try {
      try {
        // The key page is modified in place, so after this call the caller's key page carries
        // aObjClass as its class.
        aKeys.getRefPage().putString("pxObjClass", aObjClass);
      }
      catch (Exception e) {
		// If the class cannot be written, an existing value equal to aObjClass is accepted
		// silently. Only a real mismatch is logged, and the open is still attempted with the page
		// as it stands.
		String oldClass = aKeys.getRefPage().getString("pxObjClass");
		if (!aObjClass.equals(oldClass)) {
          oLog.error("Trying to change pxObjClass from \"" + oldClass + "\" to \"" + aObjClass + "\"", e);
        }
      }
      com.lanritec.belvarex.pub.clipboard.ClipboardPage instancePage;
      // The open is keyed by the whole key page, so its other properties select the instance
      // within the class.
      instancePage = mTools.getDatabase().open(aKeys.getRefPage(), aSecurity);
      return(new Page(mTools, instancePage));
    }
    catch (Exception ex) {
      oLog.error("Problem opening an instance: " + ex, ex);
      return(new Page(mTools, null));
    }
  }

  public final boolean rollback() {
    throw new UnsupportedOperationException("Activity.rollback");
  }

  public final Page schema2Page(String aClassName) {
    throw new UnsupportedOperationException("Activity.schema2Page");
  }

  //-----------------------------------------------------------------------------------
  // Other functions:
  // -----------------------------------------------------------------------------------

  public final void clearData() {
    com.lanritec.belvarex.pub.clipboard.ClipboardPage threadPage;
    // Removing both outbound values and clearing the response headers resets what sendData and
    // sendPage write, so the next send starts from empty content and no handler.
    threadPage = mTools.getThread().getThreadPage();
    threadPage.remove("pyXMLStream");
    threadPage.remove("pyReturnFile");
    com.lanritec.belvarex.pub.clipboard.ClipboardPage headerPage;
    headerPage = mTools.getRequestor().getRequestorPage().getPage("pyHTTPResponseHeaders");
    headerPage.clear();
  }

  public final void sendData(
    String aTargetName,
    String aData) {
    com.lanritec.belvarex.pub.clipboard.ClipboardPage threadPage = mTools.getThread().getThreadPage();
    StringBuilder allData = new StringBuilder();
    // The existing stream is appended to, not replaced. Stream "<a/>" plus data "<b/>" gives
    // "<a/><b/>". Repeated calls accumulate until clearData runs.
    allData.append(threadPage.getString("pyXMLStream"));
    allData.append(aData);
    threadPage.putString("pyXMLStream", allData.toString());
    com.lanritec.belvarex.pub.clipboard.ClipboardPage headerPage;
    headerPage = mTools.getRequestor().getRequestorPage().getPage("pyHTTPResponseHeaders");
    // Each call overwrites the handler header, so after several sendData calls the last target
    // name is the one recorded.
    headerPage.putString("pxHandler", aTargetName);
  }

  public final void sendPage(
    String aTargetName,
    Page aPage) {
    // Unlike sendData, this replaces any earlier stream content with the page's XML.
    mTools.getThread().getThreadPage().putString("pyXMLStream", aPage.getRefPage().getXML());
    com.lanritec.belvarex.pub.clipboard.ClipboardPage headerPage;
    headerPage = mTools.getRequestor().getRequestorPage().getPage("pyHTTPResponseHeaders");
    headerPage.putString("pxHandler", aTargetName);
  }

  public final void showHTML(
    String aStreamName,
    Page aPrimaryPage,
    String aFrameName,
    boolean aPermitInput) {

    byte streamType;

    // 1: HTML stream with input, 2: HTML stream without input
    if (aPermitInput)
      streamType = 1;
    else
      streamType = 2;

    // use the specified primary page if not null:
    com.lanritec.belvarex.pub.clipboard.ClipboardPage primPage;
    // Unlike doActivitySpecial, a Page whose getRefPage is null passes through here as a null
    // page, and getStream then substitutes the primary page only to choose the class.
    primPage = (aPrimaryPage == null ? mTools.getPrimaryPage() : aPrimaryPage.getRefPage());

    String stream;
    com.lanritec.belvarex.pub.clipboard.ClipboardPage threadPage = mTools.getThread().getThreadPage();
    // Null and empty frame names both become "STANDARD".
    if (aFrameName == null || "".equals(aFrameName)) {
      aFrameName = "STANDARD";
    }
    // The frame name is written before the stream is rendered, and the rendered text is stored
    // only after getStream returns. A stream-type failure therefore leaves the frame set but
    // pxHTMLStream unchanged.
    threadPage.putString("pyHTMLFrame", aFrameName);

    stream = getStream(streamType, aStreamName, primPage);
    threadPage.putString("pxHTMLStream", stream);
  }

  public final void showClipboard() {
    throw new UnsupportedOperationException("Activity.showClipboard");
  }

  public final boolean RDBDelete(String aObjClass, String aRequestType, String aAccess) {

    try {
      // Only DatabaseException maps to false. Other exceptions reach the caller, whereas RDBOpen
      // catches every Exception.
      mTools.getDatabase().deleteRDB(aObjClass, aRequestType, aAccess, true);
      return(true);
    }
    catch (com.lanritec.belvarex.pub.database.DatabaseException ex) {
      oLog.error("Problem performing an RDB delete: " + ex.getMessage(), ex);
      return(false);
    }
  }

  /**
   * Opens an instance through an RDB request.
   */
  public final Page RDBOpen(String aObjClass, String aRequestType, String aAccess) {
    try {
      com.lanritec.belvarex.pub.clipboard.ClipboardPage instancePage;
      // Every exception, not only database ones, is logged and reported as an unbound Page.
      instancePage = mTools.getDatabase().openRDB(aObjClass, aRequestType, aAccess, true);
      return(new Page(mTools, instancePage));
    }
    catch (Exception ex) {
      oLog.error("Problem performing an RDB open: " + ex, ex);
      return(new Page(mTools, null));
    }
  }

  public final boolean RDBSave(String aObjClass, String aRequestType, String aAccess) {
    try {
      mTools.getDatabase().saveRDB(aObjClass, aRequestType, aAccess, true);
      return(true);
    }
    catch (com.lanritec.belvarex.pub.database.DatabaseException ex) {
      oLog.error("Problem performing an RDB save: " + ex.getMessage(), ex);
      return(false);
    }
  }

  public final boolean getLock(String aHandle, boolean aUnlockOnCommit) {
    try {
      // Returns the lock manager's own answer, so false can mean either that the lock was not
      // granted or that a DatabaseException was logged.
      return mTools.getDatabase().getLockManager().lock(aHandle, aUnlockOnCommit);
    } catch (com.lanritec.belvarex.pub.database.DatabaseException e) {
      oLog.error("Error while attempting to obtain a lock", e);
      return false;
    }
  }

  public final boolean getLock(Page aPage, boolean aUnlockOnCommit) {
    try {
      return mTools.getDatabase().getLockManager().lock(aPage.getRefPage(), aUnlockOnCommit);
    } catch (com.lanritec.belvarex.pub.database.DatabaseException e) {
      oLog.error("Error while attempting to obtain a lock", e);
      return false;
    }
  }

  /**
   * unLock passes false as the second argument, and the unLockIfOwned forms pass true. The handle
   * and page forms otherwise match.
   */
  public final boolean unLock(String aHandle) {
    try {
      return mTools.getDatabase().getLockManager().unlock(aHandle, false);
    } catch (com.lanritec.belvarex.pub.database.DatabaseException e) {
      oLog.error("Error while attempting to release a lock", e);
      return false;
    }
  }

  public final boolean unLock(Page aPage) {
    try {
      return mTools.getDatabase().getLockManager().unlock(aPage.getRefPage(), false);
    } catch (com.lanritec.belvarex.pub.database.DatabaseException e) {
      oLog.error("Error while attempting to release a lock", e);
      return false;
    }
  }

  public final boolean unLockIfOwned(String aHandle) {
    try {
      return mTools.getDatabase().getLockManager().unlock(aHandle, true);
    } catch (com.lanritec.belvarex.pub.database.DatabaseException e) {
      oLog.error("Error while attempting to release a lock", e);
      return false;
    }
  }

  public final boolean unLockIfOwned(Page aPage) {
    try {
      return mTools.getDatabase().getLockManager().unlock(aPage.getRefPage(), true);
    } catch (com.lanritec.belvarex.pub.database.DatabaseException e) {
      oLog.error("Error while attempting to release a lock", e);
      return false;
    }
  }

  /**
   * Releases through the requestor-wide call instead of by handle. It reports true whenever no
   * DatabaseException is raised.
   */
  public final boolean unLock() {
    try {
      mTools.getDatabase().getLockManager().unlockForRequestor();
      return(true);
    } catch (com.lanritec.belvarex.pub.database.DatabaseException e) {
      oLog.error("Error while attempting to release a lock", e);
      return false;
    }
  }

  public final void requestorCleanup() {
    throw new UnsupportedOperationException("Activity.requestorCleanup");
  }

  public final String getClassAccess(String aObjClass) {
    if (oLog.isDebugEnabled())
      oLog.debug("getClassAccess: " + aObjClass);
    // The class definition is looked up first, so an unknown class is reported on the activity
    // status before any database product lookup.
    com.lanritec.belvarex.pub.database.ClassDefinition objClass = mTools.getDatabase().getClassDef(aObjClass);
    if (objClass == null) {
      // The class name specified is invalid.
      mTools.getThread().getActivityStatus().add(30, "Database-BadClassDef", aObjClass);
      oLog.error("Trying to get class access for invalid class \"" + aObjClass + "\".");
      return "";
    }
    try {
      // One product name must match exactly, a second is matched by its leading prefix, and
      // anything else is reported as "odbc". Configuration and database errors fall through to the
      // empty string below.
      String dbProductName = objClass.getDBProductName(mTools);
      if (dbProductName.equals("Oracle"))
        return "Oracle";
      if (dbProductName.startsWith("DB2"))
        return "DB2";
      return "odbc";
    } catch (com.lanritec.belvarex.pub.database.ConfigurationException ex) {
      oLog.error("Problem with class or database configuration when trying to get the database product name associated with a class: " + ex.getMessage(), ex);
    } catch (com.lanritec.belvarex.pub.database.DatabaseException ex) {
      oLog.error("Problem with the database when trying to get the database product name associated with a class: " + ex.getMessage(), ex);
    }
    return "";
  }

  public final String getParentOf(String aObjClass) {
    // Returns "" both when the class is unknown and when it has no directed parent. Callers cannot
    // tell these cases apart.
    com.lanritec.belvarex.pub.database.ClassDefinition oneClassDef = mTools.getDatabase().getClassDef(aObjClass);
    if (oneClassDef != null)
    {
        oneClassDef = oneClassDef.getDirectedParent();
        if (oneClassDef != null)
        {
            return oneClassDef.getName();
        }
    }
    return "";
  }

  public final String getRealClassFrom(String aObjClass) {
    
    // A class with its own definition is returned as is.
    if (mTools.getDatabase().getClassDef(aObjClass) == null)
    {
      // Unlike getParentOf, a class with no real pattern ancestor yields null here, not "".
      com.lanritec.belvarex.pub.database.ClassDefinition ancestor = mTools.getDatabase().getFirstRealPatternAncestor(aObjClass);
      if (ancestor == null) {
        // No real pattern ancestor found.
    	  return null;
      }
      return ancestor.getName();
    }
    return aObjClass;
  }

  public final boolean isAParentOf(String aObjClass, String aParent) {
    // Asks the class dictionary whether aParent is any ancestor. If aParent is unknown there, the
    // result depends on getClassInfo, which may not return an object.
    return mTools.getThread().getDictionary().getClassInfo(aParent).isAncestorOf(aObjClass);
  }

  public final boolean isTheParentOf(String aObjClass, String aParent) {

    // Checks the immediate directed parent only, with an exact, case-sensitive name match. If
    // class C has parent B and grandparent A, isTheParentOf(C, "B") is true and isTheParentOf(C,
    // "A") is false.
    com.lanritec.belvarex.pub.database.ClassDefinition possibleChild = mTools.getDatabase().getClassDef(aObjClass);
    if (possibleChild == null)
      return false;
    com.lanritec.belvarex.pub.database.ClassDefinition realParent = possibleChild.getDirectedParent();
    if (realParent == null)
      return false;
    return realParent.getName().equals(aParent);
  }



  public final void getCacheCounts() {
    throw new UnsupportedOperationException("Activity.getCacheCounts");
  }



  public final boolean processHTTPRequest(
    String aQuery,
    String aPost) {
    throw new UnsupportedOperationException("Activity.processHTTPRequest [1]");
  }


  public final boolean processHTTPRequest(
    String aQuery,
    String aPost,
    ParameterPage aParameters) {
    throw new UnsupportedOperationException("Activity.processHTTPRequest [2]");
  }

  public final String encryptPW(String pw) {
	  return mTools.getPRCrypto().encrypt(pw);
  }
  
  public final String encryptString(String aString) {
    throw new UnsupportedOperationException("Activity.encryptString");
  }


  public final String class2TableName(String aObjClass) {
    try {
      // Both an unknown class and a DatabaseException give null, so null from this method means
      // "no table name available" for either reason.
      com.lanritec.belvarex.pub.database.ClassDefinition objClass = mTools.getDatabase().getClassDef(aObjClass);
      if (objClass == null) {
        // The class name specified is invalid.
        oLog.error("Trying to get the table for an invalid class: \"" +
          aObjClass + "\".");
        return null;
      }
      return objClass.getTableName(mTools);
    } catch (com.lanritec.belvarex.pub.database.DatabaseException ex) {
      oLog.error("Problem getting the table for a class: " + ex.getMessage(), ex);
      return null;
    }
  }

  public final String getRequestorPropertyValue(String aProperty, String aRequestor, String aThread) {
    throw new UnsupportedOperationException("Activity.getRequestorPropertyValue");
  }

  public final boolean setRequestorPropertyValue(String aProperty, String aValue, String aRequestor, String aThread) {
    throw new UnsupportedOperationException("Activity.setRequestorPropertyValue");
  }

  public final boolean copyRequestorPage(String aToPage, String aFromPage, String aRequestor, String aThread) {
    throw new UnsupportedOperationException("Activity.copyRequestorPage");
  }

  public final boolean copyRequestorProperty(String aToPage, String aFromProperty, String aRequestor, String aThread) {
    throw new UnsupportedOperationException("Activity.copyRequestorProperty");
  }

  public final String getAssignExternalSignature() {
    throw new UnsupportedOperationException("Activity.getAssignExternalSignature");
  }

  public final boolean haveClassPrivilege(String aPrivilege, String aClassName, Page aPage) {
    throw new UnsupportedOperationException("Activity.haveClassPrivilege");
  }






  public final String externalAuthentication(String aUserId, String aPassword)
  {
    throw new UnsupportedOperationException("Activity.externalAuthentication");
  }




  //-----------------------------------------------------------------------------------
  // Activity Listing/Tailoring APIs:
  // -----------------------------------------------------------------------------------


  public final void activityListAdd(
    byte aWhichList,
    String aClassName,
    String aActivityName,
    String aPrimaryPageName,
    ParameterPage aParameters) {

    if (oLog.isDebugEnabled())
      oLog.debug("activityListAdd(): aClassName=" + aClassName + " aActivityName=" + aActivityName);

    // Class and activity names stay empty when no class is given.
    StringBuilder realActivityName = new StringBuilder();
    StringBuilder realClassName = new StringBuilder();

    // The activity name is copied only when a class is given. A call with a null class and an
    // activity name therefore queues empty names for both.
    if (aClassName != null) {

      realActivityName.insert(0, aActivityName);
      realClassName.insert(0, aClassName);
    }

    // The primary page is looked up by name on the thread at the moment the activity is queued.
    com.lanritec.belvarex.pub.clipboard.ClipboardPage primaryPage = mTools.getThread().getPage(aPrimaryPageName);
    // With no parameter page supplied, the current activity's parameter page is passed on.
    if (aParameters == null) {
      mTools.getThread().appendActivity(aWhichList, realClassName.toString(), realActivityName.toString(), primaryPage, mTools.getParameterPage());
    }
    else {
      mTools.getThread().appendActivity(aWhichList, realClassName.toString(), realActivityName.toString(), primaryPage, aParameters);
    }
  }

  
  
  
  public final PageEnumeration allNamedPages() {
	    
	    // The list is filled eagerly, so the enumeration reflects the named pages as they were
	    // when this method ran.
	    java.util.LinkedList ll = new java.util.LinkedList();
	    
	    java.util.Set keySet = mTools.getThread().getPageNames();
	    java.util.Iterator i = keySet.iterator();
	    
	    
	    while (i.hasNext())
	    {
	      String pageName = (String)i.next();
	      com.lanritec.belvarex.pub.clipboard.ClipboardPage page = mTools.getThread().getPage(pageName);
	      ll.add(page);
	    }
	    
	    // The requestor page and the node page are added after all named pages, so they always
	    // come last in the enumeration.
	    ll.add(mTools.getThread().getRequestorPage());
	    ll.add(mTools.getThread().getNodePage());

	    
	    return new jPageEnumeration(mTools, ll.iterator());
	  }
  
  
  
  
  
  public final void callCxx(String aLibrary, String aProgram, Page aPage) {
    // External library calls are not supported; the request is only logged.
    oLog.error("jContext.callCxx unsupported: " + aLibrary + " : " + aProgram);
  }

  public final void editRule(Page aRuleInstance) {
    // Falls back to the primary page when no page is passed or the passed page is unbound.
    com.lanritec.belvarex.pub.clipboard.ClipboardPage theRule = null;
    if (aRuleInstance != null)
      theRule = aRuleInstance.getRefPage();
    if (theRule == null)
      theRule = mTools.getPrimaryPage();
    com.lanritec.belvarex.pub.database.RulesetContext rc = null;
    try {
      // On a DatabaseException the error is logged and rc stays null, and setRulesetContext is
      // still called with null. This replaces any ruleset context set earlier.
      rc = mTools.getDatabase().getRulesetContext(theRule);
    } catch (com.lanritec.belvarex.pub.database.DatabaseException ex) {
      oLog.error("Problem creating an \"edit rule\" context: " + ex.getMessage(), ex);
    }
    mTools.setRulesetContext(rc);
  }

  public final ObjectScope getObjectScope() {
    return(new ObjectScope());
  }

  public final Page getRuleBasis(Page aRuleInstance) {
    try {
      com.lanritec.belvarex.pub.database.RulesetContext rc = mTools.getRulesetContext();
      // Needs a ruleset context installed earlier by editRule or haveClass. Without one, an
      // unbound Page is returned.
      if (rc == null) {
        oLog.error("Trying to get a rule basis when not editing a rule.");
        return new Page(mTools, null);
      }
      com.lanritec.belvarex.pub.clipboard.ClipboardPage basisPage = rc.getClosestVersion(aRuleInstance.getRefPage());
      // The closest version is returned only when the context confirms it is a basis of the given
      // rule. Otherwise the result is an unbound Page.
      if (rc.isBasisOf(basisPage, aRuleInstance.getRefPage()))
        return new Page(mTools, basisPage);
      return new Page(mTools, null);
    } catch (com.lanritec.belvarex.pub.database.DatabaseException ex) {
      oLog.error("Problem getting a rule basis: " + ex.getMessage(), ex);
      return new Page(mTools, null);
    }
  }

  public final Page getRuleSample(Page aKeys) {
    try {
      com.lanritec.belvarex.pub.database.RulesetContext rc = mTools.getRulesetContext();
      if (rc == null) {
        oLog.error("Trying to get a rule sample when not editing a rule.");
        return new Page(mTools, null);
      }
      // Opens through the ruleset context instead of the database directly, so the keys are
      // resolved against that context.
      com.lanritec.belvarex.pub.clipboard.ClipboardPage samplePage = rc.open(aKeys.getRefPage());
      return new Page(mTools, samplePage);
    } catch (com.lanritec.belvarex.pub.database.DatabaseException ex) {
      oLog.error("Problem getting a rule sample: " + ex.getMessage(), ex);
      return new Page(mTools, null);
    }
  }

  public final boolean haveClass(String aClassName) {
    // Reuses an installed ruleset context. If there is none, one is built from the primary page
    // and stored, so later getRuleBasis and getRuleSample calls find it.
    com.lanritec.belvarex.pub.database.RulesetContext rc = mTools.getRulesetContext();
    if (rc == null) {
      Page theRule = new Page(mTools, mTools.getPrimaryPage());
      try {
        rc = mTools.getDatabase().getRulesetContext(theRule.getRefPage());
        mTools.setRulesetContext(rc);
      } catch (com.lanritec.belvarex.pub.database.DatabaseException ex) {
        oLog.error("Error retrieving ruleset context", ex);
        // Unlike the other ruleset helpers, a failure to build the context here is rethrown as a
        // runtime exception instead of returning a neutral value.
        throw new com.lanritec.belvarex.pub.PRRuntimeException("Problem creating a \"haveClass\" context: " + ex.getMessage());
      }
    }
    return rc.isClassVisible(aClassName);
  }

  public final void performInputFieldEdit(String aReference) {
    throw new UnsupportedOperationException("jContext.performInputFieldEdit");
  }


  //-----------------------------------------------------------------------------------
  // To specify pages to unlink during batch requestor processing
  // -----------------------------------------------------------------------------------
  public final void removeUserPages(java.util.Vector aKeepPages) {
    mTools.getRequestor().removeAllPages(aKeepPages);
  }



  public final boolean runBatchRequestor(ParameterPage aParameters,
                                         String aActivityProcess,
                                         String aActivityDequeue,
                                         String aUserName,
                                         String aPassword) {
    // We need to parse out activityClass and activityName from aActivityProcess.
    String activityClass, activityName;
    int idx;
    // The split is at the first dot. "Work-Item.Process" gives class "Work-Item" and name
    // "Process", "A.B.C" gives class "A" and name "B.C", and a name with no dot runs in
    // "@baseclass".
    idx = aActivityProcess.indexOf('.');
    if (idx < 0) {
      activityClass = "@baseclass";
      activityName  = aActivityProcess;
    }
    else {
      activityClass = aActivityProcess.substring(0, idx);
      activityName  = aActivityProcess.substring(idx + 1);
    }

    // Null and empty credentials remove the key, so a value left on a reused parameter page is not
    // passed to the batch activity.
    if (aUserName != null && aUserName.length() != 0) {
      aParameters.putString("pzUserName", aUserName);
    }
    else {
      aParameters.remove("pzUserName");
    }
    if (aPassword != null && aPassword.length() != 0) {
      aParameters.putString("pzPassword", aPassword);
    }
    else {
      aParameters.remove("pzPassword");
    }

    // The activity is only queued and the method then returns true, so the result says nothing
    // about whether the batch activity later succeeds.
    mTools.getRequestor().queueBatchActivity(activityClass, activityName, aParameters);
    return(true);
  }




  public final boolean sortPageList(Property aPageList, Property aStringList, String aSortSpecs[][]) {

	    com.lanritec.belvarex.pub.clipboard.ClipboardProperty prop = aPageList.getClipboardProperty();
	    // aPageList must be bound. The string-list property is passed on as returned, which may be
	    // null.
	    if (prop == null)
	      throw new com.lanritec.belvarex.pub.clipboard.InvalidParameterException("aPageList", this.getClass().getName(), "sortPageList(Property, Property, String[][])", "must be bound");
	    return mTools.sortPageList(prop, aStringList.getClipboardProperty(), aSortSpecs);
	  }


  /**
   * Sorts strData in ascending order
   */
  public final void insertionSort(String[][] strData, int nSortPos, String strDataType)
  {
    // Both sort forms call the same engine routine, and the boolean picks the direction.
    mTools.insertionSort(true, strData, nSortPos, strDataType);
  }

  /**
   * Sorts strData in descending order
   */
  public final void insertionSortD(String[][] strData, int nSortPos, String strDataType)
  {
    mTools.insertionSort(false, strData, nSortPos, strDataType);
  }


  public final PageEnumeration uniquePagesFromList(Property aStringList, String aSelectEmbedded) {
    throw new UnsupportedOperationException("jContext.uniquePagesFromList");
  }



  public final boolean validateGeneratedJava(Page aPage) {
    throw new UnsupportedOperationException("Use V3 API checkJavaGeneration instead");
  }

  public final void addStatusInfo(String aMsgDescr) {
    throw new UnsupportedOperationException("jContext.addStatusInfo");
  }

 public final void exceptionReporter(Throwable aException) {
   throw new UnsupportedOperationException("jContext.exceptionReporter");
  }

  //-----------------------------------------------------------------------------------
  // Status log APIs:
  // -----------------------------------------------------------------------------------
  public final String getRunningStatusLog() {
    throw new UnsupportedOperationException("jContext.getRunningStatusLog");
  }

  public final String getMethodStatusLog() {
    throw new UnsupportedOperationException("jContext.getMethodStatusLog");
  }

  public final String getCumulativeStatusLog() {
    throw new UnsupportedOperationException("jContext.getCumulativeStatusLog");
  }

  //-----------------------------------------------------------------------------------
  // Other APIs:
  // -----------------------------------------------------------------------------------

  public final String getMessageText(String aMsgDescr) {
    throw new UnsupportedOperationException("jContext.getMessageText");
  }

  public final void resetReturnStatus(int aStatus) {
	  if (oLog.isDebugEnabled())
	      oLog.debug("resetReturnStatus: " + aStatus);
	// Only the step status is cleared. The status value is used for nothing but the debug message.
	mTools.getStepStatus().clear();
  }

  public final void setReturnStatus(int aStatus, String aMsgDescr) {
    if (oLog.isDebugEnabled())
      oLog.debug("setReturnStatus: " + aStatus + "= " + aMsgDescr);
    com.lanritec.belvarex.pub.context.ProcessingStatus ps = mTools.getStepStatus();
    int v3Status;
    // Codes 1 to 13 and any unlisted code map to 30. Codes -1 to -7 map to 20, and GOOD maps to
    // -1. For example, FAIL_LOCKED (8) becomes 30, WARN_REPEAT (-7) becomes 20, and 42 becomes 30
    // through default.
    switch (aStatus) {
      case FAIL_INTERNALREASON : // 2
      case FAIL_MISSING : // 3
      case FAIL_NOTFOUND : // 4
      case FAIL_DUPLICATE : // 5
      case FAIL_FORMAT : // 6
      case FAIL_DATATYPE : // 7
      case FAIL_LOCKED :  // 8
      case FAIL_CAPABILITY : // 9
      case FAIL_SECURITY :  // 10
      case FAIL_EXPRESSION : // 11
      case FAIL_TIMEOUT : // 12
      case FAIL_RESERVEDNAME : // 13
      case FAIL : // 1
      default :
    	  v3Status = 30;
       break;
      case WARN_INTERNALREASON : // -2
      case WARN_MISSING : // -3
      case WARN_NOTFOUND : // -4
      case WARN_DUPLICATE : // -5
      case WARN_WITHERRORS : // -6
      case WARN_REPEAT : // -7
      case WARN : // -1
    	  v3Status   = 20;
       break;
      case GOOD : // 0
    	  v3Status = -1;
          break;
    }
    String msgName = null;
    String msgParams = null;
    int pos = -1;
    // The description splits at its first tab into a message name and parameters. "Msg\tA\tB"
    // gives name "Msg" and params "A\tB", and "Msg" alone gives params "". A null description
    // throws a NullPointerException at indexOf.
    if((pos = aMsgDescr.indexOf("\t")) > -1){
  		msgName = aMsgDescr.substring(0, pos);
		msgParams = aMsgDescr.substring(pos+1);
	} else if(pos == -1){
		msgName = aMsgDescr;
	    msgParams = "";
	}
    ps.set(v3Status, msgName, msgParams);
    mTools.getStepStatus().set(ps);
  }

  public final void traceReturnStatus(int aStatus, String aMsgDescr) {
    throw new UnsupportedOperationException("jContext.traceReturnStatus");
  }

  // -----------------------------------------------------------------------------------
  // Activity/When/Transition Flow Support:
  // -----------------------------------------------------------------------------------
  // Always allows the activity to run.
  public final boolean activityProlog(String aJavaClassName, boolean aInputMayStart, boolean aAuthenticatedOnly, String aActivityRoles) {
    return(true);
  }

  /**
   * These step and block hooks have empty bodies, so calling them or skipping them changes no
   * state.
   */
  public final void activityEpilog(String aJavaClassName) {
  }

  public final void activityStepProlog(String aJavaClassName, int aStep) {
  }

  public final void activityStepProlog(String aJavaClassName, int aStep, String aStepMethod) {
  }

  public final void activityStepNextIteration(String aJavaClassName, int aStep, int aIndex, boolean aSkipped) {
    throw new UnsupportedOperationException("jContext.activityStepNextIteration");
  }

  public final void activityStepFinishPreconditions(String aJavaClassName, int aStep) {
  }

  public final void activityStepFinishMethod(String aJavaClassName, int aStep) {
  }

  public final void activityStepFinishTransitions(String aJavaClassName, int aStep) {
  }

  public final void activityStepEpilog(String aJavaClassName, int aStep) {
  }

  public final void activityStepExceptionHandler(Throwable aException, String aJavaClassName, int aStep) {
    throw new UnsupportedOperationException("jContext.activityStepExceptionHandler");
  }


  public final void inputEditProlog(String aJavaClassName) {
  }

  public final void inputEditEpilog(String aJavaClassName) {
  }


  public final void modelProlog(String aJavaClassName) {
  }

  public final void modelEpilog(String aJavaClassName) {
  }


  public final void whenBlockProlog(String aJavaClassName) {
  }

  public final void whenBlockEpilog(String aJavaClassName, boolean aValue) {
  }


  public final boolean securitySet(Property aRolesRef, byte aRolesFunction, Property aRuleSetsRef, byte aRuleSetsFunction, String aUserAuthenticated, String aUserId, String aUserName, int aSetFailCount) {
	    if (oLog.isDebugEnabled())
	        oLog.debug("securitySet: aUserAuth=" + aUserAuthenticated + ", aUserId=" + aUserId + ", aUserName=" + aUserName);
    // Only writes a debug line and reports success. None of the role, ruleset or fail-count
    // arguments are applied.
    return(true);
  }

  /**
   * Not supported; always throws an unsupported operation exception.
   */
  public final boolean setRuleSetUpdate(String aRuleSetName, String aRuleSetVersion, String aVersionPassword) {
    throw new UnsupportedOperationException("jContext.setRuleSetUpdate");
  }

  /**
   * Returns the request URI stored on the requestor page.
   */
  public final String getURI() {
    // Read through the thread's requestor, not mTools.getRequestor() as in clearData, and returned
    // exactly as stored on that page.
    return(mTools.getThread().getRequestor().getRequestorPage().getString("pxReqURI"));
  }

  public final String getScheme() {
    throw new UnsupportedOperationException("jContext.getScheme");
  }

  public final String getHost() {
    throw new UnsupportedOperationException("jContext.getHost");
  }

  public final String getPort() {
    throw new UnsupportedOperationException("jContext.getPort");
  }

  public final String getPath() {
    throw new UnsupportedOperationException("jContext.getPath");
  }

  public final String getResource() {
    throw new UnsupportedOperationException("jContext.getResource");
  }

  private boolean CheckActivitySecurity(boolean aInputMayStart, boolean aAuthenticatedOnly, String aActivityRoles)
  {
    throw new UnsupportedOperationException("jContext.CheckActivitySecurity");
  }

  private int CheckStatus(int aStatus)
  {
    throw new UnsupportedOperationException("jContext.CheckStatus");
  }


  final void UnwindStacked() {
    throw new UnsupportedOperationException("jContext.UnwindStacked");
  }

  
  private static class jInterruptFlow extends ZeusError {

static  final long serialVersionUID = 1605070119251920000L;

    jInterruptFlow () {
      super(2, "jContext-jInterruptFlow");
      throw new UnsupportedOperationException("jContext.jInterruptFlow()");
    }
  }
  
  /**
   * Wraps a raw iterator of clipboard pages and creates each Page wrapper only when it is
   * requested.
   */
  public static class jPageEnumeration extends PageEnumeration {
	    Iterator mIter;
	    PublicAPI mTools;
	    
	    jPageEnumeration(PegaAPI aTools, Iterator aIter){
	      mIter = aIter;
	      mTools = aTools;
	    }
	    
	    
	    public boolean hasNext(){
	      return mIter.hasNext();
	    }
	    
	    public Page nextPage(){
	      // Returns null once the iterator is exhausted instead of throwing, so a loop can test
	      // hasNext or check for null.
	      if(!mIter.hasNext()){
	        return null;
	      }
	      return new Page(mTools, (com.lanritec.belvarex.pub.clipboard.ClipboardPage)mIter.next());
	    }
	  }

  /**
   * As a non-static inner class, each ParameterPage needs an enclosing Activity instance to be
   * constructed. Its methods map the activity-style names onto the base page's define, getString
   * and putString.
   */
  public final class ParameterPage extends com.lanritec.belvarex.pub.runtime.ParameterPage {
    public final void defineByReference(String aName, String aReference) {
      throw new UnsupportedOperationException("Activity.ParameterPage.defineByReference");
    }

    public final void defineByValue(String aName, String aValue) {
      define(aName, aValue);
    }

    public final String getValue(String aName) {
      return(getString(aName));
    }

    public final void setValue(String aName, String aValue) {
      putString(aName, aValue);
    }
  }

}
