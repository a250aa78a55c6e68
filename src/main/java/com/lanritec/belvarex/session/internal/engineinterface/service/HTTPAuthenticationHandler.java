/*
 * Decides whether an HTTP service request must be authenticated and runs that authentication
 * through an `IAuthentication`, reading post data, headers and pages from the wrapped
 * `IAuthenticateHTTPExtended`. `doesThisRequestNeedAuthentication` first parses `pyActivity` and
 * `pyStream` into the activity and stream fields through `checkIsAuthenticationRequired`. It then
 * combines that result with the timeout, snapstart, guest (`pzAuth=guest`) and first-request
 * checks. The timeout flags stay false until `identifyAuthTimeout` runs, and its stale marker
 * makes `getInterfaceCredentials` return null. Credentials come from a Basic `Authorization`
 * header, and guest handling depends on a setting read once when the class loads.
 */
package com.lanritec.belvarex.session.internal.engineinterface.service;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.HashStringMapFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.Base64Util;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthenticateHTTPExtended;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthentication;
import com.lanritec.belvarex.session.internal.authorization.Authorization;
import com.lanritec.belvarex.session.internal.mgmt.authentication.Authentication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Class to handle authentication functionality for http services.
 */
public class HTTPAuthenticationHandler
{
    private final static LogHelper oLog    = new LogHelper(HttpAPI.class);
    private static final String    VERSION = ModuleVersion.register("$Id: HTTPAuthenticationHandler.java 187841 2016-04-15 09:55:10Z LaasyaWunudurthy $");

    private static final String    gGUEST                              = "guest";
    private static final String    gPZ_AUTH                            = "pzAuth";
    private static final String    gPY_STREAM                          = "pyStream";
    private static final String    gUSER_IDENTIFIER                    = "UserIdentifier";
    private static final String    gPASSWORD                           = "Password";
    private static final String    gPY_QueryString                     = "pyQueryString";

    /**
     * Read once per class load with a default of true; when true, a guest flag lets an activity
     * the caller may already run, or a stream, skip authentication.
     */
    private static boolean         gAuthSupportOldStyleGuestAccess;

    static
    {
        gAuthSupportOldStyleGuestAccess = PREngineProvider.getExec().getSettings().getAsBoolean("authentication/SupportOldStyleGuestAccess", true);
    }

    /**
     * Set only by `identifyAuthTimeout`, on the request that first notices the timeout; it stays
     * true for this handler and blocks `getInterfaceCredentials`.
     */
    boolean                        mCredentialsStale                   = false;
    boolean                        mRedirectRequired                   = false;
    boolean                        mPreservePostOnRedirect             = true;
    boolean                        mPreviouslyTimedOut                 = false;
    boolean                        mAuthTimedOut                       = false;
    boolean                        mLoginRequest                       = false;

    private IAuthenticateHTTPExtended mHttpAPIAuth = null;

    /**
     * The activity name, activity class and stream fields stay null until
     * `checkIsAuthenticationRequired` fills them, so the presence checks report false before that.
     */
    private String sActivityName;

    private String sActivityOnClass;

    private String sStreamName;

    public HTTPAuthenticationHandler(IAuthenticateHTTPExtended aHttpAPI)
    {
        mHttpAPIAuth = aHttpAPI;
    }

    /**
     * Authenticate the current request using information present from the input
     * parameters.
     */
    public void doHttpReqAuthentication(IAuthentication aAuth) throws PRSecurityException
    {
        performAuthentication(aAuth);
    }

    /**
     * In case of snapstart request or if the request needs some user access,
     * return true.
     */
    public boolean doesThisRequestNeedAuthentication(IAuthentication aAuth) throws PRSecurityException
    {
        boolean sAuthRequired = false;

        String sTimeoutActivity = (String) mHttpAPIAuth.getPostDataMap().get("pyTimeoutActivity");
        String sActivityParam = (String) mHttpAPIAuth.getPostDataMap().get("pyActivity");
        String sAuthFlag = (String) mHttpAPIAuth.getPostDataMap().get(gPZ_AUTH);
        boolean isSnapstartRequest = mHttpAPIAuth.isSnapStartRequest();
        // This call also fills the activity and stream fields through `populateQueryParams`, and
        // the first-request test below reads those fields; it must run before that test.
        boolean isActivityRequiresAuthentication = checkIsAuthenticationRequired(sActivityParam);

        // A timeout activity wins over every other case: it records the query string and the
        // earlier timeout on the default page and clears both flags, though the first-request test
        // can still ask for authentication.
        if (sTimeoutActivity != null)
        {
            mHttpAPIAuth.getDefaultPage().putString(gPY_QueryString, mHttpAPIAuth.getQueryString());
            mHttpAPIAuth.getDefaultPage().putString("pyWasTimedOut", mPreviouslyTimedOut ? "true" : "false");
            sAuthRequired = false;
            isActivityRequiresAuthentication = false;
        }

        else if (isSnapstartRequest)
        {
            sAuthRequired = true;
        }
        else if ((mAuthTimedOut || mPreviouslyTimedOut) && !gGUEST.equals(sAuthFlag))
        {
            sAuthRequired = true;
        }
        if (oLog.isDebugEnabled())
        {
            oLog.debug("--- Settings to be considered before performing authentication---");
            oLog.debug("sAuthFlag : " + sAuthFlag);
            oLog.debug("is snapstart case :" + isSnapstartRequest);
            oLog.debug("Is authentication required : " + sAuthRequired);
        }

        // A first request names neither an activity nor a stream, allows an authentication
        // attempt, and is not a guest; for example, a bare request with no `pyActivity` and no
        // `pyStream` qualifies when `aAuth` permits an attempt.
        boolean isFirstRequest = !isActivityPresentInRequest() && !isStreamPresentInRequest() && aAuth.isAuthenticationAttemptPossible(mHttpAPIAuth) && !gGUEST.equals(sAuthFlag);
        if (sAuthRequired || isActivityRequiresAuthentication || isFirstRequest)
        {
            return true;
        }
        return false;

    }

    /**
     * Return whether a stream name was sent in the request.
     */
    private boolean isStreamPresentInRequest()
    {
        return !StringUtils.isBlank(sStreamName);
    }

    /**
     * Return whether both the activity class and the activity name are present.
     */
    private boolean isActivityPresentInRequest()
    {
        return !StringUtils.isBlank(sActivityOnClass) && !StringUtils.isBlank(sActivityName);
    }

    /**
     * Check if we have access privileges to execute the activity.
     */
    private boolean haveAccessToRunTheActivity()
    {
        boolean haveAccess = ((Authorization) mHttpAPIAuth.getThread().getAuthorization()).haveAccess(null, sActivityOnClass, 4, mHttpAPIAuth.getPrimaryPage());
        if (haveAccess)
        {
            oLog.debug("Activity has access to execute. So, authentication can be skipped.");
        }
        return haveAccess;
    }

    /**
     * Return boolean indicating if the request is a guest request. This is
     * identified with the presence of pzAuth parameter
     */
    private boolean isGuest()
    {
        boolean isGuest = false;
        String sAuthFlag = (String) mHttpAPIAuth.getPostDataMap().get(gPZ_AUTH);
        // The match is exact and case-sensitive; any other `pzAuth` value, or none, is not treated
        // as guest.
        if (sAuthFlag != null && sAuthFlag.equals(gGUEST))
        {
            oLog.debug("Processing the request as a Guest as pzAuth flag is sent in the request.");
            isGuest = true;
        }
        return isGuest;
    }

    /**
     * Open activity in context of the specified class and name.
     */
    private ClipboardPage openActivity()
    {
        StringMap hsmKeys = HashStringMapFactory.acquire();
        hsmKeys.putString("pxObjClass", "Rule-Obj-Activity");
        hsmKeys.putString("pyClassName", sActivityOnClass);
        hsmKeys.putString("pyActivityName", sActivityName);
        ClipboardPage cpCheck = null;
        try
        {
            // A `DatabaseException` leaves the page null, and the caller treats that as requiring
            // authentication; the key map is released in the `finally` block either way.
            cpCheck = mHttpAPIAuth.getThread().getDatabase().open(hsmKeys, false);
        }
        catch (DatabaseException dbEx)
        {
            oLog.error("Unable to validate guest execution rights of activity " + sActivityOnClass + "." + sActivityName + " due to exception", dbEx);
        }
        finally
        {
            HashStringMapFactory.release(hsmKeys);
        }
        return cpCheck;
    }

    /**
     * Return boolean indicative whether the activity defined on the class with
     * the name sent in the input map requires authentication.
     */
    private boolean doesActivityRequireAuthentication()
    {
        boolean aAuthenticationRequired = false;
        ClipboardPage activityPage = openActivity();
        if (activityPage == null)
        {
            // If the activity rule cannot be opened, the code authenticates instead of assuming
            // guest access.
            aAuthenticationRequired = true;
            oLog.debug("Trying authentication as instance open failed.");
        }
        else
        {
            aAuthenticationRequired = activityPage.getBoolean("pyAuthenticatedOnly");
            if (aAuthenticationRequired)
            {
                oLog.debug("Trying authentication as activity requires authentication.");
            }
        }
        return aAuthenticationRequired;
    }

    /**
     * @return True if we should try to authenticate before running the
     *         requested activity or stream.
     */
    private boolean isAuthenticationNeededForAction()
    {
        boolean aAuthenticationRequired = false;

        boolean isActivityPresentInRequest = isActivityPresentInRequest();
        boolean isStreamPresentInRequest = isStreamPresentInRequest();
        // Activity takes precedence over stream: without access, authentication is required; with
        // access and the old-style setting off, the rule's `pyAuthenticatedOnly` decides;
        // otherwise it is required unless the request is guest. With only a stream, authentication
        // is required unless the old-style setting is on and the request is guest. With neither,
        // the result is false.
        if (isActivityPresentInRequest)
        {
            if (!haveAccessToRunTheActivity())
            {
                aAuthenticationRequired = true;
            }

            else if (!gAuthSupportOldStyleGuestAccess)
            {
                aAuthenticationRequired = doesActivityRequireAuthentication();
            }
            // Check if request is guest. In guest case doAuthentication will be
            // skipped and will return false.
            else if (!isGuest())
            {
                aAuthenticationRequired = true;
            }
        }
        else if (isStreamPresentInRequest)
        {
            aAuthenticationRequired = true;
            // Check if request is guest. In guest case doAuthentication will be
            // skipped and will return false.
            if (gAuthSupportOldStyleGuestAccess)
            {
                if (isGuest())
                {
                    aAuthenticationRequired = false;
                }
            }
        }

        return aAuthenticationRequired;
    }

    /**
     * Reads the stream and activity parameters used for authentication.
     */
    private void populateQueryParams(String sActivityParam)
    {
        String sStreamParam = (String) mHttpAPIAuth.getPostDataMap().get(gPY_STREAM);
        if (oLog.isDebugEnabled())
        {
            oLog.debug("Stream name identified in input map : " + sStreamParam);
        }
        // The stream is always overwritten, even with null, but `determineActivityClass` returns
        // early on a null activity and leaves any name and class from an earlier call in place.
        setStreamParam(sStreamParam);
        determineActivityClass(sActivityParam);
    }

    private void setStreamParam(String sStreamParam)
    {
        sStreamName = sStreamParam;
    }

    /**
     * Perform authentication based on the IAuth and credentials parameters
     * sent.
     */
    private void performAuthentication(IAuthentication aAuth)
    {
        // Authentication runs first. A failed non-guest attempt then goes through the
        // excessive-login check, and a successful one marks the request as a login.
        aAuth.doAuthentication(mHttpAPIAuth);

        String sAuthFlag = (String) mHttpAPIAuth.getPostDataMap().get(gPZ_AUTH);
        if (!aAuth.isAuthenticated() && !gGUEST.equals(sAuthFlag))
        {
            if (oLog.isDebugEnabled())
            {
                oLog.debug("Authentication unsuccessful. Check for excessive login attempts before going for another attempt.");
            }
            aAuth.checkForExcessiveLoginAttempts(true, false);
        }
        if (aAuth.isAuthenticated())
        {
            mLoginRequest = true;
        }
    }

    /**
     * Determine whether the requested activity or stream requires authentication.
     */
    private boolean checkIsAuthenticationRequired(String sActivityParam) throws PRSecurityException
    {
        boolean bAuthenticationRequired = false;
        populateQueryParams(sActivityParam);

        // Activities on the allowed list skip every check below; the fields were still filled by
        // `populateQueryParams` above.
        if (Authentication.isActivityOkWithoutAuthentication(sActivityParam))
        {
            bAuthenticationRequired = false;
            if (oLog.isDebugEnabled())
            {
                oLog.debug("Activity is ok to run without authentication. So, skipping authentication.");
            }
        }
        else
        {
            bAuthenticationRequired = isAuthenticationNeededForAction();
        }
        return bAuthenticationRequired;
    }

    /**
     * Function to determine the activity class to be used ... typically from
     * the activity parameter passed
     */
    private void determineActivityClass(String sActivityParam)
    {
        if (sActivityParam == null)
        {
            oLog.info("Input activity param sent is NULL.");
            return;
        }

        String activityName = sActivityParam;
        String activityClass;
        // The split is at the first dot. `A.B.C` gives class `A` and name `B.C`. A trailing dot,
        // as in `A.`, throws. A leading dot, as in `.B`, gives an empty class here, which is not
        // replaced by the default.
        int nSepIndex = sActivityParam.indexOf('.');

        if (nSepIndex != -1)
        {
            if (nSepIndex + 1 == sActivityParam.length())
            {
                throw new PRRuntimeException("Invalid activity specification");
            }

            activityClass = sActivityParam.substring(0, nSepIndex);
            activityName = sActivityParam.substring(nSepIndex + 1);
        }
        else
        {
            // Without a dot, the class comes from the primary page's `pxObjClass`; it falls back
            // to `@baseclass` when there is no primary page or the value is empty.
            activityClass = (mHttpAPIAuth.getPrimaryPage() != null) ? mHttpAPIAuth.getPrimaryPage().getString("pxObjClass") : "@baseclass";

            if ("".equals(activityClass))
            {
                activityClass = "@baseclass";
            }
        }
        if (oLog.isDebugEnabled())
        {
            oLog.debug("Activity being used : " + activityName + " and the activity class is : " + activityClass);
        }
        setActivityName(activityName);
        setActivityClass(activityClass);

    }

    private void setActivityClass(String aActivityClass)
    {
        sActivityOnClass = aActivityClass;
    }

    private void setActivityName(String sActivityName)
    {
        this.sActivityName = sActivityName;
    }

    /**
     * Checks if the authentication cookie has expired as we have gone past
     * timeout since the last request
     */
    boolean identifyAuthTimeout(IAuthentication aAuth)
    {
        // Credentials are marked stale only when the timeout is new. With earlier false and now
        // true, they become stale; with both true, they do not. The return value reflects only the
        // current timeout.
        mPreviouslyTimedOut = aAuth.hasTimedOut();
        mAuthTimedOut = aAuth.isTimedOut(true);
        if (mAuthTimedOut && !mPreviouslyTimedOut)
        {
            mCredentialsStale = true;
            if (oLog.isDebugEnabled())
            {
                oLog.debug("Request has timedout. HasTimedOut earlier is: " + mPreviouslyTimedOut + " and isTimedOut now is : " + mAuthTimedOut);
            }
        }
        return mAuthTimedOut;
    }

    /**
     * Check if the call in the request is a call for Code-Security.Login
     */
    public boolean identifyLoginRequest()
    {
        Map mappedData = mHttpAPIAuth.getPostDataMap();
        String sActivityCheck = (String) mappedData.get("pyActivity");
        // A login request removes `pyActivity` and `pzAuth` from the shared post data map, so
        // later reads of those keys in this handler see null; `mLoginRequest` is never reset once
        // set.
        if ((sActivityCheck != null) && ("Code-Security.Login".equals(sActivityCheck)))
        {
            mappedData.remove("pyActivity");
            mappedData.remove(gPZ_AUTH);
            mLoginRequest = true;
        }
        return mLoginRequest;
    }

    /**
     * Get user name and password from the request's Authorization header. If
     * credentials are stale (because they have timed out) we return null.
     */
    public Map getInterfaceCredentials()
    {
        // Stale credentials yield null whatever the header contains.
        if (mCredentialsStale)
        {
            if (oLog.isDebugEnabled())
            {
                oLog.debug("Credentials are stale hence returning null");
            }
            return null;
        }

        return getCredentialsFromAuthHeader();
    }

    /**
     * Get the credentials from the input map's Authorization header information
     */
    public Map getCredentialsFromAuthHeader()
    {
        String sAuthHeader = mHttpAPIAuth.getRequestHeader("authorization");
        if (sAuthHeader == null)
        {
            if (oLog.isDebugEnabled())
            {
                oLog.debug("Authorization header in input request map is NULL.");
            }
            return null;
        }

        if (oLog.isDebugEnabled())
        {
            oLog.debug("Encoded authorization header found in input request map.");
        }

        // The header is split on whitespace; the first token must be exactly `Basic`
        // (case-sensitive) and the second is the encoded payload. A missing payload or any other
        // scheme returns null.
        StringTokenizer tok = new StringTokenizer(sAuthHeader);
        String type = tok.hasMoreElements() ? tok.nextToken() : null;
        String cookie = tok.hasMoreElements() ? tok.nextToken() : null;
        if (cookie != null && "Basic".equals(type))
        {
            try
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Both the byte conversion and `baos.toString()` use the platform default charset,
                // so non-ASCII credentials depend on that charset.
                ByteArrayInputStream bais = new ByteArrayInputStream(cookie.getBytes());
                InputStream is = Base64Util.decode(bais);
                byte[] buffer = new byte[4096];
                int len;
                while ((len = is.read(buffer)) != -1)
                {
                    baos.write(buffer, 0, len);
                }
                is.close();
                cookie = baos.toString();
            }
            catch (Exception e)
            {
                oLog.error("Exception decoding authorization data", e);
                // This value splits into a blank username and a blank password below.
                cookie = ":"; // Garbage that will lead to failed credentials
            }

            // Only the first colon separates the parts, so `user:pa:ss` gives username `user` and
            // password `pa:ss`; with no colon, the whole text becomes the username and the
            // password is empty.
            int colon = cookie.indexOf(':');
            String username = colon >= 0 ? cookie.substring(0, colon) : cookie;
            String password = colon >= 0 ? cookie.substring(colon + 1) : "";
            Map hmValues = new HashMap();
            hmValues.put(gUSER_IDENTIFIER, username);
            hmValues.put(gPASSWORD, password);
            return hmValues;
        }
        return null;
    }

    public void setRedirectRequired(boolean aPreservePost)
    {
        // A redirect is always flagged; the argument only chooses whether post data is kept across
        // it.
        mRedirectRequired = true;
        mPreservePostOnRedirect = aPreservePost;
    }

    public boolean isPreviouslyTimedOut()
    {
        // Reflects only the most recent `identifyAuthTimeout` call and is false before it.
        return mPreviouslyTimedOut;
    }


}
