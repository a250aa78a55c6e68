/*
 * Widens PublicAPI with operations on the running requestor: pushing and popping PRStackFrame
 * objects, tracer prolog and epilog hooks, typed reads and writes of properties through reference
 * strings, rule set and application stack resolution, data page and asynchronous activity
 * handling, and a long run of accessors that return helper objects for indexing, search, security,
 * reporting, caching and UI. Nearly every method is abstract, so all behaviour lives in
 * implementations. The four default methods each forward to an abstract method of this same
 * interface. The interface holds no mutable state, only string constants for aspect names and flag
 * names. Many operations come as overload families that differ by one parameter type, so the main
 * thing to watch when calling them is which overload Java selects, especially for null or
 * primitive arguments.
 */
package com.lanritec.belvarex.priv;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.application.ApplicationUtils;
import com.lanritec.belvarex.priv.biconnect.BIRestConnectAPI;
import com.lanritec.belvarex.priv.biindexing.BICommandAPI;
import com.lanritec.belvarex.priv.biindexing.BIStatusAPI;
import com.lanritec.belvarex.priv.biindexing.IndexingCommandAPI;
import com.lanritec.belvarex.priv.biindexing.IndexingStatusAPI;
import com.lanritec.belvarex.priv.compare.PegaCompareTools;
import com.lanritec.belvarex.priv.context.IPegaMultiTenantUtils;
import com.lanritec.belvarex.priv.database.IChangeLog;
import com.lanritec.belvarex.priv.database.IColPopulation;
import com.lanritec.belvarex.priv.database.IDatabaseValidationUtils;
import com.lanritec.belvarex.priv.database.INoDBAUtils;
import com.lanritec.belvarex.priv.database.IReportStatistics;
import com.lanritec.belvarex.priv.database.ISchemaChangesAPI;
import com.lanritec.belvarex.priv.database.IUpgradeApplicationSchema;
import com.lanritec.belvarex.priv.database.legacyreports.IContentBuilder;
import com.lanritec.belvarex.priv.datamodeling.DataModelPublicationAPI;
import com.lanritec.belvarex.priv.datamodeling.IAppDataModel;
import com.lanritec.belvarex.priv.datamodeling.IFieldsDataModelManager;
import com.lanritec.belvarex.priv.datamodeling.pojo.BIAppModelOverride;
import com.lanritec.belvarex.priv.dataset.IDatasetExecutor;
import com.lanritec.belvarex.priv.dictionary.CEPEventInfoConclusion;
import com.lanritec.belvarex.priv.document.PRDocumentConverter;
import com.lanritec.belvarex.priv.extract.ExtractInfo;
import com.lanritec.belvarex.priv.factory.PRObjectWrapperFactory;
import com.lanritec.belvarex.priv.generator.AssemblyParameters;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.priv.generator.PegaRuleAssemblyUtils;
import com.lanritec.belvarex.priv.generator.PegaTranslatorUtils;
import com.lanritec.belvarex.priv.generator.Thunk;
import com.lanritec.belvarex.priv.indexer.IndexerStatusAPI;
import com.lanritec.belvarex.priv.management.api.ITracerAPI;
import com.lanritec.belvarex.priv.management.api.PegaManagement;
import com.lanritec.belvarex.priv.management.api.SystemOperationsProvider;
import com.lanritec.belvarex.priv.markupgen.PRMarkupEmitter;
import com.lanritec.belvarex.priv.mgmt.lookuplist.LookupListCacheUtils;
import com.lanritec.belvarex.priv.navigationgadget.NavigationGadget;
import com.lanritec.belvarex.priv.newapplication.IBuildApplicationManager;
import com.lanritec.belvarex.priv.newapplication.IGenerateApplicationManager;
import com.lanritec.belvarex.priv.newapplication.IPrepareApplicationManager;
import com.lanritec.belvarex.priv.processengine.ProcessEngineUtils;
import com.lanritec.belvarex.priv.processengine.ValidationGridUtils;
import com.lanritec.belvarex.priv.recordgeneration.RecordGenerationUtils;
import com.lanritec.belvarex.priv.recordmanagement.IRecordAPI;
import com.lanritec.belvarex.priv.recordmanagement.RecordManagement;
import com.lanritec.belvarex.priv.reports.utility.IRDCommonUtils;
import com.lanritec.belvarex.priv.rulemgmt.ApplicationConfigurationManager;
import com.lanritec.belvarex.priv.rulemgmt.IInstalledProdsMgmt;
import com.lanritec.belvarex.priv.rulemgmt.RuleMgmtUtils;
import com.lanritec.belvarex.priv.runtime.IChannelInterface;
import com.lanritec.belvarex.priv.runtime.IHtmlParserUtility;
import com.lanritec.belvarex.priv.runtime.IPackageRuntime;
import com.lanritec.belvarex.priv.runtime.ITamperingUtils;
import com.lanritec.belvarex.priv.runtime.IUIEngine;
import com.lanritec.belvarex.priv.runtimemodel.HermesExportResult;
import com.lanritec.belvarex.priv.search.IndexerAPI;
import com.lanritec.belvarex.priv.search.nextgen.BulkIndexUpdateAPI;
import com.lanritec.belvarex.priv.search.nextgen.CapabilityChecker;
import com.lanritec.belvarex.priv.search.nextgen.ClusterAPI;
import com.lanritec.belvarex.priv.search.nextgen.FilterValueReferenceResolverAPI;
import com.lanritec.belvarex.priv.search.nextgen.IndexAdmin;
import com.lanritec.belvarex.priv.search.nextgen.IndexDelegatorAPI;
import com.lanritec.belvarex.priv.search.nextgen.IndexHelperAPI;
import com.lanritec.belvarex.priv.search.nextgen.IndexRequestStatus;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.belvarex.priv.search.nextgen.IndexerAgentType;
import com.lanritec.belvarex.priv.search.nextgen.NodeSettings;
import com.lanritec.belvarex.priv.search.nextgen.Options;
import com.lanritec.belvarex.priv.search.nextgen.SearchUpgradeAPI;
import com.lanritec.belvarex.priv.search.nextgen.SearcherAPI;
import com.lanritec.belvarex.priv.search.nextgen.SettingsAPI;
import com.lanritec.belvarex.priv.session.IPegaHighAvailabilityUtils;
import com.lanritec.belvarex.priv.session.serverpush.PushService;
import com.lanritec.belvarex.priv.session.simpleurl.SimpleURLService;
import com.lanritec.belvarex.priv.sqlgeneration.IRDSqlGenerator;
import com.lanritec.belvarex.priv.sysmgmt.PegaSchemaChangeUtility;
import com.lanritec.belvarex.priv.testautomation.IScenarioTestRunner;
import com.lanritec.belvarex.priv.tracer.ActivityTraceInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.priv.ui.inspector.IUIInspectorUtils;
import com.lanritec.belvarex.priv.ui.staticcontentagcache.IStaticContentAGCache;
import com.lanritec.belvarex.priv.updatemanager.UpdateManagerAPI;
import com.lanritec.belvarex.priv.usagemetrics.IUsageEvent;
import com.lanritec.belvarex.priv.usagevalidation.UsageDataExtractor;
import com.lanritec.belvarex.priv.usagevalidation.UsageDataRequestGenerator;
import com.lanritec.belvarex.priv.util.ConnectorUtilsPriv;
import com.lanritec.belvarex.priv.util.IPerfTimer;
import com.lanritec.belvarex.priv.util.ServiceUtilsPriv;
import com.lanritec.belvarex.priv.web.StaticContentUtils;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.ClipboardPropertyCollection;
import com.lanritec.belvarex.pub.clipboard.PRDataPagePoolException;
import com.lanritec.belvarex.pub.context.IBasicAuthOperatorForReAuthValidationInfo;
import com.lanritec.belvarex.pub.context.IDesignTemplateUtils;
import com.lanritec.belvarex.pub.context.ISecurityEventLogger;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.PRAuthentication;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.SecurityPolicyValidator;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.security.ABACPolicyManager;
import com.lanritec.belvarex.pub.security.ClientDataProvider;
import com.lanritec.belvarex.pub.security.IPegaDeserializationFilter;
import com.lanritec.belvarex.pub.session.url.PegaURLBuilder;
import com.lanritec.belvarex.pub.simpleurl.SimpleURLAPI;
import com.lanritec.belvarex.pub.state.ISystemState;
import com.lanritec.belvarex.pub.util.CertificateUtils;
import com.lanritec.belvarex.pub.util.JWTUtils;
import com.lanritec.belvarex.pub.util.JavaInjectionHandler;
import com.lanritec.belvarex.pub.util.KMSCryptoUtils;
import com.lanritec.belvarex.pub.util.KeyStoreUtils;
import com.lanritec.belvarex.pub.util.RuleSet;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.SAMLUtils;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.currency.CurrencyProperties;
import com.lanritec.platform.clipboard.query.QueryBuilder;
import com.lanritec.platform.datamanagement.dataapi.IDataAPI;
import com.lanritec.platform.pegamanagement.backgroundprocess.BackgroundProcessControllerForUpgradeAPI;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthMonitorService;
import com.lanritec.platform.pegamanagement.loggermanagement.LoggingServiceManager;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * Because PegaAPI extends PublicAPI, it inherits every PublicAPI member, and any PegaAPI instance
 * can be used wherever a PublicAPI is expected. The abstract modifier is implicit for an interface
 * and changes nothing.
 */
public abstract interface PegaAPI
  extends PublicAPI
{
  /**
   * The value is whatever ModuleVersion.register returns for the fixed identifier string, computed
   * once when the interface is initialized. Because it is a method result, it is not a
   * compile-time constant, and callers read it at run time.
   */
  public static final String VERSION = ModuleVersion.register("$Id: PegaAPI.java 204954 2016-07-25 09:13:19Z jdeveloper $");
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  
  /**
   * Both flag names are string literals, which makes them compile-time constants that the Java
   * compiler copies into every class referencing them. Changing either value has no effect on
   * callers that are already compiled until they are recompiled.
   */
  public static final String sBackwardChainingFlag = "pzNeedsChainingValue";
  public static final String sPreventMissingPropertyExceptionFlag = "pzPreventMissingPropertyException";
  
  /**
   * Each aspect comes as a pair: the mixed-case literal and an uppercase twin derived from that
   * same literal. Code that compares against an uppercased aspect name can use the twin instead of
   * converting on every call.
   */
  public static final String sAspectAction = "Action";
  /**
   * This and every other UC twin is produced by toUpperCase() during interface initialization, so
   * it is not a constant expression. Unlike the literal above it, it cannot be a switch case label
   * and is not inlined into callers.
   */
  public static final String sAspectActionUC = "Action".toUpperCase();
  
  public static final String sAspectAlias = "Alias";
  public static final String sAspectAliasUC = "Alias".toUpperCase();
  
  public static final String sAspectCollection = "Collection";
  public static final String sAspectCollectionUC = "Collection".toUpperCase();
  
  /**
   * The constant name contains Edit, but its value is just "Input", and sAspectEditValidate
   * likewise holds only "Validate". Any match against an aspect string must use these values, not
   * a spelling built from the constant names.
   */
  public static final String sAspectEditInput = "Input";
  public static final String sAspectEditInputUC = "Input".toUpperCase();
  
  public static final String sAspectEditValidate = "Validate";
  public static final String sAspectEditValidateUC = "Validate".toUpperCase();
  
  public static final String sAspectModel = "Model";
  public static final String sAspectModelUC = "Model".toUpperCase();
  
  public static final String sAspectStream = "Stream";
  public static final String sAspectStreamUC = "Stream".toUpperCase();
  
  public static final String sAspectWhen = "When";
  public static final String sAspectWhenUC = "When".toUpperCase();
  
  /**
   * Both name-first overloads are deprecated. The current family puts the parameter page first,
   * adds a PRStackFrame.Type, and moves the name, class name and detail to the end.
   */
  @Deprecated
  public abstract PRStackFrame pushStackFrame(String name, ParameterPage params, ClipboardPage page, boolean aSetPrimary, boolean aNewStatus);
  
  @Deprecated
  public abstract PRStackFrame pushStackFrame(String name, ParameterPage params, boolean aSetPrimary, boolean aNewStatus);

  /** Generated callers pass their absent parameter page as a String-typed null (so Object here). */
  @Deprecated
  public default PRStackFrame pushStackFrame(String name, Object params, ClipboardPage page, boolean aSetPrimary, boolean aNewStatus) { return pushStackFrame(name, (ParameterPage)null, page, aSetPrimary, aNewStatus); }

  /**
   * The non-deprecated overloads all follow one order: parameter page, optional clipboard page,
   * the two flags, the frame type, then name, className and detail. The trailing three can be
   * dropped from the right, and the shortest form has no name at all. Every overload returns a
   * PRStackFrame, which is the type that popStackFrame, unwind and popStackFrameAndReturnStepPage
   * accept.
   */
  public abstract PRStackFrame pushStackFrame(ParameterPage params, boolean aSetPrimary, boolean aNewStatus, PRStackFrame.Type frameType, String name, String className);

  public abstract PRStackFrame pushStackFrame(ParameterPage params, boolean aSetPrimary, boolean aNewStatus, PRStackFrame.Type frameType, String name, String className, String detail);

  public abstract PRStackFrame pushStackFrame(ParameterPage params, boolean aSetPrimary, boolean aNewStatus, PRStackFrame.Type frameType, String name);

  public abstract PRStackFrame pushStackFrame(ParameterPage params, ClipboardPage page, boolean aSetPrimary, boolean aNewStatus, PRStackFrame.Type frameType, String name, String className);

  /**
   * This default ignores the params argument. It always forwards a null ParameterPage, together
   * with the remaining arguments, to the abstract seven-argument overload that takes a
   * ClipboardPage. The cast on null is what routes the call there: passing params through as an
   * Object would select this same default again and recurse without end. A caller whose first
   * argument is statically a ParameterPage, or a bare null, never reaches this method, because the
   * ParameterPage overload is more specific.
   */
  public default PRStackFrame pushStackFrame(Object params, ClipboardPage page, boolean aSetPrimary, boolean aNewStatus, PRStackFrame.Type frameType, String name, String className) { return pushStackFrame((ParameterPage)null, page, aSetPrimary, aNewStatus, frameType, name, className); }

  public abstract PRStackFrame pushStackFrame(ParameterPage params, ClipboardPage page, boolean aSetPrimary, boolean aNewStatus, PRStackFrame.Type frameType, String name, String className, String detail);

  public abstract PRStackFrame pushStackFrame(ParameterPage params, ClipboardPage page, boolean aSetPrimary, boolean aNewStatus, PRStackFrame.Type frameType, String name);

  public abstract PRStackFrame pushStackFrame(ParameterPage params, boolean aSetPrimary, boolean aNewStatus, PRStackFrame.Type frameType);

  public abstract PegaRuleAssemblyUtils getRuleAssemblyUtils();
  
  /**
   * The deprecated form pops without naming a frame. The replacement takes the PRStackFrame to
   * pop, along with the same boolean flag.
   */
  @Deprecated
  public abstract PRStackFrame popStackFrame(boolean flag);
  
  public abstract PRStackFrame popStackFrame(PRStackFrame frame, boolean flag);
  
  public abstract PRStackFrame unwind(PRStackFrame frame, boolean flag);
  
  public abstract void setParameterPage(StringMap params);
  
  public abstract void reactToPurgePulse();
  
  /**
   * The aspect argument is a plain String, the same type as the sAspect constants declared at the
   * top of this interface.
   */
  public abstract ClipboardProperty accessProperty(ClipboardPage page, String propertyName, String aspect);
  
  public abstract ClipboardPage setStepPage(String pageName, ClipboardPage page);
  
  public abstract String getCircumstanceValue(String name);
  
  public abstract PRAuthentication getAuthenticationHandle();
  
  /**
   * Both setPageAlias overloads return an untyped Object, and resetPageAlias takes a previousAlias
   * of that same Object type. The interface gives the value no further structure, so nothing here
   * lets a caller inspect it. A call such as setPageAlias("x", null) matches both the String and
   * the ClipboardPage forms and does not compile without a cast.
   */
  public abstract Object setPageAlias(String alias, String pageName);
  
  public abstract Object setPageAlias(String alias, ClipboardPage page);
  
  public abstract void resetPageAlias(Object previousAlias);
  
  /**
   * activityProlog returns a boolean, while activityEpilog and the automation hooks return
   * nothing. The prolog and the epilog take the same StringMap keys and ActivityTraceInfo argument
   * types, so one pair of objects can be passed to both.
   */
  public abstract boolean activityProlog(StringMap keys, ActivityTraceInfo traceInfo);
  
  public abstract void activityEpilog(StringMap keys, ActivityTraceInfo traceInfo);
  
  public abstract void automationProlog(StringMap keys, ActivityTraceInfo traceInfo);
  
  /**
   * The deprecated form differs from the current one only by lacking the trailing ParameterPage.
   * automationProlog has a single form without one.
   */
  @Deprecated
  public abstract void automationEpilog(StringMap keys, ActivityTraceInfo traceInfo);
  
  public abstract void automationEpilog(StringMap keys, ActivityTraceInfo traceInfo, ParameterPage params);

  public abstract void activityStepProlog(StringMap keys, ActivityTraceInfo traceInfo, String step, String method);

  public abstract void activityStepEpilog(StringMap keys, ActivityTraceInfo traceInfo, String step, String method, boolean status);

  public abstract void activityStepSkipped(String step);

  public abstract void activityStepWhenProlog(RuleTraceInfo traceInfo);

  public abstract void activityStepWhenEpilog(RuleTraceInfo traceInfo, boolean result, boolean flag);

  public abstract void activityStepWhenExpressionProlog(RuleTraceInfo traceInfo, String expression);

  public abstract void activityStepWhenExpressionEpilog(RuleTraceInfo traceInfo, String expression, boolean result);

  /**
   * The handler receives the Throwable together with the activity keys, trace info and step label.
   * It declares no checked exceptions, so it can only rethrow a checked exception by wrapping it
   * in an unchecked one.
   */
  public abstract void activityStepExceptionHandler(Throwable error, StringMap keys, ActivityTraceInfo traceInfo, String step);

  public abstract void logAlertTraceEvent(String eventType, String eventKey, String message, long start, long elapsed, int count, String detail1, String detail2);

  /**
   * The eight logTraceEvent overloads come in pairs, where the second member of each pair adds
   * boolean aConsiderPassedPrimaryPage before the two StringMap arguments. The rule can be named
   * either by a String ruleKey or by a RuleTraceInfo in the same position. A literal null there
   * matches both, so logTraceEvent(type, name, status, null, ...) does not compile until the null
   * is cast to String or RuleTraceInfo.
   */
  public abstract void logTraceEvent(String eventType, String eventName, String aStatus, String ruleKey, String aClassInstanceName, String aStepMethodName, boolean aStackTrace, ClipboardPage page, StringMap aParameterPage, StringMap aOptionalProperties);

  public abstract void logTraceEvent(String eventType, String eventName, String aStatus, String ruleKey, String aClassInstanceName, String aStepMethodName, boolean aStackTrace, ClipboardPage page, boolean aConsiderPassedPrimaryPage, StringMap aParameterPage, StringMap aOptionalProperties);

  
  public abstract void logTraceEvent(String eventType, String eventName, String aStatus, RuleTraceInfo traceInfo, String aClassInstanceName, String aStepMethodName, boolean aStackTrace, ClipboardPage page, StringMap aParameterPage, StringMap aOptionalProperties);

  public abstract void logTraceEvent(String eventType, String eventName, String aStatus, RuleTraceInfo traceInfo, String aClassInstanceName, String aStepMethodName, boolean aStackTrace, ClipboardPage page, boolean aConsiderPassedPrimaryPage, StringMap aParameterPage, StringMap aOptionalProperties);

  
  /**
   * This pair and the pair after it change the third argument to a step number and add a step page
   * or a RuleTraceInfo, plus a detail or step method. A String stepPage in fifth place against a
   * RuleTraceInfo there raises the same null ambiguity. An eleven-argument call is resolved by
   * argument types, not by count. Here the seventh argument is a String, while in the
   * eleven-argument forms above it is the boolean aStackTrace.
   */
  public abstract void logTraceEvent(String eventType, String eventName, String aStepNumber, String ruleKey, String stepPage, String aClassInstanceName, String detail, boolean aStackTrace, ClipboardPage page, StringMap aParameterPage, StringMap aOptionalProperties);

  public abstract void logTraceEvent(String eventType, String eventName, String aStepNumber, String ruleKey, String stepPage, String aClassInstanceName, String detail, boolean aStackTrace, ClipboardPage page, boolean aConsiderPassedPrimaryPage, StringMap aParameterPage, StringMap aOptionalProperties);

  
  public abstract void logTraceEvent(String eventType, String eventName, String aStepNumber, String ruleKey, RuleTraceInfo traceInfo, String aClassInstanceName, String aStepMethodName, boolean aStackTrace, ClipboardPage page, StringMap aParameterPage, StringMap aOptionalProperties);

  public abstract void logTraceEvent(String eventType, String eventName, String aStepNumber, String ruleKey, RuleTraceInfo traceInfo, String aClassInstanceName, String aStepMethodName, boolean aStackTrace, ClipboardPage page, boolean aConsiderPassedPrimaryPage, StringMap aParameterPage, StringMap aOptionalProperties);

  
  /**
   * isTraceEnabled has both a String and a RuleTraceInfo overload for its second argument, so
   * isTraceEnabled(type, null) does not compile. Cast the null to choose one.
   */
  public abstract boolean isTraceEnabled(String eventType, String ruleKey);
  
  public abstract Map getTracerSettings();
  
  public abstract boolean isTraceEnabled(String eventType, RuleTraceInfo traceInfo);
  
  public abstract boolean isLocalVariableCollectionEnabled();
  
  public abstract void modelProlog(RuleTraceInfo traceInfo);
  
  public abstract void modelEpilog(RuleTraceInfo traceInfo, Throwable error);
  
  public abstract void modelActionProlog(RuleTraceInfo traceInfo, String aActionNumber, String aActionName, Object aActionSource, Object aActionTarget, Map aOptionalProperties);
  
  public abstract void modelActionEpilog(RuleTraceInfo traceInfo, String aActionNumber, String aActionName, Object aActionSource, Object aActionTarget, Map aOptionalProperties, Throwable error);
  
  public abstract String getSortComparisonFunction(ClipboardProperty property);
  
  public abstract void terminateActivity();
  
  public abstract void checkJavaGeneration();
  
  public abstract String getJavaSource();
  
  @Deprecated
  public abstract boolean compileJavaForSyntaxCheck(ClipboardPage rulePage);
  
  public abstract void setRulesetContext(RulesetContext context);
  
  public abstract RulesetContext getRulesetContext();
  
  public abstract void validateInstances(boolean validate);
  
  public abstract boolean areInstancesValidated();
  
  public abstract boolean getConnectionsList(ClipboardPage page);
  
  public abstract String getGeneratedJavaSourceCode(String key);
  
  public abstract boolean insertionSort(boolean ascending, String[][] rows, int column, String type);
  
  /**
   * The current sortPageList describes the sort keys with three arrays: property names, directions
   * and types. The deprecated form takes a ClipboardProperty of criteria and a String[][] instead.
   */
  public abstract boolean sortPageList(ClipboardProperty pageList, String[] properties, boolean[] ascending, String[] types);

  @Deprecated
  public abstract boolean sortPageList(ClipboardProperty pageList, ClipboardProperty criteria, String[][] rows);
  
  /**
   * The extractLibrary overloads differ only by a trailing String target. extractLibraries takes a
   * raw List, with no options page and no flag.
   */
  public abstract boolean extractLibrary(ClipboardPage library, ClipboardPage options, boolean flag);
  
  public abstract boolean extractLibrary(ClipboardPage library, ClipboardPage options, boolean flag, String target);
  
  public abstract boolean extractLibraries(List libraries);
  
  public abstract void validatePreferencesForDBPage(ClipboardPage page);
  
  public abstract void validateDependenciesForDBPage(ClipboardPage page);
  
  /**
   * The one-argument getRuleSetPrerequisites returns a raw Collection. The three-argument form
   * bounds the search with minimum and maximum version strings and returns a Map from each
   * RuleSetSpecification to a collection of specifications. Both declare the checked
   * DatabaseException.
   */
  public abstract Collection getRuleSetPrerequisites(String ruleSetName)
    throws DatabaseException;
  
  /**
   * The three getFlattenedApplicationStack forms choose the application implicitly, by name and
   * version, or by a clipboard page. All three declare the checked DatabaseException and
   * InvalidConfigurationException, so every caller must handle or propagate both.
   */
  public abstract List<ClipboardPage> getFlattenedApplicationStack()
    throws DatabaseException, InvalidConfigurationException;
  
  public abstract List<ClipboardPage> getFlattenedApplicationStack(String appName, String appVersion)
    throws DatabaseException, InvalidConfigurationException;
  
  public abstract List<ClipboardPage> getFlattenedApplicationStack(ClipboardPage application)
    throws DatabaseException, InvalidConfigurationException;
  
  public abstract void validateApplicationAndRulesets(ClipboardPage application, boolean flag);
  
  public abstract Map<RuleSetSpecification, Collection<RuleSetSpecification>> getRuleSetPrerequisites(String name, String aMinVersion, String aMaxVersion)
    throws DatabaseException;
  
  public abstract boolean isValidPropertyIdentifier(String name);
  
  public abstract boolean isValidDictionaryIdentifier(String name);
  
  public abstract boolean isValidPageIdentifier(String name);
  
  public abstract boolean isBackwardChaining();
  
  public abstract boolean isPreventMissingPropertyException();
  
  public abstract String getClosestRulesetVersion(String ruleSetName, String[] versions);
  
  public abstract int getClosestRulesetVersion(LibraryMetadata.TripletMetadata[] triplets);
  
  @Deprecated
  public abstract ClipboardPage getExpressionFUA(ClipboardPage page, boolean flag);
  
  public abstract ClipboardPage getExpressionFUA(ClipboardPage page, String expression, boolean flag);
  
  public abstract boolean validateRuleSetSpec(ClipboardProperty ruleSetList, RulesetContext context)
    throws DatabaseException;
  
  public abstract RuleSetSpecification getRuleSetSpec(String spec)
    throws BadRulesetException;
  
  public abstract ClipboardProperty createRuleSetListFromApplication(String appName, String appVersion);
  
  public abstract ClipboardProperty createRuleSetListFromApplication(ClipboardPage application);
  
  public abstract boolean isRuleSetVisibleByAccessGroup(String ruleSetName, String accessGroup, ClipboardProperty ruleSetList);
  
  public abstract String getFamilyName(StringMap keys);
  
  public abstract List objectifyLibraryList(List libraries, String ruleSetName, String aLibraryName, String aFunctionName, int aParameterCount);
  
  public abstract List convertDeclarativeRuleInstance(ClipboardPage rulePage, boolean flag)
    throws DatabaseException;


  public abstract void setThreadPropertyValue(String sPropName, String sValue);

  public abstract String getUniqueFunctionName(String name, ClipboardProperty aMethodParams);

  public abstract String getDisplayFunctionName(String name, ClipboardProperty aMethodParams);

  public abstract ClipboardPropertyCollection propertyReferenceFilter(String reference, ClipboardPage page, char aMode);

  public abstract void setBackwardChaining(boolean backwardChaining);

  /**
   * This default only sets backward chaining to the argument and then returns true
   * unconditionally, so its result never reflects an outcome. For example,
   * allowMissingPropertyException(false) calls setBackwardChaining(false) and still returns true.
   * It calls nothing else, and it does not use the prevent-missing-property flag that
   * isPreventMissingPropertyException reports.
   */
  public default boolean allowMissingPropertyException(boolean aIsBackwardChaining) {
    setBackwardChaining(aIsBackwardChaining);
    return true;
  }

  public abstract boolean isAutoChainAvoided();

  public abstract void setAutoChainAvoided(boolean avoided);

  public abstract boolean isLocalizedRuleSetName(String aBaseRuleSet, String aCandidate);

  public abstract boolean isSpecializedRuleSetName(String aBaseRuleSet, String aCandidate);

  public abstract String guessUnlocalizedRuleSetName(String ruleSetName);

  public abstract List getAgentStatusData();

  public abstract boolean generateMasterLibrary(List libraries, ClipboardPage options);

  public abstract boolean generateMasterLibraryOnlyIfNeeded(ClipboardPage options);

  public abstract Map requestorContextManager(Map context);

  @Deprecated
  public abstract void handleQuiesceSystemPulse(String message);

  public abstract Object getHttpServlet();

  public abstract Object getHttpServletRequest();

  public abstract int estimateRequestorDataSize();

  public abstract int estimatePageDataSize(ClipboardPage page);

  public abstract int estimateCacheDataSize();

  public abstract List searchForString(StringMap options);

  public abstract void search(ClipboardPage searchPage);

  @Deprecated
  public abstract int profileAgent(String aOperation, Object aParameter);

  public abstract StringBuffer acquireStringBuffer();

  public abstract StringBuffer acquireStringBuffer(int capacity);

  public abstract boolean releaseStringBuffer(StringBuffer buffer);

  public abstract String exchangeForString(StringBuffer buffer);

  public abstract String exchangeForString(StringBuffer buffer, boolean release);

  public abstract int getLookupListDBFetchesPALCount();

  public abstract void incLookupListDBFetchesPALCount();

  public abstract String convertStream(String stream);

  public abstract void noteLegacyAPIUse();

  public abstract void incrementParseRuleCount();

  public abstract void startParseRuleTimer();

  public abstract void stopParseRuleTimer();

  public abstract boolean getLastBooleanInterpretation();

  public abstract PRObjectWrapperFactory getJavaPageWrapperFactory();

  public abstract boolean areLegacyDefinitionsAllowed();

  public abstract boolean setJavaPageObjectGenerationEnabled(boolean enabled);

  public abstract void updateIndex(Map entries);

  public abstract boolean setInferenceEngineActive(boolean active);

  public abstract void resetIndexBuildStatus();

  public abstract StaticContentUtils getStaticContentUtils();

  public abstract IPegaHighAvailabilityUtils getHighAvailabilityUtils();

  /**
   * This method returns nothing. Through this signature, the only results a caller can observe are
   * whatever gets written into the aExists and aIsDirectory arrays it passes in alongside
   * aLocation.
   */
  public abstract void validateServiceFileLocation(String[] aLocation, boolean[] aExists, boolean[] aIsDirectory);

  public abstract boolean isInputProcessing();

  public abstract List analyzeCode(String sourceCode, boolean isSnippet);

  /**
   * The two sendHTTPRedirect forms differ by an optional array of page names to copy.
   * setResponseThread takes the same thread name, location and page-name array, but no access
   * group.
   */
  public abstract void sendHTTPRedirect(String aAccessGroup, String aThreadName, String aLocation);

  public abstract void sendHTTPRedirect(String aAccessGroup, String aThreadName, String aLocation, String[] aPageNamesToCopy);

  public abstract Collection getStreamVersionConflicts(ClipboardPage rulePage);

  public abstract boolean isJSPRule(ClipboardPage rule);

  public abstract void setNoInvocation();

  public abstract void updateRuleUsageSnapshot(String key);

  /**
   * The two getIndexerAPI methods return different types that share a simple name. The no-argument
   * form returns the IndexerAPI imported from the search package. The IndexType form returns the
   * nextgen IndexerAPI, which is written fully qualified because the import already claims the
   * simple name.
   */
  public abstract IndexerAPI getIndexerAPI();
  
  public abstract com.lanritec.belvarex.priv.search.nextgen.IndexerAPI getIndexerAPI(IndexType type);
  
  public abstract IndexDelegatorAPI getIndexer();
  
  public abstract IndexAdmin getIndexAdminAPI();
  
  public abstract SearcherAPI getSearcherAPI();

  public abstract FilterValueReferenceResolverAPI getFilterValueReferenceResolverAPI();
  
  public abstract IndexHelperAPI getIndexHelperAPI();
  
  public abstract ClusterAPI getFTSClusterAPI();
  
  public abstract SettingsAPI getSettingsAPI();
  
  /**
   * reinitializeFTS(null) is ambiguous between the NodeSettings and Options overloads and needs a
   * cast.
   */
  public abstract void reinitializeFTS(NodeSettings settings);
  
  public abstract void reinitializeFTS(Options options);
  
  public abstract List matchStreamsToInputProperties(ClipboardPage page, String aStreamClass, List aCandidateStreamNames, Set aInputPropertyReferences);

  public abstract DeclarativePageUtils getDeclarativePageUtils();

  public abstract PushNotificationsUtils getPushNotificationsUtils();

  public abstract Object comparePages(ClipboardPage first, ClipboardPage second, Map options);

  public abstract RuleMgmtUtils getRuleMgmtUtils();

  public abstract RecordGenerationUtils getRecordGenerationUtils();

  public abstract IPrepareApplicationManager getPrepareApplicationManager();

  public abstract IGenerateApplicationManager getGenerateApplicationManager();

  public abstract IBuildApplicationManager getBuildApplicationManager();

  public abstract IRecordAPI getRecordAPIManager();

  public abstract void setPropertyType(ClipboardPage page,String fieldSourceContext);

  public abstract IAppDataModel getAppDataModel();

  public abstract String transformDataModelToJSON(ClipboardPage model);

  public abstract String transformDataModelToJSON(ClipboardPage model,BIAppModelOverride modelOverride);

  public abstract ClipboardPage publishBIDataModel();

  public abstract ClipboardPage publishBIDataModel(BIAppModelOverride modelOverride);

  public abstract IFieldsDataModelManager getFieldsModelManager();
  public abstract ValidationGridUtils getValidationGridUtils();
  public abstract ApplicationUtils getApplicationUtils();

  public abstract void handleLibraryChanges(Map args);

  @Deprecated
  public abstract GeneratedJava getImplementation(StringMap keys, String aAspect) throws FirstUseAssemblerException;

  public abstract ServiceUtilsPriv getServiceUtilsPriv();

  public abstract ConnectorUtilsPriv getConnectorUtilsPriv();

  public abstract boolean isTracebackDisplayEnabled();

  public abstract boolean isRuleSetInDependencyPath(String aRuleSetDependency, String aRuleSet);

  public abstract List getHTTPHeaders(String headerName);

  public abstract boolean executeExtract(String aClassName, String aPurpose, int mode, String fromKey, String toKey, String aExtractId);

  public abstract boolean executeExtract(String aClassName, String aPurpose, int mode, String fromKey, String toKey, String aExtractId, String options);

  public abstract void executeCommandLineExtract(String[] args, PRThread thread);

  public abstract void clearExtractXSDCache(String extractName, PRThread thread);

  public abstract boolean executeDBAddIndexColumns(String aClassName, List columns, StringBuffer aSQL);

  public abstract boolean executeDBAddIndex(String aClassName, String indexName, List columns, StringBuffer aSQL);

  public abstract List getHTTPHeaderNames();

  public abstract String getWorkIDPrefix(String className);

  public abstract IPerfTimer createPerfTimer(boolean enabled);

  public abstract ProcessEngineUtils getProcessEngineUtils();

  public abstract Thunk getThunk();

  public abstract String getNodeURL();

  public abstract void purgeFUADatabaseCache();

  public abstract void verifyCorrectnessOfAssemblyCache();

  /**
   * Cache persistence has three entry points: by a set of cache names and a type, by a type with a
   * CountDownLatch, and persistCacheObjectsNow with no arguments. A caller of the latch form can
   * block on completionSignal.await() until the count reaches zero. An untimed await waits for as
   * long as the latch is not counted down, so await(long, TimeUnit) puts a bound on the wait.
   */
  public abstract void persistCacheObjects(Set cacheNames, String aCacheType);

  public abstract void persistCacheObjectsWithCompletionSignal(String aCacheType, CountDownLatch completionSignal);

  public abstract void logCall(Map details);

  public abstract boolean isLookuplistStatsEnabled();

  public abstract String convertLegacyAssemblerName(String assemblerName);

  public abstract Class getAssemblerClass(String assemblerName);

  public abstract void logCandidateList(Map candidates, String aAspect);

  public abstract void reloadCandidateList(Map candidates, String aAspect, boolean flag);

  public abstract void rebuildVTRulesForChangedPreprocessActivity(String pzInsKey, String activityName, String appliesTo);

  public abstract UpdateManagerAPI getUpdateManagerAPI();

  public abstract IColPopulation getColumnPopulationAPI();

  public abstract IDatabaseValidationUtils getDatabaseValidationUtils();

  public abstract CEPEventInfoConclusion getCEPEventInfo(String eventName);

  public abstract void executeCEPEventAction(ClipboardPage eventPage);

  public abstract INoDBAUtils getNODBAUtils();

  public abstract PegaTranslatorUtils getTranslatorUtils();

  public abstract boolean areLibraryFunctionsInOwnClasses();

  /**
   * invokeLibraryRuntime packs its arguments into a single Object. invokeLibraryRuntimeMethod
   * takes a typed LibrarySupport.LibraryRuntimeMethod and varargs. An Object[] passed to the
   * varargs form is taken as the whole argument array, so new Object[]{a, b} arrives as two
   * arguments. To pass an array as one argument, cast it to Object.
   */
  public abstract Object invokeLibraryRuntime(Object target, Object method, Object args);

  public abstract Object invokeLibraryRuntimeMethod(LibrarySupport.LibraryRuntimeMethod method, Object... args);

  public abstract ClipboardPage popStackFrameAndReturnStepPage(PRStackFrame frame);

  /**
   * The push, the pop and both getters all take the scope string as their key argument. Pushing
   * reports a boolean, while popping returns nothing.
   */
  public abstract boolean pushScopedStepContext(String scope, String pageName, ClipboardPage page);

  public abstract void popScopedStepContext(String scope);

  public abstract ClipboardPage getScopedStepContext(String scope);

  public abstract ClipboardPage getScopedStepContextIfPresent(String scope);

  public abstract PegaCompareTools getCompareTools();

  /**
   * getCustomerChanges and getShippedSchemaChanges both return ISchemaChangesAPI, so the static
   * type does not tell them apart. getMetaDataLogger also has a no-argument form and a String form
   * that return the same IChangeLog type.
   */
  public abstract ISchemaChangesAPI getCustomerChanges();

  public abstract IChangeLog getMetaDataLogger();

  public abstract ISchemaChangesAPI getShippedSchemaChanges();

  public abstract IUpgradeApplicationSchema getUpgradeApplicationSchemaImpl();

  public abstract IChangeLog getMetaDataLogger(String str);

  public abstract boolean getLoadOnlyDeclarePageSetting();

  public abstract IReportStatistics getReportStats();

  public abstract void setResponseThread(String threadName, String aLocation, String[] aPageNamesToCopy);

  public abstract String getUniqueThreadName();

  public abstract ClipboardPage getClosestAncestorRule(ClipboardPage rulePage);

  public abstract boolean dispatchToGeneratedMethodInRule(Object aCaller, Map aMethodInfoMapping, Map aMethodCachedMapping);

  public abstract String guessUnspecializedRuleSetName(String ruleSetName);

  public abstract void writeApplicationInfoToDatabase(ClipboardPage application);

  public abstract void deleteApplicationInfoFromDatabase(ClipboardPage application);

  public abstract IInstalledProdsMgmt getHotFixProdsMgmt();

  public abstract void startApplicationAssembler(String appName, String appVersion, String accessGroup);

  public abstract boolean isThereAnyLinkedPropertyInThisPropertyReference(String className, String reference);

  public abstract ClipboardPage findAllReferencingRules(String[] ruleKeys, String[] ruleTypes, List aRulesetList, Set aRuleTypesInNonPegaRulesetsOnly, Set aRuleTypesToSkipGettingReferences);

  public abstract String getAppHashForApplication(String appName, String appVersion) throws InvalidConfigurationException;

  /**
   * The four loadAsyncDeclarativePage forms take parameters as nothing, a String, or a
   * ParameterPage, with an optional option string. loadAsyncDeclarativePage(name, null) matches
   * both two-argument forms and does not compile without a cast.
   */
  public abstract boolean loadAsyncDeclarativePage(String pageName);

  public abstract boolean loadAsyncDeclarativePage(String pageName, String params);

  public abstract boolean loadAsyncDeclarativePage(String pageName, ParameterPage params);

  public abstract boolean loadAsyncDeclarativePage(String pageName, ParameterPage params, String option);

  /**
   * The timeout is a long, and its unit is not stated in this signature. The method declares the
   * checked PRDataPagePoolException, so callers must handle or propagate it.
   */
  public abstract void waitOnLoadDataPageActivities(String pageName, long timeout) throws PRDataPagePoolException;

  public abstract boolean queueActivityForAsynchronousExecution(StringMap keys, ClipboardPage page, ParameterPage params);

  public abstract boolean queueActivityForAsynchronousExecution(StringMap keys, ClipboardPage page, ParameterPage params, String option);

  /**
   * All the property-reference readers take the same inputs: the reference text, its parts as a
   * String array, the page to resolve against, and two booleans for must-exist and
   * exception-on-invalid. The typed readers below, for BigDecimal, boolean, Date, double, int and
   * String, add a useDefault switch.
   */
  public abstract ClipboardProperty getViaPropRef(String reference, String[] parts, ClipboardPage  parentPage, boolean isMustExist, boolean isExceptionOnInvalid);

  public abstract String getStringViaPropRef(String reference, String[] parts, ClipboardPage  parentPage, boolean isMustExist, boolean isExceptionOnInvalid);

  @Deprecated
  public abstract void resolveReferences(ClipboardPage page, ParameterPage params);

  public abstract void reBuildClassMap() throws DatabaseException;

  /**
   * BigDecimal here and in setViaPropRef is the ICU BigDecimal imported at the top, not
   * java.math.BigDecimal. Results must be converted wherever a java.math value is needed.
   */
  public abstract BigDecimal getBigDecimalViaPropRef(String reference, String[] parts, ClipboardPage parentPage, boolean isMustExist, boolean isExceptionOnInvalid, boolean useDefault);

  public abstract boolean getBooleanValueViaPropRef(String reference, String[] parts, ClipboardPage parentPage, boolean isMustExist, boolean isExceptionOnInvalid, boolean useDefault);

  public abstract Date getDateValueViaPropRef(String reference, String[] parts, ClipboardPage parentPage, boolean isMustExist, boolean isExceptionOnInvalid, boolean useDefault);

  public abstract double getDoubleValueViaPropRef(String reference, String[] parts, ClipboardPage parentPage, boolean isMustExist, boolean isExceptionOnInvalid, boolean useDefault);

  public abstract int getIntegerValueViaPropRef(String reference, String[] parts, ClipboardPage parentPage, boolean isMustExist, boolean isExceptionOnInvalid, boolean useDefault);

  public abstract String getStringValueViaPropRef(String reference, String[] parts, ClipboardPage parentPage, boolean isMustExist, boolean isExceptionOnInvalid, boolean useDefault);

  /**
   * The nine setViaPropRef overloads differ only in the value type, and Java chooses among them at
   * compile time. A primitive boolean, int or double goes to its own form without boxing. A long
   * or float widens to the double form, so setViaPropRef(..., 5L, ...) stores through the double
   * overload. A Long, a java.math.BigDecimal or a String falls through to the Object form. A
   * literal null value matches several reference forms and does not compile without a cast.
   */
  public abstract void setViaPropRef(String reference, String[] parts, ClipboardPage parentPage,Object value, String aEntryCode, boolean isMustExist, boolean isExceptionOnInvalid);

  public abstract void setViaPropRef(String reference, String[] parts, ClipboardPage parentPage, Boolean value, String aEntryCode, boolean isMustExist, boolean isExceptionOnInvalid);

  public abstract void setViaPropRef(String reference, String[] parts, ClipboardPage parentPage, Integer value, String aEntryCode, boolean isMustExist, boolean isExceptionOnInvalid);

  public abstract void setViaPropRef(String reference, String[] parts, ClipboardPage parentPage, BigDecimal value, String aEntryCode, boolean isMustExist, boolean isExceptionOnInvalid);

  public abstract void setViaPropRef(String reference, String[] parts, ClipboardPage parentPage, boolean value, String aEntryCode, boolean isMustExist, boolean isExceptionOnInvalid);

  public abstract void setViaPropRef(String reference, String[] parts, ClipboardPage parentPage, Date value, String aEntryCode, boolean isMustExist, boolean isExceptionOnInvalid);

  public abstract void setViaPropRef(String reference, String[] parts, ClipboardPage parentPage, double value, String aEntryCode, boolean isMustExist, boolean isExceptionOnInvalid);

  public abstract void setViaPropRef(String reference, String[] parts, ClipboardPage parentPage, Double value, String aEntryCode, boolean isMustExist, boolean isExceptionOnInvalid);

  public abstract void setViaPropRef(String reference, String[] parts, ClipboardPage parentPage, int value, String aEntryCode, boolean isMustExist, boolean isExceptionOnInvalid);

  public abstract IAccessManagerProvider getAccessManagerProvider();

  public abstract IPropertySecurity getPropertySecurity();

  public abstract void extractWorkObject(ClipboardPage workPage, ExtractInfo extractInfo);

  public abstract void executeDeferredSQL(ClipboardPage page);

  public abstract IRDSqlGenerator getRDSqlGenerator(ClipboardPage reportDetails, ParameterPage parameters);

  public abstract IPegaMultiTenantUtils getMultiTenantUtils();

  public abstract String getURLAccessMode();

  public abstract UsageDataExtractor getUsageDataExtractor();

  public abstract UsageDataRequestGenerator getUsageDataRequestGenerator();

  public abstract boolean validateURL(String actionRequestID, Map params, Map additionalRequestParams);

  public abstract String getWorkPoolOrImplClass(String propertyWithClassName, boolean useImplementationClass);

  public abstract boolean isDirectStreamingAllowed();

  public abstract void setStreamWithAlert(ClipboardPage clipboardPage, String sStreamName, LogHelper inLog);

  public abstract void setUseNoCacheHeader(boolean use);

  public abstract String getActiveCodeSetVersion(String codeSetName);

  public abstract boolean invokeWhen(String whenRuleName, String ruleClassName, String aAssemblyTimeWhenClass);

  public abstract void invokeActivity(ClipboardPage actAsClipboardPage, ParameterPage aParamPage, String activityToInvoke, String ruleClassName, String opClassName);

  public abstract ParameterPage invokeAutomation(ParameterPage paramPage, String automationName, String className);

  public abstract ClipboardPage findPage(String pageName, String className);

  public abstract ClipboardPage findPageWithException(String pageName, String className);

  /** The named page of the requestor's clipboard, stamped with the class when it has none. */
  default ClipboardPage readPage(String pageName, String className) {
    // readPage adds nothing of its own. It forwards both arguments unchanged to findPage, so the
    // two return the same page unless an implementation overrides readPage.
    return findPage(pageName, className);
  }

  public abstract boolean notUseCachedCssSkins();

  public abstract String generateSkinCssFileKey(List skinNames, List skinValues);

  public abstract void beforeEvaluateWhen();

  public abstract void beforeEvaluateWhen(RuleTraceInfo runtimeInfo);

  public abstract void queueRecentsForSave(ClipboardPage recentsPage);

  public abstract void persistPendingRecents();

  public abstract void queueRecentsForDelete(ClipboardPage rootPaths);

  @Deprecated
  public abstract boolean isMixedModeInUsed();

  public abstract ClipboardPage findDataPageByInsKey(String insKey, ParameterPage parms);

  public abstract void validatePagesAndClasses(ClipboardPage clipboardPage);

  /**
   * findDataPage takes its parameters as Object varargs, while removeDataPage takes String
   * varargs. Any non-String value must therefore be converted to text before it can be passed to
   * removeDataPage.
   */
  public abstract ClipboardPage findDataPage(String pageName, boolean checkExistance, Object... paramValuePair);

  public abstract boolean removeDataPage(String pageName, boolean aIfPresent, String... paramValuePair);

  public abstract void saveDataPage(String pageName, ParameterPage parms, boolean writeNow);

  public abstract void saveAutoPopulate(ClipboardPage aStepPage, String aAutoPopulatePropertyName, boolean writeNow, String whenRule);

  public abstract String validateSavableAutoPopulateProperty(String property, String aClassName, ClipboardProperty pagesAndClasses);

  public abstract String validateSavableAutoPopulateProperty(String property, String aClassName);

  public abstract String getDataPageNameFromInlineSyntax(String inlineSyntax);

  /**
   * getCurrencyProperties(null) is ambiguous between the String and Locale forms and needs a cast.
   */
  public abstract CurrencyProperties getCurrencyProperties(String currencyName);

  public abstract CurrencyProperties getCurrencyProperties(Locale aLocale);

  public abstract Map<String,List<ClipboardPage>> loadCalendarCache(String sCalName);

  public abstract void clearInitialOnlyOnce();

  public abstract void executeReport(ClipboardPage reportDefinition, ParameterPage paramParms);

  public abstract void dataPageProlog(String name, RuleSet inRs);

  public abstract void dataPageEpilog(String name);

  public abstract IRDCommonUtils getRDCommonUtils();

  public abstract IContentBuilder getContentBuilder();

  public abstract void addGuardrailMessage(ClipboardProperty reportMessages, String message, StringMap params);

  public abstract void checkReportGuardrails(ClipboardPage reportDefinition, PRThread localActiveThread);

  public abstract ClipboardPage getUnlocalizedRuleMessage(String aStrClassName, String aRuleMessageName);

  public abstract String getStringFormOfRuleMessage(ClipboardPage aMessagePage, StringMap aMessageParameters);

  public abstract SAMLUtils getSAMLUtils();

  public abstract boolean isRuleAssemblySensitiveToPropertyChanges(String ruleType);

  public abstract boolean isAllowPropertyTypeChange();

  @Deprecated
  public abstract void removeFromNodeCache(ClipboardPage aInstancePage);

  public abstract void noteChange(ClipboardPage aInstancePage);

  public abstract void noteChangeUsingInsKey(String insKey);

  public abstract PegaManagement getManagementAPI();

  public abstract ClipboardPage executeActivityInContext(String aThreadName, StringMap aKeys, ParameterPage parms, String aPageName);

  public abstract ClipboardPage executeActivityInContext(String aThreadName, StringMap aKeys, ParameterPage parms, String aPageName, boolean aEnableDeclarativeProcessing);

  /**
   * Despite the is prefix, this method returns a String, not a boolean, so its result cannot be
   * used directly as a condition.
   */
  public abstract String isActiveTracerSessionAvailable();

  public abstract String getIdOfOperatorTracingThisSession();

  public abstract ITamperingUtils getTamperingUtils();

  public abstract ParameterPage createPopulatedParameterPage(String[] paramValuePair, String[] moreParams);

  public abstract ParameterPage createPopulatedParameterPage(String paramValuePair);

  /**
   * The caller casts the result, so a mismatch with returnType surfaces only as a cast failure at
   * runtime.
   */
  public abstract <T> T resolveMethodCall(String aDecoratedFuncName, String aFunctionName, Object aRuleSet, String returnType, Object... args);

  public abstract void enableRuleTrackingForCollection();

  public abstract void disableRuleTrackingForCollection();

  public abstract boolean isRuleTrackingForCollection();

  public abstract void setRuleTraceInfoForCollection(RuleTraceInfo ruleTraceInfo);

  public abstract RuleTraceInfo getRuleTraceInfoForCollectionRow();

  /**
   * runIncrementalIndexer(null) is ambiguous between the IndexerAgentType and ClipboardPage forms
   * and needs a cast.
   */
  public abstract void runIncrementalIndexer(IndexerAgentType indexAgentType);

  public abstract void runIncrementalIndexer(ClipboardPage agentclipboardPage);

  public abstract void manageIncrementalIndexer();

  public abstract void processBatchIndexingRequestFromQueue(ClipboardPage request);

  public abstract void processClassForReindexing(ClipboardPage classPage);

  public abstract void processReindexMessage(ClipboardPage message);

  public abstract void checkForConflicts();

  public abstract void reInitializeDefragDaemon(PRThread thread);

  public abstract LookupListCacheUtils getLookupListCacheUtils();

  public abstract IPackageRuntime getPackageRuntime();

  public abstract Map getClientStoreAlertSettings();

  public abstract ClipboardPage getCachedCommonPackage4OfflinePackaging();

  public abstract boolean isCachingOn4OfflinePackaging();

  public abstract IndexRequestStatus getLastIndexRequestStatus(PRThread thread);

  public abstract boolean isCheckSumValid(File fileToCheckFor, String encryptStringSum);

  public abstract IUIEngine getUIEngine();

  public abstract ISystemState getSystemState();

  public abstract PRMarkupEmitter getPRMarkupEmitter(String aEmitterImplType);

  public abstract RecordManagement getRecordManager();

  public abstract IDesignTemplateUtils getDesignTemplateUtils();

  public abstract IUIInspectorUtils getUIInspectorUtils();

  public abstract PRDocumentConverter getDocumentConverter(String contentType);

  public abstract PegaSchemaChangeUtility getSchemaChangeUtility();

  public abstract NavigationGadget getEBNavigationGadget();

  public abstract DataImportUtils getDataImportUtils();

  public abstract PushService getPushService();

  public abstract SimpleURLService getSimpleURLService();

  public abstract boolean isReleaseToggleEnabled(String toggleType, String toggleName);

  public abstract SystemOperationsProvider getSystemOperationsProvider();

  public abstract boolean triggerRequestorTerminationPulseEvent(String sKillOp, List<String> operList, String reason);

  /**
   * The void validateBIXDirectories form takes only the settings page. The boolean form adds pages
   * for output-directory status, XML-schema status and results, plus separate switches for read
   * and write validation.
   */
  public abstract void validateBIXDirectories(ClipboardPage settings);

  public abstract boolean validateBIXDirectories(ClipboardPage settings, ClipboardPage outputDirectoryStatusPage, ClipboardPage xmlSchemaStatusPage, ClipboardPage results, boolean validateRead, boolean validateWrite);

  public abstract BulkIndexUpdateAPI getBulkIndexerAPI(int batchSize);

  public abstract JWTUtils getJWTUtils();

  public abstract KeyStoreUtils getKeyStoreUtils();

  public abstract CertificateUtils getCertificateUtils();

  /**
   * These security methods take an explicit PublicAPI even though this interface is itself a
   * PublicAPI. Callers can pass either this object or any other PublicAPI instance.
   */
  public abstract boolean isPwdCompliantWithSecurityPolicies(PublicAPI publicAPI,ClipboardProperty passwordProperty, String sPassword);

  public abstract boolean isPolicyEnforced(PublicAPI publicAPI);

  public abstract IBasicAuthOperatorForReAuthValidationInfo validateBasicAuthOperatorForReAuth(PublicAPI publicAPI,String basicAuthName, String username, String password);

  public abstract ClipboardPage doS3Action(String sActionName, PublicAPI publicAPI);

  public abstract ClipboardPage handleEnableOrDisableOperatorRequest(ClipboardPage clipboardPage,ClipboardPage requestPage, ParameterPage parms);

  public abstract Set<String> getFileStorageKeys();

  public abstract Map<String, String> getFileStorageDetails(String key);

  public abstract IPassivationCleanerUtils getPassivationCleanerUtils();

  public abstract IStaticContentAGCache getStaticContentAGCache();

  public abstract IHtmlParserUtility getHTMLParserUtility();

  public abstract ISecurityEventLogger getSecurityEventLogger();

  public abstract IChannelInterface getChannelInterface();

  public abstract void populateDistinctValuesForProperties();

  @Override
  public abstract SimpleURLAPI getSimpleURLAPI();

  public abstract KMSCryptoUtils getKMSCryptoUtils();

  public abstract SecurityPolicyValidator getPolicyValidator();

  public abstract ITracerAPI getTracerAPI();

  public abstract ABACPolicyManager getABACPolicyManager();

  public abstract JavaInjectionHandler getJavaCodeInjectionHandler();

  public abstract ApplicationConfigurationManager getApplicationConfigurationManager();

  public abstract String encryptInternal(String content);

  public abstract void appendControlMarkup(String aControlName, AssemblyParameters assemblyParms);

  public abstract AssemblyParameters getStreamAssemblyParameters(String aSectionKey, String aCellPath, int aSectionCheckSum, String aControlName, ClipboardPage aCellPage, ClipboardPage aAdditionalParameters, Map<String, String> aAdditionalParametersForHash);

  public abstract boolean isPegaCloud();

  public abstract boolean validateAuthService(PublicAPI publicAPI, ClipboardPage clipboardPage, String stringKey);

  public abstract void createOrUpdateKeystore(PublicAPI publicAPI, ClipboardPage clipboardPage);

  public abstract ContentRepository getDefaultAttachmentsRepository();

  public abstract void performArchive();

  public abstract void performIndexing();

  public abstract void buildIndexes(List<String> content);

  public abstract void cancelIndexing();

  public abstract boolean isArchived(String sKey);

  public abstract void performPurge();

  public abstract void performVacuum(String schemaName, String tableName);

  public abstract LoggingServiceManager getLoggingServiceManager();

  public abstract ClientDataProvider getClientDataProvider();

  public abstract void performLocalHostOnlyAuthentication();

  public abstract HealthMonitorService getHealthMonitorService();

  public abstract QueryBuilder getQueryBuilder();

  public abstract IScenarioTestRunner getScenarioTestRunner();

  public abstract IDatasetExecutor getDatasetExecutor();

  /**
   * Unlike the typed readers above, this reader returns a plain Object and takes the target type
   * as a char code, so the caller must cast the result.
   */
  public abstract Object getNativeTypeViaPropRef(String firstReference, ClipboardPage aBasePage, boolean aAvoidAutoChain, boolean aIfPresent, boolean aBackChain, char aTargetType, Object aObject);

  public abstract IPegaDeserializationFilter getDeserializationFilter();

  public abstract void doAction(StringMap aKeys, ClipboardPage aNewStepPage, ParameterPage aNewParam, boolean ignoreCircumstance);

  public abstract String getBrowserFingerprint();

  public abstract BICommandAPI getBICommandAPI();

  public abstract IndexingCommandAPI getIndexingCommandAPI();

  public abstract CapabilityChecker getSearchCapabilities();

  public abstract SearchUpgradeAPI getSearchUpgradeAPI();

  public abstract BIStatusAPI getBIStatusAPI();

  @Deprecated
  public abstract IndexingStatusAPI getIndexingStatusAPI();

  public abstract IndexerStatusAPI getIndexerStatusAPI();

  public abstract BIRestConnectAPI getBIRestConnectAPI();

  public abstract boolean establishSystemTrustWithBI();

  public abstract String getPegaBIAPIURL();

  public abstract String getPegaBIWebURL();

  /**
   * The result type T is inferred from the EvaluateFunction passed in. The call site therefore
   * needs no cast, unlike resolveMethodCall, whose T is tied to no argument.
   */
  public abstract <T> T evaluateWithPage(ClipboardPage clipboardPage, EvaluateFunction<T> function);

  /**
   * UnsupportedOperationException is unchecked, so this throws clause documents a possibility
   * without forcing callers to catch it.
   */
  public abstract List<String> getLabelsFromLogicLine(String logic) throws UnsupportedOperationException;

  public abstract ClipboardAPI getClipboardAPI();

  public abstract PegaURLBuilder getExternalURLBuilder();

  public abstract PegaURLBuilder.IAccessGroupComponent getCurrentSessionURLBuilder();

  public abstract DataModelPublicationAPI getDataModelPublicationAPI();

  /**
   * These trailing declarations omit public abstract, but interface methods are implicitly both,
   * so they behave exactly like the explicitly marked methods above.
   */
  void applyModel(ClipboardPage contextObject, String pyClassName, ParameterPage modelParams, String aModelName);

  /**
   * A usage event can be registered either by name and category, or as an IUsageEvent.
   * createUsageEvent returns the IUsageEvent type that the second form accepts.
   */
  boolean registerUsageEvent(String eventName, String eventCategory);

  boolean registerUsageEvent(IUsageEvent event);

  IUsageEvent createUsageEvent(String eventName);

  BackgroundProcessControllerForUpgradeAPI getBackgroundProcessControllerForUpgradeAPI();

  /**
   * Convenience method for Hermes queries
   *
   * @param descriptionKey The <code>pzInsKey</code> of a Hermes Export module instance.
   * @param outputFormat A Hermes output format.
   * @param type The Java output type of the unmarshaller.
   * @param <T> The Java output type of the unmarshaller.
   * @return A hermes query export result wrapper, unmarshalled using the specified type.
   */
  <T> HermesExportResult<T> exportToHermes(String descriptionKey, String outputFormat, Class<T> type);

  IDataAPI getDataAPI();

  /**
   * Unlike the two persistCacheObjects forms, this method takes no cache names, no cache type and
   * no completion latch.
   */
  void persistCacheObjectsNow();

}
