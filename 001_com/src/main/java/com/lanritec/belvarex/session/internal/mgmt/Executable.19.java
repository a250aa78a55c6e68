package com.lanritec.belvarex.session.internal.mgmt;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.ExtractUtils;
import com.lanritec.belvarex.data.external.access.PegaS3Connector;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.integration.engine.external.PRIntegrationEngineProvider;
import com.lanritec.belvarex.monitor.eventlogger.MapSerializer;
import com.lanritec.belvarex.priv.ContentRepository;
import com.lanritec.belvarex.priv.IPassivationCleanerUtils;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.document.PRDocumentConverter;
import com.lanritec.belvarex.priv.generator.AssemblyParameters;
import com.lanritec.belvarex.priv.management.api.ITracerAPI;
import com.lanritec.belvarex.priv.management.api.SystemOperationsProvider;
import com.lanritec.belvarex.priv.markupgen.PRMarkupEmitter;
import com.lanritec.belvarex.priv.navigationgadget.NavigationGadget;
import com.lanritec.belvarex.priv.recordmanagement.RecordManagement;
import com.lanritec.belvarex.priv.rulemgmt.ApplicationConfigurationManager;
import com.lanritec.belvarex.priv.runtime.IChannelInterface;
import com.lanritec.belvarex.priv.runtime.IDataSyncContext;
import com.lanritec.belvarex.priv.runtime.IHtmlParserUtility;
import com.lanritec.belvarex.priv.runtime.IUIEngine;
import com.lanritec.belvarex.priv.search.nextgen.IndexRequestStatus;
import com.lanritec.belvarex.priv.session.serverpush.PushService;
import com.lanritec.belvarex.priv.session.simpleurl.SimpleURLService;
import com.lanritec.belvarex.priv.sysmgmt.PegaSchemaChangeUtility;
import com.lanritec.belvarex.priv.ui.inspector.IUIInspectorUtils;
import com.lanritec.belvarex.priv.util.InputBinding;
import com.lanritec.belvarex.priv.util.OutputType;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.mapping.ClipboardDataStreamMapper;
import com.lanritec.belvarex.pub.clipboard.mapping.DataFormat;
import com.lanritec.belvarex.pub.context.ICustomEventLogger;
import com.lanritec.belvarex.pub.context.IDesignTemplateUtils;
import com.lanritec.belvarex.pub.context.ISecurityEventLogger;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.SecurityPolicyValidator;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.presence.PresenceService;
import com.lanritec.belvarex.pub.runtime.GenerateUniqueHash;
import com.lanritec.belvarex.pub.runtime.IControlRuntimeUtilities;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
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
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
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
import com.lanritec.platform.executionengine.runtime.RuleDispatcher;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthMonitorService;
import com.lanritec.platform.pegamanagement.loggermanagement.LoggingServiceManager;
import com.lanritec.platform.pegamanagement.loggermanagement.LoggingServiceManagerWithoutPrivilegeCheck;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Executable implements IExecutable, MapSerializer, com.lanritec.platform.executionengine.runtime.Runtime {

    protected final IPRThread mThread;

    private IDesignTemplateUtils mDesignTemplateUtils = null;
    private IUIInspectorUtils mUIInspectorUtils = null;

    private static final IHtmlParserUtility mHtmlParserUtils;

    private static final IChannelInterface channelInterface;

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

}
