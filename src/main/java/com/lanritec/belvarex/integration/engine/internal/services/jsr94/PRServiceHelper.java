/*
 * Lists the JSR94 service rules registered in the rules database and turns a caller's URI into the
 * package, class and method that identify one of them. getJSRMethodNames and translateURI do no
 * querying themselves. Each asks the engine session to run its matching Inner method with a locked
 * requestor, naming that method by a string, and turns a null result into PRServiceException(4).
 * getServiceInfo relies on translateURI for anything not already in package.class.method form, and
 * getRuleServiceSession hands the resolved ServiceInfo to a new PRServiceSession.
 */
package com.lanritec.belvarex.integration.engine.internal.services.jsr94;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.integration.engine.internal.ServiceDeploymentUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.services.jsr94.PRServiceException;
import com.lanritec.belvarex.priv.services.jsr94.ServiceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class PRServiceHelper implements ServiceHelper {

    private final static String VERSION =
    ModuleVersion.register("$Id: PRServiceHelper.java 151394 2015-08-31 18:40:50Z jdoe $");

    private static final LogHelper oLog = new LogHelper(PRServiceHelper.class);

    /**
     * Default Constructor
     */
    public PRServiceHelper() {
    }

    /**
     * getRegistrations
     * 
     * @param aServiceType
     * @return List
     * @exception PRServiceException
     */
    @Override
    public List getRegistrations(int aServiceType) throws PRServiceException {

        if (oLog.isDebugEnabled())
            oLog.debug("getRegistrations() -- Start");

        List registrations = new ArrayList();
        // Only service type 1 is answered; any other type gets null rather than an empty list, and
        // the ArrayList created above is discarded either way.
        if (aServiceType == 1) {
            registrations = getJSRMethodNames();
            if (oLog.isDebugEnabled())
                oLog.debug("getRegistrations()- End with returning registrations");
            return registrations;
        } else {

            if (oLog.isDebugEnabled())
                oLog.debug("getRegistrations() -- End with returning null");
            return null;

        }
    }

    /**
     * getServiceInfo
     * 
     * @param aUri
     * @return ServiceInfo
     * @exception PRServiceException
     */
    @Override
    public ServiceInfo getServiceInfo(String aUri) throws PRServiceException {
        if (oLog.isDebugEnabled())
            oLog.debug("getServiceInfo() -- Start");

        ServiceInfo serviceInfo = null;
        // A URI is used as is only when it has exactly three dot-separated tokens and no leading
        // or trailing dot; the edge checks are needed because StringTokenizer ignores empty
        // tokens. Example: "pkg.Cls.run" splits directly, while "/orders" (one token) is looked up
        // as a registration URI and replaced by the rule's package.class.method.
        StringTokenizer st = new StringTokenizer(aUri, ".");
        String packageName = "";
        String className = "";
        String methodName = "";
        String[] tokens = new String[3];
        if (aUri.startsWith(".") || aUri.endsWith(".") || st.countTokens() != 3) {

            aUri = translateURI(aUri);
            if (aUri == null) {
                oLog.error("getServiceInfo() - URI Format wrong");
                throw new IllegalArgumentException("Supplied URI format is wrong");
            }
            st = new StringTokenizer(aUri, ".");
        }

        int i = 0;
        while (st.hasMoreTokens()) {
            tokens[i++] = st.nextToken();
        }

        packageName = tokens[0];
        className = tokens[1];
        methodName = tokens[2];

        serviceInfo = new ServiceInfo(packageName, className, methodName);

        if (oLog.isDebugEnabled())
            oLog.debug("getServiceInfo()-End with ServiceInfo returning");

        return serviceInfo;
    }

    /**
     * getRuleServiceSession
     * 
     * @param aServiceInfo
     * @param aProperties
     * @return RuleServiceSession
     * @exception PRServiceException
     */
    @Override
    public RuleServiceSession getRuleServiceSession(ServiceInfo aServiceInfo, Map aProperties) throws PRServiceException {
        // Both arguments are checked here before the session constructor, which repeats the same
        // check.
        if (aServiceInfo == null || aProperties == null) {
            oLog.error("getRuleServiceSession()-ServiceInfo/Properties Null");
            throw new IllegalArgumentException("ServiceInfoObject/Properties can not be null");
        }

        PRServiceSession prServiceSession = new PRServiceSession(aServiceInfo, aProperties);
        return prServiceSession;
    }

    /**
     * Get the list of methods that are exposed as services.
     * 
     * @return A List of Strings in the form "package.class.method"
     */
    public final static List getJSRMethodNames() throws PRServiceException {

        List results = null;
        // The string must keep matching the Inner method's name, since the runnable is looked up
        // by it. The Inner method returns null both when there are no rules and when the query
        // fails, and that null becomes PRServiceException(4), so callers never receive an empty
        // list.
        results = (List) PREngineProvider.getSession().doWithRequestorLocked(null, 0, -1L, null, null, null, null,
                PREngineProvider.getSession().getRunnableMethod(PRServiceHelper.class, "getJSRMethodNamesInner"));

        if (results == null) {
            throw (new PRServiceException(4));
        }
        return results;
    }

    public final static Object getJSRMethodNamesInner(IPRRequestor aRequestor, Object aBase1, Object aBase2,
            Object[] aInputs, Map aInfo) {
        if (oLog.isDebugEnabled())
            oLog.debug("getJSRMethodNames() -- Start");
        PRThread aThread = ThreadContainer.get();
        ClipboardPage browsePage = aThread.createPage("Code-Pega-List", null);
        // Browses Rule-Service-JSR94 instances, capped at the configured maximum number of
        // records.
        browsePage.putString("pyObjClass", "Rule-Service-JSR94");
        browsePage.putString("pyMaxRecords", ServiceDeploymentUtils.getMaxServiceRuleBrowse());
        int methodCount = 0;
        // Any exception from the query leaves methodCount at 0, which returns null below.
        try {
            methodCount = aThread.getDatabase().list(browsePage, false);
        } catch (Exception e) {
        }
        if (methodCount == 0) {
            return null;
        }
        ClipboardProperty methods = browsePage.getProperty("pxResults");
        ArrayList methodSet = new ArrayList();
        // Results are read with indexes 1 to methodCount. Each rule adds "package.class.method"
        // and, when it has a registration URI, also "uri(package.class.method)". For package p,
        // class C, method m and URI "/x" that gives "p.C.m" and "/x(p.C.m)", so the list can hold
        // twice as many entries as rules.
        for (int i = 1; i <= methodCount; i++) {
            ClipboardPage methodPage = methods.getPageValue(i);
            String methodKeys = methodPage.getString("pyCusPackage") + '.' + methodPage.getString("pyCusClass") + '.'
                    + methodPage.getString("pyCusMethod");
            methodSet.add(methodKeys);
            String regURI = methodPage.getString("pyRegistrationURI");
            if (regURI.length() > 0) {
                methodSet.add(regURI + '(' + methodKeys + ')');
            }
        }
        if (oLog.isDebugEnabled())
            oLog.debug("getJSRMethodNames() -- End");
        return methodSet;
    }

    /**
     * This routine is used to translate the bindURI to package.class.method
     * 
     * @param bindURI
     */
    public static String translateURI(String bindURI) throws PRServiceException {
        // bindURI is passed as the only element of the inputs array, which translateURIInner reads
        // as aInputs[0].
        Object[] objArray = new Object[1];
        objArray[0] = bindURI;
        String results = (String) PREngineProvider.getSession().doWithRequestorLocked(null, 0, -1L, null, null, objArray,
                null,
                PREngineProvider.getSession().getRunnableMethod(PRServiceHelper.class, "translateURIInner"));

        if (results == null) {
            throw (new PRServiceException(4));
        }
        return results;
    }

    public static String translateURIInner(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs,
            Map aInfo) {
        if (oLog.isDebugEnabled())
            oLog.debug("Browsing for JSR94 records....");
        PRThread aThread = ThreadContainer.get();
        Database db = aThread.getDatabase();
        ClipboardPage browsePage = aThread.createPage("Code-Pega-List", null);
        browsePage.putString("pyObjClass", "Rule-Service-JSR94");
        browsePage.putString("pyMaxRecords", ServiceDeploymentUtils.getMaxServiceRuleBrowse());
        // Restricts the browse to rules whose pyRegistrationURI equals the given URI exactly.
        ServiceDeploymentUtils.addListCondition("pyRegistrationURI", "=", (String) aInputs[0], browsePage);
        int methodCount = 0;
        try {
            methodCount = db.list(browsePage, false);
            if (oLog.isDebugEnabled())
                oLog.debug("Found " + methodCount + " records");
        } catch (DatabaseException e) {
            oLog.error("Caught exception while browsing records", e);
            return null;
        }

        // No match and more than one match both return null, which translateURI turns into
        // PRServiceException(4); an ambiguous URI is never resolved to one of its rules.
        if (methodCount == 0) {
            return null;
        }
        if (methodCount > 1) {
            oLog.error("ERROR: Found multiple services registered with the uri");
            return null;
        }
        ClipboardProperty methods = browsePage.getProperty("pxResults");
        ClipboardPage methodPage = methods.getPageValue(1);
        return methodPage.getString("pyCusPackage") + '.' + methodPage.getString("pyCusClass") + '.'
                + methodPage.getString("pyCusMethod");
    }

}
