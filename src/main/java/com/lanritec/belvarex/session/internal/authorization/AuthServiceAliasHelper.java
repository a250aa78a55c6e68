package com.lanritec.belvarex.session.internal.authorization;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.ContextConfigTuple;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthServiceCache;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformation;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.web.request.internal.URLComponentProcessor;

import java.util.Arrays;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

public class AuthServiceAliasHelper {

    public static final String HIDE_FORGOTPWDLINK_AUTHSELECTOR = "shouldHideForgotPwdLink";
    /**
     * Allows only letters, digits, hyphen, underscore and dot, and matches the empty string too.
     */
    private static Pattern prefixPattern = Pattern.compile("^[a-zA-Z0-9-_.]*$");

    private static final LogHelper oLog = new LogHelper(com.lanritec.belvarex.session.internal.authorization.AuthServiceAliasHelper.class);

    /**
     * Looked up once when the class loads, so the modules provider must be ready by then.
     */
    private static URLComponentProcessor componentProcessor =  PRModulesProvider.get().getWeb().getURLComponentProcessor();

    /**
     * Checks whether the incoming request is an authorization code request and, if so,
     * marks the requestor page so the login screen hides the forgot password link,
     * and copies the redirect_uri and authentication_service parameters onto it.
     * 
     * @param queryString the request query string
     * @param aRequestor the current requestor
     * 
     */
    public static void verifyIfAuthCodeRequestAndHideForgotPwd(String queryString, IPRRequestor aRequestor) {

        boolean isAuthCodeRequest = isAuthCodeRequest(queryString);
        if (oLog.isDebugEnabled()) {
            oLog.debug("queryString : " + queryString);
            // Logs the key name with the flag value appended, with no separator between them.
            oLog.debug(HIDE_FORGOTPWDLINK_AUTHSELECTOR + isAuthCodeRequest);
            oLog.debug("isAuthCodeRequest = " + isAuthCodeRequest);
        }

        if (isAuthCodeRequest && aRequestor != null && aRequestor.getRequestorPage() != null) {
            aRequestor.getRequestorPage().putString(HIDE_FORGOTPWDLINK_AUTHSELECTOR, "true");
            aRequestor.getRequestorPage().putString("isAuthCodeRequest", "true");
            insertRedirectURIInRequestorPage(queryString, aRequestor);

        }
    }
    
    private static boolean isAuthCodeRequest(String queryString) {
        // Both markers must be present; a null query string means not an authorization code
        // request.
        if (queryString != null && queryString.contains("client_id=")
                && queryString.contains("pyActivity=Code-Security.pzGetAuthorizationCode")) {
            return true;
        } else {
            return false;
        }
    }
    
   
    
    /**
     * Called only after isAuthCodeRequest, so the query string is not null here.
     */
    private static void insertRedirectURIInRequestorPage(String queryString, IPRRequestor aRequestor) {
        // Collect the query parameters that have a value into a map
        Map<String, String> queryMap = Arrays.stream(queryString.split("&"))
                .map(s -> s.split("="))
                .filter(s -> s.length >= 2)
                .collect(Collectors.toMap(
                        a -> a[0],
                        a -> a[1]
                ));
        if(queryMap != null && queryMap.containsKey("redirect_uri")) {
             String redirectURI = queryMap.get("redirect_uri");
            aRequestor.getRequestorPage().putString("redirect_uri", redirectURI);
        }
        if(queryMap != null && queryMap.containsKey("authentication_service")) {
            String authService = queryMap.get("authentication_service");
           aRequestor.getRequestorPage().putString("authentication_service", authService);
       }
    }

    /**
     * Method to verify whether authservice alias is present in resource path or not
     *
     * @param aRequest
     * @return
     */
    public static boolean isAuthServiceAliasPresentInResourcePath(HttpServletRequest aRequest) {

        oLog.debug("Check whether authservice alias is present in resource path or not ");

        if (aRequest != null) {
            String authServiceAlias = null;
            String pathInfo = aRequest.getPathInfo();
            // Stays empty outside multi-tenant setups, and the cache lookup then uses the empty
            // tenant.
            String tenantID = "";
            oLog.debug("PathInfo from resource path " + pathInfo);

            if (StringUtils.isNotBlank(pathInfo)) {

                // we have to adjusted the pathInfo in case of app alias
                // present
                pathInfo = adjustPathInfoIfAppAliasPresent(pathInfo);

                // One leading slash is dropped so the first segment is the alias candidate;
                // "/svc/x" gives "svc" first.
                pathInfo = pathInfo.startsWith("/") ? pathInfo.substring(1) : pathInfo;

                // pathInfo can become blank if only an app alias is specified
                if (StringUtils.isNotBlank(pathInfo)) {
                    String[] resPathParams = pathInfo.split("/");

                    if (resPathParams != null && resPathParams.length > 0) {
                        // A first segment ending in '*' is never treated as an alias.
                        if (!(resPathParams[0].endsWith("*"))) {
                            // will consider that it is same as first
                            // element so
                            // authservice alias is present in first
                            // element
                            authServiceAlias = resPathParams[0];

                            if (((IPRNode) PREngineProvider.getSession().getNodeContainer()).isMultiTenantEnvironment()) {

                                // More than two segments means the second is read as the tenant
                                // hash; otherwise the shared tenant is used.
                                if (resPathParams.length > 2) {
                                    // tenant hash code is present
                                    tenantID = getTenantNameFromTenantHash(aRequest, resPathParams[1]);
                                } else {
                                    // default tenant
                                    tenantID = "shared";
                                }
                            }

                            // now check whether it is
                            // valid
                            // authservice alias or not
                            IAuthServiceCache<String, ClipboardPage> authServiceCache = PREngineProvider.getSession()
                                    .getSecurityCacheProvider().getAuthServiceCache();

                            if (authServiceCache != null && authServiceCache.containsKey(authServiceAlias, tenantID)) {

                                oLog.debug("Authservice alias is present in resource path : " + authServiceAlias);
                                return true;
                            }
                        }
                    }
                }
            }
        }

        oLog.debug("Authservice alias is not present in resource path ");

        return false;
    }

    /**
     * Method to fetch Authservice name if authservice alias is present in
     * resource path and update the path also
     *
     * @param aMap holds "pathInfo" and "httpServletRequest"; "pathInfo" is updated
     * @return
     */
    public static String adjustPathIfAuthServiceAliasPresent(Map aMap) {

        oLog.debug("Fetch Authservice name if authservice alias is present in resource path");

        String pathInfoReal;
        String pathInfo = (String)aMap.get("pathInfo");
        //Keep the original path; the auth service alias is stripped from it below.
        pathInfoReal = pathInfo;

        String tenantID = "";
        String authServiceAlias = null;
        oLog.debug("PathInfo from resource path " + pathInfo);

        if (StringUtils.isNotBlank(pathInfo)) {

            // we have to adjusted the pathInfo in case of app alias
            // present
            pathInfo = adjustPathInfoIfAppAliasPresent(pathInfo);

            pathInfo = pathInfo.startsWith("/") ? pathInfo.substring(1) : pathInfo;

            // pathInfo can become blank if only an app alias is specified
            if (StringUtils.isNotBlank(pathInfo)) {
                String[] resPathParams = pathInfo.split("/");

                if (resPathParams != null && resPathParams.length > 0) {
                    if (!(resPathParams[0].endsWith("*"))) {
                        // will consider that it is same as first
                        // element so
                        // authservice alias is present in first
                        // element
                        authServiceAlias = resPathParams[0];
                        oLog.debug("resource path param: " + authServiceAlias);
                        if (((IPRNode) PREngineProvider.getSession().getNodeContainer()).isMultiTenantEnvironment()) {

                            if (resPathParams.length > 2) {
                                // tenant hash code is present
                                HttpServletRequest httpServletReq = (HttpServletRequest)aMap.get("httpServletRequest");
                                tenantID = getTenantNameFromTenantHash(httpServletReq, resPathParams[1]);
                            } else {
                                // default tenant
                                tenantID = "shared";
                            }
                        }

                        // now check whether it is
                        // valid
                        // authservice alias or not
                        IAuthServiceCache<String, ClipboardPage> authServiceCache = PREngineProvider.getSession()
                                .getSecurityCacheProvider().getAuthServiceCache();

                        if (authServiceCache != null && authServiceCache.containsKey(authServiceAlias, tenantID)) {

                            if (oLog.isDebugEnabled()) {
                                oLog.debug("Authservice alias is present in resource pathInfoReal = " + pathInfoReal);
                            }

                            // authservice alias present so remove that and
                            // update path
                            pathInfoReal = getPathInfoWithoutAuthServiceAlias(pathInfoReal, authServiceAlias);
                            if (oLog.isDebugEnabled()) {
                                oLog.debug("pathInfoReal = " + pathInfoReal);
                            }
                            // The map is updated only when the alias matches; otherwise pathInfo
                            // is left as received.
                            aMap.put("pathInfo",pathInfoReal);

                            String authserviceName = getAuthServiceName(authServiceCache, authServiceAlias, tenantID);
                            if (oLog.isDebugEnabled()) {
                                oLog.debug(authserviceName + " is used for authentication .");
                            }
                            return authserviceName;
                        }
                    }
                }
            }
        }

        oLog.debug("Auth service alias is not present in resource path ");

        return null;
    }

    /**
     * Method to get path info without authservice alias
     *
     * @param pathInfoReal
     * @param authServiceAlias
     * @return
     */
    public static String getPathInfoWithoutAuthServiceAlias(String pathInfoReal, String authServiceAlias) {
        String[] pathInfoTokens;

        if (oLog.isDebugEnabled()) {
            oLog.debug("getPathInfoReal() method pathInfoReal = " + pathInfoReal);
        }

        pathInfoTokens = null;
        String sanitizedPathInfoReal = null;

        if (pathInfoReal != null) {
            // Collapses runs of slashes; "//a///b" becomes "/a/b".
            sanitizedPathInfoReal = pathInfoReal.replaceAll("//*", "/");
        }

        if (oLog.isDebugEnabled()) {
            oLog.debug("sanitizedPathInfoReal = " + sanitizedPathInfoReal);
        }

        if (sanitizedPathInfoReal != null) {
            pathInfoTokens = sanitizedPathInfoReal.split("/");
        }

        // build the pathinfo again excluding authservice alias so that
        // information in system like a requestor ID
        // does not contain authservice alias information

        StringBuilder pathInfo = new StringBuilder();
        if (pathInfoTokens != null) {
            // Starts at one, skipping the empty token before a leading slash; a path with no
            // leading slash loses its first segment too. For "/svc/app/x" with alias "svc" the
            // result is "/app/x".
            for (int i = 1; i < pathInfoTokens.length; i++) {
                if (!(pathInfoTokens[i].equals(authServiceAlias))) {

                    pathInfo.append("/" + pathInfoTokens[i]);
                }
            }
        }

        if (oLog.isDebugEnabled()) {
            oLog.debug("pathInfo = " + pathInfo.toString());
        }

        return pathInfo.toString();
    }

    /**
     * Method to get authservice name from the authservice alias
     *
     * @param authServiceCache
     * @param authServiceAlias
     * @param tenantID
     * @return
     */
    public static String getAuthServiceName(IAuthServiceCache<String, ClipboardPage> authServiceCache, String authServiceAlias, String tenantID) {

        if (authServiceCache != null) {
            ClipboardPage authServicePage = authServiceCache.get(authServiceAlias, tenantID);

            if (authServicePage != null) {
                // The page's pyName is the service name; null when the alias has no entry.
                return authServicePage.getString("pyName");
            }
        }

        return null;
    }

    private static String adjustPathInfoIfAppAliasPresent(String pathInfo) {
        return componentProcessor.trimApplicationAlias(pathInfo);
    }

    private static String getTenantNameFromTenantHash(HttpServletRequest aRequest, String tenantHash) {

        // The encoding is worked out but not used below.
        String encoding = aRequest.getCharacterEncoding();

        if (encoding == null) {
            encoding = "UTF-8";
        } else {
            encoding = StringUtils.stripQuotes(encoding);
        }

        String tenantName = "shared";

        // "shared" in any letter case maps straight to the shared tenant; an unknown hash also
        // falls back to shared.
        if (!(tenantHash.equalsIgnoreCase("shared"))) {
            ContextConfigTuple ccTuple = PREngineProvider.getSession().static_ContextMap().getContextConfig(tenantHash);

            if (ccTuple != null) {
                ITenantInformation tenantInfo = PREngineProvider.getSession().getTenantInformationCache().getInfoForName(ccTuple.getTenantID());

                if (tenantInfo != null) {
                    tenantName = tenantInfo.getTenantName();
                }
            }
        }

        return tenantName;
    }

    /**
     * This method is used to encode the access group.
     * 
     * @param requestor
     * @return Encoded access group
     */
    public static String getEncodedAccessGroup(IPRRequestor requestor) {
        String encodedAG = "";
        // Returns an empty string when there is no requestor or no thread.
        if (requestor != null && requestor.getThread() != null) {
            PRThread thread = requestor.getThread();
            ClipboardPage threadPage = thread.getThreadPage();
            oLog.debug("Current access group : " + threadPage.getString("pxCurrentAccessGroup"));
            // The current access group is looked up for the requestor's tenant and the result is
            // URL-encoded.
            encodedAG = StringUtils.encodeURL(
                    PREngineProvider.getSession().static_ContextMap().getString(threadPage.getString("pxCurrentAccessGroup"), requestor.getTenantIdentifier()));
        }
        return encodedAG;
    }

}
