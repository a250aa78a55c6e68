/*
 * Thread-level execution context that binds one requestor to this thread's per-subsystem states
 * (data, exec, generation, monitor, deploy) and exposes most settings by forwarding to those
 * states. configureThread must run before anything else: it stores the requestor and the IPRThread
 * object, runs the shared base setup, builds the message evaluator and subsystem states, then
 * finishes base configuration. The lock methods pair every hold on the thread lock with one
 * requestor read lock and report acquisitions and releases to PRLockRegistryContainer. The class
 * also tracks "only once" names in two sets, creates helpers and reusable parse/format buffers
 * lazily, and derives locale, time zone and currency from clipboard pages with fallbacks.
 */
package com.lanritec.belvarex.session.internal.mgmt;

import org.apache.commons.lang.StringUtils;
import com.lanritec.ibm.icu.util.Currency;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.PRDataThreadState;
import com.lanritec.belvarex.data.external.clipboard.ChangedPropertyLists;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.deploy.external.PRDeployThreadState;
import com.lanritec.belvarex.exec.external.PRExecProvider;
import com.lanritec.belvarex.exec.external.PRExecThreadState;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.basic.UserSpecializations;
import com.lanritec.belvarex.exec.external.declare.infengine.DeclarativeContext;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageConstantsAPI;
import com.lanritec.belvarex.exec.external.gateway.PRGatewayPagesInfo;
import com.lanritec.belvarex.exec.external.util.BasicLocale;
import com.lanritec.belvarex.generation.external.PRGenThreadState;
import com.lanritec.belvarex.monitor.external.PRMonThreadState;
import com.lanritec.belvarex.priv.InfEngUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime;
import com.lanritec.belvarex.priv.runtime.IPackageRuntime;
import com.lanritec.belvarex.priv.runtime.IUIEngine;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.context.PRQueueManager;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.pal.PAL;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.PRNumberFormat;
import com.lanritec.belvarex.pub.util.PerThreadCache;
import com.lanritec.belvarex.pub.util.Random;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.PRLockRegistryContainer;
import com.lanritec.belvarex.session.external.engineinterface.service.IRequestProcessor;
import com.lanritec.belvarex.session.external.mgmt.DataPageMetaData;
import com.lanritec.belvarex.session.external.mgmt.IMessageEvaluator;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.IPRThreadForModules;
import com.lanritec.belvarex.session.external.mgmt.QueueProcessorMessageManager;
import com.lanritec.belvarex.session.external.mgmt.RequestorLockInfo;
import com.lanritec.belvarex.session.internal.async.agent.QueueManagerImpl;
import com.lanritec.belvarex.session.internal.engineinterface.service.RequestProcessorImpl;
import com.lanritec.belvarex.session.internal.mgmt.base.MultiThreadHelper;
import com.lanritec.belvarex.session.internal.mgmt.base.ThreadImpl;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.web.session.requestor.CommandType;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * mThisBase ends up pointing at this object, while mThisImpl is the IPRThread handed to
 * configureThread; the code casts mThisImpl to PRThread, IPRThread, PRThreadImpl and
 * IPRThreadForModules, so that object has to implement all of them.
 */
public final class PRThreadBase extends ThreadImpl {

  // Module version
  private static final String VERSION = ModuleVersion.register("$Id: PRThreadBase.java 179421 2016-03-02 09:40:02Z builder $");

  private static final LogHelper oLog = new LogHelper(PRThreadImpl.class);
  /**
   * The logger is named after the tag class rather than this class, so enabling debug for that
   * logger category turns on the checkOnlyOnce trace messages, each of which carries a stack
   * trace.
   */
  private static final LogHelper oOnlyOnceLog = new LogHelper("com.lanritec.belvarex.jsptags.OnlyOnceTag");

  /**
   * Read once when the class loads, so getLocaleName does not see later changes to the JVM default
   * locale; the value has the Locale.toString form, for example "en_US".
   */
  private static final String gServerDefaultLocaleName = Locale.getDefault().toString();

  // Controls possible pega conclusions page association with thread
  private boolean mDisableConclusionLookup;

  /**
   * Package-private, so instances are created inside this package, and they are not usable until
   * configureThread has run.
   */
  PRThreadBase() {

    // Call initNewInstance to set all fields not directly inited above.
    initNewInstance();

    mThisBase = this;
  }

  /**
   * Same as the five-argument form with aSkipAuth set to false, so authentication is not skipped.
   */
  final void configureThread(
    IPRRequestor aRequestor
    , IPRThread aThreadImpl
    , String aName
    , Map aContext) {
    configureThread(aRequestor, aThreadImpl, aName, aContext, false);
  }

  final void configureThread(
    IPRRequestor aRequestor
    , IPRThread aThreadImpl
    , String aName
    , Map aContext
    , boolean aSkipAuth) {

    // Set first because each subsystem constructor below receives mThisImpl; if this assignment
    // came later, those constructors would be given whatever value the field held before.
    mThisImpl = aThreadImpl;
    mRequestor = aRequestor;

    // Do all the shared configure work in ThreadImpl
    super.configure();

    // Create its corresponding MessageEvaluators
    mMessageEvaluator = PREngineProvider.getSession().ctorMessageEvaluator((PRThread) mThisImpl);

    // Create its corresponding sub-system state
    mDBThreadState = (PRDataThreadState) PREngineProvider.getData().ctorPRThreadState((IPRThread) mThisImpl);
    mExecThreadState = (PRExecThreadState) PREngineProvider.getExec().ctorPRThreadState((IPRThread) mThisImpl);
    mGenThreadState = (PRGenThreadState) PREngineProvider.getGen().ctorPRThreadState((IPRThread) mThisImpl);
    mMonThreadState = (PRMonThreadState) PREngineProvider.getMon().ctorPRThreadState((IPRThread) mThisImpl);
    mDeployThreadState = (PRDeployThreadState) PREngineProvider.getDeploy().ctorPRThreadState((IPRThread) mThisImpl);
    // Fetched from the data provider rather than built from mThisImpl like the states above.
    mGWThreadPages = PREngineProvider.getData().getGWPagesInfo();

    // Finish the thread configuration in ThreadImpl now that the sub-system state exists.
    super.configureThreadImpl(aRequestor, aName, aContext, aSkipAuth);

  }

  //
  // ---- Public Stuff -----------------------------------
  //
  //
  //

  public final void addTraceElement(String aString) {
    // Both overloads pass straight to the requestor and dereference mRequestor without a check, so
    // they need configureThread to have run.
    mRequestor.addTraceElement(aString);
  }

  public void addTraceElement(PRStackFrame aFrame) {
    mRequestor.addTraceElement(aFrame);
  }

  public final Database getDatabase() {
    return mDatabase;
  }

  public final ClipboardPage getNodePage() {

    return mNodePage;
  }

  public final IPRRequestor getRequestor() {

    return mRequestor;
  }

  public final ClipboardPage getRequestorPage() {

    return mRequestorPage;
  }

  public final ClipboardPage getThreadPage() {

    return mThreadPage;
  }

  public final ClipboardPage getPrimaryPage() {
    // Null when no executable is attached; otherwise the executable decides which page is primary.
    if (mExecutable == null) {
      return null;
    }
    return mExecutable.getPrimaryPage();
  }

  public final ChangedPropertyLists getChangeLists() {
    return getDBThreadState().getChangeLists();
  }

  public final Map getStepChangeList() {
    // Reads slot 1 of the data state's change lists; getStepChangeListForUpdate uses the same slot
    // through getForUpdate.
    return getDBThreadState().getChangeLists().get(1);
  }

  public final Map getStepChangeListForUpdate() {
    return getDBThreadState().getChangeLists().getForUpdate(1);
  }

  @Override
  public DataPageMetaData getDPMetaData(String aDPIName) {
    return super.getDPMetaData(aDPIName);
  }

  public final String getCircumstanceValue(String aCircumstanceProp) {
    return getDBThreadState().getCircumstanceValue(aCircumstanceProp);
  }

  public final ClipboardProperty getCircumstanceProperty(String aCircumstanceProp) {
    return getDBThreadState().getCircumstanceProperty(aCircumstanceProp);
  }

  public final DateTimeUtils getDateTimeUtils() {
    // Both utilities come from the exec provider rather than from this thread's state objects.
    return PREngineProvider.getExec().getDateTimeUtils();
  }

  public final Random getSystemRandom() {

    return PREngineProvider.getExec().getRandom();
  }

  @Override
  public final EngineDictionary.I getDictionary() {

    // Unlike getPAL, this getter tolerates a missing requestor and returns null.
    if (mRequestor == null) {
      return null;
    }

    return mRequestor.getDictionary();
  }

  /**
   * Retrieve the pega Access Logger (PAL) for the current request.
   */
  public final PAL getPAL() {

    return mRequestor.getPAL();
  }

  public final InfEngUtils getInfEngUtils() {
    // Created on the first call and cached for the life of this object; there is no
    // synchronization, so two Java threads calling at once could each create one.
    if (mInfEngUtils == null) {
      mInfEngUtils = PREngineProvider.getExec().ctorInfEngUtils((PRThread) mThisImpl);
    }
    return (mInfEngUtils);
  }

  /**
   * Every aType value takes the same branch. The security snapshot's pxUseLocale is tried first,
   * then the raw pxReqLocale on the requestor page, then the server default. With no requestor
   * page, neither page is read and the server default wins. Example: snapshot empty and
   * pxReqLocale "fr_FR " gives "fr_FR".
   */
  public final String getLocaleName(int aType) {
    String useLocale = "";
    if (mRequestorPage != null) {
      switch (aType) {
        case 0:
        default:
          if (useLocale.length() == 0) // Prefer the locale from the security snapshot
            useLocale = mThreadPage.getPage("pxSecuritySnapshot").getString(".pxUseLocale");
          if (useLocale.length() == 0) // Fall back to the requestor locale
            useLocale = ((ClipboardPageAPI) mRequestorPage).getRawString("pxReqLocale", false);
          break;
      }
    }

    if (useLocale.length() == 0) {
      useLocale = gServerDefaultLocaleName;
    }

    // Trimming comes after the emptiness checks, so a value made only of spaces is chosen and
    // comes back as an empty string rather than falling through to the next source.
    return useLocale.trim();
  }

  public final String getTimeZoneName() {
    String useTimeZone = "";
    // A pyDisableTimezoneConversion of "true" in any letter case forces "GMT" ahead of every other
    // setting. Otherwise the order is pyUseTimeZone, pxDefaultTimeZone, pxReqTimeZone, then the
    // PerThreadCache default.
    if (mRequestorPage != null && "true".equalsIgnoreCase(mRequestorPage.getStringIfPresent("pyDisableTimezoneConversion"))) {
      useTimeZone = "GMT";
      return useTimeZone;
    }
    if (mRequestorPage != null) {
      useTimeZone = ((ClipboardPageAPI) mRequestorPage).getRawString("pyUseTimeZone", false);
      if (useTimeZone.length() == 0) {
        useTimeZone = ((ClipboardPageAPI) mRequestorPage).getRawString("pxDefaultTimeZone", false);
      }
      if (useTimeZone.length() == 0) {
        useTimeZone = ((ClipboardPageAPI) mRequestorPage).getRawString("pxReqTimeZone", false);
      }
    }

    if (useTimeZone.length() == 0) {
      useTimeZone = PerThreadCache.getDefaultTimeZone();
    }

    return useTimeZone.trim();
  }

  /**
   * Returns base currency name for current user/session/thread.
   */
  public final String getCurrencyName() {
    String useCurrency = "";
    if (mRequestorPage != null) {
      // Without a requestor page, or with an empty pyBaseCurrency, the code of the currency from
      // PRNumberFormat.getCurrency(null, null) is used.
      useCurrency = mRequestorPage.getString("pyBaseCurrency");
    }

    if (useCurrency.length() == 0) {
      Currency theCurrency = PRNumberFormat.getCurrency(null, null);
      useCurrency = theCurrency.getCurrencyCode();
    }
    return useCurrency.trim();
  }

  public final DeclarativeContext getDeclarativeContext() {
    return getExecThreadState().getDeclarativeContext();
  }

  public final boolean getDisableAutoChaining() {
    return getExecThreadState().getDisableAutoChaining();
  }

  /**
   * Queries if associations of parent pages with property conclusions are disabled.
   *
   *  @return true if disabled
   */
  public boolean getDisablePageAssoc(){
    // Default false; unlike the neighbouring flags this one lives on this object, not on a
    // subsystem state.
    return mDisableConclusionLookup;
  }

  /**
   * Sets whether page association lookup is disabled.
   * @param aSetting boolean flag indicating that the lookup should not take place
   */
  public void setDisablePageAssoc(boolean aSetting){
    mDisableConclusionLookup = aSetting;
  }

  public final void setDisableAutoChaining(boolean aValue) {
    getExecThreadState().setDisableAutoChaining(aValue);
  }

  public final boolean getUserDisabledAutoChaining() {
    return getExecThreadState().getUserDisabledAutoChaining();
  }

  public final void setUserDisabledAutoChaining(boolean aValue) {
    getExecThreadState().setUserDisabledAutoChaining(aValue);
  }

  public final boolean getInferenceEngineEnabled() {
    return getExecThreadState().getInferenceEngineEnabled();
  }

  public final void setInferenceEngineEnabled(boolean aValue) {
    getExecThreadState().setInferenceEngineEnabled(aValue);
  }

  public final boolean setInferenceEngineActive(boolean aValue) {
    // Unlike its neighbours, this goes through the exec provider's inference engine rather than
    // the thread state, and returns that engine's result.
    return PREngineProvider.getExec().getInferenceEngine().setActive((PRThread) mThisImpl, aValue);
  }

  public final boolean setInferenceEngineLoad(boolean aValue) {
    return getExecThreadState().setInferenceEngineLoad(aValue);
  }

  public final boolean getInferenceEngineLoad() {
    return getExecThreadState().getInferenceEngineLoad();
  }

  public final boolean getChangeTrackingEnabled() {
    // The only getter here that tolerates a missing exec state, such as before configureThread, by
    // answering false.
    PRExecThreadState prExecThreadState = getExecThreadState();
    if (prExecThreadState == null) {
      return false;
    }
    return prExecThreadState.getChangeTrackingEnabled();
  }

  public final void setChangeTrackingEnabled(boolean aValue) {
    getExecThreadState().setChangeTrackingEnabled(aValue);
  }

  public final boolean getJavaPageObjectGenerationEnabled() {
    return getExecThreadState().getJavaPageObjectGenerationEnabled();
  }

  public final boolean setJavaPageObjectGenerationEnabled(boolean aValue) {
    return getExecThreadState().setJavaPageObjectGenerationEnabled(aValue);
  }

  public final boolean getReadDeclareRulesEnabled() {
    return getExecThreadState().getReadDeclareRulesEnabled();
  }

  public final boolean getPropertyInfoLookupEnabled() {
    return getDBThreadState().getPropertyInfoLookupEnabled();
  }

  public final void setPropertyInfoLookupEnabled(boolean aValue) {
    getDBThreadState().setPropertyInfoLookupEnabled(aValue);
  }

  public final void setReadDeclareRulesEnabled(boolean aValue) {
    getExecThreadState().setReadDeclareRulesEnabled(aValue);
  }

  public UserSpecializations getSpecializations(String aClientDeviceId, String aLocale) throws InvalidLocaleException {
    return mRequestor.getSpecializations(aClientDeviceId, aLocale);
  }

  /**
   * Updates the requestor, then the authorization, then records a THREAD_SPECIALIZATION command
   * carrying the device ID and locale string. A specializations value without a device or locale
   * fails at the command step after the first two updates have already been applied.
   */
  public final void setSpecializations(UserSpecializations specializations) {
    mRequestor.setSpecializations(specializations);
    mAuthorization.updateSpecializations(specializations);
    new SpecializationsCommandBuilder().addCommand(mRequestor, CommandType.THREAD_SPECIALIZATION, specializations.getDevice().getDeviceID(),
      specializations.getLocale().getLocaleString());
  }

  public final UserSpecializations getSpecializations() {
    return mRequestor.getSpecializations();
  }

  /**
   * aID is not used. Building the locale from aName can throw InvalidLocaleException before
   * anything changes; on success the current device and tenant are kept and only the locale is
   * replaced.
   */
  public final void setLocaleName(int aID, String aName) throws InvalidLocaleException {
    PRExecProvider e = PREngineProvider.getExec();
    BasicLocale locale = e.ctorBasicLocale(aName);
    UserSpecializations specializations = e.createUserSpecializations(locale, getSpecializations().getDevice(), getSpecializations().getTenantIdentifier());
    setSpecializations(specializations);
  }

  public boolean blockShowMeInsert(boolean aIsBlocked) {
    // Each blockShowMe call forwards the flag to the generation state and returns that state's
    // answer; the isShowMe getters read the same four flags back.
    return getGenThreadState().blockShowMeInsert(aIsBlocked);
  }

  public boolean blockShowMeProperty(boolean aIsBlocked) {
    return getGenThreadState().blockShowMeProperty(aIsBlocked);
  }

  public boolean blockShowMeDeclarative(boolean aIsBlocked) {
    return getGenThreadState().blockShowMeDeclarative(aIsBlocked);
  }

  public boolean blockShowMeFieldValue(boolean aIsBlocked) {
    return getGenThreadState().blockShowMeFieldValue(aIsBlocked);
  }

  public boolean isShowMeInsertBlocked() {
    return getGenThreadState().isShowMeInsertBlocked();
  }

  public boolean isShowMePropertyBlocked() {
    return getGenThreadState().isShowMePropertyBlocked();
  }

  public boolean isShowMeDeclarativeBlocked() {
    return getGenThreadState().isShowMeDeclarativeBlocked();
  }

  public boolean isShowMeFieldValueBlocked() {
    return getGenThreadState().isShowMeFieldValueBlocked();
  }

  public void setRuleResolutionDateOverride(Date aDateOverride) {
    // The override is stored under the data state's rule date override, which getRuleDateOverride
    // reads back.
    getDBThreadState().setRuleDateOverride(aDateOverride);
  }

  public Date getRuleDateOverride() {
    return getDBThreadState().getRuleDateOverride();
  }

  public boolean getStaticAssembly() {
    return getGenThreadState().getStaticAssembly();
  }

  public void setStaticAssembly(boolean isStaticAssembly) {
    getGenThreadState().setStaticAssembly(isStaticAssembly);
  }

  public final void resetRuleImpl() {
    getGenThreadState().resetRuleImpl();
  }

  /**
   * Two overloads store into the generation state's rule implementation cache, keyed either by a
   * StringMap or by a reusable string key; getRuleImpl looks up by string key.
   */
  public final void saveRuleImpl(StringMap aKeys, Object aImpl) {
    getGenThreadState().saveRuleImpl(aKeys, aImpl);
  }

  public final void saveRuleImpl(String reusableKey, Object aImpl) {
    getGenThreadState().saveRuleImpl(reusableKey, aImpl);
  }

  public final Object getRuleImpl(String aFUAKey) {
    return getGenThreadState().getRuleImpl(aFUAKey);
  }

  public final void saveRuleImplInUseState(Integer genJavaHash, Boolean bInUse) {
    getGenThreadState().saveRuleImplInUseState(genJavaHash, bInUse);
  }

  public final boolean getRuleImplInUseState(Integer genJavaHash) {
    return getGenThreadState().getRuleImplInUseState(genJavaHash);
  }

  public final IMessageEvaluator getMessageEvaluator() {
    // Created in configureThread, so null before that call.
    return mMessageEvaluator;
  }

  public final PRQueueManager getQueueManager() throws DatabaseException {
    // Created on first use and reused afterwards; if construction throws, the field stays null and
    // the next call tries again.
    if (mQueueManager == null) {
      mQueueManager = new QueueManagerImpl((IPRThread) mThisImpl);
    }
    return mQueueManager;
  }

  public final IRequestProcessor getRequestProcessor() {
    // Lazily created once per thread object, with no synchronization.
    if (mRequestProcessor == null) {
      mRequestProcessor = new RequestProcessorImpl((PRThread) mThisImpl);
    }
    return mRequestProcessor;
  }

  public final String getEncodedUserId() {
    // Returns an empty string instead of null when the authorization has no personal ruleset hash.
    return mAuthorization.getPersonalRuleSetHash() != null ? mAuthorization.getPersonalRuleSetHash() : "";
  }

  public final String getEncodedRuleSetList() {
    return mAuthorization.getEncodedRuleSetList();
  }

  public final RulesetList getRulesetList() {
    return mAuthorization.getRuleSets();
  }

  public void setShrinkJavaScriptEnabled(boolean aShrinkJavaScriptEnabled) {
    getExecThreadState().setShrinkJavaScriptEnabled(aShrinkJavaScriptEnabled);
  }

  public boolean isShrinkJavaScriptEnabled() {
    return getExecThreadState().isShrinkJavaScriptEnabled();
  }

  /**
   * Sets whether relative paths are enforced in static tags.
   *
   * @param aEnforceRelativePathInStaticTag
   *            boolean indicating whether relative paths are enforced
   */
  public void setEnforceRelativePathInStaticTag(boolean aEnforceRelativePathInStaticTag) {
    // This pair reads the field directly instead of calling getExecThreadState; both refer to the
    // same object.
    mExecThreadState.setEnforceRelativePathInStaticTag(aEnforceRelativePathInStaticTag);
  }

  public boolean getEnforceRelativePathInStaticTag() {
    return mExecThreadState.getEnforceRelativePathInStaticTag();
  }

  public PRDataThreadState getDBThreadState() {
    // The five state getters return the objects built in configureThread, so they are null before
    // it runs.
    return mDBThreadState;
  }

  public PRGenThreadState getGenThreadState() {
    return mGenThreadState;
  }

  public PRExecThreadState getExecThreadState() {
    return mExecThreadState;
  }

  public PRMonThreadState getMonThreadState() {
    return mMonThreadState;
  }

  public PRDeployThreadState getDeployThreadState() {
    return mDeployThreadState;
  }

  public IAutoStreamRuntime getAutoStreamRuntimeContext() {
    return mAutoStreamRuntime;
  }

  public void setAutoStreamRuntimeContext(IAutoStreamRuntime aContext) {
    this.mAutoStreamRuntime = aContext;
  }

  public IPackageRuntime getPackageRuntimeContext() {
    return mPackageRuntime;
  }

  public void setPackageRuntimeContext(IPackageRuntime aContext) {
    this.mPackageRuntime = aContext;
  }

  public PRGatewayPagesInfo getGatewayPagesInfo() {
    return mGWThreadPages;
  }

  public boolean isTrackingActivatedPages() {
    // Kept only as a flag on this object; nothing in this class acts on it.
    return mTrackActivatedPagesDuringPassivation;
  }

  public void setTrackActivatedPages(boolean aTrackActivatePages) {
    this.mTrackActivatedPagesDuringPassivation = aTrackActivatePages;
  }

  public ParsePosition getInitializedParsePosition() {
    // A single ParsePosition is reused: later calls reset its index to 0 and its error index to
    // -1, the values a new one starts with, so a caller must be done with it before anyone calls
    // again on this thread object.
    if (mParsePosition == null) {
      mParsePosition = new ParsePosition(0);
      return mParsePosition;
    }
    mParsePosition.setIndex(0);
    mParsePosition.setErrorIndex(-1);
    return mParsePosition;
  }

  public FieldPosition getInitializedFieldPosition() {
    // Reuse keeps the field ID 0 from creation and resets only the begin and end indexes to 0.
    if (mFieldPosition == null) {
      mFieldPosition = new FieldPosition(0);
      return mFieldPosition;
    }
    mFieldPosition.setBeginIndex(0);
    mFieldPosition.setEndIndex(0);
    return mFieldPosition;
  }

  public char[] getInitializedCharBuffer(int maxSize) {
    // maxSize matters only on the first call; later calls return the existing array unchanged and
    // uncleared. Example: a first call with 64 and a second with 128 both return a 64-char buffer.
    if (mCharBuffer == null) {
      mCharBuffer = new char[maxSize];
      return mCharBuffer;
    }
    return mCharBuffer;
  }

  public char[] getInitializedStringPoolSetCharBuffer(int maxSize) {
    // Works like getInitializedCharBuffer but keeps its own separate array, so the two buffers
    // never alias.
    if (mStringPoolSetCharBuffer == null) {
      mStringPoolSetCharBuffer = new char[maxSize];
      return mStringPoolSetCharBuffer;
    }
    return mStringPoolSetCharBuffer;
  }

  public final boolean getDisableAutoPopulate() {
    // The data page and auto-populate flags are all stored on the exec thread state; this class
    // only forwards them.
    return getExecThreadState().getDisableAutoPopulate();
  }

  public final void setDisableAutoPopulate(boolean aValue) {
    getExecThreadState().setDisableAutoPopulate(aValue);
  }

  public final boolean getDisableDataPageLoading() {
    return getExecThreadState().getDisableDataPageLoading();
  }

  public final void setDisableDataPageLoading(boolean aValue) {
    getExecThreadState().setDisableDataPageLoading(aValue);
  }

  public boolean getDisableDataPageReLoading() {
    return getExecThreadState().getDisableDataPageReLoading();
  }

  public void setDisableDataPageReLoading(boolean aValue) {
    getExecThreadState().setDisableDataPageReLoading(aValue);
  }

  //
  // ---- LOCK STUFF ------------------------------------
  //
  /**
   * Returns boolean indicating whether lock is held by current thread.
   */
  public final boolean isHeldByCurrentThread() {
    // Without a lock object, every lock query answers "not held", no owner, zero holds and no
    // queue.
    if (mLock != null) {
      return mLock.isHeldByCurrentThread();
    } else {
      return false;
    }
  }

  /**
   * Returns the Java thread that owns the lock, or null if there is none.
   */
  public final Thread getLockOwner() {
    if (mLock != null) {
      return mLock.getOwner();
    } else {
      return null;
    }
  }

  /**
   * Acquires the lock.
   *
   */
  public final void lockAcquire() throws InterruptedException {

    // Do not double obtain the requestor lock.
    if (isCurrentJavaThreadHoldRequestorLock()) {
      // Returning here takes neither the requestor read lock nor the thread lock and adds no hold,
      // so the caller does not add a hold by calling again while it owns the requestor lock.
      return;
    }

    // With no lock object nothing is acquired and no error is raised.
    if (mLock != null) {

      // When lock attempts are disabled the method returns without locking; being void, it gives
      // the caller no sign of this.
      if (!mLockAttempt) {
        return;
      }

      // Obtain the requestor lock.
      mRequestor.readLockAcquire();

      // Now lock the thread.
      mLock.lock();

      // Boundary case where PRThreadImpl is cleared while it is being locked.
      if (mLockAttempt && !StringUtils.isBlank(mName)) {
        if (MultiThreadHelper.mtLog.isWarnEnabled()) {
          MultiThreadHelper.mtLog.warn("Acquired lock on PThread, " + getName(),
            MultiThreadHelper.gPrintStackTrace ? new Exception() : null);
        }

        // On the first hold only, the pending-interrupt flag and the calling Java thread's
        // interrupt status are cleared, so an interrupt() aimed at an earlier owner does not carry
        // over; nested acquisitions keep both.
        long numHeld = mLock.getHoldCount();
        if (numHeld == 1) {
          mInterrupted = false;
          Thread.interrupted();
        }
        // Recording the owner lets interrupt() reach this Java thread and getJavaThread report it
        // until the last hold is released.
        mJavaThread = Thread.currentThread();
        PRLockRegistryContainer.acquireLock(mThisImpl);
      } else { // if PRThreadImpl is cleared release the lock we have obtained
        // and do not add to read lock stack
        mLock.unlock();
        // Undoes both locks in reverse order of acquisition; the requestor is checked for null
        // here because clearing may have removed it.
        if (mRequestor != null) {
          mRequestor.readLockRelease();

        }
      }
    }
  }

  /**
   * Attempts to acquire the lock in the given time.
   *
   * @param aMsecs
   *            the timeout period in milliseconds.
   *
   * @return boolean indicating whether or not the lock was acquired.
   *
   */
  public final boolean lockAttempt(long aMsecs) throws InterruptedException {

    // Never double obtain, just return true.
    if (isCurrentJavaThreadHoldRequestorLock()) {
      return true;
    }

    // When a lock object exists, this returns false without trying if lock attempts are disabled.
    if (mLock != null) {

      if (!mLockAttempt) {
        return false;
      }

      // The thread lock is only tried once the requestor lock is obtained.
      if (mRequestor.readLockAttempt(aMsecs)) {
        // aMsecs is applied separately to the requestor read lock and to the thread lock, so the
        // worst-case wait is about twice the value: 500 can block for roughly 1000 ms.
        boolean gotLock = mLock.tryLock(aMsecs, TimeUnit.MILLISECONDS);

        // Boundary case where PRThreadImpl is cleared while it is being locked.
        if (mLockAttempt && !StringUtils.isBlank(mName)) {
          if (gotLock) {
            mJavaThread = Thread.currentThread();

            if (MultiThreadHelper.mtLog.isWarnEnabled()) {
              MultiThreadHelper.mtLog.warn("Acquired lock on PThread, " + getName(),
                MultiThreadHelper.gPrintStackTrace ? new Exception() : null);
            }
            long numHeld = mLock.getHoldCount();
            if (numHeld == 1) {
              mInterrupted = false;
              Thread.interrupted();
            }
            PRLockRegistryContainer.acquireLock(mThisImpl);
          } else {
            // The thread lock timed out, so the requestor read lock taken just before is given
            // back to keep the two counts matched.
            getRequestor().readLockRelease();
          }
          return gotLock;
        } else {
          // The thread was cleared meanwhile; release the thread lock if we got it.
          if (gotLock) {
            // The thread was cleared meanwhile, so even a successful tryLock is undone and the
            // method ends by returning false.
            mLock.unlock();
          }
          if (mRequestor != null) {
            // Release the requestor lock we did obtain.
            mRequestor.readLockRelease();
          }
        }
      }
    }
    return false;
  }

  /**
   * Backs out a claim if it was successful.
   */
  public final void lockBackout() {
    // Unlike lockRelease, this does not check whether the requestor is destroyed, does not notify
    // PRLockRegistryContainer, and clears mJavaThread even when further holds remain.
    if (mLock != null) {
      long numHeld = mLock.getHoldCount();
      if (numHeld > 0) {
        mLock.unlock();
        if (MultiThreadHelper.mtLog.isWarnEnabled()) {
          MultiThreadHelper.mtLog.warn("Released lock on PThread, " + getName(),
            MultiThreadHelper.gPrintStackTrace ? new Exception() : null);
        }

        // Now always remove one from the requestor no matter what.
        IPRRequestor prRequestor = ((IPRThread) mThisImpl).getRequestor();
        // The requestor is looked up through mThisImpl rather than the mRequestor field.
        if (prRequestor != null) {
          prRequestor.readLockRelease();
        }

        mJavaThread = null;
      }
    }
  }

  /**
   * Whenever the calling Java Thread is holding the lock of some other PRThread it is added to the current PRThread's
   * lock list through its executable.
   *
   * @param prThread the thread whose lock is held
   */
  public final void holdLockOfOtherThread(IPRThread prThread) {
    // The other thread is recorded on this thread's executable; without an executable only an
    // error is logged and nothing is recorded.
    if (MultiThreadHelper.mtLog.isWarnEnabled()) {
      MultiThreadHelper.mtLog.warn("Current Thread has acquired lock on, " + prThread.getName()
        + ". Hence adding to lock list");
    }
    if (mExecutable != null) {
      mExecutable.holdLockOfOtherThread(prThread);
    } else {
      MultiThreadHelper.mtLog.error("Trying to acquire a lock whose executable is null");
    }
  }

  /**
   * Returns the number of times the current thread holds this lock.
   */
  public final int lockGetHoldCount() {
    if (mLock != null) {
      return mLock.getHoldCount();
    } else {
      return 0;
    }
  }

  /**
   * Returns boolean indicating whether someone holds lock.
   */
  public boolean lockIsHeld() {
    if (mLock != null) {
      return mLock.isLocked();
    } else {
      return false;
    }
  }

  /**
   * Releases the lock.
   *
   */
  public final void lockRelease() {
    // Releases one hold per call, together with one requestor read lock unless the requestor is
    // destroyed. mJavaThread is cleared only when the count read before unlocking was 1: with two
    // holds, one call leaves one hold and keeps the owner.
    if (mLock != null) {
      long numHeld = mLock.getHoldCount();
      if (numHeld > 0) {
        // Release the thread lock.
        mLock.unlock();
        if (MultiThreadHelper.mtLog.isWarnEnabled()) {
          MultiThreadHelper.mtLog.warn("Released a lock on PThread, " + getName(),
            MultiThreadHelper.gPrintStackTrace ? new Exception() : null);
        }

        // Release one requestor lock, unless the requestor is gone.
        IPRRequestor prRequestor = ((IPRThread) mThisImpl).getRequestor();
        if (prRequestor != null && !prRequestor.isDestroyed()) {
          prRequestor.readLockRelease();
        }

        if (numHeld == 1) {
          mJavaThread = null;
        }
        PRLockRegistryContainer.releaseLock(mThisImpl);
      }
    }
  }

  /**
   * Releases every hold the current thread has on the lock, along with the matching requestor locks.
   */
  public final void lockReleaseAll() {
    // Repeats the single release once per hold: with a count of 3 there are three unlocks, three
    // requestor read-lock releases and three registry releases, then the owner is cleared. It uses
    // the mRequestor field, not the requestor reached through mThisImpl.
    if (mLock != null) {
      int numHeld = mLock.getHoldCount();
      if (numHeld > 0) {
        for (int idx = numHeld; idx > 0; idx--) {
          // Release the thread lock.
          mLock.unlock();
          if (MultiThreadHelper.mtLog.isWarnEnabled()) {
            MultiThreadHelper.mtLog.warn("Released lock on PThread, " + getName(),
              MultiThreadHelper.gPrintStackTrace ? new Exception() : null);
          }

          // Release one requestor lock, unless the requestor is gone.
          IPRRequestor prRequestor = mRequestor;
          if (prRequestor != null && !prRequestor.isDestroyed()) {
            prRequestor.readLockRelease();
          }

          PRLockRegistryContainer.releaseLock(mThisImpl);
        }
        mJavaThread = null;
      }
    }
  }

  /**
   * Returns boolean indicating whether there are queue threads.
   */
  public final boolean hasQueuedThreads() {
    if (mLock != null) {
      return mLock.hasQueuedThreads();
    } else {
      return false;
    }
  }

  //
  // ------- OnlyOnce Stuff ---------------------------------
  //

  /**
   * Checks if 'aOnlyOnceName' has been encountered before, either among the initial names passed from the client or
   * among names recorded on this thread; "pzSetAll" counts as every name. A name not yet encountered is recorded.
   *
   * @return whether or not this onlyOnceName has already been encountered
   */
  boolean checkOnlyOnce(String aOnlyOnceName) {
    // Checks run in a fixed order: client-supplied names first (exact match, then pzSetAll), then
    // this thread's own set. The client set is only read here, never added to. Example: check "A"
    // gives false and records it; checking "A" again gives true until clearOnlyOnce.
    boolean debug = oOnlyOnceLog.isDebugEnabled();
    if (mInitOnlyOnceNames != null) {
      if (mInitOnlyOnceNames.contains(aOnlyOnceName)) {
        if (debug) {
          oOnlyOnceLog.debug("OnlyOnce name \"" + aOnlyOnceName
            + "\" already encountered in names passed from client", new Throwable());
        }
        return true;
      }
      if (mInitOnlyOnceNames.contains("pzSetAll")) {
        if (debug) {
          oOnlyOnceLog.debug("OnlyOnce name \"" + aOnlyOnceName
            + "\" already encountered as pzSetAll was passed from client", new Throwable());
        }
        return true;
      }
    }

    if (mOnlyOnceNames == null) {
      // Created even for a name that is about to be rejected, so after the first check
      // getNewOnlyOnceNames is backed by a set.
      mOnlyOnceNames = new HashSet<>();
    }

    if (mOnlyOnceNames.contains("pzSetAll")) {
      if (debug) {
        oOnlyOnceLog.debug("OnlyOnce name \"" + aOnlyOnceName
          + "\" already encountered as pzSetAll was set", new Throwable());
      }
      return true;
    }

    if (mOnlyOnceNames.contains(aOnlyOnceName)) {
      if (debug) {
        oOnlyOnceLog.debug("OnlyOnce name \"" + aOnlyOnceName + "\" already encountered", new Throwable());
      }
      return true;
    }

    // The only place a name is recorded; with pzSetAll in the thread's own set, every name is
    // reported as seen and nothing more is added.
    mOnlyOnceNames.add(aOnlyOnceName);

    if (debug) {
      oOnlyOnceLog.debug("OnlyOnce name \"" + aOnlyOnceName + "\" not already encountered", new Throwable());
    }

    return false;
  }

  /**
   * Clears only once names so that they can be repeated.
   */
  void clearOnlyOnce() {
    // Empties the set but keeps the object; client-supplied names are untouched, so they still
    // block repeats.
    if (mOnlyOnceNames != null) {
      mOnlyOnceNames.clear();
    }
  }

  /**
   * Clears initial only once names so that they can be repeated.
   */
  void clearInitialOnlyOnce() {
    if (mInitOnlyOnceNames != null) {
      mInitOnlyOnceNames.clear();
    }
  }

  /**
   * Marks aOnlyOnceName as initially encountered.
   *
   * @param aOnlyOnceName
   *            the only once name that has been encountered already
   */
  void setInitialOnlyOnceEncountered(String aOnlyOnceName) {
    // Adding "pzSetAll" here makes checkOnlyOnce answer true for every name.
    if (mInitOnlyOnceNames == null) {
      mInitOnlyOnceNames = new HashSet<>();
    }
    mInitOnlyOnceNames.add(aOnlyOnceName);
  }

  /**
   * Returns the set of initial only once names. This will never return null.
   *
   * @return a set that contains initial only once names
   */
  public Set<String> getInitialOnlyOnceEncountered() {
    // An empty or missing set yields the shared empty set; otherwise callers get a read-only
    // wrapper and cannot add through it.
    if (mInitOnlyOnceNames == null) {
      return Collections.EMPTY_SET;
    }
    if (mInitOnlyOnceNames.isEmpty()) {
      return Collections.EMPTY_SET;
    }
    return edu.emory.mathcs.backport.java.util.Collections.unmodifiableSet(mInitOnlyOnceNames);
  }

  /**
   * Returns the set of only once names recorded on this thread. This will never return null.
   *
   * @return a set that contains the recorded only once names
   */
  Set getNewOnlyOnceNames() {
    // Same contract as getInitialOnlyOnceEncountered, but for the names recorded by checkOnlyOnce.
    if (mOnlyOnceNames == null) {
      return Collections.EMPTY_SET;
    }
    if (mOnlyOnceNames.isEmpty()) {
      return Collections.EMPTY_SET;
    }
    return edu.emory.mathcs.backport.java.util.Collections.unmodifiableSet(mOnlyOnceNames);
  }

  /**
   * Returns the map of non-interactive stream attributes, creating it if needed.
   *
   * @return a hash map of non-interactive stream attributes
   */
  public final HashMap getNonInteractiveStreamAttributes() {
    // Created on first use and handed out directly, so callers change the stored attributes in
    // place.
    if (mNonInteractiveStreamAttributes == null) {
      mNonInteractiveStreamAttributes = new HashMap<>();
    }
    return mNonInteractiveStreamAttributes;
  }

  /**
   * Clear the non-interactive stream attributes
   */
  public final void clearNonInteractiveStreamAttributes() {
    if (mNonInteractiveStreamAttributes != null) {
      // Clearing before dropping the reference empties the map for callers still holding it; the
      // next get starts a fresh map.
      mNonInteractiveStreamAttributes.clear();

      mNonInteractiveStreamAttributes = null;
    }
  }

  public final void setTableCreationDisabled(boolean aDisableTableCreation) {
    // Table creation and the byte governor flags are stored on the data thread state through the
    // field directly.
    mDBThreadState.setTableCreationDisabled(aDisableTableCreation);
  }

  public boolean isTableCreationDisabled() {
    return mDBThreadState.isTableCreationDisabled();
  }

  /**
   * Sets whether the database byte governor is ignored for this thread.
   *
   * @param aIgnoreDBByteGovernor
   *            boolean indicating whether the governor is ignored
   */
  public final void setIgnoreDBByteGovernor(boolean aIgnoreDBByteGovernor) {
    mDBThreadState.setIgnoreDBByteGovernor(aIgnoreDBByteGovernor);
  }

  public final boolean isIgnoreDBByteGovernor() {
    return mDBThreadState.isIgnoreDBByteGovernor();
  }

  /**
   * Synchronized on this object. The pending-interrupt flag is set even when no Java thread owns
   * the lock, and the next first-hold acquisition clears it; false comes back only if interrupting
   * the Java thread throws.
   */
  final synchronized boolean interrupt() {
    boolean result = true;
    try {
      mInterrupted = true;
      if (mJavaThread != null)
        mJavaThread.interrupt();
    } catch (Exception e) {
      oLog.error("Error interrupting PRThread: " + e.toString());
      result = false;
    }
    return result;
  }

  //
  //
  // ---- Protected Stuff -----------------------------------
  //
  //
  //

  protected boolean isCurrentJavaThreadHoldRequestorLock() {
    // Dereferences mRequestor without a check, so lockAcquire and lockAttempt need configureThread
    // to have run even when there is no lock object.
    return (mRequestor.getLockOwner() == Thread.currentThread());
  }

  /**
   * This will set mRequestorPage back to the requestor's own requestor page
   */

  public void resetThreadLocaRequestorPage() {
    // Drops the override and points mRequestorPage back at the requestor's own page; the locale,
    // time zone and currency getters follow whichever page is current.
    mTLRequestorPage = null;
    mRequestorPage = mRequestor.getRequestorPage();
  }

  /**
   * Set the mRequestorPage member variable to the passed in (temp) ClipboardPage.
   */
  public void setThreadLocalRequestorPage(ClipboardPage localReqPage) {
    // Both fields take the same page; passing null leaves no requestor page at all, so those
    // getters fall back to their defaults.
    mRequestorPage = localReqPage;
    mTLRequestorPage = localReqPage;
  }

  public boolean hasThreadLocalReqPage() {
    // True only while a non-null override from setThreadLocalRequestorPage is in place.
    return mTLRequestorPage == null ? false : true;
  }

  public Thread getJavaThread() {
    // Set when a lock is acquired and cleared on release, so it is null while no Java thread owns
    // this thread.
    return mJavaThread;
  }

  public void disableClipboardDeclarativeProcessing() {
    getExecThreadState().disableClipboardDeclarativeProcessing();
  }

  public void restoreClipboardDeclarativeProcessing() {
    getExecThreadState().restoreClipboardDeclarativeProcessing();
  }

  public boolean shouldSkipOwningThreadResolution() {
    return mSkipOwningThreadResolution;
  }

  public void setSkipOwningThreadResolution(boolean skipOwningThreadResolution) {
    this.mSkipOwningThreadResolution = skipOwningThreadResolution;
  }

  public Stack<RequestorLockInfo> getRequestorLockStack() {
    // Returns the stored stack itself, so changes by callers are seen by everyone using it.
    return mRequestorLockInfo;
  }

  @Override
  public DeclarativePageConstantsAPI.Scope getScopeEnum() {
    // Marks declarative pages for this object as thread-scoped.
    return DeclarativePageConstantsAPI.Scope.thread;
  }

  /*
   * UI engine context for this thread
   */
  public IUIEngine getUIEngine() {
    return uiEngineContext;
  }

  public void setUIEngine(IUIEngine acontext) {
    this.uiEngineContext = acontext;
  }

  /*
   * On the fly compilation of RT features
   */
  public void setRuleFilterStateForRule(String aRuleKey, boolean aState) {
    // Per-rule filter state is kept in the generation state under the rule key that
    // isRuleFilterEnabledForRule reads.
    getGenThreadState().setRuleFilterStateForRule(aRuleKey, aState);
  }

  public boolean isRuleFilterEnabledForRule(String aRuleKey) {
    return getGenThreadState().isRuleFilterEnabledForRule(aRuleKey);
  }

  /*
   * Per-class feature state used for dynamic compilation.
   */
  public Map getClassToFeatureMap() {
    // Lazily created and returned directly, so callers fill it in place.
    if (null == mClassToFeatureMap) {
      mClassToFeatureMap = new HashMap<>();
    }
    return mClassToFeatureMap;
  }

  public QueueProcessorMessageManager getQueueProcessorMessageManager() {
    // Built once through the modules provider, which receives mThisImpl as IPRThreadForModules.
    if (queueProcessorMessageManager == null) {
      queueProcessorMessageManager = PRModulesProvider.get().getPegaExecutor()
        .getQueueProcessorManager().createQueueProcessorMessageManager((IPRThreadForModules) mThisImpl);
    }

    return queueProcessorMessageManager;
  }

  @Override
  public boolean shouldCreateReduxPage() {
    // False when there is no requestor; otherwise the requestor decides.
    return this.getRequestor() != null && this.getRequestor().shouldCreateReduxPage();
  }

  @Override
  public void moveDataPageToThread(DataPageMetaData aDpMetaData) {
    super.moveDataPageToThread(aDpMetaData);
  }

  public void enableReadOnlyDataPagesCaching(String uniqueSessionId) {
    // The requestor comes from mThisImpl cast to PRThreadImpl, and the same object is passed on as
    // the thread argument.
    IPRRequestor currentRequestor = ((PRThreadImpl) mThisImpl).getRequestor();

    super.enableReadOnlyDataPagesCaching(currentRequestor, (PRThreadImpl) mThisImpl, uniqueSessionId);

    // if we had an exception, we won't get here
    enableReadOnlyDataPagesCaching = true;
  }

  @Override
  public void disableReadOnlyDataPagesCaching() {
    // The flag is cleared only after the base call returns; if that call throws, the flag stays
    // true.
    super.disableReadOnlyDataPagesCaching();
    enableReadOnlyDataPagesCaching = false;
  }

  public boolean isReadOnlyDataPagesCachingEnabled() {
    // Reports only the local flag kept by the enable and disable methods above; the base class is
    // not asked.
    return enableReadOnlyDataPagesCaching;
  }
}
