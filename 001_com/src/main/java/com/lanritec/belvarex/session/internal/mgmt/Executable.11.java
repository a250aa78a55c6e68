package com.lanritec.belvarex.session.internal.mgmt;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.exec.external.declare.infengine.InfEngUtilsAPI;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.assembly.RuleDependencyInformation;
import com.lanritec.belvarex.generation.external.vtable.RuleContainer;
import com.lanritec.belvarex.monitor.eventlogger.MapSerializer;
import com.lanritec.belvarex.monitor.external.context.RuleUsage;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.DataImportUtils;
import com.lanritec.belvarex.priv.DeclarativePageUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.session.IPegaHighAvailabilityUtils;
import com.lanritec.belvarex.priv.storage.IFile;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.priv.web.StaticContentUtils;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.AgentUtils;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.runtime.MetadataAvail;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.PRSystemSettings;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.FieldValueInspectorUtilsImpl;
import com.lanritec.belvarex.session.internal.mgmt.util.LocalizationUtil;
import com.lanritec.belvarex.storage.PrivilegedFileStorageManager;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.jsp.JspException;

public class Executable implements IExecutable, MapSerializer, com.lanritec.platform.executionengine.runtime.Runtime {
  private static final boolean gLegacyAllowed;

  protected static final LogHelper oLog = new LogHelper(Executable.class);

  // If specified, immediate caller of the Executable API; otherwise null
  protected final Executable mCaller;

  // The thread that this executable deals with
  protected final IPRThread mThread;

  // Indicates if an activity is processing its input parameters
  private boolean mIsInputProcessing = false;

  // When set, localized text lookups return the given string unchanged
  public static final boolean gDisableFieldValueLookups;

  // When set, the next collection rule run records its trace info
  private boolean mTrackRuleForCollection = false;

  private RuleTraceInfo mRuleTraceInfoForCollection;

  /**
   * Get localizable text for a given string
   * 
   * @param aRef name of the property or clipboard page being used to
   *          lookup the localizable string
   * @param aString the key to be used to lookup the localizable string
   * @param propertyName this is the original name of the property being mapped to aString
   * @param aMode the formatting mode; only literal, normal or javascript are accepted
   * @param aDepInfo a RuleDependencyInformation object containing all info
   *          related to the rule/dependency, to be used for link creation
   * @param aAssembler optional assembler -- passed from generated java when
   *          fetching text for a class dependent raw string
   * @param aReturnEmptyForLocalisedString passed on to the dictionary lookup
   * @return the translated and formatted text
   */
  public String getLocalizedTextForString(String aRef,
      String aString,
      String propertyName,
      byte aMode,
      RuleDependencyInformation aDepInfo,
      Assembler aAssembler,
      boolean aReturnEmptyForLocalisedString
  ) {
    // When lookups are disabled the key comes back as is, without the mode formatting applied
    // further down.
    if (gDisableFieldValueLookups) {
      return aString;
    }

    // Only modes 0, 1 and 5 get through. Any other mode fails here, before any page is looked up
    // or created.
    if (aMode != 0 && aMode != 1
        && aMode != 5
    ) {
      throw new IllegalArgumentException(
          "getLocalizedTextForString may be called only with modes \"literal\", \"normal\", or \"javascript\"");
    }

    ClipboardPageAPI parentPage = null;
    PropertyReference.I ref = PropertyReferencePool.get(aRef);
    String topLevelPageName = ref.getTopLevelPageName();
    String parentClassName;

    // With an assembler, aDepInfo must not be null. Its requested class decides the lookup class,
    // and a fresh page of that class stands in for the step page.
    if (aAssembler != null) {
      // with an assembler, a generic page of the requested class is used instead of the step page
      parentClassName = aDepInfo.getRequestedClassName();
      if (parentClassName == null) { throw new IllegalStateException(
          "Unexpected null value in dependency information object"); }
      parentPage = (ClipboardPageAPI) createPage(parentClassName, "");
    } else {
      // look up parent page
      ClipboardPage topLevelPage = topLevelPageName.equals("") ? getStepPage() : findPage(ref.getTopLevelPageName());
      if (topLevelPage == null) {
        // If the top-level page is not found, a blank @baseclass page is used, so the lookup still
        // runs against the base class.
        parentPage = (ClipboardPageAPI) createPage("@baseclass", "");
      } else {
        parentPage = (ClipboardPageAPI) ref.getParentPage(topLevelPage);
      }
      parentClassName = parentPage.getClassName();
    }

    String propName = propertyName;
    // A blank property name falls back to the last property segment of aRef.
    if (StringUtils.isBlank(propName)) {
      propName = PropertyReference.getLastProperty(aRef);
    }

    FieldValueInspectorUtilsImpl fvutils = (FieldValueInspectorUtilsImpl) getUIEngine().getFVInspectorUtils();
    boolean bInspectMode = fvutils.isInspectMode();
    if (bInspectMode) {
      // Inspect mode always needs a dependency object to record the entry, so one is created when
      // the caller passed none.
      if (aDepInfo == null) {
        // inspection needs a dependency info object to collect the entry
        aDepInfo = PREngineProvider.getGen().createRuleDependencyInfo();
      }
    }

    // look up the localized text and format it for the requested mode
    String returnString = StreamBuilderTools.formatInto(null,
        ((EngineDictionary.I) getDictionary()).getLocalizedText(aString, propName, parentClassName, parentPage,
            aDepInfo, aAssembler != null, aReturnEmptyForLocalisedString), aMode);

    // The entry is recorded with the formatted text, not with the raw dictionary value.
    if (bInspectMode) {
      fvutils.collectFieldValueEntry(aDepInfo, aString, returnString);
    }

    return returnString;
  }

  /**
   * Gets the localized text for a string and applies its positional parameters.
   */
  @Override
  public String getLocalizedTextForParameterizedString(String aRef, String aString) {
    String localizedString = this.getLocalizedTextForString(aRef, aString, (byte) 0, null);
    String resolvedString = "";
    // Text carrying the malformed-value marker is returned unchanged, and no positional parameters
    // are applied to it.
    if (localizedString
        .contains("Unable to parse next directive from malformed localizedValue")
    ) {
      return localizedString;
    }
    try {
      LocalizationUtil ltUtils = new LocalizationUtil(this);
      resolvedString = ltUtils.applyPositionalParameters(localizedString, aString, aRef);
    } catch (JspException e) {
      resolvedString = e.getMessage();
      oLog.error("Error resolving the parameters.\n" + e.getMessage());
    }
    return resolvedString;
  }

  @Override
  public boolean areLegacyDefinitionsAllowed() {
    return gLegacyAllowed;
  }

  /** {@inheritDoc} */
  @Override
  public boolean setJavaPageObjectGenerationEnabled(boolean aValue) {
    return mThread.setJavaPageObjectGenerationEnabled(aValue);
  }

  @Override
  public void updateIndex(Map aIndexChanges) {
    PREngineProvider.getSearch().getRuleIndexer().updateIndex(aIndexChanges);
  }

  /**
   * Retrieves metadata for a given rule definition
   * @param aKeys rule keys; pxObjClass defaults to Rule-Obj-Validate
   * @param aPrimaryPage the page whose name qualifies the returned entry handles
   * @return a map from entry handles to metadata values, or null if the input is incomplete
   */
  @Override
  @SuppressWarnings("unchecked")
  public Map getMetadata(StringMap aKeys, ClipboardPage aPrimaryPage) {
    // A missing page, missing keys or missing activity name returns null. Metadata that is absent
    // or empty returns an empty map instead, so callers can tell the two cases apart.
    if (aPrimaryPage == null) {
      oLog.error("Executable.getMetaData-NoPage\t" + aKeys);
      return null;
    }

    if (aKeys == null) {
      oLog.error("Executable.getMetaData-NoKeys\t" + aKeys);
      return null;
    }

    String ruleClass = aKeys.getString("pxObjClass");
    // The default class is written back into aKeys, so the caller's map is changed.
    if (ruleClass == null || ruleClass.length() == 0) {
      ruleClass = "Rule-Obj-Validate";
      aKeys.putString("pxObjClass", ruleClass);
    }

    String pageClass = aPrimaryPage.getClassName();
    if (pageClass == null || pageClass.length() == 0) {
      pageClass = "@baseclass";
    }

    String ruleInstanceName = aKeys.getString("pyActivityName");
    if (ruleInstanceName == null || ruleInstanceName.length() == 0) {
      oLog.error("Executable.getMetaData-NoRuleInstanceSpecified\t" + aKeys);
      return null;
    }

    IExecutable context = null;
    Map metadata = null;
    Map mapWithEntryHandles = null;

    ClipboardPage pageToExecute = aPrimaryPage;
    // The stack frame is pushed before the child context is created. The finally block unwinds
    // them in reverse order: context first, then frame.
    PRStackFrame stackFrame = pushStackFrame(null, pageToExecute, true, false, PRStackFrame.Type.GET_METADATA,
        pageClass, ruleInstanceName);
    try {
      context = new Executable(this);
      GeneratedJava genCode = PREngineProvider.getGen().get(context, aKeys, null);
      GeneratedJava thisActivity;

      if (genCode instanceof RuleContainer)
        thisActivity = ((RuleContainer) genCode).borrowInstance(context);
      else thisActivity = genCode;

      if (thisActivity instanceof MetadataAvail) {
        metadata = ((MetadataAvail) thisActivity).getMetadata();
      }

      // The borrowed instance goes back to its container before the metadata map is read.
      // Generated code that is not a container has its first-use state reset instead.
      if (genCode instanceof RuleContainer)
        ((RuleContainer) genCode).returnInstance(thisActivity);
      else PREngineProvider.getGen().resetFUAReusableInUse(mThread, genCode);

      if (metadata != null && metadata.size() > 0) {
        String pageName = aPrimaryPage.getName();
        Set keys = metadata.keySet();
        Iterator keyIter = keys.iterator();
        while (keyIter.hasNext()) {
          // metadata keys are property names
          String propertyName = (String) keyIter.next();
          // Empty property names are skipped. The page-name check only fails when at least one
          // usable property exists.
          if (propertyName != null && propertyName.length() != 0) {
            if (pageName == null || pageName.length() == 0) {
              oLog.error("Executable.getMetaData-NoPageNameToComputeEntryHandle\t" + aKeys);
              // This exception is raised inside the try block, so the catch below rewraps it as a
              // PRRuntimeError.
              throw new PRRuntimeException("Cannot compute entry handles without a valid page name for page - "
                  + aPrimaryPage);
            } else {
              StringBuilder fullyQualifiedReference = StringBuilderFactory.acquire(128);
              // The page name and property name are joined with no separator. The property key
              // must already carry whatever delimiter the reference syntax needs.
              fullyQualifiedReference.append(pageName).append(propertyName);
              String entryHandle = PropertyReferencePool.get(
                  StringBuilderFactory.exchangeForString(fullyQualifiedReference)).getEntryHandle();
              if (mapWithEntryHandles == null) {
                mapWithEntryHandles = new HashMap(metadata.size());
              }
              mapWithEntryHandles.put(entryHandle, metadata.get(propertyName));
            }
          }
        }
        // This stays null only when every key was empty, and in that case an empty map is returned
        // rather than null.
        if (mapWithEntryHandles == null) {
          return Collections.EMPTY_MAP;
        } else {
          return mapWithEntryHandles;
        }
      } else {
        oLog.info("Metadata is null or empty for keys " + aKeys);
        return Collections.EMPTY_MAP;
      }
    } catch (FirstUseAssemblerException aErr) {
      oLog.error("FirstUseAssemblerException", aErr);
      throw new PRRuntimeError(aErr);
    } catch (Exception aErr) {
      oLog.error("Exception", aErr);
      throw new PRRuntimeError(aErr);
    } finally {
      if (context != null) {
        context.pop();
      }
      popStackFrame(stackFrame, false);
    }
  }

  /**
   * {@inheritDoc}
   * @see com.lanritec.belvarex.session.external.mgmt.IExecutable#sendHTTPRedirect(java.lang.String, java.lang.String,
   *      java.lang.String)
   */
  @Override
  public void sendHTTPRedirect(String aAccessGroup, String aThreadName, String aLocation) {
    sendHTTPRedirect(aAccessGroup, aThreadName, aLocation, null);
  }

  /**
   * Makes the requestor assert that no rules are invoked.
   */
  @Override
  public void setNoInvocation() {
    if (mThread != null) {
      IPRRequestor req = mThread.getRequestor();
      if (req != null) req.setAssertNoInvocation(true);
    }
  }

  /**
   * This enables / disables the rules inference engine.
   * @param aValue Set to true to engage the inference engine.
   * @return the result reported by the thread
   */
  @Override
  public boolean setInferenceEngineActive(boolean aValue) {
    return mThread.setInferenceEngineActive(aValue);
  }

  @Override
  public void resetIndexBuildStatus() {
    PREngineProvider.getSearch().getRuleIndexer().resetIndexBuildStatus();
  }

  @Override
  public StaticContentUtils getStaticContentUtils() {
    return PREngineProvider.getExec().getStaticContentUtils();
  }

  @Override
  public IPegaHighAvailabilityUtils getHighAvailabilityUtils() {
    return PREngineProvider.getSession().getHighAvailabilityUtils();
  }

  @Override
  public AgentUtils getAgentUtils() {
    return PREngineProvider.getSession().getAgentUtils();
  }

  @Override
  public IPRCrypto getPRCrypto() {
    return PREngineProvider.getExec().getCrypto();
  }

  @Override
  public void validateServiceFileLocation(String[] aLocation, boolean[] aExists, boolean[] aIsDirectory) {
    try {
      // aLocation is both input and output. Element 0 is replaced with the denormalized absolute
      // path only on success.
      IFile fileLocation = PrivilegedFileStorageManager.getFile(PrivilegedFileStorageManager
          .normalizeLocationToFileSpec(aLocation[0]));
      if (aExists != null) aExists[0] = fileLocation.exists();
      if (aIsDirectory != null) aIsDirectory[0] = fileLocation.isDirectory();
      aLocation[0] = PrivilegedFileStorageManager.denormalizeFileSpecToLocation(fileLocation.getAbsolutePath());
    } catch (Exception ioEx) {
      // On any failure both flags are forced to false and aLocation is left as given.
      oLog.warn("Failed to check for existance of file; returning pessimistic results", ioEx);
      if (aExists != null) aExists[0] = false;
      if (aIsDirectory != null) aIsDirectory[0] = false;
    }
  }

  /**
   * Check if a rule is from an input mapping activity
   * @return True if yes
   */
  @Override
  public boolean isInputProcessing() {
    // The flag is read from the direct caller only, one level up, while the setter always writes
    // this instance's own flag. A nested context therefore sees its caller's state, not its own.
    if (mCaller != null) {
      return mCaller.mIsInputProcessing;
    }

    return mIsInputProcessing;
  }

  /**
   * Called by main activities when they are processing their input parameters
   * @param aNewValue
   */
  @Override
  public void setInputProcessing(boolean aNewValue) {
    mIsInputProcessing = aNewValue;
  }

  @Override
  public ClipboardPage findPageByHandle(String aInsKey) {
    Set pageNameSet = mThread.getPageNames();
    // The names are copied into a pooled array so that pages can be looked up while iterating. The
    // array must be released in the finally block. The null check below tolerates unused slots.
    Object[] pageNameArray = ObjectArrayFactory.acquire(pageNameSet.size());

    try {
      pageNameSet.toArray(pageNameArray);

      for (int idx = 0; idx < pageNameArray.length; idx++) {
        String name = (String) pageNameArray[idx];
        if (name != null) {
          ClipboardPage page = mThread.getPage(name);
          if (page != null) {
            String key = page.getStringIfPresent("pzInsKey");
            // A page with no stored key gets a computed handle, but only when its upper-cased
            // class name occurs inside aInsKey and its class can write instances. This avoids
            // database handle calls for unrelated pages.
            if (key == null || key.equals("")) {
              String className = page.getClassName();
              if (className.length() > 0 && aInsKey.contains(className.toUpperCase())) {
                ClassDefinition cd = mThread.getDatabase().getClassDef(className);
                if (cd != null && cd.canWriteInstances()) {
                  try {
                    key = mThread.getDatabase().getHandle(page);
                  } catch (DatabaseException e) {
                    // the key stays unset if the handle can't be computed
                  }
                }
              }
            }

            // The first matching page wins, in the set's iteration order. A linked page that
            // matches is skipped, and the search goes on looking for a non-linked page with the
            // same key.
            if (key != null && key.equals(aInsKey)) {
              // pages whose names start with "LINKED__" are skipped
              if (!name.startsWith("LINKED__")) {
                return page;
              } else {
                if (oLog.isDebugEnabled()) {
                  oLog.debug("Skipping Linked page " + name + " which has the matching key " + aInsKey);
                }
              }
            }
          } else {
            oLog.warnForced("Call to getPageNames returned " + name + " but call to getPage returned null.");
          }
        }
      }
    } finally {
      ObjectArrayFactory.release(pageNameArray);
    }
    return null;
  }

  /**
   * @param aJavaCode java code to be analyzed
   * @param isSnippet true if analyzing a piece of runnable java code as opposed to a java class
   *          declaraction
   * @deprecated this API does nothing.
   * 
   * @return an empty list
   */
  @Override
  @Deprecated
  public List analyzeCode(String aJavaCode, boolean isSnippet) {
    return Collections.emptyList();
  }
  
  /**
   * @deprecated this API does nothing and returns an empty list
   */
  @Deprecated
  public List analyzeCode(String aJavaCode, boolean isSnippet, RulesetContext ruleSetContext) {
	  return Collections.emptyList();
  }

  /**
   * Get the current system settings.
   */
  @Override
  public PRSystemSettings getSystemSettings() {
    return PREngineProvider.getExec().getSystemSettings();
  }

  @Override
  public Collection getStreamVersionConflicts(ClipboardPage aStreamRule) {
    return PREngineProvider.getGen().getStreamVersionConflicts(aStreamRule, this);
  }

  @Override
  public boolean isJSPRule(ClipboardPage aDefinition) {
    return PREngineProvider.getGen().isJSPRule(aDefinition);
  }

  public boolean isJSPRule(StringMap aDefinition) {
    if (aDefinition instanceof ClipboardPage)
      return isJSPRule((ClipboardPage) aDefinition);
    else return PREngineProvider.getGen().getStreamTools().isJSPRule(
        aDefinition.getString("pyJavaGenerateAPIVersion"), aDefinition.getString("pxObjClass"));
  }

  @Override
  public void openHTMLDoc() {
    mThread.clearOnlyOnce();
  }

  @Override
  public void clearInitialOnlyOnce() {
    mThread.clearInitialOnlyOnce();
  }

  @Override
  public void closeHTMLDoc() {
    mThread.clearOnlyOnce();
  }

  /**
   * Executes the generated java rule; when no generated activity is found, the collection
   * is applied through the rule collection utility instead.
   * 
   * @param aKeys rule keys; pxObjClass defaults to Rule-Declare-Collection
   * @param aPage the clipboard page to apply the collection to
   * @param aParams additional parameters
   */
  @Override
  public void applyCollection(StringMap aKeys, ClipboardPage aPage, ParameterPage aParams) {
    GeneratedJava genCode = null;
    GeneratedJava thisGenCode = null;

    boolean returnAfterExecution = false;
    boolean errorOccurredOnPerform = false;

    try {

      // The default class is written into the caller's aKeys.
      if (!aKeys.containsKey("pxObjClass")) {
        aKeys.putString("pxObjClass", "Rule-Declare-Collection");
      }

      PRStackFrame sf = pushStackFrame(aParams, aPage, true, true, PRStackFrame.Type.EXECUTE_COLLECTION_RULE, aKeys
          .getString("pyClassName"), aKeys.getString("pyPurpose"));
      Executable context = new Executable(this);

      try {
        genCode = PREngineProvider.getGen().get(context, aKeys, "Collection");

        if (genCode instanceof RuleContainer) {
          thisGenCode = ((RuleContainer) genCode).borrowInstance(context);

          // The borrowed instance is handed back in the outer finally block, after the inner
          // finally has popped the context and frame.
          returnAfterExecution = true;
        }

        // Only an Activity instance is performed here. When genCode is not a container,
        // thisGenCode stays null and execution falls through to the rule collection utility below.
        if (thisGenCode instanceof Activity) {
          Activity thisActivity = (Activity) thisGenCode;
          // The trace info is captured for one run only. The flag is cleared so that later calls
          // do not overwrite it.
          if (mTrackRuleForCollection) {
            mRuleTraceInfoForCollection = ((FUASupport) thisActivity).getTraceInfoForUnqualifiedVersion();
            mTrackRuleForCollection = false;
          }

          IPAL pal = (IPAL) mThread.getPAL();
          PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
          ((PALCount) pal.getStatVal(psf.getActivityCount())).increment();

          thisActivity.perform();
          // Returning here skips the fallback apply. The outer finally block still returns the
          // instance.
          return;
        }
      } finally {
        if (context != null) {
          context.pop();
        }
        popStackFrame(sf, false);
      }
    } catch (FirstUseAssemblerException e) {
      // A first-use assembly failure is logged and not rethrown, and it suppresses the fallback
      // apply. Any other exception propagates after the finally block.
      oLog.error(e);
      errorOccurredOnPerform = true;
    } finally {
      if (returnAfterExecution) {
        ((RuleContainer) genCode).returnInstance(thisGenCode);
      } else {
        PREngineProvider.getGen().resetFUAReusableInUse(mThread, genCode);
      }
    }

    // This also runs when a container yielded a non-Activity instance. In that case the instance
    // has already been returned.
    if (!errorOccurredOnPerform) {
      PREngineProvider.getExec().getRuleCollectionUtil()
          .apply(aPage, aKeys.getString("pyPurpose"), aParams, this);
    }
  }

  /**
   * Return a List of String objects.
   */
  @Override
  public List getHTTPHeaders(String aHeaderName) {
    // A null header name yields null rather than an empty list.
    if (aHeaderName == null) { return null; }
    return mThread.getRequestor().getHTTPHeaders(aHeaderName);
  }

  /**
   * Returns true when an identified collection expression currently targets the given property.
   */
  private boolean onlyNeedRawValue(ClipboardProperty aProperty) {
    InfEngUtilsAPI ieu = (InfEngUtilsAPI) getInfEngUtils();
    // This is true only while a collection expression is identified and its current target
    // reference equals this property's reference exactly.
    if (ieu.isCollectionExpressionIdentified()) {
      String currentTarget = ieu.getCurrentTargetPropertyReference();
      if (currentTarget != null) {
        String thisRef = aProperty.getReference();
        if (currentTarget.equals(thisRef)) return true;
      }
    }
    return false;
  }

  @Override
  public void updateRuleUsageSnapshot(String name) {
    RuleUsage ru = PREngineProvider.getMon().getRuleUsage();

    // Names that are not snapshotable are rejected with an exception, and no snapshot is written.
    if (ru.isSnapshotable(name)) {
      ru.updateSnapshot(getThread(), name);
    } else {
      throw new PRRuntimeException(StringUtils.concat(0, "Cannot write to RuleUsage snapshot '", name,
          "'. It is protected."));
    }
  }

  @Override
  public DeclarativePageUtils getDeclarativePageUtils() {
    return mThread.getDeclarativePageUtils();
  }

  @Override
  public DataImportUtils getDataImportUtils() {
    return mThread.getDataImportUtils();
  }

  @Override
  public void saveDataPage(String aDataPageName, ParameterPage aParameterPage, boolean writeNow) {
    try {
      PREngineProvider.getExec().getDataPageSaver().saveDataPage(this, aDataPageName, aParameterPage, writeNow);
    } catch (Exception e) {
      String errMsg = "Failed to save data page '" + aDataPageName + "' : " + e.getMessage();
      oLog.error(errMsg, e);
      throw new PRRuntimeException(errMsg, e);
    }
  }

  @Override
  public void saveAutoPopulate(ClipboardPage aStepPage, String aAutoPopulatePropertyName, boolean writeNow, String whenRule) {
    try {
      PREngineProvider.getExec().getAutoPopulateSaver()
    		  .saveAutoPopulate(this, aStepPage, aAutoPopulatePropertyName, writeNow, whenRule);
    } catch (Exception e) {
      String errMsg = "Failed to save auto populated property '" + aAutoPopulatePropertyName + "' : " + e.getMessage();
      oLog.error(errMsg, e);
      throw new PRRuntimeException(errMsg, e);
    }
  }
}
