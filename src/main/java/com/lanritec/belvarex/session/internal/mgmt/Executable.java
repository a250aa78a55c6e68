package com.lanritec.belvarex.session.internal.mgmt;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.RuleSetSpecificationCache;
import com.lanritec.belvarex.exec.internal.declare.util.DeclarativeReporterLogger;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.library.LibraryUtility;
import com.lanritec.belvarex.integration.engine.external.AlertsHelper;
import com.lanritec.belvarex.monitor.eventlogger.MapSerializer;
import com.lanritec.belvarex.monitor.eventlogger.MethodExecutionTraceController;
import com.lanritec.belvarex.monitor.eventlogger.MethodExecutionTraceEvent;
import com.lanritec.belvarex.monitor.external.runtime.ApplicationProfiler;
import com.lanritec.belvarex.monitor.external.tracer.TraceProfiler;
import com.lanritec.belvarex.monitor.external.tracer.TracerSession;
import com.lanritec.belvarex.nativeutil.ProfileAgent;
import com.lanritec.belvarex.priv.ClipboardAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.SecurityAlertCode;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.runtime.IChannelInterface;
import com.lanritec.belvarex.priv.runtime.IHtmlParserUtility;
import com.lanritec.belvarex.priv.tracer.ActivityTraceInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.priv.ui.inspector.IUIInspectorUtils;
import com.lanritec.belvarex.priv.util.RequestorIdMasker;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.IDesignTemplateUtils;
import com.lanritec.belvarex.pub.context.PRAbandonProcessingException;
import com.lanritec.belvarex.pub.context.PRAuthentication;
import com.lanritec.belvarex.pub.context.PRAuthorization;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.runtime.ActivityTerminateException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.engineinterface.service.ThreadSwitchHelper;
import com.lanritec.belvarex.session.internal.stats.StatsCollector;
import com.lanritec.belvarex.session.internal.stats.lookuplist.LookupListStats;
import com.lanritec.belvarex.session.internal.utils.ContentDispositionHeaderBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.function.BiConsumer;
import com.lanritec.belvarex.data.external.access.InstanceNameAPI;
import com.lanritec.belvarex.integration.engine.external.PRIntegrationEngineProvider;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.usagevalidation.UsageDataExtractor;
import com.lanritec.belvarex.priv.usagevalidation.UsageDataRequestGenerator;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.pal.PAL;
import com.lanritec.belvarex.session.internal.mgmt.util.URLAccessUtil;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.generation.external.vtable.RuleContainer;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.context.PRStackFrameNotTopException;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.runtime.RuleGenerationException;
import com.lanritec.belvarex.pub.util.RuleSet;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.priv.InfEngUtils;
import com.lanritec.belvarex.priv.runtime.ComplexParameterPage;
import com.lanritec.belvarex.priv.util.ConnectorUtilsPriv;
import com.lanritec.belvarex.priv.util.ServiceUtilsPriv;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.generator.RuleNotFoundException;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.EFormUtils;
import com.lanritec.belvarex.pub.util.ParseUtils;
import com.lanritec.belvarex.pub.util.ServiceUtils;
import com.lanritec.belvarex.pub.util.StructuredUtils;
import com.lanritec.belvarex.pub.util.XMLUtils;
import com.lanritec.platform.executionengine.runtime.Aspect;
import com.lanritec.platform.executionengine.runtime.RuleDispatcher;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKeyFactory;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.generation.external.IRuleSourceGenerator;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.clipboard.PRStringFormat;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.generator.DeclarativeReference;
import com.lanritec.belvarex.pub.runtime.WebAllowable;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.codegeneration.pipeline.AssemblyPipelineException;
import com.lanritec.platform.codegeneration.pipeline.AssemblyResult;
import java.util.Date;
import java.util.Iterator;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyAliasInfo;
import com.lanritec.belvarex.pub.generator.UnresolvedAssemblyError;
import com.lanritec.belvarex.pub.runtime.PropertyAlias;
import com.lanritec.belvarex.pub.runtime.StreamBuilder;
import com.lanritec.belvarex.pub.util.StringMapFactory;
import com.lanritec.belvarex.session.external.mgmt.IStreamBuilderTools;
import java.util.HashSet;
import com.lanritec.belvarex.data.external.clipboard.Sorter;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.EditInput;
import com.lanritec.belvarex.pub.runtime.EditValidate;
import com.lanritec.belvarex.pub.runtime.ParseState;
import com.lanritec.belvarex.pub.tracer.TracerUserWatchList;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.session.internal.async.DAQUtils;
import com.lanritec.belvarex.session.internal.mgmt.util.ApplicationValidationHelper;
import java.io.InputStream;
import java.io.Reader;
import java.util.Collection;
import java.util.Collections;
import com.lanritec.belvarex.data.external.clipboard.DeclarativeSupport;
import com.lanritec.belvarex.data.external.dictionary.PropertyInfoPublicAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.AtomicChangeReference;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.pub.infengine.MissingPropertyException;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.exec.external.declare.DeclarativeConversionUtility;
import com.lanritec.belvarex.priv.context.web.WebTierConstants;
import com.lanritec.belvarex.pub.clipboard.ClipboardPropertyCollection;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.session.internal.mgmt.util.URLObfuscation;
import java.util.LinkedList;
import com.lanritec.belvarex.generation.external.assembly.RuleDependencyInformation;
import com.lanritec.belvarex.generation.external.stream.jsp.JSPStreamConverter;
import com.lanritec.belvarex.generation.external.stream.runtime.jsp.NonInteractiveStreamRequest;
import com.lanritec.belvarex.integration.config.external.PRIntegrationConfigProvider;
import com.lanritec.belvarex.priv.factory.PRObjectWrapperFactory;
import com.lanritec.belvarex.priv.util.StackTrace;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.async.IAgentQueue;
import com.lanritec.belvarex.session.external.async.IAgentsForRuleset;
import com.lanritec.belvarex.session.internal.authorization.AuthorizationUtils;
import java.net.HttpURLConnection;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.exec.external.declare.infengine.InfEngUtilsAPI;
import com.lanritec.belvarex.monitor.external.context.RuleUsage;
import com.lanritec.belvarex.priv.DataImportUtils;
import com.lanritec.belvarex.priv.DeclarativePageUtils;
import com.lanritec.belvarex.priv.session.IPegaHighAvailabilityUtils;
import com.lanritec.belvarex.priv.storage.IFile;
import com.lanritec.belvarex.priv.web.StaticContentUtils;
import com.lanritec.belvarex.pub.context.AgentUtils;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;
import com.lanritec.belvarex.pub.runtime.MetadataAvail;
import com.lanritec.belvarex.pub.util.PRSystemSettings;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.FieldValueInspectorUtilsImpl;
import com.lanritec.belvarex.session.internal.mgmt.util.LocalizationUtil;
import com.lanritec.belvarex.storage.PrivilegedFileStorageManager;
import java.util.HashMap;
import javax.servlet.jsp.JspException;
import com.lanritec.belvarex.data.external.clipboard.ComparePagesAPI;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.application.ApplicationUtils;
import com.lanritec.belvarex.priv.datamodeling.IAppDataModel;
import com.lanritec.belvarex.priv.datamodeling.IFieldsDataModelManager;
import com.lanritec.belvarex.priv.datamodeling.pojo.BIAppModelOverride;
import com.lanritec.belvarex.priv.generator.PegaRuleAssemblyUtils;
import com.lanritec.belvarex.priv.newapplication.IBuildApplicationManager;
import com.lanritec.belvarex.priv.newapplication.IGenerateApplicationManager;
import com.lanritec.belvarex.priv.newapplication.IPrepareApplicationManager;
import com.lanritec.belvarex.priv.processengine.ValidationGridUtils;
import com.lanritec.belvarex.priv.recordgeneration.RecordGenerationUtils;
import com.lanritec.belvarex.priv.recordmanagement.IRecordAPI;
import com.lanritec.belvarex.priv.rulemgmt.RuleMgmtUtils;
import com.lanritec.belvarex.priv.search.IndexerAPI;
import com.lanritec.belvarex.priv.search.nextgen.BulkIndexUpdateAPI;
import com.lanritec.belvarex.priv.search.nextgen.ClusterAPI;
import com.lanritec.belvarex.priv.search.nextgen.FilterValueReferenceResolverAPI;
import com.lanritec.belvarex.priv.search.nextgen.IndexAdmin;
import com.lanritec.belvarex.priv.search.nextgen.IndexDelegatorAPI;
import com.lanritec.belvarex.priv.search.nextgen.IndexHelperAPI;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.belvarex.priv.search.nextgen.NodeSettings;
import com.lanritec.belvarex.priv.search.nextgen.Options;
import com.lanritec.belvarex.priv.search.nextgen.SearcherAPI;
import com.lanritec.belvarex.priv.search.nextgen.SettingsAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PDFUtils;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.session.internal.utils.SendFileProcessingException;
import com.lanritec.platform.datamodeling.IAppDataModelManager;
import com.lanritec.platform.indexer.storage.pegabi.PegaBIRestConnectAPI;
import com.lanritec.belvarex.priv.generator.Thunk;
import com.lanritec.belvarex.priv.processengine.ProcessEngineUtils;
import com.lanritec.belvarex.priv.util.IPerfTimer;
import com.lanritec.belvarex.pub.util.Base64Util;
import com.lanritec.belvarex.pub.util.PROutputStream;
import com.lanritec.belvarex.session.internal.channelinterface.ChannelInterface;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.CountDownLatch;
import com.lanritec.belvarex.data.external.access.FirstLevelCandidateResults;
import com.lanritec.belvarex.data.external.access.RuleCandidate;
import com.lanritec.belvarex.data.external.access.SimpleRuleCandidateIterator;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.priv.authorization.PegaAuthorization;
import com.lanritec.belvarex.priv.compare.PegaCompareTools;
import com.lanritec.belvarex.priv.database.IChangeLog;
import com.lanritec.belvarex.priv.database.IColPopulation;
import com.lanritec.belvarex.priv.database.IDatabaseValidationUtils;
import com.lanritec.belvarex.priv.database.INoDBAUtils;
import com.lanritec.belvarex.priv.database.IReportStatistics;
import com.lanritec.belvarex.priv.database.ISchemaChangesAPI;
import com.lanritec.belvarex.priv.database.IUpgradeApplicationSchema;
import com.lanritec.belvarex.priv.database.RuleChooser;
import com.lanritec.belvarex.priv.dictionary.CEPEventInfoConclusion;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.priv.generator.PegaTranslatorUtils;
import com.lanritec.belvarex.priv.updatemanager.UpdateManagerAPI;
import com.lanritec.belvarex.session.external.authorization.AppInfo;
import com.lanritec.belvarex.session.internal.authorization.Authorization;
import com.lanritec.belvarex.session.internal.authorization.context.AppCentricRulesetIndexWriter;
import com.lanritec.belvarex.session.internal.mgmt.base.MultiThreadHelper;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.database.RuleCharacteristics;
import com.lanritec.belvarex.priv.rulemgmt.IInstalledProdsMgmt;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject.DefaultValueForType;
import com.lanritec.belvarex.exec.external.async.ADPInputData;
import com.lanritec.belvarex.exec.external.async.AsyncActivityServiceInputData;
import com.lanritec.belvarex.exec.external.async.AsyncChannelInputData;
import com.lanritec.belvarex.exec.external.async.AsyncServiceInputData;
import com.lanritec.belvarex.exec.external.async.IAsyncServicesManager;
import com.lanritec.belvarex.priv.clipboard.PegaClipboardPage;
import com.lanritec.belvarex.pub.clipboard.PRDataPagePoolException;
import com.lanritec.belvarex.session.internal.async.RecentsDaemon;
import java.util.SortedMap;
import java.lang.reflect.Modifier;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import com.lanritec.belvarex.internal.bootstrap.PRBootstrapDataSource;
import com.lanritec.belvarex.priv.IAccessManagerProvider;
import com.lanritec.belvarex.priv.IPropertySecurity;
import com.lanritec.belvarex.priv.LogContext;
import com.lanritec.belvarex.priv.context.IPegaMultiTenantUtils;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.priv.extract.ExtractInfo;
import com.lanritec.belvarex.priv.factory.ThreadLocalStringMapFactoryImpl;
import com.lanritec.belvarex.priv.sqlgeneration.IRDSqlGenerator;
import com.lanritec.belvarex.session.internal.authorization.access.PropertySecurity;
import com.lanritec.belvarex.session.internal.mgmt.util.CSRFUtil;
import java.util.Arrays;
import com.lanritec.belvarex.data.external.access.ExtractUtils;
import com.lanritec.belvarex.priv.PushNotificationsUtils;
import com.lanritec.belvarex.priv.database.legacyreports.IContentBuilder;
import com.lanritec.belvarex.priv.management.api.PegaManagement;
import com.lanritec.belvarex.priv.mgmt.lookuplist.LookupListCacheUtils;
import com.lanritec.belvarex.priv.reports.utility.IRDCommonUtils;
import com.lanritec.belvarex.priv.runtime.IPackageRuntime;
import com.lanritec.belvarex.priv.runtime.ITamperingUtils;
import com.lanritec.belvarex.priv.search.nextgen.IndexerAgentType;
import com.lanritec.belvarex.priv.ui.staticcontentagcache.IStaticContentAGCache;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.PRThreadLockException;
import com.lanritec.belvarex.pub.context.ThreadInEtier;
import com.lanritec.belvarex.pub.util.SAMLUtils;
import com.lanritec.belvarex.pub.util.currency.CurrencyProperties;
import com.lanritec.belvarex.session.internal.businesscalendar.BusinessCalendarUtility;
import com.lanritec.belvarex.session.internal.engineinterface.service.HttpAPI;
import com.lanritec.belvarex.session.internal.engineinterface.service.HttpAPIContainer;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.TamperingUtils;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.PackageRuntime;
import com.lanritec.belvarex.session.internal.mgmt.util.StaticContentAGCache;
import com.lanritec.belvarex.storage.LookupList.LookupListCacheUtilsImpl;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.security.AccessController;
import java.util.Locale;
import com.lanritec.belvarex.data.external.access.PegaS3Connector;
import com.lanritec.belvarex.priv.ContentRepository;
import com.lanritec.belvarex.priv.IPassivationCleanerUtils;
import com.lanritec.belvarex.priv.document.PRDocumentConverter;
import com.lanritec.belvarex.priv.generator.AssemblyParameters;
import com.lanritec.belvarex.priv.management.api.ITracerAPI;
import com.lanritec.belvarex.priv.management.api.SystemOperationsProvider;
import com.lanritec.belvarex.priv.markupgen.PRMarkupEmitter;
import com.lanritec.belvarex.priv.navigationgadget.NavigationGadget;
import com.lanritec.belvarex.priv.recordmanagement.RecordManagement;
import com.lanritec.belvarex.priv.rulemgmt.ApplicationConfigurationManager;
import com.lanritec.belvarex.priv.runtime.IDataSyncContext;
import com.lanritec.belvarex.priv.runtime.IUIEngine;
import com.lanritec.belvarex.priv.search.nextgen.IndexRequestStatus;
import com.lanritec.belvarex.priv.session.serverpush.PushService;
import com.lanritec.belvarex.priv.session.simpleurl.SimpleURLService;
import com.lanritec.belvarex.priv.sysmgmt.PegaSchemaChangeUtility;
import com.lanritec.belvarex.priv.util.InputBinding;
import com.lanritec.belvarex.priv.util.OutputType;
import com.lanritec.belvarex.pub.clipboard.mapping.ClipboardDataStreamMapper;
import com.lanritec.belvarex.pub.clipboard.mapping.DataFormat;
import com.lanritec.belvarex.pub.context.ICustomEventLogger;
import com.lanritec.belvarex.pub.context.ISecurityEventLogger;
import com.lanritec.belvarex.pub.context.SecurityPolicyValidator;
import com.lanritec.belvarex.pub.presence.PresenceService;
import com.lanritec.belvarex.pub.runtime.GenerateUniqueHash;
import com.lanritec.belvarex.pub.runtime.IControlRuntimeUtilities;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;
import com.lanritec.belvarex.pub.security.ABACPolicyManager;
import com.lanritec.belvarex.pub.security.ClientDataProvider;
import com.lanritec.belvarex.pub.simpleurl.SimpleURLAPI;
import com.lanritec.belvarex.pub.state.ISystemState;
import com.lanritec.belvarex.pub.util.CertificateUtils;
import com.lanritec.belvarex.pub.util.JWTUtils;
import com.lanritec.belvarex.pub.util.KMSCryptoUtils;
import com.lanritec.belvarex.pub.util.KeyStoreUtils;
import com.lanritec.belvarex.session.internal.CloudSystemSettings;
import com.lanritec.belvarex.session.internal.authorization.access.ABACPolicyManagerImpl;
import com.lanritec.belvarex.session.internal.document.PRDocumentConverterFactory;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.DesignTemplateUtils;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.UIEngine;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.UIInspectorUtils;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.control.HTMLControlRuntime;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.cache.CachedPackageEntry;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.cache.PackagingCacheManager;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.synchronization.DataSyncContext;
import com.lanritec.belvarex.session.internal.mgmt.base.PassivationCleanerUtils;
import com.lanritec.belvarex.session.internal.security.SecurityPolicyValidatorImpl;
import com.lanritec.belvarex.session.internal.security.cbac.ClientDataProviderImpl;
import com.lanritec.belvarex.storage.FileStorageManager;
import com.lanritec.platform.clipboard.query.QueryBuilder;
import com.lanritec.platform.executionengine.Utils;
import com.lanritec.platform.executionengine.intrinsic.PageListUtility;
import com.lanritec.platform.executionengine.intrinsic.PageUtility;
import com.lanritec.platform.executionengine.intrinsic.PropertyUtility;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthMonitorService;
import com.lanritec.platform.pegamanagement.loggermanagement.LoggingServiceManager;
import com.lanritec.platform.pegamanagement.loggermanagement.LoggingServiceManagerWithoutPrivilegeCheck;
import com.lanritec.belvarex.monitor.external.tracer.TracerSessionRack;
import com.lanritec.belvarex.priv.EvaluateFunction;
import com.lanritec.belvarex.priv.biconnect.BIRestConnectAPI;
import com.lanritec.belvarex.priv.biindexing.BICommandAPI;
import com.lanritec.belvarex.priv.biindexing.BIStatusAPI;
import com.lanritec.belvarex.priv.biindexing.IndexingCommandAPI;
import com.lanritec.belvarex.priv.biindexing.IndexingStatusAPI;
import com.lanritec.belvarex.priv.datamodeling.DataModelPublicationAPI;
import com.lanritec.belvarex.priv.dataset.IDatasetExecutor;
import com.lanritec.belvarex.priv.indexer.IndexerStatusAPI;
import com.lanritec.belvarex.priv.runtimemodel.HermesExportResult;
import com.lanritec.belvarex.priv.search.nextgen.CapabilityChecker;
import com.lanritec.belvarex.priv.search.nextgen.SearchUpgradeAPI;
import com.lanritec.belvarex.priv.testautomation.IScenarioTestRunner;
import com.lanritec.belvarex.priv.usagemetrics.IUsageEvent;
import com.lanritec.belvarex.pub.context.IBasicAuthOperatorForReAuthValidationInfo;
import com.lanritec.belvarex.pub.database.AuthorizationException;
import com.lanritec.belvarex.pub.security.IPegaDeserializationFilter;
import com.lanritec.belvarex.pub.session.url.PegaURLBuilder;
import com.lanritec.belvarex.pub.util.JavaInjectionHandler;
import com.lanritec.belvarex.session.internal.dataset.DatasetExecutor;
import com.lanritec.belvarex.session.internal.mgmt.authentication.engine.policies.PasswordPolicy;
import com.lanritec.belvarex.session.internal.security.PegaDeserializationFilter;
import com.lanritec.belvarex.session.internal.testautomation.ScenarioTestRunner;
import com.lanritec.belvarex.session.internal.usagemetrics.UsageEvent;
import com.lanritec.platform.coreassemblers.when.LogicLineParser;
import com.lanritec.platform.datamanagement.dataapi.IDataAPI;
import com.lanritec.platform.executionengine.runtime.PageIterator;
import com.lanritec.platform.integrationengine.automation.AutomationUtils;
import com.lanritec.platform.pegamanagement.backgroundprocess.BackgroundProcessControllerForUpgradeAPI;

// ----------------------------------------------------------------------------
// Class Executable
// ----------------------------------------------------------------------------
/**
 * Implements a 'scripting enabled' stack for generated Java.
 */
/**
 * Java side of rule execution for a thread: holds the stack frames and tracer sessions used while
 * rule code runs.
 *
 * <b>Note: developers should generally use the Java APIs (for instance {@link IExecutable}), not
 * classes in com.lanritec.belvarex.session.internal.*</b>
 */
/**
 * @hide
 */
@SuppressWarnings({"rawtypes", "squid:S1448", "squid:S134", "squid:S1541", "squid:MethodCyclomaticComplexity"})
public class Executable implements IExecutable, MapSerializer, com.lanritec.platform.executionengine.runtime.Runtime
{
	private static final String NO_ACCESS_FIELDVALUE = "pyRuleExecutionNoAccess";
	public static final String ACTIVITY_EXEC_NOACCESS = "jAPIFlow-ActivityExecutionNoAccess";
	private static final String MAYSTART_FALSE = "pyInputMayStart_False";
	private static final String DENY_EXEC_DENIED     = "RuleSecurityModeDeny:RuleExecutionDenied";
	private static final String WARN_EXEC_PERMIT  = "RuleSecurityModeWarn:RuleExecutionPermitted";
	private static final String VERSION =
	  ModuleVersion
	    .register("$Id: Executable.java 207693 2016-08-11 23:17:59Z builduser $");

	protected static final LogHelper oLog = new LogHelper(Executable.class);

	protected static final LogHelper oLogAutomation = new LogHelper("doAutomation");
	
	protected static final LogHelper oLogWhenExecution = new LogHelper("WhenBadStepLogger");

	protected static final LogHelper oLogStackFrame =
		new LogHelper(StackFrameInformation.class);

	protected static final LogHelper oLogClipboardProperty =
		new LogHelper(ClipboardProperty.class);

	private static final LogHelper oLogRuleSetDependencyCheck =
		new LogHelper("RulesetDependencyCheck");
	
	private static final LogHelper oLogGRP10688 =
		new LogHelper("PersistCacheObjects");

	protected static final LogHelper oLogAuditRules = new LogHelper("AuditRules");

	private static final LogHelper oLogExecuteActivity =
		new LogHelper("LogActivityExecution");

	private static final LogHelper oLogAssemblyFallback =
		new LogHelper("AssemblyFallback");

	/**
	 * The execution of doActivity as a join point (source line unknown): each activity run is offered
	 * in this form to the method execution triggers of the requestor.
	 */
	private static final Factory oTraceFactory = new Factory("Executable.java", Executable.class);
	private static final JoinPoint.StaticPart oDoActivityJoinPoint = oTraceFactory.makeSJP(JoinPoint.METHOD_EXECUTION,
		oTraceFactory.makeMethodSig(Modifier.PUBLIC, "doActivity", Executable.class, new Class[] {StringMap.class, ClipboardPage.class, ParameterPage.class},
			new String[] {"aKeys", "aNewPrimaryPage", "aNewParam"}, new Class[0], void.class), 0);

	protected static final StatsCollector ollcStats = new LookupListStats();


	private static final String US_ASCII_ENCODING = "US-ASCII";


	private static final RequestorIdMasker mRequestorIdMasker = new RequestorIdMasker();

	public static final String DECISION_TREE_RESULT = "DecisionTreeResult";
	/**
	 * Stores a decision tree result as a parameter under DECISION_TREE_RESULT.
	 */
	public static final BiConsumer<Executable, String> DECISION_TREE_RESULT_CONSUMER  = (exec,
			result) -> exec.putParamValue(DECISION_TREE_RESULT, result);
	public static final String DECISION_TABLE_RESULT = "DecisionResult";
	/**
	 * Stores a decision table result as a parameter under DECISION_TABLE_RESULT.
	 */
	public static final BiConsumer<Executable, String> DECISION_TABLE_RESULT_CONSUMER  = (exec,
			result) -> exec.putParamValue(DECISION_TABLE_RESULT, result);

	protected final Executable mCaller;

	protected final IPRThread mThread;

	protected TracerSession mTracer;
	protected TracerSession mBackgroundTracer;


	protected final PRStackFrameImpl mFirstFrame;

	protected PRStackFrameImpl mTopOfStack;

	private Map<String, List<ClipboardPage>> mScopedContexts = null;

	private Assembler mFUAInstance = null;


	final private StackFrameInformation mStackFrameInfo =
		new StackFrameInformation();

	private String mActivityClassName = ""; //class name of rule who's rule-connect-xxx has been issued.

	private String mActivityRuleSet = "";

	private RulesetContext mRulesetContext = null;

	private Set mChainingApprovedPropertySet = null;

	private boolean mIsBackwardChaining;

	private boolean mIsAutoChainAvoided;

	private boolean mIsPreventMissingPropertyException = false;

	private boolean mLastBooleanInterpretation = true;

	private TraceProfiler mTraceProfile = null;

	private Stack mApplicationProfilerStack;

	protected ApplicationProfiler mProfiler;

	private String mActivityType = "";

	private boolean mTimingConnect = false;

	private boolean mIsInputProcessing = false;

	private String mActivityStepDetails = "";

	private static boolean gPerfLabETagsEnabled;

	private static ActivityTerminateException gTerminateActivitySingleton;
	
	private static boolean gCreateMissingPages;

	private static final boolean gLegacyAllowed;

	private static boolean gReturnTracebacksToClients;

	public static final boolean gDisableFieldValueLookups;

	protected static final boolean gStreamOutputDuringAssembly;

	private static final boolean glookuplistStatsEnabled;

	private static boolean gPreventmissingpropertyexceptionforbackwardchaining;

	private static boolean gUseAssemblyTimeWhenClass;

	private LibraryUtility libUtility = null;

	private IDesignTemplateUtils mDesignTemplateUtils = null;

	private IUIInspectorUtils mUIInspectorUtils = null;


	private static final boolean gAuditLoggingAllowed;
	
	private static List<String> gAuditWhitelist;


	private AlertsHelper mConnectElapsed = null;

	private boolean mInBuilder = false;

	private static final String IP_DELIM = "\t";

	private static final String DISPATCH_ACTIVITY_PARAM = "pyDispatchActivity";

	private static final String PZASSEMBLEPREPROCESS = "pzAssemblePreprocess";
	private static final String DOFUASSEMBLY = "doFUAssembly";

	private boolean mTrackRuleForCollection = false;
	private RuleTraceInfo mRuleTraceInfoForCollection;
	
	
	
	
	private ClipboardAPI clipboardAPI;

	private static RuleSetSpecificationCache rsSpec;

	/**
	 * Creates the top-level executable; it has no caller and owns the initial stack frame.
	 */
	private Executable(IPRThread aThread)
	{
		mCaller = null;
		mThread = aThread;

		if (oLog.isDebugEnabled())
		{
			oLog.debug(
				"Creating a top-level executable for thread: " + aThread.getName()
					+ " belonging to Requestor " + aThread.getRequestor().getId(),
				new Exception());
		}

		// The tracer session is looked up or created here; child executables inherit it from their
		// caller instead.
		mTracer = getOrCreateTracerSession(mThread);


		mFirstFrame =
			StackFrameFactoryImpl.getInstance().acquire(aThread,
				PRStackFrame.Type.INITIAL_EXECUTION, "initial Executable");
		mTopOfStack = mFirstFrame;

		mStackFrameInfo.recordCallerIfTop();
		// A method status left from an earlier request is cleared so it does not leak into this
		// one.
		mThread.getThreadPage().remove("pxMethodStatus");
		// Makes this executable the thread's current context; getInitial refuses to run once one
		// exists.
		mThread.updateContext(this);
		libUtility = PREngineProvider.getGen().createLibraryUtility(mThread);
	}

	public static IExecutable getInitial(IPRThread aThread)
	{
		// Only one top-level executable may exist per thread; a second request is logged and
		// throws.
		if (aThread.retrieveContext() != null)
		{
			PRRuntimeException ex = new PRRuntimeException("Executable-ExcessInitial");
			oLog.error(
				"Failed to get initial executable for thread: " + aThread.getName()
					+ " belonging to Requestor " + aThread.getRequestor().getId(),
				ex);
			throw ex;
		}

		return new Executable(aThread);
	}

	@Override
	public void setInBuilder(boolean builder)
	{
		mInBuilder = builder;
	}

	public boolean getInBuilder()
	{
		return mInBuilder;
	}

	/**
	 * The logger argument is not used; only the thread page stream is set.
	 */
	public static void setStreamOnThreadPageWithAlert(ClipboardPage aThreadPage,
		String aStreamContents, LogHelper aLogger)
	{
		aThreadPage.putString("pxHTMLStream", aStreamContents);
	}

	/**
	 * Creates a nested executable that shares the caller's thread, tracer, ruleset context and
	 * clipboard API and starts on the caller's top stack frame.
	 */
	public Executable(IExecutable aCaller)
	{
		mCaller = (Executable) aCaller;
		mThread = ((Executable) aCaller).mThread;

		if (oLog.isDebugEnabled())
		{
			oLog.debug("Creating another executable for thread: " + mThread.getName()
				+ " belonging to Requestor " + mThread.getRequestor().getId(),
				new Exception());
		}

		// Falls back to the caller's background tracer when no foreground tracer is set; both may
		// be null.
		if (((Executable) aCaller).mTracer != null)
		{
			mTracer = ((Executable) aCaller).mTracer;
		}
		else
		{
			mTracer = ((Executable) aCaller).mBackgroundTracer;
		}


		mFirstFrame = ((Executable) aCaller).mTopOfStack;
		mTopOfStack = ((Executable) aCaller).mTopOfStack;


		// The caller must be the thread's current context; a mismatch is logged as fatal but
		// construction continues.
		if (mThread.retrieveContext() != mCaller)
		{
			oLog.fatal("Usage error - next Executable not based on current");
		}

		mStackFrameInfo.recordCallerIfTop();


		// The new executable replaces the caller as the thread's context, so getInstance nests the
		// next one under it.
		mThread.updateContext(this);

		mRulesetContext = ((Executable) aCaller).mRulesetContext;
		mChainingApprovedPropertySet = ((Executable) aCaller).mChainingApprovedPropertySet;

		ClipboardPage declContextPage =
			mThread.getPageInThread("pyDeclarativeContext");
		// Chaining flags come from the declarative context page when present, defaulting to true;
		// otherwise they are inherited from the caller.
		if (declContextPage != null)
		{
			mIsBackwardChaining = declContextPage.getBoolean(
				"pzNeedsChainingValue", true);
			if (Executable.gPreventmissingpropertyexceptionforbackwardchaining)
            {
                mIsPreventMissingPropertyException = declContextPage.getBoolean(
                    "pzPreventMissingPropertyException", true);
            }
		}
		else
		{
			mIsBackwardChaining = mCaller.mIsBackwardChaining;
			mIsAutoChainAvoided = mCaller.mIsAutoChainAvoided;
		}
		mInBuilder = ((Executable) aCaller).getInBuilder();

		libUtility = PREngineProvider.getGen().createLibraryUtility(mThread);
		
		this.clipboardAPI = mCaller.clipboardAPI;
	}

	/**
	 * Returns a top-level executable for a thread without one, otherwise a child of the current
	 * context.
	 */
	public static IExecutable getInstance(IPRThread aThread)
	{
		IExecutable context = aThread.retrieveContext();

		if (context == null)
		{
			context = new Executable(aThread);
		}
		else
		{
			context = new Executable(context);
		}

		return context;
	}

	@Override
	public PRAuthentication getAuthenticationHandle()
	{
		IPRRequestor req = mThread.getRequestor();
		return req.getAuthentication();
	}

	@Override
	public boolean activityProlog(StringMap aLocalVars, ActivityTraceInfo aRuleInUse)
	{
		// A null rule is treated as the UNKNOWN placeholder so the getters below never see null.
		if (aRuleInUse == null)
		{
			aRuleInUse = ActivityTraceInfo.UNKNOWN;
		}

		// Builder mode lifts the authenticated-only requirement.
		boolean bAuthenticatedOnly = aRuleInUse.getAuthenticatedOnly() && !mInBuilder;

		// Stored so isInputProcessing checks below and later steps can tell ONCHANGE activities
		// apart.
		mActivityType = aRuleInUse.getActivityType();

		// Reset on every activity so connect timing from an earlier activity does not carry over.
		mTimingConnect = false;
		if (mTracer != null)
		{

			if ("Rule-Declare-Collection".equalsIgnoreCase(aRuleInUse.getRuleType()))
			{
				logTraceEvent("Declare Collection", "Collection Begin", null,
					aRuleInUse, aRuleInUse.getInsKey(), null, true, getPrimaryPage(),
					getParameterPage(), null);
			}
			else
			{
				mTraceProfile = PREngineProvider.getMon().ctorTraceProfiler();
				mTraceProfile.startActivity();
				mTracer.traceActivityBegin(this, aLocalVars, aRuleInUse);
			}
		}

		String aInsKey = aRuleInUse.getInsKey();
		mActivityClassName = aInsKey;
		mActivityRuleSet = aRuleInUse.getRuleSetName();

		if (gAuditLoggingAllowed && oLogAuditRules.isInfoEnabled())
		{
			outputAuditMSG("Activity Start", aRuleInUse.getActivityType(),
				aRuleInUse.getKeyName(), aRuleInUse.getInsKey(),
				aRuleInUse.getRuleSetName(), aRuleInUse.getRuleSetVersion());
		}

		boolean isDispatchedActivity = isDispatchedActivity() ;
		
		boolean isFirstActivity = isFirstActivity();
		// The may-start check applies only to the first activity started from input; nested calls
		// skip it.
		if (!aRuleInUse.getMayStart() && isFirstActivity)
		{
			// An ONCHANGE activity run during input processing is exempt from the may-start check.
			boolean isInputOnChange = (isInputProcessing() && mActivityType != null
				&& mActivityType.equals("ONCHANGE"));
			if (!isInputOnChange)
			{
				if (PREngineProvider.getSession().static_PRNodeImpl().getNodeTypeChar() == IPRNode.NodeType.WEB)
				{
					String error = StringUtils.concat(0, "Acitivity '",
						aRuleInUse.getKeyName(),
						"' was not allowed to run in WEB node because <" + "it is not in the allowed activities list/"
							+ "it's pyInputMayStart property is not set/" + "it requires authentication" + ">");
					oLog.alertSecurity(SecurityAlertCode.SECU0003, error);
				}
				else
				{
					ParameterPage parmPage = getParameterPage();
					String msgParm = aRuleInUse.getKeyName().replace(' ', '\t');
					String message =
						StringUtils.concat(0,
							"This activity may not be called directly from input: ",
								aInsKey);
					logTraceEvent("Activity Begin", "Activity Begin", "FAIL", aRuleInUse,
						message, "java", true, getPrimaryPage(), parmPage, null);
					oLog.error(message, new PRRuntimeException(ACTIVITY_EXEC_NOACCESS, msgParm));
				}
				return false;
			}
		}

		if (bAuthenticatedOnly)
		{
			IPRRequestor req = mThread.getRequestor();

			if (!req.getAuthentication().isAuthenticated())
			{

				// Always true, so an unauthenticated requestor is always rejected here.
				boolean mustAuthenticate = true;

				String message;

				if (mustAuthenticate)
				{
					if (PREngineProvider.getSession().static_PRNodeImpl()
						.getNodeTypeChar() == IPRNode.NodeType.WEB)
					{
						message = StringUtils.concat(0, "Acitivity '", aRuleInUse.getKeyName(),
							"' was not allowed to run in WEB node because <" + "it is not in the allowed activities list/"
								+ "it's pyInputMayStart property is not set/"
								+ "it requires authentication" + ">");
						oLog.alertSecurity(SecurityAlertCode.SECU0003, message);
					}
					else
					{
						message =
							StringUtils.concat(0,
								"Only authenticated client may start this activity: ",
									aInsKey, " ReqID=" + req.getId());

						updateStepStatusAndLog(message, ACTIVITY_EXEC_NOACCESS, aInsKey);
					}

					// Nested two or more levels deep, or on a non-APP requestor, the failure is
					// reported by returning false; only a first-level call on an APP requestor
					// throws.
					if ((mCaller != null && mCaller.mCaller != null)
						|| !"APP".equals(mThread.getRequestor().getTypeName()))
					{
						return false;
					}

					throw new PRSecurityException(message);
				}
			}

		}


		IAuthorization authorization = (IAuthorization) mThread.getAuthorization();

		// Holding any one listed role admits the activity at once, before privileges are checked.
		String[] roles = aRuleInUse.getRoles();
		for (int i = 0; i < roles.length; i++)
		{
			if (authorization.haveRole(roles[i]) == true)
			{
				startPalForConnector(aRuleInUse);
				return true;
			}
		}
		// Reached only when no listed role matched; a role match above returns true before any
		// privilege check runs.
		String[] privilegeNames = aRuleInUse.getPrivilegeNames();	
		boolean hasPrivilegeSpec = privilegeNames.length > 0;
		if (hasPrivilegeSpec)
		{
			if (havePrivilege(privilegeNames, aRuleInUse.getPrivilegeClasses()))
			{
				startPalForConnector(aRuleInUse);
				return true;
			}
			else
			{
				String ruleSecurityMode = getRuleSecurityMode();
				// In DENY mode the checks below decide; any other mode rejects here
				if (!RuleSecurityMode.DENY.toString().equalsIgnoreCase(ruleSecurityMode))
				{
					List<String> privilegeLists = new ArrayList<String>();
					String[] privilegeClasses = aRuleInUse.getPrivilegeClasses();
					// Assumes the privilege class array is at least as long as the names array,
					// index for index.
					for (int index = 0; index < privilegeNames.length; ++index)
					{
						privilegeLists.add(privilegeClasses[index] + ":" + privilegeNames[index]);
					}
					updateStepStatusAndLog(
						StringUtils.concat(0, "InsufficientPrivileges:RuleExecutionDenied: ",
							aInsKey, "Missing privileges:", privilegeLists.toString(), ", AccessGroup:",
							authorization.getCurrentAccessGroup()),
						NO_ACCESS_FIELDVALUE, aInsKey, privilegeLists.toString(),
						authorization.getCurrentAccessGroup());
					return false;
				}
			}
		}


		// A top-level or dispatched activity passes only on an implicit privilege, even if it
		// holds no explicit privilege spec; on failure the status is recorded and the method falls
		// through to return false.
		if (isFirstActivity || isDispatchedActivity)
		{
			boolean hasImplicitPrivilege = hasImplicitPrivilege(aRuleInUse);
			if (hasImplicitPrivilege)
			{
				startPalForConnector(aRuleInUse);
				return true;
			}
			else
			{
				updateStepStatusAndLog(StringUtils.concat(0, "InsufficientPrivileges:RuleExecutionDenied: ",
					aInsKey),
					NO_ACCESS_FIELDVALUE, aInsKey);
			}
		}
		else if (!hasPrivilegeSpec)
		{
			startPalForConnector(aRuleInUse);
			return true;
		}
		else
		{
			String message =
				StringUtils.concat(0, "Unable to authorize activity execution: ", aInsKey);
			updateStepStatusAndLog(message, ACTIVITY_EXEC_NOACCESS, aInsKey);
			return false;
		}
		return false;
	}

	@Override
	public void activityStepProlog(StringMap aLocalVars, ActivityTraceInfo aRuleInUse,
		String aStep, String aStepMethod)
	{
		if (oLogClipboardProperty.isDebugEnabled()
			|| DeclarativeReporterLogger.isDeclarativeReporterLoggingEnabled())
		{
			StringBuilder activityStepDetails = StringBuilderFactory.acquire(512);

			activityStepDetails.append(aRuleInUse.getInsKey()).append("; step ").append(aStep)
				.append(" (").append(aStepMethod).append(")");

			mActivityStepDetails = StringBuilderFactory.exchangeForString(activityStepDetails);
		}

		// Status -1 abandons processing before any tracing or profiling starts for the step.
		if (mThread.getRequestor().getRequestorStatus() == -1)
		{
			throw new PRAbandonProcessingException();
		}

		if (mTracer != null)
		{
			if ("Rule-Declare-Collection".equalsIgnoreCase(aRuleInUse.getRuleType()))
			{
				logTraceEvent("Declare Collection", "Step Begin", null, aRuleInUse,
					aRuleInUse.getInsKey(), aStepMethod, aStep, true, getPrimaryPage(),
					false, getParameterPage(), null);
			}
			else
			{
				// The trace profiler is created in activityProlog only for non-collection
				// activities with a tracer present, so this relies on that prolog having run
				// first.
				mTraceProfile.startStep();
				mTracer.traceActivityStepBegin(this, aLocalVars, aRuleInUse, aStep, aStepMethod);
			}
		}

		if (mThread.getMonThreadState().getProfileThisThread())
		{
			prologUpdateApplicationProfiler();
		}
	}

	@Override
	public PRAuthorization getAuthorizationHandle()
	{
		return mThread.getAuthorization();
	}

	@Override
	public void activityStepWhenProlog(RuleTraceInfo aRuleInUse)
	{
		if (mThread.getRequestor().getRequestorStatus() == -1)
		{
			throw new PRAbandonProcessingException();
		}

		if (mTracer != null)
		{
			// A when condition can run without an activity prolog on this executable, so the
			// profiler is created on demand here.
			if (mTraceProfile == null)
				mTraceProfile = PREngineProvider.getMon().ctorTraceProfiler();
			mTraceProfile.startWhen();
			mTracer.traceActivityWhenBegin(this, aRuleInUse);
		}
		if (mThread.getMonThreadState().getProfileThisThread())
		{
			prologUpdateApplicationProfiler();
		}
	}

	private void updateStepStatusAndLog(String message, String fieldValue, String aInsKey)
	{
		updateStepStatusAndLog(message, fieldValue, aInsKey, null, null);
	}

	private void updateStepStatusAndLog(String message, String fieldValue, String aInsKey,
		String privilege, String AccessGroup)
	{
		String msgParm = getMessageParam();
		// Privilege and access group are appended only for the no-access field value and only when
		// both are given; the tab delimiters keep them as separate message parameters.
		if (NO_ACCESS_FIELDVALUE.equals(fieldValue) && null != privilege && null != AccessGroup)
		{
			msgParm = StringUtils.concat(0, msgParm, "Missing Privileges:", privilege,
				IP_DELIM, ", AccessGroup:", AccessGroup, IP_DELIM);
		}
		// Step status is added before the error is logged, so the status is recorded even if
		// logging fails.
		getStepStatus().add(30, fieldValue, msgParm);
		oLog.error(message, new PRRuntimeException(fieldValue, msgParm));
	}

	private String getMessageParam()
	{
		// Message parameters start with the activity key and a tab so later values split into
		// their own fields.
		return StringUtils.concat(0, mActivityClassName, "\t ");
	}

	@Override
	public boolean isFirstActivity()
	{
		boolean isFirstActivity = false;
		ParameterPage parmPage = getParameterPage();
		if (parmPage != null && parmPage.getString("pyActivity") != null &&
			!parmPage.getAsBoolean("pzIsQueuedActivity") && mCaller != null)
		{
			// The top-level executable has no caller, so a null grandparent means this is the
			// first executable below it.
			IExecutable rootCaller = mCaller.mCaller;
			if (rootCaller == null)
			{
				isFirstActivity = true;
			}
		}
		return isFirstActivity;
	}


    /**
     * static standard log handler for AuditRules output
     */







    /**
     * Cached details of the activity step being traced.
     */



    /**
     * Privileges for which a Rule Security Mode warning has been logged.
     * Each key has the format <AccessGroup>:<PrivilegeName>
     */

    /**
     * Reading the flag also removes it from the parameter page, so only the first call for a
     * dispatched activity returns true and later calls return false.
     */
    private boolean isDispatchedActivity() {
        boolean isDispatchActivity = false;
        ParameterPage parmPage = getParameterPage();
        if (parmPage != null) {
            isDispatchActivity = parmPage.getAsBoolean("pyDispatchActivity");
            if (isDispatchActivity) {
                parmPage.remove("pyDispatchActivity");
            }
        }
        return isDispatchActivity;
    }

    /*
     * Checks the rule execution privileges for aRuleInUse.
     *
     * For rules from "Rule-HTML-Property" class, do not check privileges.
     *
     * @param aRuleInUse Rule in use
     */
    @Override
    public boolean hasImplicitPrivilege(RuleTraceInfo aRuleInUse) {
        String objClass = getObjClassName(aRuleInUse);
        String instanceName = getInstanceName(aRuleInUse, objClass);
        String appliesToClassName = getAppliesToClassName(aRuleInUse);
        String ruleSetName = aRuleInUse.getRuleSetName();
        String ruleSetVersion = aRuleInUse.getRuleSetVersion();

        return hasImplicitPrivilege(objClass, appliesToClassName, instanceName, ruleSetName, ruleSetVersion);
    }

    /*
     * Method to check if privilege check should take place for specified rule, then checks for rule execution privileges
     *
     */
    @Override
    public boolean hasImplicitPrivilege(String objClass, String appliesToClassName, String instanceName, String ruleSetName, String ruleSetVersion) {
        String ruleSecurityMode = getRuleSecurityMode();
        // The check is skipped when the mode is "Allow", compared without regard to case, and
        // always skipped for Rule-HTML-Property rules, which then run without any privilege
        // lookup.
        if (!RuleSecurityMode.ALLOW.toString().equalsIgnoreCase(ruleSecurityMode) && !"Rule-HTML-Property".equals(objClass)) {
            // Only "Warn" and "Deny" lead to a privilege lookup. Any other non-blank mode is
            // logged as invalid and execution is refused.
            if (RuleSecurityMode.WARN.toString().equalsIgnoreCase(ruleSecurityMode)
                    || RuleSecurityMode.DENY.toString().equalsIgnoreCase(ruleSecurityMode)) {
                // The implicit privilege name is "<class>:<INSTANCE NAME IN UPPER CASE>",
                // shortened by getImpPrivHash when it is longer than 64 characters.
                String implicitPrivName = createImplicitPrivilegeName(objClass, instanceName);
                String classSpecificPrivs = "";
                String[] privClass = { appliesToClassName };
                String[] privName = { implicitPrivName };
                // Both lookups are made against the applies-to class, first with the implicit name
                // and then with the class-specific name.
                boolean hasPrivilege = havePrivilege(privName, privClass);
                if (!hasPrivilege) {
                    // check for presence of Class-Specific Privilege (from Access Manager provider)
                    classSpecificPrivs = getAccessManagerProvider().getClassSpecificImplicitPrivilege(
                            objClass, appliesToClassName, instanceName);
                    // The class-specific name overwrites privName[0], so when neither lookup
                    // grants the privilege, the warn-once key below is built from the
                    // class-specific name and not from the implicit one.
                    privName[0] = classSpecificPrivs;
                    hasPrivilege = havePrivilege(privName, privClass);
                }
                if (hasPrivilege) {
                    return true;
                }
                if (RuleSecurityMode.WARN.toString().equalsIgnoreCase(ruleSecurityMode)) {
                    // In Warn mode execution is always allowed. The warning is written only once
                    // per access group and privilege for as long as the static map holds the
                    // entry, and that map is shared by every Executable.
                    if (!isPrivilegeLoggedForRuleSecurityMode(privName[0])) {
                        oLog.warnForced("RuleSecurityModeWarn:RuleExecutionPermitted\t" + instanceName + "\t"
                                + appliesToClassName + "\t" + classSpecificPrivs + "\t" + ruleSetName + "\t" + ruleSetVersion);
                        addEntryToWarnedPrivilegeListForRuleSecurityMode(privName[0]);
                    }
                    return true;
                }
                // In Deny mode the refusal is logged both as an error and as security alert
                // SECU0007 before false is returned.
                String msg = "RuleSecurityModeDeny:RuleExecutionDenied\t" + instanceName + "\t"
                        + appliesToClassName + "\t" + classSpecificPrivs + "\t" + ruleSetName + "\t" + ruleSetVersion;
                oLog.error(msg);
                oLog.alertSecurity(SecurityAlertCode.SECU0007, msg);
                return false;
            }
            oLog.error("Invalid Rule Security Mode");
            return false;
        }
        return true;
    }

    /**
     * Records a warned privilege so the same warning is not logged again for the current access group.
     */
    private void addEntryToWarnedPrivilegeListForRuleSecurityMode(String privilegeName) {
        if (oLog.isDebugEnabled()) {
            oLog.debug("Adding " + getCurrentAccessGroup() + ":" + privilegeName + " to visited privileges list for RuleSecurityMode");
        }
        // putIfAbsent keeps the first entry, so a repeated warning for the same key never replaces
        // it. The key has the form "<access group>:<privilege>".
        RSMWarnedPrivileges.putIfAbsent(getCurrentAccessGroup() + ":" + privilegeName, true);
    }

    private String getCurrentAccessGroup() {
        ClipboardPage accessGroupPage = findPage("AccessGroup");
        // Without an AccessGroup page the group is "", so the warn-once key becomes ":<privilege>"
        // and is shared by every requestor that has no access group page.
        return accessGroupPage == null ? "" : accessGroupPage.getString("pyAccessGroup");
    }

    private boolean isPrivilegeLoggedForRuleSecurityMode(String privilegeName) {
        return RSMWarnedPrivileges.getOrDefault(getCurrentAccessGroup() + ":" + privilegeName, false);
    }

    /* Resolves the class that the rule applies to.
     */
    private String getAppliesToClassName(RuleTraceInfo aRuleInUse) {
        String appliesToClassName = "";
        String handle = aRuleInUse.getInsKey();
        // The defined-on class is taken from the instance handle. The class map lookup below only
        // replaces it with the class definition's name.
        appliesToClassName = PREngineProvider.getData().getInstanceName().getDefinedOnClassFromHandle(handle);
        try {
            // Any failure of the class map lookup keeps the defined-on class taken from the
            // handle.
            appliesToClassName = PREngineProvider.getData().getClassMap().getDef(appliesToClassName).getName();
        } catch (Exception e) {
            // keep the defined-on class name from the handle
        }
        return appliesToClassName;
    }

    /* Resolves the class of the passed in Rule
     */
    private String getObjClassName(RuleTraceInfo aRuleInUse) {
        String handle = aRuleInUse.getInsKey();

        InstanceNameAPI in = PREngineProvider.getData().getInstanceName();
        // When the class definition cannot be found, the error is logged and the class group from
        // the handle is returned unchanged.
        String objClassName = in.getClassGroupFromHandle(handle);
        try {
            objClassName = PREngineProvider.getData().getClassMap().getDef(objClassName).getName();
        } catch (BadClassDefinitionException e) {
            oLog.error("Exception while getting privilge name : ", e);
        }
        return objClassName;
    }

    /* Method returns the instance name for the passed in Rule. Method assumes that the class for the rule is passed in
     *
     * @param objClass	- the class of the rule
     */
    private String getInstanceName(RuleTraceInfo aRuleInUse, String objClass) {
        String instanceName = null;
        String handle = aRuleInUse.getInsKey();
        InstanceNameAPI in = PREngineProvider.getData().getInstanceName();
        try {
            // substring(1) drops the first character of the instance id returned for the class.
            // instanceName stays null if the class definition is not found.
            instanceName = in.getInsIdFromInsName(objClass, in.getInsNameFromHandle(PREngineProvider.getData().getClassMap().
                    getDef(objClass), handle)).substring(1);
        } catch (BadClassDefinitionException e) {
            oLog.error("Exception while getting privilge name : ", e);
        }
        return instanceName;
    }

    /* Method creates the privilege name for the passed in objClass and instanceName. If the privilege name is longer than 64 characters,
     * 	its first 32 characters are followed by a digest of the entire name
     */
    private String createImplicitPrivilegeName(String objClass, String instanceName) {
        String privilegeName = objClass + ":" + instanceName.toUpperCase();
        return getImpPrivHash(privilegeName);
    }

    /*
     * Returns the privilege name that will be used for implicit privilege check during rule-execution.
     *
     * @param impPrivilege  The privilege that will be hashed
     */
    private String getImpPrivHash(String impPrivilege) {
        // The length test uses the trimmed name, but the substring and the digest use the
        // untrimmed one. For example, a 70-character name becomes its first 32 characters followed
        // by the digest of all 70, while a 64-character name is returned unchanged.
        if (impPrivilege != null && impPrivilege.trim().length() > 64) {
            return impPrivilege.substring(0, 32)
                    + PREngineProvider.getExec().getPRCryptoUtils().digestString(impPrivilege);
        } else {
            return impPrivilege;
        }
    }

    /*
     * Checks if any of privNames was granted to this Executable.
     *
     * @param privNames The privileges to look for
     * @param privClasses The privilege classes
     *
     * @return True if one of the privileges was granted
     */
    private boolean havePrivilege(String[] privNames, String[] privClasses /* never null */) {
        boolean hasPrivilege = false;

        // privNames and privClasses are read as parallel arrays, so privClasses must be at least
        // as long as privNames. The first privilege that is granted ends the search.
        if (privNames.length > 0) {
            IAuthorization authorization = (IAuthorization) mThread.getAuthorization();
            ClipboardPage primaryPage = getPrimaryPage();

            for (int iii = 0; iii < privNames.length; iii++) {
                if (authorization.havePrivilege(this, privNames[iii], privClasses[iii], primaryPage)) {
                    // we can stop now
                    hasPrivilege = true;
                    break;
                }
            }
        }

        return hasPrivilege;
    }

    /*
     * Get the value of the rule security mode for the Executable.
     *
     * The pyRuleSecurityMode of the AccessGroup page is used if available and not blank. Otherwise
     * the value of the authorization handle is used; if that is blank too, 'Allow' is returned.
     *
     * @return The current rule security mode.
     */
    @Override
    public String getRuleSecurityMode() {
        ClipboardPage agPage = findPage("AccessGroup");
        String ruleSecurityMode = null;
        // A missing AccessGroup page counts as a blank mode.
        ruleSecurityMode = (agPage != null) ? agPage.getString("pyRuleSecurityMode") : "";
        // The authorization handle is asked only when the page value is blank. If that is blank or
        // null too, "Allow" is returned, so this method never returns null or blank.
        ruleSecurityMode = StringUtils.isBlank(ruleSecurityMode) && getAuthorizationHandle() != null ? getAuthorizationHandle()
                .getRuleSecurityMode() : ruleSecurityMode;
        return (ruleSecurityMode != null && ruleSecurityMode.trim().length() > 0) ? ruleSecurityMode
                : RuleSecurityMode.ALLOW.toString();
    }

    /**
     * Get the value of the URL access mode for the PRExecutable
     *
     * @return the URL access mode for the PRExecutable
     */
    @Override
    public String getURLAccessMode() {
        return URLAccessUtil.getURLAccessMode(this);
    }

    /**
     * Get the service for extracting usage data
     *
     * @return UsageDataExtractor
     */
    @Override
    public UsageDataExtractor getUsageDataExtractor() {
        return PREngineProvider.getData().getUsageDataExtractor();
    }

    /**
     * Get the service for constructing queries for usage data
     *
     * @return UsageDataRequestGenerator
     */
    @Override
    public UsageDataRequestGenerator getUsageDataRequestGenerator() {
        return PREngineProvider.getData().getUsageDataRequestGenerator();
    }

    private void startPalForConnector(ActivityTraceInfo aRuleInUse) {
        String alertInsKey = mActivityClassName;
        String activityKeyName = aRuleInUse.getKeyName();
        // Both prefix and suffix are matched without regard to case. 13 is the length of
        // "RULE-CONNECT-" and 7 the length of " INVOKE". For a key shorter than 7 characters the
        // start offset is negative, and regionMatches then returns false.
        boolean isInvokeActivity = activityKeyName.regionMatches(true, 0, "RULE-CONNECT-", 0, 13)
                && activityKeyName.regionMatches(true, activityKeyName.length() - 7, " INVOKE", 0, 7);

        if (isInvokeActivity) {
            // Retrieve Connector key for alerts.
            ClipboardPage primaryPage = getPrimaryPage();
            // The connector's pzInsKey is used as the alert key when there is a primary page.
            // Otherwise the key stays mActivityClassName.
            if (primaryPage != null) {
                alertInsKey = primaryPage.getString("pzInsKey");
            }

            PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();

            // The alerts helper is created once per Executable and reused for later connector
            // calls. The alert is enabled by default and its threshold defaults to 1000 unless the
            // settings give other values.
            if (mConnectElapsed == null) {
                mConnectElapsed = ((PRIntegrationEngineProvider) PREngineProvider.getIntegrationEngine())
                        .ctorAlertsHelper("Total time for interaction", "PEGA0020",
                        psf.getConnectElapsed(), new PALDurationStatistic[] { psf.getConnectOutMapReqTime(),
                        psf.getConnectClientResponseElapsed(), psf.getConnectInMapReqTime() });
                mConnectElapsed.setEnabled(PREngineProvider.getExec().getSettings().getAsBoolean(
                        "alerts/connectors/totalRequestTime/enabled", true),
                        PREngineProvider.getExec().getSettings().getAsInt(
                                "alerts/connectors/totalRequestTime/threshold", 1000));
            }

            // The rule key and start wall time are reset on every invocation, because the reused
            // helper would otherwise report the previous call.
            mConnectElapsed.setRuleKey(alertInsKey);
            mConnectElapsed.setInitialWallTime(mThread);

            PAL pal = getPAL();
            pal.incrementConnectCount();
            pal.startTimingConnect();
            // This flag pairs the timing start with the stop in activityEpilog, so the stop runs
            // only after a start.
            mTimingConnect = true;

            // add elapsed time requestor breakdown to alert
            IPRRequestor req = (IPRRequestor) getRequestor();
            // The PAL snapshot taken at connector start is kept on the requestor so the
            // elapsed-time breakdown can be added to the alert.
            req.getMonRequestorState().setConnectPalSnap(((IPAL) pal).getLUStatistic());
        }
    }

    @Override
    public void activityEpilog(StringMap aLocalVars, ActivityTraceInfo aRuleInUse) {
        // The activity class name is cleared at the end of each activity so that a later connector
        // alert does not fall back on a stale key.
        mActivityClassName = "";

        // Stop rule-connect time.
        if (mTimingConnect) {
            PAL pal = getPAL();
            pal.stopTimingConnect();
            mTimingConnect = false;
            // A failure to raise the connector alert is logged and not rethrown, so the rest of
            // the epilog still runs.
            try {
                mConnectElapsed.alert(mThread, oLog);
            }
            catch (IllegalStateException e) {
                oLog.error(e.getMessage());
            }
        }

        // If we're tracing, make the call
        if (mTracer != null) {
            // Declare Collection rules are traced as a generic "Collection End" event and do not
            // use the trace profiler.
            if ("Rule-Declare-Collection".equalsIgnoreCase(aRuleInUse.getRuleType())) {
                logTraceEvent("Declare Collection", "Collection End", null, aRuleInUse, aRuleInUse.getInsKey(), null,
                        true, getPrimaryPage(), getParameterPage(), null);
            } else {
                mTraceProfile.stopActivity();
                mTracer.traceActivityEnd(this, aLocalVars, aRuleInUse, mTraceProfile);
            }
        }

        // If we're profiling, flush the application profiler
        if (mThread.getMonThreadState().getProfileThisThread()) {
            // The application profiler is flushed only for threads marked for profiling.
            PREngineProvider.getMon().flushApplicationProfiler(mThread);
        }

        // Audit output needs both the static permission and info level on the AuditRules log.
        if (gAuditLoggingAllowed && oLogAuditRules.isInfoEnabled()) {
            outputAuditMSG("Activity End", aRuleInUse.getActivityType(), aRuleInUse.getKeyName(),
                    aRuleInUse.getInsKey(), aRuleInUse.getRuleSetName(), aRuleInUse.getRuleSetVersion());
        }

        mActivityType = "";
    }

    @Override
    public void automationProlog(StringMap aLocalVars, ActivityTraceInfo aRuleInUse) {
        if (mTracer != null) {
            mTracer.traceAutomationInputs(this, aLocalVars, aRuleInUse, mTraceProfile);
        }
    }

    @Override
    public boolean hasJSONWebToken() {
        // The token counts as present only if psync_id is neither null nor blank.
        String token = getRequestor().getRequestorPage().getString("psync_id");
        return StringUtils.isNotBlank(token);
    }

    @Override
    public void automationEpilog(StringMap aLocalVars, ActivityTraceInfo aRuleInUse, ParameterPage paramPage) {
        if (mTracer != null) {
            mTracer.traceAutomationOutputs(this, aLocalVars, aRuleInUse, mTraceProfile, paramPage);
        }
    }

    @Override
    public void automationEpilog(StringMap aLocalVars, ActivityTraceInfo aRuleInUse) {
        // This overload passes a null parameter page to the tracer.
        automationEpilog(aLocalVars, aRuleInUse, null);
    }

    /**
     * Reacts to a purge pulse by disabling all entries of the assembly cache.
     */
    @Override
    public void reactToPurgePulse() {
        // "*" disables every entry in the assembly cache.
        PREngineProvider.getGen().getAssemblyCache().disableByName("*");
    }

    @Override
    public String getActivityStepDetails() {
        return mActivityStepDetails;
    }

    /**
     * Saves the current application profiler on a stack local to this Executable
     * and acquires a new profiler from the Monitor API.
     */
    private void prologUpdateApplicationProfiler() {
        // Nested when expressions and steps each push the current profiler, so the epilogs can
        // restore the outer one in order.
        if (mProfiler != null) {
            if (mApplicationProfilerStack == null) {
                mApplicationProfilerStack = new Stack();
            }
            mApplicationProfilerStack.add(mProfiler);
        }
        // A new profiler is acquired even when nothing was pushed, which is the case for the
        // outermost level.
        mProfiler = PREngineProvider.getMon().getApplicationProfilerFactory().acquire(this);
    }

    /**
     * Pops the previous profiler from the stack local to this Executable,
     * or clears the current profiler if the stack is empty.
     */
    private void epilogUpdateApplicationProfiler() {
        // An empty or never-created stack means this was the outermost level, so profiling ends
        // with a null profiler.
        if (mApplicationProfilerStack != null && mApplicationProfilerStack.size() > 0) {
            mProfiler = (ApplicationProfiler) mApplicationProfilerStack.pop();
        } else {
            mProfiler = null;
        }
    }

    /**
     * Stops processing if the requestor was abandoned, then starts tracing and profiling of a when expression.
     */
    @Override
    public void activityStepWhenExpressionProlog(RuleTraceInfo aRuleInUse, String aExpression) {
        // A requestor status of -1 stops processing with PRAbandonProcessingException before any
        // tracing or profiling starts.
        if (mThread.getRequestor().getRequestorStatus() == -1) {
            throw new PRAbandonProcessingException();
        }

        // If we're tracing, make the call
        if (mTracer != null) {
            // The trace profiler is created on first use. The epilog methods call it without a
            // null check and rely on this prolog having run while tracing.
            if (mTraceProfile == null) {
                mTraceProfile = PREngineProvider.getMon().ctorTraceProfiler();
            }
            mTraceProfile.startWhen();
            mTracer.traceActivityWhenExpressionBegin(this, aRuleInUse, aExpression);
        }
        // A profiler is pushed only for profiled threads. The matching epilogs pop only when
        // mProfiler is non-null.
        if (mThread.getMonThreadState().getProfileThisThread()) {
            prologUpdateApplicationProfiler();
        }
    }

    @Override
    public void activityStepEpilog(StringMap aLocalVars, ActivityTraceInfo aRuleInUse, String aStep,
                                   String aStepMethod, boolean attemptedStep) {
        if (mTracer != null) {
            // Declare Collection steps are logged as generic "Step End" events and do not stop the
            // trace profiler.
            if ("Rule-Declare-Collection".equalsIgnoreCase(aRuleInUse.getRuleType())) {
                logTraceEvent("Declare Collection", "Step End", null, aRuleInUse, aRuleInUse.getInsKey(), aStepMethod,
                        aStep, true, getPrimaryPage(), false, getParameterPage(), null);
            } else {
                mTraceProfile.stopStep();
                mTracer.traceActivityStepEnd(this, aLocalVars, aRuleInUse, aStep, aStepMethod, mTraceProfile,
                        attemptedStep);
            }
        }
        /* If the step was attempted to execute, we should report the step back to profiler for processing */
        if (attemptedStep && mProfiler != null) {
            mProfiler.reportStep(aRuleInUse.getInsKey(), aStep, aStepMethod);
            epilogUpdateApplicationProfiler();
        }

    }

    @Override
    public void activityStepSkipped(String aSkippedStepReason) {
        // Tracer supported
        if (mTracer != null) {
            mTracer.traceActivityStepSkip(aSkippedStepReason);
        }
    }

    @Override
    public boolean isLocalVariableCollectionEnabled() {
        return mTracer != null && mTracer.getSettings().isLocalVariableCollectionEnabled();
    }

    @Override
    public void activityStepWhenEpilog(RuleTraceInfo aRuleInUse, boolean aStatus, boolean aInlined) {
        if (mTracer != null) {
            mTraceProfile.stopWhen();
            mTracer.traceActivityWhenEnd(this, aRuleInUse, aStatus, mTraceProfile);
        }
        if (mProfiler != null) {
            mProfiler.reportWhen(aRuleInUse.getInsKey(), aStatus, aInlined);
            epilogUpdateApplicationProfiler();
        }
    }

    /**
     *
     * Detach this Executable from the Thread
     * For the initial executable of a multi-thread requestor, release the thread's locks
     * and the locks of the requestor's shared pages.
     */

    @Override
    public final void pop() {
        // Thread locks and requestor shared-page locks are released only when the initial
        // Executable of a multi-thread requestor is popped.
        if (mCaller == null && mThread != null && mThread.getRequestor().isMultiThreadRequestor()) {
            mFirstFrame.releaseThreadsLockAcqWithinStackFrame();
            mFirstFrame.releaseReqSharedPagesLocks();
        }

        // The first frame is always flushed and the stack top cleared, even when this Executable
        // is not the current context.
        mFirstFrame.flush();
        mTopOfStack = null;

        boolean logDetails = false;
        // A pop of an Executable that is not current is logged as fatal but not stopped. The
        // context is still set to the caller.
        if (mThread.retrieveContext() != this) {
            oLog.fatal("Usage error - popping Executable that is not current");
            logDetails = true;
        }

        // For the initial Executable mCaller is null, so the thread is left without a context.
        mThread.updateContext(mCaller);

        /*
         * Output log info since this may be in error
         */
        if (oLog.isDebugEnabled() || logDetails) {
            if (mCaller == null) {
                // The new Exception is passed to the log only to record the stack trace of the
                // caller that popped.
                oLog.infoForced(
                        "Popping initial executable for PRThread: " + mThread.getName() + " belonging to Requestor " +
                                mThread.getRequestor().getId(),
                        new Exception());
            } else if (mCaller != null) {
                oLog.infoForced(
                        "Popping executable for PRThread: " + mThread.getName() + " belonging to Requestor " +
                                mThread.getRequestor().getId(), new Exception());
            }
        }

    }

    @Override
    public void activityStepWhenExpressionEpilog(RuleTraceInfo aRuleInUse, String aExpression, boolean aStatus) {
        if (mTracer != null) {
            mTraceProfile.stopWhen();

            mTracer.traceActivityWhenExpressionEnd(this, aRuleInUse, aExpression, aStatus, mTraceProfile);
        }
        if (mProfiler != null) {
            mProfiler.reportWhen(aRuleInUse.getInsKey(), aStatus, true);
            epilogUpdateApplicationProfiler();
        }

    }

    /**
     * Tracing Exception handler for when exceptions requiring no change to the activity step
     *
     * @param aRuleInUse
     * @param step
     */
    @Override
    public void activityStepExceptionHandler(Throwable exception, StringMap aLocalVars,
                                             ActivityTraceInfo aRuleInUse, String step) {
        // ActivityTerminateException is not traced

        if (mTracer != null && !ActivityTerminateException.class.isInstance(exception)) {
            // ActivityTerminateException is excluded because it ends an activity on purpose and is
            // not traced as an error.
            mTracer.traceException(this, aLocalVars, exception, aRuleInUse, step);
        }

    }

    /**
     * Checks if the tracer settings allow an event type
     *
     * @param aEventType the event type
     * @param aRuleSet   the rule set of the event
     * @return boolean  true if the event is traceable, false otherwise
     */
    @Override
    public boolean isTraceEnabled(String aEventType, String aRuleSet) {
        boolean status = false;
        // If we're tracing, make the call
        if (mTracer != null) {
            // Without an active tracer no event is traceable.
            status = mTracer.isEventTraceable(aEventType, aRuleSet);
        }
        return status;
    }

    /**
     * Checks if the tracer settings allow an event type for the rule set of the rule in use
     *
     * @param aEventType the event type
     * @return boolean  true if the event is traceable
     */
    @Override
    public boolean isTraceEnabled(String aEventType, RuleTraceInfo aRuleInUse) {
        return isTraceEnabled(aEventType, aRuleInUse.getRuleSetName());
    }

    /**
     * Gets tracer settings for this executable.
     *
     * @return Map - trace settings, or null if not tracing
     */
    @Override
    public Map getTracerSettings() {
        if (mTracer != null) {
            // The tracer settings are returned as a map, or null when not tracing.
            return mTracer.getSettings().toMap();
        }
        return null;
    }

    /**
     * Gets the PAL of the thread of this executable
     *
     * @return PAL - associated with this thread
     */
    @Override
    public PAL getPAL() {
        return mThread.getPAL();
    }

    @Override
    public void logAlertTraceEvent(String aID, String aIDLabel, String aType, long aKPIValue, long aKPIThreshold,
                                   int aUniqueInteger, String aTimestamp, String aLine) {
        if (mTracer != null) {
            mTracer.logAlertTraceEvent(aID, aIDLabel, aType, aKPIValue, aKPIThreshold, aUniqueInteger, aTimestamp, aLine);
        }
    }

    /**
     * Shorter call for logTraceEvent that does not consider the passed primary page
     */
    @Override
    public void logTraceEvent(String aEventType, String aEventName, String aStatus, String aRuleSet,
                              String aClassInstanceName, String aStepMethodName, boolean aStackTrace,
                              ClipboardPage PrimaryPage, StringMap ParameterPage, StringMap OptionalProperties) {
        // This overload always passes false, so the tracer does not use the passed primary page.
        logTraceEvent(aEventType, aEventName, aStatus, aRuleSet, aClassInstanceName, aStepMethodName, aStackTrace, PrimaryPage, false, ParameterPage, OptionalProperties);
    }

    /**
     * Logs user event to the tracer, with a null thread id
     *
     * @param aEventType       the event type
     * @param aEventName       the event name
     * @param aStatus          the status
     * @param aRuleSet         the rule set
     * @param aClassInstanceName the class instance name
     * @param aStackTrace      whether a stack trace is added
     * @param PrimaryPage
     * @param aConsiderPassedPrimaryPage whether the passed primary page is used
     * @param ParameterPage    the parameters
     * @param OptionalProperties optional properties
     */
    @Override
    public void logTraceEvent(String aEventType, String aEventName, String aStatus, String aRuleSet,
                              String aClassInstanceName, String aStepMethodName, boolean aStackTrace,
                              ClipboardPage PrimaryPage, boolean aConsiderPassedPrimaryPage, StringMap ParameterPage, StringMap OptionalProperties) {
        if (mTracer != null) {
            // The thread id argument is always null for events logged here.
            mTracer.logTraceEvent(this, aEventType, aEventName, null, aStatus, aRuleSet, aClassInstanceName,
                    aStepMethodName, aStackTrace, PrimaryPage, aConsiderPassedPrimaryPage, ParameterPage,
                    OptionalProperties);

        }
    }


  @Override
  public void logTraceEvent(String aEventType, String aEventName, String aStatus, RuleTraceInfo aRuleInUse, String aClassInstanceName, String aStepMethodName, boolean aStackTrace, ClipboardPage PrimaryPage, StringMap ParameterPage, StringMap OptionalProperties) {
    this.logTraceEvent(aEventType, aEventName, aStatus, aRuleInUse, aClassInstanceName, aStepMethodName, aStackTrace, PrimaryPage, false, ParameterPage, OptionalProperties);
  }

  @Override
  public void logTraceEvent(String aEventType, String aEventName, String aStatus, RuleTraceInfo aRuleInUse, String aClassInstanceName, String aStepMethodName, boolean aStackTrace, ClipboardPage PrimaryPage, boolean aConsiderPassedPrimaryPage, StringMap ParameterPage, StringMap OptionalProperties) {
    this.logTraceEvent(aEventType, aEventName, aStatus, aRuleInUse, aClassInstanceName, aStepMethodName, null, aStackTrace, PrimaryPage, aConsiderPassedPrimaryPage, ParameterPage, OptionalProperties);
  }

  public void logTraceEvent(String aEventType, String aEventName, String aStatus, RuleTraceInfo aRuleInUse, String aClassInstanceName, String aStepMethodName, String aStep, boolean aStackTrace, ClipboardPage PrimaryPage, boolean aConsiderPassedPrimaryPage, StringMap ParameterPage, StringMap OptionalProperties) {
    if (this.mTracer != null) {
      this.mTracer.logTraceEvent(this, aEventType, aEventName, aStep, aStatus, aRuleInUse, aClassInstanceName, aStepMethodName, aStackTrace, PrimaryPage, aConsiderPassedPrimaryPage, ParameterPage, OptionalProperties);
    }

    // Audit lines are written only for the four flow lifecycle events, and only when audit logging
    // is allowed and the AuditRules log has info enabled. This runs whether or not a tracer is
    // attached, and it needs aRuleInUse to be non-null.
    if (gAuditLoggingAllowed && oLogAuditRules.isInfoEnabled() && aEventType.equalsIgnoreCase("Flow") && (aEventName.equalsIgnoreCase("Flow Start") || aEventName.equalsIgnoreCase("Flow End") || aEventName.equalsIgnoreCase("Flow Idle") || aEventName.equalsIgnoreCase("Flow Resumed"))) {
      this.outputAuditMSG(aEventType, aEventName, aRuleInUse.getKeyName(), aRuleInUse.getInsKey(), aRuleInUse.getRuleSetName(), aRuleInUse.getRuleSetVersion());
    }

  }

  @Override
  public void logTraceEvent(String aEventType, String aEventName, String aStepNumber, String aStatus, String aRuleSet, String aClassInstanceName, String aStepMethodName, boolean aStackTrace, ClipboardPage PrimaryPage, StringMap ParameterPage, StringMap OptionalProperties) {
    this.logTraceEvent(aEventType, aEventName, aStepNumber, aStatus, aRuleSet, aClassInstanceName, aStepMethodName, aStackTrace, PrimaryPage, false, ParameterPage, OptionalProperties);
  }

  @Override
  public void logTraceEvent(String aEventType, String aEventName, String aStepNumber, String aStatus, String aRuleSet, String aClassInstanceName, String aStepMethodName, boolean aStackTrace, ClipboardPage PrimaryPage, boolean aConsiderPassedPrimaryPage, StringMap ParameterPage, StringMap OptionalProperties) {
    if (this.mTracer != null) {
      this.mTracer.logTraceEvent(this, aEventType, aEventName, aStepNumber, aStatus, aRuleSet, aClassInstanceName, aStepMethodName, aStackTrace, PrimaryPage, aConsiderPassedPrimaryPage, ParameterPage, OptionalProperties);
    }

  }

  @Override
  public void logTraceEvent(String aEventType, String aEventName, String aStepNumber, String aStatus, RuleTraceInfo aRuleInUse, String aClassInstanceName, String aStepMethodName, boolean aStackTrace, ClipboardPage PrimaryPage, StringMap ParameterPage, StringMap OptionalProperties) {
    this.logTraceEvent(aEventType, aEventName, aStepNumber, aStatus, aRuleInUse, aClassInstanceName, aStepMethodName, aStackTrace, PrimaryPage, false, ParameterPage, OptionalProperties);
  }

  @Override
  public void logTraceEvent(String aEventType, String aEventName, String aStepNumber, String aStatus, RuleTraceInfo aRuleInUse, String aClassInstanceName, String aStepMethodName, boolean aStackTrace, ClipboardPage PrimaryPage, boolean aConsiderPassedPrimaryPage, StringMap ParameterPage, StringMap OptionalProperties) {
    if (this.mTracer != null) {
      this.mTracer.logTraceEvent(this, aEventType, aEventName, aStepNumber, aStatus, aRuleInUse, aClassInstanceName, aStepMethodName, aStackTrace, PrimaryPage, aConsiderPassedPrimaryPage, ParameterPage, OptionalProperties);
    }

  }

  @Override
  public void modelProlog(RuleTraceInfo aRuleInUse) {
    if (this.mTracer != null) {
      // The trace profiler is created lazily on the first model or action prolog that runs with a
      // tracer. The epilogs use it without a null check, so each epilog must follow a prolog made
      // while the tracer was set.
      if (this.mTraceProfile == null) {
        this.mTraceProfile = PREngineProvider.getMon().ctorTraceProfiler();
      }

      this.mTraceProfile.startModel();
      this.mTracer.traceModelBegin(this, aRuleInUse);
    }

    // Profiling starts from the thread's monitor state, but the epilogs report only when mProfiler
    // is set, so the prolog update is expected to set it up.
    if (this.mThread.getMonThreadState().getProfileThisThread()) {
      this.prologUpdateApplicationProfiler();
    }

  }

  @Override
  public void modelEpilog(RuleTraceInfo aRuleInUse, Throwable exception) {
    if (this.mTracer != null) {
      this.mTraceProfile.stopModel();
      this.mTracer.traceModelEnd(this, aRuleInUse, this.mTraceProfile, exception);
    }

    if (this.mProfiler != null) {
      this.mProfiler.reportModel(aRuleInUse.getInsKey());
      this.epilogUpdateApplicationProfiler();
    }

  }

  @Override
  public void modelActionProlog(RuleTraceInfo aRuleInUse, String aActionNumber, String aActionName, Object aActionSource, Object aActionTarget, Map aOptionalProperties) {
    if (this.mTracer != null) {
      if (this.mTraceProfile == null) {
        this.mTraceProfile = PREngineProvider.getMon().ctorTraceProfiler();
      }

      this.mTraceProfile.startAction();
      this.mTracer.traceModelActionBegin(this, aRuleInUse, aActionNumber, aActionName, (ClipboardObject)aActionSource, (ClipboardObject)aActionTarget, aOptionalProperties);
    }

  }

  @Override
  public void modelActionEpilog(RuleTraceInfo aRuleInUse, String aActionNumber, String aActionName, Object aActionSource, Object aActionTarget, Map aOptionalProperties, Throwable aException) {
    if (this.mTracer != null) {
      this.mTraceProfile.stopAction();
      this.mTracer.traceModelActionEnd(this, aRuleInUse, this.mTraceProfile, aActionNumber, aActionName, (ClipboardObject)aActionSource, (ClipboardObject)aActionTarget, aOptionalProperties, aException);
    }

  }

  @Override
  public void dataPageProlog(String aInsKey, RuleSet aRuleset) {
    if (this.mTracer != null) {
      this.mTracer.traceDataPageBegin(aInsKey, aRuleset);
    }

    if (this.mThread.getMonThreadState().getProfileThisThread()) {
      this.prologUpdateApplicationProfiler();
    }

  }

  @Override
  public void dataPageEpilog(String aInsKey) {
    if (this.mTracer != null) {
      this.mTracer.traceDataPageEnd();
    }

    if (this.mProfiler != null) {
      this.mProfiler.reportDataPage(aInsKey);
      this.epilogUpdateApplicationProfiler();
    }

  }

  @Override
  public final PRStackFrame pushStackFrame(String aLabel, ParameterPage aNewParam, ClipboardPage aStepPage, boolean aSetPrimary, boolean aNewStatus) {
    try {
      // Frame acquisition errors are not expected in normal running; they are logged as fatal and
      // rethrown unchecked, so callers need not declare PRException.
      this.mTopOfStack = StackFrameFactoryImpl.getInstance().acquire(this.mTopOfStack, aLabel, aNewParam, aStepPage, aSetPrimary, aNewStatus);
    } catch (PRException aErr) {
      oLog.fatal("PRStackFrameImpl constructor threw PRException", aErr);
      throw new PRRuntimeError(aErr);
    }

    // Each pushed frame is registered with the thread as a trace element after it becomes the top.
    this.mThread.addTraceElement(this.mTopOfStack);
    return this.mTopOfStack;
  }

  @Override
  public final PRStackFrame popTrustedContextStackFrame(PRStackFrame aStackFrame, boolean aEndOfMethod) {
    ((IAuthorization)this.mThread.getAuthorization()).setTrustedContext(false);
    return this.popStackFrame(aStackFrame, aEndOfMethod);
  }

  @Override
  public final PRStackFrame pushTrustedContextStackFrame(ParameterPage aNewParam, ClipboardPage aStepPage, boolean aSetPrimary, boolean aNewStatus, PRStackFrame.Type aType, String aLabel1, String aLabel2, String aLabel3) {
    try {
      this.mTopOfStack = StackFrameFactoryImpl.getInstance().acquire(this.mTopOfStack, aNewParam, aStepPage, aSetPrimary, aNewStatus, aType, aLabel1, aLabel2, aLabel3);
    } catch (Exception aErr) {
      oLog.fatal("PRStackFrameImpl constructor threw Exception", aErr);
      throw new PRRuntimeError(aErr);
    }

    ((IAuthorization)this.mThread.getAuthorization()).setTrustedContext(true);
    this.mThread.addTraceElement(this.mTopOfStack);
    return this.mTopOfStack;
  }

  @Override
  public final PRStackFrame pushStackFrame(ParameterPage aNewParam, ClipboardPage aStepPage, boolean aSetPrimary, boolean aNewStatus, PRStackFrame.Type aType, String aLabel1, String aLabel2, String aLabel3) {
    try {
      this.mTopOfStack = StackFrameFactoryImpl.getInstance().acquire(this.mTopOfStack, aNewParam, aStepPage, aSetPrimary, aNewStatus, aType, aLabel1, aLabel2, aLabel3);
    } catch (PRException aErr) {
      oLog.fatal("PRStackFrameImpl constructor threw PRException", aErr);
      throw new PRRuntimeError(aErr);
    }

    this.mThread.addTraceElement(this.mTopOfStack);
    return this.mTopOfStack;
  }

  @Override
  public final PRStackFrame pushStackFrame(ParameterPage aNewParam, boolean aSetPrimary, boolean aNewStatus, PRStackFrame.Type aType, String aLabel1, String aLabel2, String aLabel3) {
    try {
      this.mTopOfStack = StackFrameFactoryImpl.getInstance().acquire(this.mTopOfStack, aNewParam, aSetPrimary, aNewStatus, aType, aLabel1, aLabel2, aLabel3);
    } catch (PRException aErr) {
      oLog.fatal("PRStackFrameImpl constructor threw PRException", aErr);
      throw new PRRuntimeError(aErr);
    }

    this.mThread.addTraceElement(this.mTopOfStack);
    return this.mTopOfStack;
  }

  @Override
  public final PRStackFrame pushStackFrame(String aLabel, ParameterPage aNewParam, boolean aSetPrimary, boolean aNewStatus) {
    try {
      this.mTopOfStack = StackFrameFactoryImpl.getInstance().acquire(this.mTopOfStack, aLabel, aNewParam, aSetPrimary, aNewStatus);
    } catch (PRException aErr) {
      oLog.fatal("PRStackFrameImpl constructor threw PRException", aErr);
      throw new PRRuntimeError(aErr);
    }

    this.mThread.addTraceElement(this.mTopOfStack);
    return this.mTopOfStack;
  }

  @Override
  public final PRStackFrame pushStackFrame(ParameterPage aNewParam, boolean aSetPrimary, boolean aNewStatus, PRStackFrame.Type aType) {
    return this.pushStackFrame(aNewParam, aSetPrimary, aNewStatus, aType, null, null);
  }

  @Override
  public final PRStackFrame popStackFrame(boolean aEndOfMethod) {
    if (oLog.isWarnEnabled()) {
      oLog.warn("popStackFrame(): Deprecated method call discovered; use PegaAPI.popStackFrame(PRStackFrame aFrame, boolean aEndOfMethod) instead.", new Exception());
    }

    // This pops whatever frame is on top, so it skips the check that the caller owns that frame.
    return this.popStackFrame(this.mTopOfStack, aEndOfMethod);
  }

  @Override
  public final PRStackFrame popStackFrame(PRStackFrame aStackFrame, boolean aEndOfMethod) {
    // Each rejected pop records an underflow before throwing. The checks run in order: empty
    // stack, null argument, argument not the current top, then the top being the first frame,
    // which can never be popped, so at least one frame always remains.
    if (this.mTopOfStack == null) {
      this.mStackFrameInfo.handleUnderflow();
      throw new PRStackFrameNotTopException("Stack is empty, cannot pop any more frames.");
    } else if (aStackFrame == null) {
      this.mStackFrameInfo.handleUnderflow();
      throw new PRStackFrameNotTopException("Specified stack frame is null; stack pop cannot be performed.");
    } else if (aStackFrame != this.mTopOfStack) {
      this.mStackFrameInfo.handleUnderflow();
      throw new PRStackFrameNotTopException("Specified stack frame '" + aStackFrame.getLabel() + "' does not match top of stack: '" + this.mTopOfStack.getLabel() + "'");
    } else if (this.mTopOfStack == this.mFirstFrame) {
      this.mStackFrameInfo.handleUnderflow();
      throw new PRStackFrameNotTopException("Stack only contains one element: " + this.mTopOfStack.getLabel());
    } else {
      // Method status is updated from the frame being popped before the pop replaces mTopOfStack;
      // doing it after would update the caller's frame instead.
      if (aEndOfMethod) {
        ProcessingStatusImpl status = (ProcessingStatusImpl)this.mTopOfStack.getStatus();
        status.updateMethodStatus();
      }

      try {
        this.mTopOfStack = (PRStackFrameImpl)this.mTopOfStack.pop();
        this.mStackFrameInfo.recordCallerIfTop();
      } catch (PRException aErr) {
        oLog.fatal("PRStackFrameImpl.pop threw PRException", aErr);
        throw new PRRuntimeError(aErr);
      }

      return this.mTopOfStack;
    }
  }

  @Override
  public final PRStackFrame unwind(PRStackFrame aTargetFrame, boolean aEndOfMethod) {
    // Unwinding to the current top is just an ordinary pop, so none of the reachability checks
    // below are needed.
    if (aTargetFrame == this.mTopOfStack) {
      return this.popStackFrame(aTargetFrame, aEndOfMethod);
    } else if (aTargetFrame == null) {
      throw new PRRuntimeError("Executable.unwind-NullFrame");
    } else if (!aTargetFrame.isActive()) {
      throw new PRRuntimeError("Executable.unwind-Inactive");
    } else if (aTargetFrame == this.mFirstFrame) {
      this.mStackFrameInfo.handleUnderflow();
      throw new PRRuntimeError("Executable-StackUnderflow");
    } else {
      // The target frame must be reachable from the first frame.
      for(PRStackFrame prev = aTargetFrame.getPrevious(); prev != this.mFirstFrame; prev = prev.getPrevious()) {
        if (prev == null) {
          this.mStackFrameInfo.handleUnderflow();
          throw new PRRuntimeError("Executable-StackUnderflow");
        }
      }

      // Frames above the target are dropped by moving the top directly to it; flush is called
      // before the normal pop so the target frame is popped through the same checks and status
      // handling as popStackFrame.
      this.mTopOfStack = (PRStackFrameImpl)aTargetFrame;
      this.mTopOfStack.flush();
      return this.popStackFrame(aTargetFrame, aEndOfMethod);
    }
  }

  @Override
  public void doAction(StringMap aKeys, ClipboardPage aNewStepPage, ParameterPage aNewParam) {
    this.doAction(aKeys, aNewStepPage, aNewParam, false);
  }

  @Override
  public void doAction(StringMap aKeys, ClipboardPage aNewStepPage, ParameterPage aNewParam, boolean ignoreCircumstance) {
    this.mThread.serviceInterrupts();
    String actionClass = aKeys.getString("pxObjClass");
    boolean callAsActivity = "Activity".equals(aKeys.getString("pz_CallAspect"));
    // Activities, whether named by class or by the pz_CallAspect key, go through doActivity. Every
    // other rule class runs in a new child Executable inside its own ACTIVITY_START frame.
    if (!callAsActivity && !actionClass.equals("Rule-Obj-Activity")) {
      String actionName = "";
      String forClass = null;
      // Only these two classes need a name and class resolved here. For other classes actionName
      // stays empty and forClass stays null, and the frame label gets the empty name.
      if (actionClass.equals("Rule-Obj-Validate") || actionClass.equals("Rule-Parse-Structured")) {
        actionName = aKeys.getString("pyActivityName");
        if (actionName == null || actionName.length() == 0) {
          oLog.error("Action name not specified for execution.");
          return;
        }

        // Access is checked twice: first on the rule class itself, then on the target class once
        // that has been resolved. A failed check, like a missing name or class, logs and returns
        // without running anything or pushing a frame.
        if (!this.mThread.getAuthorization().haveAccess(this, actionClass, 4, aNewStepPage)) {
          oLog.error("Execution denied for class: " + actionClass + " (action: " + actionName + ")");
          return;
        }

        forClass = aKeys.getString("pyClassName");
        if (forClass != null) {
          forClass = forClass.trim();
        }

        // If pyClassName is absent or blank, the class of the new step page is used, then the
        // class of the current step page. The resolved value is written back into aKeys so lookup
        // by the generator sees it.
        if (forClass == null || forClass.length() == 0) {
          if (aNewStepPage != null) {
            forClass = aNewStepPage.getClassName();
          } else if (this.getStepPage() != null) {
            forClass = this.getStepPage().getClassName();
          }
        }

        if (forClass == null) {
          oLog.error("Executable-ClassNameMissing\t" + actionName);
          return;
        }

        aKeys.putString("pyClassName", forClass);
        if (!this.mThread.getAuthorization().haveAccess(this, forClass, 4, aNewStepPage)) {
          oLog.error("Execution denied for class: " + forClass + " (action: " + actionName + ")");
          return;
        }
      }

      IExecutable context = null;
      PRStackFrame stackFrame = this.pushStackFrame(aNewParam, aNewStepPage, false, true, PRStackFrame.Type.ACTIVITY_START, actionClass, actionName);

      try {
        context = new Executable(this);
        if (!actionClass.equals("Rule-Declare-DecisionTable") && !actionClass.equals("Rule-Obj-MapValue")) {
          if (actionClass.equals("Rule-Declare-DecisionTree")) {
            this.doDecision(aKeys, context, aNewStepPage, ignoreCircumstance, DECISION_TREE_RESULT_CONSUMER);
          } else {
            GeneratedJava genCode = PREngineProvider.getGen().get(context, aKeys, "Action", ignoreCircumstance);
            Activity thisAction;
            if (genCode instanceof RuleContainer) {
              thisAction = (Activity)((RuleContainer)genCode).borrowInstance(context);
            } else {
              thisAction = (Activity)genCode;
            }

            // Only the first action run after tracking is switched on records its trace info; the
            // flag is cleared so later actions do not overwrite it.
            if (this.mTrackRuleForCollection) {
              this.mRuleTraceInfoForCollection = ((FUASupport)thisAction).getTraceInfoForUnqualifiedVersion();
              this.mTrackRuleForCollection = false;
            }

            thisAction.perform();
            // An instance borrowed from a RuleContainer is returned to it. Otherwise the generated
            // code itself is the Activity and its reusable-in-use state is reset for this thread.
            // Neither happens if perform throws.
            if (genCode instanceof RuleContainer) {
              ((RuleContainer)genCode).returnInstance(thisAction);
            } else {
              PREngineProvider.getGen().resetFUAReusableInUse(this.mThread, genCode);
            }
          }
        } else {
          this.doDecision(aKeys, context, aNewStepPage, ignoreCircumstance, DECISION_TABLE_RESULT_CONSUMER);
        }
      } catch (FirstUseAssemblerException aErr) {
        oLog.error("FirstUseAssemblerException", aErr);
        throw new PRRuntimeError(aErr);
      } catch (ActivityTerminateException ate) {
        throw ate;
      } catch (RuleGenerationException rge) {
        throw rge;
      } catch (RuntimeException re) {
        throw re;
      } catch (Exception aErr) {
        oLog.error("Exception", aErr);
        throw new PRRuntimeError(aErr);
      } finally {
        // context stays null if the constructor threw, so it is only popped when it was created.
        // The stack frame pushed above is always popped here, with aEndOfMethod false, so the
        // frame is removed even when the action fails.
        if (context != null) {
          context.pop();
        }

        this.popStackFrame(stackFrame, false);
        // Interrupts are serviced both before and after the action, including when the action
        // threw.
        this.mThread.serviceInterrupts();
      }
    } else {
      if (oLog.isWarnEnabled()) {
        oLog.warn("doAction called for '" + actionClass + "'", new Throwable());
      }

      this.doActivity(aKeys, aNewStepPage, aNewParam);
    }
  }



    public void doDecision(StringMap aKeys, IExecutable context, ClipboardPage stepPage, boolean ignoreCircumstancing, BiConsumer<Executable, String> decisionResultConsumer)
    {
        RuleDispatcher dispatch = PRModulesProvider.get().getExecutionEngine().getRuleDispatcher();
        VirtualRuleKeyFactory keyFactory = PRModulesProvider.get().getExecutionEngine().getVirtualRuleKeyFactory();
        VirtualRuleKey vrk = keyFactory.acquire(aKeys);
        try {
            // The dispatcher runs with no stack push, against the caller's context and parameter
            // page. The decision's result is a String, and the consumer decides which parameter
            // receives it.
            String result = (String) dispatch.invoke((com.lanritec.platform.executionengine.runtime.Runtime) context, vrk, stepPage, context.getParameterPage(), Aspect.Action, RuleDispatcher.StackBehavior.NONE, null, ignoreCircumstancing);
            decisionResultConsumer.accept(this, result);
        }
        catch (IndeterminateConditionalException err) {
            // A rule-not-found cause is rethrown by itself so callers see RuleNotFoundException,
            // not the conditional wrapper. Any other cause leaves the original exception
            // unchanged.
            if (err.getCause() instanceof RuleNotFoundException) {
                throw (RuleNotFoundException)err.getCause();
            }
            else {
                throw err;
            }
        }
        finally {
            // The key was acquired from the factory, so it is released on every path, including
            // when an exception escapes.
            keyFactory.release(vrk);
        }
    } // doDecision


    /**
     * Boolean indicated if the current execution needs to track the rule for collection
     */

    /**
     * Trace information for the rule
     */

    /**
     * Setter for the step page
     * @param aName - name of the page
     * @param aNewPage - new page to be added
     * @return replaced page
     */
    @Override
    final public ClipboardPage setStepPage(String aName, ClipboardPage aNewPage)
    {
        /*
         * null page is okay; the current step page is returned unchanged
         */

        ClipboardPage stepPage = mTopOfStack.getStepPage();

        if ( aNewPage != null ) {

            /*
             * If the new page doesn't already exist, see if we can attach the incoming page directly to
             * the clipboard
             */

            if ( stepPage == null ) {

                /*
                 * If the name is a non-qualified name (not a property reference)
                 * and the passed-in page is NOT embedded and is unnamed or already has that name,
                 * then we can set it directly.
                 */

                boolean simpleName = aName == null || aName.indexOf('.') < 0;
                // Adoption requires a simple name and a top-level page. Embedded pages and dotted
                // references always go through the copy path.
                boolean adoptNewPage = false;
                if ( simpleName  && !aNewPage.isEmbedded() )
                {
                    String nameNew = aNewPage.getName();
                    // An unnamed page (empty name) or one already called aName can be adopted as
                    // is. A page with a different name is copied instead, so its own name is never
                    // changed.
                    if ( nameNew.length() == 0 || nameNew.equals(aName) )
                    {
                        adoptNewPage = true;
                    }
                }

                if ( adoptNewPage ) {
                    stepPage = aNewPage;
                    ((ClipboardPageAPI)stepPage).rename(aName, true);
                }

                else {

                    /*
                     * Otherwise, add the page to the clipboard and use it as the destination.
                     * If the name is a property reference, set the page as that property's value.
                     */

                    if (simpleName) {

                        // Copying replaces the contents of the named thread page with aNewPage's
                        // contents. The thread page object stays the one the clipboard holds.
                        stepPage = mThread.getPage(aName);
                        stepPage.replace(aNewPage);
                    }
                    else {

                        // A dotted name is resolved against the primary page, not the step page,
                        // because no step page exists yet on this path.
                        PropertyReference.I eval = PropertyReferencePool.get(aName);
                        ClipboardProperty embedded = eval.get(mTopOfStack.getPrimaryPage(), mThread);

                        //If property modeInfo is Single or Unknown then set the new page to property.
                        if (embedded != null && ((embedded.isPage() && !embedded.isGroup()) || ((ClipboardPropertyAPI)embedded).checkMode() == '?')) {
                            // Only a single-page property, or one whose mode is still unknown
                            // ('?'), takes the page. For a group or scalar property stepPage stays
                            // null.
                            embedded.setValue(aNewPage);
                            stepPage = embedded.getPageValue();
                        }
                    }
                }

                // The frame is updated even when stepPage is still null, for example when the
                // property reference did not resolve to a page.
                mTopOfStack.setStepPage(stepPage);
            }
            else {

                /*
                 * Otherwise there's already a page to update, replace the existing page's contents with the
                 * contents of the new page
                 */

                stepPage.replace(aNewPage);

                if ( aName != null && aName.length() > 0 )
                {
                }
            }
        }

        // This returns the page now in use as the step page, which may be null when no target
        // could be set.
        return stepPage;

    } // setStepPage

    /**
     * Helper method to determine whether a Step Execution started interactively or not
     * @return boolean true - if active
     */
    public boolean startedInteractively()
    {
        boolean result = false;
        ParameterPage parmPage = getParameterPage();

        // Only the presence of "pyActivity" in the parameters counts; an empty value still yields
        // true.
        if (parmPage != null && parmPage.getString("pyActivity") != null)
        {
            result = true;
        }

        return result;
    }


    @Override
    public ClipboardPage createPage(String aClassName, String aPageName)
    {
        // The final false is passed straight to the thread's createPage.
        return mThread.createPage(aClassName, aPageName, false);
    }


    @Override
    public ClipboardPage findPage(String aPageReference) { return findPage(aPageReference, true); }

    @Override
    public ClipboardPage findPage(String aPageReference, boolean aOnlyIfPresent) { return findPage(aPageReference, null, aOnlyIfPresent); }

    @Override
    public ClipboardPage findPage(String aPageReference, String aClassName)
    {
        ClipboardPage aPage = findPage(aPageReference, null, true);
        // The pseudo class names $ANY, $NONE and $CLASS never get stamped onto the page. A real
        // class name is written only when pxObjClass is blank, and an existing class is never
        // overwritten.
        if (aPage != null && aClassName != null
                && !aClassName.equalsIgnoreCase("$ANY") && !aClassName.equalsIgnoreCase("$NONE")  && !aClassName.equalsIgnoreCase("$CLASS")) {

            String pxObjClass = aPage.getStringIfPresent("pxObjClass");
            if (StringUtils.isBlank(pxObjClass))
            {
                aPage.putString("pxObjClass", aClassName);
            }
        }
        return aPage;
    }

    @Override
    public ClipboardPage findPage(String aPageReference, ParameterPage aParameterPage) { return findPage(aPageReference, aParameterPage, true); }

    @Override
    public ClipboardPage findPage(String aPageReference, ParameterPage aParameterPage, boolean aOnlyIfPresent) { return findPage(aPageReference, aParameterPage, aOnlyIfPresent, false); }

    // When aOnlyIfPresent is false, missing pages or properties may be created instead of
    // returning null.
    private ClipboardPage findPage(String aPageReference, ParameterPage aParameterPage, boolean aOnlyIfPresent, boolean aSkipTopParentPrimary)
    {
        if ((aPageReference == null)||(aPageReference.length() == 0))
        {
            return null;
        }
        if (aPageReference.indexOf('.') < 0)
        {
            if (!aSkipTopParentPrimary) //Skip Top, Parent and Primary when requested
            {
                // The keywords top, parent and primary are matched case-insensitively, so "TOP"
                // and "Top" behave the same.
                String lcPageRef = StringUtils.toLowerCase(null, aPageReference);
                if (lcPageRef.equals("top"))
                {
                    // Top and parent are taken relative to the step page, not the primary page.
                    // With no step page both resolve to null.
                    ClipboardPage currentPage = mTopOfStack.getStepPage();
                    if(currentPage != null)
                    {
                        return currentPage.getTopLevelPage();
                    }
                    else
                    {
                        return null;
                    }

                }

                // Get the parent page of the step page.
                if(lcPageRef.equals("parent"))
                {
                    ClipboardPage currentPage = mTopOfStack.getStepPage();
                    if(currentPage != null)
                    {
                        return currentPage.getParentPage();
                    }
                    else
                    {
                        return null;
                    }

                }

                if(lcPageRef.equals("primary"))
                {
                    return mTopOfStack.getPrimaryPage();
                }
            }
            // Any other simple name is looked up on the thread. Passing !aOnlyIfPresent asks it to
            // create the page when absent.
            return mThread.getPage(aPageReference, aParameterPage, !aOnlyIfPresent);
        }

        // Dotted references are resolved relative to the current step page.
        PropertyReference.I eval = PropertyReferencePool.get(aPageReference);
        ClipboardProperty embedded;
        if (aOnlyIfPresent)
        {
            embedded = eval.getIfPresent(mTopOfStack.getStepPage(), mThread, aParameterPage);
        }
        else
        {
            embedded = eval.get(mTopOfStack.getStepPage(), mThread, aParameterPage);
        }

        if (embedded == null)
        {
            return null;
        }
        //Page determination via property.
        char mode = ((ClipboardPropertyAPI)embedded).checkMode();
        // An unknown checked mode falls back to the property's declared mode before deciding.
        if (mode == '?')
        {
            mode = ((ClipboardPropertyAPI)embedded).getMode();
        }
        // Only single-page ('S') or still-unknown modes yield a page. Lists, groups and scalars
        // return null.
        if ((mode != 'S') && (mode != '?'))
        {
            return null;
        }
        return embedded.getPageValue();
    } // findPage

    @Override
    public final Database getDatabase()
    {
        return mThread.getDatabase();
    }

    @Override
    public Dictionary getDictionary()
    {
        return mThread.getDictionary();
    }

    @Override
    public DateTimeUtils getDateTimeUtils()
    {
        return PREngineProvider.getExec().getDateTimeUtils();
    }

    @Override
    public InfEngUtils getInfEngUtils()
    {
        return mThread.getInfEngUtils();
    }

    @Override
    public ServiceUtils getServiceUtils()
    {
        return ((PRIntegrationEngineProvider)PREngineProvider.getIntegrationEngine()).ctorPRServiceUtils(getThread(), this);
    }

    @Override
    public ServiceUtilsPriv getServiceUtilsPriv()
    {
        return ((PRIntegrationEngineProvider)PREngineProvider.getIntegrationEngine()).getServiceUtilsPriv();
    }

    @Override
    public ConnectorUtilsPriv getConnectorUtilsPriv()
    {
        return ((PRIntegrationEngineProvider)PREngineProvider.getIntegrationEngine()).ctorPRConnectorUtilsPriv(getThread(), this);
    }

    @Override
    public ParseUtils getParseUtils()
    {
        return ((PRIntegrationEngineProvider)PREngineProvider.getIntegrationEngine()).ctorParseUtils(getThread(), this);
    }

    @Override
    public EFormUtils getEFormUtils()
    {
        return ((PRIntegrationEngineProvider)PREngineProvider.getIntegrationEngine()).ctorEFormUtils(getThread(), this);
    }

    @Override
    public StructuredUtils getStructuredUtils()
    {
        return ((PRIntegrationEngineProvider)PREngineProvider.getIntegrationEngine()).getStructuredUtils(getThread(), this);
    }

    @Override
    public XMLUtils getXMLUtils()
    {
        XMLUtils xmlUtils = null;
        return xmlUtils;
    }

    @Override
    public void doActivity(StringMap aKeys, ClipboardPage aNewPrimaryPage, ParameterPage aNewParam)
    {
        // Check for interrupts before we start processing
        //
        mThread.serviceInterrupts();

        boolean isRuleObjValidate, isRuleObjActivity;
        String activityClass = aKeys.getString("pxObjClass");
        boolean callAsActivity = ("Activity".equals(aKeys.getString("pz_Aspect")));

        // Certain rule types are directed down the doAction() path instead.

        if (activityClass == null || activityClass.length() == 0) {
            // A missing class defaults to a plain activity, and the keys are updated so later
            // lookups see it.
            activityClass = "Rule-Obj-Activity";
            aKeys.putString("pxObjClass", activityClass);
        } else if (!callAsActivity && activityClass.equals("Rule-Obj-Validate") || activityClass.equals("Rule-Parse-Structured")) {
            // A fresh Throwable is logged to record the caller's stack trace for this redirect.
            oLog.error("doActivity called for " + activityClass,  new Throwable());
            doAction(aKeys, aNewPrimaryPage, aNewParam);
            return;
        }

        isRuleObjValidate = activityClass.equals("Rule-Obj-Validate");
        // Validate rules and generated activities are treated as activities, so they need an
        // activity name and a class.
        isRuleObjActivity = isRuleObjValidate || activityClass.equals("Rule-Obj-Activity") || activityClass.equals("Rule-Generated-Activity");
        String activityName = "";
        String forClass = null;

        // If we are trying to run an Activity then we need to make sure that we have a matching class
        //  If we didn't specify one in the activity parameters we're going to take the class of the primary page
        //  and if that isn't available, take the class of the step page.

        if (isRuleObjActivity) {

            activityName = aKeys.getString("pyActivityName");
            if (activityName == null || (activityName.length() == 0) ) {
                oLog.error("Activity name not specified for execution in arguments: " + aKeys.toString(),
                           new IllegalArgumentException());
                // This returns before the start is recorded, so no completion record is written
                // either.
                return;
            }

            forClass = aKeys.getString("pyClassName");
            if (forClass != null) {
                // The class name is trimmed so a whitespace-only value falls back to the page
                // classes below.
                forClass = forClass.trim();
            }
            if (forClass == null || forClass.length() == 0) {

                // No class in the keys, so use the primary or (maybe) step page's class

                if (aNewPrimaryPage != null) {
                    forClass = aNewPrimaryPage.getClassName();
                } else if (getStepPage() != null) {
                    forClass = getStepPage().getClassName();
                }
            }
            if ( StringUtils.isBlank(forClass) ) {
                oLog.error("Executable-ClassNameMissing\t" + activityName);
                return;
            }

            // Update the key with this class so that it is accurate going down below.

            aKeys.putString("pyClassName", forClass);
        }

        // Record the activity as started
        // ------------------------------------
        ((EngineDatabase)mThread.getDatabase()).recordActivity(true, activityClass, forClass, activityName);

        IPAL  pal = (IPAL) mThread.getPAL();
        PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();

        try {

            if (isRuleObjActivity) {
                // Both the rule class and the applies-to class must pass the access check with
                // level 4. A denial adds a status entry with severity 30 and runs nothing.
                if (!mThread.getAuthorization().haveAccess(this, activityClass, 4, aNewPrimaryPage)) {
                    oLog.error("Execution denied for class: " + activityClass + " (activity: " + activityName + ")");
                    getStepStatus().add(30, "jAPIFlow-ActivityExecutionNoAccess",
                                        StringUtils.concat(0, activityClass, "\t", activityName));
                    return;
                }
                if (!mThread.getAuthorization().haveAccess(this, forClass, 4, aNewPrimaryPage)) {
                    oLog.error("Execution denied for class: " + forClass + " (activity: " + activityName + ")");
                    getStepStatus().add(30, "jAPIFlow-ActivityExecutionNoAccess",
                                        StringUtils.concat(0, activityClass, "\t", activityName));
                    return;
                }
            }

            IExecutable context = null;

            PREngineProvider.getSession().getCEPCacheInfo().handleEventProcessing(aNewPrimaryPage, mThread, false);

            if (oLogExecuteActivity.isInfoEnabled()) {
                oLogExecuteActivity.info("Activity is being executed - Activity name: '%s', Class name: '%s'", activityName, forClass);
            }

            // The frame is pushed before the child context is created, so the context sees the new
            // primary page and parameters. The inner finally always pops it.
            PRStackFrame stackFrame = pushStackFrame(aNewParam, aNewPrimaryPage, true, true, PRStackFrame.Type.ACTIVITY_START, activityClass, activityName);

            try
            {
                // The child context is built from this executable, and it is popped in the finally
                // whether or not the rule ran.
                context = new Executable(this);
                if (activityClass.equals("Rule-Declare-DecisionTable")) {
                    doDecision(aKeys, context, aNewPrimaryPage, false, DECISION_TABLE_RESULT_CONSUMER);
                }
                else if (activityClass.equals("Rule-Declare-DecisionTree")) {
                    doDecision(aKeys, context, aNewPrimaryPage, false, DECISION_TREE_RESULT_CONSUMER);
                }
                else {

                    GeneratedJava genCode = PREngineProvider.getGen().get(context, aKeys, "Action");
                    Activity thisActivity;
                    if(genCode instanceof RuleContainer) {
                        thisActivity = (Activity)((RuleContainer) genCode).borrowInstance(context);
                    }else{
                        thisActivity = (Activity) genCode;
                    }
                    // The tracking flag applies to one activity only. It is cleared once the trace
                    // info is captured.
                    if (mTrackRuleForCollection) {
                        mRuleTraceInfoForCollection = ((FUASupport) thisActivity).getTraceInfoForUnqualifiedVersion();
                        mTrackRuleForCollection = false;
                    }

                    PALCount        actCnt;

                    // The activity count is raised before perform(), so failed activities are
                    // counted too.
                    actCnt = (PALCount)(pal.getStatVal(psf.getActivityCount()));
                    actCnt.increment();
                    MethodExecutionTraceController traces = ((IPRRequestor) mThread.getRequestor()).getMethodExecutionTraceController();
                    if (traces != null && traces.hasTriggers()) {
                        traces.notify(new MethodExecutionTraceEvent(forClass + "." + activityName + " " + System.nanoTime(),
                            Factory.makeJP(oDoActivityJoinPoint, this, this, new Object[] {aKeys, aNewPrimaryPage, aNewParam})));
                    }
                    thisActivity.perform();
                    // A pooled instance goes back to its container. A non-pooled generated class
                    // has its first-use reusable marker reset instead.
                    if(genCode instanceof RuleContainer) {
                        ((RuleContainer) genCode).returnInstance(thisActivity);
                    }else{
                        PREngineProvider.getGen().resetFUAReusableInUse(mThread, genCode);
                    }
                }
            }
            catch (FirstUseAssemblerException aErr)
            {
                oLog.error(aErr, "FirstUseAssemblerException:");
                // Assembly failures are logged, then wrapped as an unchecked PRRuntimeError.
                throw new PRRuntimeError(aErr);
            }
            catch (ActivityTerminateException ate)
            {
                // Termination and generation exceptions pass through unlogged and unwrapped so
                // callers can handle them by type.
                throw ate;
            }
            catch (RuleGenerationException rge)
            {
                throw rge;
            }
            catch (RuntimeException re)
            {
                oLog.error(re, "Exception:");
                // Other runtime exceptions are logged but rethrown as the same object.
                throw re;
            }
            catch (Exception aErr)
            {
                oLog.error(aErr, "Exception:");
                // Checked exceptions are logged and wrapped, because perform() paths may raise
                // them but this method declares none.
                throw new PRRuntimeError(aErr);
            }
            finally
            {
                if (context != null)
                {
                    context.pop();
                }
                // The frame is popped after the context so stack order stays last-in first-out.
                popStackFrame(stackFrame, false);

                // Ensure that this thread is in an expected state, such as not stopped inadvertently.

                mThread.serviceInterrupts();
            }
        }
        finally {
            // Record the activity as completed
            // ------------------------------------
            ((EngineDatabase)mThread.getDatabase()).recordActivity(false, activityClass, forClass, activityName);
        }
    } // doActivity

    /*
    * @see com.lanritec.belvarex.session.external.mgmt.IExecutable#setParameterPage(StringMap)
    */

    @Override
    public void setParameterPage(StringMap aNewPage)
    {
        // A null page leaves the current parameter page unchanged. A StringMap that is neither a
        // ParameterPage nor a ClipboardPage is also ignored.
        if (aNewPage != null)
        {
            /*
             * Treat classes that implement ParameterPage as if they already are (generated classes
             * DON'T need to be double-wrapped). Otherwise, if the passed-in object is a regular
             * Clipboard page, wrap it in a special ParameterPage implementation that uses the data
             * from an existing clipboard page as the source for parameter values.
             */

            if (aNewPage instanceof ParameterPage)
            {
                mTopOfStack.setParameterPage(aNewPage);
            }
            else if (aNewPage instanceof ClipboardPage)
            {
                // A plain clipboard page is wrapped so that parameter reads use that page's data.
                mTopOfStack.setParameterPage(new ComplexParameterPage((ClipboardPage)aNewPage));
            }

        } // aNewPage

    } // setParameterPage

    /*
    * @see com.lanritec.belvarex.session.external.mgmt.IExecutable#getParameterPage()
    */

    @Override
    final public ParameterPage getParameterPage()
    {
        StringMap thePage = mTopOfStack.getParameterPage();

        // Anything other than a ParameterPage on the frame is a hard error, while null is returned
        // as is.
        if (thePage != null && !(thePage instanceof ParameterPage))
        {
            throw new PRRuntimeError("Wrong class for ParameterPage: " + thePage.getClass().getName());
        }

        return (ParameterPage)thePage;

    } // getParameterPage

    /*
    * @see com.lanritec.belvarex.session.external.mgmt.IExecutable#getPrimaryPage()
    */

    @Override
    final public ClipboardPage getPrimaryPage()
    {
        return mTopOfStack.getPrimaryPage();
    }

    @Override
    final public ClipboardPage getStepPage()
    {
        return mTopOfStack.getStepPage();
    }

    public String getString(String aReference)
    {
        // same as getProperty(aReference).getStringValue()
        ClipboardPage stepPage = mTopOfStack.getStepPage();
        // Relative references are read straight from the step page. Others, and every reference
        // when there is no step page, go through the pooled reference evaluator.
        if (stepPage != null && PropertyReference.isRelative(aReference)) {
            return stepPage.getString(aReference);
        }
        PropertyReference.I eval = PropertyReferencePool.get(aReference);
        return eval.getString(stepPage, mThread);
    }

    @Override
    public ClipboardProperty getProperty(String aReference)
    {
        ClipboardPage stepPage = mTopOfStack.getStepPage();

        // Optimize: for relative references to step page, use step page directly
        if (stepPage != null && PropertyReference.isRelative(aReference)) {
            return stepPage.getProperty(aReference);
        }

        // Otherwise use property reference to determine appropriate property
        PropertyReference.I eval = PropertyReferencePool.get(aReference);
        return eval.get(stepPage, mThread);
    }

    @Override
    public ClipboardProperty getIfPresent(String aReference)
    {
        ClipboardPage stepPage = mTopOfStack.getStepPage();

        // Optimize: for relative references to step page, use step page directly
        if (stepPage != null && PropertyReference.isRelative(aReference)) {
            // When there is no step page, a relative reference falls through to the evaluator
            // below.
            return stepPage.getIfPresent(aReference);
        }

        // Do indirect via property reference (and step page)
        if (aReference != null && aReference.length() > 0) {
            PropertyReference.I eval = PropertyReferencePool.get(aReference);
            return eval.getIfPresent(mTopOfStack.getStepPage(), mThread);
        }

        // A null or empty reference with no step-page match returns null rather than reaching the
        // evaluator.
        return null;
    }

    @Override
    public ClipboardProperty accessProperty(ClipboardPage aBasis, String aReference, String aEntryCodes)
    {
        // aBasis must be a ClipboardPageAPI, or the cast throws ClassCastException. aEntryCodes is
        // passed through untouched.
        return ((ClipboardPageAPI) aBasis).getProperty(aReference, aEntryCodes);
    }
    /*
    * @see com.lanritec.belvarex.session.external.mgmt.IExecutable#getCircumstanceValue(String)
    */

    @Override
    public String getCircumstanceValue(String aCircumstanceProp)
    {
        ClipboardProperty val = getCircumstanceProperty(aCircumstanceProp);

        // A missing or non-scalar circumstance property reads as an empty string, never null.
        return (val == null ? "" : val.getStringValue());
    }

    @Override
    public ClipboardProperty getCircumstanceProperty(String aCircumstanceProp)
    {
        if ((aCircumstanceProp == null)||(aCircumstanceProp.length() == 0))
        {
            return null;
        }
        PropertyReference.I eval = PropertyReferencePool.get(aCircumstanceProp);
        // Circumstance values are always looked up on the primary page, never the step page.
        ClipboardProperty circ = eval.getIfPresent(mTopOfStack.getPrimaryPage(), mThread);

        // Circumstance properties are expected to always resolve to scalar properties
        //  on the primary page.  If we were given some other reference pattern, we
        //  resolve to null.  (This can happen, for example, if someone puts an
        //  uninitialized Parameter into a calculation for a Circumstance property.)

        if (circ != null && circ.isScalar())
        {
            return circ;
        }
        return null;
    } // getCircumstanceProperty

    @Override
    final public PRRequestor getRequestor()
    {
        return mThread.getRequestor();
    }

    @Override
    final public PRThread getThread()
    {
        return mThread;
    }

    /*
    * @see com.lanritec.belvarex.session.external.mgmt.IExecutable#getStackFrame()
    */

    /**
     * Returns the stack frame currently at the top of this executable's stack.
     *
     * @return The top stack frame. May be <code>null</code> if there is no stack frame.
     */

    @Override
    final public PRStackFrame getStackFrame()
    {
        return mTopOfStack;
    }

    /**
     * Returns the value of the named parameter, or an empty string if it is not set.
     */
    @Override
    public String getParamValue( String aName )
    {
        String value = mTopOfStack.getParameterPage().getString( aName );

        // An unset parameter reads as "", so callers cannot tell an unset parameter from one set
        // to an empty string.
        return value == null ? "" : value;
    }

    @Override
    public String getParamCSF( String aSource )
    {
        return StringUtils.crossScriptingFilter( getParamValue( aSource ) );
    }

    @Override
    public void putParamValue(String aName, String aValue)
    {
        mTopOfStack.getParameterPage().putString(aName, aValue);
    }

    @Override
    public void putParamValue(String aName, int aValue)
    {
        // Every parameter is stored as a String. For example, 42 is stored as "42", true as "true"
        // and 1.5 as "1.5".
        mTopOfStack.getParameterPage().putString(aName, Integer.toString(aValue));
    }

    @Override
    public void putParamValue(String aName, Integer aValue)
    {
        // A null Integer throws NullPointerException on unboxing instead of storing anything. The
        // same holds for null Boolean and Double below.
        putParamValue(aName, aValue.intValue());
    }

    @Override
    public void putParamValue(String aName, boolean aValue)
    {
        mTopOfStack.getParameterPage().putString(aName, String.valueOf(aValue));
    }

    @Override
    public void putParamValue(String aName, Boolean aValue)
    {
        putParamValue(aName, aValue.booleanValue());
    }

    @Override
    public void putParamValue(String aName, double aValue)
    {
        mTopOfStack.getParameterPage().putString(aName, Double.toString(aValue));
    }

    @Override
    public void putParamValue(String aName, Double aValue)
    {
        putParamValue(aName, aValue.doubleValue());
    }




  /*
   * Logging initializer
   */

  /*
   * Logger for assembler fallback, for supportability.
   */



  /**
   * If you set this to a non null value, this exception will be thrown in place of creating a new exception each time.
   */

  /** Whether generated methods load locate pages. */

  @Override
  public void putParamValue(String aName, Object aValue)
  {
    getParameterPage().putObject(aName, aValue);
  }

  /**
   * Puts a clipboard property on the activity parameter page, under a given name.
   * @param aName The parameter name.
   * @param aValue A clipboard property.
   */
  @Override
  public void putParamValue(String aName, ClipboardProperty aValue)
  {
    StringMap parmPg = mTopOfStack.getParameterPage();
    parmPg.put(aName, aValue);
  }

  @Override
  public BigDecimal getParamAsBigDecimal(char aType, String aName)
  {
    ParameterPage paramPage = (ParameterPage) mTopOfStack.getParameterPage();
    return paramPage.getAsBigDecimal(aType, aName);
  }

  @Override
  public boolean getParamAsBoolean(char aType, String aName)
  {
    ParameterPage paramPage = (ParameterPage) mTopOfStack.getParameterPage();
    return paramPage.getAsBoolean(aType, aName);
  }

  @Override
  public Date getParamAsDate(char aType, String aName)
  {
    ParameterPage paramPage = (ParameterPage) mTopOfStack.getParameterPage();
    return paramPage.getAsDate(aType, aName);
  }

  @Override
  public double getParamAsDouble(char aType, String aName)
  {
    ParameterPage paramPage = (ParameterPage) mTopOfStack.getParameterPage();
    return paramPage.getAsDouble(aType, aName);
  }

  @Override
  public int getParamAsInteger(char aType, String aName)
  {
    ParameterPage paramPage = (ParameterPage) mTopOfStack.getParameterPage();
    return paramPage.getAsInteger(aType, aName);
  }

  /**
   * The typed putParamValue overloads keep an existing parameter's representation: a clipboard
   * property is set in place, an existing String or an absent name gets the Pega string form built
   * from aType, and any other existing object is replaced by the typed Java value.
   */
  @Override
  public void putParamValue(String aName, char aType, BigDecimal aValue)
  {
    StringMap sm = mTopOfStack.getParameterPage();
    Object parm = sm.get(aName);
    if (parm instanceof ClipboardProperty)
    {
      ((ClipboardProperty)parm).setValue(aValue);
    }
    else if (parm instanceof String)
    {
      sm.putString(aName, PRStringFormat.bigDecimalToPega(aType, aValue));
    }
    else if (parm != null)
    {
      sm.put(aName, aValue);
    }
    else
    {
      sm.putString(aName, PRStringFormat.bigDecimalToPega(aType, aValue));
    }
  }

  @Override
  public void putParamValue(String aName, char aType, boolean aValue)
  {
    StringMap sm = mTopOfStack.getParameterPage();
    Object parm = sm.get(aName);
    if (parm instanceof ClipboardProperty)
    {
      ((ClipboardProperty)parm).setValue(aValue);
    }
    else if (parm instanceof String)
    {
      sm.putString(aName, PRStringFormat.booleanToPega(aType, aValue));
    }
    else if (parm != null)
    {
      sm.put(aName, (aValue ? Boolean.TRUE : Boolean.FALSE));
    }
    else
    {
      sm.putString(aName, PRStringFormat.booleanToPega(aType, aValue));
    }
  }

  /**
   * Unboxes aValue, so a null Boolean throws NullPointerException; the same holds for the Double
   * and Integer overloads.
   */
  @Override
  public void putParamValue(String aName, char aType, Boolean aValue)
  {
    putParamValue(aName, aType, aValue.booleanValue());
  }

  @Override
  public void putParamValue(String aName, char aType, Date aValue)
  {
    StringMap sm = mTopOfStack.getParameterPage();
    Object parm = sm.get(aName);
    if (parm instanceof ClipboardProperty)
    {
      ((ClipboardProperty)parm).setValue(aValue);
    }
    else if (parm instanceof String)
    {
      sm.putString(aName, PRStringFormat.dateToPega(aType, aValue));
    }
    else if (parm != null)
    {
      sm.put(aName, aValue);
    }
    else
    {
      sm.putString(aName, PRStringFormat.dateToPega(aType, aValue));
    }
  }

  @Override
  public void putParamValue(String aName, char aType, double aValue)
  {
    StringMap sm = mTopOfStack.getParameterPage();
    Object parm = sm.get(aName);
    if (parm instanceof ClipboardProperty)
    {
      ((ClipboardProperty)parm).setValue(aValue);
    }
    else if (parm instanceof String)
    {
      sm.putString(aName, PRStringFormat.doubleToPega(aType, aValue));
    }
    else if (parm != null)
    {
      sm.put(aName, new Double(aValue));
    }
    else
    {
      sm.putString(aName, PRStringFormat.doubleToPega(aType, aValue));
    }
  }

  @Override
  public void putParamValue(String aName, char aType, Double aValue)
  {
    putParamValue(aName, aType, aValue.doubleValue());
  }

  @Override
  public void putParamValue(String aName, char aType, int aValue)
  {
    StringMap sm = mTopOfStack.getParameterPage();
    Object parm = sm.get(aName);
    if (parm instanceof ClipboardProperty)
    {
      ((ClipboardProperty)parm).setValue(aValue);
    }
    else if (parm instanceof String)
    {
      sm.putString(aName, PRStringFormat.intToPega(aType, aValue));
    }
    else if (parm != null)
    {
      sm.put(aName, IntegerPool.get(aValue));
    }
    else
    {
      sm.putString(aName, PRStringFormat.intToPega(aType, aValue));
    }
  }

  @Override
  public void putParamValue(String aName, char aType, Integer aValue)
  {
    putParamValue(aName, aType, aValue.intValue());
  }

  @Override
  public void putParamValue(String aName, char aType, Object aValue)
  {
    getParameterPage().putObject(aName, aValue);
  }

  /**
   * Strings need no conversion, so any non-property entry, or none, is simply replaced.
   */
  @Override
  public void putParamValue(String aName, char aType, String aValue)
  {
    StringMap sm = mTopOfStack.getParameterPage();
    Object parm = sm.get(aName);
    if (parm instanceof ClipboardProperty)
    {
      ((ClipboardProperty)parm).setValue(aValue);
    }
    else
    {
      sm.putString(aName, aValue);
    }
  }

  /*==============================================================
    getActivityStatus, getStepStatus -- PRStackFrame passthrus
    ==============================================================*/

  /**
   * Gets the current activity's processing status.
   */
  @Override
  public ProcessingStatus getActivityStatus() {
    // Walks down the stack to the first frame whose status object differs from the top frame's,
    // treating that as the enclosing activity's status. Returns null when every lower frame shares
    // the top's status or there is no lower frame.
    ProcessingStatus stepStatus = mTopOfStack.getStatus();
    PRStackFrame prev = mTopOfStack.getPrevious();
    while (prev != null) {
      if (prev.getStatus() != stepStatus) {
        return prev.getStatus();
      }
      prev = prev.getPrevious();
    }
    return null;
  }

  /**
   * Gets the current step's processing status.
   */
  @Override
  public ProcessingStatus getStepStatus() {
    return mTopOfStack.getStatus();
  }

  @Override
  public void checkJavaGeneration() {
    generateOrCompileSource(false);
  }

  @Override
  public String getJavaSource() {
    return generateOrCompileSource(true);
  }

  /**
   * Tries the IL assembly pipeline first when it can handle the rule type and its aspects, and
   * falls back to the legacy generator otherwise or when the IL attempt throws. With generateOnly
   * true the source is returned; with false the rule is compiled and null is returned. Pipeline
   * and first-use assembly failures are logged, not thrown, so the caller then receives null.
   */
  private String generateOrCompileSource(boolean generateOnly) {
    String code = null;
    try {
      AssemblyPipelineException ilPipelineException = null;
      String objClass = IRuleSourceGenerator.getObjClass(getStepPage());
      ClassDefinition objClassDef = getDatabase().getClassDef(objClass);
      List<String> aspects = PREngineProvider.getGen().getAspectsForClass(mThread, objClassDef);
      Page page = PRModulesProvider.get().getClipboard()
          .getLegacyPageAdapterFactory()
          .acquirePageUsingLegacyPage(getStepPage(), false, false, Feature.MESSAGES, Feature.ERROR_REPORTING);
      boolean canILHandleRuleTypeAndAspect = PRModulesProvider.get().getCoreAssemblers()
          .canILHandleRuleTypeAndAspect(aspects, page, false);

      // The IL path is vetoed for decision tables while the IL-based decision table switch is
      // disabled, so those rules always take the legacy generator below.
      if (isILBasedDecisionTableDisabled() && "Rule-Declare-DecisionTable".equals(getStepPage().getString("pxObjClass"))) {
        canILHandleRuleTypeAndAspect = false;
      }

      if (canILHandleRuleTypeAndAspect) {
        try {
          IRuleSourceGenerator generator = PRModulesProvider.get().getCoreAssemblers().getRuleSourceGeneratorForIL(PRModulesProvider.get()
              .getCodeGeneration().getFixedPipelines(), PREngineProvider.getGenForModules(), this);
          if (generateOnly) {
            return generator.generate(page, aspects).getCode();
          } else {
            AssemblyResult assemblyResult = generator.compile(page, aspects);
            updateDeclarativeReferences(getStepPage(), assemblyResult);
            // After an IL compile, each decision table column's data type is copied from the
            // assembled page back onto the rule page, so the rule records the types the assembler
            // resolved.
            if ("Rule-Declare-DecisionTable".equals(getStepPage().getString("pxObjClass"))) {
              com.lanritec.platform.clipboard.property.List<Page> columns = page.getPageList("pyColumns");
              // Clipboard page lists are 1-based, so the loop runs from 1 through size inclusive;
              // the IL list is read at the same index.
              for (int i = 1; i <= getStepPage().getProperty(".pyColumns").size(); i++) {
                ClipboardProperty propType = getStepPage().getProperty(".pyColumns(" + i + ").pyColumnDataType");
                String columnDataType = (String) columns.get(i).getScalarValue("pyColumnDataType");
                // a non-range column on the same property as a preceding range column takes that column's data type
                if (i > 1) {
                  Page curr = columns.get(i);
                  Page prev = columns.get(i - 1);
                  if (curr.getScalarValue("pyProperty").equals(prev.getScalarValue("pyProperty")) && "false"
                      .equals(curr.getScalarValue("pyUseRange")) && "true".equals(prev.getScalarValue("pyUseRange"))) {
                    columnDataType = (String) prev.getScalarValue("pyColumnDataType");
                  }
                }
                propType.setValue(columnDataType);
              }
            }
          }
          // A successful IL compile returns here, so the legacy generator never runs for it.
          return null;
        } catch (AssemblyPipelineException ape) {
          ilPipelineException = ape;
        } catch (Throwable t) {
          oLog.error(String.format("Failed to generate/compile pzInsKey = %s due to: %s", getStepPage().getString("pzInsKey"), t.getMessage()), t);
        }
      }
      IRuleSourceGenerator generator = PREngineProvider.getGen().getRuleSourceGenerator(this, useLocatePages);
      if (generateOnly) {
        code = generator.generate(page, aspects).getCode();
      } else {
        generator.compile(page, aspects);
      }
      // Only logged when IL actually failed with a pipeline exception; a rule IL cannot handle
      // falls back silently.
      if (ilPipelineException != null && oLogAssemblyFallback.isDebugEnabled()) {
        oLogAssemblyFallback.debug(String.format("IL generation/compilation failed, but legacy generation/compilation succeeded for pzInsKey = %s, exception = %s", getStepPage().getString("pzInsKey"), ilPipelineException.getMessage()), ilPipelineException);
      }
      return code;
    } catch (AssemblyPipelineException | FirstUseAssemblerException e) {
      oLog.error(String.format("Failed to generate/compile pzInsKey = %s due to: %s", getStepPage().getString("pzInsKey"), e.getMessage()), e);
    }
    return code;
  }
  /**
   * Rebuilds pyWhenChange from the assembly result: the list is cleared first, then each non-null
   * reference is added once, with duplicates skipped by designation match. A null result leaves
   * the existing list untouched.
   */
  private void updateDeclarativeReferences(ClipboardPage aRule, AssemblyResult assemblyResult) {
    if (assemblyResult == null) {
      return;
    }
    ClipboardProperty whenChangePage = aRule.getProperty("pyWhenChange");
    whenChangePage.clearValue();
    Iterator declIter = assemblyResult.getWhenChanges().iterator();
    while (declIter.hasNext()) {
      DeclarativeReference declRef = (DeclarativeReference) declIter.next();
      if (declRef == null) {
        continue;
      }
      boolean match = false;
      Iterator whenChangeIter = whenChangePage.iterator();
      while (whenChangeIter.hasNext()) {
        ClipboardPage whenChangeElement = ((ClipboardProperty) whenChangeIter.next()).getPageValue();
        if (DeclarativeReference.designationsMatch(whenChangeElement, declRef)) {
          match = true;
          break;
        }
      }
      if (!match) {
        ClipboardPage whenChangeEmbed = createPage("Embed-ChangeDesignation", "");
        whenChangeEmbed.putString("pyDesignatedClassPath", declRef.mDesignatedClassPath);
        whenChangeEmbed.putString("pyDesignatedProperty", declRef.mDesignatedProperty);
        whenChangeEmbed.putString("pyDesignatedClass", declRef.mDesignatedClass);
        whenChangeEmbed.putString("pyUnmodifiedPath", declRef.mUnmodifiedPath);
        // The boolean is stored as the string "true" or "false".
        whenChangeEmbed.putString("pyAddPageContext", Boolean.toString(declRef.mUsesContext));
        whenChangePage.add(whenChangeEmbed);
        if (oLog.isDebugEnabled()) {
          oLog.debug("updateDeclarativeReferences, added:" + declRef);
        }
      }
    }
  }

  @Override
  @Deprecated
  public GeneratedJava getImplementation(StringMap aKeys)
      throws FirstUseAssemblerException
  {
    return getImplementation(aKeys, null);
  }

  @Override
  @Deprecated
  public GeneratedJava getImplementation(StringMap aKeys, String aAspect)
      throws FirstUseAssemblerException
  {
    // Without an explicit aspect, a class with exactly one aspect uses it, several aspects are an
    // error, and none leaves the aspect null.
    if (aAspect == null)
    {
      String pxObjClass = aKeys.getString("pxObjClass");
      List<String> aspects = PREngineProvider.getGen()
          .getAspectsForClass(getThread(), PREngineProvider.getData().getClass(pxObjClass));
      if (aspects.size() == 1)
      {
        aAspect = aspects.get(0);
      }
      else if (aspects.size() > 1)
      {
        throw new FirstUseAssemblerException("Ambiguous default aspect reference for class "
            + PREngineProvider.getData().getClass(pxObjClass).getName()
            + ", multiple aspects defined: " + aspects.toString());
      }
    }
    if (PREngineProvider.getGen().noFUA())
    {
      return PREngineProvider.getGen().getImplementationInstance(this, aKeys, aAspect);
    }
    GeneratedJava impl = PREngineProvider.getGen().get(this, aKeys, aAspect);
    // A rule container hands out a borrowed instance bound to this executable rather than the
    // container itself.
    return (impl instanceof RuleContainer ? ((RuleContainer) impl).borrowInstance(this) : impl);
  }

  /**
   * Forces termination of the current activity by throwing an ActivityTerminateException.
   */
  @Override
  public void terminateActivity()
  {
    // The shared exception is reused only on single-threaded requestors; multi-threaded requestors
    // always get a fresh exception, which is logged with its stack trace.
    if (gTerminateActivitySingleton != null && !mThread.getRequestor().isMultiThreadRequestor())
    {
      throw gTerminateActivitySingleton;
    }
    ActivityTerminateException atEx = new ActivityTerminateException();
    oLog.warn("ActivityTerminateException thrown", atEx);
    throw atEx;
  }

  /**
   * Evaluate a conditional.
   *
   * @param aKeys  A stringmap containing the keys of the conditional. Rule-Obj-When is used when no class is given.
   *
   * @return       (boolean) -- the result of the conditional
   */
  public boolean evaluateWhen(StringMap aKeys, boolean aEnableLogging)
  {
    String whenClass = aKeys.getString("pxObjClass");
    // A missing or empty class defaults to Rule-Obj-When, and the default is written back into
    // aKeys, so the caller's map is changed.
    if ((whenClass == null) || (whenClass.length() == 0))
    {
      whenClass = "Rule-Obj-When";
      aKeys.putString("pxObjClass", whenClass);
    }
    ClassDefinition whenClassDef = getDatabase().getClassDef(whenClass);
    if (whenClassDef == null)
    {
      // Attempted call to undefined class
      throw new IndeterminateConditionalException(StringUtils.concat(0,
        "Database-BadClassDef\t", whenClass));
    }
    // For classes using inheritance, the first key property is skipped, so it need not be
    // supplied; every remaining key must be non-empty or the conditional is indeterminate.
    for (int keyIdx = (whenClassDef.usesInheritance() ? 1 : 0); keyIdx < whenClassDef.getKeyPropertyList().size();
         keyIdx++)
    {
      String key = (String) whenClassDef.getKeyPropertyList().get(keyIdx);
      String val = aKeys.getString(key);

      if ((val == null) || (val.length() == 0))
      {
        oLog.error("Rule key property " + key + " is missing when trying to evaluate a conditional of class "
          + whenClassDef.getName());
        throw new IndeterminateConditionalException("Executable.evaluateWhen-NameMissing");
      }
    }
    RuleDispatcher dispatch  = PRModulesProvider.get().getExecutionEngine().getRuleDispatcher();
    VirtualRuleKeyFactory keyFactory = PRModulesProvider.get().getExecutionEngine().getVirtualRuleKeyFactory();
    VirtualRuleKey vrk = keyFactory.acquire(aKeys);
    try {
      return (Boolean)dispatch.invoke(
        this
        , vrk
        , getStepPage()
        , getParameterPage()
        , Aspect.When
        , RuleDispatcher.StackBehavior.NONE
        , aKeys.getString("pyClassName")
      );
    } finally {
      keyFactory.release(vrk);
    }
  }

  /**
   * Pushes a frame, asks the generated activity or stream whether it may be run from the web, then
   * hands the instance back to its container or clears its in-use mark. Borrowed instances are
   * returned only on success.
   */
  public boolean isAllowedInWeb(StringMap aKeys, ClipboardPage aNewPrimaryPage, ParameterPage aNewParam) {
    boolean isAllowed = true;
    String activityClass = aKeys.getString("pxObjClass");
    String ruleName = "";
    // Any class other than Rule-Obj-Activity is treated as a stream and keyed by pyStreamName.
    if (activityClass.equalsIgnoreCase("Rule-Obj-Activity")) {
      ruleName = aKeys.getString("pyActivityName");
    } else {
      ruleName = aKeys.getString("pyStreamName");
    }
    IExecutable context = null;
    PRStackFrame stackFrame = pushStackFrame(aNewParam, aNewPrimaryPage, true, true, PRStackFrame.Type.IS_ALLOWED_IN_WEB, activityClass, ruleName);
    try {
      String aspect = activityClass.equalsIgnoreCase("Rule-Obj-Activity") ? "Action" : "Stream";
      context = activityClass.equalsIgnoreCase("Rule-Obj-Activity") ? new Executable(this) : new StreamBuilderTools(this);
      GeneratedJava genCode = PREngineProvider.getGen().get(context, aKeys, aspect);
      WebAllowable generatedRule;
      if (genCode instanceof RuleContainer) {
        generatedRule = (WebAllowable) ((RuleContainer) genCode).borrowInstance(context);
      } else {
        generatedRule = (WebAllowable) genCode;
      }
      isAllowed = generatedRule.isAllowedInWeb();
      if (genCode instanceof RuleContainer) {
        ((RuleContainer) genCode).returnInstance(generatedRule);
      } else {
        PREngineProvider.getGen().resetFUAReusableInUse(mThread, genCode);
      }
    } catch (com.lanritec.belvarex.pub.generator.FirstUseAssemblerException aErr) {
      oLog.error("FirstUseAssemblerException", aErr);
      throw new PRRuntimeError(aErr);
    } catch (ActivityTerminateException ate) {
      throw ate;
    } catch (RuleGenerationException rge) {
      throw rge;
    } catch (RuntimeException re) {
      throw re;
    } catch (Exception aErr) {
      oLog.error("Exception", aErr);
      throw new PRRuntimeError(aErr);
    } finally {
      // The child context is popped before the pushed frame, unwinding in reverse order of
      // creation.
      if (context != null) {
        context.pop();
      }
      popStackFrame(stackFrame, false);
    }
    return isAllowed;
  }

  /**
   * Same push, borrow, return and pop sequence as isAllowedInWeb, but always for an activity's
   * Action aspect, returning the class its definition applies to. An empty string is returned only
   * if no value is assigned.
   */
  public String getDefinitionAppliesToClass(StringMap aKeys, ClipboardPage aNewPrimaryPage, ParameterPage aNewParam){
    String activityDefinitionClass = "";
    String activityClass = aKeys.getString("pxObjClass");
    String activityName = aKeys.getString("pyActivityName");
    IExecutable context = null;
    PRStackFrame stackFrame = pushStackFrame(aNewParam, aNewPrimaryPage, true, true, PRStackFrame.Type.GET_DEF_APPLIES_TO_CLASS, activityClass, activityName);
    try {
      context = new Executable(this);
      GeneratedJava genCode = PREngineProvider.getGen().get(context, aKeys, "Action");
      FUASupport thisActivity;
      if (genCode instanceof RuleContainer) {
        thisActivity = (FUASupport) ((RuleContainer) genCode).borrowInstance(context);
      } else {
        thisActivity = (FUASupport) genCode;
      }
      activityDefinitionClass = thisActivity.getDefinitionAppliesToClass();
      if (genCode instanceof RuleContainer) {
        ((RuleContainer) genCode).returnInstance((GeneratedJava) thisActivity);
      } else {
        PREngineProvider.getGen().resetFUAReusableInUse(mThread, genCode);
      }
    } catch (com.lanritec.belvarex.pub.generator.FirstUseAssemblerException aErr) {
      oLog.error("FirstUseAssemblerException", aErr);
      throw new PRRuntimeError(aErr);
    } catch (ActivityTerminateException ate) {
      throw ate;
    } catch (RuleGenerationException rge) {
      throw rge;
    } catch (RuntimeException re) {
      throw re;
    } catch (Exception aErr) {
      oLog.error("Exception", aErr);
      throw new PRRuntimeError(aErr);
    } finally {
      if (context != null) {
        context.pop();
      }
      popStackFrame(stackFrame, false);
    }
    return activityDefinitionClass;
  }

  /**
   * Return true if the given activity is one of the assembly preprocessing activities.
   *
   * @param activityName considered activity
   * @return the value
   */
  private boolean isPreprocessorActivity(String activityName)
  {
    return "pzAssemblePreprocess".equals(activityName) || "doFUAssembly".equals(activityName);
  }







    /**
     *
     * @see com.lanritec.belvarex.session.external.mgmt.IExecutable#matchStreamsToInputProperties(com.lanritec.belvarex.pub.clipboard.ClipboardPage,
     *      java.lang.String, java.util.List, java.util.Set)
     */
    @Override
    @SuppressWarnings("rawtypes")
    public List matchStreamsToInputProperties(ClipboardPage aPrimaryPage, String aStreamClass, List aCandidateStreamNames, Set aInputPropertyReferences) {
        if (aPrimaryPage == null) {
            throw new InvalidParameterException("Primary page null");
        }
        if (aCandidateStreamNames == null) {
            throw new InvalidParameterException("aCandidateStreamNames null");
        }
        if (aInputPropertyReferences == null) {
            throw new InvalidParameterException("aInputPropertyReferences null");
        }

        List matchingStreams = new ArrayList();

        // With no input references, no stream is run and an empty list is returned.
        if (aInputPropertyReferences.size() == 0) {
            return matchingStreams;
        }

        // Convert entry handles to regular property references
        Object[] refArray = ObjectArrayFactory.acquire(aInputPropertyReferences.size());
        aInputPropertyReferences.toArray(refArray);
        boolean foundEntryHandle = false;
        for (int i = 0; i < refArray.length; i++) {
            String ref = (String) refArray[i];
            if (PropertyReference.isEntryHandle(ref)) {
                foundEntryHandle = true;
                refArray[i] = PropertyReference.entryHandle2Reference(ref);
            }
        }
        if (foundEntryHandle) {
            aInputPropertyReferences = new HashSet(refArray.length);
            for (int i = 0; i < refArray.length; i++) {
                aInputPropertyReferences.add(refArray[i]);
            }
        }
        ObjectArrayFactory.release(refArray);

        Set inputReferences = aInputPropertyReferences;
        Set remainingReferences;

        /*
         * Run each candidate stream against the input properties that still
         * need to be matched; each stream leaves the unmatched remainder for
         * the next one
         */
        for (int i = 0; inputReferences.size() > 0 && i < aCandidateStreamNames.size(); i++) {
            remainingReferences = new HashSet();
            if (doesStreamMatchInputProperties(aPrimaryPage, aStreamClass, (String) aCandidateStreamNames.get(i), inputReferences, remainingReferences)) {
                matchingStreams.add(aCandidateStreamNames.get(i));
            }
            inputReferences = remainingReferences;
        }
        return matchingStreams;
    }

    private boolean doesStreamMatchInputProperties(ClipboardPage aPrimaryPage, String aStreamClass, String aStreamName, Set aInputPropertyReferences,
            Set aRemainingPropertyReferences) {

        if (aStreamName == null || aStreamName.length() == 0) {
            throw new InvalidParameterException("Stream name missing");
        }
        if (aPrimaryPage == null) {
            throw new InvalidParameterException("Primary page null");
        }
        if (aInputPropertyReferences == null) {
            throw new InvalidParameterException("aInputPropertyReferences null");
        }
        // An empty stream class defaults to Rule-Obj-HTML. XML and correspondence streams are
        // rejected for research matching.
        if (aStreamClass == null || aStreamClass.length() == 0) {
            aStreamClass = "Rule-Obj-HTML";
        } else if (aStreamClass.equals("Rule-Obj-XML") || aStreamClass.equals("Rule-Obj-Corr")) {
            throw new InvalidParameterException("aStreamClass cannot be Rule-Obj-XML or Rule-Obj-Corr");
        }

        // No input properties left to match
        if (aInputPropertyReferences.size() == 0) {
            // aRemainingPropertyReferences may be null. When nothing is left to match it is
            // cleared so the caller does not carry stale references forward.
            if (aRemainingPropertyReferences != null) {
                aRemainingPropertyReferences.clear();
            }
            return false;
        }

        StreamBuilderTools context = null;
        PRStackFrame stackFrame = pushStackFrame(null, aPrimaryPage, true, false, PRStackFrame.Type.GET_STREAM, aStreamClass, aStreamName);

        try {

            StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
            StringMap keys = smFactory.acquire();
            keys.putString("pxObjClass", aStreamClass);
            keys.putString("pyStreamName", aStreamName);
            keys.putString("pyClassName", aPrimaryPage.getString("pxObjClass"));
            if (aStreamClass.equals("Rule-Obj-FlowAction")) {
                keys.putString("pyActionName", aStreamName);
            }
            keys.putString("pzInput", "InputEnabled");

            // Get stream with all input properties enabled, in research mode
            context = new StreamBuilderTools(this);
            context.initializeForResearch(aInputPropertyReferences);
            GeneratedJava genCode = PREngineProvider.getGen().get(context, keys, "Stream");

            smFactory.release(keys);

            StreamBuilder thisBuilder;
            if (genCode instanceof RuleContainer) {
                thisBuilder = (StreamBuilder) ((RuleContainer) genCode).borrowInstance(context);
            } else {
                thisBuilder = (StreamBuilder) genCode;
            }

            IPAL pal = (IPAL) mThread.getPAL();
            PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
            ((PALCount) pal.getStatVal(psf.getRunStreamCount())).increment();
            thisBuilder.execute();

            if (genCode instanceof RuleContainer) {
                ((RuleContainer) genCode).returnInstance(thisBuilder);
            } else {
                PREngineProvider.getGen().resetFUAReusableInUse(mThread, genCode);
            }
            // The rendered text is thrown away; only the matched/remaining split of input
            // references is returned.
            context.discardCurrentStream();
            return context.matchedInputProperty(aRemainingPropertyReferences);

        } catch (FirstUseAssemblerException fuae) {
            throw new PRRuntimeException(fuae.getMessage(), fuae);
        } catch (RuleNotFoundException fuae) {
            throw new PRRuntimeException(fuae.getMessage(), fuae);
        } finally {
            // Research mode is reset before the context is popped, and both happen before the
            // stack frame is popped, so the frames unwind in the reverse order of their creation.
            if (context != null) {
                context.resetResearchMode();
                context.pop();
            }
            popStackFrame(stackFrame, false);
            mThread.serviceInterrupts();
        }
    }

    /**
     * Use keys in StringMap to locate and execute suitable stream and
     * return resultant string; switch to specified page for duration of
     * stream call
     *
     */
    @Override
    public String getStream(StringMap aKeys, ClipboardPage aNewPrimary) {
        return getStream(aKeys, aNewPrimary, 0);
    }

    // See javadoc in IExecutable
    @Override
    public String getStream(StringMap aKeys, ClipboardPage aNewPrimary, long aMode) {

        IPAL pal = (IPAL) mThread.getPAL();
        String streamClass = aKeys.getString("pxObjClass");
        if (streamClass == null || streamClass.length() == 0) {
            streamClass = "Rule-Obj-HTML";
            aKeys.putString("pxObjClass", streamClass);
        }

        // Check that we've been given a valid stream class -
        // we can't trust the generated code to validate this itself !
        ClassDefinition streamClassDef = getDatabase().getClassDef(streamClass);
        if (streamClassDef == null) {
            String message = "Stream keys have bad pxObjClass " + streamClass;
            PRRuntimeException ex = new PRRuntimeException(message);
            oLog.error(message, ex);
            throw (ex);
        }

        // Check that we have all the keys required and get name.
        // Build StringBuilder containing stream keys.
        StringBuilder sbStreamKeys = StringBuilderFactory.acquire(256);
        sbStreamKeys.append("pxObjClass=").append(streamClass).append(";");
        String key, val;
        StringBuilder streamName = StringBuilderFactory.acquire();

        // For classes that use inheritance, the first key property is skipped. Take key properties
        // A, B, C with inheritance: only B and C are required. The stream name becomes
        // "valB.valC", and "B=valB;C=valC;" is appended after pxObjClass.
        int keyIdx = (streamClassDef.usesInheritance()) ? 1 : 0;
        while (keyIdx < streamClassDef.getKeyPropertyList().size()) {
            key = (String) streamClassDef.getKeyPropertyList().get(keyIdx);
            val = aKeys.getString(key);
            if (val == null || val.length() == 0) {
                String message = "Missing stream key property " + key;
                InvalidParameterException ex = new InvalidParameterException(message);
                oLog.error(message, ex);

                // A missing stream name yields no stream rather than an error
                if (key.equals("pyStreamName")) {
                    return null;
                }
                throw (ex);
            } else {
                if (streamName.length() > 0) {
                    streamName.append(".");
                }
                streamName.append(val);
                sbStreamKeys.append(key).append("=").append(val).append(";");
            }
            ++keyIdx;
        }

        if (aNewPrimary == null) {
            aNewPrimary = getStepPage();
        }

        // The stream keys string is recorded on the thread page before the stream runs. It
        // therefore reflects the last attempted stream even if that stream then fails.
        mThread.getThreadPage().putString("pxLastStream", StringBuilderFactory.exchangeForString(sbStreamKeys));
        StreamBuilderTools context = null;
        String txtStreamName = StringBuilderFactory.exchangeForString(streamName);

        PRStackFrame stackFrame = pushStackFrame(null, aNewPrimary, true, false, PRStackFrame.Type.GET_STREAM, streamClass, txtStreamName);
        boolean isTopLevelStreamRequest = true;

        try {

            // Walk down the stack looking for an enclosing GET_STREAM/APPEND_STREAM frame
            PRStackFrame sfi = mTopOfStack.getPrevious();
            while (sfi != null) {
                PRStackFrame.Type type = sfi.getType();
                if (type == PRStackFrame.Type.GET_STREAM || type == PRStackFrame.Type.APPEND_STREAM) {
                    isTopLevelStreamRequest = false;
                    break;
                }
                sfi = sfi.getPrevious();
            }

            // Only the outermost stream request clears the thread's auto-stream runtime context,
            // before and again after the stream runs. Nested streams keep sharing the context set
            // up by the outermost one.
            if (isTopLevelStreamRequest) {
                mThread.setAutoStreamRuntimeContext(null);
            }

            context = new StreamBuilderTools(this);

            if (this instanceof IStreamBuilderTools) {
                StreamBuilderTools thisSBT = (StreamBuilderTools) this;
                if (thisSBT.isResearchMode()) {
                    context.pushResearchData(thisSBT);
                }
            }

            // Bit 0x10 of aMode turns on preview mode; any other bits leave it off. With aMode 0,
            // the default from the two-argument getStream, preview is off.
            context.setPreviewMode((aMode & 0x10L) > 0);

            // Live design view is only switched on here, never off: once the new context already
            // reports it, bit 0x100 of aMode is not consulted.
            if (!context.isLiveDesignViewMode()) {
                context.setLiveDesignViewMode((aMode & 0x100L) > 0);
            }

            GeneratedJava genCode = null;
            try {
                genCode = PREngineProvider.getGen().get(context, aKeys, "Stream");
            } catch (UnresolvedAssemblyError e) {
                // When streams are served through the vtable, a failed assembly of a non-JSP rule
                // returns an empty string instead of throwing. The worst step status is backed out
                // first, so the failure does not surface as a step error. JSP rules and non-vtable
                // mode still throw.
                if (PREngineProvider.getGen().useVTableFor("Stream")) {
                    if (this.isJSPRule(aKeys)) {
                        throw new PRRuntimeException(e);
                    } else {
                        // Assume message has been placed in buffer
                        // Backout any errors from gen time
                        ProcessingStatus stepStatus = getStepStatus();
                        if (stepStatus != null) {
                            stepStatus.backoutWorst();
                        }
                        return "";
                    }
                }
                throw e;
            } catch (RuleNotFoundException e) {
                // Same recovery as above for a missing rule: under the vtable, non-JSP streams
                // yield "" after the worst status is backed out. Otherwise the exception
                // propagates and is wrapped below.
                if (PREngineProvider.getGen().useVTableFor("Stream")) {
                    if (this.isJSPRule(aKeys)) {
                        throw e;
                    } else {
                        // Assume message has been placed in buffer
                        // Backout any errors from gen time
                        ProcessingStatus stepStatus = getStepStatus();
                        if (stepStatus != null) {
                            stepStatus.backoutWorst();
                        }
                        return "";
                    }
                }
                throw e;
            }

            StreamBuilder thisBuilder;
            if (genCode instanceof RuleContainer) {
                thisBuilder = (StreamBuilder) ((RuleContainer) genCode).borrowInstance(context);
            } else {
                thisBuilder = (StreamBuilder) genCode;
            }
            // Adjust input param. based on the passed keys.
            context.adjustInput(true, aKeys, aMode, thisBuilder);

            PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
            ((PALCount) pal.getStatVal(psf.getRunStreamCount())).increment();
            thisBuilder.execute();
            if (genCode instanceof RuleContainer) {
                ((RuleContainer) genCode).returnInstance(thisBuilder);
            } else {
                PREngineProvider.getGen().resetFUAReusableInUse(mThread, genCode);
            }

            String result = context.getCurrentStream();
            // Dangling static body content is handled once, on the outermost result only. Nested
            // results are left alone so it is not processed twice.
            if (isTopLevelStreamRequest && result != null) {
                // Handle dangling static body content for top-level stream requests
                IAutoStreamRuntime auto = mThread.getAutoStreamRuntimeContext();
                result = auto.handleDanglingStaticBodyContent(result, txtStreamName);

            }

            // save stream keys in requestor for tampering mitigation
            IPRRequestor r = mThread.getRequestor();
            // Keys are registered only after a successful execute. Early returns and exceptions
            // register nothing.
            r.registerStreamForTamperingMitigation(mThread.getName(), aKeys);

            return result;

        } catch (FirstUseAssemblerException fuae) {
            throw new PRRuntimeException(fuae.getMessage(), fuae);
        } catch (RuleNotFoundException fuae) {
            throw new PRRuntimeException(fuae.getMessage(), fuae);
        } finally {
            // Research data copied onto the new context is popped only under the same condition
            // that pushed it. context is non-null by the time that branch can apply, because the
            // frame walk before it does not create one.
            if (this instanceof IStreamBuilderTools) {
                StreamBuilderTools thisSBT = (StreamBuilderTools) this;
                if (thisSBT.isResearchMode()) {
                    context.popResearchData(thisSBT);
                }
            }

            // context stays null if the stream class or keys failed validation before it was
            // built. In that case only the stack frame pushed above needs popping.
            if (context != null) {
                context.pop();
            }
            popStackFrame(stackFrame, false);

            if (isTopLevelStreamRequest) {
                mThread.setAutoStreamRuntimeContext(null);
            }

            mThread.serviceInterrupts();
        }
    }

    @Override
    public boolean interpretBoolean(String aBooleanString) {
        // Records whether the string was non-empty, separately from its boolean meaning. Both null
        // and "" record false.
        mLastBooleanInterpretation = aBooleanString != null && aBooleanString.length() != 0;
        return StringUtils.interpretBoolean(aBooleanString);
    }

    @Override
    public boolean evaluateWhen(StringMap aKeys) {
      return evaluateWhen(aKeys, true);
    }

    @Override
    public boolean eTagMatches(long aLastModifiedDate) {
        IPRRequestor req = mThread.getRequestor();
        // The ETag is the requestor's encoded ruleset list followed directly by the last-modified
        // time. Headers are written only on a mismatch, so a matching request gets no new ETag. A
        // missing If-None-Match is compared as "".
        String etag = StringUtils.concat(0, req.getEncodedRuleSetList(), String.valueOf(aLastModifiedDate));

        ClipboardProperty pIfNoneMatch = getIfPresent("pxRequestor.pxReqIfNoneMatch");
        String ifNoneMatch = "";
        if (pIfNoneMatch != null) {
            ifNoneMatch = pIfNoneMatch.getStringValue();
        }

        boolean matches = etag.equals(ifNoneMatch);
        if (!matches) {
            ClipboardPage responseHeaders = getProperty("pxRequestor.pyHTTPResponseHeaders").getPageValue();
            responseHeaders.putString("ETag", etag);
            responseHeaders.putString("LastModified", Long.toString(aLastModifiedDate));
        }
        return matches;
    }

    @Override
    public void beforeEvaluateWhen() {
      IPAL pal = (IPAL) mThread.getPAL();
      PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
      ((PALCount) pal.getStatVal(psf.getRunWhenCount())).increment();
    }

    @Override
    public void beforeEvaluateWhen(RuleTraceInfo ruleTraceInfo) {
      beforeEvaluateWhen();
      if (mTrackRuleForCollection) {
        // This is not ideal, object should not leak out of the Thread context.
        // We should ideally construct a separate object and pass it to the package even though it will look similar
        mRuleTraceInfoForCollection = ruleTraceInfo;
        mTrackRuleForCollection = false;
      }
    }

    @Override
    public Object getAliasValue(ClipboardPage aPage, String aClassName, String aAliasName) {
        IExecutable context = null;

        StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
        StringMap keys = smFactory.acquire();
        keys.putString("pxObjClass", "Rule-Obj-Property-Alias");
        keys.putString("pyClassName", aClassName);
        keys.putString("pyPropertyName", aAliasName);

        PRStackFrame stackFrame = pushStackFrame(null, aPage, false, false, PRStackFrame.Type.RESOLVE_ALIAS, aClassName, aAliasName);
        GeneratedJava genCode = null;
        PropertyAlias alias = null;

        try {

            // The alias rule runs in its own child Executable, which is popped in finally.
            context = new Executable(this);
            genCode = PREngineProvider.getGen().get(context, keys, "Alias");

            if (genCode instanceof RuleContainer) {
                alias = (PropertyAlias) ((RuleContainer) genCode).borrowInstance(context);
            } else {
                alias = (PropertyAlias) genCode;
            }

            Object result = alias.getValue();
            return result;

        } catch (FirstUseAssemblerException aErr) {

            oLog.error("FirstUseAssemblerException", aErr);
            throw new PRRuntimeException("Executable-PropertyAliasException", aErr);

        } finally {
            // genCode is null if get() threw. Nothing was borrowed then, so there is nothing to
            // return.
            if (genCode != null) {
                if (genCode instanceof RuleContainer) {
                    ((RuleContainer) genCode).returnInstance(alias);
                } else {
                    PREngineProvider.getGen().resetFUAReusableInUse(mThread, genCode);
                }
            }
            if (context != null) {
                context.pop();
            }
            popStackFrame(stackFrame, false);
            smFactory.release(keys);
        }
    }

    @Override
    public Object getAliasValue(String aClassName, String aAliasName) {
        return getAliasValue(getStepPage(), aClassName, aAliasName);
    }

    @Override
    public Object getAliasValue(ClipboardPage aPage, ImmutablePropertyAliasInfo aPropertyAliasInfo) {
       ClipboardPage pageToUse = aPage == null ? getStepPage() : aPage;
       // Direct-reference aliases are read straight from the page, typed by the property's type
       // code. Unknown codes fall back to the string value. Expression aliases go through the
       // alias rule instead. A null aPage becomes the step page for direct reads only; the
       // expression path passes it on unchanged.
       if (!aPropertyAliasInfo.usesExpression() ) {
          String propRef = aPropertyAliasInfo.getReference();
          Object returnObject = null;
          switch (pageToUse.getType(propRef)) {
          // Type N corresponds to java.lang.Integer
          case 'N':
             returnObject = IntegerPool.get(pageToUse.getInteger(propRef));
             break;
          case 'D': // Type D corresponds to Number
          case 'R': // Type R corresponds to Number
          case 'M': // Type M corresponds to Number
             returnObject = pageToUse.getBigDecimal(propRef);
             break;
          case 'E': // Corresponds to Double
             returnObject = new java.lang.Double(pageToUse.getDouble(propRef));
             break;
          case 'S': // Corresponds to Boolean
             returnObject = new java.lang.Boolean(pageToUse.getBoolean(propRef));
             break;
          default: 
             returnObject = pageToUse.getString(propRef);
          }
          return returnObject;
       } else {
         return getAliasValue(aPage, aPropertyAliasInfo.getClassName(), aPropertyAliasInfo.getName());
       }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.lanritec.belvarex.session.external.mgmt.IExecutable#applyModel(com.lanritec.belvarex.pub.clipboard.ClipboardPage,
     *      com.lanritec.belvarex.pub.util.StringMap,
     *      com.lanritec.belvarex.pub.runtime.ParameterPage)
     */
    @Override
    public void applyModel(ClipboardPage aClipboardPage, StringMap aKeys, ParameterPage aNewParamPage) {
        IPAL pal = (IPAL) mThread.getPAL();
        String modelName = aKeys.getString("pyModelName");

        if(aClipboardPage == null) {
          oLog.error("Executable.applyModel-NoPage\t" + modelName );
          throw new InvalidReferenceException("ClipboardPage" , "FUAInstance-NullMyStepPage");
        }

        // Fall back to @baseclass when the page has no class name
        String modelClass = aClipboardPage.getClassName();
        // A page with no class name resolves the model against @baseclass. modelClass is not
        // passed to the transform below; the keys decide which rule runs.
        if (modelClass == null || modelClass.length() == 0) {
            modelClass = "@baseclass";
        }

        PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
        ((PALCount) pal.getStatVal(psf.getRunModelCount())).increment();

        doDataTransform(aKeys, aClipboardPage, aNewParamPage);
    }

    private void doDataTransform(StringMap aKeys, ClipboardPage primaryPage, ParameterPage parameterPage) {

        RuleDispatcher dispatch = PRModulesProvider.get().getExecutionEngine().getRuleDispatcher();
        VirtualRuleKeyFactory keyFactory = PRModulesProvider.get().getExecutionEngine().getVirtualRuleKeyFactory();

        VirtualRuleKey vrk = keyFactory.acquire(aKeys);

        IExecutable context = null;

        try {

            // When new contexts are disabled, the data transform runs on this Executable's own
            // stack. Otherwise it runs in a child context that is popped afterwards.
            if (isDisableNewContext()) {
                dispatch.invokeModel(this, vrk, aKeys, primaryPage, parameterPage, Aspect.Model, RuleDispatcher.StackBehavior.STEP_AND_PRIMARY);
            } else {
                // run the data transform in a new context
                context = new Executable(this);

                dispatch.invokeModel((com.lanritec.platform.executionengine.runtime.Runtime) context, vrk, aKeys, primaryPage, parameterPage, Aspect.Model, RuleDispatcher.StackBehavior.STEP_AND_PRIMARY);
            }
        } catch (Exception err) {

            // Surface a wrapped RuleNotFoundException directly
            if (err.getCause() instanceof RuleNotFoundException) {
                throw (RuleNotFoundException) err.getCause();
            } else {
                throw err;
            }
        } finally {
            if (context != null) {
                context.pop();
            }
            // The virtual rule key goes back to its factory even when dispatch throws.
            keyFactory.release(vrk);
        }
    }










    /*
     * Apply the Rule-Obj-Model with the given name, for the class of the given
     * page, to that page.
     */
    @Override
    public void applyModel( ClipboardPage aClipboardPage,
            ParameterPage aNewParamPage,
            String aModelName)
    {
        // A null page cannot be applied to, so this logs the model name and throws instead of
        // passing null to the key-based overload.
        if ( aClipboardPage == null )
        {
            oLog.error("Executable.applyModel-NoPage\t"+aModelName);
            throw new InvalidReferenceException("ClipboardPage",
                "FUAInstance-NullMyStepPage");
        }

        String modelClass = aClipboardPage.getClassName();
        // A page with no class name falls back to "@baseclass", so the model lookup still has a
        // class to resolve against.
        if ( ( modelClass == null ) || ( modelClass.length() == 0) )
        {
            modelClass = "@baseclass";
        }

        // acquire a pooled StringMap
        StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
        // The map comes from a per-thread pool and is handed back once the overload returns. It
        // must not be kept or used after release, since the pool may give it out again.
        StringMap params = smFactory.acquire();
        params.putString( "pxObjClass", "Rule-Obj-Model" );
        params.putString( "pyClassName", modelClass );
        params.putString( "pyModelName", aModelName );
        applyModel( aClipboardPage, params, aNewParamPage );

        // return the StringMap to the pool
        smFactory.release(params);

    }


    /*
     * Run a Rule-Edit-Input rule to set the given property's value.
     */
    @Override
    public void editInput(ClipboardProperty aTarget,
                           String            aValue   ,
                           String            aEditName)
    {
        if ( aTarget == null )
        {
            throw new InvalidParameterException();
        }
        // Edit-input rules assign a single value, so page, list or group properties are rejected
        // before any rule lookup.
        if ( !aTarget.isScalar() )
        {
            throw new WrongModeException();
        }
        IPAL pal = (IPAL) mThread.getPAL();

        // If no Rule-Edit-Input supplied, try to get rule name from dictionary.
        if ((aEditName == null) || (aEditName.length() == 0))
        {
            // When no rule name is passed, the property definition's "pyOnInput" entry is used. If
            // that is also empty, the value is set directly below with no conversion.
            aEditName = mThread.getDictionary().fromDefinition(aTarget,
                                                               "pyOnInput");
        }

        // If there isn't one, just set the property.
        if ((aEditName == null) || (aEditName.length() == 0))
        {
            if ( oLog.isDebugEnabled() )
            {
                oLog.debug("No Rule-Edit-Input named for " +
                                aTarget.getReference());
            }
            aTarget.setValue(aValue);
            return;
        }

        // Otherwise, run the Rule-Edit-Input
        PRStackFrame stackFrame = pushStackFrame( null,
                                                                  false,
                                                                  false,
                                                                  PRStackFrame.Type.DEFAULT,
                                                                  "editInput",
                                                                  aEditName);
        // The child context is created before the try so that the finally block can always pop it.
        // It is popped before the stack frame pushed just above.
        IExecutable context = new Executable(this);

        try
        {
            // acquire a pooled StringMap
            StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
            StringMap keys = smFactory.acquire();
            keys.putString( "pxObjClass", "Rule-Edit-Input" );
            keys.putString( "pyEditInputName", aEditName );

        	GeneratedJava genCode = PREngineProvider.getGen().get(context, keys, "Input");
        	EditInput thisCode;
    		// Generated code comes either as a container that lends out instances, or as a single
    		// reusable instance. Each kind must be given back in its own way after use, below.
    		if ( genCode instanceof RuleContainer )
    		{
    			thisCode = (EditInput)((RuleContainer)genCode).borrowInstance( context );
    		}
    		else
    		{
    			thisCode = (EditInput) genCode;
    		}

            // return the StringMap to the pool
            smFactory.release(keys);

            PALStatisticFinder psf =
            PREngineProvider.getMon().getPALStatFinder();
            ((PALCount)pal.getStatVal(psf.getRunOtherRuleCount())).increment();

            // Got the code, now run it.
            thisCode.assign(aTarget, aValue);

    		// A borrowed instance goes back to its container. A single reusable instance instead
    		// has its in-use state reset for this thread, so the next caller can reuse it.
    		if ( genCode instanceof RuleContainer )
    		{
    			( (RuleContainer) genCode ).returnInstance( thisCode );
    		}
    		else
    		{
                PREngineProvider.getGen().resetFUAReusableInUse(mThread, genCode);
    		}
        }
        catch ( FirstUseAssemblerException aErr )
        {
            // Assembly failures become an unchecked error. The finally block still pops the
            // context and the stack frame and services interrupts.
            oLog.error("FirstUseAssemblerException", aErr);
            throw new PRRuntimeError(aErr);
        }
        finally
        {
            if ( context != null )
                context.pop();
            popStackFrame( stackFrame, false );
            mThread.serviceInterrupts();
        }
    }


    /*
     * Run a Rule-Edit-Validate rule to determine whether the given ClipboardProperty
     * holds acceptable data.
     */
    @Override
    public boolean editValidate(ClipboardProperty aProperty,
                             String            aValidateName)
    {
        if ( aProperty == null )
        {
            throw new InvalidParameterException();
        }

        // Unlike editInput, there is no dictionary fallback here, so a validate rule name is
        // required.
        if ( (aValidateName == null) || (aValidateName.length() == 0))
        {
            throw new InvalidParameterException();
        }

        if ( !aProperty.isScalar() )
        {
            throw new WrongModeException();
        }

        IPAL pal = (IPAL) mThread.getPAL();

        IExecutable context = null;
        PRStackFrame  stackFrame = pushStackFrame( null,
                                                                    false,
                                                                    false,
                                                                    PRStackFrame.Type.DEFAULT,
                                                                    "editValidate ",
                                                                    aValidateName);
        Throwable    theError   = null;
        try
        {
            // The context is created inside the try and starts as null, so the finally block
            // checks for null before popping it.
            context = new Executable(this);
            // acquire a pooled StringMap
            StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
            StringMap keys = smFactory.acquire();
            keys.putString( "pxObjClass", "Rule-Edit-Validate" );
            keys.putString( "pyValidateName", aValidateName );

            GeneratedJava genCode = PREngineProvider.getGen().get(context, keys, "Validate");
            EditValidate thisCode;
			if ( genCode instanceof RuleContainer )
			{
				thisCode = (EditValidate)((RuleContainer)genCode).borrowInstance( context );
			}
			else
			{
				thisCode = (EditValidate) genCode;
			}

            PALStatisticFinder psf =
            PREngineProvider.getMon().getPALStatFinder();
            ((PALCount)pal.getStatVal(psf.getRunOtherRuleCount())).increment();

            // Got the code, now run it.
            boolean result = thisCode.evaluate(aProperty);
            // The pooled key map is released only after the rule has run.
            smFactory.release(keys);
    		if ( genCode instanceof RuleContainer )
    		{
    			( (RuleContainer) genCode ).returnInstance( thisCode );
    		}
    		else
    		{
                PREngineProvider.getGen().resetFUAReusableInUse(mThread, genCode);
            }
            // The normal result is returned here. The finally block still runs before the caller
            // sees it.
            return result;
        }
        catch ( FirstUseAssemblerException aErr )
        {
            oLog.error("FirstUseAssemblerException",aErr);
            // Lookup and assembly failures are only recorded here. They are rethrown below,
            // wrapped, once cleanup has finished.
            theError = aErr;
        }
        catch ( RuleNotFoundException aErr )
        {
            oLog.error("RuleNotFoundException", aErr);
            theError = aErr;
        }
        finally
        {
            if ( context != null )
                context.pop();
            popStackFrame( stackFrame, false );
            mThread.serviceInterrupts();
        }

        // This line is reached only after one of the catches above. A validate rule that cannot be
        // found or assembled gives an indeterminate result, never false, so callers cannot mistake
        // it for invalid data.
        throw new IndeterminateConditionalException( aValidateName, theError );
    }

    /**
     *  Used in Java composition section, will try to compile the methods just for syntax check
     */
    @Override
    public boolean compileJavaForSyntaxCheck(ClipboardPage aPage)
    {
        if (aPage == null)
        {
            throw new InvalidParameterException("aPage", getClass().getName(),
                    "compileJavaForSyntaxCheck(ClipboardPage)", "cannot be null");
        }

        String formattedSource = aPage.getString("pyJavaStream");
        // The buffer is pooled. Its text is copied out at the substring call before the buffer is
        // released.
        StringBuffer logBuffer = StringBufferFactory.acquire(1024);
        String theClassKey = aPage.getString("pyJavaClassName");

        IPAL palData = (IPAL) mThread.getPAL();
        PALStatisticFinder psf =
            PREngineProvider.getMon().getPALStatFinder();

        PALDuration palSyntaxTime = (PALDuration)palData.
                getStatVal(psf.getJavaSyntaxTime());
        ((PALCount)palData.getStatVal(psf.
                getJavaSyntaxCount())).increment();
        int compileStatus;

        // The timer starts just before the compile and stops in the finally block, so PAL syntax
        // time covers only the compilation.
        palSyntaxTime.startTiming();
        try
        {
            compileStatus = PREngineProvider.getGen().tryJavaSyntaxCompilation(theClassKey, formattedSource, logBuffer);
        }
        finally
        {
            // Stop timing even if the compilation throws
            if (palSyntaxTime != null)
            {
                palSyntaxTime.stopTiming();
            }
        }

        // The string copy must happen before release, because once the buffer goes back to the
        // pool its contents may be reused.
        String compileLog = logBuffer.substring(0, logBuffer.length());
        StringBufferFactory.release(logBuffer, false);

        boolean haveLog = (compileLog != null) && ( compileLog.length() > 0 );

        // Statuses 0 and 1 count as success; any other status is a compilation error
        if ( ( compileStatus == 0 ) ||
             ( compileStatus == 1 ) )
        {
            if ( haveLog )
            {
                if (compileStatus == 0)
                {
                    oLog.warn("Compile succeeded with output to log file: ");
                }
                oLog.warn(compileLog);
            }
            return true;
        }
        else
        {
            // On failure the page is validated first, and then the compiler log is attached as a
            // message on "pyJavaStream". The caller gets false with the page carrying the details.
            getDictionary().validate( aPage, false );
            if ( haveLog )
            {
                aPage.addMessage(StringUtils.concat(0, "CompilationError\t", compileLog), "pyJavaStream");
                oLog.warn(compileLog);
            }
            else
            {
                // When the compiler gives no log, a fixed message is still added, so a failed
                // check always leaves a message on the page.
                aPage.addMessage("Compilation error\tDetails not available", "pyJavaStream");
                    oLog.error("Compilation error but no log found!");
            }
            return false;
        }
    }
    /**
	 * Formats the given Java source code.
	 */
	public final String formatJavaSource( String aSource )
    {
		return PREngineProvider.getGen().formatJavaSource( aSource );
	}

    /**
     * Extracts the Java source of all libraries.
     */
    public boolean extractAllLibraries()
    {
        return PREngineProvider.getGen().createLibraryUtility(mThread).
        extractAll(false);
    }

	/**
	 * Returns the generated Java source code for the given assembled class name.
	 *
	 * @param	aAssembledClassName the assembled class name
	 * @return	The generated Java source code as a String
	 */
	@Override
	public String getGeneratedJavaSourceCode( String aAssembledClassName )
    {
		return PREngineProvider.getGen().getGeneratedJavaSourceCode( aAssembledClassName );
	}

	/**
	 * Regenerates the library locator from the existing libraries and the new library.
	 *
	 * @param aExistingLibraries	A List of the existing libraries.
	 * @param aNewLibrary			The new library page.
	 */
	@Override
	public boolean generateMasterLibrary(List aExistingLibraries,
										             ClipboardPage aNewLibrary )
    {
		return
			PREngineProvider.getGen().createLibraryUtility(mThread).
				regenerateLibraryLocator( aExistingLibraries, aNewLibrary );
	}
    
    

	/**
	 * Regenerates the master library only if the library's ruleset and name are found among the existing libraries.
	 * @param aNewLibrary this is the new library that has been inserted
	 * @return true if eager population is enabled, otherwise the result of the regeneration, or false if it was not needed
	 */
    @Override
    public boolean generateMasterLibraryOnlyIfNeeded(ClipboardPage aNewLibrary)
    {
        // With eager population enabled, this returns true without looking at the new library or
        // regenerating anything.
        if (PREngineProvider.getGen().getLibraryRuntime().isEagerPopulationEnabled())
        {
            return true;
        }
        // Both properties are trimmed below, so null values here would fail in the trim call.
        String ruleset = aNewLibrary.getString("pyRuleSet");
        String libName = aNewLibrary.getString("pyLibraryName");

       List libs = libUtility.getExistingLibraries();
                       
       // Collections.binarySearch needs libs sorted in ascending natural order, or the result is
       // undefined. The key is "ruleset.library" after trimming; for example, " MyRS " and "Utils"
       // give "MyRS.Utils". A result of 0 or more means the key was found.
       boolean isNewLibrary = Collections.binarySearch(libs, ruleset.trim()+"."+libName.trim()) >=0;
       
        // Regeneration happens only when the key is found among the existing libraries. Otherwise
        // this returns false and the locator is left alone.
        if (isNewLibrary)
        {
            return generateMasterLibrary(libs, aNewLibrary);
        }
        return false;
    }

	/**
	 * Extracts the Java source code of one library.
	 *
	 * @param aInstancePage				The library instance page.
	 * @param aSubstituteFunction		The function page to substitute.
	 * @param aLiveCopy					Whether to use the live copy.
	 */
	@Override
	public boolean extractLibrary( ClipboardPage aInstancePage,
								   ClipboardPage aSubstituteFunction,
								   boolean       aLiveCopy           )
    {
		return
			PREngineProvider.getGen().createLibraryUtility(mThread).
				extractOne( aInstancePage, aSubstituteFunction, aLiveCopy );
	}

	/**
	 * Extracts the Java source code of one library, also passing the name
	 * of a deleted function.
	 */
	@Override
	public boolean extractLibrary( ClipboardPage aInstancePage,
								   ClipboardPage aSubstituteFunction,
								   boolean       aLiveCopy, String DeletedFuncName)
    {
		return PREngineProvider.getGen().createLibraryUtility(mThread).extractLibrary(aInstancePage, aSubstituteFunction, aLiveCopy, DeletedFuncName);
	}

	@Override
	public boolean extractLibraries( List aLibPages )
    {
		return PREngineProvider.getGen().createLibraryUtility(mThread).extractSome(aLibPages);
	}

    /**
     * Sorts the rows of aStrData on the column at aSortPos.
     * aSortAscending determines the sort order.
     * aStrDataType gives the data type to sort by.
     * @return always true.
     */
	@Override
	public boolean insertionSort( boolean   aSortAscending,
                                  String[][] aStrData,
                                  int       aSortPos,
                                  String aStrDataType
                                 )
    {
        Sorter.insertionSort(aSortAscending,
                             aStrData,
                             aSortPos,
                             aStrDataType);

        // The sort result is not checked, so this always returns true.
        return true;
    }

    @Override
    public boolean sortPageList( ClipboardProperty aPageList,
                                 String[] aSortKey,
                                 boolean[] aSortOrder,
                                 String[] aComparator )
    {
        return Sorter.sortPageList(this,aPageList,aSortKey,aSortOrder,aComparator);
    }

    @Override
    public boolean sortPageList( ClipboardProperty aPageList,
                                 ClipboardProperty aStringList,
                                 String [][] aSortSpecs        )
    {
        return Sorter.sortPageList(aPageList, aStringList, aSortSpecs);
    }


    @Override
    public String getActivityClassName()
    {
        return mActivityClassName;
    }


    /*
     * Context utilities
     */

    @Override
    public void setRulesetContext(RulesetContext aRc)
    {
        mRulesetContext = aRc;
    }

    @Override
    public RulesetContext getRulesetContext()
    {
        return mRulesetContext;
    }

    /**
     * This in essence retrieve the access group, access group's ruleset list, then
     * check whether or not aRuleSet can be apply to this access group.
     */
    @Override
    public boolean isRuleSetVisibleByAccessGroup(String aRuleSet, String aAccessGroup, ClipboardProperty aProperty)
    {
        // Empty or null inputs return false without touching the database.
        if ((aRuleSet == null) || (aRuleSet.length() == 0))
            return false;

        if ((aAccessGroup == null) || (aAccessGroup.length() == 0))
            return false;

        try
        {
            StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
            StringMap agKeys = smFactory.acquire();
            agKeys.putString( "pxObjClass", "Data-Admin-Operator-AccessGroup" );
            agKeys.putString( "pyAccessGroup", aAccessGroup );

            // The access group is opened by its keys. A null result means it does not exist, which
            // is reported on aProperty when one is given.
            ClipboardPage agDef = mThread.getDatabase().open(agKeys, false);
            // The key map is released right after the open, before the ruleset list is read.
            smFactory.release(agKeys);

            if (agDef == null)
            {
                if (aProperty != null)
                {
                    aProperty.addMessage("AccessGroup-NotFound\t"+aAccessGroup);
                }
                return false;
            }

            // retrieve access group's ruleset list
            RulesetList agRSSList = PREngineProvider.getSession().static_ContextUtils().getRuleSetListForAccessGroup(mThread, agDef);
            // create compareable RuleSetSpecification from aRuleSet string
            RuleSetSpecification rsSpec = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(aRuleSet);

            // return true if access group's ruleset list contains aRuleSet specification
            if (!agRSSList.containsIncludingRuleset(rsSpec))
            {
                return false;
            }

            return true;
        }
        catch (DatabaseException dbe)
        {
            // log the error, then report it on the property
            String errorMsg =
                    StringUtils.concat(0,
                            "Database-General\tException while opening access group ",
                             aAccessGroup, ": ", dbe.getMessage(),
                             "\n",
                             dbe.getStackTrace());
            oLog.error(errorMsg);

            if (aProperty != null)
            {
                aProperty.addMessage(errorMsg);
            }

            return false;
        }
        catch (PRException pre)
        {
            // log the error, then report it on the property
            String errorMsg =
                    StringUtils.concat(0,
                            "Database-General\tException while reading ruleset list from access group ",
                            aAccessGroup, ": ", pre.getMessage(),
                            "\n",
                            pre.getStackTrace());
            oLog.error(errorMsg);

            if (aProperty != null)
            {
                aProperty.addMessage(errorMsg);
            }

            return false;
        }
    }

    //**********************************************************************
    /**
     * set to true to validate all instances before saving one for real (unless specifically disabled)
     *
     * @param aValidateInstances (or not)
     */
    @Override
    public void validateInstances( boolean aValidateInstances )
    {
        ((EngineDatabase)mThread.getDatabase()).validateInstances(aValidateInstances);
    }

    /**
     * Return whether or not we validate all instances we save in a save cascade
     *
     * @return true if we validate instances, false if not.
     */
    @Override
    public boolean areInstancesValidated()
    {
        return ((EngineDatabase)mThread.getDatabase()).areInstancesValidated();
    }


    /*
     * Retrieves the connections list from the requestor's node
     */
    @Override
    public boolean getConnectionsList(ClipboardPage aListPage)
    {
        return ((IPRNode)mThread.getRequestor().getNode()).getConnectionsList(aListPage);
    }

    /*
     * Creates the agent data page from the given agent queue rule page
     */
    @Override
    public ClipboardPage generateAgentDataPage( ClipboardPage aRuleAgentQueue)
    {
        return DAQUtils.createDAQ(mThread, aRuleAgentQueue);
    }


    /*
     * Validates the preferences of the passed database configuration page.
     */
    @Override
    public void validatePreferencesForDBPage(ClipboardPage aDBPage)
    {
        PREngineProvider.getData().invokeDatabaseConfigurationValidateDBPage(aDBPage, getThread());
    }

    /*
     * Validates the dependencies of the passed database configuration page.
     */
     @Override
     public void validateDependenciesForDBPage(ClipboardPage aDBPage)
     {
         PREngineProvider.getData().invokeDatabaseConfigurationValidateDependencies(aDBPage);
     }

    /*
     * Get collection of RuleSetSpecification objects representing the rulesets that
     * are listed as prereqs for the passed in ruleset; an exception is thrown if
     * there's a database problem
     */
    @Override
    public Collection getRuleSetPrerequisites( String aRuleSet )
         throws DatabaseException {
        return ( (EngineDatabase)mThread.
                 getDatabase()).getRuleSetPrerequisites(aRuleSet);
    }

    /*
     * Responsible for actual business logic of validation of ruleset and application
     */
    @Override
    public void validateApplicationAndRulesets(ClipboardPage cpPrimPage, boolean performStrictOrderChecking){
    	ApplicationValidationHelper.validateRuleApplicationAndRulesets( cpPrimPage, performStrictOrderChecking,this );
    }
    
     /*
      * Get the RuleSetSpecification objects representing the rulesets that
      * are listed as prereqs for the passed in ruleset name, version range pair.
      * Exception is thrown if there's a database problem.
      */
	@Override
	public Map<RuleSetSpecification, Collection<RuleSetSpecification>> getRuleSetPrerequisites(String aRuleSetName, String aMinVersion,
            String aMaxVersion) throws DatabaseException {
		return ((EngineDatabase)mThread.getDatabase()).getRuleSetPrerequisites(aRuleSetName, aMinVersion, aMaxVersion);
	}
    
    /*
     * Method which returns true if the dependentRuleSet is either directly or indirectly
     * a pre-requisite of the passed-in ruleSet
     * This calls the getRuleSetPrerequisites() which calls the DB
     * Hence use this method carefully.
     */
    @Override
    public boolean isRuleSetInDependencyPath(String aRuleSetDependency, String aRuleSet){
        boolean bContain = false;
        // Missing names on either side return false before any database call.
        if (aRuleSet == null || aRuleSet.length()==0 || aRuleSetDependency == null || aRuleSetDependency.length()==0){
            return bContain;
        }
        Collection preReqs = null;
        RuleSetSpecification dependentRuleSet = null; 
        try {
            // Prerequisites are read first, so if reading fails, preReqs stays null and the result
            // below is false.
            preReqs = getRuleSetPrerequisites(aRuleSet);
            // Strip a trailing colon
            int colonIdx = aRuleSetDependency.indexOf(':');
            if(colonIdx==(aRuleSetDependency.length()-1)) {
            	aRuleSetDependency = aRuleSetDependency.substring(0, colonIdx);
            }
            dependentRuleSet = PREngineProvider.
            		getExec().getRuleSetSpecificationCache().
            		getInstance(aRuleSetDependency);
            // Without a version, use the highest matching ruleset version
            if(aRuleSetDependency.indexOf(':') < 0) {
                ClipboardPage rulesetPage;
                try {
                    rulesetPage = ((EngineDatabase)mThread.
                            getDatabase()).getHighestRuleSetMatchingSpec(dependentRuleSet);
                } catch (DatabaseException ex) {
                    // A failure in this lookup is rethrown as unchecked, so it escapes this method
                    // instead of reaching the DatabaseException catch below.
                    throw new PRRuntimeException(ex);
                }
                if (rulesetPage != null){
                    String aRuleSetDependencyVersion = rulesetPage.getString("pyRuleSetVersionID");
                        dependentRuleSet = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance( StringUtils.concat(0, aRuleSetDependency,":",aRuleSetDependencyVersion));
                }
            }
        } catch(BadRulesetException e){
            oLog.error(StringUtils.concat(0, "RuleSet specification ",aRuleSetDependency,"is invalid."), e);
        } catch (DatabaseException e) {
            oLog.error("An exception occured in database processing", e);
        }
        if ( oLogRuleSetDependencyCheck.isDebugEnabled() ){
            oLogRuleSetDependencyCheck.debug( String.format("Verifying if the dependent ruleset list : %s contains the following ruleset: %s from aRuleSetDependency: %s and aRuleSet: %s",preReqs,dependentRuleSet,aRuleSetDependency,aRuleSet));
        }
        // Containment is tested against the exact spec, version included, when one was resolved.
        bContain = (preReqs != null ) ? preReqs.contains(dependentRuleSet) : false;
        
       // As a fallback, only when the prerequisites are a List, a prerequisite whose name equals
       // aRuleSetDependency counts as a match, whatever its version.
       if(bContain == false && (preReqs instanceof List)){
        	for (Object rss : preReqs) {
        		RuleSetSpecification rulesetSpec = (RuleSetSpecification)rss;
				if(aRuleSetDependency.equals(rulesetSpec.getName())) {
					bContain = true;
					break;
				}
			}
        }

        return bContain;
    }

    /**
     * Return the user watchlist object.
     */
    @Override
    public TracerUserWatchList getTracerUserWatchList()
    {
    	return PREngineProvider.getMon().getTracerUserWatchList();
    }
    
    @Override
    public ParseState getParseState(InputStream stream)
    {
        return ((PRIntegrationEngineProvider)PREngineProvider.getIntegrationEngine()).ctorParseState(stream);
    }
    
    @Override
    public ParseState getParseState(Reader reader)
    {
        return ((PRIntegrationEngineProvider)PREngineProvider.getIntegrationEngine()).ctorParseState(reader);
    }

  /**
   * Used by HTTP services to check the caching headers (If-None-Match and If-
   * Modified-Since) and update the corresponding outgoing response headers (
   * ETag & LastModified). This method checks for the applicability of the
   * caching header and sees if the request was cacheable, based on the various
   * elements in that header.
   * <p>
   * Return value is dependent on whether the file should be treated as cached.
   * This is a TRUE of FALSE value. A result of TRUE implies that the file
   * should be treated as cached (exactly what the developer will do would
   * depend upon their requirements; most will return a stock "304 Not Modified"
   * response to the HTTP requestor). A result of FALSE implies that the calling
   * logic should continue to act as this file isn't cached by the user and the
   * request has been setup to send a new (fresh) version of the file (again,
   * the developer can decide how to customize this if they have special
   * requirements).
   * <p>
   * The users can, and should, generate and work with the caching headers
   * themselves if they want to. You only need to use this method if all of the
   * following are true:
   * <ul>
   * <li>You're handling a request from an HTTP service (and thus have access to
   * the pxRequest).
   * <li>Your rulesets are using the default method for generating the ETag HTTP
   * response header; this is the encoded ruleset list and the file's last
   * modified date.
   * </ul>
   * 
   * @param aLastModifiedDate The date value (as a long value) of when the file
   *          in question was last modified. It is written to the outgoing
   *          "LastModified" header and is part of the "ETag" header.
   * @param aFileLength The length of the file in question. The length of a
   *          file is used as an additional element when considering if a local
   *          browser's cache is still valid.
   * @return The Boolean result of whether this file should be considered cached
   *         by the browser.
   */
  @Override
  public boolean checkCachingHeaders(long aLastModifiedDate, long aFileLength) {
    IPRRequestor req = mThread.getRequestor();
    String sLastModifiedDate = Long.toString(aLastModifiedDate);
    // Create a new ETag string, a concatenation of the encoded ruleset list
    // and the lastModifiedDate parameter
    String sCalculatedETag = StringUtils.concat(0,req.getEncodedRuleSetList(), sLastModifiedDate);
    ClipboardProperty propIfNoneMatch = getIfPresent("pxRequestor.pxReqIfNoneMatch");
    ClipboardProperty propIfModifiedSince = getIfPresent("pxRequestor.pxReqIfModifiedSince");
    boolean bETagMatches = true; // TRUE if the cached etag matches; assume it
                                 // matches.
    boolean bFileMatches = true; // Boolean result; TRUE if file still considered
                                 // cached by user

    if (propIfNoneMatch == null && propIfModifiedSince == null)
      return false; // a safe bet

    String sETagValue = (propIfNoneMatch == null ? "" : propIfNoneMatch.getStringValue().trim());
    String sFileInfo = (propIfModifiedSince == null ? "" : propIfModifiedSince.getStringValue().trim());
    // Headers that are present but blank after trimming are treated the same as absent. No ETag or
    // LastModified header is written on this path either.
    if (sETagValue.length() == 0 && sFileInfo.length() == 0)
      return false; // we have neither of these values, so we
                    // shouldn't
                    // feel safe.

    // Only compare the ETag if the agent sent one
    if (sETagValue.length() != 0) {
      bETagMatches = sCalculatedETag.equals(sETagValue);
    }

    // Only compare the date/time values of the file (and not setup for ranges)
    // if there is date/time header value specified by the agent
    if (sFileInfo.length() != 0) {
      int nFileLength = -1; // Unknown file length (0 length is a valid measure)
      // If-Modified-Since may carry options after a ';', e.g. "date; length=1024". Only the part
      // before the first ';' is parsed as the date.
      int nOptionIndex = sFileInfo.indexOf(';');
      if (nOptionIndex != -1) {
        String sOptionString = sFileInfo.substring(nOptionIndex + 1);
        sFileInfo = sFileInfo.substring(0, nOptionIndex);

        // we have options, see if 'length' exists
        int nLengthStart = sOptionString.indexOf("length=");
        if (nLengthStart != -1) {
          // Skips the seven characters of "length=" so the index points at the first digit.
          nLengthStart += 7; // move index to point after '='
          int nSemiSep = sOptionString.indexOf(';', nLengthStart);
          int nCommaSep = sOptionString.indexOf(',', nLengthStart);
          String sNumericalLength = null;
          if (nSemiSep == -1 && nCommaSep == -1)
            sNumericalLength = sOptionString.substring(nLengthStart);
          else {
            // The length value ends at the nearer of the next ';' or ','. With neither present it
            // runs to the end of the option string, e.g. "length=1024, x" gives "1024".
            int nEndingPoint = -1;
            if (nSemiSep != -1 && nCommaSep != -1)
              nEndingPoint = (nSemiSep < nCommaSep ? nSemiSep : nCommaSep);
            else
              nEndingPoint = (nSemiSep != -1 ? nSemiSep : nCommaSep);

            sNumericalLength = sOptionString.substring(nLengthStart, nEndingPoint);
          }

          try {
            // A length that does not parse leaves nFileLength at -1 but still marks the file as
            // not matching. The date check below is still made, though its result cannot restore a
            // match.
            nFileLength = Integer.parseInt(sNumericalLength);
          } catch (NumberFormatException nfEx) {
            oLog.error("Internal Error: Problems encountered while parsing length element of If-Modified-Since: "
                + propIfModifiedSince.getStringValue());
            bFileMatches = false;
          }
        }
      }

      // now, we have the date portion
      Date dateReqHeader = PRDateFormat.parseHTTPDateTime(sFileInfo);
      if (dateReqHeader != null) {
        long lNormalizedFileTime = aLastModifiedDate;
        // Drops the sub-second part so the file time can be compared with an HTTP date, which
        // carries whole seconds only; e.g. 1700000000123 becomes 1700000000000.
        lNormalizedFileTime -= (lNormalizedFileTime % 1000);
        if (dateReqHeader.getTime() == lNormalizedFileTime) {
          // The length is compared only when the header supplied one. A date match with a
          // different length counts as changed.
          if (nFileLength != -1 && aFileLength != nFileLength)
            bFileMatches = false;
        } else {
          bFileMatches = false;
        }
      } else {
        oLog.error("Internal Error: Problems encountered while parsing date element of If-Modified-Since: "
            + propIfModifiedSince.getStringValue());
        bFileMatches = false;
      }
    }

    // Always write the ETag and LastModified response headers
    ClipboardPage responseHeaders = getProperty("pxRequestor.pyHTTPResponseHeaders").getPageValue();
    responseHeaders.putString("ETag", sCalculatedETag);
    responseHeaders.putString("LastModified", sLastModifiedDate);
    // When this static flag is set, every request that reaches here is reported as cached,
    // whatever the comparisons found. The response headers are still written first.
    if (gPerfLabETagsEnabled) {
      return true;
    }
    // Both checks must pass. A check whose header was absent stays true, so one matching header is
    // enough when the other was not sent.
    return (bETagMatches && bFileMatches);
  }

  /**
   * Returns the last recorded boolean interpretation.
   * 
   * @return The last recorded boolean interpretation; true until one is
   *         recorded.
   */
  @Override
  public boolean getLastBooleanInterpretation() {
    return mLastBooleanInterpretation;
  }

  /**
   * Sets up a page alias to reference a clipboard page, then returns an object
   * that can later be used to restore the original condition. See {@link #resetPageAlias(Object)} for
   * more information on usage.
   * 
   * @param aPageName The alias to use.
   * @param aPageReference The page it should reference.
   * @return The object reference for the old alias.
   */
  @Override
  public Object setPageAlias(String aPageName, String aPageReference) {
    if (aPageName == null || aPageName.length() == 0)
      throw new PRRuntimeError("Executable.setPageAlias-NameMissing");
    ClipboardPage thePage = null;
    // A null or empty reference leaves thePage null, so the alias is set to no page. A reference
    // that cannot be resolved throws instead.
    if ((aPageReference != null) && (aPageReference.length() > 0)) {
      thePage = findPage(aPageReference);
      if (thePage == null)
        throw new PRRuntimeError("Executable.setPageAlias-BadRef\t" + aPageReference);
    }
    return setPageAlias(aPageName, thePage);
  }

  /**
   * Sets up a page alias to reference a clipboard page, then returns an object
   * that can later be used to restore the original condition. See {@link #resetPageAlias(Object)} for
   * more information on usage.
   * 
   * @param aPageName The alias to use.
   * @param aPage The page it should reference.
   * @return The object reference for the old alias.
   */
  @Override
  public Object setPageAlias(String aPageName, ClipboardPage aPage) {
    if (aPageName == null || aPageName.length() == 0)
      throw new PRRuntimeError("Executable.setPageAlias-NameMissing");

    // The returned PageAlias holds the page that the alias named before this call. Passing it to
    // resetPageAlias restores that page.
    PageAlias result = new PageAlias();
    result.mName = aPageName;
    result.mPage = (ClipboardPage) mThread.changePageAlias(aPageName, aPage);
    return result;
  }

  /**
   * Restore a page alias to one set up by a setPageAlias method.
   * 
   * @param aPrevious The object that describes the old alias.
   */
  @Override
  public void resetPageAlias(Object aPrevious) {
    // Accepts a single PageAlias, an array or a Collection of them. Null elements are skipped, and
    // any other element type throws after the earlier elements have already been restored.
    if (aPrevious == null)
      return;
    if (aPrevious instanceof PageAlias) {
      mThread.changePageAlias(((PageAlias) aPrevious).mName, ((PageAlias) aPrevious).mPage);
    } else if (aPrevious instanceof Object[]) {
      Object[] array = (Object[]) aPrevious;
      // Entries are restored in array order. When the same name appears more than once, the last
      // entry wins.
      for (int idx = 0; idx < array.length; ++idx) {
        Object alias = array[idx];
        if (alias instanceof PageAlias) {
          mThread.changePageAlias(((PageAlias) alias).mName, ((PageAlias) alias).mPage);
        } else if (alias != null) {
          throw new PRRuntimeError("Executable.resetPageAlias-BadArgument\t" + alias.getClass().getName());
        }
      }
    } else if (aPrevious instanceof Collection) {
      Iterator iter = ((Collection) aPrevious).iterator();
      Object alias;
      while (iter.hasNext()) {
        alias = iter.next();
        if (alias instanceof PageAlias) {
          mThread.changePageAlias(((PageAlias) alias).mName, ((PageAlias) alias).mPage);
        } else if (alias != null) {
          throw new PRRuntimeError("Executable.resetPageAlias-BadArgument\t" + alias.getClass().getName());
        }
      }
    } else {
      throw new PRRuntimeError("Executable.resetPageAlias-BadArgument\t" + aPrevious.getClass().getName());
    }
  }

  /**
   * Tests to see if a string is potentially a valid property name. This method
   * returns TRUE if the expected identifier is a syntactically valid property
   * identifier.
   * 
   * @param aPropID The property identifier to be validated.
   * @return TRUE if the passed string is a valid property identifier based
   *         upon its syntax; FALSE otherwise.
   * 
   */
  @Override
  public boolean isValidPropertyIdentifier(String aPropID) {
    return PropertyReference.isValidIdentifier(aPropID);
  }

  /**
   * Tests to see whether an expected page name is a syntactically valid page
   * name.
   * 
   * @param aPageName
   * @return TRUE if the passed String is syntactically valid; FALSE otherwise.
   */
  @Override
  public boolean isValidPageIdentifier(String aPageName) {
    return PropertyReference.validPageName(aPageName);
  }

  /**
   * Tests to see if a string is potentially a valid dictionary property
   * identifier. This method returns TRUE if the expected identifier is a
   * syntactically valid dictionary identifier.
   * 
   * @param aDicIdentifier The property identifier under consideration.
   * @return TRUE if the passed string is a valid property identifier based upon
   *         its syntax; FALSE otherwise.
   */
  @Override
  public boolean isValidDictionaryIdentifier(String aDicIdentifier) {
    return (PropertyInfoPublicAPI.isValidDictionaryIdentifier(aDicIdentifier));
  }

  /**
   * Gets whether we are running in a declarative backward chaining context
   * 
   * @return TRUE if in declarative backward chaining mode
   */
  @Override
  public final boolean isBackwardChaining() {
    return mIsBackwardChaining;
  }

  /**
   * Gets whether the value fetch methods in this class should skip throwing
   * an exception for missing properties
   * 
   * @return TRUE if missing property exceptions are prevented
   */
  @Override
  public final boolean isPreventMissingPropertyException() {
    return mIsPreventMissingPropertyException;
  }

  /**
   * Gets the string value intended for use by the inference runtime,
   * performing backward chaining as appropriate.
   * 
   * @param aProperty The property to be processed
   * @return The string value of the property
   */
  @Override
  public String getStringValueForChaining(ClipboardProperty aProperty) {
    // When missing-property exceptions are prevented, a null property is not rejected here and
    // reaches the cast and call below.
    if ((aProperty == null) && !isPreventMissingPropertyException())
      throw new MissingPropertyException(getStepPage(), null);

    // Outside backward chaining, an unset property yields a type default ("" here) rather than its
    // stored value. No chaining is attempted.
    if (!isBackwardChaining()) {
      if (((ClipboardPropertyAPI) aProperty).hasValueBeenSet())
        return aProperty.getStringValue();
      else
        return "";
    }

    // Chaining runs for its side effect of seeking a value. Its boolean result is ignored, and the
    // raw value is read afterwards.
    if (!onlyNeedRawValue(aProperty))
      isValidForChaining(aProperty); // Do backward chain if appropriate
    return ((ClipboardPropertyAPI) aProperty).getRawStringValue();
  }

  /**
   * Gets the boolean value intended for use by the inference runtime,
   * performing backward chaining as appropriate.
   * 
   * @param aProperty The property to be processed
   * @return The boolean value of the property
   */
  @Override
  public boolean getBooleanValueForChaining(ClipboardProperty aProperty) {
    if ((aProperty == null) && !isPreventMissingPropertyException())
      throw new MissingPropertyException(getStepPage(), null);

    if (!isBackwardChaining()) {
      if (((ClipboardPropertyAPI) aProperty).hasValueBeenSet())
        return (aProperty.toBoolean());
      else
        return false;
    }

    if (!onlyNeedRawValue(aProperty))
      isValidForChaining(aProperty); // Do backward chain if appropriate
    String value = ((ClipboardPropertyAPI) aProperty).getRawStringValue();
    // The raw string is converted using the property's own type, so the same text may convert
    // differently for different property types.
    return PRStringFormat.pegaToBoolean(aProperty.getType(), value, false, null);
  }

  /**
   * Gets the date value intended for use by the inference runtime,
   * performing backward chaining as appropriate.
   * 
   * @param aProperty The property to be processed
   * @return The date value of the property
   */
  @Override
  public Date getDateValueForChaining(ClipboardProperty aProperty) {
    if ((aProperty == null) && !isPreventMissingPropertyException())
      throw new MissingPropertyException(getStepPage(), null);

    if (!isBackwardChaining()) {
      if (((ClipboardPropertyAPI) aProperty).hasValueBeenSet())
        return aProperty.toDate();
      else
        return ClipboardPropertyAPI.oFallbackDate;
    }

    if (!onlyNeedRawValue(aProperty))
      isValidForChaining(aProperty); // Do backward chain if appropriate
    return (Date) ((ClipboardPropertyAPI) aProperty).getNativeValue(true, ClipboardObject.DefaultValueForType.DATE);
  }

  /**
   * Gets the double value intended for use by the inference runtime,
   * performing backward chaining as appropriate.
   * 
   * @param aProperty The property to be processed
   * @return The double value of the property
   */
  @Override
  public double getDoubleValueForChaining(ClipboardProperty aProperty) {
    if ((aProperty == null) && !isPreventMissingPropertyException())
      throw new MissingPropertyException(getStepPage(), null);

    if (!isBackwardChaining()) {
      if (((ClipboardPropertyAPI) aProperty).hasValueBeenSet())
        return aProperty.toDouble();
      else
        return 0.0;
    }

    if (!onlyNeedRawValue(aProperty))
      isValidForChaining(aProperty); // Do backward chain if appropriate
    String value = ((ClipboardPropertyAPI) aProperty).getRawStringValue();
    return PRStringFormat.pegaToDouble(aProperty.getType(), value, null);
  }

  /**
   * Gets the BigDecimal value intended for use by the inference runtime,
   * performing backward chaining as appropriate.
   * 
   * @param aProperty The property to be processed
   * @return The BigDecimal value of the property
   */
  @Override
  public BigDecimal getBigDecimalValueForChaining(ClipboardProperty aProperty) {
    if ((aProperty == null) && !isPreventMissingPropertyException())
      throw new MissingPropertyException(getStepPage(), null);

    if (!isBackwardChaining()) {
      if (((ClipboardPropertyAPI) aProperty).hasValueBeenSet())
        return aProperty.toBigDecimal();
      else
        return BigDecimal.ZERO;
    }

    if (!onlyNeedRawValue(aProperty))
      isValidForChaining(aProperty); // Do backward chain if appropriate
    String value = ((ClipboardPropertyAPI) aProperty).getRawStringValue();
    return PRStringFormat.pegaToBigDecimal(aProperty.getType(), value, null);
  }

  /**
   * Gets the integer value intended for use by the inference runtime,
   * performing backward chaining as appropriate.
   * 
   * @param aProperty The property to be processed
   * @return The integer value of the property
   */
  @Override
  public int getIntegerValueForChaining(ClipboardProperty aProperty) {
    if ((aProperty == null) && !isPreventMissingPropertyException())
      throw new MissingPropertyException(getStepPage(), null);

    if (!isBackwardChaining()) {
      if (((ClipboardPropertyAPI) aProperty).hasValueBeenSet())
        return aProperty.toInteger();
      else
        return 0;
    }

    if (!onlyNeedRawValue(aProperty))
      isValidForChaining(aProperty); // Do backward chain if appropriate
    String value = ((ClipboardPropertyAPI) aProperty).getRawStringValue();
    return PRStringFormat.pegaToInteger(aProperty.getType(), value, null);
  }

  /**
   * This is called to verify that a property is valid for use as part of
   * declarative goal-seeking, performing backward chaining
   * 
   * @param aProperty The property being evaluated
   * @return TRUE if the property is usable
   */
  public final boolean isValidForChaining(ClipboardProperty aProperty) {
    if (!isBackwardChaining())
      return true; // Always OK if not backward chaining

    if (aProperty == null) // In backward chaining mode, a null property
      throw new MissingPropertyException("null property reference", null, null); // is
                                                                                 // always
                                                                                 // an
                                                                                 // error
    boolean isVirtual = aProperty.getMode() == 's' || aProperty.getMode() == 'r';
    if (!isVirtual) {
      if (aProperty.hasGoodValue()) {
        // A good, non-empty value is always accepted. An empty good value is accepted only while
        // missing-property exceptions are prevented.
        if (!(aProperty.isEmpty() && !isPreventMissingPropertyException()))
          return true; // Property value is acceptable; emptiness only matters
                       // when missing property exceptions are not prevented
      }

      // Property is not acceptable; generate an error
      String reference = aProperty.getReference();
      ClipboardPage topLevelPage = ((ClipboardPropertyAPI) aProperty).getTopLevelPage("Code-");
      throw new MissingPropertyException(topLevelPage, reference);
    } else {
      // Only an empty virtual value triggers goal seeking. A virtual property that already has a
      // value is accepted as is.
      if (aProperty.getStringValue().equals("")) {
        // Virtual property not yet validated; go do so
        ClipboardPropertyAPI propImpl = (ClipboardPropertyAPI) aProperty;
        // Walks the property and each of its parent properties. Any of them tracked in change list
        // 1 is removed from that list and untracked, so the evaluation done here is not recorded
        // as a change.
        for (ClipboardPropertyAPI currentProp = propImpl; currentProp != null; currentProp = (ClipboardPropertyAPI) currentProp.getParentProperty()) {
          // since its evaluation is encountered in autochaining, do
          // not log it as a potentially changed property
          if (currentProp.alreadyTracked(1)) {
            PREngineProvider.getData().invokeChangedPropertyListsRemoveFromChangeList(currentProp);
            currentProp.clearTracked(1);
          }
        }

        ClipboardPage topLevelPage = ((ClipboardPropertyAPI) aProperty).getTopLevelPage("Code-");
        String reference = null;
        List lstCandidates = DeclarativeSupport.getAutoChainCandidates(mThread, aProperty.getParentPage().getClassName(), aProperty
            .getName());
        if (lstCandidates != null) {
          for (int i = 0; i < lstCandidates.size(); i++) {
            AtomicChangeReference acrEntry = (AtomicChangeReference) lstCandidates.get(i);
            // Goal seeking runs once for each candidate that targets this property, except
            // candidates with invocation mode 'p'.
            if (DeclarativeSupport.isExpressionTarget(mThread, topLevelPage, aProperty, acrEntry)) {
              if (acrEntry.getBackwardChainingInvocationMode() != 'p')// skip
                                                                      // post-set
                                                                      // evaluation
                PREngineProvider.getExec().getInferenceEngine().seekGoalValue(this, aProperty);
            }
          }
        }
        // If the value is still empty after backward chaining, raise a
        // missing property exception.
        if (aProperty.getStringValue().equals("") && !(isPreventMissingPropertyException())) {
          if (reference == null) {
            reference = aProperty.getReference();
          }
          throw new MissingPropertyException(topLevelPage, reference);
        }
      }
    }
    return true;
  }

  /**
   * Returns the entry of aVersionList closest to the user's version of the
   * named ruleset.
   */
  @Override
  public String getClosestRulesetVersion(String aRulesetName, String[] aVersionList) {
    String closestVersion = null;
    String aRulesetVersion = null;
    RuleSetSpecification rssEntry;
    // The first ruleset in the authorization list whose name matches supplies the version. If none
    // matches, the version stays null and getClosestVersion returns the last entry of
    // aVersionList.
    RulesetList rslUserAvailable = ((IAuthorization) getAuthorizationHandle()).getRuleSets();
    if (oLog.isDebugEnabled()) {
      oLog.debug("----- Start of iteration ------ ");
      for (int i = 0; i < rslUserAvailable.size(); i++) {
        rssEntry = (RuleSetSpecification) rslUserAvailable.get(i);
        if (aRulesetName.equals(rssEntry.getName())) {
          aRulesetVersion = rssEntry.getVersionString();
          oLog.debug(aRulesetVersion);
          break;
        }
      }
      oLog.debug("----- End of iteration ------  ");
    } else {
      for (int i = 0; i < rslUserAvailable.size(); i++) {
        rssEntry = rslUserAvailable.get(i);
        if (aRulesetName.equals(rssEntry.getName())) {
          aRulesetVersion = rssEntry.getVersionString();
          break;
        }
      }
    }

    closestVersion = getClosestVersion(aRulesetVersion, aVersionList);
    if (oLog.isDebugEnabled())
      oLog.debug("Closest version    " + closestVersion);
    return closestVersion;
  }

  /**
   * Returns the entry of aStringArray closest to the ruleset version,
   * searching from the end of the list and comparing the major, minor and
   * revision digits in turn. With no ruleset version the last entry is
   * returned; with no match an empty string.
   */
  private String getClosestVersion(String aRuleSetVersion, String[] aStringArray) {
    if (aStringArray == null)
      return "";

    int funcVerSize = aStringArray.length;
    // An empty or null version selects the last entry. An empty, non-null array would throw here
    // on index -1.
    if ((aRuleSetVersion == null) || (aRuleSetVersion.length() == 0)) {
      return aStringArray[funcVerSize - 1];
    }
    int ruleSetVerSize = aRuleSetVersion.length();
    boolean hasMinor = false, hasRev = false;
    // The version is assumed to be dotted two-digit fields, e.g. "01-12-03": major at offset 0,
    // minor at 3 and revision at 6. A length of at least 5 implies a minor part, and a length of
    // exactly 8 implies a revision.
    if (ruleSetVerSize >= 5)
      hasMinor = true;
    if (ruleSetVerSize == 8)
      hasRev = true;
    int compareVal = 1000; // Any value greater than 999
    // Entries are scanned from last to first. The first entry that is equal in all present fields,
    // or lower at the first field that differs, is returned, so the list is expected in ascending
    // order. For "01-12-03" against ["01-10-00","01-12-05"], 01-12-05 is higher in the revision
    // and is skipped, and 01-10-00 is returned.
    for (int i = funcVerSize - 1; i >= 0; i--) {
      compareVal = compareVersionDigits(aRuleSetVersion, aStringArray[i], 0); // Major
      if (compareVal == 0) {
        if (!hasMinor)
          return aStringArray[i];
        compareVal = compareVersionDigits(aRuleSetVersion, aStringArray[i], 3); // Minor
        if (compareVal == 0) {
          if (!hasRev)
            return aStringArray[i];
          compareVal = compareVersionDigits(aRuleSetVersion, aStringArray[i], 6); // Rev
          if (compareVal == 0) {
            return aStringArray[i];
          } else if (compareVal < 0) {
            continue;
          } else if (compareVal > 0) {
            return aStringArray[i];
          }
        } else if (compareVal < 0) {
          continue;
        } else if (compareVal > 0) {
          return aStringArray[i];
        }
      }
      // Reached when the major digits differ. A higher candidate is skipped and a lower one is
      // returned.
      if (compareVal < 0) {
        continue;
      } else if (compareVal > 0) {
        return aStringArray[i];
      }
    }
    return "";
  }

  /**
   * Given an assumed sequence of 01.12.03 version strings, get the closest
   * version from a list of triplets.
   * 
   * @param rulesetList from rule context
   * @param aTriplets The triplets to use
   * 
   * @return The <b>index</b> of the most appropriate version, or -1 if none is
   *         found.
   */
  @Override
  public int getClosestRulesetVersion(RulesetList rulesetList, LibraryMetadata.TripletMetadata[] aTriplets) {
    int closestDefinedVersion = -1;
    // Returns -1 for null or empty triplets, before the ruleset list is read.
    if ((aTriplets == null) || (aTriplets.length <= 0))
      return closestDefinedVersion;

    boolean haveExactlyOneTriplet = aTriplets.length == 1;
    RuleSetSpecification rssEntry;
    String rulesetVersion = null;
    boolean doDebug = oLog.isDebugEnabled();

    // Strip any branch or project suffix from the first triplet's ruleset
    String baseRuleset = aTriplets[0].getRuleset();
    if (baseRuleset.length() > 0) {
      // "_Branch_" is stripped in preference to "_PROJ"; only one of the two suffixes is removed.
      // For example, "App_Branch_x" becomes "App".
      int idx = baseRuleset.indexOf("_Branch_");
      if (idx < 0) {
        idx = baseRuleset.indexOf("_PROJ");
      }
      if (idx >= 0) {
        baseRuleset = baseRuleset.substring(0, idx);
      }
    }
    // Get the list of rulesets which will be used by the users
    RulesetList rslUserAvailable = rulesetList;

    boolean isPersonal = false;
    // Only the first ruleset in the list is checked for '@'. With exactly one triplet every
    // ruleset is searched anyway, so the check is skipped.
    if (!haveExactlyOneTriplet && (rslUserAvailable.size() > 0)) {
      // If it is personalised the very first ruleset will be the
      // personal ruleset.
      rssEntry = (RuleSetSpecification) rslUserAvailable.get(0);
      String rslRulesetName = rssEntry.getName();

      if (rslRulesetName.indexOf('@') >= 0) {
        isPersonal = true;
      }
    }

    if (doDebug) {
      oLog.debug("----- Start of new iterations ------ ");
    }

    // Only rulesets starting with the base ruleset name are searched, unless
    // there is exactly one triplet or the current entry is a personal ruleset.
search_library:
    for (int i = 0; i < rslUserAvailable.size(); i++) {
      rssEntry = rslUserAvailable.get(i);
      String rslRulesetName = rssEntry.getName();

      // A personal first entry lets its own name be compared even though it does not start with
      // the base name. The flag is cleared after the first entry that is examined.
      if (haveExactlyOneTriplet || rslRulesetName.startsWith(baseRuleset) || isPersonal) {
        for (int j = 0; j < aTriplets.length; j++) {
          LibraryMetadata.TripletMetadata rxassetTriplet = aTriplets[j];
          String candidate = rxassetTriplet.getRuleset();
          if (rslRulesetName.equals(candidate)) {
            rulesetVersion = rssEntry.getVersionString();
            // A name match whose version yields no triplet index does not stop the search. The
            // remaining triplets and later rulesets are still tried, and the first index found
            // wins.
            closestDefinedVersion = getClosestVersion(rulesetVersion, aTriplets, j);
            if (closestDefinedVersion >= 0) {
              break search_library;
            }
          }

        } // closes defined rule triple loop

        /*
         * The personal ruleset only applies to the first matching entry; after
         * it has been checked, the personal flag is cleared and the search
         * continues with the base ruleset name.
         */

        isPersonal = false;

      }
    }
    if (doDebug) {
      oLog.debug("----- End of new iterations ------  ");
      oLog.debug("Closest version    " + closestDefinedVersion);
    }

    return closestDefinedVersion;
  }

  /**
   * Given an assumed sequence of 01.12.03 version strings, get the closest
   * version from a list of triplets, using the rulesets of the current
   * authorization.
   * 
   * @param aTriplets The triplets to use
   * 
   * @return The <b>index</b> of the most appropriate version, or -1 if none is
   *         found.
   */
  @Override
  public int getClosestRulesetVersion(LibraryMetadata.TripletMetadata[] aTriplets) {
    // Get the list of rulesets which will be used by the users
    RulesetList rslUserAvailable = ((IAuthorization) this.getAuthorizationHandle()).getRuleSets();
    // Uses the current authorization's rulesets in place of a list supplied by the caller.
    return getClosestRulesetVersion(rslUserAvailable, aTriplets);
  }
	
	
	/**
	 * Masks requestor ids written to the log.
	 */
	
	/**
	 * Caller of this executable.
	 */
	
	
	/** 
	 * Storage for the name of the rule set in scope of which this executable 
	 * has been activated.
	 */
	
	

	/**
	 * Profiler object of this executable.
	 */

	
	/**
	 * Finds the entry of aTriples closest to aVersion among the entries that belong to the same
	 * ruleset as the entry at aStarting. A withdrawn entry hides the lower versions of its
	 * major version that match aVersion.
	 * 
	 * @param aVersion the requested version, may be null or empty
	 * @param aTriples the ruleset/version/availability entries
	 * @param aStarting the index of the first entry of the ruleset
	 * @return the index of the closest entry, -2 if aTriples is null, -3 if no entry matches
	 */
	private int getClosestVersion(String aVersion, LibraryMetadata.TripletMetadata[] aTriples, int aStarting) {
		// Callers can tell the outcomes apart: an index of 0 or more is a match, -2 means there
		// were no entries at all and -3 means no entry of the ruleset satisfies aVersion.
		if (aTriples == null) {
			return -2;
		}
		// last entry that belongs to the same ruleset as the starting entry
		int ending = aStarting;
		// This scan runs to the end of the array and does not stop at the first different ruleset,
		// so ending is the last index anywhere whose ruleset name equals the starting one.
		int tripleCount = aTriples.length;
		String rulesetName = aTriples[aStarting].getRuleset();
		for (int current = aStarting; current < tripleCount; current++) {
			if (aTriples[current].getRuleset().equals(rulesetName)) {
				ending = current;
			}
		}
		// With no requested version, the last entry of the ruleset is returned as is, even if it
		// is withdrawn.
		if (aVersion == null || aVersion.length() == 0) {
			return ending;
		}
		// The length decides which two-digit groups of aVersion are compared. A length of 5 or
		// more includes the minor group at offset 3, and a length of exactly 8 also includes the
		// revision group at offset 6. For example, "01" gives major only, "01-02" gives major and
		// minor, and "01-02-03" gives all three.
		int versionLength = aVersion.length();
		boolean hasMinor = false;
		boolean hasRev = false;
		if (versionLength >= 5) {
			hasMinor = true;
		}
		if (versionLength == 8) {
			hasRev = true;
		}
		int compareVal;
		boolean withdrawnShadow = false;
		// The walk runs from ending back down to aStarting, so entries are visited from the last
		// index to the first.
		for (int entry = ending; entry >= aStarting; entry--) {
			String version = aTriples[entry].getVersion();
			String availability = aTriples[entry].getAvailability();
			// The shadow set by a withdrawn entry lasts only within one major version. It is
			// cleared when the entry at the next index has a different major group, or when this
			// is the last array entry.
			if (majorVersionChange(aTriples, entry)) {
				withdrawnShadow = false;
			}
			// Once set, the shadow makes every later match within the same major version be
			// skipped, so versions below a withdrawn one are hidden.
			if (!withdrawnShadow && availability.equalsIgnoreCase("Withdrawn")
					&& versionBelongsToCurrentContext(aVersion, version, hasMinor, hasRev)) {
				withdrawnShadow = true;
			}
			// Only the first two characters are compared here. compareVal > 0 means aVersion's
			// major group is greater than this entry's.
			compareVal = compareVersionDigits(aVersion, version, 0);
			if (compareVal == 0) {
				if (withdrawnShadow) {
					continue;
				}
				if (!hasMinor) {
					return entry;
				}
				compareVal = compareVersionDigits(aVersion, version, 3);
				if (compareVal == 0) {
					if (!hasRev) {
						return entry;
					}
					compareVal = compareVersionDigits(aVersion, version, 6);
					if (compareVal == 0) {
						return entry;
					}
					// The revision of this entry is above the requested one, so the walk moves on
					// to an earlier index.
					if (compareVal < 0) {
						continue;
					}
					if (compareVal > 0) {
						return entry;
					}
				}
				// This check is reached with the result of the minor comparison, or of the
				// revision comparison when that was neither 0, below 0 nor above 0 (which cannot
				// happen). A minor group above the requested one moves on to the next entry, and
				// one below it returns this entry.
				if (compareVal < 0) {
					continue;
				}
				if (compareVal > 0) {
					return entry;
				}
			}
			// This entry's major group is below the requested one, so it is returned even if a
			// shadow is active.
			if (compareVal > 0) {
				withdrawnShadow = false;
				return entry;
			}
		}
		return -3;
	}
	
	/**
	 * This looks at the entry at index + 1 and compares only the major group. The last entry of
	 * the array always counts as a change.
	 */
	private boolean majorVersionChange(LibraryMetadata.TripletMetadata[] aTriples, int index) {
		if (index < aTriples.length - 1) {
			String currentVersion = aTriples[index].getVersion();
			index++;
			String prevVersion = aTriples[index].getVersion();
			if (compareVersionDigits(currentVersion, prevVersion, 0) == 0) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns true when version is equal to or below aVersion in each group the request specifies.
	 * For example, aVersion "01-05" with version "01-03" gives true, and with "01-07" it gives
	 * false.
	 */
	private boolean versionBelongsToCurrentContext(String aVersion, String version, boolean hasMinor, boolean hasRev) {
		int compareVal = compareVersionDigits(aVersion, version, 0);
		if (compareVal == 0) {
			if (!hasMinor) {
				return true;
			}
			compareVal = compareVersionDigits(aVersion, version, 3);
			if (compareVal == 0) {
				if (!hasRev) {
					return true;
				}
				compareVal = compareVersionDigits(aVersion, version, 6);
				if (compareVal == 0) {
					return true;
				}
				if (compareVal > 0) {
					return true;
				}
				if (compareVal < 0) {
					return false;
				}
			}
			if (compareVal > 0) {
				return true;
			}
			if (compareVal < 0) {
				return false;
			}
		}
		if (compareVal < 0) {
			return false;
		}
		if (compareVal > 0) {
			return true;
		}
		return true;
	}
	
	/**
	 * Compares the two-digit group starting at offset in both version strings.
	 */
	private int compareVersionDigits(String str1, String str2, int offset) {
		// Both strings must have at least offset + 2 characters, or charAt throws
		// StringIndexOutOfBoundsException. The result is a raw character difference, so only its
		// sign has meaning. For example, "05" against "03" gives 2.
		char c1 = str1.charAt(offset);
		char c2 = str2.charAt(offset);
		int result = c1 - c2;
		if (result == 0) {
			offset++;
			c1 = str1.charAt(offset);
			c2 = str2.charAt(offset);
			result = c1 - c2;
		}
		return result;
	}
	
	@Override
	public ClipboardPage getExpressionFUA(ClipboardPage aRule, boolean aRuntime) {
		return PREngineProvider.getGen().getExpressionFUA(this, aRule, null, aRuntime);
	}
	
	@Override
	public ClipboardPage getExpressionFUA(ClipboardPage aRule, String aAspect, boolean aRuntime) {
		return PREngineProvider.getGen().getExpressionFUA(this, aRule, aAspect, aRuntime);
	}	
	/**
	 * Returns the flattened application stack of the current context.
	 * @return the flattened app stack
	 * @throws DatabaseException 
	 * @throws InvalidConfigurationException 
	 */
	@Override
	public List<ClipboardPage> getFlattenedApplicationStack() throws DatabaseException, InvalidConfigurationException {
		return ((IAuthorization)mThread.getAuthorization()).getContext().getFlatennedAppStack(mThread);
	}
	
	/**
	 * Returns the flattened application stack for the given application.
	 * @param aAppName the name of the application.
	 * @param aAppVersion the version of the application.
	 * @return the flattened app stack list
	 * @throws DatabaseException 
	 * @throws InvalidConfigurationException 
	 */
	@Override
	public List<ClipboardPage> getFlattenedApplicationStack(String aAppName, String aAppVersion)
					throws DatabaseException, InvalidConfigurationException {
		return PREngineProvider.getSession().static_ContextUtils().getFlattenedApplicationStack(aAppName, aAppVersion, mThread);
	}
	
	/**
	 * Returns the flattened application stack for the given application page.
	 */
	@Override
	public List<ClipboardPage> getFlattenedApplicationStack(ClipboardPage appPage) throws DatabaseException, InvalidConfigurationException {
		return PREngineProvider.getSession().static_ContextUtils().getFlattenedApplicationStack(appPage, mThread);
	}

	
	/**
	 * Validate that a rule set spec is valid.  
	 * If it is invalid, add a message to the property and return false.
	 * If it is valid, normalize the rule set spec in the property and return true.
	 *  
	 * @param aRuleSetSpecProperty the rule set spec property to be validated
	 * @return true if the rule set spec is valid
	 * @throws DatabaseException 
	 */
	@Override
	public boolean validateRuleSetSpec(ClipboardProperty aRuleSetSpecProperty, RulesetContext aRuleSetContext) throws DatabaseException {
		try {
			// A syntactically invalid spec throws BadRulesetException here, which is caught below
			// and turned into a message on the property.
			RuleSetSpecification rs = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(aRuleSetSpecProperty.getStringValue());
			// Look for the ruleset
			StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
			StringMap dbNameKeys = smFactory.acquire();
			dbNameKeys.putString("pxObjClass", "Rule-RuleSet-Name");
			dbNameKeys.putString("pyRuleSetName", rs.getName());
			// When no RulesetContext is given, the lookup goes to the thread's database.
			ClipboardPage ruleSetName = aRuleSetContext == null?mThread.getDatabase().open(dbNameKeys, false):aRuleSetContext.open(dbNameKeys);
			// The map is returned to the thread-local factory right after the open, before any
			// early return.
			smFactory.release(dbNameKeys);
			if (ruleSetName == null) {
				aRuleSetSpecProperty.addMessage("Validate-UnknownRuleSetName\t" + rs.getName());
				return false;
			}

			// Create and populate the query page for the ruleset version
			ClipboardPage listPage = ClipboardPageFactory.acquire(getThread(), false);
			listPage.putString("pxObjClass", "Code-Pega-List");
			listPage.putString("pyObjClass", "Rule-RuleSet-Version");
			// One matching row is enough to prove the version exists, so the query asks for a
			// single record.
			listPage.putString("pyMaxRecords", "1");
			
			ClipboardPage listDefPage = listPage.getPage("pyListDef");
			listDefPage.putString("pxObjClass", "Rule-Obj-List");
			ClipboardPage outputPropertyPage = listDefPage.getProperty("pyLines").getPageValue(1);
			outputPropertyPage.putString("pyLinesFieldName", "pyRuleSetVersionID");
	
			ClipboardPage nameCondition = listPage.getProperty("pyCondition").getPageValue(1);
			nameCondition.putString("pyConditionFieldName", "pyRuleSetName");
			nameCondition.putString("pyConditionOperation", "=");
			nameCondition.putString("pyConditionValue1", rs.getName());
			
			ClipboardPage versionCondition = listPage.getProperty("pyCondition").getPageValue(2);
			String versionFilter = rs.getVersionString();
			// A negative revision means the spec has no revision part, so a prefix "like" match
			// accepts any revision. For example, "01-02" becomes the filter "01-02%".
			if(rs.getRevision()<0) {
				versionCondition.putString("pyConditionOperation", "like");
				versionFilter = StringUtils.concat(0, versionFilter, "%");
			} else {
				versionCondition.putString("pyConditionOperation", "=");
			}
			versionCondition.putString("pyConditionFieldName", "pyRuleSetVersionID");
			versionCondition.putString("pyConditionValue1", versionFilter);
			
			if (mThread.getDatabase().list(listPage, false) == 0) {
				aRuleSetSpecProperty.addMessage(StringUtils.concat(0, "Validate-UndefinedVersionInRuleSet\t", rs.getVersionString(), "\t", rs.getName()));
				return false;
			}

			// Return the corrected name
			StringBuilder sbFormattedName = StringBuilderFactory.acquire();
			// The name is taken from the stored ruleset record, not from the input. This
			// normalises the value to "Name:version".
			sbFormattedName.append(ruleSetName.getString("pyRuleSetName"));
			sbFormattedName.append(':');
			sbFormattedName.append(rs.getVersionString());
			aRuleSetSpecProperty.setValue(StringBuilderFactory.exchangeForString(sbFormattedName));
			return true;
		}
		catch (BadRulesetException ex) {
			aRuleSetSpecProperty.addMessage(ex.getMessage());
			return false;
		}
	}
	
	/**
	 * Get a reference for a rule set spec from the rule set specification cache.
	 * If the spec parameter is syntactically invalid, throw a BadRulesetException.
	 * 
	 * @param aSpec a link to specification.
	 * @return a reference to a syntactically valid rule set specification.
	 * @throws BadRulesetException if the spec is invalid.
	 */
	@Override
	public RuleSetSpecification getRuleSetSpec(String aSpec) throws BadRulesetException {
		return PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(aSpec);
	}
	
	/**
	 * Build a RuleSetList using the specified application page, omit personal and override rulesets.
	 * @param aApplication a page of an application
	 * @return A ClipboardProperty containing the application's ruleset list, minus
	 * 			  personal and override rulesets, or null on error.
	 */
	@Override
	public ClipboardProperty createRuleSetListFromApplication(ClipboardPage aApplication) {
		RulesetList rslRef = null;

		try {
			rslRef = PREngineProvider.getSession().static_ContextUtils().getRuleSetListForApplication(mThread, aApplication);
		}
		catch(InvalidConfigurationException icEx) {
			oLog.error("Unable to process Application definition for a specified clipboard page.", icEx);
			return null;
		}

		return removePersonalAndOverrideRuleSetsFromList(rslRef);
	}

	
	/** (Overload with String arguments)
	 * Build a RuleSetList using the specified application name and version, omit personal and 
	 * override rulesets.
	 * @param aAppName An application name without the version number.
	 * @param aAppVersion The application version.
	 * @return a ClipboardProperty containing the application's RuleSetList, minus
	 * 			  personal and override rulesets.  If there is an error, log it and return null.
	 */
	@Override
	public ClipboardProperty createRuleSetListFromApplication(String aAppName, String aAppVersion) {
		RulesetList rslRef = null;
		try {
			rslRef = PREngineProvider.getSession().static_ContextUtils().getRuleSetListForApplication(mThread, aAppName, aAppVersion, null, null);
		} catch (InvalidConfigurationException icEx) {
			oLog.error("Unable to process Application definition: " + aAppName + " " + aAppVersion, icEx);
			return null;
		}

		return removePersonalAndOverrideRuleSetsFromList(rslRef);
	}

	/**
	 * Build a RuleSetList using the specified RulesetList object, omitting the personal and override rulesets.
	 * @param aRslRef : RulesetList object
	 * @return a ClipboardProperty containing the remaining rulesets as "pxUserRuleSets" property, or null if aRslRef is null.
	 */
	private ClipboardProperty removePersonalAndOverrideRuleSetsFromList(RulesetList aRslRef) {
		if ( aRslRef == null ) {
			return null;
		}

		ClipboardProperty propResult = null;

		/* Create a fresh ruleset list, w/o personal or override rulesets */
		ArrayList<RuleSetSpecification> alRetVal = new ArrayList<RuleSetSpecification>();
		// The loop walks the unlocalized entries only, through getSpecialized, so localized
		// entries are not copied.
		for ( int i = 0; i < aRslRef.sizeUnlocalized(); i++ ) {
			RuleSetSpecification rssEntry = aRslRef.getSpecialized(i);
			if ( ! ( rssEntry.isPersonal() || rssEntry.isTypeOverride() ) ) {
				alRetVal.add(rssEntry);
			}
		}

		/* Convert the fresh ruleset list to a property */
		if ( alRetVal != null ) {
			// The property comes from a new Embed-SecuritySnapshot page. It is returned even when
			// every entry was filtered out, and in that case it is empty.
			propResult = mThread.createPage("Embed-SecuritySnapshot", null).getProperty("pxUserRuleSets");
			for ( int i = 0; i < alRetVal.size(); i++ ) {
				propResult.add(alRetVal.get(i).toString());
			}
		}

		return propResult;
	}
	
	
	
	/**
	 * Return the "family name" of the class represented by an instance page.
	 * @param aInstancePage an instance page belonging to a class in a particular inheritance tree.
	 * @return the family name of the instance's class.
	 */
	@Override
	public String getFamilyName(StringMap aInstancePage) {
		ClassDefinition classDef = mThread.getDatabase().getClassDef(aInstancePage.getString("pxObjClass"));
		return PREngineProvider.getData().getInstanceName().getFamilyName(classDef, aInstancePage);
	}

	/**
	 * Delegates to the code generator to objectify a library list.
	 * 
	 * @param aLibraryList
	 *          the library list
	 * @param aRuleSet :
	 *          the ruleset
	 * @param aLibraryName :
	 *          the library name
	 * @param aFunctionName :
	 *          the function name
	 * @param aParameterCount
	 *          the number of parameters of the function
	 * @return the objectified list
	 */
	@Override
	public List objectifyLibraryList(List aLibraryList, String aRuleSet, String aLibraryName, String aFunctionName, int aParameterCount) {
		return PREngineProvider.getGen().objectifyLibraryList(aLibraryList, aRuleSet, aLibraryName, aFunctionName, aParameterCount);
	}
	
	
	/**
	 * Converts the given declarative rule instance (expression or constraint).
	 * @param aInstancePage DeclarativeInstance page
	 * @param aOnlyIfNew passed on to the conversion utility
	 * @return list of new instances
	 * @throws DatabaseException 
	 */
	@Override
	public List convertDeclarativeRuleInstance(ClipboardPage  aInstancePage, boolean aOnlyIfNew)
			throws DatabaseException
	{
		// This list is replaced by the utility's result for expressions. It is used as is for
		// constraints, and is empty when no constraint instance was produced.
		List newInstanceList = new LinkedList();
		if (aInstancePage==null) {
			throw new InvalidParameterException("aInstancePage", "Executable", "convertDeclarativeRuleInstance", "cannot be null");

		}
		else {
			String className = aInstancePage.getClassName();
			DeclarativeConversionUtility dcu = PREngineProvider.getExec().ctorDeclarativeConversionUtility(this, false);
			
			if (className.equals("Rule-Declare-Expression")) {
				newInstanceList = dcu.convertExpressionInstance(aInstancePage, aOnlyIfNew);
			}
			else if (className.equals("Rule-Declare-Constraint")) {
				ClipboardPage newInstance = dcu.convertConstraintInstance(aInstancePage, aOnlyIfNew);
				if (newInstance!=null) {
					newInstanceList.add(newInstance);
				}
			}
			else {
				throw new InvalidParameterException("aInstancePage", "Executable", "convertDeclarativeRuleInstance", "unrecognized class: " + className);
			}
			
		}
		return newInstanceList;
	}

	/**
	 * Set a property value on the thread page
	 */
	@Override
	public void setThreadPropertyValue(String aProperty, String aMsg) {
		getThread().getThreadPage().getProperty(aProperty).setValue(aMsg);
	}

	/**
	 * Returns the unique Java method name of a function, as built by the code generator.
	 * @param aFuncName : The function name
	 * @param aMethodParams : the function parameters
	 * @return the unique function name
	 */
	@Override
	public String getUniqueFunctionName(String aFuncName, ClipboardProperty aMethodParams) {
		return PREngineProvider.getGen().getUniqueFunctionName(aFuncName, aMethodParams);
	}
	
	/**
	 * Similar to the getUniqueFunctionName method, this method returns the name of
	 * a function for display.
	 * 
	 * @param aFuncName
	 * @param aMethodParams
	 * @return the display name of the function
	 */
	@Override
	public String getDisplayFunctionName(String aFuncName, ClipboardProperty aMethodParams)
	{
		return PREngineProvider.getGen().getDisplayFunctionName(aFuncName, aMethodParams);
	}
	
	/**
	 * Prevent usage of request data arrived via previous HTTP request by
	 * generating a new transaction id for the frame.
	 * 
	 * @param aFrameName
	 *          The name of the HTML frame.
	 */
	@Override
	public final void preventStaleHTTPRequestProcessing(String aFrameName) {
		
		// The frame name is filtered before it is used as a transaction id key.
		aFrameName = StringUtils.crossScriptingFilter(aFrameName);

		mThread.generateTransactionId(aFrameName, true);		
	}
	
	/**
	 * Returns activity's rule set name.
	 * @return the activity rule's rule set name.
	 */
	@Override
	public String getActivityRuleSet() {
		return mActivityRuleSet;
	}
	
	/**
	 * Returns filtered form of property collection of the specified reference string.
	 * @param aReference the property reference
	 * @param aSourcePage the page onto which the reference is filtered
	 * @param aMode the filter mode
	 */
	@Override
	public ClipboardPropertyCollection propertyReferenceFilter(String aReference, ClipboardPage aSourcePage, char aMode) {
		return PropertyReferencePool.get(aReference, true).filter(aSourcePage, aMode);
	}
	
	/**
	 * Returns caller of this executable.
	 *  
	 *  @return the caller of this executable.
	 */
	@Override
	public IExecutable getCaller() {
		return mCaller;
	}

	/**
	 * Returns profiler object.
	 */
	@Override
	public ApplicationProfiler getProfiler() {
		return mProfiler;
	}
	
	/**
	 * Checks whether the If-None-Match header was sent by the browser
	 * @return true if the header was present
	 */
	@Override
	public boolean hasIfNoneMatch()
	{
		ClipboardProperty pIfNoneMatch = getIfPresent("pxRequestor.pxReqIfNoneMatch");
		return (pIfNoneMatch != null && pIfNoneMatch.size() > 0);
	}

	
	/**
	 * Sets the ETag and LastModified response headers. The ETag is the encoded ruleset list
	 * of the requestor followed by the given last modified date.
	 * 
	 * @param aLastModifiedDate
	 */
	@Override
	public void setCachingHeaders(long aLastModifiedDate) {
		IPRRequestor req = mThread.getRequestor();
		//convert aLastModifiedDate to string
		String sLastModifiedDate = java.lang.Long.toString(aLastModifiedDate);
		//create ETag from the ruleset list and aLastModifiedDate
		String etag = StringUtils.concat(0, req.getEncodedRuleSetList(),sLastModifiedDate);
		
		//gets the response header page from the requestor
		ClipboardPage responseHeaders = getProperty("pxRequestor.pyHTTPResponseHeaders").getPageValue();
		
		responseHeaders.putString("ETag", etag);
		// LastModified holds the raw number of milliseconds as a decimal string, not an HTTP date.
		responseHeaders.putString("LastModified", sLastModifiedDate);
	}
	
	/**
	 * Estimates the data size of the requestor.
	 *  
	 * @return an estimate for the size of the requestor data
	 */
	@Override
	public int estimateRequestorDataSize()
	{
		return mThread.getRequestor().estimateDataSize();
	}
	
	/**
	 * Same as setCachingHeaders(long aLastModifiedDate).
	 * @param aLastModifiedDate
	 */
	@Override
	public void setETag(long aLastModifiedDate)
	{
		setCachingHeaders(aLastModifiedDate);
	}
	
	/** 
	 * Set a redirect response attribute to redirect user to aLocation.
	 * @param aLocation  The new location
	 *                    If it is empty, or the same as the currently requested URL,
	 *                    only recalculate the HTTP Context instead of redirecting 
	 */
	@Override
	public void sendHTTPRedirect(String aLocation) {
		
		// An empty or null location means no redirect is written. The requestor only recalculates
		// its HTTP context.
		if( aLocation == null || aLocation.equals("")) {
			    mThread.getRequestor().setRecalculateHTTPContext(true);
		}
		else {
			ClipboardPage cpThread = mThread.getThreadPage();
			ClipboardPage cpRequestor = mThread.getRequestor().getRequestorPage();
			ClipboardPage cpResponseHeaders = cpRequestor.getPage("pyHTTPResponseHeaders");

			//When the context URI ends with '/', skip one more character of the request URI
			int nRootContextLengthFix = 0;
			String sReqContextURI = cpRequestor.getString("pxReqContextURI");
			if (sReqContextURI.endsWith("/")) {
				nRootContextLengthFix = 1;
			}
			// This rebuilds the current request URL from the context URI and the part of pxReqURI
			// after the context path. It throws if pxReqURI is shorter than the context path plus
			// the fix.
			String sURLBeginCheck = StringUtils.concat(0, sReqContextURI, cpThread.getString("pxReqURI").substring(cpRequestor.getString("pxReqContextPath").length()+nRootContextLengthFix));
			//If "Location" is the same as what we just requested...
	        if (sURLBeginCheck.equals(aLocation)) {
			    mThread.getRequestor().setRecalculateHTTPContext(true);
                if(WebTierConstants.oLogHTTP303.isInfoEnabled()) {
                    String msg =  "Executable.sendHTTPRedirect(): Setting mRecalculateHTTPContext flag to true. Requestor ID \""+mRequestorIdMasker.mask(mThread.getRequestor().getId())+"\"";
                    // At debug level a Throwable is logged along with the message so that the call
                    // stack is recorded.
                    if(WebTierConstants.oLogHTTP303.isDebugEnabled()) {
                    	WebTierConstants.oLogHTTP303.info(msg,new Throwable());
                    }
                    else {
                    	WebTierConstants.oLogHTTP303.info(msg);
                    }
                }
	        } else { 
		        aLocation = URLObfuscation.obfuscateDataAndLog(aLocation, (mThread.getRequestor()).getObfuscationKey(), ((IPRRequestor)getRequestor()).isSecureFeaturesForURLTamperingEnabled());
	
		        // Status 303 makes the browser follow Location with a GET.
		        cpResponseHeaders.putString(	"pxResultStatus", Integer.toString(303));
		        cpResponseHeaders.putString(	"Location", StringUtils.concat(0, sURLBeginCheck, "?", aLocation));
		        if (WebTierConstants.oLogHTTP303.isInfoEnabled()) {
		            String msg = "Executable.sendHTTPRedirect(): Redirecting to Location from application:->" + cpResponseHeaders.getString("Location") +". " + "Requestor ID \""+mRequestorIdMasker.mask(mThread.getRequestor().getId())+"\"";
		            if(WebTierConstants.oLogHTTP303.isDebugEnabled()) {
		            	WebTierConstants.oLogHTTP303.info(msg,new Throwable());
		            } else {
		            	WebTierConstants.oLogHTTP303.info(msg);
		            }
		        }
	        }
		}
	}
	
	/**
	 * Sets the HTTP response page status to SC_NOT_MODIFIED (304) 
	 * This value can be used to tell the caller that there is no modification detected on this resource.
	 * 
	 */
	@Override
	public void setNotModified() {
		ClipboardPage responseHeaders = getProperty("pxRequestor.pyHTTPResponseHeaders").getPageValue();
		responseHeaders.putString("pxResultStatus", "304");
	}
	
	/**
	 * Sets the HTTP response page status to SC_NOT_MODIFIED (304) or SC_OK (200) 
	 * This value can be used to tell the caller if there is modification detected on this resource or not.
	 * 
	 */
	@Override
	public void setNotModified(boolean aNotModified) {
		ClipboardPage responseHeaders = getProperty("pxRequestor.pyHTTPResponseHeaders").getPageValue();
		responseHeaders.putString("pxResultStatus", "" + (aNotModified?"304":"200"));
	}

	/**
	 * Resets the HTTP response page status to SC_OK (200) 
	 * 
	 */
	@Override
	public void resetNotModified() {
		ClipboardPage responseHeaders = getProperty("pxRequestor.pyHTTPResponseHeaders").getPageValue();
		responseHeaders.putString("pxResultStatus", "200");
	}

	/**
	 * Indicate whether or not the HTTP response page status is set to SC_NOT_MODIFIED (304).
	 * @see com.lanritec.belvarex.session.external.mgmt.IExecutable#setNotModified()
	 */
	@Override
	public boolean isNotModifiedSet() {
		ClipboardPage responseHeaders = getProperty("pxRequestor.pyHTTPResponseHeaders").getPageValue();
		String result = responseHeaders.getString("pxResultStatus");
		//if it isn't there, it is treated as not modified
		return (result == null || result.equals("304"));
	}
	
	/** 
	 * Returns the localized text for a message key using the message evaluator of the database's thread.
	 * 
	 * @param aKey Name of key
	 * @param aDb database
	 * @return Formatted message
	 */
	@Override
	public String formatMessage(String aKey, Database aDb) {
		// aDb must be an EngineDatabase, or the cast throws ClassCastException.
		return ((EngineDatabase)aDb).getThread().getMessageEvaluator().getLocalizedText(aKey, aDb);
	}
	
	
	@Override
	public final boolean isAutoChainAvoided() {
		return mIsAutoChainAvoided;
	}


	@Override
	public void setAutoChainAvoided(boolean isAutoChainingAvoided) {
		mIsAutoChainAvoided = isAutoChainingAvoided;
	}
	
	/**
	 * Sets the backward chaining flag.
	 * @param aIsBackwardChaining
	 */
	@Override
	public void setBackwardChaining(boolean aIsBackwardChaining) {
		mIsBackwardChaining = aIsBackwardChaining;
	}
	
	
	/**
	 * The field is static, so this setting applies to every Executable in the JVM and not just to
	 * this instance.
	 */
	public void setPreventmissingpropertyexceptionforbackwardchaining( boolean pThrowexceptionforbackwardchainingifPropertyisMissing)
	{
		gPreventmissingpropertyexceptionforbackwardchaining = pThrowexceptionforbackwardchainingifPropertyisMissing;
	}
	public boolean getPreventmissingpropertyexceptionforbackwardchaining()
	{
		return gPreventmissingpropertyexceptionforbackwardchaining;
	}










  /**
   * Extract a suffix from the candidate string when compared with the base ruleset name
   *
   * @param aBaseRuleSet base ruleset name
   * @param aCandidate candidate ruleset name
   * @return the part of the candidate name after the base name and an underscore, or an empty string
   */
  private String suffix(String aBaseRuleSet, String aCandidate) {

    if (aBaseRuleSet == null || aCandidate == null) {
      return "";
    }

    String sSuffixString = "";

    try {
      // Both names are normalized through the ruleset cache before comparing. rsSpec is a static
      // field that is never assigned in this class, so it must be set before this method runs.
      String sBaseName = rsSpec.getInstance(aBaseRuleSet).getName() + "_";
      String sCandidateName = rsSpec.getInstance(aCandidate).getName();
      // The base is matched with its trailing underscore. "App" therefore matches "App_fr" but not
      // "Apple_fr", and an exact match yields an empty suffix.
      if (sCandidateName.startsWith(sBaseName)) {
        sSuffixString = sCandidateName.substring(sBaseName.length());
      }
    } catch (BadRulesetException brEx) {
      oLog.debug("Unable to parse as a ruleset identifier", brEx);
    }
    return sSuffixString;
  }

  /**
   * Check that a string can interpreted as a locale specification
   *
   * @param locale string to be tested
   * @return true if valid locale string
   */
  private boolean validLocale(String locale) {

    boolean valid = false;
    try {
      // An empty string is never passed to the locale constructor and is reported as invalid.
      if (locale.length() > 0) {
        PREngineProvider.getExec().ctorBasicLocale(locale);
        valid = true;
      }
    } catch (InvalidLocaleException ilEx) {
      oLog.debug("Unable to parse locale string " + locale, ilEx);
      ProcessingStatus stepStatus = getStepStatus();
      if (stepStatus != null) {
            // The failed parse may have marked the step status. Backing out its worst entry keeps
            // a failed probe from surfacing as a step error.
            stepStatus.backoutWorst();
      }
    }
    return valid;
  }

  /**
   * @see com.lanritec.belvarex.session.external.mgmt.IExecutable#isLocalizedRuleSetName(String,
   *      String)
   */
  @Override
  public boolean isLocalizedRuleSetName(String aBaseRuleSet, String aCandidate) {
    if (aBaseRuleSet == null || aCandidate == null) {
      return false;
    }

    boolean isLocalized = false;
    String sLocaleString = "";
    RuleSetSpecificationCache spec = PREngineProvider.getExec().getRuleSetSpecificationCache();
    PRThread thread = ThreadContainer.get();
    try {
      String sBaseName = spec.getInstance(aBaseRuleSet).getName() + "_";
      String sCandidateName = spec.getInstance(aCandidate).getName();
      if (sCandidateName.startsWith(sBaseName)) {
        sLocaleString = sCandidateName.substring(sBaseName.length());
      }
      // An empty suffix, from no match or an exact base name, means not localized, with no locale
      // parse attempted.
      if (sLocaleString.length() > 0) {
        PREngineProvider.getExec().ctorBasicLocale(sLocaleString);
        isLocalized = true;
      }
    } catch (BadRulesetException brEx) {
      // Both failure paths back out the step status the same way, but only when a thread is bound
      // to the current context.
      if (thread != null) {
        thread.getStepStatus().backoutWorst();
      }
      oLog.debug("Unable to parse as a ruleset identifier", brEx);
    } catch (InvalidLocaleException ilEx) {
      if (thread != null) {
        thread.getStepStatus().backoutWorst();
      }
      oLog.debug("Unable to parse locale string " + sLocaleString, ilEx);
    }
    return isLocalized;
  }

  /**
   * Checks if a candidate ruleset name is a mobile ruleset, that is, whether its name ends with
   * "_mobile".
   *
   * @param aCandidate the candidate ruleset name to parse.
   * @return true if the candidate ruleset name ends with "_mobile".
   */
  private boolean isMobileRuleSetName(String aCandidate) {
    String sCandidateName = "";
    try {
      RuleSetSpecificationCache spec = PREngineProvider.getExec().getRuleSetSpecificationCache();
      sCandidateName = spec.getInstance(aCandidate).getName();
    } catch (BadRulesetException brEx) {
      // Ignore exception if name is not a valid ruleset name
      oLog.debug("Unable to parse as a ruleset identifier", brEx);

    }
    // If the name fails to parse, sCandidateName stays "" and the result is false.
    return sCandidateName.endsWith("_mobile");

  }

  @Override
  public boolean isSpecializedRuleSetName(String aBaseRuleSet, String aCandidate) {
    String suffix = suffix(aBaseRuleSet, aCandidate);
    // The suffix must be non-empty. A ruleset counts as specialized if its name ends in "_mobile"
    // or if the suffix parses as a locale. The mobile check comes first, so a mobile name never
    // reaches the locale parse or its status backout.
    return suffix.length() > 0 && (isMobileRuleSetName(aCandidate) || validLocale(suffix));
  }

  /**
   * Take the candidate ruleset name that is possibly a localized ruleset and try to guess back at
   * the 'real' ruleset name
   *
   * @param aCandidate candidate ruleset name
   */
  @Override
  public String guessUnlocalizedRuleSetName(String aCandidate) {
    if (aCandidate == null) {
      return null;
    }
    // The whole candidate must first parse as a ruleset identifier, otherwise null is returned
    // before any suffix is probed.
    try {
      PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(aCandidate);
    } catch (BadRulesetException brEx) {
      oLog.debug("Unable to parse as a ruleset identifier", brEx);
      return null;
    }
    // Scanning starts one past the end so the first lastIndexOf call begins at the final
    // character. Each pass then searches strictly left of the previous underscore, and the loop
    // ends when none remains.
    int nLastUnderscore = aCandidate.length() + 1;
    int nLastGoodMatch = -1;

    while (nLastUnderscore != -1) {
      nLastUnderscore = aCandidate.lastIndexOf('_', nLastUnderscore - 1);
      if (nLastUnderscore != -1) {
        String sCandidateLocale = aCandidate.substring(nLastUnderscore + 1);
        if (sCandidateLocale.length() > 0) {
          try {
            PREngineProvider.getExec().ctorBasicLocale(sCandidateLocale);
            // The leftmost underscore whose tail parses as a locale wins, because later matches
            // overwrite earlier ones. For "App_en_US", "US" and "en_US" are tried in turn, and the
            // result is "App" if "en_US" parses.
            nLastGoodMatch = nLastUnderscore;
          } catch (InvalidLocaleException ilEx) {
            if ( oLog.isDebugEnabled() ) {
              oLog.debug("No locale found in string: " + sCandidateLocale, ilEx);
            }
            // A failed locale parse may have recorded a step error. It is backed out so that
            // probing candidate suffixes leaves no error on the step, and unlike validLocale this
            // call does not check for a null status.
            getStepStatus().backoutWorst();
          }
        }
      }
    }
    // No underscore-separated tail parsed as a locale, so the name is not treated as localized.
    if (nLastGoodMatch == -1) {
      return null;
    }
    return aCandidate.substring(0, nLastGoodMatch);
  }

  /**
   * Returns the current status of all agents, formatted for output to a caller.
   */
  @Override
  public List getAgentStatusData() {
    List queueStatusList = new ArrayList();
    Map<String, IAgentsForRuleset> agentMap = PREngineProvider.getSession().static_Agent().getAgentMap();
    // With no agents, an empty list is returned without reading the timestamp. All rows share one
    // timestamp taken before the loop.
    if (agentMap.isEmpty()) {
      return queueStatusList;
    }
    String timeStamp = PREngineProvider.getExec().getDateTimeUtils().getCurrentTimeStamp();
    for (IAgentsForRuleset afrs : agentMap.values()) {
      IAgentQueue[] aqArray = afrs.getQueues();
      StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
      for (int idx = 0; idx < aqArray.length; idx++) {
        IAgentQueue aq = aqArray[idx];
        // Null slots in a queue array are skipped.
        if (aq != null) {
          StringMap statusData = smFactory.acquire();
          statusData.putString("timeStamp", timeStamp);
          statusData.putString("ruleSetName", aq.getRuleSetName());
          statusData.putString("queueDescription", aq.getQueueDescription());
          statusData.putString("queueNumber", aq.getQueueNumber());
          statusData.putString("queueClass", aq.getQueueClass());
          statusData.putString("activityClass", aq.getActivityClass());
          statusData.putString("activityName", aq.getActivityName());
          statusData.putString("isEnabled", String.valueOf(aq.isEnabled()));
          statusData.putString("rescheduleInterval", aq.getRescheduleInterval());
          statusData.putString("lastRunStart", PREngineProvider.getExec().getDateTimeUtils().formatDateTimeStamp(aq.getLastRunStart()));
          statusData.putString("lastRunFinish", PREngineProvider.getExec().getDateTimeUtils().formatDateTimeStamp(aq.getLastRunFinish()));
          String lastExceptionData = aq.getLastExceptionData();
          statusData.putString("lastExceptionData", (lastExceptionData != null ? lastExceptionData : ""));
          // The map is added to the result and then released back to the thread-local factory.
          // Callers hold a released map, so the release must stay after the add.
          queueStatusList.add(statusData);
          smFactory.release(statusData);
        }
      }
    }
    return queueStatusList;
  }

  /**
   * Return the text associated with the named message descriptor
   *
   * @param aMsgDescr message descriptor name
   * @return text of message descriptor
   */
  @Override
  public String getRuleMessage(String aMsgDescr) {
    return PREngineProvider.getSession().getRuleMessage(aMsgDescr, getDatabase());
  }
  /**
   * Return the text associated with the named message descriptor and class
   *
   * @param aMsgDescr message descriptor name
   * @param messageClass class of the message
   * @return text of message descriptor
   */
  @Override
  public String getRuleMessage(String aMsgDescr, String messageClass) {
    return PREngineProvider.getSession().getRuleMessage(aMsgDescr, getDatabase(), messageClass);
  }

  /**
   * Private class to hold per-execution runtime information related to the collection of stack
   * frame information in the case of a stack underflow, such as a stack trace of the caller that
   * popped the top frame.
   */
  private class StackFrameInformation {
    protected StackFrameInformation() {
    }
    /**
     * Captured once when the object is built. Changing the logger level later does not affect an
     * existing instance.
     */
    private boolean mCollectInfo = oLogStackFrame.isDebugEnabled();

    // This is the stack trace of the caller which is about to pop the top
    // frame from the stack. It is only recorded if the stack frame logger
    // is set to DEBUG level.
    private String mStackTrace;

    /**
     * Check to see if the stack has only one frame and record the caller if so. This allows us to record
     * the caller which is just about to pop the top frame.
     *
     * A stack trace is collected only if the stack frame logger is set to DEBUG.
     */
    public void recordCallerIfTop() {
      // A trace is recorded only when one frame remains, which is the point just before the pop
      // that would empty the stack.
      if (mCollectInfo && (mTopOfStack == mFirstFrame))
            {
        mStackTrace = StackTrace.getStackTrace();
      }
    }

    /**
     * Log information about who the caller was before the top stack frame was popped
     */
    public void handleUnderflow() {
      if (mCollectInfo) {
        // This reports the trace saved by the earlier recordCallerIfTop call, which is null if
        // none was recorded or clear() ran.
        oLog.fatal(mThread.getRequestor().getDiagID() + " - Stack underflow when popping top frame '"
            + mTopOfStack.getLabel() + "'.  Previous frame pop details:\n" + mStackTrace);
      }
    }

    /**
     * Clear any stored caller information.
     */
    public void clear() {
      mStackTrace = null;
    }
  }

  /**
   * @see com.lanritec.belvarex.session.external.mgmt.IExecutable#requestorContextManager(Map)
   */
  @Override
  public Map requestorContextManager(Map aInfo) {
    return ContextManager.requestorContextManager(aInfo);
  }
  
  /**
   * @see com.lanritec.belvarex.session.external.mgmt.IExecutable#handleQuiesceSystemPulse(String)
   */
  @Override
  public void handleQuiesceSystemPulse(String pulseParameters){
    getHighAvailabilityUtils().handleQuiesceSystemPulse(pulseParameters);
  }

  /**
   * @return the servlet stored on the requestor page, or the stream servlet instance if none is set.
   * @see com.lanritec.belvarex.session.external.mgmt.IExecutable#getHttpServlet()
   */
  @Override
  public Object getHttpServlet() {
    // A servlet set on the requestor page takes precedence over the shared stream servlet.
    Object oServlet = mThread.getRequestorPage().getObject(".pxHTTPServlet");
    if (oServlet == null) {
      oServlet = PREngineProvider.getGen().getStreamServletInstance();
    }
    return oServlet;
  }

  /**
   * @return an instance of non-interactive stream request.
   * @see com.lanritec.belvarex.session.external.mgmt.IExecutable#getHttpServletRequest()
   */
  @Override
  public Object getHttpServletRequest() {

    NonInteractiveStreamRequest request = PREngineProvider.getGen().acquireNonInteractiveStreamRequest();
    // The request comes from a pool. Callers should hand it back through returnHTTPServletRequest.
    request.initialize(this);
    return request;
  }

  /**
   * Releases a request obtained from {@link #getHttpServletRequest()}.
   */
  public void returnHTTPServletRequest(Object aRequest) {

    if (aRequest == null) {
      return;
    }
    // Objects not taken from the pool are ignored.
    if (aRequest instanceof NonInteractiveStreamRequest) {
      PREngineProvider.getGen().releaseNonInteractiveStreamRequest((NonInteractiveStreamRequest) aRequest);
    }
  }



  /**
   * @see com.lanritec.belvarex.session.external.mgmt.IExecutable#sendHTTPRedirect(String, String, String,
   * String[])
   */
  @Override
  public void sendHTTPRedirect(String aAccessGroup, String aThreadName, String aLocation,
      String[] aPageNamesToCopy) {
    // With neither an access group nor a thread name, the plain single-argument redirect is used
    // and no 303 header is written here.
    if ((aAccessGroup == null) && (aThreadName == null)) {
      sendHTTPRedirect(aLocation);
      return;
    }

    String sUseAccessGroup = aAccessGroup;
    String sUseThreadName = aThreadName;
    String sUseLocation = aLocation;

    // Null or empty values fall back to the current access group and thread name. A null location
    // becomes an empty string.
    if ((sUseAccessGroup == null) || (sUseAccessGroup.length() == 0)) {
      sUseAccessGroup = ((IAuthorization) mThread.getAuthorization()).getCurrentAccessGroup();
    }

    if ((sUseThreadName == null) || (sUseThreadName.length() == 0)) {
      sUseThreadName = mThread.getName();
    }

    if (sUseLocation == null) {
      sUseLocation = "";
    }

    ClipboardPage cpRequestor = mThread.getRequestor().getRequestorPage();
    final ClipboardPage cpResponseHeaders = cpRequestor.getPage("pyHTTPResponseHeaders");
    // The status is set to 303 See Other before any page copy, so it stays on the headers even if
    // a copy check throws below.
    cpResponseHeaders.putString("pxResultStatus", Integer.toString(HttpURLConnection.HTTP_SEE_OTHER));

    // Pages are copied only when the target thread differs from the current one.
    if ((aPageNamesToCopy != null) && (!sUseThreadName.equals(mThread.getName()))) {
      IPRRequestor requestorImpl = mThread.getRequestor();
      IPRThread prtiTarget = (IPRThread) requestorImpl.getOrCreateThread(sUseThreadName, false);

      // Currently if the target thread is not found it is an error.
      if (prtiTarget == null) {
            throw new IllegalArgumentException("Unable to create thread named \"" + sUseThreadName + "\"");
      }
      for (int idxPageCopy = 0; idxPageCopy < aPageNamesToCopy.length; idxPageCopy++) {
        String sPageToCopy = aPageNamesToCopy[idxPageCopy];
        if (sPageToCopy != null) {
          ClipboardPage cpToBeCopied = findPage(sPageToCopy);
          if (cpToBeCopied != null) {
            // A page found under another name must not be a reserved page.
            String sNameCheck = cpToBeCopied.getName();
            // Names that resolve to a different page, such as through an alias, are checked
            // against the reserved list using the resolved name.
            if (!sNameCheck.equals(sPageToCopy)) {
              if (PropertyReference.reservedPageName(sNameCheck)) {
                          throw new IllegalArgumentException(
                                      "You may not copy a reserved page across threads");
              }
            }
            // Only pages defined at the thread level may be copied.
            Set pageNames = mThread.getPageNames();
            // The resolved name must be one of the current thread's own page names. A null set
            // rejects every page.
            if (pageNames == null || !pageNames.contains(sNameCheck)) {
              throw new IllegalArgumentException(
                        "You may only copy pages defined at the Thread level");
            }

            // Put an independent copy of the page on the target thread.
            ClipboardPage cpCopy = cpToBeCopied.copy(false, true);
            // The copy is stored under the name the caller passed, not the resolved page name.
            prtiTarget.putPage(sPageToCopy, cpCopy);
          }
        } // if non-null page name
      } // end for copy pages
    } // if copying

    cpResponseHeaders.putString("Location", ((AuthorizationUtils)PREngineProvider.getSession().static_AuthorizationUtils()).calculateURL(mThread, sUseAccessGroup, sUseThreadName,
        URLObfuscation.obfuscateDataAndLog(sUseLocation, mThread.getRequestor().getObfuscationKey(), ((IPRRequestor)getRequestor()).isSecureFeaturesForURLTamperingEnabled())));
    
    if(WebTierConstants.oLogHTTP303.isInfoEnabled()){
      // A Throwable is attached only so that the log records the call stack of the redirect.
      WebTierConstants.oLogHTTP303.info("Redirecting to Location from Application:->"+cpResponseHeaders.getString("Location"),new Throwable());
    }

  }


  /**
   * @see com.lanritec.belvarex.session.external.mgmt.IExecutable#estimatePageDataSize(ClipboardPage)
   */
  @Override
  public int estimatePageDataSize(ClipboardPage page) {
    return ((ClipboardPageAPI) page).estimateDataSize();
  }

  /**
   * @see com.lanritec.belvarex.session.external.mgmt.IExecutable#estimateCacheDataSize()
   */
  @Override
  public int estimateCacheDataSize() {
    // No namespace is passed to the estimate.
    return PREngineProvider.getData().getCacheContainer().estimateDataSize(null)[0];
  }

  /**
   * @see com.lanritec.belvarex.session.external.mgmt.IExecutable#searchForString(StringMap)
   */
  @Override
  public List searchForString(StringMap aSearchParams) {
    return PREngineProvider.getSearch().searchForString(aSearchParams);
  }

  @Override
  public int profileAgent(String aOperation, Object aParameter) {
    // The operations go to the native profile agent: without its library "agentAvailable" returns
    // 0 and the four known operations return -1. Any other operation returns -7.
    if ("agentAvailable".equals(aOperation)) {
      return ProfileAgent.agentAvailable() ? 1 : 0;
    } else if ("initializeProfileAgent".equals(aOperation)) {
      return ProfileAgent.initializeProfileAgent(aParameter instanceof Map ? (Map) aParameter : null);
    } else if ("startProfiling".equals(aOperation)) {
      return ProfileAgent.startProfiling(aParameter instanceof String ? (String) aParameter : null);
    } else if ("stopProfiling".equals(aOperation)) {
      return ProfileAgent.stopProfiling(aParameter instanceof String ? (String) aParameter : null);
    } else if ("stopProfilingAll".equals(aOperation)) {
      return ProfileAgent.stopProfilingAll(aParameter instanceof String ? (String) aParameter : null);
    }
    return -7;
  }

  /**
   * @see IExecutable#acquireStringBuffer()
   */
  @Override
  public StringBuffer acquireStringBuffer() {
    return StringBufferFactory.acquire();
  }

  /**
   * @see IExecutable#acquireStringBuffer(int)
   */
  @Override
  public StringBuffer acquireStringBuffer(int aCapacity) {
    return StringBufferFactory.acquire(aCapacity);
  }

  /**
   * @see IExecutable#releaseStringBuffer(StringBuffer)
   */
  @Override
  public boolean releaseStringBuffer(StringBuffer aHandle) {
    return StringBufferFactory.release(aHandle);
  }

  @Override
  public String exchangeForString(StringBuffer aRef) {
    return StringBufferFactory.exchangeForString(aRef);
  }

  @Override
  public String exchangeForString(StringBuffer aRef, boolean aReport) {
    return StringBufferFactory.exchangeForString(aRef, aReport);
  }

  @Override
  public int getLookupListDBFetchesPALCount() {
    // The stat value is cast to PALCount, so the finder's entry must be a count stat.
    return ((PALCount) ((IPAL) getPAL()).getStatVal(PREngineProvider.getMon().getPALStatFinder().getLookupListDBFetches())).getCount();
  }

  @Override
  public void incLookupListDBFetchesPALCount() {
    ((PALCount) ((IPAL) getPAL()).getStatVal(PREngineProvider.getMon().getPALStatFinder().getLookupListDBFetches())).increment();
  }

  /**
   *
   * @see com.lanritec.belvarex.session.external.mgmt.IExecutable#setBackgroundTracerSession(com.lanritec.belvarex.monitor.external.tracer.TracerSession)
   */
  @Override
  public void setBackgroundTracerSession(TracerSession value) {
    mBackgroundTracer = value;
  }

  /**
   * @see com.lanritec.belvarex.session.external.mgmt.IExecutable#setTracerSession(com.lanritec.belvarex.monitor.external.tracer.TracerSession)
   */
  @Override
  public void setTracerSession(TracerSession aValue) {
    mTracer = aValue;
  }

  @Override
  public Assembler getCurrentFUAInstance() {
    return mFUAInstance;
  }

  /**
   * @see com.lanritec.platform.executionengine.runtime.Runtime#setCurrentFUAInstance(Assembler)
   */
  @Override
  public void setCurrentFUAInstance(Assembler aFUAInstance) {
    mFUAInstance = aFUAInstance;
  }

  @Override
  public ClipboardPage findPageWithException(String aPageReference) {
    // When gCreateMissingPages is false, lookups are told not to create missing pages, so an
    // absent page leads to the exception below.
    ClipboardPage searchPage = findPage(aPageReference, !gCreateMissingPages);
    if ( searchPage == null ) {
      throw new InvalidReferenceException(aPageReference, "Named page does not exist in the clipboard. Data Page loading is " + (mThread.getDisableDataPageLoading() ? "disabled" : "enabled"));
    }
    return searchPage;
  }

  @Override
  public ClipboardPage findPageWithException(String aPageReference, String aClassName) {
    ClipboardPage searchPage = findPage(aPageReference, !gCreateMissingPages);
    if ( searchPage == null ) {
      throw new InvalidReferenceException(aPageReference, "Named page does not exist in the clipboard. Data Page loading is " + (mThread.getDisableDataPageLoading() ? "disabled" : "enabled"));
    }
    // The pseudo-classes $ANY, $NONE and $CLASS, in any case, never stamp a class. Any other class
    // name is written only if pxObjClass is blank.
    if (aClassName != null && !aClassName.equalsIgnoreCase("$ANY") && !aClassName.equalsIgnoreCase("$NONE")){
        if (!aClassName.equalsIgnoreCase("$CLASS")){
            String pxObjClass = searchPage.getStringIfPresent("pxObjClass");
            if (StringUtils.isBlank(pxObjClass))
                searchPage.putString("pxObjClass",aClassName);
        }
    }
    return searchPage;
  }

  @Override
  public String convertStream(String aStream) {
        String stream = null;
        JSPStreamConverter converter =
                            PREngineProvider.getGen().createJSPStreamConverter();
        try {
            stream = converter.execute(aStream);
        } catch ( PRRuntimeException ex ) {
            this.getStepPage().addMessage(ex.getMessage(), ".pyJavaStream");
            stream = null;
        }
        return stream;
    }

  @Override
  public void noteLegacyAPIUse() {
       IPAL pHandle = (IPAL)getPAL();
       ((PALCount)pHandle.getStatVal(PREngineProvider.getMon().getPALStatFinder().getLegacyRuleAPIUsedCount())).increment();
  }

  @Override
  public void incrementParseRuleCount() {
       IPAL pHandle = (IPAL)getPAL();
       ((PALCount)pHandle.getStatVal(PREngineProvider.getMon().getPALStatFinder().getParseRuleCount())).increment();
   }

  @Override
  public void startParseRuleTimer() {
       IPAL pHandle = (IPAL)getPAL();
       ((PALDuration)pHandle.getStatVal(PREngineProvider.getMon().getPALStatFinder().getParseRuleTime())).startRecursiveTiming();
  }

  @Override
  public void stopParseRuleTimer() {
       IPAL pHandle = (IPAL)getPAL();
       ((PALDuration)pHandle.getStatVal(PREngineProvider.getMon().getPALStatFinder().getParseRuleTime())).stopTiming();
  }

  @Override
  public PRObjectWrapperFactory getJavaPageWrapperFactory() {
       return ((PRIntegrationConfigProvider) PREngineProvider.getIntegrationConfiguration()).getPRObjectWrapperFactory();
  }

    @Override
    public String getLocalizedText(String aRef) {
        PropertyReference.I ref = PropertyReferencePool.get(aRef);
        // An empty top-level page name means the reference is relative to the step page. A named
        // page that is not found causes a NullPointerException on the next line.
        ClipboardPage topLevelPage = (ref.getTopLevelPageName().equals("")) ? getStepPage() : (ClipboardPage) findPage(ref.getTopLevelPageName());
        String property = topLevelPage.getString(aRef);
        return getLocalizedTextForString(aRef, property);
    }

    @Override
    public String getLocalizedTextForString(String aRef, String aString) {
        // The overloads all end in the seven-argument form, with mode 0, no dependency info, no
        // assembler, no property name and no empty-for-localized flag unless given.
        return getLocalizedTextForString(aRef, aString, (byte) 0, null);
    }

    public String getLocalizedTextForString(String aRef, String aString, String propertyName) {
        return getLocalizedTextForString(aRef, aString, propertyName, (byte) 0, null, null, false);
    }
    @Override
    public String getLocalizedTextForString(String aRef, String aString, boolean aReturnEmptyForLocalisedString) {
        return getLocalizedTextForString(aRef, aString, null, (byte) 0, null, null, aReturnEmptyForLocalisedString);
    }

    @Override
    public String getLocalizedTextForString(String aRef, String aString, byte aMode) {
        return getLocalizedTextForString(aRef, aString, aMode, null);
    }
    @Override
    public String getLocalizedTextForString(String aRef, String aString, byte aMode, RuleDependencyInformation aDepInfo) {
        return getLocalizedTextForString(aRef, aString, aMode, aDepInfo,null);
    }
    @Override
    public String getLocalizedTextForString(String aRef, String aString, byte aMode, RuleDependencyInformation aDepInfo, Assembler aAssembler) {
        return getLocalizedTextForString(aRef, aString, null, aMode, aDepInfo,aAssembler, false);
    }


  // If specified, immediate caller of the Executable API; otherwise null


  // Indicates if an activity is processing its input parameters

  // When set, localized text lookups return the given string unchanged

  // When set, the next collection rule run records its trace info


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





  @Override
  public String validateSavableAutoPopulateProperty(String aPropName, String aClassName, ClipboardProperty pagesAndClasses)
  {
    // Any failure, checked or not, is logged and rethrown as PRRuntimeException carrying the
    // property name.
    try
    {
      return PREngineProvider.getExec().getAutoPopulateSaver().validateSavableAutoPopulateProperty(this, aPropName, aClassName, pagesAndClasses);
    }
    catch( Exception e )
    {
      String errMsg = "Failed to save auto populated property '" + aPropName + "' : " + e.getMessage();
      oLog.error(errMsg, e);
      throw new PRRuntimeException(errMsg, e);
    }
  }
  
  @Override
  public String validateSavableAutoPopulateProperty(String aPropName, String aClassName)
  {
    // A null pagesAndClasses is passed on to the auto-populate saver as is.
    return validateSavableAutoPopulateProperty(aPropName, aClassName, null);
  }

  @Override
  public IndexerAPI getIndexerAPI()
  {
    return PREngineProvider.getSearch().getRuleIndexer();
  }

  @Override
  public com.lanritec.belvarex.priv.search.nextgen.IndexerAPI getIndexerAPI(IndexType type)
  {
    return PRModulesProvider.get().getPegaSearch().getPegaIndexManager().getIndexer(type);
  }

  @Override
  public IndexDelegatorAPI getIndexer()
  {
    return PRModulesProvider.get().getPegaSearch().getPegaIndexManager().getIndexer();
  }

  @Override
  public IndexAdmin getIndexAdminAPI()
  {
    return PRModulesProvider.get().getPegaSearch().getPegaIndexAdmin();
  }

  @Override
  public BulkIndexUpdateAPI getBulkIndexerAPI(int batchSize)
  {
    return PRModulesProvider.get().getPegaSearch().getPegaSearchManager().getBulkIndexer(batchSize);
  }

  @Override
  public IndexHelperAPI getIndexHelperAPI()
  {
    return PRModulesProvider.get().getPegaSearch().getPegaSearchManager().getIndexHelper();
  }

  @Override
  public SearcherAPI getSearcherAPI() {
    return PRModulesProvider.get().getPegaSearch().getPegaSearchExecutor();
  }

  @Override
  public FilterValueReferenceResolverAPI getFilterValueReferenceResolverAPI() {
    return PRModulesProvider.get().getFilterValueReferenceResolverAPI();
  }

  @Override
  public ClusterAPI getFTSClusterAPI()
  {
    return PREngineProvider.getSearch().getClusterAdmin();
  }

  @Override
  public SettingsAPI getSettingsAPI()
  {
    return PREngineProvider.getSearch().getSettings();
  }

  @Override
  public void reinitializeFTS(NodeSettings settings)
  {
    PRModulesProvider.get().getPegaSearch().getPegaSearchManager().reinitializeFTS(settings);
  }

  @Override
  public void reinitializeFTS(Options options)
  {
    PRModulesProvider.get().getPegaSearch().getPegaSearchManager().reinitializeFTS(options);
  }

  @Override
  public void search(ClipboardPage stepPage)
  {
    PREngineProvider.getSearch().getSearcher().search(stepPage);
  }

  @Override
  public Object comparePages(ClipboardPage aPage1, ClipboardPage aPage2, java.util.Map aControl)
  {
    return ComparePagesAPI.comparePagesStub(aPage1, aPage2, aControl);
  }

  @Override
  public RuleMgmtUtils getRuleMgmtUtils()
  {
    return PREngineProvider.getDeploy().getRuleMgmtUtils();
  }

  @Override
  public RecordGenerationUtils getRecordGenerationUtils() {
    return PREngineProvider.getDeploy().getRecordGenerationUtils();
  }

  @Override
  public IPrepareApplicationManager getPrepareApplicationManager()
  {
    return PRModulesProvider.get().getNewApplicationManager().getPrepareApplicationManager();
  }

  @Override
  public IGenerateApplicationManager getGenerateApplicationManager()
  {
    return PRModulesProvider.get().getNewApplicationManager().getGenerateApplicationManager();
  }

  @Override
  public IBuildApplicationManager getBuildApplicationManager()
  {
    return PRModulesProvider.get().getNewApplicationManager().getBuildApplicationManager();
  }

  @Override
  public IRecordAPI getRecordAPIManager()
  {
    return PRModulesProvider.get().getRecordManager().getRecordAPIManager();
  }

  @Override
  public void setPropertyType(ClipboardPage propPage, String fieldSourceContext)
  {
    PRModulesProvider.get().getAppDataModelManager().setPropertyType(this, propPage, fieldSourceContext);
  }

  @Override
  public IAppDataModel getAppDataModel()
  {
    return PRModulesProvider.get().getAppDataModelManager().getAppDataModel();
  }

  @Override
  public String transformDataModelToJSON(ClipboardPage dataModel)
  {
    // A null override means the model is transformed without BI overrides.
    return PRModulesProvider.get().getAppDataModelManager().transformDataModelToJSON(dataModel, null);
  }

  @Override
  public String transformDataModelToJSON(ClipboardPage dataModel, BIAppModelOverride biAppModelOverrides)
  {
    return PRModulesProvider.get().getAppDataModelManager().transformDataModelToJSON(dataModel, biAppModelOverrides);
  }

  @Override
  public ClipboardPage publishBIDataModel()
  {
    // Same as publishing with overrides, but with null for no overrides.
    return publishBIDataModel(null);
  }

  @Override
  public IFieldsDataModelManager getFieldsModelManager()
  {
    return PRModulesProvider.get().getAppDataModelManager().getFieldsModelManager();
  }

  @Override
  public ClipboardPage publishBIDataModel(BIAppModelOverride biAppModelOverrides)
  {
    // The full application data model is read here, converted to JSON with the optional overrides,
    // and sent to BI in one call.
    PegaAPI aTools = (PegaAPI) getThread().getPublicAPI();
    ClipboardPage dataModelPage = getAppDataModel().getApplicationDataModel(aTools, "", "", true);
    IAppDataModelManager appDataModelManager = PRModulesProvider.get().getAppDataModelManager();
    String jsonData = appDataModelManager.transformDataModelToJSON(dataModelPage, biAppModelOverrides);
    PegaBIRestConnectAPI biRestConnector = PRModulesProvider.get().getPegaBIRestConnectAPI();
    ClipboardPage biResponse = biRestConnector.publish(jsonData);
    // The published model is saved only when the BI response code is exactly the string "200". For
    // any other code, the response page is returned and nothing is saved, so callers must inspect
    // it.
    if ("200".equals(biResponse.getString("pyHTTPResponseCode")))
    {
      //The JSON data has been published to BI
      //save the published data model page
      PREngineProvider.getData().saveBIPublishedDataModel(aTools, appDataModelManager.getPublishedDataModelPage());
    }
    return biResponse;
  }

  @Override
  public boolean establishSystemTrustWithBI()
  {
    return PREngineProvider.getData().establishSystemTrustWithBI(getThread());
  }

  @Override
  public ApplicationUtils getApplicationUtils()
  {
    return PREngineProvider.getDeploy().getApplicationUtils();
  }

  @Override
  public ValidationGridUtils getValidationGridUtils()
  {
    return PREngineProvider.getDeploy().getValidationGridUtils();
  }

  @Override
  public void handleLibraryChanges(java.util.Map aLibraryUpdates)
  {
    // A new library utility is created for this thread on each call.
    PREngineProvider.getGen().createLibraryUtility(mThread).handleLibraryChanges(aLibraryUpdates);
  }

  @Override
  public PegaRuleAssemblyUtils getRuleAssemblyUtils()
  {
    return PREngineProvider.getGen().getRuleAssemblyUtils();
  }

  public String getEntryHandle(String aReference)
  {
    return PropertyReferencePool.get(aReference, true).getEntryHandle();
  }

  @Override
  public String entryHandle2Reference(String aEntryHandle)
  {
    return PropertyReference.entryHandle2Reference(aEntryHandle);
  }

  @Override
  public boolean isTracebackDisplayEnabled()
  {
    // This reads a static flag, so the answer is the same for every Executable in the JVM.
    return this.isClientTracebackRenderingEnabled();
  }

  /**
   * Returns whether rendering of tracebacks for client requests is enabled. When true, pega-engine returns
   * tracebacks in HTTP responses to JSON requests from client processes. When false, tracebacks are not
   * returned and client processes will not be able to display traceback information.
   */
  public static boolean isClientTracebackRenderingEnabled()
  {
    return gReturnTracebacksToClients;
  }

  /**
   * Changing this affects all threads at once, because the flag is static and not per requestor.
   */
  public static void setClientTracebackRenderingEnabled(boolean isClientTracebackRenderingEnabled) {
    Executable.gReturnTracebacksToClients = isClientTracebackRenderingEnabled;
  }

  @Override
  public List getHTTPHeaderNames()
  {
    return mThread.getRequestor().getHTTPHeaderNames();
  }

  @Override
  public boolean executeDBAddIndexColumns(String aClassName, List aProperties, StringBuffer aSQL)
  {
    // The thread's database must be an EngineDatabase; any other implementation fails here with a
    // ClassCastException.
    return ((EngineDatabase) mThread.getDatabase()).executeDBAddIndexColumns(aClassName, aProperties, aSQL);
  }

  @Override
  public boolean executeDBAddIndex(String aClassName, String aIndexName, List aProperties, StringBuffer aSQL)
  {
    return ((EngineDatabase) mThread.getDatabase()).executeDBAddIndex(aClassName, aIndexName, aProperties, aSQL);
  }

  @Override
  public boolean executeExtract(String aClassName, String aPurpose, int aBatch, String aIsSchema, String aExtractId,
      String aCreateDate)
  {
    return ((EngineDatabase) mThread.getDatabase()).executeExtract(aClassName, aPurpose, aBatch, aIsSchema,
        aExtractId, aCreateDate);
  }

  @Override
  public boolean executeExtract(String aClassName, String aPurpose, int aBatch, String aIsSchema,
      String aIsManifestSchema, String aExtractId, String aCreateDate)
  {
    return ((EngineDatabase) mThread.getDatabase()).executeExtract(aClassName, aPurpose, aBatch, aIsSchema,
        aIsManifestSchema, aExtractId, aCreateDate);
  }

  @Override
  public void executeCommandLineExtract(String[] args, PRThread thread)
  {
    PREngineProvider.getData().executeCommandLineExtract(args, thread);
  }

  @Override
  public void clearExtractXSDCache(String pxInsHandle, PRThread thread)
  {
    PREngineProvider.getData().clearExtractXSDCache(pxInsHandle, thread);
  }

  /**
   * Runs the activity of a CEP event action. The first three action params hold the class name, the activity
   * name and the access group; any further params are passed to the activity as parameters.
   */
  @Override
  public void executeCEPEventAction(ClipboardPage actionPage)
  {
    // Nothing runs when the page has no .pyActionParams; a CEP action without params is silently
    // ignored.
    ClipboardProperty actionParams = actionPage.getIfPresent(".pyActionParams");
    if( actionParams != null )
    {
      // Clipboard page lists are 1-based, so values 1, 2 and 3 are the class name, activity name
      // and access group, in that fixed order.
      String className = actionParams.getPageValue(1).getString(".pyActionParamValue");
      String activityName = actionParams.getPageValue(2).getString(".pyActionParamValue");
      String accessGroup = actionParams.getPageValue(3).getString(".pyActionParamValue");
      StringMap map = new HashStringMap();
      map.putString("pxObjClass", "Rule-Obj-Activity");
      map.putString("pyClassName", className);
      map.putString("pyActivityName", activityName);
      ClipboardPage currentPage = findPage("pyWorkPage");
      ParameterPage paramPage = new ParameterPage();
      // Params after the first three become activity parameters. For a list of size 5, entries 4
      // and 5 are copied and the loop ends at i == size.
      if( actionParams.size() > 3 )
      {
        for( int i = 4; i <= actionParams.size(); i++ )
        {
          ClipboardPage actionParamPage = actionParams.getPageValue(i);
          String name = actionParamPage.getStringIfPresent(".pyActionParamName");
          // Entries with a missing or blank name are skipped so no parameter is keyed by an empty
          // string.
          if( name == null || "".equals(name.trim()) )
          {
            continue;
          }
          paramPage.putString(name, actionParamPage.getString(".pyActionParamValue"));
        }
      }
      // With a blank or missing access group, the activity runs directly on this executable under
      // the caller's current rulesets and roles.
      if( accessGroup != null && !"".equals(accessGroup.trim()) )
      {
        IAuthorization auth = (IAuthorization) getThread().getAuthorization();
        // The current ruleset list and roles are captured first so the finally block can restore
        // them, whether the activity succeeds or throws.
        List origRSL = auth.getRuleSets().toListOfStrings();
        List origRoleList = new ArrayList(auth.getRoles());
        StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
        StringMap keys = smFactory.acquire();
        keys.putString("pxObjClass", "Data-Admin-Operator-AccessGroup");
        keys.putString("pyAccessGroup", accessGroup);
        ClipboardPage agDef = null;
        IExecutable executable = null;
        try
        {
          // If the access group record is not found, agDef is null and the activity is not run at
          // all; the authorization is still restored in finally.
          agDef = getDatabase().open(keys, false);
          smFactory.release(keys);
          if( agDef != null )
          {
            ClipboardProperty roleListProp = agDef.getIfPresent(".pyUserRoles");
            List loadingRoleList = new ArrayList();
            if( roleListProp != null )
            {
              // roleListProp is a 1-based clipboard list, hence i + 1 while the loop counts from
              // 0.
              for( int i = 0; i < roleListProp.size(); i++ )
              {
                loadingRoleList.add(roleListProp.getStringValue(i + 1));
              }
              // The role list is only replaced when the access group defines roles; otherwise the
              // caller's roles stay in effect for the activity.
              auth.alterRoleList(4, loadingRoleList);
            }
            // The ruleset list is derived from the access group record, so the activity resolves
            // rules against that group's rulesets rather than the caller's.
            RulesetList RSLlistAsRSS = PREngineProvider.getSession().static_ContextUtils().getRuleSetListForAccessGroup(getThread(), agDef);
            if( RSLlistAsRSS != null )
            {
              List loadingRuleSetList = new ArrayList(RSLlistAsRSS.size());
              for( int i = 0; i < RSLlistAsRSS.size(); i++ )
              {
                loadingRuleSetList.add(RSLlistAsRSS.get(i).toString());
              }
              auth.alterRuleSetList(4, loadingRuleSetList, false);
            }
            // The activity runs on a separate executable instance from the thread. The finally
            // block pops it so the pushed frame does not outlive this call.
            executable = PREngineProvider.getSession().getExecutableInstance((IPRThread) getThread());
            executable.doActivity(map, currentPage, paramPage);
          }
        }
        catch( DatabaseException e )
        {
          // Checked failures are rethrown unchecked, with the access group name, because the
          // interface method declares no checked exceptions.
          throw new PRRuntimeException("Database exception while opening access group " + accessGroup, e);
        }
        catch( PRException e )
        {
          throw new PRRuntimeException("Exception while reading ruleset list from access group " + accessGroup, e);
        }
        finally
        {
          // executable is only non-null once the instance was obtained, so a failure while opening
          // the access group or reading its ruleset list does not pop a frame that was never
          // pushed.
          if( executable != null )
          {
            executable.pop();
          }
          // The saved lists are restored after the pop, undoing the access group switch for the
          // rest of the thread.
          auth.alterRuleSetList(4, origRSL);
          auth.alterRoleList(4, origRoleList);
          if( agDef != null )
          {
            // The opened access group page is removed so it does not stay on the clipboard after
            // the action.
            agDef.removeFromClipboard();
          }
        }
      }
      else
      {
        doActivity(map, currentPage, paramPage);
      }
    }
  }

  /**
   * Finds the current contents of an arbitrary scoped step context.
   */
  @Override
  public ClipboardPage getScopedStepContextIfPresent(String aContext)
  {
    ClipboardPage scopeStepContext = null;
    if( mScopedContexts != null )
    {
      // Each context name maps to a stack whose element 0 is the current entry. The result is null
      // when no contexts exist, the name is unknown, or its stack is empty.
      List<ClipboardPage> stack = mScopedContexts.get(aContext);
      if( stack != null && stack.size() > 0 )
      {
        scopeStepContext = stack.get(0);
      }
    }
    return scopeStepContext;
  }

  @Override
  public PDFUtils getPDFUtils() {
    return ((PRIntegrationEngineProvider) PREngineProvider.getIntegrationEngine()).ctorPDFUtils();
  }

  /**
   * Send a File to the client
   *
   * @param aFile - The file to be sent.
   * @param aDeleteFile - Set to true if the file is to be deleted after send.
   * @param aHttpHeaders - Http headers to pass to the client
   * @param aSendForDownload - Set to true if you need the file to be downloaded, false otherwise (file receivers).
   *
   * @return string null on files with no issues and string containg the errormessage on issues with file send.
   */
  @Override
  public String sendFile(PRFile aFile, boolean aDeleteFile, StringMap aHttpHeaders, boolean aSendForDownload)
  {
    // Failures are reported as a returned message, not an exception; null means the file was
    // queued for sending.
    if( null == aFile )
    {
      return "Invalid file. File reference cannot be null";
    }
    if( !aFile.exists() )
    {
      return "Invalid file. File " + aFile.getAbsolutePath() + " doesn't exist";
    }

    // Headers are written to the requestor's pyHTTPResponseHeaders page and the file path to the
    // thread page; the response is produced later from these values, not here.
    ClipboardPage objHeadersPage = mThread.getRequestorPage().getProperty("pyHTTPResponseHeaders").getPageValue();
    ClipboardPage cpThreadPage = mThread.getThreadPage();

    /* Send file with additional http headers , else if user wants to download send it as octet stream, else just send the file without headers */
    if( aHttpHeaders != null )
    {
      for( Iterator it = aHttpHeaders.entrySet().iterator(); it.hasNext(); )
      {
        Map.Entry header = (Map.Entry) it.next();
        // Each map entry is cast to String for key and value, so the map must hold only string
        // keys and values.
        objHeadersPage.putString((String) header.getKey(), (String) header.getValue());
      }
      cpThreadPage.putString("pyReturnFile", aFile.getAbsolutePath());
    }
    else if( aSendForDownload )
    {
      objHeadersPage.putString("contentType", "application/octet-stream");
      String contentDispositionHeader = null;
      try
      {
        // If the header cannot be built, the error is only logged and ContentDisposition is stored
        // as null; the download still proceeds.
        contentDispositionHeader = mContentDispositionHeaderBuilder.build(aFile.getName());
      }
      catch( SendFileProcessingException e )
      {
        oLog.error(e);
      }
      objHeadersPage.putString("ContentDisposition", contentDispositionHeader);
      objHeadersPage.putString("FileDownload", aFile.getAbsolutePath());
      // This marker on the thread page selects download handling instead of pyReturnFile.
      cpThreadPage.putString("pyXMLStream", "File Download");
    }
    else
    {
      cpThreadPage.putString("pyReturnFile", aFile.getAbsolutePath());
    }

    /* If delete is requested, add it to FileDownload_PostAction */
    if( aDeleteFile )
    {
      cpThreadPage.putString("FileDownload_PostAction", "delete");
    }

    return null;
  }
  

  private static final IHtmlParserUtility mHtmlParserUtils = new com.lanritec.belvarex.session.internal.htmlparser.JSoupParserUtility();
  
  private static final ContentDispositionHeaderBuilder mContentDispositionHeaderBuilder = new ContentDispositionHeaderBuilder();

  private static final IChannelInterface channelInterface = new ChannelInterface();

  private static final boolean useLocatePages =
    PREngineProvider.getExec().getSettings().getAsBoolean("Compatibility/useLocatePages", false);

  private static final ThreadSwitchHelper threadSwitchHelper = ThreadSwitchHelper.threadSwitchHelper;

  /**
   * A plain HashMap shared by every instance; it has no synchronization of its own.
   */
  private static final Map<String, Boolean>  RSMWarnedPrivileges = new HashMap<String, Boolean>();



  static {
    String fvLookupSetting =
      PREngineProvider.getExec()
      .getSettings()
      .getSetting("initialization/fieldValueLookupBehavior", "63");
    // Only the value "disabled" in any case turns lookups off; any other value, including the
    // default, leaves them on.
    gDisableFieldValueLookups = fvLookupSetting.equalsIgnoreCase("disabled");
    if (gDisableFieldValueLookups) {
      oLog.infoForced("*** FieldValue lookups disabled.");
    }

    gReturnTracebacksToClients =
      PREngineProvider.getExec().getSettings().getAsBoolean("initialization/displayexceptiontraceback", false);

    gPerfLabETagsEnabled =
      PREngineProvider.getExec().getSettings().getAsBoolean("http/engineanyetagvalid", false);
    if (gPerfLabETagsEnabled)
      oLog.warnForced("Testing Support Mode: Any ETag is valid - FOR PERFORMANCE TESTING ONLY!");

    boolean bUniqueTerminateActivityExceptions =
      PREngineProvider.getExec().getSettings().getAsBoolean("initialization/uniqueactivityterminateexceptions", false);

    // When unique exceptions are off, one shared instance is reused, and its stack trace does not
    // show where the failure actually happened, as its message says.
    if (bUniqueTerminateActivityExceptions)
      gTerminateActivitySingleton = null;
    else
      gTerminateActivitySingleton =
        new ActivityTerminateException("This is a singleton exception object and the stack trace below does NOT " +
            "reflect the actual point of failure. To see the actual trace, set " +
            "Initialization/UniqueActivityTerminateExceptions = true");

    gCreateMissingPages =
      PREngineProvider.getExec().getSettings().getAsBoolean("compatibility/createmissingpages", true);
    
    gLegacyAllowed = PREngineProvider.getExec().getSettings().getAsBoolean("initialization/allowlegacydefinitions", false);

    gUseAssemblyTimeWhenClass =
      PREngineProvider.getExec().getSettings().getAsBoolean("compatibility/useassemblytimewhen", true);
    
    boolean useDirectStreams =
      PREngineProvider.getExec().getSettings().getAsBoolean("initialization/httpstreamduringassembly", true);
      gStreamOutputDuringAssembly = useDirectStreams;


    // How about Lookup Lists?       
    glookuplistStatsEnabled = LookupListStats.isLookupListStatsEnabled();

    
    //Disable/Enable declarative/preventmissingpropertyexceptionforbackwardchaining if you would like to log an exception in event logs during a "property get" on a non-existing property
    gPreventmissingpropertyexceptionforbackwardchaining =
            PREngineProvider.getExec().getSettings().getAsBoolean("declarative/preventmissingpropertyexceptionforbackwardchaining", true);

    oLog.info( "Declarative Setting: backward chaining will " + (gPreventmissingpropertyexceptionforbackwardchaining ? "NOT" : "")  +
        " throw MissingPropertyException when property is blank or missing.");

    gAuditLoggingAllowed =
        PREngineProvider.getExec().getSettings().getAsBoolean("initialization/audit/allowed", false);
    // The whitelist is read only when audit logging is allowed. It is split on ";", so "A;B" gives
    // two entries, and it stays null when unset or empty.
    if(gAuditLoggingAllowed) {
      String auditWhitelist = PREngineProvider.getExec().getSettings().getSetting("initialization/audit/whitelist", null);
      if(auditWhitelist != null && auditWhitelist.length() > 0) {
        gAuditWhitelist = new ArrayList<String>();
        String[] rules = auditWhitelist.split(";");
        for (int i = 0; i < rules.length; i++) {
          gAuditWhitelist.add(rules[i]);
        }
      }
      else {
        gAuditWhitelist = null;
      }
    }
    else {
      gAuditWhitelist = null;
    }      

    rsSpec = PREngineProvider.getExec().getRuleSetSpecificationCache();    
  }

  private String                        mPresumedClassName  = null;

  /**
   *  Send a file
   */
  @Override
  public String sendFile(byte aFileData[], String aFileName, boolean aPersistFileToServiceExport, StringMap aHttpHeaders, boolean aSendForDownload)
  {
    String strOutputFileName = null;
    PRFile objFile=null;
    String dStrFileName=null;
    // dStrFileName holds the cross-OS decoded name; if building the PRFile throws, the name is
    // encoded first and used undecoded, so both later lookups see the same text.
    try{
      objFile = new PRFile(aFileName);
      dStrFileName = (String) StringUtils.decodeCrossOSString(objFile.getName());
    }catch(PRRuntimeException e){
      aFileName =  (String) StringUtils.encodeCrossOSString(aFileName);
      objFile = new PRFile(aFileName);
      dStrFileName = aFileName;
    }
    // The name of the object built from aFileName, and only the whole argument when that name is
    // empty; any backslash path left in it is cut below.
    String strFileName = objFile.getName();

    if(strFileName.length()==0)
    {
      strFileName = aFileName;
    }

    char oppositeSeparator = '\\';

    // Strips everything up to the last backslash, so "a\\b\\report.txt" becomes "report.txt"; a
    // name ending in a backslash becomes empty.
    if(strFileName.indexOf(oppositeSeparator)>-1){
      int lastIndex = strFileName.lastIndexOf(oppositeSeparator) + 1;
      strFileName = strFileName.substring(lastIndex);
    }

    ClipboardPage cpThreadPage = mThread.getThreadPage();

    if (aPersistFileToServiceExport)
    {
      if (StringUtils.isBlank(aFileName))
      {
        throw new IllegalArgumentException("FileName is null/blank");
      }

      // The first write uses the decoded name under the service export path; the catch below
      // retries with the undecoded, backslash-stripped name.
      strOutputFileName =  StringUtils.concat(0, PREngineProvider.getExec().getStaticContentConfig().getServiceExportPath(), dStrFileName);

      PRFile prDestinationFile = new PRFile(strOutputFileName);

      try
      {
        // Only a bare name may be joined to the export path: no slash, no backslash, not empty,
        // not "." or "..". Failing the check throws IOException so control falls into the same
        // retry as a write failure.
        if (!isPlainFileName(dStrFileName))
        {
          throw new IOException("Invalid file name for service export path");
        }
        // Create the Output File Stream
        PROutputStream fos = new PROutputStream(prDestinationFile);
        // Write the data to the output stream
        fos.write(aFileData);
        // close runs only after a write that did not throw; an exception from write leaves this
        // stream unclosed.
        fos.close();
      }
      catch (IOException e)
      {
        // retry with the undecoded file name in case of IOException
        try
        {
          strOutputFileName =  StringUtils.concat(0, PREngineProvider.getExec().getStaticContentConfig().getServiceExportPath(), strFileName);
          if (!isPlainFileName(strFileName))
          {
            throw new IOException("Invalid file name for service export path");
          }
          prDestinationFile = new PRFile(strOutputFileName);

          // Create the Output File Stream
          PROutputStream fos = new PROutputStream(prDestinationFile);
          // Write the data to the output stream
          fos.write(aFileData);
          fos.close();
        }
        catch (IOException newe)
        {
          oLog.error("error writing file to disk ", newe);
          return "Error. Can't save file : " + StringUtils.decodeCrossOSString(strOutputFileName);
        }
      }

      // Once written, the file is sent by path through the PRFile overload, so the bytes are not
      // also stored on the thread page.
      return sendFile(prDestinationFile, false, aHttpHeaders, aSendForDownload);
    }

    // From here on the bytes travel on the thread page and the response headers; null is returned
    // on every path below, meaning success.
    strOutputFileName = aFileName;
    cpThreadPage.putObject( "FileDownload_Bytes", aFileData );

    ClipboardPage objHeadersPage = mThread.getRequestorPage().getProperty("pyHTTPResponseHeaders").getPageValue();

    // Caller headers replace the default download headers completely: with headers present, no
    // contentType or ContentDisposition is set here.
    if (aHttpHeaders != null)
    {
      for (Iterator it = aHttpHeaders.entrySet().iterator(); it.hasNext(); )
      {
        Map.Entry entry = (Map.Entry) it.next();
        objHeadersPage.putString(((String) entry.getKey()),((String) entry.getValue()));
      }  // for

      cpThreadPage.putString("pyReturnFile", strOutputFileName);
    }
    else if (aSendForDownload)
    {
      objHeadersPage.putString( "contentType", "application/octet-stream" );
      // Revisit: Need an intelligent file suffix to get the most appropriate mime type
      // Should be able to break out the file type and use that to offer specific
      //  handling?
      String contentDispositionHeader = null;
      try
      {
        // The decoded name is tried first and the stripped name second; if both fail,
        // ContentDisposition is stored as null.
        contentDispositionHeader = mContentDispositionHeaderBuilder.build(dStrFileName);
      } catch (SendFileProcessingException e)
      {
        oLog.debug("Unable to encode file name, checking if unencoded filename exists for backwards compatibility.", e);
        try
        {
          contentDispositionHeader = mContentDispositionHeaderBuilder.build(strFileName);
        } catch (SendFileProcessingException ex)
        {
          oLog.error(ex);
        }
      }
      objHeadersPage.putString( "ContentDisposition", contentDispositionHeader);
      objHeadersPage.putString( "FileDownload", strOutputFileName);
      // This thread page value marks the response as a file download.
      cpThreadPage.putString("pyXMLStream", "File Download");
    }
    else
    {
      cpThreadPage.putString("pyReturnFile", strOutputFileName);
    }

    return null;
  }

  /**
   *  Sending a file from an InputStream
   */
  @Override
  public String sendFile(InputStream aFileInputStream, String aFileName, StringMap aHttpHeaders, boolean aSendForDownload)
  {
    // Unlike the byte-array overload, the name is used as given, with no decoding, stripping or
    // service export.
    String strOutputFileName = aFileName;
    ClipboardPage cpThreadPage = mThread.getThreadPage();

    cpThreadPage.putObject( "FileDownload_InputStream", aFileInputStream );

    ClipboardPage objHeadersPage = mThread.getRequestorPage().getProperty("pyHTTPResponseHeaders").getPageValue();
    if (aHttpHeaders != null)
    {
      for (Iterator it = aHttpHeaders.entrySet().iterator(); it.hasNext(); )
      {
        Map.Entry entry = (Map.Entry) it.next();
        objHeadersPage.putString(((String) entry.getKey()),((String) entry.getValue()));
      }  // for
    }
    else
    {
      objHeadersPage.putString( "contentType", "application/octet-stream" );
      // Revisit: Need an intelligent file suffix to get the most appropriate mime type
      // Should be able to break out the file type and use that to offer specific
      //  handling?
      String contentDispositionHeader = null;
      try
      {
        // The fallback call retries with the same name, so if the first build fails the second
        // fails the same way and ContentDisposition ends up null.
        contentDispositionHeader = mContentDispositionHeaderBuilder.build(strOutputFileName);
      } catch (SendFileProcessingException e)
      {
        oLog.debug("Unable to encode file name, checking if unencoded filename exists for backwards compatibility.", e);
        try
        {
          contentDispositionHeader = mContentDispositionHeaderBuilder.build(strOutputFileName);
        } catch (SendFileProcessingException ex)
        {
          oLog.error(ex);
        }
      }
      objHeadersPage.putString( "ContentDisposition", contentDispositionHeader);
    }

      // FileDownload is set in both branches, unlike the byte-array overload, which sets it only
      // in the download branch.
      objHeadersPage.putString( "FileDownload", aFileName);

      return null;
  }



  @Override
  public String sendFile( StringMap aInstanceKeys, String aFileSourceReference, boolean aIsBase64Encoded, String aFileNameReference, String aFileName,
  boolean aPersistFileToServiceExport, StringMap aHttpHeaders, boolean aSendForDownload  )
  {
    // Extract the page
    ClipboardPage objRefPage = null;
    try
    {
      // The record is opened by its keys; a missing record and a database error each yield an
      // error string, not an exception.
      objRefPage = getDatabase().open(aInstanceKeys, true);
      if (objRefPage == null)
        return "No such record.";
    }
    catch (DatabaseException dbEx)
    {
      oLog.error( "Error opening instance for file download: ", dbEx );
      return "Can't open record for file download.";
    }
    // An explicit aFileName takes precedence over the name stored on the record.
    if( aFileName == null )
      aFileName = objRefPage.getString( aFileNameReference );

    // Get the page property reference as file name
    ClipboardProperty cpStream = objRefPage.getIfPresent( aFileSourceReference );
    // Only a property that is present can supply data; the reference is filtered before going into
    // the message because it can come from the caller.
    if( cpStream == null )
      return "Invalid property reference for file data : \"" + StringUtils.crossScriptingFilter(aFileSourceReference) + "\"";

    // Write the file to the output stream
    String strFileData = objRefPage.getString( aFileSourceReference );
    byte[] buffer = getBytesToSend(strFileData, aIsBase64Encoded);

    return sendFile( buffer, aFileName, aPersistFileToServiceExport, aHttpHeaders,aSendForDownload );
  }

  /**
   *  Send a file using a reference property on a clipboard page
   *  @param aInstanceHandle            Instance handle
   *  @param aFileSourceReference       Reference that will be used to find the property that stores the file binary data
   *  @param aFileNameReference         Reference that will be used to find the property that stores the filename
   *  @param aPersistFileToServiceExport True if the file should be saved to the Server Export Path for later retrieval
   *  @param aHttpHeaders               Map of response headers that should be included in the response
   *  @param aFileName                  File name of the file being sent
   *  @return                           Error string
   */
  @Override
  public String sendFile(String aInstanceHandle, String aFileSourceReference, boolean aIsBase64Encoded, String aFileNameReference, String aFileName, boolean aPersistFileToServiceExport, StringMap aHttpHeaders, boolean aSendForDownload)
  {
    // Extract the page
    ClipboardPage objRefPage = null;
    try
    {
      objRefPage = getDatabase().open(aInstanceHandle, true);
      if (objRefPage == null)
        return "No such record: " + StringUtils.crossScriptingFilter(aInstanceHandle);
    }
    catch (DatabaseException dbEx)
    {
      oLog.error( "Error opening instance for file download: ", dbEx );
      return "Can't open record: " + StringUtils.crossScriptingFilter(aInstanceHandle);
    }

    // Get the page property reference as file name
    ClipboardProperty cpStream = objRefPage.getIfPresent( aFileSourceReference );
    if( aFileName == null )
      aFileName = objRefPage.getString( aFileNameReference );

    // Write the file to the output stream
    String strFileData = null;
    // Unlike the keys and page overloads, a missing data property here is not an error: an empty
    // file is sent and the problem is only logged at debug level.
    if( cpStream == null )
    {
      strFileData = "";
      if (oLog.isDebugEnabled())
      {
        oLog.debug("Invalid property reference for file data : \"" + aFileSourceReference + "\"");
      }
    }
    else
      strFileData = cpStream.getStringValue();

    byte[] buffer = getBytesToSend(strFileData, aIsBase64Encoded);

    return sendFile( buffer, aFileName, aPersistFileToServiceExport, aHttpHeaders,aSendForDownload );
  }

  /**
   * See {@link #sendFile(String, String, boolean, String, String, boolean, StringMap, boolean)}
   */
  @Override
  public String sendFile(ClipboardPage aInstancePage, String aFileSourceReference, boolean aIsBase64Encoded, String aFileNameReference, String aFileName, boolean aPersistFileToServiceExport, StringMap aHttpHeaders, boolean aSendForDownload)
  {
    // A null page is reported through the return string, consistent with the other overloads'
    // error strings.
    if (aInstancePage == null)
    {
      return "ClipboardPage aInstancePage cannot be null.";
    }

    // Get the page property reference as file name
    ClipboardProperty cpStream = aInstancePage.getIfPresent( aFileSourceReference );
    if( cpStream == null )
      return "Invalid property reference for file data : \"" + StringUtils.crossScriptingFilter(aFileSourceReference) + "\"";
    if( aFileName == null )
      aFileName = aInstancePage.getString( aFileNameReference );

    // Write the file to the output stream
    String strFileData = cpStream.getStringValue();

    byte[] buffer = getBytesToSend(strFileData, aIsBase64Encoded);

    return sendFile( buffer, aFileName, aPersistFileToServiceExport, aHttpHeaders,aSendForDownload );

  }

  /**
   * True only for a non-empty name with no path separators that is neither "." nor "..", so
   * joining it to a directory cannot leave that directory.
   */
  private static boolean isPlainFileName(String aName)
  {
    return aName != null && aName.length() > 0
        && aName.indexOf('/') < 0 && aName.indexOf('\\') < 0
        && !".".equals(aName) && !"..".equals(aName);
  }

  /**
   * Base64 input is decoded as is. Text is encoded with the pxProcess download encoding, UTF-8
   * when that is unset, and the platform default when the encoding is unknown.
   */
  private byte[] getBytesToSend(String aData, boolean aIsBase64Encoded){
    if( aIsBase64Encoded )
    {
      return Base64Util.decodeToByteArray( aData );
    }
    else
    {
      String useEncoding   = findPage("pxProcess").getString("pxTextDownloadEncoding");
      if(useEncoding==null || useEncoding.length()==0)
      {
        useEncoding = "UTF-8";
      }
      byte[] decodedBuffer = null;
      try{
        decodedBuffer = aData.getBytes(useEncoding);
      }catch(UnsupportedEncodingException e){
        decodedBuffer = aData.getBytes();
      }

      //Adds the BOM characters if we intend to use the UTF-8 encoding scheme
      if("utf-8".equalsIgnoreCase(useEncoding)){
        byte[] buffer = null;
        buffer = new byte[decodedBuffer.length + 3];
        buffer[0] = (byte)0xEF; //-17
        buffer[1] = (byte)0xBB; //-69
        buffer[2] = (byte)0xBF; //-65
        System.arraycopy(decodedBuffer, 0, buffer, 3, decodedBuffer.length);
        return buffer;
      }
      return decodedBuffer;
    }


  }

  @Override
  public String getWorkIDPrefix( String aClass )
  {
    // No thread means no authorization to ask, so the empty prefix is returned; a null prefix is
    // also turned into "".
    if ( mThread == null )
      return "";

    String strValue;
    strValue = ( (com.lanritec.belvarex.session.internal.authorization.Authorization) mThread.getAuthorization() ).getWorkIDPrefix( aClass );

    if ( strValue == null )
      return "";

    // Stored prefixes may be quoted; callers get the unquoted text.
    strValue = StringUtils.unquote( strValue );

    return strValue;
  }

  @Override
  public IPerfTimer createPerfTimer( boolean aStart )
  {
    return PREngineProvider.getMon().ctorPerfTimer( aStart );
  }

  public ClipboardPropertyCollection propertyReferenceFilter(String aReference, ClipboardPage aSourcePage)
  {
    return PropertyReferencePool.get(aReference, true).filter(aSourcePage);
  }

  /**
   * Thunks are no longer supported; always throws.
   */
  @Override
  public Thunk getThunk() {
    // Any caller reaching this gets an exception; there is no fallback.
    throw new IllegalStateException("Thunks are no longer supported");
  }

  @Override
  public String getPresumedClassName() {
    return mPresumedClassName;
  }

  @Override
  public void setPresumedClassName(String aClassName) {
    mPresumedClassName = aClassName;
  }

  @Override
  public ProcessEngineUtils getProcessEngineUtils()
  {
    return PREngineProvider.getProcess().getUtils();
  }

  @Override
  public String getNodeURL()
  {
    String nodeSOAPURL = ( (PRNodeImpl)mThread.getRequestor().getNode() ).getNodeUrl();

    String prpcURL = null;

    // Replace the SOAP servlet path of the node URL with the main servlet path
    int pos = nodeSOAPURL.lastIndexOf("/PRSOAPServlet");
    if (pos > -1)
    {
      prpcURL = StringUtils.concat (0, nodeSOAPURL.substring(0, pos), "/PRServlet");
    }

    return prpcURL;
  }

  @Override
  public void verifyCorrectnessOfAssemblyCache()
  {
    PREngineProvider.getGen().getCorrectnessChecker().verifyCorrectnessOfAssemblyCache(mThread);
  }

  @Override
  public void purgeFUADatabaseCache()
  {
    PREngineProvider.getGen().getAssemblyCache().purgeDatabaseCache(mThread);  
  }

  @Override
  public void persistCacheObjectsWithCompletionSignal (String aCacheType, CountDownLatch signal)
  {
    // Auto chaining and the inference engine are off while caches are saved, so writes here do not
    // set off declarative rules; the finally block restores the thread's earlier settings even if
    // saving throws.
    IPRThread thread = (IPRThread)ThreadContainer.get();
    boolean prevAuto = thread.getDisableAutoChaining();
    boolean prevInf = thread.getInferenceEngineEnabled();
    thread.setDisableAutoChaining(true);
    thread.setInferenceEngineEnabled(false);
    try
    {
      // Only "CompiledClassCache" does any saving; other cache types just signal.
      if ("CompiledClassCache".equals(aCacheType))
      {
        ((IPRNode)PREngineProvider.getSession().getNodeContainer()).getCompilerPool().saveCompilationResults(false);
      }
      // The latch is counted down only when saving returns normally; if it throws, a thread
      // waiting on the signal is never released.
      if (signal != null)
      {
        signal.countDown();
      }
    }
    finally
    {
      thread.setDisableAutoChaining(prevAuto);
      thread.setInferenceEngineEnabled(prevInf);
    }
  }

  @Override
  public void persistCacheObjects (@SuppressWarnings("rawtypes") Set aObjectsToSave, String aCacheType)
  {
    IPRThread thread = (IPRThread)ThreadContainer.get();
    boolean prevAuto = thread.getDisableAutoChaining();
    boolean prevInf = thread.getInferenceEngineEnabled();
    thread.setDisableAutoChaining(true);
    thread.setInferenceEngineEnabled(false);
    try
    {
      // The set size is read for logging only when info is enabled; the saves themselves call size
      // only through the cache methods.
      if (oLogGRP10688.isInfoEnabled())
      {
        oLogGRP10688.info("starting saving cache objects in background. Type: "+ aCacheType + ", Count: "+ aObjectsToSave.size() );
      }
      // Only "FUACache" and "ConclusionCache" are handled; any other type is silently ignored
      // apart from the log lines.
      if ("FUACache".equals(aCacheType) )
      {
        PREngineProvider.getGen().getAssemblyCache().saveDatabaseCandidates(aObjectsToSave);
      }
      else if ("ConclusionCache".equals(aCacheType) )
      {
        PREngineProvider.getExec().getConclusionCache().saveConclusions(aObjectsToSave);
      }      
      if (oLogGRP10688.isInfoEnabled())
      {
        oLogGRP10688.info("finished saving cache objects in background. Type: "+ aCacheType + ", Count: "+ aObjectsToSave.size() );
      }
    }
    finally
    {
      thread.setDisableAutoChaining(prevAuto);
      thread.setInferenceEngineEnabled(prevInf);
    }
  }
  
  @Override
  public void persistCacheObjectsNow ()
  {
    // Fixed type, used only in the log messages; this path always saves the conclusion cache.
    String aCacheType = "ConclusionCache";
    IPRThread thread = (IPRThread)ThreadContainer.get();
    boolean prevAuto = thread.getDisableAutoChaining();
    boolean prevInf = thread.getInferenceEngineEnabled();
    thread.setDisableAutoChaining(true);
    thread.setInferenceEngineEnabled(false);
    try
    {
      if (oLogGRP10688.isInfoEnabled())
      {
        oLogGRP10688.info("starting saving conclusion cache objects via agent. Type: "+ aCacheType  );
      }
      PREngineProvider.getExec().getConclusionCache().saveConclusionsNow();
      if (oLogGRP10688.isInfoEnabled())
      {
        oLogGRP10688.info("finished saving cache objects in background. Type: "+ aCacheType );
      }
    }
    finally
    {
      thread.setDisableAutoChaining(prevAuto);
      thread.setInferenceEngineEnabled(prevInf);
    }
  }

  // Lookuplist stats are on or off for the JVM.


  // Clipboard pages listed by context

  @Override
  public void logCall(Map params)
  {
    ollcStats.logCall(params);
  }

  /*
   * @return true if lookup list statistics are enabled.
   */
  @Override
  public boolean isLookuplistStatsEnabled()
  {
    return glookuplistStatsEnabled;
  }

  @Override
  public String convertLegacyAssemblerName(String aFullyQualifiedClassName)
  {
    return PREngineProvider.getGen().convertLegacyAssemblerName(aFullyQualifiedClassName);
  }

  @Override
  public Class getAssemblerClass(String aFullyQualifiedClassName)
  {
    return PREngineProvider.getGen().getAssemblerClass(aFullyQualifiedClassName);
  }

  @Override
  public UpdateManagerAPI getUpdateManagerAPI()
  {
    return PREngineProvider.getUpdateManager().getUpdateManagerAPI();
  }

  @Override
  public IColPopulation getColumnPopulationAPI()
  {
    return PREngineProvider.getData().getColumnPopulator();
  }

  @Override
  public IDatabaseValidationUtils getDatabaseValidationUtils()
  {
    return PREngineProvider.getData().getDatabaseValidationUtils();
  }

  @Override
  public CEPEventInfoConclusion getCEPEventInfo(String aKey)
  {
    return PREngineProvider.getExec().getConclusionCache().getCEPEventInfo(aKey);
  }

  /**
   * Sets the thread of any subsequent access to the data base and also sets the appropriate thread identifier in the
   * clipboard cache.
   *
   * @param aLocation is a list of parameters separated with ampersands
   * @throws PRRuntimeException
   */
  @Override
  public void setResponseThread(String aNewThread, String aLocation, String[] aPageNamesToCopy)
  {
    IPRThread nThread = null;
    boolean sameThread = false;

    // A null or empty name means the calling thread itself, which also turns off page copying
    // further down.
    if (aNewThread == null || aNewThread.length() == 0)
    {
      aNewThread = mThread.getName();
    }

    if (aNewThread.equals(mThread.getName()))
    {
      sameThread = true;
    }

    // The second argument asks for the thread to be created when it does not yet exist, so a null
    // result means creation failed.
    nThread = (IPRThread) mThread.getRequestor().getOrCreateThread(aNewThread, true);

    // proceed only when the thread has been successfully created
    if (nThread == null)
    {
      throw new PRRuntimeException("Unable to create thread named \"" + aNewThread + "\"");
    }

    // Multi-Threading - acquire lock on thread
    if (nThread.getRequestor().isMultiThreadRequestor())
    {
      // The lock is taken only for multi-threaded requestors; the two long values are passed as
      // given and govern how long the caller waits for the thread.
      PREngineProvider.getSession().acquireLockOnThread(mThread.getRequestor(), nThread, 160L,
              160000L, true);
      if (MultiThreadHelper.mtLog.isInfoEnabled())
      {
        MultiThreadHelper.mtLog.info("Acquired lock on PRThread, " + nThread.getName()
                + " in Executable.setResponseThread() method");
      }
    }

    // Processing the query information
    Map queryMap = StringUtils.parseQueryString(aLocation);
    // The requestor's response thread is switched before the access group is aligned, so the
    // access group switch below acts on a thread the requestor already answers from.
    mThread.getRequestor().setResponseThread(aNewThread, queryMap);

    // Make sure the new or existing thread has its access group set to the same one the current (i.e. calling)
    // thread is using.
    boolean switchSuccess = switchAccessGroupOfThread(nThread);
    if (!switchSuccess) {
      if (oLog.isWarnEnabled()) {
        oLog.warn("Unable to switch access group of thread : " + aNewThread);
      }
    }

    // If we have page names to copy, then copy them to the new thread using
    // copyPageToAnotherThread
    if (aPageNamesToCopy == null)
    {
      return;
    }
    else if (sameThread)
    {
      return;
    }
    else
    {
      for (int pageIdx = 0; pageIdx < aPageNamesToCopy.length; pageIdx++)
      {
        String pageName = aPageNamesToCopy[pageIdx];
        if (pageName != null)
        {
          // Names that find no page are skipped silently, as are null entries in the array, so a
          // partial list copies what exists.
          ClipboardPage cpToBeCopied = findPage(pageName);
          if (cpToBeCopied != null)
          {
            // prevent copying reserved pages
            String sNameCheck = cpToBeCopied.getName();
            // A name that resolves to a page of a different, reserved name is refused; asking for
            // a reserved page by its own name is still allowed through.
            if (!sNameCheck.equals(pageName) && PropertyReference.reservedPageName(sNameCheck))
            {
              throw new IllegalArgumentException("You may not copy a reserved page across threads");
            }

            mThread.copyPageToAnotherThread(pageName, nThread);
          }
        }
      }
    }
  }

  @Override
  public INoDBAUtils getNODBAUtils()
  {
    return PREngineProvider.getData().getNoDBAUtils();
  }

  @Override
  public boolean areLibraryFunctionsInOwnClasses()
  {
    return PREngineProvider.getGen().createLibraryUtility(mThread).areFunctionsInOwnClasses();
  }

  @Override
  public Object invokeLibraryRuntime(Object aArg1, Object aArg2, Object aArg3)
  {
    return PREngineProvider.getGen().getLibraryRuntime().invokeLibraryRuntime(aArg1, aArg2, aArg3);
  }

  @Override
  public Object invokeLibraryRuntimeMethod(LibrarySupport.LibraryRuntimeMethod libraryRuntimeMethod, Object... aArgs)
  {
    return PREngineProvider.getGen().getLibraryRuntime().invokeLibraryRuntimeMethod(libraryRuntimeMethod, aArgs);
  }

  @Override
  public PegaTranslatorUtils getTranslatorUtils()
  {
    return PREngineProvider.getGen().getTranslatorUtils();
  }

  @Override
  public ClipboardPage popStackFrameAndReturnStepPage(PRStackFrame aFrame)
  {
    if (aFrame != null)
    {
    	// A null frame skips the pop and still returns the current step page.
    	popStackFrame(aFrame, false);
    }
    return getStepPage();
  }

  @Override
  public boolean pushScopedStepContext(String aContext, String aReference, ClipboardPage aPage)
  {
    if (aPage == null)
    {
      throw new InvalidReferenceException(aReference, "FUAInstance-NullMyStepPage");
    }

    if (mScopedContexts == null)
    {
      mScopedContexts = new HashMap();
    }
    List stack = mScopedContexts.get(aContext);
    if (stack == null)
    {
      mScopedContexts.put(aContext, stack = new LinkedList());
    }

    // New pages go to the head of the list, so index 0 is always the most recently pushed page for
    // that context.
    stack.add(0, aPage);
    return true;
  }

  @Override
  public void popScopedStepContext(String aContext)
  {
    if (mScopedContexts == null)
    {
      throw new IllegalStateException("Attemtped to pop a scoped context from an empty context frame");
    }

    List<ClipboardPage> stack = mScopedContexts.get(aContext);
    if (stack == null)
    {
      throw new IllegalStateException("Attemtped to pop a scoped context from an empty context frame");
    }
    // Removes the newest page; an existing but already emptied stack makes this throw
    // IndexOutOfBoundsException rather than the IllegalStateException above.
    stack.remove(0);
  }

  @Override
  public ClipboardPage getScopedStepContext(String aContext)
  {
    ClipboardPage scopeStepContext = getScopedStepContextIfPresent(aContext);
    // Falls back to the primary page when nothing is scoped under the given context.
    return scopeStepContext == null ? getPrimaryPage() : scopeStepContext;
  }

  @Override
  public final String getUniqueThreadName()
  {
    String threadName = mThread.getRequestor().getUniqueThreadName();

    return threadName;
  }

  @Override
  public PegaCompareTools getCompareTools()
  {
    return PREngineProvider.getData().getCompareTools();
  }

  @Override
  public ISchemaChangesAPI getCustomerChanges()
  {
    return PREngineProvider.getData().getCustomerSchemaChanges();
  }

  @Override
  public IChangeLog getMetaDataLogger()
  {
    return PREngineProvider.getData().getMetaDataLogger();
  }

  @Override
  public ISchemaChangesAPI getShippedSchemaChanges()
  {
    return PREngineProvider.getData().getShippedSchemaChanges();
  }

  @Override
  public IUpgradeApplicationSchema getUpgradeApplicationSchemaImpl()
  {
    return PREngineProvider.getData().getUpgradeApplicationSchemaImpl();
  }

  @Override
  public IChangeLog getMetaDataLogger(String aDbName)
  {
    return PREngineProvider.getData().getMetaDataLogger(aDbName);
  }

  @Override
  public boolean getLoadOnlyDeclarePageSetting()
  {
    return PREngineProvider.getExec().getSettings().getAsBoolean("initialization/declarePages/enableLoadOnlyPages", false);
  }

  @Override
  public IReportStatistics getReportStats()
  {
    return PREngineProvider.getData().getReportStatistics();
  }

  @Override
  public void startApplicationAssembler(String appName, String appVersion, String accessGroup)
  {
    PREngineProvider.getGen().startAppAssember(appName, appVersion, accessGroup);
  }

  @Override
  public ClipboardPage getClosestAncestorRule(ClipboardPage aRulePage)
  {
    try
    {
      if (aRulePage == null)
      {
	throw new InvalidParameterException("aRulePage is null");
      }
      EngineDatabase db = (EngineDatabase) mThread.getDatabase();
      ClassMap classMap = PREngineProvider.getData().getClassMap();

      String ruleType = aRulePage.getString("pxObjClass");
      EngineClassDefinition.I ruleTypeClassDef = classMap.getDef(ruleType);
      // Rule types that do not use inheritance have no ancestor, so null is returned without a
      // lookup.
      if (!ruleTypeClassDef.usesInheritance())
      {
	return null;
      }

      String appliesToClass = aRulePage.getString("pyClassName");
      ClassDefinition appliesToClassDef = classMap.getDef(appliesToClass);

      String instanceName = aRulePage.getString("pxInsName");
      // When the page has no stored instance name, one is derived from the page and its rule type.
      if (instanceName == null || instanceName.length() == 0)
      {
	instanceName = db.getInstanceName(aRulePage, classMap.getDef(ruleType));
      }

      SimpleRuleCandidateIterator candidateIter = PREngineProvider.getData().invokeRuleResolutiongetRuleCandidateIterator(ruleTypeClassDef, instanceName, appliesToClassDef, db);
      List<RuleCandidate> firstLevelCandidates = new ArrayList<RuleCandidate>();
      try
      {
	while (candidateIter.hasNext())
	{
	  RuleCandidate candidate = (RuleCandidate) candidateIter.next();
	  ClipboardPage candidatePage = candidate.getPage(db);
	  String candidatesClassName = candidatePage.getString("pyClassName");
	  // Candidates defined on the rule's own applies-to class are dropped, leaving only those from
	  // other classes in the inheritance path, which is what makes the result an ancestor rather
	  // than the rule itself.
	  if (!appliesToClass.equals(candidatesClassName))
	  {
	    firstLevelCandidates.add(candidate);
	  }
	}
      }
      finally
      {
	// The iterator is closed even when reading a candidate page fails, so the underlying lookup is
	// always released.
	candidateIter.close();
      }

      if (firstLevelCandidates.size() == 0)
      {
	return null;
      }

      RulesetList rulesetList = ((IAuthorization) mThread.getAuthorization()).getRuleSets();
      FirstLevelCandidateResults<RuleCandidate> results = null;
      try
      {
	// The results object is borrowed and must be handed back; the finally below releases it on
	// every path, including an exception in the chooser.
	results = PREngineProvider.getData().borrowFirstLevelCandidateResults(firstLevelCandidates, rulesetList, (EngineClassDefinition.I) appliesToClassDef, true);

	RuleChooser ruleChooser = db.getRuleChooser(mThread);
	RuleCandidate candidate = PREngineProvider.getData().invokeRuleResolutionFilterCachedCandidates(appliesToClassDef, instanceName, results.getInternalCollection(), ruleChooser, db);
	if (candidate != null)
	{
	  return candidate.getPage(db);
	}
	return null;
      }
      finally
      {
	if (results != null)
	{
	  PREngineProvider.getData().releaseFirstLevelCandidatesObject(results);
	}
      }
    }
    catch (PRException ex)
    {
      throw new PRRuntimeException(ex);
    }
  }

  /**
   * This method sets access group on newly created thread to access group on the calling thread
   */
  private boolean switchAccessGroupOfThread(IPRThread aThread) {
    String newThreadName = aThread.getName();
    String currentThreadAG = ((Authorization) getThread().getAuthorization()).getCurrentAccessGroup();
    String newThreadAG = ((Authorization) aThread.getAuthorization()).getCurrentAccessGroup();
    boolean setSuccess = false;

    try {
      // The message is written with infoForced, but only when debug logging is on.
      if (oLog.isDebugEnabled()) {
        oLog.infoForced("Switching access group of thread : " + newThreadName + " from " + newThreadAG + " to " + currentThreadAG);
      }
      setSuccess = ((PegaAuthorization) aThread.getAuthorization()).setActiveAccessGroup(aThread,
              currentThreadAG, Authorization.isVerEnabled(currentThreadAG));
    } catch (BadRulesetException brsEx) {
      oLog.error("Encountered invalid ruleset configuring Thread : " + newThreadName, brsEx);
    } catch (InvalidLocaleException ilEx) {
      oLog.error("Encountered locale error configuring Thread : " + newThreadName, ilEx);
    } catch (InvalidConfigurationException icEx) {
      oLog.error("Encountered bad configuration when setting Thread : " + newThreadName, icEx);
    }

    return setSuccess;
  }

  @Override
  public void writeApplicationInfoToDatabase(ClipboardPage aRulePage)
  {
    // Set the product information from the application name and version. We need to consider that the product information
    // may only be partially specified. We assule that if the pyProductName is set, we should accept it even if the version is blank.
    if (aRulePage.getStringIfPresent("pyProductName") == null || aRulePage.getStringIfPresent("pyProductName").length() <= 0)
    {
      // If the default is also absent, the value put back is null.
      aRulePage.putString("pyProductName", aRulePage.getStringIfPresent("pyDefaultAppName"));
    }
    if (aRulePage.getStringIfPresent("pyProductVersion") == null || aRulePage.getStringIfPresent("pyProductVersion").length() <= 0)
    {
      aRulePage.putString("pyProductVersion", aRulePage.getStringIfPresent("pyDefaultAppVersion"));
    }

    try
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug("writeApplicationInfoToDatabase for App name " + aRulePage.getString("pyProductName") + " version " + aRulePage.getString("pyProductVersion"));
      }
      AppInfo appInfo = PREngineProvider.getSession().static_ContextUtils().getAppStackForApplication(getThread(), aRulePage, null, null);
      AppCentricRulesetIndexWriter.writeApplicationInfoToDatabase(appInfo);
    }
    catch (InvalidConfigurationException e)
    {
      oLog.warn(e.getMessage());
    }
    catch (DatabaseException e)
    {
      oLog.error("Exception attempting to open an application.", e);
      throw new IllegalStateException("Exception attempting to open an application.", e);
    }
  }




  @Override
  public ClipboardPage findAllReferencingRules(String[] aStartingPoints, String[] aRuleTypes, List aRulesetList, Set aRuleTypesInNonPegaRulesetsOnly, Set aRuleTypesToSkipGettingReferences)
  {
    if (aRuleTypesInNonPegaRulesetsOnly != null) {
      normalizeRuleTypes(this, aRuleTypesInNonPegaRulesetsOnly);
    }
    if (aRuleTypesToSkipGettingReferences != null) {
      normalizeRuleTypes(this, aRuleTypesToSkipGettingReferences);
    }
    final PegaDatabase db = (PegaDatabase) getDatabase();
    final Set blackKeys = new HashSet();
    final Set appliesToClasses = new HashSet();
    final Set visitedAppliesToClasses = new HashSet();

    final ClipboardPage referenceList = createPage("Code-Pega-List", "pyAllReferencingRulesWork");
    final ResultsByType type = new ResultsByType(this, this);
    List nonPegaRulesetList_raw = new ArrayList();
    RulesetList rulesetList = null;
    // If no ruleset list is given, the operator's access group rulesets are used, and the non-Pega
    // subset is built as "name:version" strings. If a list is given, that same list also serves as
    // the non-Pega list.
    if (aRulesetList == null || aRulesetList.size() == 0)
    {
      // The caller didn't tell us what rulesets to look in
      // for this start instance, so default to the rulesets
      // defined in the operator's access group
      // Create the access group ruleset list
      rulesetList = PREngineProvider.getExec().getStaticRulesetList().getReadOnlyList(((IAuthorization)getAuthorizationHandle()).getRuleSets());

      // Create the non-pega ruleset list
      nonPegaRulesetList_raw = new ArrayList();
      for (int idx = 0; idx < rulesetList.size(); idx++)
      {
        final RuleSetSpecification rss = rulesetList.get(idx);
        if (!rss.isTypePega())
        {
          nonPegaRulesetList_raw.add(rss.getName() + ":" + rss.getVersionString());
        }
      }
    }
    else
    {
      rulesetList = PREngineProvider.getExec().getStaticRulesetList().createRulesetListDeducingType(aRulesetList, mThread.getSpecializations(), true);
      nonPegaRulesetList_raw = aRulesetList;
    }

    final RulesetList nonPegaRulesetList = PREngineProvider.getExec().getStaticRulesetList().createRulesetListDeducingType(nonPegaRulesetList_raw, mThread.getSpecializations(), true);

    HashMap hashExistingDiagrams = new HashMap(1);   // Will be used later only for Docwizard

    boolean bRunningInDocWizard = false;
    // check if running in Docwizard
    final ClipboardPage pgDocWizardPage = findPage("pyWorkPage");
    if (pgDocWizardPage != null)
    {
      if (pgDocWizardPage.getString("pxObjClass").equals("PegaAccel-Task-DocumentApp"))
      {
        bRunningInDocWizard = true;

        //
        // If we are running in the Doc. Wizard, the user may have selected some of the class keys for diagrams beforehand.
        // If so, we need to exclude these from the reference search.
        //
        final ClipboardProperty cpHashOfDiagrams = pgDocWizardPage.getIfPresent(".pyHashOfExistingDiagrams");
        if ((cpHashOfDiagrams != null) && (cpHashOfDiagrams.getObjectValue() != null))
        {
          // Classes that already have diagrams in the Doc Wizard limit how far the walk spreads,
          // as described at the queueing step further below.
          hashExistingDiagrams = (HashMap) cpHashOfDiagrams.getObjectValue();
        }
      }
    }

    // Work- class definition, used to skip other references when the start class is a work class
    final ClassDefinition classDefForWork = db.getClassDef("Work-");
    // The type filter compares upper-case names, so a match ignores case. An empty or null type
    // array means every type is reported.
    final boolean useTypeFilter = aRuleTypes != null && aRuleTypes.length != 0;
    Set typeFilter = null;
    if (useTypeFilter)
    {
      typeFilter = new HashSet();
      for (int i = 0; i < aRuleTypes.length; i++)
        typeFilter.add(aRuleTypes[i].toUpperCase());
    }

    String strRuleSetsSql = "";
    if (bRunningInDocWizard)
    {
      final ClipboardProperty cpRuleSetsToDocument = pgDocWizardPage.getIfPresent(".pyRuleSetsToDocument");
      if (cpRuleSetsToDocument != null)
      {
          final ClipboardProperty cpPreparedValues = referenceList.getProperty(".pyPreparedValues");
          final StringBuilder bufRuleSetSelection = StringBuilderFactory.acquire(128);
          Iterator itRuleSets = cpRuleSetsToDocument.iterator();
          bufRuleSetSelection.append(" AND (");
          int nCounter = 0;
          while (itRuleSets.hasNext())
          {
            final ClipboardProperty cpCurrentRuleSet = (ClipboardProperty) itRuleSets.next();
            if (nCounter != 0)
              bufRuleSetSelection.append(" OR ");
            cpPreparedValues.add(cpCurrentRuleSet.getStringValue());
            final int size = cpPreparedValues.size();
            // Each selected ruleset becomes a bound value in pyPreparedValues, referenced by its
            // 1-based index. With two rulesets the result is " AND (pxReferencingRuleSetName =
            // {..(1)} OR pxReferencingRuleSetName = {..(2)})". An empty property still yields "
            // AND ()".
            bufRuleSetSelection.append("pxReferencingRuleSetName = {pyAllReferencingRulesWork.pyPreparedValues(" + size + ")}");
            nCounter++;
          }
          bufRuleSetSelection.append(")");
          strRuleSetsSql = StringBuilderFactory.exchangeForString(bufRuleSetSelection);
      }
    }

    String otherReferencesSqlStmt =
        "select pxRuleClassName as \"pxRuleClassName\", pxRuleFamilyName as \"pxRuleFamilyName\", pxRuleObjClass as \"pxRuleObjClass\", pyRuleName as \"pyRuleName\" from {Class:Index-Reference} " +
            "where pxRuleClassName = {pyAllReferencingRulesWork.class} " +
            "AND pxReferencingInsName not like {pyAllReferencingRulesWork.classwildcard}" +
            strRuleSetsSql;

    final String sqlStmt =
        "select pxRuleClassName as \"pxRuleClassName\", pxRuleFamilyName as \"pxRuleFamilyName\", pxRuleObjClass as \"pxRuleObjClass\", pyRuleName as \"pyRuleName\" from {Class:Index-Reference} " +
            "where pxInsIndexedKey = {pyAllReferencingRulesWork.key}";

    try
    {
      String startClassName = null;
      String startObjClass = null;
      referenceList.getProperty("pyReturnLightweightResults").setValue(true);
      referenceList.putString("pyObjClass", "Index-Reference");
      // Setting pyMaxRecords to "0" and asking for lightweight results shapes how executeRDB
      // returns its rows. The rows are read back from pxLightweightResults further below.
      referenceList.putString("pyMaxRecords", "0");
      final String[] startCols = new String[]
                                               { "pxObjClass", "pyClassName", "pyRuleName", "pxInsId" };

      for (int keyIdx = 0; keyIdx < aStartingPoints.length; keyIdx++)
      {
        ClipboardPage startPage = null;
        final List insKeys = new LinkedList();

        final String startInsKey = aStartingPoints[keyIdx];
        try
        {
          StringMap keyMap = PREngineProvider.getData().getInstanceName().getKeysFromRuleInsKey(startInsKey);
          // A starting point that cannot be found or opened is logged and skipped. The remaining
          // starting points are still processed.
          startPage = db.openSelectedColumns(keyMap, startCols, false);
          if (startPage == null)
          {
            oLog.info("Could not find starting point " + aStartingPoints[keyIdx]);
            continue;
          }
        }
        catch (final DatabaseException e)
        {
          oLog.error("Could not open starting point " + aStartingPoints[keyIdx], e);
          continue;
        }
        // blackKeys holds every key already reported or queued, across all starting points. A
        // starting point that an earlier start already reached is skipped here, which prevents
        // both duplicate result rows and endless cycles between rules that reference each other.
        if (blackKeys.add(startInsKey))
        {
          startClassName = startPage.getString("pyClassName");
          startObjClass = startPage.getString("pxObjClass");

          //
          // Apply the type filter to the starting point as well.
          //
          if (!useTypeFilter || typeFilter.contains(startObjClass.toUpperCase()))
          {
            // The result page for each rule type is obtained through the Map view of
            // ResultsByType. Each hit is appended as a new row by using index -1.
            final ClipboardPage resultByTypeList = (ClipboardPage) ((Map) type).get(startObjClass);
            final ClipboardPage resultPage = resultByTypeList.getProperty("pxResults").getPageValue(-1);
            resultPage.putString("pyClassName", startClassName);
            resultPage.putString("pyRuleName", startPage.getString("pyRuleName"));
            resultPage.putString("pxObjClass", startObjClass);
            resultPage.putString("pzInsKey", startInsKey);
            resultPage.putString("pxInsId", startPage.getString("pxInsId"));
          }
          insKeys.add(startInsKey);
          while (insKeys.size() > 0)
          {
            // Keys are taken from the head of this list and new ones appended at the tail, so
            // references are explored breadth first. The walk ends once no unseen key is left,
            // because every key passes through blackKeys before it is queued.
            final String curInsKey = (String) insKeys.remove(0);
            int refCount = 0;

            // special handling for Other References for Data Classes
            if (curInsKey.startsWith("GetOtherReferences:"))
            {
              final String currentClassName = curInsKey.substring("GetOtherReferences:".length());
              if (bRunningInDocWizard)
              {
                if (currentClassName != null)
                {
                  if (!visitedAppliesToClasses.contains(currentClassName))
                  {
                    visitedAppliesToClasses.add(currentClassName);
                    // This test looks at the start class, not the current class. When the starting
                    // point lies under Work-, no Other References lookup runs for any class.
                    if (!classDefForWork.isAncestorOf(startClassName))
                    {
                      referenceList.putString("class", currentClassName);
                      // The class name is upper-cased and a "!%" wildcard is appended. For class
                      // "Data-Foo" the pattern becomes "DATA-FOO!%", which excludes references
                      // made by rules defined in that class itself.
                      referenceList.putString("classwildcard", currentClassName.toUpperCase() + "!%");
                      try
                      {
                        refCount = db.executeRDB(otherReferencesSqlStmt, referenceList);
                      }
                      catch (final DatabaseException e)
                      {
                        oLog.error("Could not determine referenced rules for Other References", e);
                      }
                    }
                  }
                }
              }
            }
            else if (aRuleTypesToSkipGettingReferences == null || ! aRuleTypesToSkipGettingReferences.contains(getNormalizedClassName(this, PREngineProvider.getData().getInstanceName().getClassGroupFromHandle(curInsKey))))
            {
              referenceList.putString("key", curInsKey);
              try
              {
                refCount = db.executeRDB(sqlStmt, referenceList);
              }
              catch (final DatabaseException e)
              {
                oLog.error("Could not determine referenced rules for " + curInsKey, e);
              }
            }
            if (refCount > 0)
            {
              final ClipboardProperty refResults = referenceList.getProperty("pxLightweightResults");
              // Clipboard lists are 1-based, so the loop runs from 1 through size inclusive.
              for (int refIdx = 1; refIdx <= refResults.size(); refIdx++)
              {

                final String nxtObjClass = refResults.getStringValue(refIdx, "pxRuleObjClass");
                // Rows with an empty rule object class, and rows whose class is not known to this
                // system, are ignored.
                if (nxtObjClass.length() > 0)
                {
                  final ClassDefinition nxtObjClassDef = db.getClassDef(nxtObjClass);
                  final String nxtObjClassUp = nxtObjClass.toUpperCase();
                  // Our copy of pega-base may know nothing about this rule type
                  if (nxtObjClassDef != null)
                  {

                    /*
                     * Use the class from the reference unless it is unknown or an ancestor of the start class.
                     */
                    final String classNameInTable = refResults.getStringValue(refIdx, "pxRuleClassName");
                    final ClassDefinition classDefInTable = db.getClassDef(classNameInTable);
                    final String nxtClassName;

                    // The class from the index row is used unless it is unknown or an ancestor of
                    // the start class. In those cases the rule is attributed to the start class,
                    // so an inherited reference is resolved where the search began.
                    if (classDefInTable != null && !classDefInTable.isAncestorOf(startClassName))
                    {
                      nxtClassName = classNameInTable;
                    }
                    else
                    {
                      nxtClassName = startClassName;
                    }
                    // Wildcard classes and Rule-/Embed-Pega classes that belong to Pega- rulesets
                    // are dropped. Following these would pull in the platform's own rules.
                    if (nxtClassName.equals("@baseclass") ||
                        nxtClassName.equals("$ANY") ||
                        ((nxtClassName.startsWith("Rule-") ||
                         nxtClassName.startsWith("Embed-Pega")) &&
                             classDefInTable != null &&
                             classDefInTable.getRuleSetName().startsWith("Pega-")))
                    {
                      continue;
                    }

                    if (!visitedAppliesToClasses.contains(nxtClassName))
                    {
                      appliesToClasses.add(nxtClassName);
                    }

                    final String nxtFamily = refResults.getStringValue(refIdx, "pxRuleFamilyName");

                    final String nxtInstanceName;
                    if (nxtFamily != null && nxtFamily.length() > 0)
                    {
                      // The instance name is the upper-cased class, a "!", then the family. For
                      // class "Data-Foo" and family "Lookup", that gives "DATA-FOO!Lookup".
                      nxtInstanceName = nxtClassName.toUpperCase() + "!" + nxtFamily;
                    }
                    else
                    {
                      nxtInstanceName = nxtClassName;
                    }
                    final String nxtRuleName = refResults.getStringValue(refIdx, "pyRuleName");
                    try
                    {
                      if (nxtObjClassDef.usesRuleResolution())
                      {
                        final Iterator nxtIt;
                        // Rule types listed in aRuleTypesInNonPegaRulesetsOnly are resolved only
                        // against non-Pega rulesets, and all other types against the full list.
                        // Both sets were normalized at entry so that contains() matches the
                        // canonical class names.
                        if (aRuleTypesInNonPegaRulesetsOnly != null && aRuleTypesInNonPegaRulesetsOnly.contains(nxtObjClass))
                        {
                          nxtIt = ((EngineDatabase) db).openAllVersions(nxtObjClass, nxtInstanceName, nonPegaRulesetList).iterator();
                        }
                        else
                        {
                          nxtIt = ((EngineDatabase) db).openAllVersions(nxtObjClass, nxtInstanceName, rulesetList).iterator();
                        }
                        while (nxtIt.hasNext()) {
 // begin while
                                     final RuleCharacteristics nxtRuleChar = (RuleCharacteristics) nxtIt.next();
                                     final String nxtPzInsKey = nxtRuleChar.getHandle();
                                     if (blackKeys.add(nxtPzInsKey))
                                     {
                                       if (!useTypeFilter || typeFilter.contains(nxtObjClassUp))
                                       {
                                         final ClipboardPage resultByTypeList = (ClipboardPage) ((Map) type).get(nxtObjClass);
                                         final ClipboardPage resultPage = resultByTypeList.getProperty("pxResults").getPageValue(-1);
                                         resultPage.putString("pyClassName", nxtClassName);
                                         resultPage.putString("pyRuleName", nxtRuleName);
                                         resultPage.putString("pxObjClass", nxtObjClass);
                                         resultPage.putString("pzInsKey", nxtPzInsKey);
                                         resultPage.putString("pxInsId", nxtFamily);
                                         if (nxtRuleChar.getCircumstanceDateProperty() != null)
                                         {
                                           resultPage.getProperty("pyCircumstanceDateProp").setValue(nxtRuleChar.getCircumstanceDateProperty());
                                           resultPage.getProperty("pyCircumstanceDate").setValue(nxtRuleChar.getCircumstanceDate());
                                         }
                                         if (nxtRuleChar.getCircumstanceProperty() != null)
                                         {
                                           resultPage.getProperty("pyCircumstanceProp").setValue(nxtRuleChar.getCircumstanceProperty());
                                           resultPage.getProperty("pyCircumstanceVal").setValue(nxtRuleChar.getCircumstanceVal());
                                         }
                                         if (nxtRuleChar.getEndDate() != null)
                                         {
                                           resultPage.getProperty("pyRuleEnds").setValue(nxtRuleChar.getEndDate());
                                         }
                                         if (nxtRuleChar.getStartDate() != null)
                                         {
                                           resultPage.getProperty("pyRuleStarts").setValue(nxtRuleChar.getStartDate());
                                         }
                                       }
                                       // A rule is always recorded once it is found. However, it
                                       // is explored further only if it sits in the start class or
                                       // in a class that has no diagram already chosen in the Doc
                                       // Wizard, so classes selected beforehand stop the walk at
                                       // their edge.
                                       if (nxtClassName.equals(startClassName) || !hashExistingDiagrams.containsKey(nxtClassName))
                                       {
                                         insKeys.add(nxtRuleChar.getHandle());
                                       }
                                     }
                           } // end while
                                     }
                                       else
                                       {
                                         // Without rule resolution the key is the class name and the instance name.
                                         final String nxtPzInsKey = nxtObjClass + " " + nxtInstanceName;
                                         if (blackKeys.add(nxtPzInsKey))
                                         {
                                           if (!useTypeFilter || typeFilter.contains(nxtObjClassUp))
                                           {
                                             final ClipboardPage resultByTypeList = (ClipboardPage) ((Map) type).get(nxtObjClass);
                                             final ClipboardPage resultPage = resultByTypeList.getProperty("pxResults").getPageValue(-1);
                                             resultPage.putString("pyClassName", nxtClassName);
                                             resultPage.putString("pyRuleName", nxtRuleName);
                                                                                                resultPage.putString("pxObjClass", nxtObjClass);
                                             resultPage.putString("pzInsKey", nxtPzInsKey);
                                             resultPage.putString("pxInsId", nxtFamily);
                                           }
                                           if (nxtClassName.equals(startClassName) || !hashExistingDiagrams.containsKey(nxtClassName)) {
                                             insKeys.add(nxtPzInsKey);
                                           }
                                         }
                                       }
                    }
                    catch (final DatabaseException e)
                    {
                      oLog.warn("Could not open " + nxtObjClass + " " + nxtInstanceName, e);
                    }
                  }
                }
              }
            }
            if (oLog.isDebugEnabled()) oLog.debug("done with " + curInsKey);

            // Newly seen applies-to classes are moved into the work queue as marker keys. A class
            // that has already been visited is never queued a second time.
            while (appliesToClasses.size() > 0)
            {
              final Iterator itClassesToDiscover = appliesToClasses.iterator();
              final String classToDiscover = (String) itClassesToDiscover.next();
              appliesToClasses.remove(classToDiscover);
              if (!visitedAppliesToClasses.contains(classToDiscover))
              {
                insKeys.add("GetOtherReferences:" + classToDiscover);
              }
            }
          }
        }
      }

      final ClipboardPage resultPage = createPage("Code-Pega-List", "");
      final ClipboardProperty pxr = resultPage.getProperty("pxResults");

      for (final Iterator it = ((Map) type).entrySet().iterator(); it.hasNext();)
      {
          final Map.Entry entry = (Map.Entry) it.next();
          final ClipboardPage typePage = (ClipboardPage) entry.getValue();
          pxr.add(typePage);
      }

      return resultPage;
    }
    finally
    {
      // The temporary working page is always removed from the clipboard, including when an
      // exception is thrown.
      if (referenceList != null)
        referenceList.removeFromClipboard();
    }

  }

  /* Public */@Override
          public boolean dispatchToGeneratedMethodInRule(final Object aCaller, final Map aMethodInfoMapping, final Map aMethodCachedMapping)
  {
    return GeneratedMethodRuntime.dispatchToGeneratedMethodInRule(this, aCaller, aMethodInfoMapping, aMethodCachedMapping);
  }

  /**
   * Strips a trailing "_mobile" suffix from the ruleset name; otherwise returns the base non-localized ruleset name.
   *
   * @param aCandidate The ruleset name
   * @return The unspecialized ruleset name, or null if the input is null.
   */
  /* Public */@Override
  public String guessUnspecializedRuleSetName(final String aCandidate)
  {
    if (aCandidate == null) return null;
    final int indexOfMobile = aCandidate.indexOf("_mobile");
    // The "_mobile" suffix is stripped only when it ends the name and does not begin at index 0.
    // For "Sales_mobile" the result is "Sales", while a name that is only "_mobile" goes to the
    // localization check.
    if((indexOfMobile > 0) && (indexOfMobile + "_mobile".length()) == aCandidate.length())
    {
        return aCandidate.substring(0,indexOfMobile);
    }
    return guessUnlocalizedRuleSetName(aCandidate);
  }

  /**
   * @return the IInstalledProdsMgmt object that allows hotfixes to be installed/uninstalled
   */
  /* Public */@Override
  public IInstalledProdsMgmt getHotFixProdsMgmt()
  {
    return PREngineProvider.getDeploy().getHotFixProdsMgmt();
  }


  /**
   * Checks whether the operator holds the pzAccessManagerView privilege of Pega-Landing.
   */
  private boolean isPrivilegeHeld()
  {
    boolean privilegeHeld = true;

    // Use the operator's access rights
    if (!mThread.getAuthorization().havePrivilege(this, "pzAccessManagerView", "Pega-Landing", getPrimaryPage()))
    {
      privilegeHeld = false;
    }

    return privilegeHeld;
  }

  @Override
  public void deleteApplicationInfoFromDatabase(final ClipboardPage aRulePage)
  {

    try
    {
      final StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
      final StringMap instance = smFactory.acquire();

      // setting appname and version
      if (aRulePage.getStringIfPresent("pyProductName") != null && aRulePage.getStringIfPresent("pyProductName").length() > 0)
      {
        instance.putString("pzAppName", aRulePage.getString("pyProductName"));
      }
      else if (aRulePage.getStringIfPresent("pyDefaultAppName") != null && aRulePage.getStringIfPresent("pyDefaultAppName").length() > 0)
      {
        instance.putString("pzAppName", aRulePage.getString("pyDefaultAppName"));
      }
      if (aRulePage.getStringIfPresent("pyProductVersion") != null && aRulePage.getStringIfPresent("pyProductVersion").length() > 0)
      {
        instance.putString("pzAppVersion", aRulePage.getString("pyProductVersion"));
      }
      else if (aRulePage.getStringIfPresent("pyDefaultAppVersion") != null && aRulePage.getStringIfPresent("pyDefaultAppVersion").length() > 0)
      {
        instance.putString("pzAppVersion", aRulePage.getString("pyDefaultAppVersion"));
      }

      // The values assembled in this map are never written anywhere. The map is released back to
      // the factory and the method only logs at debug level.
      instance.putString("pzAppHash", "DELETED");

      smFactory.release(instance);

      if (oLog.isDebugEnabled())
      {
        oLog.debug("Trying to use a stubbed method to delete application." +
                "Currently this is not supported");
      }
      return;
    }
    catch (final Exception ex)
    {
      // Any failure is wrapped in an unchecked PRRuntimeException, with the cause's text appended
      // to the message.
      throw new PRRuntimeException(
              "Error when trying to delete application data in the database. " + ex);
    }
  }


  @Override
  public boolean isThereAnyLinkedPropertyInThisPropertyReference(String aClassName,String aPropRef){
    return getDictionary().isThereAnyLinkedPropertyInThisPropertyReference(aClassName, aPropRef);
  }

  @Override
  public boolean validateURL(String actionRequestID, Map mappedQueryData,
      Map additionalRequestParams) {
    return URLAccessUtil.getInstance().validate(actionRequestID, mappedQueryData,
          additionalRequestParams, mThread.getRequestor()).isRequestValid();
  }

  private String getNormalizedClassName(Executable aTools, final String aClassName)        
  {
    final ClassDefinition cd = aTools.getDatabase().getClassDef(aClassName);
    if (cd == null)
    {
      // An unknown class name stops the whole operation. This affects both the normalization of
      // the input sets and the per-key skip check.
      throw new InvalidParameterException("Unknown class name: '" + aClassName + "'");
    }
    else
    {
      return cd.getName();
    }
  }

  private void normalizeRuleTypes(Executable aTools, Set<String> aRuleTypes)
  {
    final Set normalizedSet = new HashSet();

    // Entries whose canonical name differs are removed through the iterator and their canonical
    // form is added back after the loop. This avoids a ConcurrentModificationException, and it
    // means the set the caller passed in is modified in place.
    for (Iterator<String> typeIter = aRuleTypes.iterator(); typeIter.hasNext();)
    {
      String type = typeIter.next();
      String normalizedType = getNormalizedClassName(this, type);
      if (!type.equals(normalizedType))
      {
        type = normalizedType;
        typeIter.remove();
      }
      normalizedSet.add(type);
    }
    aRuleTypes.addAll(normalizedSet);
  }


    @Override
    public String getAppHashForApplication(String appName, String appVersion)
            throws InvalidConfigurationException
    {
        return AppCentricRulesetIndexWriter.getAppHashForApplication(appName, appVersion);
    }

    /**
     * loadAsyncDeclarativePage - initiates processing on a single asynchronous
     * declarative page.
     *
     * @param aDPName - String name of the declarative page
     *
     */
    @Override
    public boolean loadAsyncDeclarativePage(String aDPName)
    {
        return loadAsyncDeclarativePage(aDPName, (String)null);
    }

    /**
     * loadAsyncDeclarativePage - initiates processing on a single asynchronous
     * declarative page.
     *
     * @param aDPName - String name of the declarative page
     * @param aParameterPage the page of parameters to pass to the DP.
     *
     */
    @Override
    public boolean loadAsyncDeclarativePage(String aDPName, ParameterPage aParameterPage)
    {
        return loadAsyncDeclarativePage(aDPName, aParameterPage, null);
    }

    /**
     * loadAsyncDeclarativePage - initiates processing on a single asynchronous
     * declarative page.
     *
     * @param aDPName - String name of the declarative page
     * @param aPoolID - optional String name representing the "pool" that this
     *                  data page will be added to, defaults to null
     *
     */
    @Override
    public boolean loadAsyncDeclarativePage(String aDPName, String aPoolID)
    {

        IAsyncServicesManager asm = (IAsyncServicesManager) PREngineProvider.getExec().getAsyncServicesManager();
        if ( asm != null )
        {
            String serviceName = IAsyncServicesManager.Services.ADP_INITIATE.getServiceName();

            AsyncServiceInputData inputData = null;

            // "D_LongPoll" is queued as a push events service rather than as a data page load
            if ("D_LongPoll".equals(aDPName)) {
                serviceName = IAsyncServicesManager.Services.PUSHEVENTS.getServiceName();
                String channelName = null;

                ParameterPage pp = getParameterPage();
                String subscriptionId = null;
                if (pp != null) {
                    subscriptionId = (String) pp.getParameterValue("subscriptionId");
                    channelName = (String) pp.getParameterValue("ChannelName");
                }
                String tenantId = ((IPRRequestor)this.getRequestor()).getTenantName();
                inputData = AsyncChannelInputData.buildUsing(tenantId, null, null, subscriptionId, channelName, pp);
            } else {
                // dataPageName, parameterPage, handleBackwardChaining
                inputData = ADPInputData.buildUsing(aDPName, null, true);
            }
            // A null pool ID leaves the request outside any pool.
            inputData.setPoolID(aPoolID);

            return asm.queueAsyncService(serviceName, inputData);
        }

        // Nothing is queued when the engine has no async services manager.
        return false;
    }

    /**
     * loadAsyncDeclarativePage - initiates processing on a single asynchronous
     * declarative page.
     *
     * @param aDPName - String name of the declarative page
     * @param aParameterPage - the page of parameters to pass to the DP.
     * @param aPoolID - optional String name representing the "pool" that this
     *                  data page will be added to, defaults to null
     *
     */
    @Override
    public boolean loadAsyncDeclarativePage(String aDPName, ParameterPage aParameterPage, String aPoolID)
    {

        IAsyncServicesManager asm = (IAsyncServicesManager) PREngineProvider.getExec().getAsyncServicesManager();
        if ( asm != null )
        {
            String serviceName = IAsyncServicesManager.Services.ADP_INITIATE.getServiceName();

            AsyncServiceInputData inputData = null;

            // "D_LongPoll" is queued as a push events service rather than as a data page load
            if ("D_LongPoll".equals(aDPName)) {
                serviceName = IAsyncServicesManager.Services.PUSHEVENTS.getServiceName();
                ParameterPage pp = getParameterPage();
                String subscriptionId = null;
                if (pp != null) {
                    subscriptionId = (String) pp.getParameterValue("subscriptionId");
                }
                String tenantId = ((IPRRequestor)this.getRequestor()).getTenantName();
                // aParameterPage must not be null for D_LongPoll, or this throws. A blank channel
                // falls back to the thread's parameter page. The check just below repeats this one
                // and has no further effect.
                String channelName = aParameterPage.getString("ChannelName");
                if ( StringUtils.isBlank(channelName) && pp != null) {
                    channelName = pp.getString("ChannelName");
                }
                if ( StringUtils.isBlank(channelName) && pp != null) {
                    channelName = pp.getString("ChannelName");
                }
                // Unlike the two-argument form, the caller's parameter page is the one sent on.
                inputData = AsyncChannelInputData.buildUsing(tenantId, null, null, subscriptionId, channelName, aParameterPage);
            } else {
                // dataPageName, parameterPage, handleBackwardChaining
                inputData = ADPInputData.buildUsing(aDPName, aParameterPage, true);
            }

            inputData.setPoolID(aPoolID);

            return asm.queueAsyncService(serviceName, inputData);

        }

        return false;

    }

    /**
     * waitOnLoadDataPageActivities - waits timeout ms or until all data pages have finished loading
     *
     * @param poolID
     * @param timeout
     * @throws PRDataPagePoolException
     */
    @Override
    public void waitOnLoadDataPageActivities( String poolID, long timeout) throws PRDataPagePoolException
    {
        // Get the instance of asm
        IAsyncServicesManager asm = (IAsyncServicesManager) PREngineProvider.getExec().getAsyncServicesManager();

        if ( asm != null )
        {
            // Then call pooled thread with id and timeout
            asm.waitOnPooledServices(poolID, timeout, mThread);
        }

    }



    @Override
    public boolean queueActivityForAsynchronousExecution(StringMap aActivityKeys, ClipboardPage aPrimaryPage, ParameterPage aParameterPage)
    {
        IAsyncServicesManager asm = (IAsyncServicesManager) PREngineProvider.getExec().getAsyncServicesManager();
        if ( asm != null )
        {
            // The activity name and class are read from the keys map under "pyActivityName" and
            // "pyClassName". No pool is given, so the work is not waited on by pool.
            AsyncServiceInputData activityServiceInputData = AsyncActivityServiceInputData.buildUsing(aActivityKeys.getString("pyActivityName"),
                aActivityKeys.getString("pyClassName"), aPrimaryPage, aParameterPage, null, null);

            return asm.queueAsyncService(IAsyncServicesManager.Services.ACTIVITY_START.getServiceName(), activityServiceInputData);

        }
        return false;
    }

    @Override
    public boolean queueActivityForAsynchronousExecution(StringMap aActivityKeys, ClipboardPage aPrimaryPage, ParameterPage aParameterPage, String aPoolID)
    {
        IAsyncServicesManager asm = (IAsyncServicesManager) PREngineProvider.getExec().getAsyncServicesManager();
        if ( asm != null )
        {
            AsyncServiceInputData activityServiceInputData = AsyncActivityServiceInputData.buildUsing(aActivityKeys.getString("pyActivityName"),
                aActivityKeys.getString("pyClassName"), aPrimaryPage, aParameterPage, null, aPoolID);

            return asm.queueAsyncService(IAsyncServicesManager.Services.ACTIVITY_START.getServiceName(), activityServiceInputData);

        }
        return false;
    }

    /**
     * A parsed reference counts as a simple scalar only when it has exactly four parts and parts 0
     * and 3 are both empty strings. Part 2 then holds the bare property name. A null part 0 or 3
     * does not qualify.
     */
    public boolean isReferenceASimpleScalar(String[] parsedReference)
    {
        boolean isScalar = false;

        if ((parsedReference != null) && (parsedReference.length == 4))
        {
            if (("".equals(parsedReference[0]) && ("".equals(parsedReference[3]))))
            {
                isScalar = true;
            }
        }

        return isScalar;
    }

    @Override
    public ClipboardProperty getViaPropRef(String aReference, String[] parsedReference, ClipboardPage aBasePage, boolean aAvoidAutoChain, boolean aIfPresent)
    {
        // The shortcut needs a base page. With a null page every reference goes through the pool,
        // whatever its shape.
        if (isReferenceASimpleScalar(parsedReference) && (aBasePage != null))
        {
            String propName = parsedReference[2];

            if (aIfPresent)
            {
                return ((ClipboardPageAPI) aBasePage).getIfPresent(true, propName, aAvoidAutoChain, false);
            }
            else
            {
                return ((ClipboardPageAPI) aBasePage).getProperty(true, propName, aAvoidAutoChain);
            }
        }
        else
        {
            PropertyReference.I ref = (PropertyReference.I) PropertyReferencePool.get(aReference, parsedReference, true);
            if (aIfPresent)
            {
                return ref.getIfPresent(aBasePage, aAvoidAutoChain, false);
            }
            else
            {
                return ref.get(aBasePage, aAvoidAutoChain);
            }
        }
    }


    @Override
    public String getStringViaPropRef(String aReference, String[] parsedReference, ClipboardPage aBasePage, boolean aAvoidAutoChain, boolean aIfPresent)
    {
        if (isReferenceASimpleScalar(parsedReference) && (aBasePage != null))
        {
            String propName = parsedReference[2];
            if (aIfPresent)
            {
                return ((ClipboardPageAPI) aBasePage).getStringIfPresent(propName, aAvoidAutoChain, true);
            }
            else
            {
                return ((ClipboardPageAPI) aBasePage).getString(true, propName, aAvoidAutoChain);
            }
        }
        else
        {
            PropertyReference.I ref = (PropertyReference.I) PropertyReferencePool.get(aReference, parsedReference, true);
            // Even when the reference is not a simple scalar, a base page is asked directly and
            // given the pooled reference. The reference alone is used only when there is no page.
            if (aBasePage != null)
            {
                if (aIfPresent)
                {
                    return ((ClipboardPageAPI) aBasePage).getStringIfPresent(aReference, aAvoidAutoChain, ref);
                }
                else
                {
                    return ((ClipboardPageAPI) aBasePage).getString(aReference, aAvoidAutoChain, ref);
                }
            }
            else
            {
                if (aIfPresent)
                {
                    return ref.getStringIfPresent(aBasePage);
                }
                return ref.getString(aBasePage);
            }
        }

    }


    @Override
    @Deprecated
    public void resolveReferences(ClipboardPage primaryPage, ParameterPage paramPage)
    {
        PREngineProvider.getData().resolveReferences(primaryPage, paramPage, getThread());
    }

    @Override
    public void reBuildClassMap() throws DatabaseException
    {
        // The class map is rebuilt for the thread taken from ThreadContainer, not for mThread.
        IPRThread theThread = (IPRThread)ThreadContainer.get();

        PREngineProvider.getData().getClassMap().reInit(theThread);
    }

    @Override
    public void toMap(SortedMap<String, Object> aOutput)
    {
        aOutput.put("requestorId", getThread().getRequestor().getId());

        aOutput.put("threadName", getThread().getName());

        List<String> frames = new ArrayList<>();

        // Walks from the top frame back through previous frames, so the list runs newest first and
        // is empty when there is no stack.
        Object current = mTopOfStack;
        while (current != null)
        {
            frames.add(((PRStackFrame) current).getLabel());

            current = ((PRStackFrame) current).getPrevious();
        }
        aOutput.put("stack", frames);
    }

    @Override
    public void queueRecentsForSave(ClipboardPage aPage)
    {
        // In a multi-tenant environment the recent record carries the tenant id hash.

        if (((IPRNode) getRequestor().getNode()).isMultiTenantEnvironment())
        {
            aPage.putString("pzTenantId", ((IPRRequestor) getRequestor()).getTenantIDHash());
        }


        if (RecentsDaemon.getInstance().isEnabled())
        {
            // When the daemon is enabled, a copy is queued under pyRecordKey, so changes made to
            // aPage later do not reach the saved record.
            mThread.getRequestor().queueRecentsForSave(aPage.getString("pyRecordKey"), aPage.copy());
        }
        else
        {
            try
            {
                RecentsDaemon.getInstance().persistRecentRecord(aPage, mThread);
            }
            catch (DatabaseException dbe)
            {
                // A failed direct save is only logged. Evaluating triggers below still runs.
                oLog.error("Caught exception while trying to persist recent ", dbe);
            }
        }

        PREngineProvider.getExec().getTrigger().evaluateNetworks(aPage, "s", this);
    }

    
    public Object getAnyValueViaPropRef(String aReference,
            String[] parsedReference, ClipboardPage aBasePage,
            boolean aAvoidAutoChain, boolean aIfPresent, boolean aBackChain,
            DefaultValueForType aTargetType)
    {
        PropertyReference.I ref = null;
    
        if (isReferenceASimpleScalar(parsedReference) && (aBasePage != null))
        {
            // For a simple scalar on a non-null page, only the property name is passed on and ref
            // stays null. The page route in getAnyValueInTypeViaPropRef then reads by name alone.
            aReference = parsedReference[2];
        }
        else
        {
            ref = (PropertyReference.I) PropertyReferencePool.get(aReference, parsedReference, true);
        }
        
        Object value = getAnyValueInTypeViaPropRef(aReference, aBasePage, aAvoidAutoChain,
                                          aIfPresent, aBackChain, aTargetType, ref);
        
        return value;
    }
    
    @Override
    public Object getNativeTypeViaPropRef(String aReference, ClipboardPage aBasePage,
            boolean aAvoidAutoChain, boolean aIfPresent, boolean aBackChain, char aTargetType, Object aPropertyReference)
    {
        // A reference the caller already resolved is reused. Otherwise it is looked up in the pool
        // by its text alone.
        PropertyReference.I ref = aPropertyReference == null ? (PropertyReference.I) PropertyReferencePool.get(aReference) : (PropertyReference.I) aPropertyReference;

        return getAnyValueInTypeViaPropRef(aReference, aBasePage, aAvoidAutoChain,
                aIfPresent, aBackChain, getDefaultType(aTargetType), ref);
    }

    /**
     * Maps a one-letter type code to a target kind. Any code not listed here, including 'T', falls
     * back to STRING.
     */
    private DefaultValueForType getDefaultType(char type)
    {
        switch(type)
        {
        case 'R':
            return DefaultValueForType.BIGDECIMAL;
        case 'S':
            return DefaultValueForType.BOOLEAN;
        case 'D':
            return DefaultValueForType.DATE;
        case 'E':
            return DefaultValueForType.DOUBLE;
        case 'N':
            return DefaultValueForType.INTEGER;
        default:
            break;
        }
        
        return DefaultValueForType.STRING;
    }

    
    @Override
    public Object getAnyValueInTypeViaPropRef(String aReference, ClipboardPage aBasePage,
            boolean aAvoidAutoChain, boolean aIfPresent, boolean aBackChain,
            DefaultValueForType aTargetType, PropertyReference.I ref)
    {
        String theValue = null;
        char iType = '?';

        // The page route is skipped when there is no base page, or when back-chaining is asked for
        // and is active. In that case the pooled reference resolves the property.
        if ((aBasePage == null) || aBackChain && isBackwardChaining())
        {
            ClipboardProperty aProperty = null;
            
            if (aIfPresent)
            {
                aProperty = ref.getIfPresent(aBasePage, aAvoidAutoChain, false);
            }
            else
            {
                aProperty = ref.get(aBasePage, aAvoidAutoChain);
            }
        
            // This path never falls back to a default value. A property that cannot be found
            // raises MissingPropertyException, reported against the step page.
            if (aProperty == null)
            {
                throw new MissingPropertyException(getStepPage(), aReference);
            }
        
            if (!onlyNeedRawValue((ClipboardProperty )aProperty))
            {
                isValidForChaining(aProperty);
            }
        
            String value = ((ClipboardPropertyAPI) aProperty).getRawStringValue();

            // The raw string is converted from the property's own type code to the type code of
            // the target.
            return PRStringFormat.pegaToAny(aProperty.getType(), value, null, aTargetType.getType());
        }
        
        ClipboardProperty theProp = null;
        Object iRet = null;
        if (aIfPresent)
        {
            // The last argument is true whenever the target type is not 'T', which lets the page
            // return a native value and not only a ClipboardProperty.
            iRet = ((ClipboardPageAPI) aBasePage).getValueInTypeIfPresent(aReference, aAvoidAutoChain, ref, aTargetType.getType(), aTargetType.getType() != 'T');
        }
        else
        {
            iRet = ((ClipboardPageAPI) aBasePage).getValueInType(aReference, aAvoidAutoChain, ref, aTargetType.getType(), aTargetType.getType() != 'T');
        }
        
        // A null result becomes the default of the target type, for example the value of
        // DefaultValueForType.INTEGER for int callers. This keeps the unboxing casts in the typed
        // getters from hitting null.
        if(iRet == null)
        {
            return aTargetType.getDefaultValue();
        }
        
        if (iRet instanceof ClipboardProperty)
        {
            theProp = (ClipboardProperty) iRet;
            theValue = ((ClipboardProperty) iRet).getStringValue(aAvoidAutoChain);
            // An empty string is treated like a missing value and also returns the target's
            // default.
            if (theValue != null && !theValue.equals(""))
            {
                iType = theProp.getType();
                return PRStringFormat.pegaToAny(iType, theValue, null, aTargetType.getType());
            } else { // empty property
                return aTargetType.getDefaultValue();
            }
        }

        if(aTargetType.getType() != 'T')
        {
            // map and deferload is putting back objects that will be required to forced to return.
            // convert the String to requested java native type.
            if(iRet instanceof String)
            {
                // The page gave back a bare String, so the property is looked up a second time
                // only to learn its type. It must exist here, or getType throws.
                ClipboardProperty srcProp = ((ClipboardPageAPI) aBasePage).getProperty(aReference);
                char type = srcProp.getType();
                return PRStringFormat.pegaToAny(type, (String)iRet, null,  aTargetType.getType());
            }           
        }
        
        // Any other object is returned unchanged, so the caller's cast decides whether it fits.
        return iRet;
    }


    @Override
    public BigDecimal getBigDecimalViaPropRef(String aReference, String[] parsedReference, ClipboardPage aBasePage, boolean aAvoidAutoChain, boolean aIfPresent, boolean aBackChain)
    {
        return (BigDecimal) getAnyValueViaPropRef(aReference, parsedReference, aBasePage, aAvoidAutoChain, aIfPresent, aBackChain, DefaultValueForType.BIGDECIMAL);
    }

    @Override
    public boolean getBooleanValueViaPropRef(String aReference, String[] parsedReference, ClipboardPage aBasePage, boolean aAvoidAutoChain, boolean aIfPresent, boolean aBackChain)
    {
        // Casts and unboxes the result. This relies on the null-to-default rule above, but a value
        // of another type would still throw ClassCastException.
        return (Boolean) getAnyValueViaPropRef(aReference, parsedReference, aBasePage, aAvoidAutoChain, aIfPresent, aBackChain,DefaultValueForType.BOOLEAN);
    }

    @Override
    public Date getDateValueViaPropRef(String aReference, String[] parsedReference, ClipboardPage aBasePage, boolean aAvoidAutoChain, boolean aIfPresent, boolean aBackChain)
    {
        return (Date) getAnyValueViaPropRef(aReference, parsedReference, aBasePage, aAvoidAutoChain, aIfPresent, aBackChain, DefaultValueForType.DATE);
    }

    @Override
    public double getDoubleValueViaPropRef(String aReference, String[] parsedReference, ClipboardPage aBasePage, boolean aAvoidAutoChain, boolean aIfPresent, boolean aBackChain)
    {
        return (Double) getAnyValueViaPropRef(aReference, parsedReference, aBasePage, aAvoidAutoChain, aIfPresent, aBackChain, DefaultValueForType.DOUBLE);
    }

    @Override
    public int getIntegerValueViaPropRef(String aReference, String[] parsedReference, ClipboardPage aBasePage, boolean aAvoidAutoChain, boolean aIfPresent, boolean aBackChain)
    {
        return (Integer) getAnyValueViaPropRef(aReference, parsedReference, aBasePage, aAvoidAutoChain, aIfPresent, aBackChain, DefaultValueForType.INTEGER);
    }

    @Override
    public String getStringValueViaPropRef(String aReference, String[] parsedReference, ClipboardPage aBasePage, boolean aAvoidAutoChain, boolean aIfPresent, boolean aBackChain)
    {
        return (String) getAnyValueViaPropRef(aReference, parsedReference, aBasePage, aAvoidAutoChain, aIfPresent, aBackChain, DefaultValueForType.STRING);
    }


    @Override
    public void setViaPropRef(String aReference, String[] parsedReference, ClipboardPage aBasePage, Object aValue, String aEntryCode, boolean aIgnoreDeclaratives, boolean aValidate)
    {
        setViaPropRef(aReference, parsedReference, aBasePage, aValue, null, aEntryCode, aIgnoreDeclaratives, aValidate);
    }

    private void setViaPropRef(String aReference, String[] parsedReference, ClipboardPage aBasePage, Object aValue, Object aNativeValue, String aEntryCode, boolean aIgnoreDeclaratives,
            boolean aValidate)
    {
        // This is the faster case. We can defer a call to parse reference page and property and
        // directly get the property on the root page.

        ClipboardPropertyAPI prop = null;

        // Same test as isReferenceASimpleScalar, but a null entry also counts as empty here.
        // parsedReference must not be null, because its length is read with no guard.
        if ((parsedReference.length == 4) && ((parsedReference[0] == null) || (parsedReference[0].length() == 0)) && ((parsedReference[3] == null) || (parsedReference[3].length() == 0)))
        {
            // Simple scalar: the property is read straight off the base page without going through
            // the reference pool. aBasePage must be a PegaClipboardPage, or the cast throws.
            prop = (ClipboardPropertyAPI) ((PegaClipboardPage) aBasePage).getProperty(parsedReference[2], aIgnoreDeclaratives);
        }
        else
        {
            // The pool lookup passes false here, while every read path passes true, so lookups for
            // writes and reads are made with different settings.
            PropertyReference.I ref = (PropertyReference.I) PropertyReferencePool.get(aReference, parsedReference, false);
            prop = (ClipboardPropertyAPI) ref.get(aBasePage, aIgnoreDeclaratives);
        }

        if (prop == null)
        {
            if (oLog.isDebugEnabled())
            {
                oLog.debug("Throwing MissingPropertyException because property \"" + aReference + "\" is missing");
            }

            throw new MissingPropertyException(aBasePage, aReference);
        }
        
        // An element wrapper of a virtual list takes the value as given. Entry code, native value
        // and validation are all skipped for it.
        if ( prop.isVirtualListPropertyElementWrapper() )
        {
            prop.setValue(aValue, aIgnoreDeclaratives);
            return;
        }

        if (aEntryCode != null)
        {
            prop.setEntryCode(aEntryCode);
            // Only a non-null value that is not an empty String reaches this branch. Any other
            // object, including one whose string form is empty, also goes this way.
            if ((aValue != null) && (!(aValue instanceof String) || (((String) aValue).length() != 0)))
            {
                // Only the first character of the entry code sets the mode, so an empty entry code
                // throws StringIndexOutOfBoundsException here and in the else branch below.
                char mode = aEntryCode.charAt(0);
                // If the value names a data page, set the page itself rather than its name.
                if (mode == 'S' && aValue instanceof String)
                {
                    // The property gets the page only if findPage returns one. Otherwise the name
                    // string itself is stored.
                    if (PREngineProvider.getExec().getDeclarativePageDirectory().isDataPageName((String)aValue))
                    {
                        ClipboardPage newValue = findPage((String)aValue);
                        if (newValue != null)
                        {
                            aValue = newValue;
                        }
                    }
                }

                prop.setValue(aValue, aNativeValue, aIgnoreDeclaratives);
            }
            else
            {
                // For a null or empty value, the modes 'S', 's', '?' and 'r' still store it,
                // passing the empty value on to setValue. Every other mode clears the property.
                char mode = aEntryCode.charAt(0);
                if ((mode == 'S') || (mode == 's') || (mode == '?') || (mode == 'r'))
                {
                    prop.setValue(aValue, aNativeValue, aIgnoreDeclaratives);
                }
                else
                {
                    prop.clearValue();
                }
            }
        }
        else
        {
            // Unwrap boxed values so the typed setter is used
            if (aValue instanceof Boolean)
            {
                prop.setValue(((Boolean) aValue).booleanValue(), aIgnoreDeclaratives);
            }
            else if (aValue instanceof Integer)
            {
                prop.setValue(((Integer) aValue).intValue(), aIgnoreDeclaratives);
            }
            else if (aValue instanceof BigDecimal)
            {
                prop.setValue((BigDecimal) aValue, aIgnoreDeclaratives);
            }
            else if (aValue instanceof Date)
            {
                prop.setValue((Date) aValue, aIgnoreDeclaratives);
            }
            else if (aValue instanceof Double)
            {
                prop.setValue(((Double) aValue).doubleValue(), aIgnoreDeclaratives);
            }
            else
            {
                prop.setValue(aValue, aIgnoreDeclaratives);
            }
        }

        // Validation runs after the store and against the stored property. Only a String value is
        // handed on for checking as text.
        if (aValidate)
        {
            if (aValue instanceof String)
            {
                ((EngineDictionary.I) getDictionary()).validate(prop, (String) aValue, false, true );
            }
            else
            {
                getDictionary().validate(prop, false, true );
            }
        }
    }

    @Override
    public void setViaPropRef(String aReference, String[] parsedReference, ClipboardPage aBasePage, Boolean aValue, String aEntryCode, boolean aIgnoreDeclaratives, boolean aValidate)
    {
        // The Boolean is unboxed and then boxed again, which sends the call to the Object
        // overload. A null aValue throws NullPointerException.
        setViaPropRef(aReference, parsedReference, aBasePage, aValue.booleanValue(), aEntryCode, aIgnoreDeclaratives, aValidate);
    }





	/** SECTION VIII - PROPERTY REFERENCE ACCESS *****************************
	 *   **************************************************************** */



	public void setViaPropRef(
		String aReference, String[] parsedReference, ClipboardPage aBasePage, BigDecimal aValue, String aEntryCode, boolean aIgnoreDeclaratives, boolean aValidate
	)
	{
		// With no entry code the value is stored as is; otherwise it is first converted to its
		// Pega string form and passed along with the original typed value.
		if (aEntryCode == null)
		{
			setViaPropRef(aReference, parsedReference, aBasePage, (Object)aValue, aEntryCode, aIgnoreDeclaratives, aValidate);
		}
		else
		{
			// The entry code's second character picks the target type for formatting, so a
			// non-null entry code must be at least two characters long or charAt(1) throws. A null
			// entry code skips formatting and passes the raw value through as an Object.
			char theType = Character.toUpperCase(aEntryCode.charAt(1));

			setViaPropRef(aReference, parsedReference, aBasePage, PRStringFormat.bigDecimalToPega(theType, aValue), aValue, aEntryCode, aIgnoreDeclaratives, aValidate);
		}
	}

	public void setViaPropRef(String aReference, String[] parsedReference, ClipboardPage aBasePage, boolean aValue, String aEntryCode, boolean aIgnoreDeclaratives, boolean aValidate)
	{
		// Same pattern as the BigDecimal overload: a null entry code boxes the boolean and stores
		// it unformatted.
		if (aEntryCode == null)
			setViaPropRef(aReference, parsedReference, aBasePage, (Object)Boolean.valueOf(aValue), aEntryCode, aIgnoreDeclaratives, aValidate);
		else
		{
			char theType = Character.toUpperCase(aEntryCode.charAt(1));

			setViaPropRef(aReference, parsedReference, aBasePage, PRStringFormat.booleanToPega(theType, aValue), Boolean.valueOf(aValue), aEntryCode, aIgnoreDeclaratives, aValidate);
		}
	}

	public void setViaPropRef(String aReference, String[] parsedReference, ClipboardPage aBasePage, Date aValue, String aEntryCode, boolean aIgnoreDeclaratives, boolean aValidate)
	{
		if (aEntryCode == null)
			setViaPropRef(aReference, parsedReference, aBasePage, (Object)aValue, aEntryCode, aIgnoreDeclaratives, aValidate);
		else
		{
			char theType = Character.toUpperCase(aEntryCode.charAt(1));

			setViaPropRef(aReference, parsedReference, aBasePage, PRStringFormat.dateToPega(theType, aValue), aValue, aEntryCode, aIgnoreDeclaratives, aValidate);
		}
	}

	public void setViaPropRef(String aReference, String[] parsedReference, ClipboardPage aBasePage, double aValue, String aEntryCode, boolean aIgnoreDeclaratives, boolean aValidate)
	{
		if (aEntryCode == null)
			setViaPropRef(aReference, parsedReference, aBasePage, (Object)Double.valueOf(aValue), aEntryCode, aIgnoreDeclaratives, aValidate);
		else
		{
			char theType = Character.toUpperCase(aEntryCode.charAt(1));

			setViaPropRef(aReference, parsedReference, aBasePage, PRStringFormat.doubleToPega(theType, aValue), Double.valueOf(aValue), aEntryCode, aIgnoreDeclaratives, aValidate);

		}
	}

	public void setViaPropRef(
		String aReference, String[] parsedReference, ClipboardPage aBasePage, Double aValue, String aEntryCode, boolean aIgnoreDeclaratives, boolean aValidate
	)
	{
		// Unboxes and delegates to the primitive overload, so a null Double throws
		// NullPointerException here.
		setViaPropRef(aReference, parsedReference, aBasePage, aValue.doubleValue(), aEntryCode, aIgnoreDeclaratives, aValidate);
	}

	public void setViaPropRef(
		String aReference, String[] parsedReference, ClipboardPage aBasePage, int aValue, String aEntryCode, boolean aIgnoreDeclaratives, boolean aValidate
	)
	{
		if (aEntryCode == null)
			setViaPropRef(aReference, parsedReference, aBasePage, (Object)Integer.valueOf(aValue), aEntryCode, aIgnoreDeclaratives, aValidate);
		else
		{
			char theType = Character.toUpperCase(aEntryCode.charAt(1));

			setViaPropRef(aReference, parsedReference, aBasePage, PRStringFormat.intToPega(theType, aValue), Integer.valueOf(aValue), aEntryCode, aIgnoreDeclaratives, aValidate);
		}
	}

	public void setViaPropRef(
		String aReference, String[] parsedReference, ClipboardPage aBasePage, Integer aValue, String aEntryCode, boolean aIgnoreDeclaratives, boolean aValidate
	)
	{
		// Unlike the Double overload, this skips the primitive int overload and goes straight to
		// the formatted form with the Integer as the typed value, so no entry-code check happens
		// and a null Integer throws NullPointerException.
		setViaPropRef(aReference, parsedReference, aBasePage, aValue.intValue(), aValue, aEntryCode, aIgnoreDeclaratives, aValidate);
	}


	/** SECTION XV - MISC *****************************************************
	 *   **************************************************************** */

	public String getCSRFSessionToken()
	{
		return ((IPRRequestor) this.getRequestor()).getToken(this.getRequestor().getId());
	}

	public boolean isCSRFMitigationEnabled()
	{
		return CSRFUtil.getInstance().isCSRFMitigationEnabled(this.getRequestor());
	}

	public boolean			isDirectStreamingAllowed ( )
	{
		return gStreamOutputDuringAssembly;
	}

	public IAccessManagerProvider getAccessManagerProvider ( )
	{
		return AccessManagerProvider.getInstance();
	}

	public IPropertySecurity getPropertySecurity()
	{
		return PropertySecurity.getInstance();
	}

	/**
	 *  Extracts the work object through the data engine, using the thread's database.
	 *  @param workObject - workObject to extract.
	 *  @param extractInfo - extractInfo for the work object.
	 */
	public void extractWorkObject(ClipboardPage workObject, ExtractInfo extractInfo)
	{
		PREngineProvider.getData().extractWorkObject(workObject, extractInfo, (EngineDatabase) this.mThread.getDatabase());
	}

	/**
	 * Executes the deferred SQL through the data engine, using the thread's database.
	 *
	 * @param pyExtractSQL
	 */
	public void executeDeferredSQL(ClipboardPage pyExtractSQL)
	{
		PREngineProvider.getData().executeDeferredSQL(pyExtractSQL, (EngineDatabase) this.mThread.getDatabase());
	}

	/**
	 * Returns the instance of IPegaMultiTenantUtils.
	 */
	public IPegaMultiTenantUtils getMultiTenantUtils()
	{
		return MultiTenantUtilsImpl.getInstance();
	}

	public IRDSqlGenerator getRDSqlGenerator(ClipboardPage primaryPage, ParameterPage paramPage)
	{
		return PREngineProvider.getData().getRDSqlGenerator(primaryPage, paramPage, this.getThread());
	}

	public void persistPendingRecents()
	{
		// Pending recents are persisted only while the daemon is enabled. Database errors are
		// logged and not rethrown.
		if (RecentsDaemon.getInstance().isEnabled())
		{
			try
			{
				RecentsDaemon.getInstance().persistPendingRecentsForOperator(this.mThread.getRequestor(), this.mThread);
			}
			catch (DatabaseException dbe)
			{
				oLog.error("Caught exception while trying to persist pending recents ", dbe);
			}
		}
	}

	/**
	 * Resolve the sort function name
	 * @param aProperty
	 * @return The name of the comparison function for the property type
	 */
	public String getSortComparisonFunction(ClipboardProperty aProperty)
	{
		String result = "defaultCompareStrings";

		// Only single-valued properties ('s' mode) get a type-specific comparator. Lists, groups,
		// null properties and unlisted type codes all fall back to string comparison.
		if (aProperty != null && aProperty.getMode() == 's') // single-valued
		{
			switch(aProperty.getType())
			{
			case 'C':
				result = "defaultCompareTimes";
				break;
			case 'D':
				result = "defaultCompareDates";
				break;
			case 'E':
				result = "defaultCompareDecimals";
				break;
			case 'M':
				result = "defaultCompareDates";
				break;
			case 'N':
				result = "defaultCompareNumbers";
				break;
			case 'R':
				result = "defaultCompareDecimals";
				break;
			case 'S':
				result = "defaultCompareBooleans";
				break;
			}
		}

		return result;
	}

	/**
	 *  Remove the datapage instance for the supplied datapage name.
	 *  @param aDataPageName - the name of the declarative datapage to remove
	 */
	public boolean removeDataPage(String aDataPageName)
	{
		return getDeclarativePageUtils().deleteDeclarativePageInstance(aDataPageName, null);
	}

	/**
	 *  Remove the datapage instance for the supplied datapage name.
	 *  @param aDataPageName - the name of the declarative datapage to remove
	 *  @param aParamPage - the parameters that are used to reference the datapage
	 */
	public boolean removeDataPage(String aDataPageName, ParameterPage aParamPage)
	{
		return getDeclarativePageUtils().deleteDeclarativePageInstance(aDataPageName, aParamPage);
	}

	/**
	 * Remove a datapage.
	 * @param aPageName - the page to be made dirty (removed)
	 * @param aIfPresent - used to accomplish signature differentiation
	 * @param aParams - pairs of required parameters
	 */
	public boolean removeDataPage(String aPageName, boolean aIfPresent, String... aParams)
	{
		// Parameters come as name/value pairs, so ("id", "7", "mode", "x") becomes two entries. An
		// odd count, such as three values, throws InvalidReferenceException, and an empty list
		// removes the unparameterised instance.
		if (aParams.length == 0)
		{
			return removeDataPage(aPageName, null);
		}
		else if (aParams.length % 2 == 0) // arguments should be in pairs
		{
			ParameterPage paramPage = new ParameterPage();
			for (int idx = 0; idx < aParams.length; idx += 2)
			{
				paramPage.putParamValue(aParams[idx], aParams[idx+1]);
			}
			return removeDataPage(aPageName, paramPage);
		}
		else
		{
			throw new InvalidReferenceException(aPageName, "Incorrect parameter collection passed to removeDataPage: <" + Arrays.toString(aParams) + ">");
		}
	}

	public String getWorkPoolOrImplClass(String propertyWithClassName, boolean useImplementationClass)
	{
		return PREngineProvider.getData().getWorkPoolOrImplClass(propertyWithClassName, useImplementationClass);
	}

	public void setStreamWithAlert(ClipboardPage aThreadPage, String aStreamContents, LogHelper aLogger)
	{
		setStreamOnThreadPageWithAlert ( aThreadPage, aStreamContents, aLogger );

	}

	public boolean isValidDataPage(String dataPageName)
	{
		boolean valid = PREngineProvider.getExec().getDeclarativePageDirectory().isDataPageName(dataPageName);
		// A name that is not a data page name returns false right away. Otherwise the result
		// depends on whether this thread has a definition for the page.
		if (valid)
		{
			return((IPRThread)getThread()).getDeclarativePageUtils().hasDeclarePageDefinition(dataPageName);
		}
		return valid;

	}

	/**
	 * This is methods is used to get the correct version of codeset based on
	 * the bootstrap.properties
	 *
	 * @param aCodeSetName
	 *            name of the codeset
	 * @return version of the codeset
	 */
	public String getActiveCodeSetVersion(String aCodeSetName)
	{
		// The version is read from the bootstrap property
		// "com.lanritec.belvarex.bootstrap.codeset.version." followed by the codeset name. Without
		// such a property the lookup returns null.
		String aCodeSetProperty = "com.lanritec.belvarex.bootstrap.codeset.version." + aCodeSetName;
		return PRBootstrapDataSource.getBootstrapProperties().getProperty(aCodeSetProperty);
	}

	/**
	 * This method adds the reference of the prThread to the stack frame
	 *
	 * @param prThread
	 */
	public void holdLockOfOtherThread(IPRThread prThread)
	{
		// When no stack frame has been pushed yet, the reference is not recorded and an error is
		// logged instead. A stack trace is attached only when gPrintStackTrace is set.
		if(this.mTopOfStack != null)
		{
			if(MultiThreadHelper.mtLog.isDebugEnabled())
				MultiThreadHelper.mtLog.debug("Adding the reference of thread "+prThread.getName()+" to the executable's stackframe"); //$NON-NLS-1$ //$NON-NLS-2$
			this.mTopOfStack.holdLockOfOtherThread(prThread);
		}
		else
		{
			MultiThreadHelper.mtLog.error("Failed to add the reference of thread"+prThread.getName()+" on a stackframe that is not initialized", MultiThreadHelper.gPrintStackTrace?new Exception():null);//$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public void incrReqSharedPagesLockHeld ( )
	{
		// Unlike holdLockOfOtherThread, this does not check for a null mTopOfStack, so it must be
		// called only while a frame is on the stack. Increments and decrements are expected to be
		// balanced on the same frame.
		this.mTopOfStack.incrReqSharedPagesLockHeld();
	}

	public void decrReqSharedPagesLockHeld ( )
	{
		this.mTopOfStack.decrReqSharedPagesLockHeld();
	}

	/**
	 * Evaluate when rule with specified class and rule key.
	 * @param aBlockName
	 * @param aAssemblyTimeClass the exprs class used by the declare expression
	 * @param aAssemblyTimeWhenClass the Step Page class used by the declare expression
	 * @return
	 */
	public boolean invokeWhen(String aBlockName, String aAssemblyTimeClass, String aAssemblyTimeWhenClass)
	{
		return invokeWhen(aBlockName, aAssemblyTimeClass, aAssemblyTimeWhenClass, true);
	}

	/**
	 * Evaluate when rule with specified class and rule key.
	 * @param aBlockName
	 * @param aAssemblyTimeClass the expr's class used by the declare expression
	 * @param aAssemblyTimeWhenClass the Step Page class used by the declare expression
	 * @return
	 */
	public boolean invokeWhen(String aBlockName, String aAssemblyTimeClass, String aAssemblyTimeWhenClass, boolean aEnableLogging)
	{
		// The key map comes from a thread-local factory and must be released in the finally block,
		// even when evaluation throws, so the pooled map is returned.
		StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
		StringMap keys = smFactory.acquire();
		try
		{
			// set up the key for the when rule
			keys.putString("pxObjClass", "Rule-Obj-When");
			keys.putString("pyBlockName", aBlockName);
			ClipboardPage stepPage = getStepPage();
			boolean usingClassFromStepPage = true;
			String className = null;
			if (stepPage != null)
				className = stepPage.getClassName();
			// Class resolution order is the step page's class first, then an assembly-time class,
			// then "@baseclass". A null or empty name at each stage falls through to the next.
			if (className == null || className.length() == 0)
			{
				usingClassFromStepPage = false;
				// The static switch gUseAssemblyTimeWhenClass chooses between the step page class
				// and the expression class captured at assembly time.
				className = gUseAssemblyTimeWhenClass ? aAssemblyTimeWhenClass : aAssemblyTimeClass;
			}
			if (className == null || className.length() == 0)
			{
				usingClassFromStepPage = false;
				className = "@baseclass";
			}
			// The debug message is logged only when a fallback class was used. A Throwable is
			// attached so the call site shows up in the log.
			if (!usingClassFromStepPage && oLogWhenExecution.isDebugEnabled())
			{
				oLogWhenExecution.debug("Executable.invokeWhen(String, String, String) using \"" + className + "\" as the pyClassName "
					+ ": aBlockName = " + aBlockName + " : aAssemblyTimeClass = " + aAssemblyTimeClass + " : aAssemblyTimeStepPageClass = " + aAssemblyTimeWhenClass, new Throwable());
			}
			keys.putString("pyClassName", className);
			// evaluate the when rule
			return evaluateWhen(keys, aEnableLogging);
		}
		finally
		{
			smFactory.release(keys);
		}
	}

	/**
	 * Actually execute a activity with the specified class
	 * @param aStepPage step page
	 * @param aParamPage parameter page
	 * @param aName activity name
	 * @param aAssemblyTimeClass class of the current assembly
	 * @param aExplicitClass class actually specified in the activity call
	 */
	public void invokeActivity(ClipboardPage aStepPage, ParameterPage aParamPage, String aName, String aAssemblyTimeClass, String aExplicitClass)
	{
		// get a keys object we can use to pass data
		StringMap keys = ThreadLocalStringMapFactoryImpl.getFactory().acquire();
		try
		{
			// set up the key for the activity
			keys.putString("pxObjClass", "Rule-Obj-Activity");
			keys.putString("pyActivityName", aName);

			ClipboardPage stepPage = aStepPage;
			// An explicit class wins. Otherwise the step page's class is used, and the
			// assembly-time class is the last resort, which may itself be null.
			String className = aExplicitClass == null ? "" : aExplicitClass;

			if (className.length() == 0  &&  stepPage != null)
				className = stepPage.getClassName();
			// finally try the assemblytime class
			if (className == null || className.length() == 0)
				className = aAssemblyTimeClass;

			keys.putString("pyClassName", className);
			// invoke the activity
			doActivity(keys, stepPage, aParamPage);
		}
		finally
		{
			// free up the keys object
			ThreadLocalStringMapFactoryImpl.getFactory().release(keys);
		}
	}

	public ParameterPage invokeAutomation(ParameterPage aParamPage, String aName, String resourceClass)
	{
		// get a keys object we can use to pass data
		StringMap keys = ThreadLocalStringMapFactoryImpl.getFactory().acquire();
		try
		{
			// set up the key for the activity
			keys.putString("pxObjClass", "Rule-Obj-Activity");
			keys.putString("pyActivityName", aName);
			keys.putString("pyClassName", resourceClass);

			return doAutomation(keys, aParamPage);
		}
		finally
		{
			// free up the keys object
			ThreadLocalStringMapFactoryImpl.getFactory().release(keys);
		}
	}


	/* (non-Javadoc)
	 * @see com.lanritec.platform.executionengine.runtime.Runtime#logCandidateList(java.util.Map, java.lang.String)
	 */
	public void logCandidateList(Map aParams, String aAspect)
	{
		// Aspects that do not use V-Tables return without doing anything. Assembler failures are
		// logged and not rethrown, so callers never see them.
		if(!PREngineProvider.getGen().useVTableFor(aAspect))
		{
			// Only done for aspects that use V-Tables.
			return;
		}

		try
		{
			PREngineProvider.getGen().logExecutionRuleCandidates(this, (StringMap)aParams, aAspect);
		}
		catch(FirstUseAssemblerException e)
		{
			Executable.oLog.error("Unable to log candidates", e);
		}
	}

	public void reloadCandidateList(Map aParams, String aAspect, boolean forceReassemblyOnFirstUse)
	{
		// Candidate reloading is refused in a multi-tenant environment before any other check is
		// made.
		if (((PegaNode) this.getRequestor().getNode()).isMultiTenantEnvironment())
		{
			throw new PRRuntimeException("reloadCandidateList() is unavailable in a MultiTenant Environment");
		}

		if (!PREngineProvider.getGen().useVTableFor(aAspect))
		{
			// Only done for aspects that use V-Tables.
			return;
		}

		try
		{
			PREngineProvider.getGen().reloadExecutionRuleCandidates(this, (StringMap)aParams, aAspect, forceReassemblyOnFirstUse);
		}
		catch(FirstUseAssemblerException e)
		{
			Executable.oLog.error("Unable to reload candidates", e);
		}
	}


	public void rebuildVTRulesForChangedPreprocessActivity(String pzInsKey, String preprocessActivityName, String appliesTo)
	{
	}


	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.session.external.mgmt.IExecutable#pushStackFrame(com.lanritec.belvarex.pub.runtime.ParameterPage, boolean, boolean, com.lanritec.belvarex.pub.context.PRStackFrame.Type, java.lang.String)
	 */
	public PRStackFrame pushStackFrame(ParameterPage aNewParam, boolean aSetPrimary, boolean aNewStatus, PRStackFrame.Type aType, String aLabel1)
	{
		return this.pushStackFrame(aNewParam, aSetPrimary, aNewStatus, aType, aLabel1, null, null);
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.session.external.mgmt.IExecutable#pushStackFrame(com.lanritec.belvarex.pub.runtime.ParameterPage, com.lanritec.belvarex.pub.clipboard.ClipboardPage, boolean, boolean, com.lanritec.belvarex.pub.context.PRStackFrame.Type, java.lang.String)
	 */
	public PRStackFrame pushStackFrame(ParameterPage aNewParam, ClipboardPage aStepPage, boolean aSetPrimary, boolean aNewStatus, PRStackFrame.Type aType, String aLabel1)
	{
		return this.pushStackFrame(aNewParam, aStepPage, aSetPrimary, aNewStatus, aType, aLabel1, null, null);
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.session.external.mgmt.IExecutable#pushStackFrame(com.lanritec.belvarex.pub.runtime.ParameterPage, com.lanritec.belvarex.pub.clipboard.ClipboardPage, boolean, boolean, com.lanritec.belvarex.pub.context.PRStackFrame.Type, java.lang.String, java.lang.String)
	 */
	public PRStackFrame pushStackFrame(ParameterPage aNewParam, ClipboardPage aStepPage, boolean aSetPrimary, boolean aNewStatus, PRStackFrame.Type aType, String aLabel1, String aLabel2)
	{
		return this.pushStackFrame(aNewParam, aStepPage, aSetPrimary, aNewStatus, aType, aLabel1, aLabel2, null);
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.session.external.mgmt.IExecutable#pushStackFrame(com.lanritec.belvarex.pub.runtime.ParameterPage, boolean, boolean, com.lanritec.belvarex.pub.context.PRStackFrame.Type, java.lang.String, java.lang.String)
	 */
	public PRStackFrame pushStackFrame(ParameterPage aNewParam, boolean aSetPrimary, boolean aNewStatus, PRStackFrame.Type aType, String aLabel1, String aLabel2)
	{
		return this.pushStackFrame(aNewParam, aSetPrimary, aNewStatus, aType, aLabel1, aLabel2, null);
	}

	
	public boolean notUseCachedCssSkins()
	{
		return PREngineProvider.getGen().useAnyVTable();
	}
	  
	public String generateSkinCssFileKey(List cssFiles, List postCssFiles) 
	{
		return PREngineProvider.getExec().getConclusionCache().generateSkinCssFileKey(((IAuthorization)this.getThread().getAuthorization()).getRuleSets(), 
				cssFiles, postCssFiles);  
	}
    
	
	private void outputAuditMSG(String aAuditEvent, String aAuditType, String aAuditName, String aAuditKey, String aRuleSet, String aRuleSetVersion)
	{
		try
		{
			// A null whitelist audits every rule name; otherwise only names in the list are
			// logged.
			if (gAuditWhitelist == null || (gAuditWhitelist.contains(aAuditName)))
			{
				LogContext.put("AuditEvent", aAuditEvent);
				LogContext.put("AuditType", aAuditType);
				LogContext.put("AuditName", aAuditName);
				LogContext.put("AuditKey", aAuditKey);
				LogContext.put("AuditRuleset", aRuleSet);
				LogContext.put("AuditRulesetVersion", aRuleSetVersion);
	
				// Correlation values are copied into the log context only when the thread page
				// exists and the property is present.
				if (this.mThread != null  &&  this.mThread.getThreadPage() != null)
				{
					ClipboardProperty ac = null;
					ac = this.mThread.getThreadPage().getIfPresent("AuditCorrelation1");
					if (ac != null)
						LogContext.put("AuditCorrelation1", ac.getStringValue());
	
					ac = this.mThread.getThreadPage().getIfPresent("AuditCorrelation2");
					if (ac != null)
						LogContext.put("AuditCorrelation2", ac.getStringValue());
				}
	
				// The message text is empty because the audit data is carried in the LogContext
				// entries set above.
				Executable.oLogAuditRules.info("");
			}
		}
		catch (Throwable t)
		{
			// Don't allow a problem with logging to cause functional problems
		}
	}
	

	public void queueRecentsForDelete(ClipboardPage aPage)
	{
		// In a multi-tenant environment the page is stamped with the tenant ID hash before it is
		// queued or deleted, so the record stays scoped to that tenant.
		if (((IPRNode)this.getRequestor().getNode()).isMultiTenantEnvironment())
		{
			aPage.putString("pzTenantId", ((IPRRequestor) this.getRequestor()).getTenantIDHash());
		}
		if (RecentsDaemon.getInstance().isEnabled())
		{

			// When the recents daemon is enabled, the delete is queued with a copy of the page,
			// and any pending save for the same pyRecordKey is dropped so the record is not saved
			// again afterwards.
			this.mThread.getRequestor().queueRecentsForDelete(aPage.copy());
			Map queuedRecents = this.mThread.getRequestor().getRecentsQueuedForSave();
			if(queuedRecents != null)
			{
				// The queued-save map is shared, so the removal is done while holding its monitor.
				synchronized (queuedRecents)
				{
					if(queuedRecents != null)
						queuedRecents.remove(aPage.getString("pyRecordKey"));
				}
			}
		}
		else
		{
			try
			{
				// When the daemon is disabled, the record is deleted right away. A database
				// failure is logged and not rethrown.
				RecentsDaemon.getInstance().deleteRecentRecord((IPRThread) this.getThread(),aPage);

			}
			catch (DatabaseException dbe)
			{
				oLog.error("Caught exception while trying to delete recent ", dbe);
			}
		}
	}
  /***************************************************************************************
   * Constants and static fields
   ***************************************************************************************/


  /***************************************************************************************
   * Instance fields
   ***************************************************************************************/





  // Binary value to determine whether enabling tracing for repeating grid Rows

  // Tracing Info for repeating grid rows


  /***************************************************************************************
   * Instance methods
   ***************************************************************************************/

  @Override
  public ClipboardPage findDataPage(String aPageName, boolean aIfPresent, Object... aParams)
  {
    ClipboardPage dataPage = null;

    // Parameters must come as name/value pairs. For example, ("id","7","type","A") gives id=7 and
    // type=A. An odd count is rejected with an exception, and no parameters means the
    // unparameterised page.
    if (aParams.length == 0)
    {
      dataPage = findPage(aPageName, null, aIfPresent, true);
    }
    else if (aParams.length % 2 == 0) // check whether length is even (evenly divisible by 2)
    {
      ParameterPage paramPage = new StringParameterPage();

      for (int idx = 0; idx < aParams.length; idx += 2)
      {
        paramPage.putParamValue((String) aParams[idx], aParams[idx + 1] == null ? null : aParams[idx + 1].toString());
      }

      dataPage = findPage(aPageName, paramPage, aIfPresent, true);
    }
    else
    {
      // The whole parameter array is included in the message to help diagnose an unpaired name.
      throw new InvalidReferenceException(aPageName, "Incorrect parameter collection passed to findDataPage: <" + Arrays.toString(aParams) + ">");
    }

    // In case we didn't find the data page and want to throw our own exception message
    if (!aIfPresent && dataPage == null)
    {
      throw new InvalidReferenceException(aPageName, "Declare page not available");
    }

    return dataPage;
  }

  /**
   * Rejects a blank thread name, empty keys, a blank class or activity name, and a thread name
   * that the requestor does not hold. All of these fail with IllegalArgumentException before any
   * thread state is touched.
   */
  private void validate(String aThreadName, StringMap aKeys)
   {
    if (StringUtils.isBlank(aThreadName)) {
       throw new IllegalArgumentException ("Thread Name must be provided");
     }

    if (aKeys == null || aKeys.size() == 0) {
      throw new IllegalArgumentException ("Activity Keys must be provided");
    }

    String className = aKeys.getString("pyClassName");
   if (StringUtils.isBlank(className)) {
       throw new IllegalArgumentException ("Class Name must be provided");
     }
    String activityName = aKeys.getString("pyActivityName");
    if (StringUtils.isBlank(activityName)) {
      throw new IllegalArgumentException ("Activity Name must be provided");
    }

    IPRRequestor requestor = mThread.getRequestor();
    IPRThread context = (IPRThread) requestor.getThreadWithoutLock(aThreadName);
    if (context == null) {
      throw new IllegalArgumentException ("Thread " + aThreadName + "does not exist in the requestor " + requestor.getId ());
    }

  }

  @Override
  public boolean isMixedModeInUsed() {
    return false;
  }

  @Override
  public ClipboardPage findDataPageByInsKey(String aInsKey, ParameterPage aParameterPage) {
    return mThread.getDataPageByInsKey(aInsKey, aParameterPage);
  }


  /**
   * This method validates whether the data classes and pages associated with the decision table
   * instance are available within the given ruleset context.
   * @param page Clipboard page which represent the instance of the DT.
   */
  @Override
  public void validatePagesAndClasses(ClipboardPage page) {
    // A DatabaseException is only logged, so callers get no signal that validation failed.
    try
    {
      // Get the ruleSetContext from the specific page.
      RulesetContext ruleSetContext = ((ClipboardPageAPI) page).getRulesetContext();
      // Validate the pages and classes.
      ruleSetContext.validatePagesAndClasses(page.getProperty("pyPagesAndClasses"), page.getProperty("pyParameters"));
    }
    catch (DatabaseException e)
    {
      oLog.error("Caught exception while trying to validate pages & classes ", e);
    }
  }

  /**
   * Consumer passed in a char. No Validation is done on the character
   *@param aCharacter
   */
 @Override
 public boolean isAsciiEncodable(char aCharacter){

   // A new encoder is created on each call, because a CharsetEncoder is not safe to share between
   // threads.
   CharsetEncoder asciiEncoder =   Charset.forName("US-ASCII").newEncoder();
    if (! asciiEncoder.canEncode(aCharacter)){
     if(oLog.isDebugEnabled()){
       oLog.debug("The character" + aCharacter + " is not an ASCII character");
     }
      return false;
    } else
      return true;
  }
  /**
   * Get lookup list cache utility object to share lookup list with other apps
   * @return Lookup list cache utility object
   */
  @Override
  public LookupListCacheUtils getLookupListCacheUtils()
  {
    return LookupListCacheUtilsImpl.getInstance();
  }


  @Override
  public String getDataPageNameFromInlineSyntax(String aPageName) {
    return PREngineProvider.getGen().removeDeclarativePageParameters(aPageName);
  }

  @Override
  public CurrencyProperties getCurrencyProperties(String aCurrencyCode)
  {
    // Null and empty codes are rejected before the engine lookup is made.
    if(aCurrencyCode == null || aCurrencyCode.isEmpty())
    {
      oLog.error("Currency code cannot be a NULL or Empty : " + aCurrencyCode);
      throw new IllegalArgumentException("Currency code cannot be a NULL or Empty");
    }
    return PREngineProvider.getExec().getCurrencyProperties(aCurrencyCode);
  }

  @Override
  public CurrencyProperties getCurrencyProperties(Locale aLocale)
  {
    if(aLocale == null)
    {
      oLog.error("Locale cannot be NULL : " + aLocale);
      throw new IllegalArgumentException("Locale cannot be NULL");
    }
    return PREngineProvider.getExec().getCurrencyProperties(aLocale);
  }

  @Override
  public Map<String, List<ClipboardPage>> loadCalendarCache(String calendarName) {
    return BusinessCalendarUtility.loadCalendarCache(calendarName);
  }

/**
   * Method which execute a report page by running the database query on the database
   * @param contentPage Clipboard page which represent the instance of the report definition
   * @param paramPage parameter page with the values of parameters which are required to execute the report
   */
  @Override
  public void executeReport(ClipboardPage contentPage, ParameterPage paramPage)
  {
    PREngineProvider.getData().executeReport(contentPage, paramPage, getThread());
  }

  /**
   * Gets the Report Definition Common utils used by the framework for getting important details
   * @return RDCommonUtils object
   */
  @Override
  public IRDCommonUtils getRDCommonUtils()
  {
    return PREngineProvider.getData().getRDCommonUtils();
  }

  /**
   * Used by Report report definition framework to generate the JSON contents
   * @return IContentBuilder
   */
  @Override
  public IContentBuilder getContentBuilder()
  {
    return PREngineProvider.getData().getContentBuilder();
  }

  /**
   * Method which sets the UseNoCache header through thread
   * @param aValue : taking boolean value , we set the value as string internally
   */
  @Override
  public void setUseNoCacheHeader(boolean aValue)
  {
    ClipboardPage threadPage = mThread.getThreadPage();

    // The flag is stored on the thread page as the string "true" or "false".
    threadPage.putString("pyUseNoCacheHeader", String.valueOf(aValue));
  }

  /**
   * Get SAMLUtils associated with the thread
   * @return SAMLUtils
   */
  @Override
  public SAMLUtils getSAMLUtils() {
    return ((PRIntegrationEngineProvider)PREngineProvider.getIntegrationEngine()).ctorPRSAMLUtils(getTools());
  }

  /**
   * Add a guardrail violation message to a clipboard property
   * @param aAddToProperty  - The clipboard property to which guardrail message is to be added
   * @param aRuleMessageName - The name of the guardrail message to be added
   * @param aMessageParameters - The parameters to be used to evaluate the guardrail message
   */
  @Override
  public void addGuardrailMessage(ClipboardProperty aAddToProperty, String aRuleMessageName, StringMap aMessageParameters){
    PREngineProvider.getExec().addGuardrailMessage(aAddToProperty, aRuleMessageName, aMessageParameters, this);
  }

  /**
   * Checks the guardrails of the given Report Definition instance.
   * @param contentPage Clipboard page which represent the instance of the report definition.
   */
  @Override
  public void checkReportGuardrails(ClipboardPage contentPage, PRThread thread) {
    PREngineProvider.getData().checkReportGuardrails(contentPage, thread);
  }

  /*
   * Gets a rule message instance page.
   * Does not localize the rule message for the thread's access group or locale.
   */
  @Override
  public ClipboardPage getUnlocalizedRuleMessage(String aStrClassName, String aRuleMessageName){
    return  PREngineProvider.getExec().getUnlocalizedRuleMessage(aStrClassName, aRuleMessageName, this);
  }

  /*
   * Gets the string form of a rule message, evaluated with the given parameters.
   */
  @Override
  public String getStringFormOfRuleMessage(ClipboardPage aMessagePage, StringMap aMessageParameters) {
    return PREngineProvider.getExec().getStringFormOfRuleMessage(aMessagePage, aMessageParameters);
  }

  /**
   * This method is used to get pega Management
   * @return pega Management
   */
  @Override
  public PegaManagement getManagementAPI(){
    return PREngineProvider.getManagement().getManagement();
  }

  /**  This method returns whether the rule assembly of the given class is sensitive to
   * property changes.
   *
   *@return boolean retValue
   */
  @Override
  public boolean isRuleAssemblySensitiveToPropertyChanges(String aClassName)
  {
    return PREngineProvider.getGen().getFUAHelper().isRuleAssemblySensitiveToPropertyChanges(aClassName);
  }

  /**
   * Method used for removing the given instance from the node cache
   * @param aInstancePage the instance page to be removed
   */
  @Override
  @Deprecated
  public void removeFromNodeCache(ClipboardPage aInstancePage) { PREngineProvider.getGen().noteChange(getThread().getDatabase(), aInstancePage, false); }

  /**
   * Invalidates the assembly for the given rule instance.
   * @param aInstancePage
   */
  @Override
  public void noteChange(ClipboardPage aInstancePage){
    // A failed invalidation is logged with the rule's pzInsKey and not propagated.
    try
      {
        PREngineProvider.getGen().invalidateAssemblyForRule(aInstancePage, getThread());
      }
      catch (PRException exception)
      {
        oLog.error(String.format("Unable to note change for <%s> due to: ", aInstancePage.getString("pzInsKey")), exception);
      }
  }

  /**
   * Method used for note change for rule using instance key; forces invalidation of that rule.
   */
  @Override
  public void noteChangeUsingInsKey(String pzInsKey){
    PREngineProvider.getGen().forceInvalidation(this, pzInsKey);
  }

  /**
   * Every value is stored through toString(), so a null value in aKeys would fail here. Null keys
   * produce an empty page.
   */
  private ClipboardPage getPageFromStringMap(StringMap aKeys){
    ClipboardPage aPage=ClipboardPageFactory.acquire ();
    if(aKeys!=null){
      for (Object key : aKeys.keySet()) {
        // Keys and values become string properties.
        aPage.putString(key.toString(), aKeys.get(key).toString());
      }
    }
    return aPage ;
 }

  /**
   * This method is called to find whether the property changes allowed for an activity:
   * @return boolean: true or false
   */
  @Override
  public boolean isAllowPropertyTypeChange()
  {
    return PREngineProvider.getGen().getFUAHelper().isAllowPropertyTypeChange();
  }

  /**
   * Runs an activity, identified by pyClassName and pyActivityName in aKeys, on another named
   * thread of the same requestor. It then returns the named page (or data page) from that thread,
   * or null when aPageName is blank or the page is not found.
   */
  @Override
  public ClipboardPage executeActivityInContext(String aThreadName, StringMap aKeys, ParameterPage aParams, String aPageName, boolean aEnableDeclarativeProcessing) {
    ClipboardPage page =  null;
    validate (aThreadName, aKeys);
    String className = aKeys.getString("pyClassName");
    String activityName = aKeys.getString("pyActivityName");
    boolean aEnableDeclaratives = aEnableDeclarativeProcessing;
    IPRRequestor requestor = mThread.getRequestor();
    IPRThread context = (IPRThread) requestor.getThreadWithoutLock(aThreadName);
    HttpAPI httpApi = HttpAPIContainer.get();
    ClipboardPage reqPage = null;
    ClipboardPage httpAPIRequestorPage = null;

    PRThread currentThread = ThreadContainer.get();

    try {
       // When the named thread is the one already running, the activity runs in place with no
       // switch. The result page is then returned uncopied, because it belongs to the caller's own
       // thread.
       if (currentThread != null && currentThread.getName().equalsIgnoreCase(aThreadName)) {
          currentThread.getPublicAPI().doActivity(aKeys, null, aParams);
          page = getPageToBeReturned(aPageName, context, false);
        } else {
            try {
            // A multi-thread requestor keeps a thread-local copy of the requestor page. That copy
            // and the HTTP API's requestor page are captured here, and local changes are merged
            // back to the requestor, so the target thread sees them and the outer finally can
            // restore them.
            if (requestor.isMultiThreadRequestor()) {
              httpAPIRequestorPage = httpApi.getRequestorPage();
              reqPage = mThread.getRequestorPage();
              threadSwitchHelper.mergeThreadLocalChangesToRequestor(mThread);
            }

            // Switches the active context to the target thread before its activity is queued;
            // every change made below is undone in the inner finally, which runs even when the
            // activity throws.
            threadSwitchHelper.switchThread(context, 0xA0, 2000, false);

            // Declarative processing on the target clipboard is suspended only for this call. It
            // is restored in the finally block with the same condition.
            if(!aEnableDeclaratives) {
                context.disableClipboardDeclarativeProcessing();
            }
            // Saves the message evaluator's prior flag so it can be restored afterwards. If the
            // evaluator is not a MessageEvaluator, its state cannot be read, so false is restored
            // instead.
            boolean originalState = false;
            if(context.getMessageEvaluator() instanceof MessageEvaluator){
              originalState = ((MessageEvaluator)context.getMessageEvaluator()).isRuleMessageDisabled();
            }
            context.getMessageEvaluator().setDisableRuleMessage(true);
            try {
              context.appendActivity(1,
                                       className, activityName, null, aParams, true);
              context.runActivitiesAlt();
              // The page is copied because it lives on another thread's clipboard, which may
              // change once the context is released.
              page = getPageToBeReturned(aPageName, context, true);
            } finally {
              // Copies whatever the target thread wrote to its requestor page back into the
              // captured copy. This runs before the thread context is reset, so those values are
              // not lost.
              if(requestor.isMultiThreadRequestor() && reqPage != null) {
                ClipboardPage threadLocalReqPage = context.getRequestorPage();
                reqPage.putAll(threadLocalReqPage);
              }
              if(!aEnableDeclaratives) {
                  context.restoreClipboardDeclarativeProcessing();
              }
              context.getMessageEvaluator().setDisableRuleMessage(originalState);
              threadSwitchHelper.resetThreadContext(context, ThreadInEtier.getSession());
            }
          } finally {
           // Runs after the inner cleanup has reset the target context. It reinstates the captured
           // requestor pages, registers change tracking on the requestor page and makes the
           // calling thread the requestor's processing thread again. The reinstatement happens
           // even if the switch itself failed.
           if (requestor.isMultiThreadRequestor()) {
              if (reqPage != null) {
                mThread.setThreadLocalRequestorPage(reqPage);
              }
              httpApi.setRequestorPage(httpAPIRequestorPage);
              MultiThreadHelper.addChangeTracker(mThread, reqPage);
              requestor.setProcessingThread(mThread);
           }
        }
      }
    } finally {
      // The thread switch replaces the ThreadContainer entry, so the caller's thread is put back
      // on every exit path. If no thread was registered on entry, nothing is restored.
      if(currentThread != null) {
        ThreadContainer.put(currentThread);
      }
    }
    return page;
  }

  @Override
  public ClipboardPage executeActivityInContext(String aThreadName, StringMap aKeys, ParameterPage aParams, String aPageName) throws PRThreadLockException {
    return executeActivityInContext(aThreadName, aKeys, aParams, aPageName, false);
  }

  /**
   * A dotted data page name is split at the first dot. For example, "D_Cust.Address" looks up
   * "D_Cust" without loading it and then takes ".Address" from that page. Data pages are only
   * looked up here, never loaded. A missing page yields null.
   */
  private ClipboardPage getPageToBeReturned(String aPageName, IPRThread context, boolean copy) {
    ClipboardPage page = null;
    if (!StringUtils.isBlank(aPageName)) {
        if(PREngineProvider.getExec().getDeclarativePageDirectory().isDataPageName(aPageName)) {
          if(aPageName.contains(".")) {
            int firstDotIndex = aPageName.indexOf(".");
            String topPageName = aPageName.substring(0, firstDotIndex);
            ClipboardPage topLevelPage = context.findDataPageWithoutLoading(topPageName);
            if(topLevelPage != null) {
              page = topLevelPage.getPage(aPageName.substring(firstDotIndex));
            }
          } else {
            page = context.findDataPageWithoutLoading(aPageName);
          }
        } else {
         page = context.getPage(aPageName, null, false);
        }
       if (page != null && copy) {
        page = page.copy();
       }
     }
    return page;
  }

  /**
   * Old tracer sessions are purged first, so that a stale session is not reported as active. The
   * result is returned as the string "true" or "false" and also updates mTracer.
   */
  @Override
  public String isActiveTracerSessionAvailable()
  {
    PREngineProvider.getMon().getTracerSessionRack().deleteOldSessions();

    mTracer = getOrCreateTracerSession (mThread);

    return Boolean.toString(mTracer != null);
  }

  @Override
  public boolean isActiveBackgroundTracerSessionAvailable()
  {
    return mBackgroundTracer != null;
  }

  /**
   * This relies on mTracer having been set by isActiveTracerSessionAvailable; it is not
   * null-checked here.
   */
  @Override
  public String getIdOfOperatorTracingThisSession()
  {
    return mTracer.getSourceOperatorId();
  }


  @Override
  public ITamperingUtils getTamperingUtils() {
    return TamperingUtils.getInstance(this, mThread);
  }

  @Override
  public ParameterPage createPopulatedParameterPage(String aJSONRepresentation)
  {
    // Filtered text is restored before parsing. Malformed JSON is reported as an
    // InvalidParameterException that carries the restored text.
    aJSONRepresentation = StringUtils.restoreFilteredString(aJSONRepresentation);

    ClipboardPage page = getThread().createPage("", "");

    try
    {
      page.adoptJSONObject(aJSONRepresentation);
    }
    catch (InvalidStreamError ise)
    {
      throw new InvalidParameterException("Invalid JSON: " + aJSONRepresentation, "Executable", "createPopulatedParmaterPage", "aJSONRepresentation", ise);
    }

    String[] keyArray;
    String[] valueArray;
    // pxObjClass is a page property rather than a parameter, so it is left out of the arrays. For
    // example, a page holding pxObjClass, a and b gives arrays of length 2.
    int arraySize = (page.containsKey("pxObjClass") ? page.size()-1 : page.size());
    keyArray = new String[arraySize];
    valueArray = new String[arraySize];
    int i = 0;

    // put all param page values into new keyArray and valueArray
    for (String name : (Set<String>) page.keySet())
    {
      if (name.equals("pxObjClass")) // skip pxObjClass
      {
        continue;
      }

      keyArray[i] = name;
      valueArray[i] = page.getString(name);
      i++;
    }
    // call other createPopulatedParameterPage by passing in keyArray and valueArray
    return createPopulatedParameterPage(keyArray, valueArray);
  }


  /**
   * Method for creating a parameter page to use as a parameter in reflective calls
   *
   * @param   keys  An array of parameter names
   * @param   values  An array of parameter values, matching the keys by position
   * @return  ParameterPage  A reference the new parameter page
   *
   **/
  @Override
  public ParameterPage createPopulatedParameterPage(String[] keys, String[] values) {

      ParameterPage pp = new ParameterPage ();
      
      // The keys and values are paired by position, so arrays of unequal length are rejected
      // before anything is defined.
      if(keys.length != values.length) {
          throw new InvalidParameterException ("The length of the key array (" + keys.length
                                               + ") must match the length of the values array (" + values.length + ")");
      }
      for(int i = 0; i < keys.length; i++) {
          try {
              pp.define(keys[i], values[i]);
          }
          catch (IllegalArgumentException iae) {
              throw new IllegalArgumentException("Key at position " + i + " (" + keys[i] + ") contains illegal characters.");
          }
      }
      
      return pp;
  }


/**
 * Implementation of resolve method call for java &Java Library class
 */
  @Override
  public <T> T resolveMethodCall(String aDecoratedFuncName, String aFunctionName, Object aRuleSet, String aLibrary, Object... args){
    // Calls go through libUtility, which this class initialises to null.
    return libUtility.resolveMethodCall(aDecoratedFuncName, aFunctionName, (String) aRuleSet, aLibrary, args);
  }

  @Override
  public boolean isRuleTrackingForCollection() {
    return mTrackRuleForCollection;
  }

  @Override
  public void setRuleTraceInfoForCollection(RuleTraceInfo ruleTraceInfo){
    mRuleTraceInfoForCollection = ruleTraceInfo;
  }

  @Override
  public void disableRuleTrackingForCollection() {
    mTrackRuleForCollection = false;
  }

  @Override
  public void enableRuleTrackingForCollection() {
    mTrackRuleForCollection = true;
  }

  @Override
  public RuleTraceInfo getRuleTraceInfoForCollectionRow() {
    return mRuleTraceInfoForCollection;
  }

  @Override
  public String getObfuscationKey()
  {
    return  ((IPRRequestor) getRequestor()).getObfuscationKey();
  }

  @Override
  public String getGlobalObfuscationKey() { return  ((IPRRequestor) getRequestor()).getGlobalObfuscationKey(); }

   @Override
   public boolean isCheckSumValid(File file, String fileName){
     return ExtractUtils.getInstance().isChecksumValid(file, fileName);
    }

  /** {@inheritDoc} */
  @Override
  public String getLocalizedTextForString(String aRef, String aString, byte aMode, boolean aReturnEmptyForLocalisedString) {
    return getLocalizedTextForString(aRef, aString, null, aMode, null, null, aReturnEmptyForLocalisedString);
  }

  @Override
  public void runIncrementalIndexer(IndexerAgentType agentType) {
    // Indexing runs directly when no security manager is installed. Otherwise it runs through
    // ExecutableClosure under AccessController.doPrivileged, so it uses this code's own
    // permissions rather than those of its callers.
    if (System.getSecurityManager() == null)
    {
      PREngineProvider.getSearch().getIndexerAgent(agentType).performIndexing();
    }
    else {
      // run the indexing as a privileged action
      AccessController.doPrivileged(new ExecutableClosure(this, agentType));
    }
  }


  @Override
  public void runIncrementalIndexer(ClipboardPage aPage) {
    PREngineProvider.getSearch().getIncrementalQueueDispatcher().dispatchIndexingQueueItem(aPage);

  }

  @Override
  public void manageIncrementalIndexer() {
    PREngineProvider.getSearch().getIndexerAgent(IndexerAgentType.DISTRIBUTED).manageIncrementalIndexer();
  }

  @Override
  public void processBatchIndexingRequestFromQueue(ClipboardPage aPage) {
   PREngineProvider.getSearch().getBatchQueueDispatcher().dispatchIndexingQueueItem(aPage);
  }

  @Override
  public void processClassForReindexing(ClipboardPage aPage) {
    PREngineProvider.getSearch().getClassReindexQueueDispatcher().dispatchIndexingQueueItem(aPage);
  }

  @Override
  public void processReindexMessage(ClipboardPage aPage) {
    PREngineProvider.getSearch().getControlQueueDispatcher().dispatchIndexingQueueItem(aPage);
  }

   @Override
   public void checkForConflicts() {
    PRModulesProvider.get().getPegaSearch().getPegaSearchManager().getCheckConflicts().execute();
  }

   @Override
   public PushNotificationsUtils getPushNotificationsUtils()
   {
     return mThread.getPushNotificationsUtils();
   }

  @Override
  public void reInitializeDefragDaemon(PRThread thread)
  {
    PREngineProvider.getSession().reInitializeDefragDaemon(thread);
  }

  @Override
  public IPackageRuntime getPackageRuntime()
   {
    return PackageRuntime.getInstance(mThread);
  }

  @Override
  public IStaticContentAGCache getStaticContentAGCache()
   {
    return StaticContentAGCache.getInstance();
  }

  @Override
  public Map getClientStoreAlertSettings() {
    // The filtering mode defaults to "NONE" when the setting is absent.
    Map alertSettings = new HashMap<>();
    alertSettings.put("synchronizationErrorTypeFilteringMode", PREngineProvider.getExec().getSettings().getSetting("alerts/mobile/PRPCClientStore/synchronizationErrorTypeFilteringMode","NONE"));
    return alertSettings;

  }





    private enum RuleSecurityMode
    {
        ALLOW,
        WARN,
        DENY
    }

    @Override
	public
    ClipboardPage getCachedCommonPackage4OfflinePackaging()
    {
    	// This returns null when no package entry is cached yet, so callers must handle null.
    	CachedPackageEntry entry = PackagingCacheManager.getInstance().getCachedPackageEntry();
    	if(entry != null)
    		return entry.getCommonOfflinePackage();
    	else
    		return null;
    }

    @Override
	public
    boolean isCachingOn4OfflinePackaging()
    {
    	IDataSyncContext context = DataSyncContext.getInstance();
    	// The setting is read on every call from the shared data sync context, so a change in
    	// configuration is seen at once.
    	return context.getPackageConfig().isCachingOn();
    }



	@Override
	public IndexRequestStatus getLastIndexRequestStatus(PRThread thread) {
		return PREngineProvider.getSearch().getLastIndexRequestStatus(thread);
	}

	@Override
    public ClipboardPage invokeConnector(ClipboardPage aConnector, ClipboardPage aStepPage, ParameterPage aParams){
		return getConnectorUtilsPriv().invokeConnector(aConnector, aStepPage, aParams);
	}

	@Override
	public IUIEngine getUIEngine()
	{
		return UIEngine.getInstance(mThread);
	}

    @Override
    public ISystemState getSystemState() {return PREngineProvider.getMon().getSystemState();}

    @Override
    public PRMarkupEmitter getPRMarkupEmitter(String aEmitterImplType)
    {
        return PREngineProvider.getSession().getMarkupEmitter(aEmitterImplType);
    }

	@Override
	public RecordManagement getRecordManager() {
		return PREngineProvider.getData().getRecordManager();
	}

	@Override
	public IDesignTemplateUtils getDesignTemplateUtils() {
		// This is created lazily, once per Executable, with no synchronization, so concurrent
		// first calls may each build an instance.
		if (mDesignTemplateUtils == null) {
			mDesignTemplateUtils = new DesignTemplateUtils();
		}
		return mDesignTemplateUtils;
	}

	@Override
	public IUIInspectorUtils getUIInspectorUtils() {
		// Created lazily in the same unsynchronized way as the design template utilities.
		if (mUIInspectorUtils == null) {
			mUIInspectorUtils = new UIInspectorUtils();
		}
		return mUIInspectorUtils;
	}

	@Override
	public PRDocumentConverter getDocumentConverter(String ruleType) {
		return PRDocumentConverterFactory.getInstance(ruleType);
	}

	@Override
    public PegaSchemaChangeUtility getSchemaChangeUtility()
    {
        return PRModulesProvider.get().getSchemaManagement().getSchemaChangeUtility();
    }

    @Override
    public NavigationGadget getEBNavigationGadget()
    {
        return PREngineProvider.getSession().getEBNavigationGadget();
    }

    @Override
    public PushService getPushService()
    {
        // A new wrapper around this executable is returned on each call, so callers must not rely
        // on getting the same instance back.
        return new ExecutableClosure2(this);
    }

    @Override
    public boolean isReleaseToggleEnabled(String toggleType, String toggleName)
    {
        PRThread thread = ThreadContainer.get();
        // This needs a thread bound to the current context, with both OperatorID and AccessGroup
        // pages present. The toggle is evaluated for that operator and access group key.
        return PREngineProvider.getExec().getToggleController().isEnabled(toggleType, toggleName, thread.getPage("OperatorID").getString("pzInsKey"), thread.getPage("AccessGroup").getString("pzInsKey"));
    }

	@Override
    public SystemOperationsProvider getSystemOperationsProvider()
    {
        return PREngineProvider.getManagement().getSystemOperationsProvider();
    }

	@Override
    public ITracerAPI getTracerAPI()
    {
        return PREngineProvider.getMon().getTracerAPI();
    }

	@Override
    public boolean triggerRequestorTerminationPulseEvent(String action, List<String> operatorIDs, String message)
    {
        return PREngineProvider.getSession().getRequestorManagementUtils().triggerRequestorTerminationPulseEvent(this, action, operatorIDs, message);
    }

    @Override
	public void validateBIXDirectories(ClipboardPage extractRulePage){
    	// The one-argument form validates the extract rule page alone: no status pages, no step
    	// page, and both manifest and validate flags off. Its boolean result is discarded.
    	ExtractUtils.getInstance().validateBIXDirectories(extractRulePage, null, null, null, false, false);
    }

    @Override
    public PresenceService getPresenceService()
    {
        return PREngineProvider.getSession().getPresenceService();
    }

	@Override
    public boolean validateBIXDirectories(ClipboardPage extractRulePage, ClipboardPage outputDirectoryStatusPage,
            ClipboardPage xmlSchemaStatusPage, ClipboardPage stepPage, boolean isManifest, boolean isValidate) {
        return ExtractUtils.getInstance().validateBIXDirectories(extractRulePage, outputDirectoryStatusPage, xmlSchemaStatusPage,
                stepPage, isManifest, isValidate);

    }

    @Override
    public JWTUtils getJWTUtils()
    {
        // The cast requires that the integration engine provider be a PRIntegrationEngineProvider;
        // any other implementation fails here with ClassCastException.
        return ((PRIntegrationEngineProvider) PREngineProvider.getIntegrationEngine()).getJWTUtils(this.getTools());
    }

    @Override
    public KeyStoreUtils getKeyStoreUtils()
    {
        return ((PRIntegrationEngineProvider) PREngineProvider.getIntegrationEngine()).getKeyStoreUtils(mThread.getPublicAPI());
    }

    @Override
    public CertificateUtils getCertificateUtils()
    {
        return ((PRIntegrationEngineProvider) PREngineProvider.getIntegrationEngine()).getCertificateUtils(mThread.getPublicAPI());
    }

    @Override
    public ClipboardPage doS3Action(String aAction, PublicAPI aTools) {
        return PegaS3Connector.getInstance().doS3Action(aAction, aTools);
    }

    @Override
    public ICustomEventLogger getSecEventLogger() {
        return SecurityEventLogger.getInstance();
    }

    @Override
    public ISecurityEventLogger getSecurityEventLogger() {
        return SecurityEventLogger.getInstance();
    }

    @Override
    public ClipboardPage handleEnableOrDisableOperatorRequest(ClipboardPage responsePage, ClipboardPage requestPage, ParameterPage aParamPage) {
        return PREngineProvider.getSession().getPRRequestorManagementUtils().handleEnableOrDisableOperatorRequest(
        		this, responsePage, requestPage, aParamPage);
    }

    @Override
    public Set<String> getFileStorageKeys()
    {
        return FileStorageManager.getStorageKeys();
    }

    @Override
    public Map<String, String> getFileStorageDetails(String key)
    {
        return FileStorageManager.getStorageDetail(key);
    }

	@Override
	public ClipboardDataStreamMapper getClipboardDataStreamMapper(DataFormat format) {
		return PREngineProvider.getData().getClipboardDataStreamMapper(format);
	}

	@Override
	public IPassivationCleanerUtils getPassivationCleanerUtils() {
		return PassivationCleanerUtils.getInstance();
	}

    @Override
    public IHtmlParserUtility getHTMLParserUtility()
    {
        // Both the parser utility and the channel interface are static, so they are shared by
        // every Executable.
        return mHtmlParserUtils;
    }

    @Override
    public IChannelInterface getChannelInterface()
    {
        return channelInterface;
    }

    @Override
    public void populateDistinctValuesForProperties()
    {
        PREngineProvider.getData().populateDistinctValuesForProperties();
    }

    @Override
    public KMSCryptoUtils getKMSCryptoUtils() {
        return PREngineProvider.getExec().getKMSCryptoUtils();
    }

    @Override
    public SimpleURLService getSimpleURLService()
    {
        // As with the push service, each call builds a new wrapper over this executable.
        return new ExecutableClosure3(this);
    }

    @Override
    public SimpleURLAPI getSimpleURLAPI()
    {
        return PREngineProvider.getSession().getSimpleURLService();
    }

    @Override
    public SecurityPolicyValidator getPolicyValidator() {
        return SecurityPolicyValidatorImpl.getInstance();
    }

    @Override
    public ABACPolicyManager getABACPolicyManager() {
        return ABACPolicyManagerImpl.getABACPolicyManagerInstance();
    }

    @Override
    public ApplicationConfigurationManager getApplicationConfigurationManager()
    {
        return PREngineProvider.getDeploy().getApplicationConfigurationManager();
    }

    @Override
    public String encryptInternal(String text) {
        return PREngineProvider.getExec().encryptInternal(text, mThread);
    }

    @Override
    public boolean isPegaCloud() {
        // A new settings object is built on every call; no result is cached here.
        CloudSystemSettings cloudSystemSettings = new CloudSystemSettings();
        return cloudSystemSettings.isPegaCloud();
    }

    @Override
    public boolean validateAuthService(PublicAPI tools, ClipboardPage aAuthServicePage, String samlPageName)
    {
        // The SAML page name is passed both to look up the SSO handler and to the validation
        // itself.
        return ((PRIntegrationEngineProvider) PREngineProvider.getIntegrationEngine())
                .getSSOHandler(tools, samlPageName, tools.getParameterPage())
                .validateAuthService(aAuthServicePage, samlPageName);
    }

    @Override
    public void createOrUpdateKeystore(PublicAPI tools, ClipboardPage aAuthServicePage)
    {
        ((PRIntegrationEngineProvider) PREngineProvider.getIntegrationEngine())
                .getSSOHandler(tools, aAuthServicePage.getString("pyAuthenticationServiceType"), tools.getParameterPage())
                .createOrUpdateKeystore(aAuthServicePage);
    }

	@Override
	public boolean isVTableEnabledForControls() {

		return PREngineProvider.getGen().isVTableEnabledForControls() ;

	}

	@Override
	public void appendControlMarkup(String aControlName, AssemblyParameters aControlParams) {
		// A new control runtime is built for each control, bound to this executable and its
		// thread.
		HTMLControlRuntime controlRuntimeExecutor = new HTMLControlRuntime(this, mThread);
		controlRuntimeExecutor.appendControlMarkup(aControlName, aControlParams);
	}

	@Override
	public IControlRuntimeUtilities getControlUtilities() {
		return PREngineProvider.getGen().getRuntimeUtilitiesForControl();
	}

	@Override
	public AssemblyParameters getStreamAssemblyParameters(String aSectionKey, String aCellPath, int aSectionCheckSum,
			String aControlName, ClipboardPage aCellPage, ClipboardPage aAdditionalParameters,
			Map<String, String> aAdditionalParametersForHash){
		return PREngineProvider.getGen().getAssemblyParameters(aSectionKey, aCellPath, aSectionCheckSum, aControlName, aCellPage, aAdditionalParameters, aAdditionalParametersForHash);
	}
	
	@Override
	public ContentRepository getDefaultAttachmentsRepository() {
        // Node-level settings are tried first. The dynamic system settings are consulted only when
        // either value is blank.
        String repoName = PREngineProvider.getExec().getSettings().getSetting("attachments/repositoryname");
        String folder = PREngineProvider.getExec().getSettings().getSetting("attachments/folder");
        // Both the repository name and the folder must be non-blank for a configured repository;
        // one without the other is not enough.
        if (StringUtils.isNotBlank(repoName) && StringUtils.isNotBlank(folder)) {
            return new ContentRepository(true, repoName, folder);
        }
        else {
            repoName = PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-Engine", "attachments/repositoryname");
            folder = PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-Engine", "attachments/folder");
            if (StringUtils.isNotBlank(repoName) && StringUtils.isNotBlank(folder)) {
                return new ContentRepository(true, repoName, folder);
            }
        }
        // Reached only when neither source gives both values. The flag is false, and the values
        // from the second lookup are passed on, whatever they are, possibly blank.
        return new ContentRepository(false, repoName, folder);
	}

	@Override
	public void buildIndexes(List<String> classes) {
		PRModulesProvider.get().getDataStoreExecutor().getArchiveBroker().buildIndexes(classes);
	}

	@Override
	public void cancelIndexing() {
		PRModulesProvider.get().getDataStoreExecutor().getArchiveBroker().cancelIndexing();
	}

	@Override
	public void performArchive() {
		PRModulesProvider.get().getDataStoreExecutor().getArchiveBroker().performArchive();
	}

	@Override
	public void performIndexing() {
		PRModulesProvider.get().getDataStoreExecutor().getArchiveBroker().performIndexing();
	}

	@Override
	public boolean isArchived(String aInstanceHandle) {
		return PRModulesProvider.get().getDataStoreExecutor().getArchiveBroker().isArchived(aInstanceHandle);
	}

	@Override
	public void performPurge() {
		PRModulesProvider.get().getDataStoreExecutor().getPurger().performPurge();
	}

	@Override
	public void performVacuum(String schemaName, String tableName) {
		PRModulesProvider.get().getDataStoreExecutor().getPurger().performVacuum(schemaName, tableName);
	}

	/**
	 * Only the four listed API classes are served; any other class, including null, gets
	 * IllegalArgumentException. The unchecked casts hold because each branch returns the object
	 * matching the requested class.
	 */
	@Override
	public <T> T get(Class<T> api) {
		if (api == RuleDispatcher.class) {
			return (T) PRModulesProvider.get().getExecutionEngine().getRuleDispatcher();
		}
		if (api == PageListUtility.class) {
			return (T) PRModulesProvider.get().getExecutionEngine().getPageListUtility();
		}
		if (api == PropertyUtility.class) {
			return (T) PRModulesProvider.get().getExecutionEngine().getPropertyUtility();
		}
		if (api == PageUtility.class) {
			return (T) PRModulesProvider.get().getExecutionEngine().getPageUtility();
		}
	    throw new IllegalArgumentException("Unexpected class type api: " + api);
	}

    @Override
    public PublicAPI getTools() {
        return mThread.getPublicAPI();
    }

    @Override
    public PegaAPI getPega() {
        // This cast assumes the thread's PublicAPI object also implements PegaAPI.
        return (PegaAPI) mThread.getPublicAPI();
    }

    @Override
    public LoggingServiceManager getLoggingServiceManager()
    {
        return PRModulesProvider.get().getPegaManagement().getLoggingServiceManager();
    }

    @Override
    public ClientDataProvider getClientDataProvider()
    {
        return ClientDataProviderImpl.getInstance();
    }

    @Override
    public String getHTMLIDForProperty(String uiElement) {
        return getHTMLIDForProperty(true, uiElement);
    }

    @Override
    public String getHTMLIDForProperty(boolean repeating, String uiElement) {
		// The cast only succeeds when the runtime object also implements StreamBuilderToolKit;
		// otherwise this throws ClassCastException before any ID is built.
		StreamBuilderToolKit streamBuilderToolKit = (StreamBuilderToolKit) this;
		String propRef = streamBuilderToolKit.getActive().getReference();

		// An absent pyEnableUniqueID leaves unique IDs on; only an explicit value on the
		// Application page can turn them off.
		ClipboardProperty enableUniqueID = streamBuilderToolKit.findPage("Application").getIfPresent("pyEnableUniqueID");
		boolean bEnableUniqueID = true;
		if (enableUniqueID != null) {
			bEnableUniqueID = streamBuilderToolKit.findPage("Application").getBoolean("pyEnableUniqueID");
		}

		// Checkbox and radio group elements always get a hashed ID, even when unique IDs are
		// disabled for the application.
		if (bEnableUniqueID || "checkbox".equals(uiElement) || "radiogroup".equals(uiElement)) {
			String id = "";
			String threadName = streamBuilderToolKit.findPage("pxThread").getString("pxThreadName");
			// The prefix is taken only when a slash appears after position 0. A thread name with
			// no slash, or one starting with a slash, hashes the property reference alone.
			if (threadName.indexOf("/") > 0) {
				// For example, a thread name "A/B" gives id "B", and the value hashed is "B"
				// followed by the property reference.
				id = threadName.substring(threadName.indexOf("/") + 1);
			}
			return GenerateUniqueHash.getHash(id.concat(propRef));
		}
		else {
			// A non-repeating element gets no row suffix, so its ID is just the last segment of
			// the reference.
			String rlIndex = "";
			if (repeating) {
				rlIndex = streamBuilderToolKit.getParamValueCSF("pega_RLindex");
			}
			// For example, a reference ".Address.City" with pega_RLindex "3" gives "City3". A
			// reference with no dot keeps the whole text, since lastIndexOf returns -1 and the
			// substring starts at 0.
			return propRef.substring(propRef.lastIndexOf(".") + 1) + rlIndex;
		}
    }
    
    @Override
    public void performLocalHostOnlyAuthentication()
    {
    	PREngineProvider.getSession().static_AuthenticationUtil().performLocalHostOnlyAuthentication();
    }
    
    @Override
    public HealthMonitorService getHealthMonitorService() {
		return PREngineProvider.getManagement().getHealthMonitorService();
	}

    @Override
    public LoggingServiceManagerWithoutPrivilegeCheck getLoggingServiceManagerWithoutPrivilegeCheck() {
        return PRModulesProvider.get().getPegaManagement().getLoggingServiceManagerWithoutPrivilegeCheck();
    }

    @Override
    public QueryBuilder getQueryBuilder()
    {
        // Each call asks the factory for a fresh builder, so builders are not shared between
        // callers.
        return PRModulesProvider.get().getClipboard().getQueryBuilderFactory().create();
    }

	@Override
	public ParameterPage parameterPageConstructor(List<InputBinding> inputBindings, List<OutputType> outputTypes) {
		        ParameterPage parameterPage = new ParameterPage();
        // A null list of inputs or outputs is treated as empty, not as an error.
        if(inputBindings != null) {
            for(InputBinding binding : inputBindings) {
                parameterPage.put(binding.getName(), binding.getValue());
            }
        }        
        if(outputTypes != null) {
            for(OutputType output : outputTypes) {
                // A page is acquired for every output, but it is read only in the scalar branch
                // below.
                ClipboardPage dummy = ClipboardPageFactory.acquire();
                // Type 'S' is a single page of the output's own class. Type 'L' is a page list,
                // and its output pages are generated with class Code-Pega-List. Every other type
                // character is a scalar property.
                if('S' == output.getType()) {
                    String outputPageName = Utils.generateOutputPages(this, output.getName(), output.getClassName());
                    parameterPage.define(output.getName(), outputPageName);
                }else if('L' == output.getType()) {
                    String outputPageListname = Utils.generateOutputPages(this, output.getName(), "Code-Pega-List");
                    parameterPage.define(output.getName(), outputPageListname);
                }else {
                    // The property is taken from the acquired page so that it carries the
                    // requested type before being bound under the output's name.
                    ClipboardPropertyAPI api = (ClipboardPropertyAPI)  dummy.getProperty(output.getName());
                    api.setType(output.getType());
                    parameterPage.define(output.getName(), api);
                }
            }
        }
        return parameterPage;
	}




	/**
	 * Getter for the <code>IDatasetExecutor</code>
	 *
	 * @return DatasetExecutor <code>IDatasetExecutor</code>
	 */
	@Override
	public IDatasetExecutor getDatasetExecutor()
	{
		return new DatasetExecutor();
	}

	/**
	 * Check if the password is compliant with the configured password policies.
	 *
	 * @param tools          A <code>PublicAPI</code> object
	 * @param theProperty    A <code>ClipboardProperty</code> to be set.
	 * @param theValue       A <code>String</code> to be set to the property
	 * @return true, if new password is compilant with security policies
	 *
	 */
	@Override
	public boolean isPwdCompliantWithSecurityPolicies(PublicAPI tools, ClipboardProperty theProperty, String theValue)
	{
		return PasswordPolicy.isPwdCompilantWithPwdPolicies(tools, theProperty, theValue);
	}

	@Override
	public boolean isPolicyEnforced(PublicAPI tools)
	{
		return PasswordPolicy.isPolicyEnforcedForChangePwd(tools);
	}

	@Override
	public IBasicAuthOperatorForReAuthValidationInfo validateBasicAuthOperatorForReAuth(PublicAPI tools, String basicAuthName, String username, String password)
	{
		return PREngineProvider.getSession().static_AuthenticationUtil().validateBasicAuthOperatorForReAuth(tools, basicAuthName, username, password);
	}

	/**
	 * Runs the automation and maps its output parameters back to the targets named in the input parameters.
	 * If the automation reports errors, only pyAutomationErrors is returned.
	 * @param aKeys
	 * @param input
	 * @return An Object containing result
	 */
	@Override
	public ParameterPage doAutomation(StringMap aKeys, ParameterPage input)
	{
		String activityClass = aKeys.getString("pxObjClass");
		String name = aKeys.getString("pyActivityName");
		String className = aKeys.getString("pyClassName");
		boolean isDraftModeON = false;
		if (oLogAutomation.isDebugEnabled())
		{
			oLogAutomation.debug("DoAutomation is called with parameter page StringMap=%s and ParameterPage=%s", aKeys, input);
		}

		if (name.startsWith("px") || name.startsWith("py") || name.startsWith("pz"))
		{
			// Drops only the two-character prefix (for example "pyFetch" becomes "Fetch") before
			// the name is used for the primary page name and in messages; the unprefixed name in
			// aKeys is still what opens the definition and builds the rule key.
			name = name.substring(2, name.length());
		}

		ClipboardPage automationPrimary = findPage(Utils.generateOutputPages(this, name, className));
		ClipboardPage automationDef = null;

		// Create the output page and register it
		ParameterPage outputPage = new ParameterPage();
		// The error page name is published under pyAutomationErrors on both the input and the
		// output page, so the called automation and an early return both point at the same error
		// page.
		String pageName = Utils.generateOutputPages(this, "pyAutomationErrors", "Code-Automation-Errors");
		// The caller's own pyAutomationErrors value is kept so it can be put back on every path
		// that leaves after the automation page has been handled; a null here means the key is
		// removed rather than set.
		Object previous = input.get("pyAutomationErrors");
		input.putString("pyAutomationErrors", pageName);
		outputPage.putString("pyAutomationErrors", pageName);

		ParameterPage pp = getParameterPage();
		// When no parameter page is in scope yet, the input page becomes the current one, so later
		// lookups during validation see the automation's inputs.
		if (pp == null)
		{
			pp = input;
			setParameterPage(pp);
		}

		try
		{
			// An AuthorizationException ends the call with only the error page reference, while
			// any other failure just logs and carries on without output validation or draft
			// checks, since automationDef stays null.
			automationDef = getDatabase().open(aKeys, true);
		}
		catch (AuthorizationException ae)
		{
			String msg = "Execution denied for class: " + activityClass + " (activity: " + name + ")";
			oLogAutomation.error(msg);
			getStepStatus().add(30, "jAPIFlow-ActivityExecutionNoAccess",
					StringUtils.concat(0, activityClass, "\t", name));
			AutomationUtils.addAutomationError("pyExecutionError",
					msg, this);
			// Registers page cleanup before the early return so the generated pages do not outlive
			// this call.
			Utils.addPageCleanupToActivityList(this);
			return outputPage;
		}
		catch (Exception e)
		{
			oLogAutomation.warn("Issue acquiring automation definition for " + className + " " +
					name + ". Skipping output validation.", e);
		}

		if (automationDef != null)
		{
			isDraftModeON = automationDef.getBoolean("pyDraftModeON");
			try
			{
				// Any failure reading pzProductionLevel, including a missing or non-numeric value,
				// is turned into a PRRuntimeException rather than being skipped, even when the
				// automation is not in draft mode.
				int productionLevel = Integer.parseInt(PREngineProvider.getSession().getNodeContainer().getPage("pxProcess").getString("pzProductionLevel"));
				// Only production level 5 rejects draft-mode automations; at every other level
				// they run, with a warning logged further down.
				if (isDraftModeON && productionLevel == 5)
				{
					String errorMessage = "Automation in draft mode is not supported in production environment: " + name;
					oLogAutomation.error(errorMessage);
					AutomationUtils.addAutomationError("pyExecutionError",
							"pyDraftModeNotSupportedInProduction\t" + name, "pyAutomationErrors", getPrimaryPage().getClassName(), this, outputPage);
					return outputPage;
				}
			}
			catch (Exception ex)
			{
				oLogAutomation.error("Exception while fetching production level " + ex.getMessage());
				throw new PRRuntimeException(" Exception while fetching production level from pxProcess page");
			}
		}

		// Validate output properties.
		if (automationDef != null)
		{
			Iterator<ClipboardProperty> outputs = automationDef.getProperty("pyAutomationOutputs").iterator();
			while (outputs.hasNext())
			{
				ClipboardPage output = outputs.next().getPageValue();
				// Don't validate pages
				if (!"PAGE".equalsIgnoreCase(output.getString("pyAutomationParamType")))
				{
					AutomationUtils.validateOutputProperty(output.getString("pyParameterName"), output.getString("pyAutomationParamType"), this);
				}
			}

			ClipboardPage errorPage = findPage(pageName);
			// A non-blank pyErrorClassification on the error page means validation failed; the
			// primary page is discarded and the caller's pyAutomationErrors restored before
			// returning, and the automation is never invoked.
			if (StringUtils.isNotBlank(errorPage.getString("pyErrorClassification")))
			{
				automationPrimary.clear();
				automationPrimary.removeFromClipboard();

				if (previous != null)
				{
					input.put("pyAutomationErrors", previous);
				}
				else
				{
					input.remove("pyAutomationErrors");
				}
				Utils.addPageCleanupToActivityList(this);
				if (oLogAutomation.isDebugEnabled())
				{
					oLogAutomation.debug("Failed to validate on output properties");
				}
				return outputPage;
			}

		}
		// The stack frame is pushed only after every early return, so the finally block below
		// always has a frame to pop.
		PRStackFrame stackFrame = pushStackFrame(input, automationPrimary, true, true,
				PRStackFrame.Type.ACTIVITY_START, activityClass, name);

		if (isDraftModeON)
		{
			oLog.warn("Executing automation %s in draft mode", name);
		}

		IExecutable context = null;

		try
		{
			// Invoke the activity (context is popped down below in the finally block)
			context = new Executable(this);

			RuleDispatcher dispatch = PRModulesProvider.get().getExecutionEngine().getRuleDispatcher();

			VirtualRuleKeyFactory keyFactory = PRModulesProvider.get().getExecutionEngine().getVirtualRuleKeyFactory();
			VirtualRuleKey vrk = keyFactory.acquire(aKeys);

			try
			{
				// Releasing the virtual rule key in its own finally keeps it from leaking when the
				// dispatch throws.
				outputPage = (ParameterPage)dispatch.invoke((com.lanritec.platform.executionengine.runtime.Runtime)context, vrk, automationPrimary, input, Aspect.ParamAction, RuleDispatcher.StackBehavior.STEP_AND_PRIMARY, null);
			}
			finally
			{
				keyFactory.release(vrk);
			}

			// Destroy the pyPrimary page for the called automation
			automationPrimary.clear();
			automationPrimary.removeFromClipboard();

			// Restore pyAutomationErrors to its previous value
			if (previous != null)
			{
				input.put("pyAutomationErrors", previous);
			}
			else
			{
				input.remove("pyAutomationErrors");
			}

			// Validate the returned parameters
			String errPageName = outputPage.getString("pyAutomationErrors");
			ClipboardPage errorPage = findPage(outputPage.getString("pyAutomationErrors"));
			// When the automation reported errors, every other output is dropped and only the
			// error page reference is mapped back, so callers never get partial results.
			if (errorPage != null && StringUtils.isNotBlank(errorPage.getString("pyErrorClassification")))
			{
				outputPage = new ParameterPage();
				outputPage.put("pyAutomationErrors", errPageName);
			}

			// Get the original parameter page and iterate over the output page map to perform our reverse mapping.
			Iterator<?> paramA = outputPage.keySet().iterator();

			for (; paramA.hasNext();)
			{
				Object outputName = paramA.next();
				// Each output name is looked up on the input page; its value there names the
				// target to fill, either as a property reference string or as a ClipboardProperty
				// itself. Names with no input entry are not mapped.
				Object outputVal = input.get(outputName);

				if (oLogAutomation.isDebugEnabled())
				{
					// Log information about the activity's output field and destination ideally a property reference String
					oLogAutomation.debug("Started mapping back output to the original param page key=%s and value %s",
							outputName, outputVal);
				}

				if (outputVal != null)
				{
					ClipboardProperty target;
					if (outputVal instanceof String)
					{
						// If the field is blank we don't need to map back.
						String targetName = (String) outputVal;
						// An empty target string means the caller did not ask for this output.
						if ("".equals(targetName))
						{
							continue;
						}

						// Otherwise map back to the target property that was passed in as a string.
						target = getIfPresent(targetName);
						if (target == null)
						{
							oLogAutomation.warn("Could not find property " + targetName + " to map output " + outputName);
							continue;
						}
					}
					// otherwise it should be a reference to a Property itself.
					else if (outputVal instanceof ClipboardProperty)
					{
						target = (ClipboardProperty)outputVal;
					}
					else
					{
						if (oLogAutomation.isDebugEnabled())
						{
							oLogAutomation.debug("Did not recognize type of output " + outputName + ", skipping mapping.");
						}

						continue;
					}

					// handle Page List differently.
					if ("Page List".equals(target.getModeName()))
					{
						ClipboardProperty source = findPage((String)outputPage.get(outputName)).getProperty("pxResults");
						Utils.setPropValueAccordingToType(target, source);
					}
					else
					{
						Utils.setPropValueAccordingToType(target, outputPage.get(outputName));
					}

					if (oLogAutomation.isDebugEnabled())
					{
						oLogAutomation.debug("Finished mapping back output to the original param page target=%s and value %s",
								target, outputPage.get(outputName));
					}
				}
			}
		}
		finally
		{
			// Cleanup order matters: the child context is popped first, then the stack frame
			// pushed above, and interrupts are serviced last, whether or not the invocation threw.
			if (context != null)
			{
				context.pop();
			}

			// Now pop the activity step page
			popStackFrame(stackFrame, false);

			mThread.serviceInterrupts();
		}

		return outputPage;
	}

	@Override
	public IScenarioTestRunner getScenarioTestRunner()
	{
		return new ScenarioTestRunner();
	}

	@Override
	public IPegaDeserializationFilter getDeserializationFilter()
	{
		return PegaDeserializationFilter.getDeserializationFilter();
	}

	@Override
	public String getCSRFToken(PRThread thread)
	{
		// A null thread yields an empty token rather than a failed lookup.
		if (thread != null)
		{
			return ((IPRRequestor)getRequestor()).getToken(thread.getName());
		}
		else
		{
			return "";
		}
	}

	@Override
	public String getBrowserFingerprint()
	{
		return ((IPRRequestor)getRequestor()).getBrowserFingerprint();
	}

	@Override
	public BICommandAPI getBICommandAPI()
	{
		return PRModulesProvider.get().getBICommandAPI();
	}

	@Override
	public IndexingCommandAPI getIndexingCommandAPI()
	{
		return PRModulesProvider.get().getIndexingCommandAPI();
	}

	@Override
	public CapabilityChecker getSearchCapabilities()
	{
		return PRModulesProvider.get().getSearchCapabilities();
	}

	@Override
	public SearchUpgradeAPI getSearchUpgradeAPI()
	{
		return PRModulesProvider.get().getSearchUpgradeAPI();
	}

	@Override
	public BIStatusAPI getBIStatusAPI()
	{
		return PRModulesProvider.get().getBIStatusAPI();
	}

	@Override
	public IndexingStatusAPI getIndexingStatusAPI()
	{
		return PRModulesProvider.get().getIndexingStatusAPI();
	}

	@Override
	public IndexerStatusAPI getIndexerStatusAPI()
	{
		return PRModulesProvider.get().getIndexerStatusAPI();
	}

	@Override
	public BIRestConnectAPI getBIRestConnectAPI()
	{
		return PRModulesProvider.get().getPegaBIRestConnectAPI();
	}

	@Override
	public String getPegaBIAPIURL()
	{
		return PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-Reporting", "PegaBISystemURL");
	}

	@Override
	public String getPegaBIWebURL()
	{
		String url = PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-Reporting", "PegaBIWebURL");
		// Falls back to the API URL when no separate web URL is set, so one setting covers both.
		if (StringUtils.isBlank(url))
		{
			url = getPegaBIAPIURL();
		}
		return url;
	}

	@Override
	public JavaInjectionHandler getJavaCodeInjectionHandler()
	{
		return PREngineProvider.getSession().getJavaInjectionHandler();
	}

	@Override
	public <T> T evaluateWithPage(ClipboardPage page, EvaluateFunction<T> f)
	{
		PRStackFrame stackFrame = null;
		try
		{
			// The page is pushed as the step page only while f runs; the finally pops it even if f
			// throws. If the push itself fails, stackFrame is still null when popped.
			stackFrame = pushStackFrame("SOURCE", null, page, false, false);
			return f.apply(stackFrame.getStepPage());
		}
		finally
		{
			popStackFrameAndReturnStepPage(stackFrame);
		}
	}

	@Override
	public List<String> getLabelsFromLogicLine(String logicLineString) throws UnsupportedOperationException
	{
		LogicLineParser parser = PRModulesProvider.get().getCoreAssemblers().getLogicLineParser();
		return parser.parseExpression(logicLineString).getLabels();
	}

	@Override
	public ClipboardAPI getClipboardAPI()
	{
		// Built lazily on first use and cached for this instance; there is no synchronization.
		if (clipboardAPI == null)
		{
			clipboardAPI = new ClipboardAPIImpl(PRModulesProvider.get().getClipboard(), mThread, this);
		}
		return clipboardAPI;
	}

	@Override
	public PegaURLBuilder getExternalURLBuilder()
	{
		return PRModulesProvider.get().getWeb().getURLBuilder();
	}

	@Override
	public PegaURLBuilder.IAccessGroupComponent getCurrentSessionURLBuilder()
	{
		return PRModulesProvider.get().getWeb().getCurrentSessionURLBuilder();
	}

	@Override
	public boolean registerUsageEvent(String eventType, String eventProperties)
	{
		boolean status = false;
		if (UsageEvent.isUsageAnalyticsEnabled(eventType, this.getTools()))
		{
			status = UsageEvent.getPRUsageEventInstance().captureUsageEvent(eventType, eventProperties, this.getTools());
		}
		return status;
	}

	@Override
	public boolean registerUsageEvent(IUsageEvent event)
	{
		return event.captureUsageEvent(this.getTools());
	}

	@Override
	public IUsageEvent createUsageEvent(String eventType)
	{
		if (UsageEvent.isUsageAnalyticsEnabled(eventType, this.getTools()))
		{
			return UsageEvent.getPRUsageEventInstance(eventType, this.getTools());
		}
		// When analytics are off for this type, an event without type or tools is returned instead
		// of null, so callers can always use the result.
		return UsageEvent.getPRUsageEventInstance();
	}

	@Override
	public PageIterator createIterator(ClipboardProperty property)
	{
		return new PageIterator(property);
	}

	/**
	 * Finds the named page; if it does not exist yet and a name is given, creates it with the given class.
	 */
	@Override
	public ClipboardPage safeFindPage(String pageName, String pageClass)
	{
		// The first lookup must not create the page; it is only created by the second lookup when
		// the name is non-empty, and its class is set only at that point, so an existing page
		// keeps its class.
		ClipboardPage page = this.findPage(pageName, true);
		if (page == null && pageName != null && pageName.length() != 0)
		{
			page = this.findPage(pageName, false);
			page.putString("pxObjClass", pageClass);
		}

		return page;
	}

	@Override
	public DataModelPublicationAPI getDataModelPublicationAPI()
	{
		return PRModulesProvider.get().getDataModelPublicationAPI();
	}

	@Override
	public void applyModel(ClipboardPage aStepPage, String pyClassName, ParameterPage aNewParamPage, String aModelName)
	{
		if (aStepPage == null)
		{
			oLog.error("Executable.applyModel-NoPage\t"+aModelName);
			throw new InvalidReferenceException("ClipboardPage", "FUAInstance-NullMyStepPage");
		}

		String modelClass = aStepPage.getClassName();
		// Falls back to pyClassName when the step page has no class, so the model key always has a
		// class.
		if (modelClass == null || modelClass.length() == 0)
		{
			modelClass = pyClassName;
		}

		StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
		StringMap params = smFactory.acquire();
		params.putString("pxObjClass", "Rule-Obj-Model");
		params.putString("pyClassName", modelClass);
		params.putString("pyModelName", aModelName);
		applyModel(aStepPage, params, aNewParamPage);
		// The map comes from a thread-local factory and goes back to it after use; it is not
		// released if applyModel throws.
		smFactory.release(params);
	}

	@Override
	public BackgroundProcessControllerForUpgradeAPI getBackgroundProcessControllerForUpgradeAPI()
	{
		return PRModulesProvider.get().getPegaManagement().getBackgroundProcessControllerForUpgradeAPI();
	}

	@Override
	public <T> HermesExportResult<T> exportToHermes(String appName, String appVersion, Class<T> resultType)
	{
		throw new UnsupportedOperationException(
				"Deploy to Hermes button is disabled. We are refactoring to use a RAP fed to an external Deployment pipeline.\n" +
				"See \"https://git.example/projects/PS/repos/hermes-deployment-service/browse/README.md\" for more details");
	}

	/**
	 * Gets the Data API.
	 *
	 * @return the Data API
	 */
	@Override
	public IDataAPI getDataAPI()
	{
		return PRModulesProvider.get().getDataManager().getDataAPI();
	}

	/**
	 * Retrieves an existing TracerSession or creates a new one if a tracerkey is passed.
	 */
	private TracerSession getOrCreateTracerSession(IPRThread thread)
	{
		TracerSessionRack tracerSessionRack = PREngineProvider.getMon().getTracerSessionRack();

		IPRRequestor requestor = thread.getRequestor();

		// By watch
		TracerSession tracerSession = tracerSessionRack.getSessionWithWatch(requestor);

		// Lookup order: an existing watch on this requestor, then a session set up from a tracer
		// key passed down by the parent, and last a rule watch.
		if (tracerSession == null)
		{
			// By tracer key from parent
			String tracerId = requestor.getTracerKeyFromParent();

			if (tracerId != null)
			{
				String originRequestor = thread.getExecThreadState().getOriginRequestor();
				String targetOperatorId = PREngineProvider.getSession().getOperatorIdOfRequestor(requestor.getId());
				String sourceOperatorId = PREngineProvider.getSession().getOperatorIdOfRequestor(originRequestor);

				tracerSession = tracerSessionRack.establishSession(
						requestor.getId(),
						tracerId,
						sourceOperatorId,
						targetOperatorId,
						requestor.getTracerSettingsFromParent());
			}
		}

		if (tracerSession == null)
		{
			// Check for a rule watch, using the origin requestor when there is one
			String originRequestor = thread.getExecThreadState().getOriginRequestor();
			// Rule watches are matched against the origin requestor when there is one, otherwise
			// against this requestor.
			String clientRequestorId = originRequestor != null ? originRequestor : requestor.getId();

			tracerSession = PREngineProvider.getMon().getTracerRuleWatchRack().checkRuleWatch(requestor.getId(), clientRequestorId);
		}

		return tracerSession;
	}

	public boolean isILBasedDecisionTableDisabled()
	{
		boolean disableILBasedDecTable = false;
		String dssILBasedDecTable = this.getSystemSettings().getDynamic("Pega-RULES", "InternalLanguage/disableIlBasedDecisionTable");
		// Unset means false; any value other than "true", ignoring case, also means false, which
		// is how Boolean.valueOf reads it.
		if (dssILBasedDecTable != null)
		{
			disableILBasedDecTable = Boolean.valueOf(dssILBasedDecTable);
		}
		return disableILBasedDecTable;
	}

	public boolean isDisableNewContext()
	{
		boolean disableNewContext = false;

		String dssUseExistingContext = this.getSystemSettings().getDynamic("Pega-RULES", "DataTransform/disableNewContext");
		// Unset means false; otherwise the value is read with Boolean.valueOf, so only "true",
		// ignoring case, turns new contexts off.
		if (dssUseExistingContext != null || StringUtils.isNotBlank(dssUseExistingContext))
		{
			disableNewContext = Boolean.valueOf(dssUseExistingContext);
		}
		return disableNewContext;
	}

}
