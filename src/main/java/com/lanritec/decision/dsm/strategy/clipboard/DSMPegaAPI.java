/*
 * Wraps an existing PegaAPI so that DSM strategy code can run against a mix of its own pages and
 * the delegate's, forwarding most calls to the wrapped delegate unchanged. Each instance keeps a
 * name-keyed map of pages, filled by createPage, by putKnownPage(s), and by getProperty when it
 * meets a dotted name whose page is missing. The single-name findPage variants, dotted getProperty
 * and getIfPresent names, and the key-based applyModel dispatch consult that map before the
 * delegate. Data pages, handles, parameterised lookups, stack frames and parameters are left to
 * the delegate. Typed property-reference reads can be answered from the resolved property, while
 * every write goes to the delegate. The page factory and the shared property info provider are
 * static and built once when the class initialises; a failure to build the factory makes the whole
 * class unusable.
 */
package com.lanritec.decision.dsm.strategy.clipboard;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.SystemSettings;
import com.lanritec.belvarex.priv.ClipboardAPI;
import com.lanritec.belvarex.priv.ContentRepository;
import com.lanritec.belvarex.priv.DataImportUtils;
import com.lanritec.belvarex.priv.DeclarativePageUtils;
import com.lanritec.belvarex.priv.EvaluateFunction;
import com.lanritec.belvarex.priv.IAccessManagerProvider;
import com.lanritec.belvarex.priv.IPassivationCleanerUtils;
import com.lanritec.belvarex.priv.IPropertySecurity;
import com.lanritec.belvarex.priv.InfEngUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.priv.PushNotificationsUtils;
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
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.ClipboardPropertyCollection;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.clipboard.PRDataPagePoolException;
import com.lanritec.belvarex.pub.clipboard.mapping.ClipboardDataStreamMapper;
import com.lanritec.belvarex.pub.clipboard.mapping.DataFormat;
import com.lanritec.belvarex.pub.context.AgentUtils;
import com.lanritec.belvarex.pub.context.IBasicAuthOperatorForReAuthValidationInfo;
import com.lanritec.belvarex.pub.context.ICustomEventLogger;
import com.lanritec.belvarex.pub.context.IDesignTemplateUtils;
import com.lanritec.belvarex.pub.context.ISecurityEventLogger;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.PRAuthentication;
import com.lanritec.belvarex.pub.context.PRAuthorization;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.context.SecurityPolicyValidator;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyAliasInfo;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.generator.RuleNotFoundException;
import com.lanritec.belvarex.pub.pal.PAL;
import com.lanritec.belvarex.pub.presence.PresenceService;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.runtime.IControlRuntimeUtilities;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.ParseState;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.security.ABACPolicyManager;
import com.lanritec.belvarex.pub.security.ClientDataProvider;
import com.lanritec.belvarex.pub.security.IPegaDeserializationFilter;
import com.lanritec.belvarex.pub.session.url.PegaURLBuilder;
import com.lanritec.belvarex.pub.simpleurl.SimpleURLAPI;
import com.lanritec.belvarex.pub.state.ISystemState;
import com.lanritec.belvarex.pub.tracer.TracerUserWatchList;
import com.lanritec.belvarex.pub.util.CertificateUtils;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.EFormUtils;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.JWTUtils;
import com.lanritec.belvarex.pub.util.JavaInjectionHandler;
import com.lanritec.belvarex.pub.util.KMSCryptoUtils;
import com.lanritec.belvarex.pub.util.KeyStoreUtils;
import com.lanritec.belvarex.pub.util.PDFUtils;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRSystemSettings;
import com.lanritec.belvarex.pub.util.ParseUtils;
import com.lanritec.belvarex.pub.util.RuleSet;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.SAMLUtils;
import com.lanritec.belvarex.pub.util.ServiceUtils;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.pub.util.StructuredUtils;
import com.lanritec.belvarex.pub.util.XMLUtils;
import com.lanritec.belvarex.pub.util.currency.CurrencyProperties;
import com.lanritec.platform.clipboard.query.QueryBuilder;
import com.lanritec.platform.datamanagement.dataapi.IDataAPI;
import com.lanritec.platform.executionengine.runtime.Aspect;
import com.lanritec.platform.executionengine.runtime.RuleDispatcher;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKeyFactory;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.pegamanagement.backgroundprocess.BackgroundProcessControllerForUpgradeAPI;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthMonitorService;
import com.lanritec.platform.pegamanagement.loggermanagement.LoggingServiceManager;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * Wraps another PegaAPI and forwards most calls to it unchanged. Pages it creates, or that are
 * registered through putKnownPage(s), are held in knownPages and are found by the single-name
 * findPage variants before the delegate is consulted. Simple property references that
 * SimpleDSMPageReference can parse are read straight from the resolved property instead of going
 * through the delegate. A number of service getters return null or false here rather than
 * forwarding.
 */
public class DSMPegaAPI implements PegaAPI {
    private static final String VERSION = ModuleVersion.register("$Id: DSMPegaAPI.java 204954 2016-07-25 09:13:19Z devuser $");
    /**
     * Shared by all instances. It logs a warning when no current thread is available, an error
     * before applyModel rejects a null step page, and a warning when sortPageList is given a
     * property that is not a list.
     */
    private static final LogHelper oLog = new LogHelper(DSMPegaAPI.class);

    /**
     * Our delegate PegaAPI implementation.
     */
    private final PegaAPI delegate;

    /**
     * Factory for our ClipboardPage instances.
     */
    private static final ClipboardPageFactory clipboardPageFactory ;
    
    static {
      // The factory class is looked up by name and its no-argument constructor is invoked through
      // a method handle. The return type is changed to ClipboardPageFactory so that invokeExact
      // matches the cast at the call site exactly.
      try{
        // The class is resolved only when this initializer runs, not when this file is compiled.
        // Class.forName also runs the factory class's own static initialisation at this point. A
        // missing class raises ClassNotFoundException, which the catch below turns into a
        // PRRuntimeException.
        Class<?> clazz = Class.forName("com.lanritec.decision.dsm.strategy.clipboard.DSMClipboardPageInternalFactory");
        // A lookup created here has DSMPegaAPI's access rights. The factory is in the same
        // package, so its constructor may be public or package-private, but a private constructor
        // would make findConstructor throw IllegalAccessException.
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        // findConstructor needs a void return type. The empty parameter list selects the
        // no-argument constructor, so a factory class that has only constructors taking arguments
        // fails with NoSuchMethodException.
        MethodType type = MethodType.methodType(void.class);
        // The handle obtained here has type ()DSMClipboardPageInternalFactory. It returns the
        // concrete class, which does not yet match the ClipboardPageFactory cast that invokeExact
        // is called with below.
        MethodHandle tempConstructorHandle = lookup.findConstructor(clazz, type);
        // Between reference types, asType inserts a cast on the return value. A factory class that
        // did not implement ClipboardPageFactory would therefore pass this step and fail only when
        // invoked, with a ClassCastException that the catch wraps like any other failure.
        MethodHandle constructorHandle = tempConstructorHandle.asType(tempConstructorHandle.type().changeReturnType(ClipboardPageFactory.class));
        // invokeExact requires the call-site type to equal the handle type,
        // ()ClipboardPageFactory. Removing the asType step or the cast would make the call throw
        // WrongMethodTypeException.
        clipboardPageFactory = (ClipboardPageFactory) constructorHandle.invokeExact();
	  }catch(Throwable t){
	      // Any failure, including a missing class or a missing constructor, is rethrown here.
	      // This makes class initialisation fail, so DSMPegaAPI cannot be used at all without the
	      // factory.
	      throw new PRRuntimeException(t);
      }
    }

    /**
     * The ClipboardPage instances that were created locally or registered with this instance, by page name.
     */
    private final Map<String/*pageName*/, ClipboardPage> knownPages = new HashMap<>();

    /**
     * Created once when the class loads and handed to every instance that has no provider of its
     * own.
     */
    private static final DSMPropertyInfoProvider GLOBAL_PROVIDER = new PRPCPropertyInfoProvider();

    /**
     * Gives callers access to the wrapped instance, for example to bypass the local page lookup.
     */
    public PegaAPI getDelegate() {
        // This is exactly the object passed to the constructor. When wrappers are stacked it may
        // itself be a DSMPegaAPI, in which case that inner instance's own knownPages and shortcuts
        // still apply to calls made on it.
        return delegate;
    }

    /**
     * Parameter reads and writes resolve against the delegate's parameter state: getParamCSF,
     * getParamValue, the getParamAs family and every putParamValue overload. This wrapper keeps no
     * parameter page of its own.
     */
    @Override
    public String getParamCSF(String aParamName) 
	{ return delegate.getParamCSF(aParamName); }

	/**
	 * The delegate both writes and deletes application info. A page held in knownPages takes part
	 * only if the caller passes it in as aAppPage.
	 */
	@Override
	public void deleteApplicationInfoFromDatabase(ClipboardPage aAppPage) 
	{ delegate.deleteApplicationInfoFromDatabase(aAppPage); }

	@Override
	public Class getAssemblerClass(String aAssemblerName) 
	{ return delegate.getAssemblerClass(aAssemblerName); }

	@Override
	public IInstalledProdsMgmt getHotFixProdsMgmt() 
	{ return delegate.getHotFixProdsMgmt(); }

	/**
	 * Does nothing. GLOBAL_PROVIDER is a single static instance created once and is never rebuilt.
	 */
	public static void invalidatePropertyInfoProviders() 
	{ }

	@Override
	public String guessUnspecializedRuleSetName(String ruleSetName) 
	{ return delegate.guessUnspecializedRuleSetName(ruleSetName); }

	/**
	 * isAutoChainAvoided and setAutoChainAvoided both go to the delegate, so a value set here is
	 * the one the delegate later reports. The local shortcut in the getXViaPropRef methods neither
	 * reads this setting nor passes on avoidAutoChain.
	 */
	@Override
	public boolean isAutoChainAvoided() 
	{ return delegate.isAutoChainAvoided(); }

	@Override
	public boolean isSpecializedRuleSetName(String aRuleSetName, String aSpecialization) 
	{ return delegate.isSpecializedRuleSetName(aRuleSetName, aSpecialization); }

	/**
	 * The delegate detects linked properties from the class name and the reference text. The local
	 * property-reference shortcut further down does not consult this check before reading a
	 * property directly.
	 */
	@Override
	public boolean isThereAnyLinkedPropertyInThisPropertyReference(String aClassName, String aReference) 
	{ return delegate.isThereAnyLinkedPropertyInThisPropertyReference(aClassName, aReference); }

	@Override
	public void search(ClipboardPage aSearchPage) 
	{ delegate.search(aSearchPage); }

	@Override
	public void setAutoChainAvoided(boolean aAvoided) 
	{ delegate.setAutoChainAvoided(aAvoided); }

	@Override
	public void writeApplicationInfoToDatabase(ClipboardPage aAppPage) 
	{ delegate.writeApplicationInfoToDatabase(aAppPage); }

	@Override
	public ClipboardPage findAllReferencingRules(String[] aFirstKeys, String[] aSecondKeys, List aResults, Set aFirstSet, Set aSecondSet) 
	{ return delegate.findAllReferencingRules(aFirstKeys, aSecondKeys, aResults, aFirstSet, aSecondSet); }

	/**
	 * Unlike the single-name variants, the parameterised lookups bypass knownPages and go straight
	 * to the delegate.
	 */
	@Override
	public ClipboardPage findPage(String aPageName, ParameterPage aParamPage) 
	{ return delegate.findPage(aPageName, aParamPage); }

	/**
	 * Only the delegate interprets aIfPresent. When a parameter page is supplied, a same-named
	 * entry in knownPages is never returned, even though findPage(String) would return it.
	 */
	@Override
	public ClipboardPage findPage(String aPageName, ParameterPage aParamPage, boolean aIfPresent) 
	{ return delegate.findPage(aPageName, aParamPage, aIfPresent); }

	/**
	 * The delegate answers the CSRF token and rule security mode queries. This wrapper adds no
	 * checks of its own on these paths.
	 */
	@Override
	public String getCSRFSessionToken() 
	{ return delegate.getCSRFSessionToken(); }

	@Override
	public String getRuleSecurityMode() 
	{ return delegate.getRuleSecurityMode(); }

	@Override
	public boolean hasImplicitPrivilege(RuleTraceInfo aRuleInUse) 
	{ return delegate.hasImplicitPrivilege(aRuleInUse); }

	@Override
	public boolean hasImplicitPrivilege(String aKey1, String aKey2, String aKey3, String aKey4, String aKey5) 
	{ return delegate.hasImplicitPrivilege(aKey1, aKey2, aKey3, aKey4, aKey5); }

	@Override
	public boolean isCSRFMitigationEnabled() 
	{ return delegate.isCSRFMitigationEnabled(); }

	@Override
	public boolean isFirstActivity() 
	{ return delegate.isFirstActivity(); }

	/**
	 * Checks and removals of data pages look only at the delegate. A page registered locally under
	 * the same name stays in knownPages after removeDataPage, so findPage(String) on this instance
	 * keeps returning it.
	 */
	@Override
	public boolean isValidDataPage(String aPageName) 
	{ return delegate.isValidDataPage(aPageName); }

	@Override
	public boolean removeDataPage(String aPageName) 
	{ return delegate.removeDataPage(aPageName); }

	@Override
	public boolean removeDataPage(String aPageName, ParameterPage aParamPage) 
	{ return delegate.removeDataPage(aPageName, aParamPage); }

	@Override
	public void extractWorkObject(ClipboardPage aWorkPage, ExtractInfo aExtractInfo) 
	{ delegate.extractWorkObject(aWorkPage, aExtractInfo); }

	@Override
	public IAccessManagerProvider getAccessManagerProvider() 
	{ return delegate.getAccessManagerProvider(); }

	@Override
	public String getAppHashForApplication(String aAppName, String aAppVersion) throws InvalidConfigurationException
	{ return delegate.getAppHashForApplication(aAppName, aAppVersion); }

	@Override
	public BigDecimal getBigDecimalViaPropRef(String reference, String[] parsedReference, ClipboardPage basePage, boolean avoidAutoChain, boolean ifPresent, boolean willBeModified) 
	{	
        // When the parsed reference resolves through SimpleDSMPageReference, the value comes
        // straight from that property, and avoidAutoChain, ifPresent and willBeModified are not
        // applied. Only references it cannot parse, signalled by null, reach the delegate.
        SimpleDSMPageReference dsmReference = SimpleDSMPageReference.parse(parsedReference, basePage);
        // Only parsedReference and basePage decide whether the shortcut applies. The raw reference
        // string is never read on the local path, so if the two forms disagree, the parsed form
        // determines which property is used.
        if (dsmReference != null)
        {
            // The property performs the conversion itself, so how an empty or non-numeric value
            // behaves depends on toBigDecimal and not on the delegate's handling of the same
            // reference.
            return  dsmReference.getProperty().toBigDecimal();
        }
        
		// All six arguments, including the raw reference string, are passed on unchanged. For
		// references the parser does not accept, the delegate therefore sees the same call it
		// would see without this wrapper.
		return delegate.getBigDecimalViaPropRef(reference, parsedReference, basePage, avoidAutoChain, ifPresent, willBeModified);
	}

	@Override
	public boolean getBooleanValueViaPropRef(String reference, String[] parsedReference, ClipboardPage basePage, boolean avoidAutoChain, boolean ifPresent, boolean willBeModified) {
        // Same shortcut as the BigDecimal getter. A parsed reference is converted with toBoolean
        // and the delegate flags are not used.
        SimpleDSMPageReference dsmReference = SimpleDSMPageReference.parse(parsedReference, basePage);
        if (dsmReference != null)
        {
            // ifPresent is not consulted on this path. A reference that the parser accepts is read
            // and converted even when the caller asked only for an existing value.
            return  dsmReference.getProperty().toBoolean();
        }
        
        return delegate.getBooleanValueViaPropRef(reference, parsedReference, basePage, avoidAutoChain, ifPresent, willBeModified);
	}

	@Override
	public Date getDateValueViaPropRef(String reference, String[] parsedReference, ClipboardPage basePage, boolean avoidAutoChain, boolean ifPresent, boolean willBeModified) 
	{ 
        // Same shortcut. A parsed reference is converted with toDate.
        SimpleDSMPageReference dsmReference = SimpleDSMPageReference.parse(parsedReference, basePage);
        if (dsmReference != null)
        {
            return  dsmReference.getProperty().toDate();
        }
        
        // The delegate path keeps avoidAutoChain, ifPresent and willBeModified. The shortcut above
        // is the only place in this method where they are dropped.
        return delegate.getDateValueViaPropRef(reference, parsedReference, basePage, avoidAutoChain, ifPresent, willBeModified);
	}

	@Override
	public double getDoubleValueViaPropRef(String reference, String[] parsedReference, ClipboardPage basePage, boolean avoidAutoChain, boolean ifPresent, boolean willBeModified) 
	{ 
        SimpleDSMPageReference dsmReference = SimpleDSMPageReference.parse(parsedReference, basePage);
        if (dsmReference != null)
        {
            return  dsmReference.getProperty().toDouble();
        }
        
        return delegate.getDoubleValueViaPropRef(reference, parsedReference, basePage, avoidAutoChain, ifPresent, willBeModified);
	}

	@Override
	public IPegaHighAvailabilityUtils getHighAvailabilityUtils() 
	{ return delegate.getHighAvailabilityUtils(); }

	@Override
	public int getIntegerValueViaPropRef(String reference, String[] parsedReference, ClipboardPage basePage, boolean avoidAutoChain, boolean ifPresent, boolean willBeModified) {
        // Same shortcut. A parsed reference is converted with toInteger.
        SimpleDSMPageReference dsmReference = SimpleDSMPageReference.parse(parsedReference, basePage);
        if (dsmReference != null)
        {
            // toInteger determines what happens with a fractional or out-of-range stored value.
            // This method adds no range check of its own.
            return  dsmReference.getProperty().toInteger();
        }
        
        return delegate.getIntegerValueViaPropRef(reference, parsedReference, basePage, avoidAutoChain, ifPresent, willBeModified);
	}

	@Override
	public IPegaMultiTenantUtils getMultiTenantUtils() 
	{ return delegate.getMultiTenantUtils(); }

	/**
	 * This two-argument getRDSqlGenerator is the interface method. The three-argument variant
	 * further down drops its extra flag and reaches the delegate through the same two-argument
	 * call.
	 */
	@Override
	public IRDSqlGenerator getRDSqlGenerator(ClipboardPage standardReport, ParameterPage parameterPage) 
	{ return delegate.getRDSqlGenerator(standardReport, parameterPage); }

	/**
	 * The delegate supplies the sort comparison functions. The four-array sortPageList in this
	 * class does not use them and orders pages with DSMClipboardPageComparator instead.
	 */
	@Override
	public String getSortComparisonFunction(ClipboardProperty aProperty) 
	{	return delegate.getSortComparisonFunction(aProperty);
	}

	@Override
	public String getStringValueViaPropRef(String reference, String[] parsedReference, ClipboardPage basePage, boolean avoidAutoChain, boolean ifPresent, boolean willBeModified) 
	{ 
        // Same shortcut. A parsed reference returns the property's string value.
        SimpleDSMPageReference dsmReference = SimpleDSMPageReference.parse(parsedReference, basePage);
        if (dsmReference != null)
        {
            return  dsmReference.getProperty().getStringValue();
        }
        
        return delegate.getStringValueViaPropRef(reference, parsedReference, basePage, avoidAutoChain, ifPresent, willBeModified);
	}

	@Override
	public String getStringViaPropRef(String reference, String[] parsedReference, ClipboardPage basePage, boolean avoidAutoChain, boolean ifPresent) 
	{ 
        // Same shortcut as getStringValueViaPropRef, without the willBeModified flag.
        SimpleDSMPageReference dsmReference = SimpleDSMPageReference.parse(parsedReference, basePage);
        if (dsmReference != null)
        {
            return  dsmReference.getProperty().getStringValue();
        }
        
        return delegate.getStringViaPropRef(reference, parsedReference, basePage, avoidAutoChain, ifPresent);
	}

	@Override
	public Map getTracerSettings() 
	{ return delegate.getTracerSettings(); }

	@Override
	public String getURLAccessMode() 
	{ return delegate.getURLAccessMode(); }

	/**
	 * Usage data is not available through this wrapper, and callers receive
	 * UnsupportedOperationException.
	 */
	@Override
	public UsageDataExtractor getUsageDataExtractor() {
		// Both usage-data getters throw rather than return null, unlike the many service getters
		// in this class that return null. A caller therefore cannot test for support by checking
		// the result and must catch UnsupportedOperationException.
		throw new UnsupportedOperationException("Not supported"); }

	@Override
	public UsageDataRequestGenerator getUsageDataRequestGenerator() {
		throw new UnsupportedOperationException("Not supported");
	}

	@Override
	public ClipboardProperty getViaPropRef(String reference, String[] parsedReference, ClipboardPage basePage, boolean avoidAutoChain, boolean ifPresent)  {
        // Same shortcut. The property object itself is returned, so the caller works on the actual
        // property rather than on a copy made by the delegate.
        SimpleDSMPageReference dsmReference = SimpleDSMPageReference.parse(parsedReference, basePage);
        if (dsmReference != null)
        {
            return  dsmReference.getProperty();
        }
        // When parse returns null, ifPresent and avoidAutoChain keep their delegate meaning. Only
        // references the parser accepts lose those flags.
        return delegate.getViaPropRef(reference, parsedReference, basePage, avoidAutoChain, ifPresent);
	}

	@Override
	public String getWorkPoolOrImplClass(String someString, boolean flagB) 
	{ return delegate.getWorkPoolOrImplClass(someString, flagB); }

	@Override
	public void handleQuiesceSystemPulse(String string) 
	{ delegate.handleQuiesceSystemPulse(string); }

	/**
	 * Because delegate is final, a load started here and a later waitOnLoadDataPageActivities on
	 * this instance reach the same object. The wrapper neither tracks pending loads nor waits on
	 * them itself.
	 */
	@Override
	public boolean loadAsyncDeclarativePage(String aPageName) 
	{ return delegate.loadAsyncDeclarativePage(aPageName); }

	@Override
	public boolean loadAsyncDeclarativePage(String aPageName, String aPoolId) 
	{ return delegate.loadAsyncDeclarativePage(aPageName, aPoolId); }

	@Override
	public boolean loadAsyncDeclarativePage(String aPageName, ParameterPage aParamPage) 
	{ return delegate.loadAsyncDeclarativePage(aPageName, aParamPage); }

	@Override
	public boolean loadAsyncDeclarativePage(String aPageName, ParameterPage aParamPage, String aPoolId) 
	{ return delegate.loadAsyncDeclarativePage(aPageName, aParamPage, aPoolId); }

	/**
	 * Any DatabaseException from rebuilding the class map reaches the caller unchanged, and no
	 * local state of this wrapper is touched.
	 */
	@Override
	public void reBuildClassMap() throws DatabaseException 
	{ delegate.reBuildClassMap(); }

	/**
	 * The delegate alone resolves references on the step page. knownPages is not offered to it by
	 * this call.
	 */
	@Override
	public void resolveReferences(ClipboardPage stepPage, ParameterPage parameterPage) 
	{ delegate.resolveReferences(stepPage, parameterPage); }

	@Override
	public void setStreamWithAlert(ClipboardPage aPage, String aStream, LogHelper aLog)
	{ delegate.setStreamWithAlert(aPage, aStream, aLog); }

	/**
	 * Writes never take the local shortcut. Every setViaPropRef overload goes to the delegate,
	 * even for references that the getters resolve locally.
	 */
	@Override
	public void setViaPropRef(String reference, String[] parsedReference, ClipboardPage basePage, Object value, String entryCode, boolean ignoreDeclaratives, boolean validate) 
	{ 
        delegate.setViaPropRef(reference, parsedReference, basePage, value, entryCode, ignoreDeclaratives, validate);
	}

	@Override
	public void setViaPropRef(String reference, String[] parsedReference, ClipboardPage basePage, BigDecimal value, String entryCode, boolean ignoreDeclaratives, boolean validate) 
	{
        delegate.setViaPropRef(reference, parsedReference, basePage, value, entryCode, ignoreDeclaratives, validate);
	}

	@Override
	public void setViaPropRef(String reference, String[] parsedReference, ClipboardPage basePage, boolean value, String entryCode, boolean ignoreDeclaratives, boolean validate) 
	{
        delegate.setViaPropRef(reference, parsedReference, basePage, value, entryCode, ignoreDeclaratives, validate);
	}

	@Override
	public void setViaPropRef(String reference, String[] parsedReference, ClipboardPage basePage, Date value, String entryCode, boolean ignoreDeclaratives, boolean validate) 
	{
        delegate.setViaPropRef(reference, parsedReference, basePage, value, entryCode, ignoreDeclaratives, validate);
	}

	@Override
	public void setViaPropRef(String reference, String[] parsedReference, ClipboardPage basePage, double value, String entryCode, boolean ignoreDeclaratives, boolean validate) 
	{
        delegate.setViaPropRef(reference, parsedReference, basePage, value, entryCode, ignoreDeclaratives, validate);
	}

	@Override
	public void setViaPropRef(String reference, String[] parsedReference, ClipboardPage basePage, int value, String entryCode, boolean ignoreDeclaratives, boolean validate) 
	{
        delegate.setViaPropRef(reference, parsedReference, basePage, value, entryCode, ignoreDeclaratives, validate);
	}

	@Override
	public void startApplicationAssembler(String aApplication, String aVersion, String aContext) 
	{ delegate.startApplicationAssembler(aApplication, aVersion, aContext); }

	@Override
	public boolean validateURL(String aUrl, Map aParams, Map aOptions) 
	{ return delegate.validateURL(aUrl, aParams, aOptions); }

	@Override
	public void waitOnLoadDataPageActivities(String aPageName, long aTimeout) throws PRDataPagePoolException 
	{ delegate.waitOnLoadDataPageActivities(aPageName, aTimeout); }

	@Override
	public String getLocalizedTextForParameterizedString(String aRef, String aString)
	 { return delegate.getLocalizedTextForParameterizedString(aRef, aString); }

	@Override
	public PRStackFrame pushStackFrame(ParameterPage aNewParam, boolean aSetPrimary, boolean aNewStatus, PRStackFrame.Type aType, String aFromRule, String aInv) {
		// Every pushStackFrame overload pushes onto the delegate's stack, and popStackFrame,
		// popStackFrameAndReturnStepPage and unwind are forwarded too. Frames pushed through this
		// wrapper and through the delegate therefore share one stack.
		return delegate.pushStackFrame(aNewParam, aSetPrimary, aNewStatus, aType, aFromRule, aInv);
	}

	@Override
	public PRStackFrame pushStackFrame(ParameterPage aNewParam, boolean aSetPrimary, boolean aNewStatus, PRStackFrame.Type aType, String aFromRule, String aInv, String aVars) {
		return delegate.pushStackFrame(aNewParam, aSetPrimary, aNewStatus, aType, aFromRule, aInv, aVars);
	}

	@Override
	public PRStackFrame pushStackFrame(ParameterPage aNewParam, boolean aSetPrimary, boolean aNewStatus, PRStackFrame.Type aType, String aFromRule) {
		return delegate.pushStackFrame(aNewParam, aSetPrimary, aNewStatus, aType, aFromRule);
	}

	@Override
	public PRStackFrame pushStackFrame(ParameterPage aNewParam, ClipboardPage aStepPage, boolean aSetPrimary, boolean aNewStatus, PRStackFrame.Type aType, String aFromRule, String aInv) {
		// The step-page overloads pass the page object itself, not its name. A page built by
		// createPage here can serve as the step page without the delegate having to find it by
		// name.
		return delegate.pushStackFrame(aNewParam, aStepPage, aSetPrimary, aNewStatus, aType, aFromRule, aInv);
	}

	@Override
	public PRStackFrame pushStackFrame(ParameterPage aNewParam, ClipboardPage aStepPage, boolean aSetPrimary, boolean aNewStatus, PRStackFrame.Type aType, String aFromRule, String aInv, String aVars) {
		return delegate.pushStackFrame(aNewParam, aStepPage, aSetPrimary, aNewStatus, aType, aFromRule, aInv, aVars);
	}

	@Override
	public PRStackFrame pushStackFrame(ParameterPage aNewParam, ClipboardPage aStepPage, boolean aSetPrimary, boolean aNewStatus, PRStackFrame.Type aType, String aFromRule) {
		return delegate.pushStackFrame(aNewParam, aStepPage, aSetPrimary, aNewStatus, aType, aFromRule);
	}

	@Override
	public PRStackFrame pushStackFrame(ParameterPage aNewParam, boolean aSetPrimary, boolean aNewStatus, PRStackFrame.Type aType) {
		return delegate.pushStackFrame(aNewParam, aSetPrimary, aNewStatus, aType);
	}

	@Override
	public void logTraceEvent(String aEventType, String aEventName, String aStatus, String aRuleSet, String aClassInstanceName, String aStepMethodName, boolean aStackTrace, ClipboardPage PrimaryPage, boolean aConsiderPassedPrimaryPage, StringMap ParameterPage, StringMap OptionalProperties) {
		// Every logTraceEvent overload goes straight to the delegate without filtering. The
		// related isTraceEnabled checks are forwarded as well, so both the gate and the logging
		// are the delegate's.
		delegate.logTraceEvent(aEventType, aEventName, aStatus, aRuleSet, aClassInstanceName, aStepMethodName, aStackTrace, PrimaryPage, aConsiderPassedPrimaryPage, ParameterPage, OptionalProperties);
	}

	@Override
	public void logTraceEvent(String aEventType, String aEventName, String aStatus, RuleTraceInfo aRuleInUse, String aClassInstanceName, String aStepMethodName, boolean aStackTrace, ClipboardPage PrimaryPage, boolean aConsiderPassedPrimaryPage, StringMap ParameterPage, StringMap OptionalProperties) {
		delegate.logTraceEvent(aEventType, aEventName, aStatus, aRuleInUse, aClassInstanceName, aStepMethodName, aStackTrace, PrimaryPage, aConsiderPassedPrimaryPage, ParameterPage, OptionalProperties);
	}

	@Override
	public void logTraceEvent(String aEventType, String aEventName, String aStepNumber, String aStatus, String aRuleSet, String aClassInstanceName, String aStepMethodName, boolean aStackTrace, ClipboardPage PrimaryPage, boolean aConsiderPassedPrimaryPage, StringMap ParameterPage, StringMap OptionalProperties) {
		delegate.logTraceEvent(aEventType, aEventName, aStepNumber, aStatus, aRuleSet, aClassInstanceName, aStepMethodName, aStackTrace, PrimaryPage, aConsiderPassedPrimaryPage, ParameterPage, OptionalProperties);
	}

	@Override
	public void logTraceEvent(String aEventType, String aEventName, String aStepNumber, String aStatus, RuleTraceInfo aRuleInUse, String aClassInstanceName, String aStepMethodName, boolean aStackTrace, ClipboardPage PrimaryPage, boolean aConsiderPassedPrimaryPage, StringMap ParameterPage, StringMap OptionalProperties) {
		delegate.logTraceEvent(aEventType, aEventName, aStepNumber, aStatus, aRuleInUse, aClassInstanceName, aStepMethodName, aStackTrace, PrimaryPage, aConsiderPassedPrimaryPage, ParameterPage, OptionalProperties);
	}

	@Override
	public Map<RuleSetSpecification, Collection<RuleSetSpecification>> getRuleSetPrerequisites(String aRuleSetName, String aMinVersion, String aMaxVersion) throws DatabaseException {
		return delegate.getRuleSetPrerequisites(aRuleSetName, aMinVersion, aMaxVersion);
	}

	@Override
	public void logCandidateList(Map aParams, String aAspect) {
		delegate.logCandidateList(aParams, aAspect);
	}

	@Override
	public void reloadCandidateList(Map aParams, String aAspect, boolean forceReassemblyOnFirstUse) {
		delegate.reloadCandidateList(aParams, aAspect, forceReassemblyOnFirstUse);
	}

	/**
	 * The StringMap-keyed forms are forwarded to the delegate, unlike the class-name overloads
	 * later in this class.
	 */
	@Override
	public boolean queueActivityForAsynchronousExecution(StringMap aActivityKeys, ClipboardPage aPrimaryPage, ParameterPage aParameterPage) {
		return delegate.queueActivityForAsynchronousExecution(aActivityKeys, aPrimaryPage, aParameterPage);
	}

	@Override
	public boolean queueActivityForAsynchronousExecution(StringMap aActivityKeys, ClipboardPage aPrimaryPage, ParameterPage aParameterPage, String aPoolID) {
		return delegate.queueActivityForAsynchronousExecution(aActivityKeys, aPrimaryPage, aParameterPage, aPoolID);
	}

	@Override
	public IPropertySecurity getPropertySecurity() {
		return delegate.getPropertySecurity();
	}

	/**
	 * Get Data source generator instance for the given pages; the parser bypass flag is ignored.
	 *
	 * @param primaryPage the Report Definition page
	 * @param paramPage   the parameter page
	 * @return the sql generator
	 */
	public IRDSqlGenerator getRDSqlGenerator(ClipboardPage primaryPage, ParameterPage paramPage, boolean byPassSQLParser) {
		// The byPassSQLParser flag is dropped, so the result is the same as calling
		// getRDSqlGenerator(primaryPage, paramPage) on this instance. Because this overload is not
		// marked @Override, it is reachable only when the caller's static type is DSMPegaAPI.
		return delegate.getRDSqlGenerator(primaryPage, paramPage);
	}

	@Override
	public String getActiveCodeSetVersion(String aCodeSetName) {
		return delegate.getActiveCodeSetVersion(aCodeSetName);
	}

	@Override
	public boolean invokeWhen(String aBlockName, String aAssemblyTimeClass, String aAssemblyTimeWhenClass) {
		return delegate.invokeWhen(aBlockName, aAssemblyTimeClass, aAssemblyTimeWhenClass);
	}

	@Override
	public void invokeActivity(ClipboardPage aStepPage, ParameterPage aParamPage, String aName, String aAssemblyTimeClass, String aExplicitClass) {
		// Activities invoked this way run under the delegate. In this class only the key-based
		// applyModel dispatches with a DSMPegaAPIInternal context built over knownPages.
		delegate.invokeActivity(aStepPage, aParamPage, aName, aAssemblyTimeClass, aExplicitClass);
	}

	@Override
	public ParameterPage invokeAutomation(ParameterPage aParamPage, String aName, String resourceClass) {
		return delegate.invokeAutomation(aParamPage, aName, resourceClass);
	}

	@Override
	public String generateSkinCssFileKey(List listOfCssFiles, List listOfContextStyles) {
		return delegate.generateSkinCssFileKey(listOfCssFiles, listOfContextStyles);
	}

	@Override
	public boolean isMixedModeInUsed() {
		return delegate.isMixedModeInUsed();
	}

	@Override
	public void beforeEvaluateWhen() {
		delegate.beforeEvaluateWhen();
	}

	/**
	 * Only the no-argument beforeEvaluateWhen is forwarded. This overload always throws.
	 */
	@Override
	public void beforeEvaluateWhen(RuleTraceInfo ruleTraceInfo) {
		throw new UnsupportedOperationException("Not supported");
	}

	@Override
	public boolean notUseCachedCssSkins() {
		return delegate.notUseCachedCssSkins();
	}

	@Override
	public boolean isAsciiEncodable(char aCharacter) {
		return delegate.isAsciiEncodable(aCharacter);
	}

	@Override
	public void rebuildVTRulesForChangedPreprocessActivity(String pzInsKey, String activityOnPI, String applyProcessOn) {
		delegate.rebuildVTRulesForChangedPreprocessActivity(pzInsKey, activityOnPI, applyProcessOn);
	}

	@Override
	public void executeDeferredSQL(ClipboardPage pyExtractSQL) {
		delegate.executeDeferredSQL(pyExtractSQL);
	}

	@Override
	public void queueRecentsForSave(ClipboardPage aPage) {
		// Recents queued for save or delete and their later persistence all reach the delegate.
		// queueRecentsForSave, queueRecentsForDelete and persistPendingRecents therefore work on
		// one queue.
		delegate.queueRecentsForSave(aPage);
	}

	@Override
	public void persistPendingRecents() {
		delegate.persistPendingRecents();
	}

	@Override
	public void queueRecentsForDelete(ClipboardPage aPage) {
		delegate.queueRecentsForDelete(aPage);
	}

	/**
	 * Registers a page for lookup by the single-name findPage variants. Re-registering a name
	 * replaces the earlier page.
	 */
	public void putKnownPage(String aPageName, ClipboardPage aPage) {
		// Unlike createPage, this accepts a blank or null name and a null page; HashMap allows
		// both. A null page is stored, but the single-name findPage variants then fall through to
		// the delegate. The page's class and property info provider are not checked.
		knownPages.put(aPageName, aPage);
	}

	/**
	 * Registers pages that page lookups on this instance should find before consulting the delegate.
	 * @param aKnownPages the known pages.
	 */
	public void putKnownPages(Map<String, ClipboardPage> aKnownPages) {
		// Copies all entries into the local map. Later changes to the source map are not seen, and
		// entries with the same name replace existing ones.
		knownPages.putAll(aKnownPages);
	}

	@Override
	public ClipboardPage findDataPage(String aPageName, boolean aIfPresent, Object... aParams) {
		// Data page lookups, including parameterised ones, never consult knownPages. A page
		// registered under a data page name is returned by findPage(String) but not by
		// findDataPage.
		return delegate.findDataPage(aPageName, aIfPresent, aParams);
	}

	@Override
	public ClipboardPage findDataPageByInsKey(String aInsKey, ParameterPage aParamPage) {
		// Lookup by instance key is also left to the delegate. knownPages is keyed by page name,
		// so there is nothing local to search by key.
		return delegate.findDataPageByInsKey(aInsKey, aParamPage);
	}

	@Override
	public boolean removeDataPage(String aPageName, boolean aIfPresent, String... aParams) {
		// The varargs removeDataPage overload likewise leaves knownPages untouched, so any locally
		// registered page survives the removal.
		return delegate.removeDataPage(aPageName, aIfPresent, aParams);
	}

	@Override
	public String getDataPageNameFromInlineSyntax(String aPageName) {
		return delegate.getDataPageNameFromInlineSyntax(aPageName);
	}

	@Override
	public CurrencyProperties getCurrencyProperties(String aCurrencyCode) {
		return delegate.getCurrencyProperties(aCurrencyCode);
	}

	@Override
	public CurrencyProperties getCurrencyProperties(Locale aLocale) {
		return delegate.getCurrencyProperties(aLocale);
	}

	@Override
	public Map<String, List<ClipboardPage>> loadCalendarCache(String aCalendarName) {
		return delegate.loadCalendarCache(aCalendarName);
	}

	@Override
	public void clearInitialOnlyOnce() {
		delegate.clearInitialOnlyOnce();
	}

	@Override
	public void executeReport(ClipboardPage aContentPage, ParameterPage aParamPage) {
		delegate.executeReport(aContentPage, aParamPage);
	}

	@Override
	public IRDCommonUtils getRDCommonUtils() {
		return delegate.getRDCommonUtils();
	}

	@Override
	public IContentBuilder getContentBuilder() {
		return delegate.getContentBuilder();
	}

	@Override
	public void setUseNoCacheHeader(boolean aValue) {
		delegate.setUseNoCacheHeader(aValue);
	}

	@Override
	public SAMLUtils getSAMLUtils() {
		return delegate.getSAMLUtils();
	}

	@Override
	public void addGuardrailMessage(ClipboardProperty aAddToProperty, String aRuleMessageName, StringMap aMessageParameters) {
		delegate.addGuardrailMessage(aAddToProperty, aRuleMessageName, aMessageParameters);
	}

	@Override
	public void checkReportGuardrails(ClipboardPage contentPage, PRThread thread) {
		delegate.checkReportGuardrails(contentPage, thread);
	}

	@Override
	public ClipboardPage getUnlocalizedRuleMessage(String aStrClassName, String aRuleMessageName) {
		return delegate.getUnlocalizedRuleMessage(aStrClassName, aRuleMessageName);
	}

	@Override
	public String getStringFormOfRuleMessage(ClipboardPage aMessagePage, StringMap aMessageParameters) {
		return delegate.getStringFormOfRuleMessage(aMessagePage, aMessageParameters);
	}

	@Override
	public String getRuleMessage(String aMsgDescr, String messageClass) {
		return delegate.getRuleMessage(aMsgDescr, messageClass);
	}

	@Override
	public boolean isRuleAssemblySensitiveToPropertyChanges(String aClassName) {
		return delegate.isRuleAssemblySensitiveToPropertyChanges(aClassName);
	}

	@Override
	@Deprecated
	public void removeFromNodeCache(ClipboardPage aInstancePage) {
		delegate.removeFromNodeCache(aInstancePage);
	}

	@Override
	public void noteChange(ClipboardPage aInstancePage) {
		// The delegate receives change notifications directly. This wrapper does nothing extra
		// when a page held only in knownPages changes.
		delegate.noteChange(aInstancePage);
	}

	@Override
	public void noteChangeUsingInsKey(String aKey) {
		delegate.noteChangeUsingInsKey(aKey);
	}

	@Override
	public boolean isAllowPropertyTypeChange() {
		return delegate.isAllowPropertyTypeChange();
	}

	@Override
	public ClipboardPage executeActivityInContext(String aThreadName, StringMap aKeys, ParameterPage aParams, String aPageName) {
            // Both executeActivityInContext overloads run under the delegate, addressed by thread
            // name. The page they return is not added to knownPages.
            return delegate.executeActivityInContext(aThreadName, aKeys, aParams, aPageName);
        }
	@Override
	public ITamperingUtils getTamperingUtils() {
		return delegate.getTamperingUtils();
	}

	@Override
	public <T> T resolveMethodCall(String aDecoratedFuncName, String functionName, Object aRuleSet, String aLibrary, Object... args) {
		return delegate.resolveMethodCall(aDecoratedFuncName, functionName, aRuleSet, aLibrary, args);
	}

	@Override
	public ParameterPage createPopulatedParameterPage(String aJSONRepresentation) {
		return delegate.createPopulatedParameterPage(aJSONRepresentation);
	}

	@Override
	public ParameterPage createPopulatedParameterPage(String[] aKeys, String[] aValues) {
		// The delegate pairs keys with values. No length check happens here, unlike the check
		// sortPageList makes on its three arrays.
		return delegate.createPopulatedParameterPage(aKeys, aValues);
	}

	@Override
	public void setViaPropRef(String reference, String[] parsedReference, ClipboardPage basePage, Integer value, String entryCode, boolean ignoreDeclaratives, boolean validate) {
		// The boxed Integer, Boolean and Double setViaPropRef overloads are forwarded still boxed,
		// with a null value passed through as is. The boxed putParamValue overloads, by contrast,
		// unbox locally and throw NullPointerException on null.
		delegate.setViaPropRef(reference, parsedReference, basePage, value, entryCode, ignoreDeclaratives, validate);
	}

	@Override
	public void setViaPropRef(String reference, String[] parsedReference, ClipboardPage basePage, Boolean value, String entryCode, boolean ignoreDeclaratives, boolean validate) {
		delegate.setViaPropRef(reference, parsedReference, basePage, value, entryCode, ignoreDeclaratives, validate);
	}

	@Override
	public void setViaPropRef(String reference, String[] parsedReference, ClipboardPage basePage, Double value, String entryCode, boolean ignoreDeclaratives, boolean validate) {
		delegate.setViaPropRef(reference, parsedReference, basePage, value, entryCode, ignoreDeclaratives, validate);
	}

	@Override
	public void enableRuleTrackingForCollection() {
		// Enabling, disabling, querying and configuring rule tracking for collections all reach
		// the delegate, so these calls share one state there.
		delegate.enableRuleTrackingForCollection();
	}

	@Override
	public RuleTraceInfo getRuleTraceInfoForCollectionRow() {
		return delegate.getRuleTraceInfoForCollectionRow();
	}

	@Override
	public String getObfuscationKey() {
		return delegate.getObfuscationKey();
	}

	@Override
	public String getGlobalObfuscationKey() {
		return delegate.getGlobalObfuscationKey();
	}

	@Override
	public boolean isDirectStreamingAllowed() {
		return delegate.isDirectStreamingAllowed();
	}

	@Override
	public String getLocalizedTextForString(String aRef, String aString, boolean aReturnEmptyForLocalisedString) {
		return delegate.getLocalizedTextForString(aRef, aString, aReturnEmptyForLocalisedString);
	}

	@Override
	public String getLocalizedTextForString(String aRef, String aString, byte aMode, boolean aReturnEmptyForLocalisedString) {
		return delegate.getLocalizedTextForString(aRef, aString, aMode, aReturnEmptyForLocalisedString);
	}

	@Override
	public void dataPageProlog(String aInsKey, RuleSet aRuleset) {
		// dataPageProlog and dataPageEpilog both reach the delegate, so any pairing between them
		// is kept on that side. This wrapper records nothing between the two calls.
		delegate.dataPageProlog(aInsKey, aRuleset);
	}

	@Override
	public void dataPageEpilog(String aInsKey) {
		delegate.dataPageEpilog(aInsKey);
	}

	@Override
	public String isActiveTracerSessionAvailable() {
		return delegate.isActiveTracerSessionAvailable();
	}

	@Override
	public String getIdOfOperatorTracingThisSession() {
		return delegate.getIdOfOperatorTracingThisSession();
	}

	@Override
	public void runIncrementalIndexer(IndexerAgentType agentType) {
		// The delegate runs the indexing work. The indexing command and status APIs further down
		// come from PRModulesProvider instead, so from this class's view they are separate
		// sources.
		delegate.runIncrementalIndexer(agentType);
	}

	@Override
	public void runIncrementalIndexer(ClipboardPage page) {
		delegate.runIncrementalIndexer(page);
	}

	@Override
	public void manageIncrementalIndexer() {
		delegate.manageIncrementalIndexer();
	}

	@Override
	public void processBatchIndexingRequestFromQueue(ClipboardPage aPage) {
		delegate.processBatchIndexingRequestFromQueue(aPage);
	}

	@Override
	public void processClassForReindexing(ClipboardPage aPage) {
		delegate.processClassForReindexing(aPage);
	}

	@Override
	public void processReindexMessage(ClipboardPage aPage) {
		delegate.processReindexMessage(aPage);
	}

	@Override
	public void checkForConflicts() {
		delegate.checkForConflicts();
	}

	@Override
	public PushNotificationsUtils getPushNotificationsUtils() {
		return delegate.getPushNotificationsUtils();
	}

	@Override
	public LookupListCacheUtils getLookupListCacheUtils() {
		return delegate.getLookupListCacheUtils();
	}

	@Override
	public void reInitializeDefragDaemon(PRThread thread) {
		delegate.reInitializeDefragDaemon(thread);
	}

	@Override
	public String getFamilyName(StringMap fuaKeys) 
	{ return delegate.getFamilyName(fuaKeys); }

	@Override
	public void validateServiceFileLocation(String[] excludeLocation, boolean[] fullReplaceData, boolean[] includeExcludeFlag) 
	{ delegate.validateServiceFileLocation(excludeLocation, fullReplaceData, includeExcludeFlag); }

	/**
	 * Returns null rather than forwarding, so callers must handle a missing runtime. The same
	 * applies to the other getters in this class that return null.
	 */
	@Override
	public IPackageRuntime getPackageRuntime() {
		return null;
	}

	@Override
	public IStaticContentAGCache getStaticContentAGCache() {
		return null;
	}

	@Override
	public Map getClientStoreAlertSettings() {
		return null;
	}

	@Override
	public ClipboardPage getCachedCommonPackage4OfflinePackaging() {
		// Together with isCachingOn4OfflinePackaging returning false, this leaves no offline
		// packaging cache visible through this wrapper.
		return null;
	}

	/**
	 * Always false, so offline package caching is treated as off.
	 */
	@Override
	public boolean isCachingOn4OfflinePackaging() {
		return false;
	}

	@Override
	public List<ClipboardPage> getFlattenedApplicationStack() throws DatabaseException, InvalidConfigurationException
	{ return delegate.getFlattenedApplicationStack(); }

	@Override
	public IndexRequestStatus getLastIndexRequestStatus(PRThread thread) 
	{ return delegate.getLastIndexRequestStatus(thread); }

	@Override
	public boolean isCheckSumValid(File file, String aCheckSum) 
	{ return delegate.isCheckSumValid(file, aCheckSum); }

	@Override
	public List<ClipboardPage> getFlattenedApplicationStack(String aAppName, String aAppVer)
	throws DatabaseException, InvalidConfigurationException
	{ return delegate.getFlattenedApplicationStack(aAppName, aAppVer); }

	@Override
	public List<ClipboardPage> getFlattenedApplicationStack(ClipboardPage aAppPage) throws DatabaseException, InvalidConfigurationException
	{ return delegate.getFlattenedApplicationStack(aAppPage); }

	@Override
	public IUIEngine getUIEngine() {
		// No UI engine is exposed. getControlUtilities and getQueryBuilder further down are
		// instead taken from engine-level providers rather than returning null.
		return null;
	}

	/**
	 * Connectors are not invoked, and the result is always null.
	 */
	@Override
	public ClipboardPage invokeConnector(
			ClipboardPage aConnector, 
			ClipboardPage aStepPage, 
			ParameterPage aParams) 
	{ return null; }

	/**
	 * This matches invokeConnector returning null: this wrapper exposes neither connector
	 * invocation nor the connector utilities.
	 */
	@Override
			public ConnectorUtilsPriv getConnectorUtilsPriv() 
			{ return null; }

	@Override
	public IUIInspectorUtils getUIInspectorUtils(){
		return delegate.getUIInspectorUtils();
	}

	@Override
	public void validateApplicationAndRulesets(final ClipboardPage aAppPage, final boolean performStrictOrderChecking) {
		delegate.validateApplicationAndRulesets(aAppPage, performStrictOrderChecking);
	}

	@Override
	public ClipboardPage executeActivityInContext(String aThreadName, StringMap aKeys, ParameterPage aParams, String aPageName, boolean aEnableDeclarativeProcessing) {
		return delegate.executeActivityInContext(aThreadName, aKeys, aParams, aPageName, aEnableDeclarativeProcessing);
	}

	@Override
	public ISystemState getSystemState() {
		// Callers that read system state through this wrapper must handle null.
		// isVTableEnabledForControls reads its setting from PREngineProvider directly instead.
		return null;
	}

	@Override
	public PRMarkupEmitter getPRMarkupEmitter(String emitterImplKey) {
		return null;
	}

	@Override
	public RecordManagement getRecordManager() {
		return delegate.getRecordManager();
	}

	@Override
	public IDesignTemplateUtils getDesignTemplateUtils() {
		return null;
	}

	@Override
	public PRDocumentConverter getDocumentConverter(String anExtractFileType) {
		// Document conversion is unavailable for every anExtractFileType; null is returned
		// whatever type is asked for.
		return null;
	}

	@Override
	public PegaSchemaChangeUtility getSchemaChangeUtility() {
		return delegate.getSchemaChangeUtility();
	}

	@Override
	public Object invokeLibraryRuntimeMethod(LibrarySupport.LibraryRuntimeMethod method, Object... aArgs) {
		return delegate.invokeLibraryRuntimeMethod(method, aArgs);
	}

	@Override
	public boolean generateMasterLibraryOnlyIfNeeded(ClipboardPage aNewLibrary) {
		return delegate.generateMasterLibraryOnlyIfNeeded(aNewLibrary);
	}

	@Override
	public NavigationGadget getEBNavigationGadget() {
		return null;
	}

	@Override
	public PushService getPushService() {
		return null;
	}

	@Override
	public boolean isReleaseToggleEnabled(String anyExternalID, String toggleName) {
		return delegate.isReleaseToggleEnabled(anyExternalID, toggleName);
	}

	@Override
	public SystemOperationsProvider getSystemOperationsProvider() {
		// The system operations provider is null here, while getManagementAPI further down is
		// forwarded to the delegate.
		return null;
	}

	@Override
	public boolean triggerRequestorTerminationPulseEvent(String aAction, List<String> aValues, String aCurrentOperatorID) {
		return delegate.triggerRequestorTerminationPulseEvent(aAction, aValues, aCurrentOperatorID);
	}

	@Override
	public void validateBIXDirectories(ClipboardPage extractRulePage) {
		// The single-argument form delegates to the full form with no status pages and both
		// validation flags false, and discards its boolean result.
		delegate.validateBIXDirectories(extractRulePage, null, null, null, false, false);
	}

	@Override
	public PresenceService getPresenceService() {
		return null;
	}

	@Override
	public boolean validateBIXDirectories(ClipboardPage extractRulePage, ClipboardPage outputDirectoryStatusPage, ClipboardPage xmlSchemaStatusPage, ClipboardPage logManifestStatusPage, boolean isValidateOutputDirectory, boolean isValidateXmlSchema) {
		return delegate.validateBIXDirectories(extractRulePage, outputDirectoryStatusPage, xmlSchemaStatusPage, logManifestStatusPage, isValidateOutputDirectory, isValidateXmlSchema);
	}

	@Override
	public BulkIndexUpdateAPI getBulkIndexerAPI(int size) {
		// size is passed through without any check, and its meaning is left to the delegate.
		return delegate.getBulkIndexerAPI(size);
	}

	@Override
	public JWTUtils getJWTUtils() {
		// The JWT, key store and certificate utilities getters all return null, so callers must
		// treat these as absent.
		return null;
	}

	@Override
	public KeyStoreUtils getKeyStoreUtils() {
		return null;
	}

	@Override
	public CertificateUtils getCertificateUtils() {
		return null;
	}

	/**
	 * Always returns null and performs no action.
	 */
	@Override
	public ClipboardPage doS3Action(String aAction, PublicAPI aTools) 
	{ return null; }

	@Override
	public ICustomEventLogger getSecEventLogger() {
		return delegate.getSecEventLogger();
	}

	@Override
	public ISecurityEventLogger getSecurityEventLogger() {
		return delegate.getSecurityEventLogger();
	}

	@Override
	public ClipboardPage handleEnableOrDisableOperatorRequest(final ClipboardPage aRequestPage, final ClipboardPage aDataPage, final ParameterPage aParams) {
		return delegate.handleEnableOrDisableOperatorRequest(aRequestPage, aDataPage, aParams);
	}

	@Override
	public Set<String> getFileStorageKeys() {
		return delegate.getFileStorageKeys();
	}

	@Override
	public Map<String, String> getFileStorageDetails(String storageKey) {
		return delegate.getFileStorageDetails(storageKey);
	}

	@Override
	public ClipboardDataStreamMapper getClipboardDataStreamMapper(DataFormat aFormat) {
		return delegate.getClipboardDataStreamMapper(aFormat);
	}

	@Override
	public IPassivationCleanerUtils getPassivationCleanerUtils() {
		return delegate.getPassivationCleanerUtils();
	}

	@Override
	public IHtmlParserUtility getHTMLParserUtility() {
		return delegate.getHTMLParserUtility();
	}

	@Override
	public IChannelInterface getChannelInterface() {
		return delegate.getChannelInterface();
	}

	@Override
	public void populateDistinctValuesForProperties() {
		delegate.populateDistinctValuesForProperties();
	}

	@Override
	public SimpleURLService getSimpleURLService() {
		return null;
	}

	@Override
	public SimpleURLAPI getSimpleURLAPI() {
		return null;
	}

	@Override
	public KMSCryptoUtils getKMSCryptoUtils() {
		return null;
	}

	@Override
	public SecurityPolicyValidator getPolicyValidator() 
	{ return delegate.getPolicyValidator(); }

	@Override
	public ITracerAPI getTracerAPI() {
		// getTracerAPI returns null, yet the individual trace calls such as logTraceEvent and
		// isTraceEnabled are still forwarded. Tracing works; only the tracer API object is
		// missing.
		return null;
	}

	@Override
	public ABACPolicyManager getABACPolicyManager() {
		return delegate.getABACPolicyManager();
	}

	@Override
	public JavaInjectionHandler getJavaCodeInjectionHandler() {
		return null;
	}

	@Override
	public ApplicationConfigurationManager getApplicationConfigurationManager() {
		return delegate.getApplicationConfigurationManager();
	}

	/**
	 * Returns null instead of encrypted text.
	 */
	@Override
	public String encryptInternal(String text) {
		return null;
	}

	@Override
	public void saveDataPage(String aDataPageName, ParameterPage aParameterPage, boolean aWriteNow) {
		delegate.saveDataPage(aDataPageName, aParameterPage, aWriteNow);
	}

	@Override
	public void saveAutoPopulate(ClipboardPage aStepPage, String aPropToSave, boolean aSave, String aWhenRule) {
		delegate.saveAutoPopulate(aStepPage, aPropToSave, aSave, aWhenRule);
	}

	@Override
	public String validateSavableAutoPopulateProperty(String aPropertyName, String aClassName, ClipboardProperty pagesAndClasses) {
		return delegate.validateSavableAutoPopulateProperty(aPropertyName, aClassName, pagesAndClasses);
	}

	@Override
	public String validateSavableAutoPopulateProperty(String aPropertyName, String aClassName) {
		return delegate.validateSavableAutoPopulateProperty(aPropertyName, aClassName);
	}

	/**
	 * The answer comes from the dynamic system setting prconfig/assembly/section/vtable/default on
	 * the engine rather than from the delegate. Boolean.parseBoolean makes any value other than a
	 * case-insensitive "true", including null, count as false.
	 */
	@Override
	public boolean isVTableEnabledForControls() {
		// The value is taken from the engine's system settings, not from getSystemSettings on this
		// wrapper, which forwards to the delegate and returns the delegate's PRSystemSettings.
		SystemSettings systemSettings = PREngineProvider.getExec().getSystemSettings();
		// The setting is read on every call, so a change to the setting takes effect without
		// recreating this object.
		String versionString = systemSettings.getDynamic("PEGA-ENGINE", "prconfig/assembly/section/vtable/default");
		return Boolean.parseBoolean(versionString);
	}

	/**
	 * Does nothing, so no control markup is appended.
	 */
	@Override
	public void appendControlMarkup(String controlName, AssemblyParameters parameters) {}

	@Override
	public IControlRuntimeUtilities getControlUtilities() {
		// Taken from the engine generator, not from the delegate.
		return PREngineProvider.getGen().getRuntimeUtilitiesForControl();
	}

	/**
	 * Every argument is ignored and null is returned. This matches appendControlMarkup above,
	 * which adds nothing.
	 */
	@Override
	public AssemblyParameters getStreamAssemblyParameters(String aSectionKey, String aCellPath, int aSectionCheckSum, String aRuleName, ClipboardPage aCellPage, ClipboardPage aAdditionalParams, Map<String, String> aAdditionalParamsForHash) 
	{ return null; }

	@Override
	public boolean isPegaCloud() 
	{ return delegate.isPegaCloud(); }

	/**
	 * Always false. No authentication service is validated here.
	 */
	@Override
	public boolean validateAuthService(PublicAPI aTools, ClipboardPage aPage, String aStr) 
	{ return false; }

	/**
	 * Intentionally does nothing.
	 */
	@Override
	public void createOrUpdateKeystore(PublicAPI aTools, ClipboardPage aPage) 
	{ /* no-op */ }

	@Override
	public ContentRepository getDefaultAttachmentsRepository() 
	{ return  delegate.getDefaultAttachmentsRepository();	}

	/**
	 * Archive, purge, vacuum and indexing operations are forwarded. This wrapper keeps no record
	 * of them and does not change knownPages.
	 */
	@Override
	public void performArchive() 
	{ delegate.performArchive(); }

	@Override
	public void performIndexing() 
	{ delegate.performIndexing(); }

	@Override
	public void buildIndexes(List<String> classes) 
	{ delegate.buildIndexes(classes); }

	@Override
	public void cancelIndexing() 
	{ delegate.cancelIndexing(); }

	@Override
	public boolean isArchived(String aHandle) 
	{ return delegate.isArchived(aHandle); }

	@Override
	public void performPurge() 
	{ delegate.performPurge(); }

	@Override
	public void performVacuum(String schemaName, String tableName)
	{ delegate.performVacuum(schemaName, tableName); }

	/**
	 * No logging service manager is exposed. Logging within this class goes through the static
	 * oLog.
	 */
	@Override
	public LoggingServiceManager getLoggingServiceManager() 
	{ return null; }

	@Override
	public ClientDataProvider getClientDataProvider() {
		return delegate.getClientDataProvider();
	}

	@Override
	public void automationProlog(StringMap aKeys, ActivityTraceInfo aTraceInfo) {
		// automationProlog and both automationEpilog overloads reach the delegate, so prolog and
		// epilog bookkeeping stay in one place.
		delegate.automationProlog(aKeys, aTraceInfo);
	}

	@Override
	public void automationEpilog(StringMap aKeys, ActivityTraceInfo aTraceInfo) {
		delegate.automationEpilog(aKeys, aTraceInfo);
	}

	@Override
	public void automationEpilog(StringMap aKeys, ActivityTraceInfo aTraceInfo, ParameterPage aParamPage) {
		delegate.automationEpilog(aKeys, aTraceInfo, aParamPage);
	}

	@Override
	public String getHTMLIDForProperty(String aUIElementName) {
		return delegate.getHTMLIDForProperty(aUIElementName);
	}

	@Override
	public String getHTMLIDForProperty(boolean aIsRepeating, String aUIElementName) {
		return delegate.getHTMLIDForProperty(aIsRepeating, aUIElementName);
	}

	@Override
	public void performLocalHostOnlyAuthentication() {
		delegate.performLocalHostOnlyAuthentication();
	}

	@Override
	public HealthMonitorService getHealthMonitorService() {
		return delegate.getHealthMonitorService();
	}

	@Override
	public IndexDelegatorAPI getIndexer() {
		return delegate.getIndexer();
	}

	@Override
	public QueryBuilder getQueryBuilder() {
		// A new QueryBuilder is created on every call from the clipboard module's factory.
		return PRModulesProvider.get().getClipboard().getQueryBuilderFactory().create();
	}

	/**
	 * Always false, so every password counts as non-compliant.
	 */
	@Override
	public boolean isPwdCompliantWithSecurityPolicies(PublicAPI aTools,
			ClipboardProperty aOptPwdNameProperty, String aPwd) 
	{ return false; }

	/**
	 * Always false, so no policy counts as enforced.
	 */
	@Override
	public boolean isPolicyEnforced(PublicAPI aTools) 
	{ return false; }

	/**
	 * Returns null instead of validation info, in line with the other authentication and policy
	 * checks in this class that report false.
	 */
	@Override
	public IBasicAuthOperatorForReAuthValidationInfo validateBasicAuthOperatorForReAuth(
			PublicAPI aTools, String aAuthDssSvcKey, String aOperatorID, String aPassword)
	{ return null; }
	
	@Override
	public IPegaDeserializationFilter getDeserializationFilter() 
		{ return delegate.getDeserializationFilter(); }

	/**
	 * Scenario test running and, just below, dataset execution are not exposed; both getters
	 * return null.
	 */
	@Override
	public IScenarioTestRunner getScenarioTestRunner() 
	{ return null; }

	@Override
	public IDatasetExecutor getDatasetExecutor() 
	{ return null; }

	/**
	 * Unlike the typed getXViaPropRef methods, this native-type read has no local shortcut. Every
	 * call goes to the delegate with aDefault and all flags, simple references included.
	 */
	@Override
	public Object getNativeTypeViaPropRef(String aReference, ClipboardPage aBasePage, boolean aAvoidAutoChain, boolean aIfPresent, boolean aBackChain, char aType, Object aDefault) 
	{ return delegate.getNativeTypeViaPropRef(aReference, aBasePage, aAvoidAutoChain, aIfPresent, aBackChain, aType, aDefault); }

	@Override
	public void doAction(StringMap aKeys, ClipboardPage aNewStepPage, ParameterPage aNewParam, boolean aIgnoringCircumstance) 
	{ delegate.doAction(aKeys, aNewStepPage, aNewParam, aIgnoringCircumstance); }

	@Override
	public String getCSRFToken(PRThread aThread) {
		return delegate.getCSRFToken(aThread);
	}


	@Override
	public boolean hasJSONWebToken() 
	{ return delegate.hasJSONWebToken(); }

	@Override
	public String getBrowserFingerprint() 
	{ return delegate.getBrowserFingerprint(); }

	@Override
	public BICommandAPI getBICommandAPI() {
		// The BI and indexing APIs in this group come from the module provider, not from the
		// delegate.
		return PRModulesProvider.get().getBICommandAPI();
	}

	/**
	 * Each of these module-backed getters calls PRModulesProvider.get() on every invocation. No
	 * API object is cached in this class.
	 */
	@Override
	public IndexingCommandAPI getIndexingCommandAPI() {
		return PRModulesProvider.get().getIndexingCommandAPI();
	}

	/**
	 * Search capabilities, unlike the neighbouring command and status APIs, come from the
	 * delegate.
	 */
	@Override
	public CapabilityChecker getSearchCapabilities() 
	{ return delegate.getSearchCapabilities(); }

	@Override
	public SearchUpgradeAPI getSearchUpgradeAPI() {
		return PRModulesProvider.get().getSearchUpgradeAPI();
	}

	@Override
	public BIStatusAPI getBIStatusAPI() { return PRModulesProvider.get().getBIStatusAPI(); }

	@Override
	public IndexingStatusAPI getIndexingStatusAPI() {
		return PRModulesProvider.get().getIndexingStatusAPI();

	}

	@Override
	public IndexerStatusAPI getIndexerStatusAPI() {
		return PRModulesProvider.get().getIndexerStatusAPI();
	}

	@Override
	public BIRestConnectAPI getBIRestConnectAPI() {
		return delegate.getBIRestConnectAPI();
	}

	@Override
	public boolean establishSystemTrustWithBI() {
		return delegate.establishSystemTrustWithBI();
	}

	@Override
	public String getPegaBIAPIURL() {
		return delegate.getPegaBIAPIURL();
	}

	@Override
	public String getPegaBIWebURL() {
		return delegate.getPegaBIWebURL();
	}

	@Override
	public <T> T evaluateWithPage(ClipboardPage aPage, EvaluateFunction<T> aFunction) {
		// The function runs under the delegate with aPage. This wrapper does not make the pages in
		// knownPages visible to it.
		return delegate.evaluateWithPage(aPage, aFunction);
	}

	@Override
	public List<String> getLabelsFromLogicLine(String lineString) throws UnsupportedOperationException {
		return delegate.getLabelsFromLogicLine(lineString);
	}

	@Override
	public void disableRuleTrackingForCollection() 
	{ delegate.disableRuleTrackingForCollection(); }

	@Override
	public boolean isRuleTrackingForCollection() 
	{ return delegate.isRuleTrackingForCollection(); }

	@Override
	public void setRuleTraceInfoForCollection(RuleTraceInfo aInfo) 
	{ delegate.setRuleTraceInfoForCollection(aInfo); }

	/**
	 * The clipboard API comes from the delegate, while getQueryBuilder uses the clipboard module
	 * of PRModulesProvider. These are two separate sources.
	 */
	@Override
	public ClipboardAPI getClipboardAPI() 
	{ return delegate.getClipboardAPI(); }

	@Override
	public PegaURLBuilder getExternalURLBuilder() {
		return delegate.getExternalURLBuilder();
	}

	@Override
	public PegaURLBuilder.IAccessGroupComponent getCurrentSessionURLBuilder() {
		return delegate.getCurrentSessionURLBuilder();
	}
	
	@Override
	public DataModelPublicationAPI getDataModelPublicationAPI() {
		return delegate.getDataModelPublicationAPI();
	}

	/**
	 * Usage events are never recorded. Both overloads return false, and createUsageEvent returns
	 * null.
	 */
	@Override
	public boolean registerUsageEvent(String eventType, String eventProperty) {
		return false;
	}

	@Override
	public boolean registerUsageEvent(IUsageEvent usageEvent) {
		return false;
	}

	@Override
	public IUsageEvent createUsageEvent(String eventType) {
		return null;
	}
	
    /**
     * This four-argument applyModel forwards to the delegate. The two key-based overloads further
     * down instead dispatch locally with a DSMPegaAPIInternal built over knownPages.
     */
    @Override
    public void applyModel(ClipboardPage aStepPage, String aClass, ParameterPage aParameterPage, String aModel) {
        delegate.applyModel(aStepPage, aClass, aParameterPage, aModel);
    }

	@Override
	public BackgroundProcessControllerForUpgradeAPI getBackgroundProcessControllerForUpgradeAPI() {
		return null;
	}

	/**
	 * Always throws. This wrapper has no export to Hermes.
	 */
	@Override
	public <T> HermesExportResult<T> exportToHermes(String appName, String appVersion, Class<T> resultType) {
		throw new UnsupportedOperationException("No DSM export to Hermes");
	}
	
	@Override
  	public IDataAPI getDataAPI() {
  	    // Taken from the module provider's data manager, not from the delegate.
  	    return PRModulesProvider.get().getDataManager().getDataAPI();
  	}

	/**
	 * Set once by the constructor and handed to the factory for every page createPage builds. It
	 * is null when neither an explicit provider, a wrapped DSMPegaAPI nor a current PRThread
	 * supplies one.
	 */
	private final DSMPropertyInfoProvider propertyInfoProvider;

	/**
	 * Creates an instance that uses the provider of the given DSMPegaAPI, or the current provider.
	 *
	 * @param oEx
	 *            The PegaAPI to start with.
	 */
	public DSMPegaAPI(final PegaAPI oEx) {
		// Uses the same provider resolution as the two-argument constructor, with no explicit
		// provider.
		this(oEx, null);
	}

	/**
	 * @param oEx
	 *            the PegaAPI to start with
	 * @param props
	 *            the DSMPropertyInfoProvider instance to use in our clipboard pages
	 */
	public DSMPegaAPI(final PegaAPI oEx, final DSMPropertyInfoProvider props) {
		// The delegate is stored without a null check. A null oEx would surface only as a
		// NullPointerException from the first forwarded call.
		delegate = oEx;
		DSMPropertyInfoProvider newProps = props;
		// An explicit props argument wins. Only when it is null are the wrapped instance and then
		// the current thread consulted.
		if (newProps == null) {
			// For example, wrapping a DSMPegaAPI built with provider P and passing no props gives
			// this instance P as well. If the wrapped instance's provider is itself null, the
			// check below still falls back to the current-thread lookup.
			if (oEx instanceof DSMPegaAPI) {
				DSMPegaAPI srcEx = (DSMPegaAPI) oEx;
				newProps = srcEx.propertyInfoProvider;
			}
		}
		// propertyInfoProvider may end up null, and that null value is then passed to every page
		// created by createPage.
		propertyInfoProvider = newProps != null ? newProps : getCurrentPropertyInfoProvider();
	}

	/**
	 * Returns the shared GLOBAL_PROVIDER only when ThreadContainer has a current PRThread.
	 * Otherwise it logs a warning and returns null.
	 */
	public static DSMPropertyInfoProvider getCurrentPropertyInfoProvider() {
		// Only whether ThreadContainer.get() returns null matters. For any non-null thread, the
		// same GLOBAL_PROVIDER instance is returned.
		PRThread t = ThreadContainer.get();
		if (t == null) {
			// This warns instead of failing, so construction outside a requestor thread still
			// succeeds, and createPage then passes a null provider to the factory.
			oLog.warn("Cannot get current thread, will return null property provider");
			return null;
		}
		return GLOBAL_PROVIDER;
	}

	/**
	 * Creates a ClipboardPage instance.
	 *
	 * @param aClass
	 *            the class for the new page.
	 * @param aName
	 *            the name of the new page.
	 * @return the new page.
	 */
	@Override
	public ClipboardPage createPage(String aClass, String aName) {
		// Pages are always built by the factory loaded in the static block and carry this
		// instance's propertyInfoProvider. Any exception from the factory is rethrown wrapped in a
		// PRRuntimeException.
		try {
			// The factory receives aClass and aName unchanged. No default class is applied here,
			// even though getProperty passes @baseclass explicitly when it creates a missing page.
			ClipboardPage oResult = clipboardPageFactory.createClipboardPage(aClass, aName, propertyInfoProvider);
			// Only named pages are registered. A blank or null name still yields a page, but it
			// cannot later be found by name. A second page created with an existing name replaces
			// the earlier entry in knownPages.
			if (!StringUtils.isBlank(aName)) {
				putKnownPage(aName, oResult);
			}
			return oResult;
		} catch (Exception oEx) {
			throw new PRRuntimeException(oEx);
		}
	}

	@Override
	public ClipboardProperty accessProperty(ClipboardPage aBasePage, String aParamName, String aPropertyName) {
		// accessProperty resolves against the delegate and does not consult knownPages, unlike
		// getProperty with a dotted name.
		return delegate.accessProperty(aBasePage, aParamName, aPropertyName);
	}

	@Override
	public StringBuffer acquireStringBuffer() {
		// acquireStringBuffer, exchangeForString and releaseStringBuffer all reach the delegate,
		// so a buffer obtained through this wrapper is handed back to the same object.
		return delegate.acquireStringBuffer();
	}

	@Override
	public StringBuffer acquireStringBuffer(int aLength) {
		return delegate.acquireStringBuffer(aLength);
	}

	@Override
	public void activityEpilog(StringMap aKeys, ActivityTraceInfo aTraceInfo) {
		// The activity prolog, step and epilog hooks in this group all reach the delegate, which
		// keeps their pairing intact on one side.
		delegate.activityEpilog(aKeys, aTraceInfo);
	}

	@Override
	public void activityStepEpilog(StringMap aKeys, ActivityTraceInfo aTraceInfo, String aStep, String aMethod,
			boolean aCondition) {
		delegate.activityStepEpilog(aKeys, aTraceInfo, aStep, aMethod, aCondition);
	}

	@Override
	public void activityStepExceptionHandler(Throwable aException, StringMap aKeys, ActivityTraceInfo aTraceInfo,
			String aName) {
		delegate.activityStepExceptionHandler(aException, aKeys, aTraceInfo, aName);
	}

	@Override
	public void activityStepProlog(StringMap aKeys, ActivityTraceInfo aTraceInfo, String aName, String aMethod) {
		delegate.activityStepProlog(aKeys, aTraceInfo, aName, aMethod);
	}

	@Override
	public void activityStepSkipped(String aStep) {
		delegate.activityStepSkipped(aStep);
	}

	@Override
	public void activityStepWhenEpilog(RuleTraceInfo aTraceInfo, boolean aStepResult, boolean aResult) {
		delegate.activityStepWhenEpilog(aTraceInfo, aStepResult, aResult);
	}

	@Override
	public void activityStepWhenExpressionEpilog(RuleTraceInfo aTraceInfo, String aExpression, boolean aResult) {
		delegate.activityStepWhenExpressionEpilog(aTraceInfo, aExpression, aResult);
	}

	@Override
	public void activityStepWhenExpressionProlog(RuleTraceInfo aTraceInfo, String aMethod) {
		delegate.activityStepWhenExpressionProlog(aTraceInfo, aMethod);
	}

	public void activityStepWhenExpressionEpilog(ActivityTraceInfo aTraceInfo, String aExpression, boolean aResult) {
		delegate.activityStepWhenExpressionEpilog(aTraceInfo, aExpression, aResult);
	}

	public void activityStepWhenExpressionProlog(ActivityTraceInfo aTraceInfo, String aMethod) {
		delegate.activityStepWhenExpressionProlog(aTraceInfo, aMethod);
	}

	@Override
	public void activityStepWhenProlog(RuleTraceInfo aTraceInfo) {
		delegate.activityStepWhenProlog(aTraceInfo);
	}

	@Override
	public boolean activityProlog(StringMap aKeys, ActivityTraceInfo aTraceInfo) {
		return delegate.activityProlog(aKeys, aTraceInfo);
	}

	@Override
	public List analyzeCode(String aCode, boolean aSpecial) {
		return delegate.analyzeCode(aCode, aSpecial);
	}

	@Override
	public void applyCollection(StringMap aKeys, ClipboardPage aStepPage, ParameterPage aParamPage) {
		delegate.applyCollection(aKeys, aStepPage, aParamPage);
	}

	/**
	 * Builds lookup keys for a Rule-Obj-Model with the given name and goes through the key-based
	 * applyModel, so the local context applies here as well.
	 */
	@Override
	public void applyModel(ClipboardPage aStepPage, ParameterPage aParamPage, String aModelName) {
		// A fresh HashStringMap is built on each call, so the keys created here are never shared
		// with other callers.
		StringMap keys = new HashStringMap();
		// The two entries are what the key-based applyModel reads. pyModelName is used in its
		// error log, and the whole map becomes the virtual rule key passed to the dispatcher.
		keys.putString("pxObjClass", "Rule-Obj-Model");
		keys.putString("pyModelName", aModelName);
		applyModel(aStepPage, keys, aParamPage);
	}

	/**
	 * Dispatches the model through the execution engine, with this instance as the runtime context so that
	 * locally known pages are visible to the model.
	 */
	@Override
	public void applyModel(ClipboardPage aStepPage, StringMap aKeys, ParameterPage aParamPage) {
		// Read only for the error message. The whole aKeys map is passed to the key factory and
		// the dispatcher, so every entry in it takes part in selecting the rule.
		String modelName = aKeys.getString("pyModelName");
		// A null step page is rejected before the key is acquired, so there is no acquired key to
		// release on this path.
		if (aStepPage == null) {
			// The error is logged before the throw, so the failure is recorded even if a caller
			// catches and ignores the exception.
			oLog.error("Executable.applyModel-NoPage\t" + modelName);
			throw new InvalidReferenceException("ClipboardPage", "FUAInstance-NullMyStepPage");
		}
		String modelClass = aStepPage.getClassName();
		// A page with a null or empty class name falls back to "@baseclass".
		if (modelClass == null || modelClass.length() == 0) {
			modelClass = "@baseclass";
		}
		// A new context is built on each call over the live knownPages map, so any page registered
		// before the call is visible to the model.
		DSMPegaAPIInternal context = new DSMPegaAPIInternal(this, knownPages);
		// The dispatcher and the key factory are both looked up from PRModulesProvider on each
		// call; neither is taken from the delegate.
		RuleDispatcher dispatch = PRModulesProvider.get().getExecutionEngine().getRuleDispatcher();
		VirtualRuleKeyFactory keyFactory = PRModulesProvider.get().getExecutionEngine().getVirtualRuleKeyFactory();
		// The key is acquired before the try, so if acquire itself throws there is nothing to
		// release. Once it has been acquired, the finally below releases it.
		VirtualRuleKey vrk = keyFactory.acquire(aKeys);
		try {
			// The dispatch runs with a DSMPegaAPIInternal built over this instance and its
			// knownPages, so pages created or registered here can be resolved while the model
			// runs.
			dispatch.invokeModel(context, vrk, aKeys, aStepPage, aParamPage, Aspect.Model,
					RuleDispatcher.StackBehavior.STEP_AND_PRIMARY);
		} catch (Exception err) {
			// A RuleNotFoundException that arrives wrapped is rethrown as itself, so callers can
			// catch it by type. Any other exception is rethrown as it was received.
			if (err.getCause() instanceof RuleNotFoundException) {
				// Only the direct cause is examined. A RuleNotFoundException nested two levels
				// deep is rethrown still inside its wrapper.
				throw (RuleNotFoundException) err.getCause();
			}
			// Java's precise rethrow allows err to be thrown without a throws clause, because the
			// try block declares no checked exceptions.
			throw err;
		} finally {
			// The key taken from the factory is always released, whether the dispatch succeeds or
			// throws.
			keyFactory.release(vrk);
		}
	}

	@Override
	public boolean areInstancesValidated() {
		return delegate.areInstancesValidated();
	}

	@Override
	public boolean areLegacyDefinitionsAllowed() {
		return delegate.areLegacyDefinitionsAllowed();
	}

	@Override
	public boolean areLibraryFunctionsInOwnClasses() {
		return delegate.areLibraryFunctionsInOwnClasses();
	}

	@Override
	public boolean checkCachingHeaders(long eTag, long lastModifiedDate) {
		return delegate.checkCachingHeaders(eTag, lastModifiedDate);
	}

	@Override
	public void checkJavaGeneration() {
		delegate.checkJavaGeneration();
	}

	@Override
	public void closeHTMLDoc() {
		delegate.closeHTMLDoc();
	}

	@Override
	public Object comparePages(ClipboardPage aFirst, ClipboardPage aSecond, Map aOptions) {
		return delegate.comparePages(aFirst, aSecond, aOptions);
	}

	@Override
	public boolean compileJavaForSyntaxCheck(ClipboardPage aJava) {
		return delegate.compileJavaForSyntaxCheck(aJava);
	}

	@Override
	public List convertDeclarativeRuleInstance(ClipboardPage aStepPage, boolean aTest) throws DatabaseException {
		return delegate.convertDeclarativeRuleInstance(aStepPage, aTest);
	}

	@Override
	public String convertLegacyAssemblerName(String aAsmName) {
		return delegate.convertLegacyAssemblerName(aAsmName);
	}

	@Override
	public String convertStream(String aContent) {
		return delegate.convertStream(aContent);
	}

	@Override
	public ClipboardProperty createRuleSetListFromApplication(ClipboardPage aAppPage) {
		return delegate.createRuleSetListFromApplication(aAppPage);
	}

	@Override
	public ClipboardProperty createRuleSetListFromApplication(String aAppName, String aAppVersion) {
		return delegate.createRuleSetListFromApplication(aAppName, aAppVersion);
	}

	@Override
	public void doAction(StringMap aKeys, ClipboardPage aNewStepPage, ParameterPage aNewParam) {
		delegate.doAction(aKeys, aNewStepPage, aNewParam);
	}

	@Override
	public ParameterPage doAutomation(StringMap aKeys, ParameterPage aNewParam) {
		return delegate.doAutomation(aKeys, aNewParam);
	}

	@Override
	public void doActivity(StringMap aKeys, ClipboardPage aNewStepPage, ParameterPage aNewParam) {
		delegate.doActivity(aKeys, aNewStepPage, aNewParam);
	}

	@Override
	public boolean dispatchToGeneratedMethodInRule(Object aBase, Map aKeys, Map aTools) {
		return delegate.dispatchToGeneratedMethodInRule(aBase, aKeys, aTools);
	}

	@Override
	public void editInput(ClipboardProperty aProp, String aNewValue, String aFlags) {
		// The delegate performs input editing and validation of a property, even for properties
		// taken from pages created here.
		delegate.editInput(aProp, aNewValue, aFlags);
	}

	@Override
	public boolean editValidate(ClipboardProperty aProp, String aNewValue) {
		return delegate.editValidate(aProp, aNewValue);
	}

	@Override
	public boolean eTagMatches(long aTime) {
		return delegate.eTagMatches(aTime);
	}

	@Override
	public boolean evaluateWhen(StringMap aKeys) {
		return delegate.evaluateWhen(aKeys);
	}

	@Override
	public String exchangeForString(StringBuffer aBuf) {
		return delegate.exchangeForString(aBuf);
	}

	@Override
	public String exchangeForString(StringBuffer aBuf, boolean aUseSecure) {
		return delegate.exchangeForString(aBuf, aUseSecure);
	}

	@Override
	public void executeCEPEventAction(ClipboardPage aData) {
		delegate.executeCEPEventAction(aData);
	}

	@Override
	public boolean executeDBAddIndex(String aTable, String aIndexName, List aProps, StringBuffer aIsUnique) {
		return delegate.executeDBAddIndex(aTable, aIndexName, aProps, aIsUnique);
	}

	@Override
	public boolean executeDBAddIndexColumns(String aTable, List aProps, StringBuffer aIsUnique) {
		return delegate.executeDBAddIndexColumns(aTable, aProps, aIsUnique);
	}

	@Override
	public boolean executeExtract(String aRuleName, String aSchema, int aFileTypeCode, String sXMLDeclaration,
			String aXMLNamespace, String aFilePath) {
		return delegate.executeExtract(aRuleName, aSchema, aFileTypeCode, sXMLDeclaration, aXMLNamespace, aFilePath);
	}

	@Override
	public boolean executeExtract(String aRuleName, String aSchema, int aFileTypeCode, String sXMLDeclaration,
			String aXMLNamespace, String aFilePath, String aInputType) {
		return delegate.executeExtract(aRuleName, aSchema, aFileTypeCode, sXMLDeclaration, aXMLNamespace, aFilePath, aInputType);
	}

	@Override
	public String entryHandle2Reference(String aTextRef) {
		return delegate.entryHandle2Reference(aTextRef);
	}

	@Override
	public int estimateCacheDataSize() {
		// The size estimates come from the delegate. This wrapper adds nothing for pages held only
		// in knownPages.
		return delegate.estimateCacheDataSize();
	}

	@Override
	public int estimatePageDataSize(ClipboardPage aPage) {
		return delegate.estimatePageDataSize(aPage);
	}

	@Override
	public int estimateRequestorDataSize() {
		return delegate.estimateRequestorDataSize();
	}

	@Override
	public boolean extractLibrary(ClipboardPage aExtractPage, ClipboardPage aResultPage, boolean aValidate) {
		return delegate.extractLibrary(aExtractPage, aResultPage, aValidate);
	}

	@Override
	public boolean extractLibraries(List aExtractPages) {
		return delegate.extractLibraries(aExtractPages);
	}

	@Override
	public boolean extractLibrary(ClipboardPage aExtractPage, ClipboardPage aResultPage, boolean aValidate,
			String aFileName) {
		return delegate.extractLibrary(aExtractPage, aResultPage, aValidate, aFileName);
	}

	@Override
	public void executeCommandLineExtract(String[] args, PRThread thread) {
		delegate.executeCommandLineExtract(args, thread);
	}
	
	@Override
	public void clearExtractXSDCache(String pyID, PRThread thread) {
		delegate.clearExtractXSDCache(pyID, thread);
	}

	/**
	 * Locally known pages shadow any delegate page with the same name. The delegate is asked only
	 * when no local entry exists, including when the entry was stored as null.
	 */
	@Override
	public ClipboardPage findPage(String aPageName) {
		// A null aPageName is a legal HashMap key and is looked up locally before the delegate is
		// asked. For example, after createPage("X", "Temp"), findPage("Temp") returns that page
		// without calling the delegate.
		ClipboardPage oPage = knownPages.get(aPageName);
		if (oPage == null) {
			oPage = delegate.findPage(aPageName);
		}
		return oPage;
	}

	/**
	 * Same lookup order as findPage. The delegate's exception behaviour applies only when the name
	 * is not known locally.
	 */
	@Override
	public ClipboardPage findPageWithException(String aPageName) {
		ClipboardPage oPage = knownPages.get(aPageName);
		if (oPage == null) {
			oPage = delegate.findPageWithException(aPageName);
		}
		return oPage;
	}

	@Override
	public ClipboardPage findPage(String aPageName, boolean aIfPresent) {
		ClipboardPage oPage = knownPages.get(aPageName);
		if (oPage == null) {
			// On a local hit, aIfPresent is never passed on. It matters only for names the map
			// does not hold.
			oPage = delegate.findPage(aPageName, aIfPresent);
		}
		return oPage;
	}

	@Override
	public ClipboardPage findPageByHandle(String aHandle) {
		// knownPages is keyed by name and is not searched by handle, so this lookup is entirely
		// the delegate's.
		return delegate.findPageByHandle(aHandle);
	}

	/**
	 * The page reference is matched against knownPages as a plain name, and the class name is not
	 * checked for a local hit.
	 */
	@Override
	public ClipboardPage findPage(String aPageReference, String aClassName) {
		ClipboardPage oPage = knownPages.get(aPageReference);
		if (oPage == null) {
			// For example, findPage("Temp", "Some-Class") returns a locally registered Temp page
			// whatever its class. Only on a miss are both arguments passed to the delegate.
			oPage = delegate.findPage(aPageReference, aClassName);
		}
		return oPage;
	}

	/**
	 * Local hits are returned without checking the class name, as in the two-argument findPage.
	 */
	@Override
	public ClipboardPage findPageWithException(String aPageReference, String aClassName) {
		ClipboardPage oPage = knownPages.get(aPageReference);
		if (oPage == null) {
			oPage = delegate.findPageWithException(aPageReference, aClassName);
		}
		return oPage;
	}

	@Override
	public String formatMessage(String aLocaleStr, Database aDB) {
		return delegate.formatMessage(aLocaleStr, aDB);
	}

	@Override
	public ClipboardPage generateAgentDataPage(ClipboardPage aAgentPage) {
		return delegate.generateAgentDataPage(aAgentPage);
	}

	@Override
	public boolean generateMasterLibrary(List aImports, ClipboardPage aOptions) {
		return delegate.generateMasterLibrary(aImports, aOptions);
	}

	@Override
	public String getActivityClassName() {
		return delegate.getActivityClassName();
	}

	@Override
	public ProcessingStatus getActivityStatus() {
		return delegate.getActivityStatus();
	}

	@Override
	public List getAgentStatusData() {
		return delegate.getAgentStatusData();
	}

	@Override
	public AgentUtils getAgentUtils() {
		return delegate.getAgentUtils();
	}

	@Override
	public Object getAliasValue(ClipboardPage aBase, ImmutablePropertyAliasInfo aInfo) {
		return delegate.getAliasValue(aBase, aInfo);
	}

	@Override
	public Object getAliasValue(ClipboardPage aBase, String aClassName, String aPropertyName) {
		return delegate.getAliasValue(aBase, aClassName, aPropertyName);
	}

	@Override
	public Object getAliasValue(String aPrimaryClass, String aAliasValue) {
		return delegate.getAliasValue(aPrimaryClass, aAliasValue);
	}

	@Override
	public PRAuthentication getAuthenticationHandle() {
		return delegate.getAuthenticationHandle();
	}

	@Override
	public PRAuthorization getAuthorizationHandle() {
		return delegate.getAuthorizationHandle();
	}

	@Override
	public CEPEventInfoConclusion getCEPEventInfo(String aEvent) {
		return delegate.getCEPEventInfo(aEvent);
	}

	@Override
	public String getCircumstanceValue(String aProperty) {
		return delegate.getCircumstanceValue(aProperty);
	}

	@Override
	public String getClosestRulesetVersion(String aRuleset, String[] aVersion) {
		return delegate.getClosestRulesetVersion(aRuleset, aVersion);
	}

	@Override
	public int getClosestRulesetVersion(LibraryMetadata.TripletMetadata[] aData) {
		return delegate.getClosestRulesetVersion(aData);
	}

	@Override
	public ClipboardPage getClosestAncestorRule(ClipboardPage aSide2Page) {
		return delegate.getClosestAncestorRule(aSide2Page);
	}

	@Override
	public IColPopulation getColumnPopulationAPI() {
		return delegate.getColumnPopulationAPI();
	}

	@Override
	public PegaCompareTools getCompareTools() {
		return delegate.getCompareTools();
	}

	@Override
	public ISchemaChangesAPI getCustomerChanges() {
		return delegate.getCustomerChanges();
	}

	@Override
	public IUpgradeApplicationSchema getUpgradeApplicationSchemaImpl() {
		return delegate.getUpgradeApplicationSchemaImpl();
	}

	@Override
	public boolean getLoadOnlyDeclarePageSetting() {
		return delegate.getLoadOnlyDeclarePageSetting();
	}

	@Override
	public IChangeLog getMetaDataLogger() {
		return delegate.getMetaDataLogger();
	}

	@Override
	public IChangeLog getMetaDataLogger(String aName) {
		return delegate.getMetaDataLogger(aName);
	}

	@Override
	public INoDBAUtils getNODBAUtils() {
		return delegate.getNODBAUtils();
	}

	@Override
	public IReportStatistics getReportStats() {
		return delegate.getReportStats();
	}

	@Override
	public ClipboardPage getScopedStepContext(String aContext) {
		// Scoped step contexts are pushed and popped on the delegate through the forwarded push
		// and pop methods below, so these lookups see the delegate's stack.
		return delegate.getScopedStepContext(aContext);
	}

	@Override
	public ClipboardPage getScopedStepContextIfPresent(String aContext) {
		return delegate.getScopedStepContextIfPresent(aContext);
	}

	@Override
	public ISchemaChangesAPI getShippedSchemaChanges() {
		return delegate.getShippedSchemaChanges();
	}

	@Override
	public PegaTranslatorUtils getTranslatorUtils() {
		return delegate.getTranslatorUtils();
	}

	@Override
	public String getUniqueThreadName() {
		return delegate.getUniqueThreadName();
	}

	@Override
	public Object invokeLibraryRuntime(Object aFirst, Object aSecond, Object aThird) {
		return delegate.invokeLibraryRuntime(aFirst, aSecond, aThird);
	}

	@Override
	public void persistCacheObjectsWithCompletionSignal(String aName, CountDownLatch aLatch) {
		// The latch is handed to the delegate. This wrapper neither waits on it nor counts it
		// down.
		delegate.persistCacheObjectsWithCompletionSignal(aName, aLatch);
	}

	@Override
	public void popScopedStepContext(String aContext) {
		delegate.popScopedStepContext(aContext);
	}

	@Override
	public ClipboardPage popStackFrameAndReturnStepPage(PRStackFrame aFrame) {
		return delegate.popStackFrameAndReturnStepPage(aFrame);
	}

	@Override
	public boolean pushScopedStepContext(String aContext, String aPageName, ClipboardPage aPage) {
		// The page is passed by reference and is not added to knownPages. A later findPage by that
		// name on this instance checks the local map first and only then asks the delegate.
		return delegate.pushScopedStepContext(aContext, aPageName, aPage);
	}

	@Override
	public void setResponseThread(String aThreadName, String aTarget, String[] aValues) {
		delegate.setResponseThread(aThreadName, aTarget, aValues);
	}

	@Override
	public boolean getConnectionsList(ClipboardPage aBase) {
		return delegate.getConnectionsList(aBase);
	}

	@Override
	public PegaManagement getManagementAPI() {
		return delegate.getManagementAPI();
	}

	@Override
	public TracerUserWatchList getTracerUserWatchList() {
		return delegate.getTracerUserWatchList();
	}

	@Override
	public Database getDatabase() {
		return delegate.getDatabase();
	}

	@Override
	public IDatabaseValidationUtils getDatabaseValidationUtils() {
		return delegate.getDatabaseValidationUtils();
	}

	@Override
	public DateTimeUtils getDateTimeUtils() {
		return delegate.getDateTimeUtils();
	}

	@Override
	public DeclarativePageUtils getDeclarativePageUtils() {
		return delegate.getDeclarativePageUtils();
	}

	@Override
	public DataImportUtils getDataImportUtils() {
		return delegate.getDataImportUtils();
	}

	@Override
	public Dictionary getDictionary() {
		// The dictionary comes from the delegate, while pages created here are built with this
		// instance's propertyInfoProvider. The two can differ.
		return delegate.getDictionary();
	}

	@Override
	public EFormUtils getEFormUtils() {
		return delegate.getEFormUtils();
	}

	@Override
	public ClipboardPage getExpressionFUA(ClipboardPage aBase, boolean aCache) {
		return delegate.getExpressionFUA(aBase, aCache);
	}

	@Override
	public ClipboardPage getExpressionFUA(ClipboardPage aBase, String aParams, boolean aValue) {
		return delegate.getExpressionFUA(aBase, aParams, aValue);
	}

	@Override
	public String getGeneratedJavaSourceCode(String aClassName) {
		return delegate.getGeneratedJavaSourceCode(aClassName);
	}

	/**
	 * Same split as getProperty. Here a missing page yields null and nothing is created, so this
	 * method never adds entries to knownPages.
	 */
	@Override
	public ClipboardProperty getIfPresent(String name) {
		// A null name throws NullPointerException here. For "Customer.Name", idx is 8, pageName is
		// "Customer" and propName is ".Name", keeping the leading dot for the page's getProperty.
		int idx = name.indexOf('.');
		if (idx > 0) {
			String pageName = name.substring(0, idx);
			String propName = name.substring(idx);
			// This is this class's single-name findPage, so a local page wins and the delegate is
			// asked only on a miss. The result decides between reading a property and returning
			// null.
			ClipboardPage oPage = findPage(pageName);
			if (oPage != null) {
				return oPage.getProperty(propName);
			} else {
				// page not found
				return null;
			}
		}
		// Names with no dot or with a leading dot, such as "Name" or ".Name", are handed to the
		// delegate whole.
		return delegate.getIfPresent(name);
	}

	public GeneratedJava getImplementation(StringMap aSearchKeys) throws FirstUseAssemblerException {
		// The cast is made on every call. A delegate that does not implement IExecutable throws
		// ClassCastException here rather than at construction.
		return ((IExecutable) delegate).getImplementation(aSearchKeys);
	}

	@Override
	public GeneratedJava getImplementation(StringMap aSearchKeys, String aFUAInstance) throws FirstUseAssemblerException {
		return delegate.getImplementation(aSearchKeys, aFUAInstance);
	}

	@Override
	public IndexerAPI getIndexerAPI() {
		return delegate.getIndexerAPI();
	}

	@Override
	public com.lanritec.belvarex.priv.search.nextgen.IndexerAPI getIndexerAPI(IndexType type) {
		// The return type is the nextgen IndexerAPI, which differs from the IndexerAPI returned by
		// the no-argument overload above; the delegate supplies both.
		return delegate.getIndexerAPI(type);
	}

	@Override
	public IndexAdmin getIndexAdminAPI() {
		return delegate.getIndexAdminAPI();
	}

	@Override
	public IndexHelperAPI getIndexHelperAPI() {
		return delegate.getIndexHelperAPI();
	}

	@Override
	public SearcherAPI getSearcherAPI() {
		return delegate.getSearcherAPI();
	}

	@Override
	public FilterValueReferenceResolverAPI getFilterValueReferenceResolverAPI() {
		return delegate.getFilterValueReferenceResolverAPI();
	}

	@Override
	public ClusterAPI getFTSClusterAPI() {
		return delegate.getFTSClusterAPI();
	}

	@Override
	public SettingsAPI getSettingsAPI() {
		return delegate.getSettingsAPI();
	}

	@Override
	public void reinitializeFTS(NodeSettings settings) {
		delegate.reinitializeFTS(settings);
	}

	@Override
	public void reinitializeFTS(Options options) {
		delegate.reinitializeFTS(options);
	}

	@Override
	public InfEngUtils getInfEngUtils() {
		return delegate.getInfEngUtils();
	}

	@Override
	public PRObjectWrapperFactory getJavaPageWrapperFactory() {
		return delegate.getJavaPageWrapperFactory();

	}

	@Override
	public String getJavaSource() {
		return delegate.getJavaSource();
	}

	@Override
	public boolean getLastBooleanInterpretation() {
		return delegate.getLastBooleanInterpretation();
	}

	@Override
	public String getLocalizedText(String aRef) {
		return delegate.getLocalizedText(aRef);
	}

	@Override
	public String getLocalizedTextForString(String aSelector, String aSource, byte aUseRulesetChain) {
		return delegate.getLocalizedTextForString(aSelector, aSource, aUseRulesetChain);
	}

	@Override
	public String getLocalizedTextForString(String aSelector, String aSource) {
		return delegate.getLocalizedTextForString(aSelector, aSource);
	}

	@Override
	public int getLookupListDBFetchesPALCount() {
		return delegate.getLookupListDBFetchesPALCount();
	}

	@Override
	public Map getMetadata(StringMap aToWhere, ClipboardPage aStepPage) {
		return delegate.getMetadata(aToWhere, aStepPage);
	}

	@Override
	public String getNodeURL() {
		return delegate.getNodeURL();
	}

	@Override
	public PAL getPAL() {
		return delegate.getPAL();
	}

	@Override
	public PDFUtils getPDFUtils() {
		return delegate.getPDFUtils();
	}

	@Override
	public IPRCrypto getPRCrypto() {
		return delegate.getPRCrypto();
	}

	@Override
	public BigDecimal getParamAsBigDecimal(char aType, String aSelector) {
		return delegate.getParamAsBigDecimal(aType, aSelector);
	}

	@Override
	public boolean getParamAsBoolean(char aType, String aSelector) {
		return delegate.getParamAsBoolean(aType, aSelector);
	}

	@Override
	public Date getParamAsDate(char aType, String aSelector) {
		return delegate.getParamAsDate(aType, aSelector);
	}

	@Override
	public double getParamAsDouble(char aType, String aSelector) {
		return delegate.getParamAsDouble(aType, aSelector);
	}

	@Override
	public int getParamAsInteger(char aType, String aSelector) {
		return delegate.getParamAsInteger(aType, aSelector);
	}

	@Override
	public String getParamValue(String aSelector) {
		return delegate.getParamValue(aSelector);
	}

	@Override
	public ParameterPage getParameterPage() {
		return delegate.getParameterPage();
	}

	@Override
	public ParseState getParseState(InputStream aStream) {
		return delegate.getParseState(aStream);
	}

	@Override
	public ParseState getParseState(Reader aReader) {
		return delegate.getParseState(aReader);
	}

	@Override
	public ParseUtils getParseUtils() {
		return delegate.getParseUtils();
	}

	@Override
	public ClipboardPage getPrimaryPage() {
		// Primary and step pages belong to the delegate. setStepPage is forwarded too, so these
		// getters reflect changes made through either this wrapper or the delegate.
		return delegate.getPrimaryPage();
	}

	@Override
	public ProcessEngineUtils getProcessEngineUtils() {
		return delegate.getProcessEngineUtils();
	}

	@Override
	public ValidationGridUtils getValidationGridUtils() {
		return delegate.getValidationGridUtils();
	}

	@Override
	public ClipboardProperty getProperty(String name) {
		// A null name throws NullPointerException here, as in getIfPresent.
		int idx = name.indexOf('.');
		// A dot at index 0, as in ".Prop", or a name with no dot at all, is not split and goes to
		// the delegate.
		if (idx > 0) {
			String pageName = name.substring(0, idx);
			String propName = name.substring(idx);
			ClipboardPage oPage = findPage(pageName);
			// A missing page is created with class @baseclass and registered through createPage.
			// For example, getProperty("Temp.Score") with no Temp page creates Temp and returns
			// its .Score property, and a later findPage("Temp") then finds Temp locally.
			if (oPage == null) {
				oPage = createPage("@baseclass", pageName);
			}
			// The page's own getProperty determines what an unknown propName yields. This method
			// adds no check of its own.
			return oPage.getProperty(propName);
		}
		return delegate.getProperty(name);
	}

	@Override
	public PRRequestor getRequestor() {
		return delegate.getRequestor();
	}

	@Override
	public PegaRuleAssemblyUtils getRuleAssemblyUtils() {
		return delegate.getRuleAssemblyUtils();
	}

	@Override
	public String getRuleMessage(String aPrimaryClass) {
		return delegate.getRuleMessage(aPrimaryClass);
	}

	@Override
	public RuleMgmtUtils getRuleMgmtUtils() {
		return delegate.getRuleMgmtUtils();
	}

	@Override
	public RecordGenerationUtils getRecordGenerationUtils() {
		return delegate.getRecordGenerationUtils();
	}

	@Override
	public IPrepareApplicationManager getPrepareApplicationManager() {
		return delegate.getPrepareApplicationManager();
	}

	@Override
	public IGenerateApplicationManager getGenerateApplicationManager() {
		return delegate.getGenerateApplicationManager();
	}

	@Override
	public IBuildApplicationManager getBuildApplicationManager() {
		return delegate.getBuildApplicationManager();
	}

	@Override
	public IRecordAPI getRecordAPIManager() {
		return delegate.getRecordAPIManager();
	}

	@Override
	public void setPropertyType(ClipboardPage aPropertyPage, String aFieldSourceContext) {
		delegate.setPropertyType(aPropertyPage, aFieldSourceContext);
	}

	@Override
	public IAppDataModel getAppDataModel() {
		return delegate.getAppDataModel();
	}

	@Override
	public String transformDataModelToJSON(ClipboardPage aPage) {
		return delegate.transformDataModelToJSON(aPage);
	}

	@Override
	public String transformDataModelToJSON(ClipboardPage aPage, BIAppModelOverride aBiOverride) {
		return delegate.transformDataModelToJSON(aPage, aBiOverride);
	}

	@Override
	public ClipboardPage publishBIDataModel() {
		return delegate.publishBIDataModel();
	}

	@Override
	public ClipboardPage publishBIDataModel(BIAppModelOverride aOverrideInfo) {
		return delegate.publishBIDataModel(aOverrideInfo);
	}

	@Override
	public IFieldsDataModelManager getFieldsModelManager() {
		return delegate.getFieldsModelManager();
	}

	@Override
	public ApplicationUtils getApplicationUtils() {
		return delegate.getApplicationUtils();
	}

	@Override
	public Collection getRuleSetPrerequisites(String aRuleSetName) throws DatabaseException {
		// There are two getRuleSetPrerequisites overloads, both forwarded. This one returns a raw
		// Collection, and the one near the top returns a map keyed by RuleSetSpecification.
		return delegate.getRuleSetPrerequisites(aRuleSetName);
	}

	@Override
	public RuleSetSpecification getRuleSetSpec(String aShortName) throws BadRulesetException {
		return delegate.getRuleSetSpec(aShortName);
	}

	@Override
	public RulesetContext getRulesetContext() {
		return delegate.getRulesetContext();
	}

	@Override
	public ServiceUtils getServiceUtils() {
		return delegate.getServiceUtils();
	}

	@Override
	public ServiceUtilsPriv getServiceUtilsPriv() {
		return delegate.getServiceUtilsPriv();
	}

	@Override
	public PRStackFrame getStackFrame() {
		return delegate.getStackFrame();
	}

	@Override
	public StaticContentUtils getStaticContentUtils() {
		return delegate.getStaticContentUtils();
	}

	@Override
	public ClipboardPage getStepPage() {
		return delegate.getStepPage();
	}

	@Override
	public ProcessingStatus getStepStatus() {
		return delegate.getStepStatus();
	}

	@Override
	public String getStream(StringMap aByWhere, ClipboardPage aStream) {
		return delegate.getStream(aByWhere, aStream);
	}

	@Override
	public String getStream(StringMap aByWhere, ClipboardPage aStream, long aIndex) {
		return delegate.getStream(aByWhere, aStream, aIndex);
	}

	@Override
	public Collection getStreamVersionConflicts(ClipboardPage aConflict) {
		return delegate.getStreamVersionConflicts(aConflict);
	}

	@Override
	public StructuredUtils getStructuredUtils() {
		return delegate.getStructuredUtils();
	}

	@Override
	public PRSystemSettings getSystemSettings() {
		// This returns the delegate's PRSystemSettings. isVTableEnabledForControls does not use it
		// and reads the engine's SystemSettings instead.
		return delegate.getSystemSettings();
	}

	@Override
	public PRThread getThread() {
		// The thread comes from the delegate and is independent of ThreadContainer.get(), which in
		// this class is consulted only by getCurrentPropertyInfoProvider.
		return delegate.getThread();
	}

	@Override
	public Thunk getThunk() {
		return delegate.getThunk();
	}

	@Override
	public String getUniqueFunctionName(String aLooseName, ClipboardProperty aContext) {
		return delegate.getUniqueFunctionName(aLooseName, aContext);
	}

	@Override
	public String getDisplayFunctionName(String aLooseName, ClipboardProperty aContext) {
		return delegate.getDisplayFunctionName(aLooseName, aContext);
	}

	@Override
	public UpdateManagerAPI getUpdateManagerAPI() {
		return delegate.getUpdateManagerAPI();
	}

	@Override
	public String getWorkIDPrefix(String aType) {
		return delegate.getWorkIDPrefix(aType);
	}

	@Override
	public XMLUtils getXMLUtils() {
		return delegate.getXMLUtils();
	}

	@Override
	public String guessUnlocalizedRuleSetName(String aRuleSetName) {
		return delegate.guessUnlocalizedRuleSetName(aRuleSetName);
	}

	@Override
	public void handleLibraryChanges(Map aParams) {
		delegate.handleLibraryChanges(aParams);
	}

	@Override
	public boolean hasIfNoneMatch() {
		return delegate.hasIfNoneMatch();
	}

	@Override
	public boolean insertionSort(boolean aReverse, String[][] aOn, int aPageName, String aList) {
		return delegate.insertionSort(aReverse, aOn, aPageName, aList);
	}

	@Override
	public boolean interpretBoolean(String aExpression) {
		return delegate.interpretBoolean(aExpression);
	}

	@Override
	public void incLookupListDBFetchesPALCount() {
		delegate.incLookupListDBFetchesPALCount();
	}

	@Override
	public void incrementParseRuleCount() {
		delegate.incrementParseRuleCount();
	}

	@Override
	public boolean isBackwardChaining() {
		// Backward chaining is reported and set on the delegate. The local property-reference
		// shortcut reads properties directly and does not consult it.
		return delegate.isBackwardChaining();
	}

	@Override
	public boolean isInputProcessing() {
		return delegate.isInputProcessing();
	}

	@Override
	public boolean isJSPRule(ClipboardPage aType) {
		return delegate.isJSPRule(aType);
	}

	@Override
	public boolean isLocalizedRuleSetName(String aPrimaryClass, String aType) {
		return delegate.isLocalizedRuleSetName(aPrimaryClass, aType);
	}

	@Override
	public boolean isPreventMissingPropertyException() {
		return delegate.isPreventMissingPropertyException();
	}

	@Override
	public boolean isLocalVariableCollectionEnabled() {
		return delegate.isLocalVariableCollectionEnabled();
	}

	@Override
	public boolean isLookuplistStatsEnabled() {
		return delegate.isLookuplistStatsEnabled();
	}

	@Override
	public boolean isNotModifiedSet() {
		return delegate.isNotModifiedSet();
	}

	@Override
	public boolean isRuleSetInDependencyPath(String aRuleset, String aVersion) {
		return delegate.isRuleSetInDependencyPath(aRuleset, aVersion);
	}

	@Override
	public boolean isRuleSetVisibleByAccessGroup(String aRuleset, String aVersion, ClipboardProperty aMap) {
		return delegate.isRuleSetVisibleByAccessGroup(aRuleset, aVersion, aMap);
	}

	@Override
	public boolean isTraceEnabled(String aEvent, RuleTraceInfo aRuleInUse) {
		return delegate.isTraceEnabled(aEvent, aRuleInUse);
	}

	@Override
	public boolean isTraceEnabled(String aRule, String aWhen) {
		return delegate.isTraceEnabled(aRule, aWhen);
	}

	@Override
	public boolean isTracebackDisplayEnabled() {
		return delegate.isTracebackDisplayEnabled();
	}

	@Override
	public boolean isValidDictionaryIdentifier(String aPrimaryClass) {
		return delegate.isValidDictionaryIdentifier(aPrimaryClass);
	}

	@Override
	public boolean isValidPageIdentifier(String aPrimaryClass) {
		return delegate.isValidPageIdentifier(aPrimaryClass);
	}

	@Override
	public boolean isValidPropertyIdentifier(String aPrimaryClass) {
		return delegate.isValidPropertyIdentifier(aPrimaryClass);
	}

	@Override
	public void logCall(Map aCallStack) {
		delegate.logCall(aCallStack);
	}

	@Override
	public IPerfTimer createPerfTimer(boolean aOn) {
		return delegate.createPerfTimer(aOn);
	}

	@Override
	public void logAlertTraceEvent(String aCmd, String aStatus, String aStackTrace, long aFirstValue, long aSecondValue, int aCount, String aMessage, String aDetail) {
		delegate.logAlertTraceEvent(aCmd, aStatus, aStackTrace, aFirstValue, aSecondValue, aCount, aMessage, aDetail);
	}

	@Override
	public void logTraceEvent(String aEvent, String aEventName, String aStatus, RuleTraceInfo aRuleInUse, String aClassInstanceName, String aStepMethodName, boolean aStackTrace, ClipboardPage aPrimaryPage, StringMap aParameterPage, StringMap aOptionalProperties) {
		delegate.logTraceEvent(aEvent, aEventName, aStatus, aRuleInUse, aClassInstanceName, aStepMethodName, aStackTrace, aPrimaryPage, aParameterPage, aOptionalProperties);
	}

	@Override
	public void logTraceEvent(String aEvent, String aEventName, String aStatus, String aRuleSet, String aClassInstanceName, String aStepMethodName, boolean aStackTrace, ClipboardPage aPrimaryPage, StringMap aParameterPage, StringMap aOptionalProperties) {
		delegate.logTraceEvent(aEvent, aEventName, aStatus, aRuleSet, aClassInstanceName, aStepMethodName, aStackTrace, aPrimaryPage, aParameterPage, aOptionalProperties);
	}

	@Override
	public void logTraceEvent(String aEvent, String aEventName, String aActivityName, String aStatus, String aStackTrace, String aRuleType, String aCalleeInformation, boolean aStatusBoolean, ClipboardPage aPrimaryPage, StringMap aParameterPage, StringMap aOptionalProperties) {
		delegate.logTraceEvent(aEvent, aEventName, aActivityName, aStatus, aStackTrace, aRuleType, aCalleeInformation, aStatusBoolean, aPrimaryPage, aParameterPage, aOptionalProperties);
	}

	@Override
	public void logTraceEvent(String aEvent, String aEventName, String aActivityName, String aStatus, RuleTraceInfo aRuleInUse, String aClassInstanceName, String aStepMethodName, boolean aStackTrace, ClipboardPage aPrimaryPage, StringMap aParameterPage, StringMap aOptionalProperties) {
		delegate.logTraceEvent(aEvent, aEventName, aActivityName, aStatus, aRuleInUse, aClassInstanceName, aStepMethodName, aStackTrace, aPrimaryPage, aParameterPage, aOptionalProperties);
	}

	@Override
	public List matchStreamsToInputProperties(ClipboardPage aPage, String aClassName, List aStreams, Set aProperties) {
		return delegate.matchStreamsToInputProperties(aPage, aClassName, aStreams, aProperties);
	}

	@Override
	public void modelActionEpilog(RuleTraceInfo aRuleInUse, String aActionNumber, String aActionName, Object aActionSource, Object aActionTarget, Map aOptionalProperties, Throwable aException) {
		// The model action and model prolog and epilog trace hooks reach the delegate. applyModel
		// in this class does not call them directly.
		delegate.modelActionEpilog(aRuleInUse, aActionNumber, aActionName, aActionSource, aActionTarget, aOptionalProperties, aException);
	}

	@Override
	public void modelActionProlog(RuleTraceInfo aRuleInUse, String aActionNumber, String aActionName, Object aActionSource, Object aActionTarget, Map aOptionalProperties) {
		delegate.modelActionProlog(aRuleInUse, aActionNumber, aActionName, aActionSource, aActionTarget, aOptionalProperties);
	}

	@Override
	public void modelEpilog(RuleTraceInfo aRuleInUse, Throwable aException) {
		delegate.modelEpilog(aRuleInUse, aException);
	}

	@Override
	public void modelProlog(RuleTraceInfo aRuleInUse) {
		delegate.modelProlog(aRuleInUse);
	}

	@Override
	public void noteLegacyAPIUse() {
		delegate.noteLegacyAPIUse();
	}

	@Override
	public List objectifyLibraryList(List aImport, String aType, String aImportName, String aRuleSet, int aType1) {
		return delegate.objectifyLibraryList(aImport, aType, aImportName, aRuleSet, aType1);
	}

	@Override
	public void openHTMLDoc() {
		delegate.openHTMLDoc();
	}

	@Override
	public void persistCacheObjects(Set aType, String aReturnName) {
		delegate.persistCacheObjects(aType, aReturnName);
	}

	@Override
	public void persistCacheObjectsNow() {
		delegate.persistCacheObjectsNow();
	}

	@Override
	public PRStackFrame popStackFrame(boolean aUndo) {
		// Frames pushed through pushStackFrame here live on the delegate, so popStackFrame and
		// unwind act on that same stack.
		return delegate.popStackFrame(aUndo);
	}

	@Override
	public PRStackFrame popStackFrame(PRStackFrame aFrame, boolean aUndo) {
		return delegate.popStackFrame(aFrame, aUndo);
	}

	@Override
	public void preventStaleHTTPRequestProcessing(String aThreadName) {
		delegate.preventStaleHTTPRequestProcessing(aThreadName);
	}

	@Override
	public int profileAgent(String aAgentClassName, Object aAgentToProcess) {
		return delegate.profileAgent(aAgentClassName, aAgentToProcess);
	}

	@Override
	public ClipboardPropertyCollection propertyReferenceFilter(String aReference, ClipboardPage aPage, char aMode) {
		return delegate.propertyReferenceFilter(aReference, aPage, aMode);
	}

	@Override
	public void purgeFUADatabaseCache() {
		delegate.purgeFUADatabaseCache();
	}

	@Override
	public PRStackFrame pushStackFrame(String aLabel, ParameterPage aNewParam, boolean aSetPrimary, boolean aNewStatus) {
		return delegate.pushStackFrame(aLabel, aNewParam, aSetPrimary, aNewStatus);
	}

	@Override
	public PRStackFrame pushStackFrame(String aLabel, ParameterPage aNewParam, ClipboardPage aStepPage, boolean aSetPrimary, boolean aNewStatus) {
		return delegate.pushStackFrame(aLabel, aNewParam, aStepPage, aSetPrimary, aNewStatus);
	}

	@Override
	public void putParamValue(String aParamName, boolean aValue) {
		// The primitive putParamValue forms are the ones that reach the delegate. The boxed
		// overloads below unwrap their value and call back into these on this instance.
		delegate.putParamValue(aParamName, aValue);
	}

	/**
	 * A null Boolean throws NullPointerException on unboxing. The boxed overloads of putParamValue
	 * all unwrap and reuse the primitive form.
	 */
	@Override
	public void putParamValue(String aParamName, Boolean aValue) {
		putParamValue(aParamName, aValue.booleanValue());
	}

	@Override
	public void putParamValue(String aParamName, char aCode, BigDecimal aValue) {
		delegate.putParamValue(aParamName, aCode, aValue);
	}

	@Override
	public void putParamValue(String aParamName, char aCode, boolean aValue) {
		delegate.putParamValue(aParamName, aCode, aValue);
	}

	/**
	 * Unboxes the value and uses the boolean form with the same code. A null value throws
	 * NullPointerException.
	 */
	@Override
	public void putParamValue(String aParamName, char aCode, Boolean aValue) {
		putParamValue(aParamName, aCode, aValue.booleanValue());
	}

	@Override
	public void putParamValue(String aParamName, char aCode, Date aValue) {
		delegate.putParamValue(aParamName, aCode, aValue);
	}

	@Override
	public void putParamValue(String aParamName, char aCode, double aValue) {
		delegate.putParamValue(aParamName, aCode, aValue);
	}

	/**
	 * Unboxes the value and uses the double form. A null value throws NullPointerException.
	 */
	@Override
	public void putParamValue(String aParamName, char aCode, Double aValue) {
		putParamValue(aParamName, aCode, aValue.doubleValue());

	}

	@Override
	public void putParamValue(String aParamName, char aCode, int aValue) {
		delegate.putParamValue(aParamName, aCode, aValue);
	}

	/**
	 * Unboxes the value and uses the int form. A null value throws NullPointerException.
	 */
	@Override
	public void putParamValue(String aParamName, char aCode, Integer aValue) {
		putParamValue(aParamName, aCode, aValue.intValue());
	}

	@Override
	public void putParamValue(String aParamName, char aCode, Object aValue) {
		// Object values are forwarded without unboxing. A Boolean whose static type is Object
		// takes this path and not the Boolean overload, because overload choice depends on the
		// static type at the call site.
		delegate.putParamValue(aParamName, aCode, aValue);
	}

	@Override
	public void putParamValue(String aParamName, char aCode, String aValue) {
		delegate.putParamValue(aParamName, aCode, aValue);
	}

	@Override
	public void putParamValue(String aParamName, ClipboardProperty aValue) {
		delegate.putParamValue(aParamName, aValue);
	}

	@Override
	public void putParamValue(String aParamName, double aValue) {
		delegate.putParamValue(aParamName, aValue);
	}

	/**
	 * Unboxes the value and uses the double form. A null value throws NullPointerException.
	 */
	@Override
	public void putParamValue(String aParamName, Double aValue) {
		putParamValue(aParamName, aValue.doubleValue());
	}

	@Override
	public void putParamValue(String aParamName, int aValue) {
		delegate.putParamValue(aParamName, aValue);
	}

	/**
	 * Unboxes the value and uses the int form. A null value throws NullPointerException.
	 */
	@Override
	public void putParamValue(String aParamName, Integer aValue) {
		putParamValue(aParamName, aValue.intValue());
	}

	@Override
	public void putParamValue(String aParamName, Object aValue) {
		delegate.putParamValue(aParamName, aValue);
	}

	@Override
	public void putParamValue(String aParamName, String aValue) {
		delegate.putParamValue(aParamName, aValue);
	}

	/**
	 * Not declared in the interface here. Always returns false and never queues anything.
	 */
	public boolean queueActivityForAsynchronousExecution(String aActivityClass, ClipboardPage aStepPage, ParameterPage aParamPage) {
		// These overloads take a class name rather than a StringMap, so Java overload resolution
		// picks them only when the first argument is a String. The StringMap forms reach the
		// delegate.
		return false;
	}

	/**
	 * Always returns false and never queues anything.
	 */
	public boolean queueActivityForAsynchronousExecution(String aActivityClass, ClipboardPage aStepPage, ParameterPage aParamPage, String aPoolClass) {
		return false;
	}

	@Override
	public void reactToPurgePulse() {
		delegate.reactToPurgePulse();
	}

	@Override
	public boolean releaseStringBuffer(StringBuffer aBuf) {
		return delegate.releaseStringBuffer(aBuf);
	}

	@Override
	public Map requestorContextManager(Map aContext) {
		return delegate.requestorContextManager(aContext);
	}

	@Override
	public void resetIndexBuildStatus() {
		delegate.resetIndexBuildStatus();
	}

	@Override
	public void resetNotModified() {
		delegate.resetNotModified();
	}

	@Override
	public void resetPageAlias(Object aAlias) {
		// Page aliases are set and reset on the delegate. knownPages is keyed by real page name,
		// so the local step of findPage does not resolve an alias set with setPageAlias.
		delegate.resetPageAlias(aAlias);
	}

	@Override
	public List searchForString(StringMap aSearch) {
		return delegate.searchForString(aSearch);
	}

	@Override
	public String sendFile(byte[] aBytes, String aFileName, boolean aRequest, StringMap aOtherToWhere, boolean aAttachParams) {
		return delegate.sendFile(aBytes, aFileName, aRequest, aOtherToWhere, aAttachParams);
	}

	@Override
	public String sendFile(InputStream aStream, String aFileName, StringMap aOtherToWhere, boolean aAttachParams) {
		return delegate.sendFile(aStream, aFileName, aOtherToWhere, aAttachParams);
	}

	@Override
	public String sendFile(ClipboardPage aPage, String aFileName, boolean aRequest, String aClass, String aAsIs, boolean aValidateSize, StringMap aRules, boolean aValidateParams) {
		return delegate.sendFile(aPage, aFileName, aRequest, aClass, aAsIs, aValidateSize, aRules, aValidateParams);
	}

	@Override
	public String sendFile(PRFile aFile, boolean aRequest, StringMap aOtherToWhere, boolean aAttachParams) {
		return delegate.sendFile(aFile, aRequest, aOtherToWhere, aAttachParams);
	}

	@Override
	public String sendFile(String aSource, String aFileName, boolean aRequest, String aClass, String aAsIs, boolean aValidateSize, StringMap aRules, boolean aValidateParams) {
		return delegate.sendFile(aSource, aFileName, aRequest, aClass, aAsIs, aValidateSize, aRules, aValidateParams);
	}

	@Override
	public String sendFile(StringMap aKeys, String aFileName, boolean aRequest, String aClass, String aAsIs, boolean aValidateSize, StringMap aRules, boolean aValidateParams) {
		return delegate.sendFile(aKeys, aFileName, aRequest, aClass, aAsIs, aValidateSize, aRules, aValidateParams);
	}

	@Override
	public void sendHTTPRedirect(String aUrl, String aTarget, String aTName, String[] aTVals) {
		delegate.sendHTTPRedirect(aUrl, aTarget, aTName, aTVals);
	}

	@Override
	public void sendHTTPRedirect(String aUrl, String aTarget, String aTName) {
		delegate.sendHTTPRedirect(aUrl, aTarget, aTName);
	}

	@Override
	public void sendHTTPRedirect(String aUrl) {
		delegate.sendHTTPRedirect(aUrl);
	}

	@Override
	public void setBackwardChaining(boolean aEnabled) {
		delegate.setBackwardChaining(aEnabled);
	}

	@Override
	public void setCachingHeaders(long aLastModified) {
		delegate.setCachingHeaders(aLastModified);
	}

	@Override
	public void setETag(long aTag) {
		delegate.setETag(aTag);
	}

	@Override
	public boolean setInferenceEngineActive(boolean aActive) {
		return delegate.setInferenceEngineActive(aActive);
	}

	@Override
	public boolean setJavaPageObjectGenerationEnabled(boolean aEnabled) {
		return delegate.setJavaPageObjectGenerationEnabled(aEnabled);
	}

	@Override
	public void setNoInvocation() {
		delegate.setNoInvocation();
	}

	@Override
	public void setNotModified() {
		delegate.setNotModified();
	}

	@Override
	public void setNotModified(boolean aNotModifiedFlag) {
		delegate.setNotModified(aNotModifiedFlag);
	}

	@Override
	public Object setPageAlias(String aAlias, ClipboardPage aPage) {
		return delegate.setPageAlias(aAlias, aPage);
	}

	@Override
	public Object setPageAlias(String aAlias, String aPageName) {
		return delegate.setPageAlias(aAlias, aPageName);
	}

	@Override
	public void setParameterPage(StringMap aToWhere) {
		delegate.setParameterPage(aToWhere);
	}

	@Override
	public void setRulesetContext(RulesetContext aSpecializedClasses) {
		delegate.setRulesetContext(aSpecializedClasses);
	}

	@Override
	public ClipboardPage setStepPage(String aPageName, ClipboardPage aKey) {
		// setStepPage registers nothing in knownPages, and aKey is passed through as given.
		return delegate.setStepPage(aPageName, aKey);
	}

	@Override
	public void setThreadPropertyValue(String aRuleName, String aContext) {
		delegate.setThreadPropertyValue(aRuleName, aContext);
	}

	@Override
	public boolean sortPageList(ClipboardProperty aPageList, ClipboardProperty aValues, String[][] aOn) {
		// This three-argument sortPageList, which takes a ClipboardProperty of values, is
		// forwarded. The four-argument form below sorts locally instead.
		return delegate.sortPageList(aPageList, aValues, aOn);
	}

	@Override
	public boolean sortPageList(ClipboardProperty aPageList, String[] aPropertyPage, boolean[] aSorted, String[] aPropertyEntry) {
		// All three arrays must be non-null and of equal length, otherwise a PRRuntimeException
		// reports the three lengths, with "null" for any missing array. For example, lengths 2, 2
		// and 3 fail. Only aPropertyPage and aSorted are passed on to the comparator.
		boolean lengthCorrect = aPropertyPage != null && aSorted != null && aPropertyEntry != null && aPropertyPage.length == aSorted.length && aPropertyPage.length == aPropertyEntry.length && aSorted.length == aPropertyEntry.length;
		if (!lengthCorrect) {
			throw new PRRuntimeException(String.format("Lenghts of aSortKey, aSortOrder and aComparator do not match, got %s, %s, %s",
					aPropertyPage != null ? aPropertyPage.length : "null",
							aSorted != null ? aSorted.length : "null",
									aPropertyEntry != null ? aPropertyEntry.length : "null"));
		}
		// A property that is not a list is logged and reported as sorted (true), leaving it
		// unchanged.
		if (aPageList.isList() == false) {
			oLog.warn("Provided ClipboardProperty is not a PageList, nothing to sort.");
			return true;
		}
		// The cast assumes the list property was built by the DSM page factory. A property of any
		// other implementation would throw ClassCastException here.
		DSMClipboardInternal internalPage = (DSMClipboardInternal) aPageList;
		// Whether getListValue returns a copy or the live list, the sort reorders this list object
		// and setValue then stores the same instance, so the property ends up in sorted order.
		List<ClipboardPage> list = internalPage.getListValue();
		// The list is sorted in place by the comparator and then written back with setValue, so
		// the property holds the sorted order. Collections.sort is stable, so pages that compare
		// equal keep their relative order.
		Collections.sort(list, new DSMClipboardPageComparator(aPropertyPage, aSorted));
		aPageList.setValue(list);
		// Returns true whether or not any element moved. This overload never returns false; it
		// either returns true or throws.
		return true;
	}

	@Override
	public List getHTTPHeaderNames() {
		return delegate.getHTTPHeaderNames();
	}

	@Override
	public List getHTTPHeaders(String aName) {
		return delegate.getHTTPHeaders(aName);
	}

	@Override
	public Object getHttpServlet() {
		// Servlet objects come from the delegate typed as Object, so callers must cast them to the
		// servlet types themselves.
		return delegate.getHttpServlet();
	}

	@Override
	public Object getHttpServletRequest() {
		return delegate.getHttpServletRequest();
	}

	@Override
	public void startParseRuleTimer() {
		delegate.startParseRuleTimer();
	}

	@Override
	public void stopParseRuleTimer() {
		delegate.stopParseRuleTimer();
	}

	@Override
	public void terminateActivity() {
		// Terminating an activity is left to the delegate, and this wrapper's knownPages are kept
		// as they are.
		delegate.terminateActivity();
	}

	@Override
	public PRStackFrame unwind(PRStackFrame aFrame, boolean aUndo) {
		return delegate.unwind(aFrame, aUndo);
	}

	@Override
	public void updateIndex(Map aParams) {
		delegate.updateIndex(aParams);
	}

	@Override
	public void updateRuleUsageSnapshot(String aSnapshot) {
		delegate.updateRuleUsageSnapshot(aSnapshot);
	}

	@Override
	public void validateInstances(boolean aFile) {
		delegate.validateInstances(aFile);
	}

	@Override
	public void validateDependenciesForDBPage(ClipboardPage aPage) {
		delegate.validateDependenciesForDBPage(aPage);
	}

	@Override
	public void validatePreferencesForDBPage(ClipboardPage aPage) {
		delegate.validatePreferencesForDBPage(aPage);
	}

	@Override
	public void validatePagesAndClasses(ClipboardPage aStream) {
		delegate.validatePagesAndClasses(aStream);
	}

	@Override
	public boolean validateRuleSetSpec(ClipboardProperty aRuleSet, RulesetContext aThisSpec) throws DatabaseException {
		return delegate.validateRuleSetSpec(aRuleSet, aThisSpec);
	}

	@Override
	public void verifyCorrectnessOfAssemblyCache() {
		// The assembly cache check runs on the delegate. Beyond knownPages, this class holds only
		// the static page factory and the shared property info provider.
		delegate.verifyCorrectnessOfAssemblyCache();
	}
}
