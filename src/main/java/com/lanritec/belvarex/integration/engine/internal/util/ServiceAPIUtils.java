package com.lanritec.belvarex.integration.engine.internal.util;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.integration.engine.external.PRIntegrationEngineProvider;
import com.lanritec.belvarex.integration.engine.internal.IntegrationUtils;
import com.lanritec.belvarex.integration.engine.internal.RuleExecutionUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.authorization.RequestDescriptor;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.ServicePackage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

/**
 * Contains methods common to direct/client/server service APIs
 */
public class ServiceAPIUtils {

    private static final String VERSION = ModuleVersion
            .register("$Id$");

    private static final LogHelper oLog = new LogHelper(ServiceAPIUtils.class);

    private static final String HTTP_MAP_INFO_PROP = "pyServiceHTTPMapInfo";

    private static final String SOAP_ENVELOPE_PROP = "pxReqSOAPEnvelope";

    public static final String SERVICE_PACKAGE = "ServicePackage";
    public static final String SERVICE_CLASS = "ServiceClass";
    public static final String SERVICE_METHOD = "ServiceMethod";
    public static final String SERVICE_TYPE = "ServiceType";
    
    /**
     * Resolved once when the class loads. The name must stay equal to getServiceMethodInner,
     * because doWithRequestorLocked invokes that method reflectively with the requestor it locks.
     */
    private static final Method gGetServiceMethodInnerMethod = PREngineProvider
            .getSession().getRunnableMethod(ServiceAPIUtils.class,
                    "getServiceMethodInner");
    // Prevent instances from being created.
    private ServiceAPIUtils() {
    }

    /**
     * The tenant name is resolved only on a multi-tenant node. Otherwise the descriptor carries a
     * null tenant identifier and tenantName is ignored.
     */
    public static RequestDescriptor getRequestDescriptor(String packageName, String tenantName) {
        TenantIdentifier tenantIdentifier = null;
        if (((IPRNode) PREngineProvider.getSession().getNodeContainer()).isMultiTenantEnvironment()) {
            tenantIdentifier = PREngineProvider.getSession().getTenantInformationCache().getInfoForName(tenantName).getTenantIdentifier();
        }
        RequestDescriptor requestDescriptor = new RequestDescriptor(PRRequestor.RequestorType.APP, packageName, tenantIdentifier);
        return requestDescriptor;
    }   
    
    /**
     * Method which uses the passed in information from the caller
     * to locate the Rule-Service-* which will be used to execute
     * the connector/service
     *
     * @param aServiceType Rule-Service type
     * @param aPackageName Rule-Service package
     * @param aClassName Rule-Service class
     * @param aMethodName Rule-Service method
     *
     * @return initialized Rule-Service-* instance
     *
     * @throws PRException
     */
    public static ClipboardPage getServiceMethod(
                String aServiceType, String aPackageName,
                String aClassName, String aMethodName, String aTenantName) throws PRException {
        if (oLog.isDebugEnabled()) {
            oLog.debug(StringUtils.concat(0, "Looking up ", aServiceType, " service rule ",
                        aPackageName, ".", aClassName, ".", aMethodName));
        }

        ClipboardPage servicePage = null;

        // pack the parameters we'll send along to the target method
        String[] parameters = new String[] {
        		aServiceType,
                aPackageName,
                aClassName,
                aMethodName,
                aTenantName,
        };

        // Build requestor information for the package and tenant at hand and pass it in.
        String requestorInfo = PREngineProvider.getSession().getRequestorInfoForPackage(aPackageName);
        // The tenant is appended after a semicolon. For example, tenant "t1" yields "<package
        // info>;t1", so the locked requestor is chosen per package and per tenant.
        requestorInfo = requestorInfo + ";" + aTenantName;
        Throwable cause = null;
        // A PRRuntimeException gets exactly one retry with the same requestor info and parameters.
        // A second failure ends in the checks below with servicePage still null.
        try {
            // Provide a valid requestor when lookup should be done in context of a service package.
            servicePage = (ClipboardPage) PREngineProvider.getSession().doWithRequestorLocked(requestorInfo,
                            1, 0L, null, null, parameters, null, gGetServiceMethodInnerMethod);
        } catch (PRRuntimeException e) {
            oLog.warn("Failed to read service rule on first attempt, making another attempt to read service rule...", e);
            try {
                servicePage = (ClipboardPage) PREngineProvider.getSession().doWithRequestorLocked(requestorInfo,
                        1, 0L, null, null, parameters, null, gGetServiceMethodInnerMethod);
            } catch (PRRuntimeException e2) {
                oLog.warn("Failed to read service rule on second attempt", e);
                // A failure inside the reflectively invoked method arrives wrapped in an
                // InvocationTargetException. Unwrapping it lets a PRException thrown by
                // getServiceInstance reach the caller unchanged at the rethrow below.
                cause = e2.getCause();
                // Unravel the exception
                if (cause != null && cause instanceof InvocationTargetException) {
                    cause = ((InvocationTargetException) cause).getTargetException();
                }
            }
        }

        // At this point, either everything is OK or we have a cause
        if (servicePage == null) {
            // Rethrowing keeps the detailed message built by getServiceInstance, including the
            // access group text. Only other causes get the generic message.
            if (cause != null && cause instanceof PRException) {
                throw (PRException) cause;
            }

            String msg = StringUtils.concat(0, "Couldn't find Rule-Service-", aServiceType, " instance ",
                                    aPackageName, ".", aClassName, ".", aMethodName);

            if (cause != null) {
                throw new PRException(msg, cause);
            } else throw new PRException(msg);
        }

        if (oLog.isDebugEnabled()) {
            oLog.debug(StringUtils.concat(0, "Found service rule belonging to ruleset ",
                        servicePage.getString("pyRuleSet"), ":", servicePage.getString("pyRuleSetVersion")));
        }
        return servicePage;
    }

    /**
     * Reads the service instance with the passed in requestor. If the lookup fails,
     * the requestor is kept and destroyed when requestor pools are enabled, or
     * returned to the session otherwise.
     *
     * @param aRequestor active, pre-locked requestor.
     * @param aBase1  not used
     * @param aBase2  not used
     * @param aInputs  service type, package, class, method and tenant name
     * @param aInfo  not used
     *
     * @return initialized Rule-Service-* instance
     *
     * @throws PRException
     */
    public static Object getServiceMethodInner(IPRRequestor aRequestor,
                                               Object aBase1,
                                               Object aBase2,
                                               Object[] aInputs,
                                               Map aInfo) throws
                                               PRException {

        ClipboardPage servicePage = null;
        // aInputs must be a String[] of at least five entries, in this order: type, package,
        // class, method, tenant. getServiceMethod builds it that way.
        String[] parameters = (String[]) aInputs;

        try {
        	servicePage = getServiceInstance(parameters[0], parameters[1],
        									 parameters[2], parameters[3], aRequestor,
        									 parameters[4]);
        }
        catch (PRException ex) {
        	PRThread thread = aRequestor.getThread();
        	RulesetList rsl = ((IAuthorization)thread.getAuthorization()).getRuleSets();
        	if (rsl == null || rsl.size() == 0) {
        		oLog.warn("Failed to read service rule using requestor '" + aRequestor.getId()
        				  + "', ruleset list is empty.");
        	}
        	else {
        		oLog.warn("Failed to read service rule using requestor '" + aRequestor.getId()
        				  + "', it has the following rulesets: " + rsl.toString());
        	}
        	// The exception is rethrown after logging. The finally block still runs with
        	// servicePage null, so the requestor is released on every failure path.
        	throw ex;
        }
        finally {
        	// Service lookup failed for whatever reason. The requestor will be destroyed
        	// or returned depending on configuration.
        	if (servicePage == null) {
        		// This runs only when the lookup did not produce a page, including on unchecked
        		// exceptions. On success the requestor stays with the caller.
        		boolean usePools = ((PRIntegrationEngineProvider)PREngineProvider.getIntegrationEngine())
                .getServiceRequestorManager().isRequestorPoolsEnabled();
        		if (usePools) {
    				// The id is captured first so destroyRequestor still gets it. A failing
    				// keepRequestor is only logged, so the physical destroy always follows in
    				// pooled mode.
    				String requestorID = aRequestor.getId();
        			try {
        				PREngineProvider.getSession().static_RequestorPoolManager().keepRequestor(parameters[1], aRequestor.getId(), parameters[4]);
        			} catch(PRException pre) { oLog.info("Ignoring exception...", pre); }
    				// And the physical removal of requestor from memory.
    				PREngineProvider.getSession().static_RequestorPoolManager().destroyRequestor(requestorID, aRequestor.getTenantIdentifier());
        		}
        		else {
            		PREngineProvider.getSession().returnRequestor(aRequestor);	
        		}
        	}
        }
        return servicePage;
    }

    /**
     * Reads service instance using passed in  information and
     * requestor
     *
     * @param aServiceType  Rule-Service type
     * @param aPackageName  Rule-Service package
     * @param aClassName  Rule-Service class
     * @param aMethodName  Rule-Service method
     * @param aRequestor  Requestor to be used to read Rule-Service-*
     * @return  service instance
     * @throws PRException
     */
    public static ClipboardPage getServiceInstance(String aServiceType, String aPackageName,
    		String aClassName, String aMethodName, IPRRequestor aRequestor, String aTenantName)
    		throws PRException {

        IPRThread thread = (IPRThread) aRequestor.getThread();
        // The class name is built from the type. For example, type "REST" gives
        // "Rule-Service-REST". The three pyCus keys set next identify the rule instance to open.
        ClipboardPage servicePage = thread.createPage("Rule-Service-" + aServiceType, null);
        servicePage.putString("pyCusPackage", aPackageName);
        servicePage.putString("pyCusClass", aClassName);
        servicePage.putString("pyCusMethod", aMethodName);

        Exception originalEx = null;
        try {
            // Both outcomes count as not found: open returning null, or open throwing. A thrown
            // exception is kept as the cause of the PRException built below.
            servicePage = thread.getDatabase().open(servicePage, false);
        } catch (Exception e) {
            originalEx = e;
        }

        // all is OK if the service rule was found
        if (servicePage != null && originalEx == null) {
            return servicePage;
        } else {
        	String msg;
        	msg = StringUtils.concat(0, "Failed to retrieve Rule-Service-", aServiceType, " instance ", aPackageName,
                                     ".", aClassName, ".", aMethodName);
            ServicePackage packageData =
                ((PRIntegrationEngineProvider)PREngineProvider.getIntegrationEngine())
                .getServiceRequestorManager().getPackageData(
                        aPackageName, aTenantName);

            // packageData and its default access group are dereferenced directly here, so the
            // manager must return non-null values for the package and tenant.
            String accessGroup = packageData.getDefaultAccessGroup();
            String servicePkgAccessGrpMsg = " using service package access group ";
            if (!packageData.hasInstance()) {
            	msg = StringUtils.concat(0, msg, " using default rulesets (Data-Admin-ServicePackage ", aPackageName,
                                                " doesn't exist)");
            } else if (accessGroup.length() == 0) {
                msg = StringUtils.concat(0, msg, " using default rulesets (Data-Admin-ServicePackage ", aPackageName,
                									 " has no access group key)");
            }
            else {
                msg = StringUtils.concat(0, msg, servicePkgAccessGrpMsg, accessGroup);
            }
            // operator access group may have been maliciously or accidentally
            // made up of JavaScript - we must sanitize before putting it onto response
            msg = StringUtils.crossScriptingFilter(msg);
            // If the requestor's access group doesn't match that of the service package,
            // the message names the requestor's access group instead.
            String requestorDefaltAccessGroup = ((IAuthorization) thread.getAuthorization()).getDefaultAccessGroup();
            // This applies only when the package instance exists. The searched phrase is present
            // only when the package has a non-empty access group, so otherwise the message stays
            // as built.
            if (packageData.hasInstance() && !requestorDefaltAccessGroup.equals(packageData.getDefaultAccessGroup())) {
                oLog.warn("Requestor with ID:" + aRequestor.getId() + " in the pool for service package " + aPackageName +
                        " has a default access group: " + requestorDefaltAccessGroup +
                        " that does not match service package access group " + packageData.getDefaultAccessGroup());
            	msg = StringUtils.replaceAll(msg, servicePkgAccessGrpMsg + accessGroup,
                        " using requestor access group " + StringUtils.crossScriptingFilter(requestorDefaltAccessGroup));
            }
            // The open failure, when present, is kept as the cause. A plain not-found case throws
            // without a cause.
            if (originalEx != null) {
                throw new PRException(msg, originalEx);
            } else {
                throw new PRException(msg);
            }
        }
    }

    /**
     * DIRECT method which uses the passed in
     * information from the caller.
     *
     * @param serviceType Rule-Service type
     * @param packageName Rule-Service package
     * @param className Rule-Service class
     * @param methodName Rule-Service method
     *
     * @return initialized Rule-Service-* instance
     *
     * @throws PRException
     */
    public static ClipboardPage getServiceMethod(IPRRequestor requestor,
                String serviceType, String packageName,
                String className, String methodName, String tenantName) throws PRException {

        if (oLog.isDebugEnabled()) {
            oLog.debug(StringUtils.concat(0, "Looking up ", serviceType, " service rule ",
                        packageName, ".", className, ".", methodName));
        }

        ClipboardPage servicePage = null;
        Throwable cause = null;

        // pack the parameters we'll send along to the target method
        String[] parameters = new String[] {
                serviceType,
                packageName,
                className,
                methodName,
                tenantName,
        };

        try {
            // The requestor here is supplied by the caller and is not locked by this class. On
            // failure the finally block in getServiceMethodInner already returns or destroys it,
            // so there is no second attempt with it: the failure is kept as the cause.
            servicePage = (ClipboardPage) getServiceMethodInner(requestor, null, null, parameters, null);
        } catch (PRRuntimeException e) {
            oLog.warn("Failed to read service rule", e);
            cause = e;
        }

        // At this point, either everything is OK or we have a cause
        if (servicePage == null) {
            if (cause != null && cause instanceof PRException) {
                throw (PRException)cause;
            }

            String msg = StringUtils.concat(0, "Couldn't find Rule-Service-", serviceType, " instance ",
                                    packageName, ".", className, ".", methodName);

            if (cause != null) {
                throw new PRException(msg, cause);
            } else throw new PRException(msg);
        }

        if (oLog.isDebugEnabled()) {
            oLog.debug(StringUtils.concat(0, "Found service rule belonging to ruleset ",
                        servicePage.getString("pyRuleSet"), ":", servicePage.getString("pyRuleSetVersion")));
        }
        return servicePage;
    }


    /**
     * Cleanup the passed in service requestor.
     *
     * @throws PRException
     */
    public static void cleanupServiceRequestor(IPRRequestor aRequestor,
    							   ServicePackage aPackageData)
    							   throws PRException {

    	// remove the HTTP mapping and SOAP envelope data from the requestor page
    	if (aRequestor.getRequestorPage().getObject(HTTP_MAP_INFO_PROP) != null) {
    		// Each key of the mapping info map is also a property on the requestor page. Those
    		// properties are removed before the map property itself.
    		Iterator iterator =
    					((Map)aRequestor.getRequestorPage().getObject(HTTP_MAP_INFO_PROP)).keySet().iterator();
    		while (iterator.hasNext()) {
    			aRequestor.getRequestorPage().remove((String)iterator.next());
    		}
    		aRequestor.getRequestorPage().remove(HTTP_MAP_INFO_PROP);
    	}
    	if (aRequestor.getRequestorPage().getStringIfPresent(SOAP_ENVELOPE_PROP) != null) {
    		aRequestor.getRequestorPage().remove(SOAP_ENVELOPE_PROP);
    	}

    	boolean usePools = ((PRIntegrationEngineProvider)PREngineProvider.getIntegrationEngine())
                						 .getServiceRequestorManager().isRequestorPoolsEnabled();
    	// Only stateless packages with pooling enabled send the requestor back to the package
    	// pool. All other requestors are handed back to the session.
    	if (aPackageData.isStateless() && usePools) {
    		if (oLog.isInfoEnabled()) {
    			oLog.info(StringUtils.concat(0, "Returning service requestor ",
    								 aRequestor.getId(), " to requestor pool"));
    		}
    		PREngineProvider.getSession().static_RequestorPoolManager().
    						 returnRequestor(aPackageData.getPackageName(), aRequestor);
    	}
    	else {
    		if (oLog.isInfoEnabled()) {
    			oLog.info(StringUtils.concat(0, "Destroying service requestor ",
    									 aRequestor.getId()));
    		}
    		PREngineProvider.getSession().returnRequestor(aRequestor);
    	}
    }

    /**
     * Gets the primary page for service processing. It attempts
     * to lookup a named page that matches the passed in name and
     * makes sure that the found page is owned by the defined class;
     * if no valid page is found, a new page is created with the passed
     * in name, or with a generated name (Temp<hex time>) if none was given.
     */
	public static ClipboardPage getPrimaryPage(
                    IPRThread aThread, String aPageName,
                    String aClassName, String aModelName) {

        ClipboardPage primaryPage = null;
        String name = "<UNKNOWN>";

        if (IntegrationUtils.hasValue(aPageName)) {
            name = aPageName;
            try {
                // Any lookup failure, including the IllegalArgumentException for a missing thread,
                // is logged, and a new page is created instead.
                primaryPage = ServiceAPIUtils.findValidNamedPage(aThread, name, aClassName);
            } catch (Exception e) {
                oLog.warn("Unable to lookup primary page '" + name + "'", e);
            }
        } else {
            // The time is written in hex. For example, a millisecond value of 255 gives "Tempff".
            name = StringUtils.concat(0, "Temp", Long.toHexString(System.currentTimeMillis()));
            oLog.debug("Generated a temporary name for primary page: '" + name + "'");
        }

        if (primaryPage != null) {
            if (oLog.isDebugEnabled()) {
                oLog.debug(StringUtils.concat(0, "Using existing primary page '",
                                name, "' for service processing"));
            }
        } else {
            if (oLog.isDebugEnabled()) {
                oLog.debug(StringUtils.concat(0, "Creating new primary page '",
                                name, "' for service processing"));
            }
            // A model is applied only to newly created pages. An existing page found by name is
            // used as is.
            primaryPage = aThread.createPage(aClassName, name);
            // apply the model specified for the operation
            if (IntegrationUtils.hasValue(aModelName)) {
                if (oLog.isDebugEnabled()) {
                    oLog.debug("Applying model to primary page");
                }
                RuleExecutionUtils.applyModel(aThread, primaryPage, aModelName);
            }
        }

        return primaryPage;
	}

	/**
	 * Returns null when no page has that name or when the page's class does not match aClassName.
	 * A null thread or a blank name throws IllegalArgumentException.
	 */
	public static ClipboardPage findValidNamedPage(
                    IPRThread aThread, String aPageName, String aClassName) {
        String problem = null;
        if (null == aThread) {
            problem = "Thread not provided";
        } else if (IntegrationUtils.isBlank(aPageName)) {
            problem = "Page name not provided";
        }
        if (IntegrationUtils.hasValue(problem)) {
            throw new IllegalArgumentException(problem);
        }
        if (oLog.isDebugEnabled()) {
            oLog.debug(StringUtils.concat(0, "Looking for page with name '", aPageName, "'"));
        }
        ClipboardPage primaryPage = null;
        if (aThread.pageExists(aPageName)) {
            primaryPage = aThread.getPage(aPageName);

            if (oLog.isDebugEnabled()) {
                oLog.debug(StringUtils.concat(0, "Found a page of class ", primaryPage.getClassName()));
            }

            // verify that caller didn't specify some invalid class
            if (IntegrationUtils.hasValue(aClassName)) {
                ClassInfo classInfo = aThread.getDictionary().getClassInfo(aClassName);
                // If aClassName is not defined in the dictionary, only an error is logged and the
                // existing page is still returned.
                if (classInfo == null) {
                    oLog.error(StringUtils.concat(0, "Existing primary page '",
                                    aPageName, "' has undefined class: '",
                                    primaryPage.getClassName(), "'"));
                } else if (!classInfo.isDefinitionOf(primaryPage) &&
                           !classInfo.isAncestorOf(primaryPage)) {
                    oLog.warn(StringUtils.concat(0, "Existing primary page '",
                                    aPageName, "' has invalid class: expecting '", aClassName,
                                    "', actual '", primaryPage.getClassName(), "'"));
                    // The page matches when its class is aClassName itself or descends from it.
                    // Any other class makes the caller create a new page.
                    primaryPage = null;
                }
            }
        }
        return primaryPage;
    }

    public static void setDefaultActivityParameters(ClipboardPage aDefaultValues,
                                                    ParameterPage aParamPage) {
        // A null or empty defaults page leaves aParamPage unchanged.
        if (aDefaultValues == null || aDefaultValues.size() == 0) return ;
        Iterator itr = aDefaultValues.keySet().iterator();
        while (itr.hasNext()) {
            String key = (String)itr.next();
            // Blank keys and the pyTempPlaceHolder entry are never copied as parameters.
            if (key == null || key.length() <= 0 || key.equals("pyTempPlaceHolder")) continue;
            ClipboardProperty prop = aDefaultValues.getProperty(key);
            // store the default value as a string with surrounding quotes removed
            aParamPage.putString(key, StringUtils.stripQuotes(prop.getStringValue()) );
        }
    }

    /**
     * Index 0 says whether the service is monitored, and index 1 whether the clipboard is
     * captured. A blank setting counts as DEFERRED. "ON" monitors without capture. Any other
     * value, such as "OFF", leaves both false.
     */
    public static boolean[] getServiceMonitoringOptions(ClipboardPage servicePage, ServicePackage servicePackage) {
        boolean[] result = {false, false};
        String dssValue = PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-IntegrationEngine", "service/EnableGlobalMonitoring");
        dssValue = (StringUtils.isBlank(dssValue)) ? "DEFERRED" : dssValue.toUpperCase();
        switch (dssValue) {
            case "ON":
                result[0] = true;
                break;
            case "DEFERRED":
                String packageValue = servicePackage.getPackageTraceable();
                // A blank package value falls to "OTHER", so the service rule decides. A non-blank
                // value other than ON, such as "OFF", leaves both false.
                packageValue = (StringUtils.isBlank(packageValue)) ? "OTHER" : packageValue.toUpperCase();
                switch (packageValue) {
                    case "ON":
                        result[0] = true;
                        result[1] = servicePackage.isCaptureClipboard();
                        break;
                    case "OTHER":
                        // The comparison ignores case because the value is uppercased. getString
                        // must return non-null here.
                        result[0] = servicePage.getString("pyIsTraceable").toUpperCase().equals("ON");
                        result[1] = servicePage.getBoolean("pyCaptureClipboard");
                        break;
                }
                break;
        }
        return result;
    }
}
