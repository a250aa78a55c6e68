/*
 * Declares a connectivity test that fills a results clipboard page, and bundles ConnectivityUtils,
 * static helpers that write that page's structure: step entries under pySteps with pass or fail
 * status, tag and value rows under pyComponentsList, and status value, message and error code
 * fields. testHTTPConnection drives the main path: it checks its arguments, creates two step
 * pages, issues a GET through invokeHTTPGet, and maps any non-200 code through
 * getStatusFromHTTPResponseCode before recording the outcome. openServerPage and
 * getAuthProfileFromRecord load a server record and its authentication profile from the database.
 * getResults renders the recorded steps as plain text.
 */
package com.lanritec.belvarex.integration.config.internal;

import com.lanritec.belvarex.integration.engine.internal.IntegrationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.ConnectorUtilsPriv;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.services.ConnectorException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.integrationcore.client.http.HttpClient;
import com.lanritec.platform.integrationcore.client.http.HttpClientFactory;
import com.lanritec.platform.integrationcore.client.http.HttpRequest;
import com.lanritec.platform.integrationcore.client.http.HttpResponse;
import com.lanritec.platform.integrationcore.config.AuthConfiguration;
import com.lanritec.platform.integrationcore.config.BasicAuthConfiguration;
import com.lanritec.platform.integrationcore.config.NTLMAuthConfiguration;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.modules.ModulesBridge;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

/**
 * Test connectivity to an external service.
 */
public interface ConnectivityTester
{
    static final String VERSION = ModuleVersion.register("$Id: ConnectivityTester.java 205354 2016-07-26 16:44:46Z bjones $");

    /**
     * Compared case-insensitively with the requested authentication type in testHTTPConnection and
     * invokeHTTPGet; any other non-null type leads to an empty authentication list.
     */
    static final String AUTH_BASIC = "BASIC";
    static final String AUTH_NTLM = "NTLM";

    public boolean testConnection(ClipboardPage aResultsPage);

    public String getPageClass();


    final class ConnectivityUtils
    {
        private final static LogHelper oLog = new LogHelper(ConnectivityUtils.class);
        /**
         * Substituted by addComponent for a blank value, so every component row shows something.
         */
        public static final String UNDETERMINED_VALUE = "UNDETERMINED";

        /**
         * Takes the entry at index -1 of the pySteps property and stamps it with the step name and
         * 'Not attempted', so a step the caller never reaches still reads that way in getResults;
         * the page must already have a pySteps property, as the result of getProperty is used
         * without a null check.
         */
        public static ClipboardPage createStepPage(ClipboardPage aResultsPage, String aStepName)
        {
            ClipboardProperty steps = aResultsPage.getProperty("pySteps");
            ClipboardPage stepPage = steps.getPageValue(-1);
            stepPage.putString("pyStep", aStepName);
            stepPage.putString("pyStepStatus", "Not attempted");
            return stepPage;
        }

        /**
         * Returns null and writes nothing when the key is null or empty after cleanup; otherwise
         * it fills a pyTag and pyValue row under pyComponentsList and returns that row.
         */
        public static ClipboardPage addComponent(ClipboardPage aResultsPage, String aKey, String aValue)
        {
            String value = aValue;
            if(aKey == null)
            {
                oLog.error("Caught attempt to add null component");
                return null;
            }

            // Underscores become spaces before trimming, so '_Java_Home_' yields 'Java Home' and
            // '___' yields an empty key that is rejected below.
            String key = aKey.replace('_', ' ').trim();
            if(key.length() == 0)
            {
                oLog.error("Caught attempt to add no-named component");
                return null;
            }

            if(IntegrationUtils.isBlank(value))
            {
                value = UNDETERMINED_VALUE;
            }

            ClipboardPage componentPage = aResultsPage.getProperty("pyComponentsList").getPageValue(-1);
            componentPage.putString("pyTag", key);
            componentPage.putString("pyValue", value);

            return componentPage;
        }

        /**
         * Returns null without touching the database when any input is missing or blank; otherwise
         * it opens the record keyed by class and server name, and a DatabaseException reaches the
         * caller.
         */
        public static ClipboardPage openServerPage(Database aDB, String aServerClass, String aServerName) throws DatabaseException
        {
            if(aDB == null || IntegrationUtils.isBlank(aServerClass) || IntegrationUtils.isBlank(aServerName))
            {
                oLog.debug("not enough information for opening server record.");
                return null;
            }

            StringMap map = new HashStringMap();

            map.putString("pxObjClass", aServerClass);
            map.putString("pyServerName", aServerName);

            return aDB.open(map, false);
        }

        /**
         * Returns null when there is no server page, when pyUseAuthentication is false, or when
         * reading it throws, because the flag then keeps its default of false. ConnectorException
         * is thrown without a throws clause, so it is unchecked and reaches the caller directly.
         */
        public static final ClipboardPage getAuthProfileFromRecord(ConnectorUtilsPriv aUtils, ClipboardPage aServerPage)
        {
            boolean useAuth = false;

            try
            {
                useAuth = aServerPage != null && aServerPage.getBoolean("pyUseAuthentication");
            }
            catch(Exception ex)
            {
                oLog.debug("Error looking up pyUseAuthentication in server page: " + ex.getMessage(), ex);
            }

            if(!useAuth)
            {
                return null;
            }

            // With authentication switched on, a blank profile name is an error rather than a
            // reason to skip authentication.
            String profileName = aUtils.getStringIndirect(aServerPage, "pyAuthenticationProfile");

            if(IntegrationUtils.isBlank(profileName))
            {
                throw new ConnectorException("Authentication enabled but no Authentication Profile specified");
            }

            StringMap keys = new HashStringMap(2);

            // The profile is found by a fixed record class plus the profile name; any failure
            // while opening it is rewrapped with that name in the message.
            keys.put("pxObjClass", "Data-Admin-Security-AuthenticationProfile");
            keys.put("pyProfileName", profileName);

            try
            {
                return aUtils.getDatabase().open(keys, false);
            }
            catch(Exception ex)
            {
                throw new ConnectorException("Server record has authentication enabled but Authentication Profile " + profileName + " could not be loaded", ex);
            }
        }

        public static void setStepStatus(ClipboardPage aStepPage, String aStatus)
        {
            // A null page or status is ignored silently; the three status setters below follow the
            // same rule.
            if(aStepPage == null || aStatus == null)
            {
                return;
            }

            aStepPage.putString("pyStepStatus", aStatus);
        }

        /**
         * Passed and failed map to the literal statuses 'Success' and 'Fail' that getResults
         * prints.
         */
        public static void markStepPassed(ClipboardPage aStepPage)
        {
            setStepStatus(aStepPage, "Success");
        }

        public static void markStepFailed(ClipboardPage aStepPage)
        {
            setStepStatus(aStepPage, "Fail");
        }

        public static void setStatusMessage(ClipboardPage aResultsPage, String aMessage)
        {
            if(aResultsPage == null || aMessage == null)
            {
                return;
            }

            aResultsPage.putString("pyStatusMsg", aMessage);
        }

        public static void setStatusValue(ClipboardPage aResultsPage, String aValue)
        {
            if(aResultsPage == null || aValue == null)
            {
                return;
            }

            aResultsPage.putString("pyStatusVal", aValue);
        }

        public static void setErrorCode(ClipboardPage aResultsPage, String aErrorCode)
        {
            if(aResultsPage == null || aErrorCode == null)
            {
                return;
            }

            aResultsPage.putString("pzErrorCode", aErrorCode);
        }

        /**
         * Returns true only for HTTP 200 with a readable body; apart from the two argument checks
         * below, every failure is written to pyStatusVal and pyStatusMsg and returns false instead
         * of throwing. aLog is prefixed to each log line.
         */
        public static boolean testHTTPConnection(ClipboardPage aResultsPage, String aServerURI, String aServerType, String aUserID, String aPassword,
                String aLog, String aRealm, String aHostName, String aTypeOfAuth)
        {

            String statusVal, statusMsg, responseData = "";
            int statusCode = 0;
            
            String hostName = aHostName ;

            // A missing server type falls back to 'Remote', which only appears in the step name
            // and the messages.
            if(aServerType == null)
            {
                aServerType = "Remote";
            }

            // Both argument checks run before any step page is created, so a rejected call leaves
            // the results page untouched.
            if(aServerURI == null || aServerURI.trim().length() == 0)
            {
                throw new IllegalArgumentException("Server URI argument must be a non-empty String.");
            }
            if(aResultsPage == null)
            {
                throw new IllegalArgumentException("Results Page argument must be non-null pointer to an Embed-ISInfrastructureValidate page.");
            }

            if(oLog.isDebugEnabled())
            {
                oLog.info(aLog + "Starting connectivity test...");
            }

            // Create page structure for steps in this test.

            ClipboardPage stepConnect = createStepPage(aResultsPage, "Establish Connection to " + aServerType + " server");
            // Both steps exist before the request, so when the first fails the second remains
            // visible as 'Not attempted'.
            ClipboardPage stepResponse = createStepPage(aResultsPage, "Get Response Data");

            // Attempt to access the remote server
            HttpResponse response;
            try
            {
                // Each step is marked failed before its work starts and passed only after it
                // succeeds, so any exception or early return leaves 'Fail' recorded.
                markStepFailed(stepConnect);
                
                URL u = null;
                // The URL is parsed only to check the text and, for NTLM, to supply a host; an
                // invalid URL raises PRRuntimeException, which the outer catch reports as
                // 'Fail:Unreachable' with 'Not a valid URL' in the message.
                try {
                    u = new URL(aServerURI);
                } catch (Throwable t) {
                    throw new PRRuntimeException("Not a valid URL : " + aServerURI, t);
                }
                
                // NTLM gets a host name: when the caller gave none the URL's host is used, and a
                // URL without a host ends the test.
                if(AUTH_NTLM.equalsIgnoreCase(aTypeOfAuth) && (hostName == null || hostName.trim().length() == 0)) {
                    hostName = u.getHost();
                    if (hostName == null || hostName.trim().length() == 0)
                        throw new PRRuntimeException("Unable to determine host name in URI: " + aServerURI);
                }

                response = invokeHTTPGet(aServerURI, aUserID, aPassword, aRealm, hostName, aTypeOfAuth);
                statusCode = response.getStatusCode();
                
                // Only 200 passes, so 204 or 304 also fail here even though
                // getStatusFromHTTPResponseCode labels them 'Good' or 'Good: no change'. For 401
                // the page gets 'Fail: Authentication parameters incorrect' and the 401 message,
                // the connect step stays 'Fail' and the response step 'Not attempted'.
                if (statusCode != 200)
                {
                    Collection<String> statusMessages = new LinkedHashSet<String>();
                    statusVal = getStatusFromHTTPResponseCode(statusCode, statusMessages);
                    if (statusMessages.size() > 0)
                        statusMsg = statusMessages.iterator().next(); // first string only
                    else 
                    	statusMsg = "";
                    
                    // If the status text cannot be read, the failure is only logged and pyResponse
                    // keeps the empty default.
                    try { responseData = response.getStatusText(); } catch (Exception e) {
                        oLog.debug("Caught exception while obtaining HTTP status", e);
                    }
                    aResultsPage.putString("pyResponse", responseData);
                    setStatusValue(aResultsPage, statusVal);
                    setStatusMessage(aResultsPage, statusMsg);
                    return false;
                }
                
                markStepPassed(stepConnect);

            }
            catch(Exception e)
            {
                // Covers URL, host and transport errors from the connect step; the exception
                // message follows a line break in the status message.
                statusVal = "Fail:Unreachable";
                statusMsg = "Couldn't connect to " + aServerType + " server located at " + aServerURI + "\n" + e.getMessage();
                oLog.error(aLog + statusMsg);
                setStatusValue(aResultsPage, statusVal);
                setStatusMessage(aResultsPage, statusMsg);
                return false;
            }

            // Get Response Data
            try
            {
                // Reading the body is its own step, so a connection that succeeded but whose body
                // can't be read is reported as 'Fail:Exception' naming the exception class.
                markStepFailed(stepResponse);
                responseData = response.getBodyAsString();
                markStepPassed(stepResponse);
                aResultsPage.putString("pyResponse", responseData);
            }
            catch(Exception e)
            {
                statusVal = "Fail:Exception";
                statusMsg = "Caught " + e.getClass().getName() + " while getting response for " + aServerURI + ":\n\n" + e.getMessage();
                oLog.error(aLog + statusMsg, e);
                setStatusValue(aResultsPage, statusVal);
                setStatusMessage(aResultsPage, statusMsg);
                return false;
            }

            // Compose Final Message
            statusVal = "Success";
            // Reached only after both steps passed, with the body already stored in pyResponse.
            statusMsg = "Test connectivity has completed successfully.";
            setStatusValue(aResultsPage, statusVal);
            setStatusMessage(aResultsPage, statusMsg);
            oLog.info(aLog + "Finished connectivity test.");

            return true;
        }

        public static HttpResponse invokeHTTPGet(String aServerURI, String aServerUserID, String aPassword, String aRealm, String aHostName, String aTypeOfAuth) throws MalformedURLException
        {
            // Delegates with no socket factory, so the client's own SSL settings are left
            // unchanged.
            return invokeHTTPGet(aServerURI, aServerUserID, aPassword, aRealm, aHostName, aTypeOfAuth, null);
        }
        
        public static HttpResponse invokeHTTPGet(String aServerURI, String aServerUserID, String aPassword, String aRealm, String aHostName, String aTypeOfAuth, 
                String mTruststoreName, String mKeystoreName, String mSSLProtocolVersion, PublicAPI aTools) throws MalformedURLException, Exception
        {
            // Builds the socket factory from the truststore, keystore and protocol names through
            // the service utils of aTools, which must be non-null, before delegating.
            SSLSocketFactory javaSSLSocketFactory = aTools.getServiceUtils().getSecureSocketFactory(mTruststoreName, mKeystoreName, mSSLProtocolVersion);
            return invokeHTTPGet(aServerURI, aServerUserID, aPassword, aRealm, aHostName, aTypeOfAuth, javaSSLSocketFactory);
        }
        
        public static HttpResponse invokeHTTPGet(String aServerURI, String aServerUserID, String aPassword, String aRealm, String aHostName, String aTypeOfAuth, SSLSocketFactory aSSLSocketFactory) throws MalformedURLException
        {

            // The client comes from the integration core reached through PRModulesProvider, not
            // from one built here.
            ModulesBridge moduleProvider = PRModulesProvider.get();
            HttpClientFactory httpClientFactory = moduleProvider.getIntegrationCore().getHttpClientFactory();

            HttpClient httpClient = httpClientFactory.getClient();

            HttpRequest httpRequest = new HttpRequest(HttpRequest.Method.GET, aServerURI);

            // Authentication is attached only when a type is given; BASIC is made preemptive, NTLM
            // is not, and an unrecognised type sets an empty list. The same user, password, host
            // and realm feed either configuration.
            if(aTypeOfAuth != null)
            {
                List<AuthConfiguration> authList = new ArrayList<>();
                if(aTypeOfAuth.equalsIgnoreCase(AUTH_BASIC))
                {
                    BasicAuthConfiguration basicAuth = new BasicAuthConfiguration(aServerUserID, aPassword, aHostName, aRealm);
                    basicAuth.setPreemptive(true);
                    authList.add(basicAuth);
                }
                else if(aTypeOfAuth.equalsIgnoreCase(AUTH_NTLM))
                {
                    NTLMAuthConfiguration ntlmAuth = new NTLMAuthConfiguration(aServerUserID, aPassword, aHostName, aRealm);
                    authList.add(ntlmAuth);
                }
                httpRequest.setAuthConfigurations(authList);
            }
            
            // The SSL factory is applied to the client only when one was given.
            if(aSSLSocketFactory != null) {
                httpClient.applySSLSocketFactory(aSSLSocketFactory);   
            }
            
            return httpClient.invokeHttpClient(httpRequest);
        }

        /**
         * Renders each step as 'name ... status' between a header and a footer line, e.g. 'Get
         * Response Data ... Success'; a null page or a missing or empty pySteps gives an empty
         * string.
         */
        public static String getResults(ClipboardPage aPage)
        {
            if(aPage == null)
            {
                return "";
            }

            ClipboardProperty steps = aPage.getProperty("pySteps");

            if(steps == null || steps.size() == 0)
            {
                return "";
            }

            StringBuilder sb = new StringBuilder();

            sb.append("---------Steps:----------").append("\n");

            for(Iterator<ClipboardProperty> stepIter = steps.iterator(); stepIter.hasNext();)
            {
                ClipboardPage oneStep = stepIter.next().getPageValue();
                sb.append(oneStep.getString("pyStep")).append(" ... ").append(oneStep.getString("pyStepStatus")).append("\n");
            }

            sb.append("---End of Results------").append("\n");

            return sb.toString();
        }
        
        /**
         * Given a numeric HTTP response code, generate a corresponding status value and possibly an additional status message.
         * 
         * @param aResponseCode an HTTP status code
         * @param aMoreInfo an optional collection to receive additional information
         * @return a status code stable for general situations
         */
        public static String getStatusFromHTTPResponseCode(int aResponseCode, Collection<String> aMoreInfo) {
            final String BAD_CODE = "Fail: Unexpected HTTP " + aResponseCode + " Response code";
            String statusValue = BAD_CODE;
            String statusMessage = null;
            
            // 401, 404 and 304 get fixed texts; every other code is classified by range in the
            // default branch.
            switch (aResponseCode) {
            case 401:
                statusValue = "Fail: Authentication parameters incorrect";
                statusMessage = "the server responded with an HTTP 401 code, indicating an authorization problem.";
                break;
            case 404:
                statusValue = "Fail: The server indicated that there is no resource at the endpoint.";
                statusMessage = "the server responded with an HTTP 404 code, indicating that the resource does not exist.";
                break;
            case 304:
                statusValue = "Good: no change";
                statusMessage = "The server sent a status code of 304, indicating that nothing has changed since the last request.";
                break;
            default:
                // 2xx gives 'Good' with no message; below 200, 4xx and 5xx keep BAD_CODE with a
                // range-specific message; other 3xx become a redirection warning; 600 and above
                // also map to BAD_CODE. So 302 yields the redirection warning, and 503 yields
                // 'Fail: Unexpected HTTP 503 Response code'.
                if (aResponseCode >= 200 && aResponseCode < 300) {
                    statusValue = "Good";
                } else if (aResponseCode < 200) {
                    statusMessage = "the HTTP response code of " + aResponseCode + " indicated an unsuccessful transaction. The response data may contain a reason.";
                } else if (aResponseCode < 400) {
                    statusValue = "WARN: HTTP Response code indicated redirection";
                    statusMessage = "the HTTP response code of " + aResponseCode + " indicated a server redirection.";
                } else if (aResponseCode < 500) {
                    statusMessage = "the HTTP response code of " + aResponseCode + " indicated a client error. The response data may contain a reason.";
                } else if (aResponseCode < 600) {
                    statusMessage = "the HTTP response code of " + aResponseCode + " indicated a server error. The response data may contain a reason.";
                } else {
                    statusValue = BAD_CODE;
                    statusMessage = "the HTTP response code of " + aResponseCode + " indicated an error. The response data may contain a reason.";
                }
                break;
            }
            
            // Nothing is added for 2xx codes or a null collection; testHTTPConnection passes a
            // LinkedHashSet and reads only its first entry.
            if (aMoreInfo != null && statusMessage != null && statusMessage.length() > 0) {
                aMoreInfo.add(statusMessage);
            }
            
            return statusValue;
        }
    }
}
