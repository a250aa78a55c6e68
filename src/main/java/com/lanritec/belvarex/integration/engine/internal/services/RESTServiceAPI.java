/*
 * Drives a REST service request through its ServiceAPI base class, adding app-alias checks, SSL
 * enforcement, resource-path parameters and optional monitoring. preLockSetup clears per-request
 * state and loads package data. It then either prepares the service rule at once or, for an
 * app-URL request, resolves the alias to an application name, which handleAuthentication compares
 * with the authorized application. preProcessContent prepares the rule for app-URL requests,
 * starts request logging and switches thread clean-up off; postProcessContent captures monitoring
 * data and switches clean-up back on in stateful mode. Callers set the keys map, alias and flags
 * first, as preLockSetup does not reset them.
 */
package com.lanritec.belvarex.integration.engine.internal.services;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.integration.engine.internal.mapping.ClipboardAttachment;
import com.lanritec.belvarex.integration.engine.internal.services.http.HTTPUtils;
import com.lanritec.belvarex.integration.engine.internal.services.monitor.model.HTTPRequestResponseData;
import com.lanritec.belvarex.integration.engine.internal.services.monitor.model.ServiceMonitorData;
import com.lanritec.belvarex.integration.engine.internal.util.ServiceAPIUtils;
import com.lanritec.belvarex.priv.LogContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.services.ServiceException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.ServicePackage;
import com.lanritec.belvarex.session.internal.authorization.Authorization;
import com.lanritec.platform.executionengine.Utils;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.web.application.AppAliasInfo;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class RESTServiceAPI extends ServiceAPI
{
    private static final String VERSION = ModuleVersion.register("$Id$");

    /**
     * Created with ServiceAPI.class, so this class's messages are logged under the base class's
     * name.
     */
    final static LogHelper oLog = new LogHelper(ServiceAPI.class);

    private static final String RESOURCE_PATH = "ResourcePath";
    private static final String HTTPS_SCHEME = "https";
    private static final String TRUE = "true";

    /**
     * Set by setAppURLFlow before preLockSetup; it switches preLockSetup to alias resolution and
     * moves rule preprocessing into preProcessContent.
     */
    private boolean isAppURLFlow = false;
    private boolean isServiceMonitoringEnabled = false;
    private boolean captureClipboardState = false;
    private ServiceMonitorData serviceInvocation = null;
    /**
     * Nanoseconds spent building the primary page XML in postProcessContent; stays 0 when that
     * capture does not run.
     */
    private long mMonitorElapsedTimeAdjust = 0;
    private boolean isPegaAPI = false;
    /**
     * Starts true and is only set false by verifySSLConfig, just before it throws.
     */
    private boolean isSSLCheckPassed = true;
    /**
     * Null until setKeys. setResourceParameters writes the resource path into this map, so the map
     * must be set before rule preprocessing runs with a non-empty pyResourcePath.
     */
    private Map<String, String> serviceRequestKeys = null;
    private String appAliasName = "";
    private String pegaAPIErrorResponse = "";
    /**
     * Stays false until preProcessContent, so any earlier call to startServiceRequestLogging does
     * nothing.
     */
    private boolean isPreProcessRequestFlow = false; 
    private String applicationNameInContext = null;
    private String applicationNameInRequest = null;

    public RESTServiceAPI(ProcessingMode processingMode) {
        super(processingMode);
    }

    public void setKeys(Map<String, String> serviceRequestKeys) {
        this.serviceRequestKeys = serviceRequestKeys;
    }

    public void setIsPegaAPI(boolean isPegaAPI) {
        this.isPegaAPI = isPegaAPI;
    }

    public long getMonitorElapsedAdjustTime() {
        return mMonitorElapsedTimeAdjust;
    }

    public ServiceMonitorData getServiceInvocationData() {
        return this.serviceInvocation;
    }

    public void setAppURLFlow(boolean appURLFlow) {
        this.isAppURLFlow = appURLFlow;
    }

    public boolean isSSLCheckPassed() {
        return this.isSSLCheckPassed;
    }
    
    public void setAppALiasName(String appAliasName) {
        this.appAliasName = appAliasName;
    }

    public String getPegaAPIErrorResponse() {
        return pegaAPIErrorResponse;
    }

    @Override
    public void preLockSetup() {
        // Clears the per-request fields so the instance can be driven again; isAppURLFlow,
        // appAliasName, the API flag and the keys map keep the values the caller set.
        resetStateVariables();
        isServiceMonitoringEnabled = false;
        captureClipboardState = false;
        serviceInvocation = null;
        mMonitorElapsedTimeAdjust = 0;
        isSSLCheckPassed = true;
        pegaAPIErrorResponse = "";
        isPreProcessRequestFlow = false;
        applicationNameInContext = null;
        applicationNameInRequest = null;
        establishContextForLogging();
        
        // Obtain sevice package properties from the cache
        getPackageDataFromCache();
   
        // Configure all service rule data within the mPackageData
        if (!isAppURLFlow) {
            // serviceRuleDataPreProcessing below reads mPackageData and the keys map, so the
            // package data load above must come first.
            setupServiceRuleData();  
            // Setup the context variables
            findContextValues();
            
            if (oLog.isDebugEnabled()) {
                oLog.debug("Preprocessing REST service rule data");
            }
            // Preprocess the service rule data and ensure that any conditions that affect the 
            // behavior of the service are applied here.
            serviceRuleDataPreProcessing();
        }
        else {
            // Looks the alias up for the current tenant; an unknown alias logs a warning and fails
            // the request with a ServiceException before any rule setup.
            Optional<AppAliasInfo> info = PRModulesProvider.get().getWeb().getAppAliasCache().getAliasInfo(this.mTenantName, appAliasName);

            if(!info.isPresent()) {
                oLog.warn("service");
                throw new ServiceException("Invalid app alias", "service");   
            }
            
            AppAliasInfo aliasInfo = info.get();
            // Kept for the comparison in handleAuthentication; outside the app-URL flow it stays
            // null, which skips that check.
            this.applicationNameInRequest = aliasInfo.getApplicationName();

            // Store the incoming app alias in pxRequestor page under pxReqAppAliasName property.
            this.mRequestor.getRequestorPage().putString("pxReqAppAliasName", this.appAliasName);
        }    
    }

    @Override
    public void handleAuthentication() {
        super.handleAuthentication();

        applicationNameInContext = ((Authorization)this.mRequestor.getAuthorizationHandle()).getApplicationName();
        String applicationVersion = ((Authorization)this.mRequestor.getAuthorizationHandle()).getApplicationVersion();

        // Fails only when both names are non-blank and differ ignoring case: Sales against sales
        // passes, while Sales against HR throws a ServiceException typed privilege.
        if(StringUtils.isNotBlank(applicationNameInRequest) && StringUtils.isNotBlank(applicationNameInContext) && !applicationNameInRequest.equalsIgnoreCase(applicationNameInContext)) {
            oLog.warn("Authorization failed, please contact system administrator.");
            oLog.error("Incoming app alias doesn't match with any of the accessible applications of operator");
            ServiceException se = new ServiceException("Authorization failed, please contact system administrator.");
            se.setErrorType("privilege");
            throw se;
        }
        // Puts the authorized application, as name:version, into the logging context under app,
        // for example Sales:01.01.
        LogContext.put("app", StringUtils.concat(0, new Object[] { this.applicationNameInContext, ":", applicationVersion }));
        oLog.debug("Authorization context changed to : " + applicationNameInContext);
    }

    protected void startServiceRequestLogging() {
        if(isPreProcessRequestFlow)
            super.startServiceRequestLogging();
    }

    @Override
    public void preProcessContent() {
        isPreProcessRequestFlow = true;

        if (isAppURLFlow) {
            setupServiceRuleData();  
            
            if (oLog.isDebugEnabled()) {
                oLog.debug("Preprocessing REST service rule data");
            }
            // Preprocess the service rule data and ensure that any conditions that affect the 
            // behavior of the service are applied here.
            serviceRuleDataPreProcessing();
        }
        startServiceRequestLogging();
        super.preProcessContent();
        // postProcessContent re-enables clean-up only in STATEFUL mode, so in STATELESS mode it
        // stays disabled after this object is done.
        Utils.setDisableCleanUpActivityOnThread(this.mThread, true);
    }

    @Override
    public void postProcessContent() {
        // The XML is built only when monitoring and clipboard capture are both on and a primary
        // page exists; its cost is timed with nanoTime.
        if ((isServiceMonitoringEnabled) && (captureClipboardState) && (mPrimaryPage != null)) {
            long start = System.nanoTime();
            this.serviceInvocation.setPrimaryPageXML(mPrimaryPage.getXML());
            mMonitorElapsedTimeAdjust = (System.nanoTime() - start);
        }

        if (this.mProcessingMode == ProcessingMode.STATEFUL) {
            Utils.setDisableCleanUpActivityOnThread(this.mThread, false);
        }
    }

    private void serviceRuleDataPreProcessing()  {

        HTTPUtils.enableReduxConditionally(mRequestor, mServicePage, PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-Engine", "service/newgenpages"));

        boolean[] serviceMonitoringOptions = ServiceAPIUtils.getServiceMonitoringOptions(mServicePage, mPackageData);

        // Flags are taken only from a two-element result, monitoring first and clipboard capture
        // second; any other length leaves both false, as preLockSetup set them.
        if (serviceMonitoringOptions.length == 2) {
            isServiceMonitoringEnabled = serviceMonitoringOptions[0];
            captureClipboardState = serviceMonitoringOptions[1];
        }

        if (isServiceMonitoringEnabled) {
            // Monitoring data is built from the request map, service page and body; the attachment
            // step after it depends on serviceInvocation being set here.
            this.serviceInvocation = HTTPUtils.setServiceMonitoringRequestData(mRequestMap, mServicePage, mRequestContent, mTenantName);
            this.setRequestAttachmentsToServiceInvocation();
        }

        setResourceParameters();

        // Runs last, so the resource parameters are already in the keys map when an SSL failure
        // throws.
        verifySSLConfig();
    }

    private void setResourceParameters() {
        try {
            String resourcePath = mServicePage.getString("pyResourcePath");
            String serviceRuleVersion = mServicePage.getString("pyServiceRuleVersion");
            // Normalizes the path before storing it. With a non-empty rule version, v1/orders/{id}
            // becomes /orders/{id} by dropping everything before the first slash. With an empty
            // version, or a path that starts with a slash or has none, only a missing leading
            // slash is added, so orders becomes /orders. A null or empty path stores nothing and
            // skips HTTPUtils.
            if ((resourcePath != null) && (resourcePath.length() > 0)) {
                if ((!"".equals(serviceRuleVersion)) && (resourcePath.indexOf("/") > 0)) {
                    resourcePath = resourcePath.substring(resourcePath.indexOf("/"));
                } else if (!resourcePath.startsWith("/")) {
                    resourcePath = "/" + resourcePath;
                }
                this.serviceRequestKeys.put(RESOURCE_PATH, resourcePath);
                HTTPUtils.setResourceParameters(this.serviceRequestKeys, this);
            }
        } catch (PRException e) {
            oLog.error("Error occured while processing resource path parameters", e);
            // Only a PRException whose message contains Invalid request becomes a
            // ServiceException; any other is logged and the request goes on.
            if ((e.getMessage() != null) && (e.getMessage().contains("Invalid request"))) {
                throw new ServiceException("Invalid request");
            }
        }
    }

    private void verifySSLConfig() {
        String reqContextURI = (String)mHTTPMapInfo.get(("pxReqContextURI"));
        // HTTPS is judged only by pxReqContextURI starting with https, a case-sensitive test; a
        // missing value counts as not HTTPS.
        boolean isHTTPS = (reqContextURI != null) && (reqContextURI.startsWith(HTTPS_SCHEME));
        oLog.debug("Is https? " + isHTTPS);

        Boolean useAuthentication = this.mPackageData.requiresAuthentication();
        ServicePackage.AuthenticationType authenticationType = this.mPackageData.getAuthenticationType();
        String useSSL = this.mPackageData.getUseSSL();

        if ((!isHTTPS) && (checkIfSSLRequired(useAuthentication, authenticationType, useSSL))) {
            this.isSSLCheckPassed = false;
            oLog.error("SSL must be enabled");
            // The error response is prepared only for API requests outside the app-URL flow, and
            // before the throw so that its getter can return it.
            if ((isPegaAPI) && (!isAppURLFlow)) {
                this.pegaAPIErrorResponse = configurePegaAPIErrorResponse(null, super.mServicePackage, super.mTenantName, "Pega_API_022", "SSLRequired");
            }
            throw new ServiceException("SSL must be enabled", "security");
        }
    }

    private boolean checkIfSSLRequired(Boolean useAuthentication, ServicePackage.AuthenticationType authenticationType, String useSSL)
    {
        // True only when authentication is required, its type is BASIC and the SSL setting is
        // exactly the string true; a null useAuthentication throws NullPointerException on
        // unboxing.
        return (useAuthentication) && (authenticationType == ServicePackage.AuthenticationType.BASIC) && (TRUE.equals(useSSL));
    }

    private void setRequestAttachmentsToServiceInvocation() {
        // Records the name, type and value length of each request attachment in the monitoring
        // data; an empty or null map records nothing.
        if ((mRequestAttachmentsByType != null) && (mRequestAttachmentsByType.size() > 0)) {
            Set<String> attachmentNames = mRequestAttachmentsByType.keySet();

            attachmentNames.forEach(attachmentName -> {
                ClipboardAttachment anAttachment = (ClipboardAttachment) mRequestAttachmentsByType.get(attachmentName);
                ((HTTPRequestResponseData)this.serviceInvocation.getServiceRequestResponseData()).addRequestAttachmentInfo(anAttachment.getAttachmentName(), anAttachment.getAttachmentType(), anAttachment.getAttachmentValue().length());
            });
        }
    }
}
