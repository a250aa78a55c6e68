/*
 * Rebuilds a read-only HttpServletRequest from two maps: one of flattened request values keyed by
 * property name, and one of request parameters. The constructor reads each value into a final
 * field, turns the nested cookie maps into Cookie objects, and takes shallow copies of the header
 * and parameter maps, so later additions or removals in those incoming maps do not show here. The
 * getters then only read that stored state. Header lookups lower-case the name before searching.
 * The header-name, header-value, locale, parameter-name, input-stream and principal views are
 * handed to companion classes built around this instance. Session, attribute, role, dispatcher,
 * file-system and encoding-change calls throw RuntimeException instead of answering.
 */
package com.lanritec.belvarex.priv.authentication;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.PRDateFormat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * RequestFacade is an <b>Implementation</b> of {@link HttpServletRequest} rebuilt from flattened
 * request data. Session, attribute, role and dispatcher access are not available.
 */
public class RequestFacade implements HttpServletRequest {

    // Class Attributes
    private final static String VERSION = ModuleVersion.register("$Id: RequestFacade.java 147922 2015-08-10 15:44:15Z JaneDoe $"); //$NON-NLS-1$

    /**
     * Each of these fields is set once from the facade contents map in the constructor and never
     * reassigned, so a facade is a fixed snapshot of one request.
     */
    private final String mAuthType;
    private final String mCharacterEncoding;
    private final int    mContentLength;
    private final String mContentType;
    private final String mContextPath;
    /**
     * Holds one Cookie per entry of the flattened cookie map, in that map's iteration order; an
     * empty map gives a zero-length array, not null.
     */
    private final Cookie[] mCookies;
    /**
     * Package-visible rather than private, so other classes in this package can read the headers
     * directly; the values are the same list objects as in the incoming headers map, because only
     * the map itself is cloned.
     */
    final Map mHeaders;
    // mHeaders maps each lower-case header name to an ArrayList of its values.

    private final boolean      mIsSecure;
    /**
     * These three flags are stored as given and only reported back; nothing here checks them
     * against a session, and getSession throws.
     */
    private final boolean      mIsRequestedSessionIdFromCookie;
    private final boolean      mIsRequestedSessionIdFromURL;
    private final boolean      mIsRequestedSessionIdValid;

    /**
     * May be null or empty; getLocale and getLocales then fall back to the JVM default locale.
     */
    private final ArrayList     mLocales;
    /**
     * Maps each parameter name to a single String value, unlike the servlet map of String arrays;
     * getParameterMap and getParameterValues wrap that value in a one-element array.
     */
    final Map                   mParameters;
    private final String        mPathInfo;
    /**
     * The raw request body from the contents map, kept by reference; getReader decodes it anew on
     * each call.
     */
    final byte[]                mPostBytes;
    private final String        mProtocol;
    private final String        mMethod;
    private final String        mQueryString;
    private final String        mRemoteAddr;
    private final String        mRemoteHost;
    private final String        mRemoteUser;
    private final String        mRequestedSessionId;
    private final String        mRequestURI;
    /**
     * Kept as a String; getRequestURL wraps it in a fresh StringBuffer on each call, so a caller
     * appending to the result leaves this value unchanged.
     */
    private final String        mRequestURL;
    private final String        mScheme;
    private final String        mServletPath;

    private final String mServerName;
    private final int mServerPort;
    /**
     * Non-null exactly when the contents map holds a userPrincipal; in that case it is a
     * RequestFacadeClosure built on this facade rather than the stored principal itself.
     */
    private final Principal     mUserPrincipal;
    /**
     * The principal object exactly as it appears in the contents map, exposed through
     * getUserPrincipalObject; null whenever mUserPrincipal is null.
     */
    private final Principal     mUserPrincipalObject;

    /**
    * Rebuilds the request from the flattened facade contents and a copy of the request parameters.
    */
    public RequestFacade(HashMap aFacadeContents,HashMap aParameters) {
        // Every key is looked up by exact name. A missing String key leaves its field null, while
        // the Integer and Boolean keys below are unboxed and throw NullPointerException if absent.
        // Any value of the wrong type throws ClassCastException.
        this.mAuthType              = (String) aFacadeContents.get("authType");
        this.mCharacterEncoding     = (String) aFacadeContents.get("characterEncoding");
        this.mContentLength         = (Integer) aFacadeContents.get("contentLength");
        this.mContentType           = (String) aFacadeContents.get("contentType");
        this.mContextPath           = (String) aFacadeContents.get("contextPath");


        // Reconstruct the cookies. Start with our flattened cookie information.
        HashMap hmCookieData    = (HashMap) aFacadeContents.get("cookiesfulldata");
        // The array is sized from the map before the loop, and the loop fills it by a running
        // index, so each map value fills one slot and none is left null; the map's keys are not
        // used.
        this.mCookies = new Cookie[hmCookieData.size()];
        int nCookieIndex = 0;
        Iterator iterCookies    = hmCookieData.values().iterator();
        while (iterCookies.hasNext()) {
            // Create the root cookie. Then fill in any of the other data.
            HashMap hmMeta = (HashMap) iterCookies.next();
            // The servlet Cookie constructor rejects a name it does not accept with
            // IllegalArgumentException, which aborts the whole construction.
            Cookie ckEntry = new Cookie((String) hmMeta.get("name"), (String) hmMeta.get("value"));
            String sComment = (String) hmMeta.get("comment");
            if (sComment != null)
                ckEntry.setComment(sComment);
            String sDomain = (String) hmMeta.get("domain");
            if (sDomain != null)
                ckEntry.setDomain(sDomain);
            // maxage must be present as an Integer. A value of -1 counts as unset and leaves the
            // Cookie's own default in place; any other value, 0 included, is applied.
            int nMaxAge = ((Integer) hmMeta.get("maxage")).intValue();
            if (nMaxAge != -1)
                ckEntry.setMaxAge(nMaxAge);
            String sPath = (String) hmMeta.get("path");
            if (sPath != null)
                ckEntry.setPath(sPath);
            // Secure and version are applied only when their keys exist; when present, their
            // values must be a Boolean and an Integer respectively.
            if (hmMeta.containsKey("issecure"))
                ckEntry.setSecure(((Boolean) hmMeta.get("issecure")).booleanValue());
             if (hmMeta.containsKey("version"))
                ckEntry.setVersion(((Integer) hmMeta.get("version")).intValue());
            this.mCookies[nCookieIndex] = ckEntry;
            nCookieIndex++;

        }
        // New Headers information.
        this.mHeaders               = (Map) ((HashMap) aFacadeContents.get("headers")).clone();

        // The four flags must be present as Boolean objects; there is no default for them.
        this.mIsSecure                      = ((Boolean) aFacadeContents.get("isSecure")).booleanValue();
        this.mIsRequestedSessionIdFromCookie= ((Boolean) aFacadeContents.get("isRequestedSessionIdFromCookie")).booleanValue();
        this.mIsRequestedSessionIdFromURL   = ((Boolean) aFacadeContents.get("isRequestedSessionIdFromURL")).booleanValue();
        this.mIsRequestedSessionIdValid     = ((Boolean) aFacadeContents.get("isRequestedSessionIdValid")).booleanValue();
        // The locale list is kept by reference and may be null.
        this.mLocales               = (ArrayList) aFacadeContents.get("locales");
        this.mMethod                = (String) aFacadeContents.get("method");
         // Copy the parameters so later changes to the incoming map don't show here.
        this.mParameters            = (HashMap) aParameters.clone();
        this.mPathInfo              = (String) aFacadeContents.get("pathInfo");
        // The body bytes are stored by reference with no copy, and nothing here rejects a null
        // array.
        this.mPostBytes             = (byte[]) ((byte[]) aFacadeContents.get("postDataBytes"));
        this.mProtocol              = (String) aFacadeContents.get("protocol");
        this.mQueryString           = (String) aFacadeContents.get("queryString");
        this.mRemoteAddr            = (String) aFacadeContents.get("remoteAddr");
        this.mRemoteHost            = (String) aFacadeContents.get("remoteHost");
        this.mRemoteUser            = (String) aFacadeContents.get("remoteUser");
        this.mRequestedSessionId    = (String) aFacadeContents.get("requestedSessionId");
        this.mRequestURI            = (String) aFacadeContents.get("requestURI");
        this.mRequestURL            = (String) aFacadeContents.get("requestURL");
        this.mScheme                = (String) aFacadeContents.get("scheme");
        this.mServerName            = (String) aFacadeContents.get("serverName");
        this.mServerPort            = ((Integer) aFacadeContents.get("serverPort")).intValue();
        this.mServletPath           = (String) aFacadeContents.get("servletPath");


        // User Principal requires its own object.
        Principal prinCheck     = (Principal) aFacadeContents.get("userPrincipal");
        // Both principal fields are set together: null when the contents map has no userPrincipal,
        // otherwise a wrapper for the standard getter and the stored object for
        // getUserPrincipalObject.
        if (null == prinCheck) {
            this.mUserPrincipal                 = null;
            this.mUserPrincipalObject           = null;
        } else {
            // The wrapper receives this facade and the whole contents map, not just the principal
            // object.
            this.mUserPrincipal                 = new RequestFacadeClosure(this, aFacadeContents);
            this.mUserPrincipalObject        = (Principal) aFacadeContents.get("userPrincipal");
        }
    }


    /**
        * @see javax.servlet.http.HttpServletRequest#getAuthType()
        */
    @Override
    public String getAuthType() {
        return this.mAuthType;
    }

    /**
        * @see javax.servlet.http.HttpServletRequest#getContextPath()
        */
    @Override
    public String getContextPath() {
        return this.mContextPath;
    }


    /**
        * @see javax.servlet.http.HttpServletRequest#getCookies()
        */
    @Override
    public Cookie[] getCookies() {
        // Returns the stored array itself, not a copy; with no cookies it is a zero-length array.
        return this.mCookies;
    }

    /**
        * @see javax.servlet.http.HttpServletRequest#getDateHeader(java.lang.String)
        */
    @Override
    public long getDateHeader(String aName) {
        // Names are matched case-insensitively by lower-casing the query, which relies on the
        // stored keys already being lower-case; for example "If-Modified-Since" looks up
        // "if-modified-since".
        String sLCName          = aName.toLowerCase();
        ArrayList alValues      = (ArrayList) this.mHeaders.get(sLCName);
        if (alValues == null || alValues.size() == 0) {
            // -1 means no such header, or a header with an empty value list.
            return -1;
        } else {
            // Only the first value is parsed. A value PRDateFormat cannot parse comes back null
            // and is reported as IllegalArgumentException; a parsed date is returned as
            // milliseconds since the epoch.
            Date dtResult = PRDateFormat.parseHTTPDateTime((String)alValues.get(0));
            if (dtResult == null) {
                throw new IllegalArgumentException("Unable to extract date from " + aName + " header");
            }
            return dtResult.getTime();
        }
    }

    /**
    * @see javax.servlet.http.HttpServletRequest#getHeader(java.lang.String)
        */
    @Override
    public String getHeader(String aName) {
        // Uses the same lower-cased lookup as getDateHeader. With several values only the first is
        // returned, and a missing or empty list gives null.
        String sLCName          = aName.toLowerCase();
        ArrayList alValues      = (ArrayList) this.mHeaders.get(sLCName);
        if (alValues == null || alValues.size() == 0) {
            return null;
        } else {
            return (String)alValues.get(0);
        }
    }

    /**
        * @see javax.servlet.http.HttpServletRequest#getHeaderNames()
        */
    @Override
    public Enumeration getHeaderNames() {
        // Each call builds a new RequestFacadeClosure2 over this facade.
        return new RequestFacadeClosure2(this);
    }

    /**
        * @see javax.servlet.http.HttpServletRequest#getHeaders(java.lang.String)
        */
    @Override
    public Enumeration getHeaders(String aName) {
        String sLCName                              = aName.toLowerCase();
        ArrayList alValues    = (ArrayList) this.mHeaders.get(sLCName);
        // A missing header becomes an empty list, so callers get an empty enumeration rather than
        // null.
        if (alValues == null) {
            alValues    = new ArrayList();
        }

        final ArrayList alFinValues                 = alValues;
        return new RequestFacadeClosure3(this, alFinValues);
    }

    /**
        * @see javax.servlet.http.HttpServletRequest#getIntHeader(java.lang.String)
        */
    @Override
    public int getIntHeader(String aName) {
        String sLCName      = aName.toLowerCase();
        ArrayList alValues  = (ArrayList) this.mHeaders.get(sLCName);
        if (alValues == null || alValues.size() == 0) {
            return -1;
        } else {
            // Only the first value is read: "42" gives 42, while a non-numeric value such as "12a"
            // throws NumberFormatException; a missing or empty header gives -1.
            return Integer.parseInt((String) alValues.get(0));
        }
    }

    /**
        * @see javax.servlet.http.HttpServletRequest#getMethod()
        */
    @Override
    public String getMethod() {
        return this.mMethod;
    }

    /**
        * @see javax.servlet.http.HttpServletRequest#getPathInfo()
        */
    @Override
    public String getPathInfo() {
        return this.mPathInfo;
    }

    /**
        * @see javax.servlet.http.HttpServletRequest#getPathTranslated()
        */
    @Override
    public String getPathTranslated() {
        // No file-system path is carried, so this always returns null.
        return null;
    }

    /**
        * @see javax.servlet.http.HttpServletRequest#getQueryString()
        */
    @Override
    public String getQueryString() {
        return this.mQueryString;
    }

    /**
        * @see javax.servlet.http.HttpServletRequest#getRemoteUser()
        */
    @Override
    public String getRemoteUser() {
        return this.mRemoteUser;
    }

    /**
        * @see javax.servlet.http.HttpServletRequest#getRequestURI()
        */
    @Override
    public String getRequestURI() {
        return this.mRequestURI;
    }

    /**
        * @see javax.servlet.http.HttpServletRequest#getRequestURL()
        */
    @Override
    public StringBuffer getRequestURL() {
        return new StringBuffer(this.mRequestURL);
    }

    /**
        * @see javax.servlet.http.HttpServletRequest#getRequestedSessionId()
        */
    @Override
    public String getRequestedSessionId() {
        return this.mRequestedSessionId;
    }

    /**
        * @see javax.servlet.http.HttpServletRequest#getServletPath()
        */
    @Override
    public String getServletPath() {
        return this.mServletPath;
    }

    /**
        * @see javax.servlet.http.HttpServletRequest#getSession()
        */
    @Override
    public HttpSession getSession() {
        // Every session access throws, so callers must not depend on a session from this request.
        throw new RuntimeException("HTTP Session not available in the ETier"); //$NON-NLS-1$
    }

    /**
        * @see javax.servlet.http.HttpServletRequest#getSession(boolean)
        */
    @Override
    public HttpSession getSession(boolean aCreateIfMissing) {
        // The create flag is ignored; this throws the same RuntimeException as getSession().
        throw new RuntimeException("HTTP Session not available in the ETier"); //$NON-NLS-1$
    }

    /**
        * @see javax.servlet.http.HttpServletRequest#getUserPrincipal()
        * NOTE: For this retrieval method - we return a facade storing the appropriate principal object
        * This is different than getUserPrincipalObject
        */
    @Override
    public Principal getUserPrincipal() {
        return this.mUserPrincipal;
    }

    /**
        * Returns the original principal object from the facade contents.
        */
    public Principal getUserPrincipalObject() {
        return this.mUserPrincipalObject;
    }
    /**
        * @see javax.servlet.http.HttpServletRequest#isRequestedSessionIdFromCookie()
        */
    @Override
    public boolean isRequestedSessionIdFromCookie() {
        return this.mIsRequestedSessionIdFromCookie;
    }

    /**
        * @see javax.servlet.http.HttpServletRequest#isRequestedSessionIdFromURL()
        */
    @Override
    public boolean isRequestedSessionIdFromURL() {
        return this.mIsRequestedSessionIdFromURL;
    }
    /**
        * @see javax.servlet.http.HttpServletRequest#isRequestedSessionIdFromUrl()
        */
    @Override
    public boolean isRequestedSessionIdFromUrl() {
        // Older spelling of isRequestedSessionIdFromURL; both read the same field, so they always
        // agree.
        return this.mIsRequestedSessionIdFromURL;
    }

    /**
        * @see javax.servlet.http.HttpServletRequest#isRequestedSessionIdValid()
        */
    @Override
    public boolean isRequestedSessionIdValid() {
        return this.mIsRequestedSessionIdValid;
    }

    /**
        * @see javax.servlet.http.HttpServletRequest#isUserInRole(java.lang.String)
        */
    @Override
    public boolean isUserInRole(String aRoleName) {
        // Role checks throw instead of returning false, so any call to isUserInRole on this
        // request fails.
        throw new RuntimeException("Role information not available in the ETier"); //$NON-NLS-1$
    }

    /**
        * @see javax.servlet.ServletRequest#getAttribute(java.lang.String)
        */
    @Override
    public Object getAttribute(String name) {
        // Reading attributes throws just as writing them does, so even a lookup of an absent name
        // does not return null.
        throw new RuntimeException("Attributes not available in the ETier"); //$NON-NLS-1$
    }

    /**
        * @see javax.servlet.ServletRequest#getAttributeNames()
        */
    @Override
    public Enumeration getAttributeNames() {
        throw new RuntimeException("Attributes not available in the ETier"); //$NON-NLS-1$
    }

    /**
        * @see javax.servlet.ServletRequest#getCharacterEncoding()
        */
    @Override
    public String getCharacterEncoding() {
        return this.mCharacterEncoding;
    }

    /**
        * @see javax.servlet.ServletRequest#getContentLength()
        */
    @Override
    public int getContentLength() {
        return this.mContentLength;
    }

    /**
        * @see javax.servlet.ServletRequest#getContentType()
        */
    @Override
    public String getContentType() {
        return this.mContentType;
    }

    /**
        * @see javax.servlet.ServletRequest#getInputStream()
        */
    @Override
    public ServletInputStream getInputStream() throws IOException {
        // Each call returns a new RequestFacadeClosure4 built around this facade.
        return new RequestFacadeClosure4(this);
    }

    /**
        * Return the Default Local - but first see if the mLocales is null.
        * @see javax.servlet.ServletRequest#getLocale()
        */
    @Override
    public Locale getLocale() {
        // The first stored locale is taken as the preferred one.
        if (this.mLocales == null || this.mLocales.size() == 0)
            return java.util.Locale.getDefault();
        else
            return (Locale) this.mLocales.get(0);
    }

    /**
        * @see javax.servlet.ServletRequest#getLocales()
        */
    @Override
    public Enumeration getLocales() {
        ArrayList alLocales         = this.mLocales;
        // A null list is replaced by a new one, and an empty list receives the JVM default locale,
        // so the enumeration always holds at least one locale, matching getLocale.
        if (alLocales == null) {
            alLocales               = new ArrayList();
        }
        if (alLocales.size() == 0) {
            alLocales.add(Locale.getDefault());
        }
        final ArrayList alFinalLocales              = alLocales;
        return new RequestFacadeClosure5(this, alFinalLocales);
    }

    /**
     * @see javax.servlet.ServletRequest#getParameter(java.lang.String)
     */
    @Override
    public String getParameter(String aName) {
        // A direct lookup with no case folding, unlike the header lookups; an unknown name gives
        // null, and a stored value that is not a String throws ClassCastException.
        return (String) this.mParameters.get(aName);
    }

    /**
        * @see javax.servlet.ServletRequest#getParameterMap()
        */
    @Override
    public Map getParameterMap() {
        // The read-only map is built from the copy, with each value wrapped in a one-element array.
        Map mpValues = new HashMap();
        // A new map is built on each call from the parameter copy; for example {"id"="7"} becomes
        // {"id"=["7"]}.
        Iterator iterEntries = this.mParameters.entrySet().iterator();
        while (iterEntries.hasNext()) {
            Map.Entry meEntry = (Map.Entry) iterEntries.next();
            mpValues.put(meEntry.getKey(), new String[]{(String) meEntry.getValue()});
        }
        return Collections.unmodifiableMap(mpValues);
    }

    /**
     * @see javax.servlet.ServletRequest#getParameterNames()
     */
    @Override
    public Enumeration getParameterNames() {
        // Each call builds a new RequestFacadeClosure6 over this facade.
        return new RequestFacadeClosure6(this);
    }

    /**
     * @see javax.servlet.ServletRequest#getParameterValues(java.lang.String)
     */
    @Override
    public String[] getParameterValues(String aName) {
        // Built on getParameter, so it returns at most one value: null for an unknown name,
        // otherwise a one-element array.
        String sResult                      = getParameter(aName);
        if (sResult == null)
            return null;
        else {
            return new String[]{sResult};
        }
    }

    /**
        * @see javax.servlet.ServletRequest#getProtocol()
        */
    @Override
    public String getProtocol() {
        return this.mProtocol;
    }

    /**
        * @see javax.servlet.ServletRequest#getReader()
        */
    @Override
    public BufferedReader getReader() throws IOException {
        // Decodes the posted bytes with the recorded encoding, or ISO-8859-1 when none was recorded;
        // null bytes throw, and an unknown name throws UnsupportedEncodingException.
        String sEncoding = getCharacterEncoding();
        if (sEncoding == null)
            sEncoding = "ISO-8859-1"; //$NON-NLS-1$
        // The whole body is decoded into one String up front, and each call returns a fresh reader
        // positioned at the start.
        return new BufferedReader(new StringReader(new String(this.mPostBytes,sEncoding)));
    }

    /**
        * @see javax.servlet.ServletRequest#getRealPath(java.lang.String)
        */
    @SuppressWarnings("deprecation")
    @Override
    public String getRealPath(String aPath) {
        // Throws for any path rather than returning null.
        throw new RuntimeException("You may not access the Web Application filesystem in the ETier"); //$NON-NLS-1$
    }

    /**
        * @see javax.servlet.ServletRequest#getRemoteAddr()
        */
    @Override
    public String getRemoteAddr() {
        return this.mRemoteAddr;
    }

    /**
        * @see javax.servlet.ServletRequest#getRemoteHost()
        */
    @Override
    public String getRemoteHost() {
        return this.mRemoteHost;
    }

    /**
        * @see javax.servlet.ServletRequest#getRequestDispatcher(java.lang.String)
        */
    @Override
    public RequestDispatcher getRequestDispatcher(String path) {
        // Any dispatcher lookup throws instead of returning null, so forward and include cannot be
        // used on this request.
        throw new RuntimeException("No request dispatcher available in the ETier"); //$NON-NLS-1$
    }

    /**
        * @see javax.servlet.ServletRequest#getScheme()
        */
    @Override
    public String getScheme() {
        return this.mScheme;
    }

    /**
        * @see javax.servlet.ServletRequest#getServerName()
        */
    @Override
    public String getServerName() {
        return this.mServerName;
    }

    /**
        * @see javax.servlet.ServletRequest#getServerPort()
        */
    @Override
    public int getServerPort() {
        return this.mServerPort;
    }

    /**
        * @see javax.servlet.ServletRequest#isSecure()
        */
    @Override
    public boolean isSecure() {
        return this.mIsSecure;
    }

    /**
        * @see javax.servlet.ServletRequest#removeAttribute(java.lang.String)
        */
    @Override
    public void removeAttribute(String name) {
        throw new RuntimeException("You may not remove any attributes in the ETier"); //$NON-NLS-1$
    }

    /**
        * @see javax.servlet.ServletRequest#setAttribute(java.lang.String, java.lang.Object)
        */
    @Override
    public void setAttribute(String aName, Object aValue) {
        // Setting an attribute throws, just like reading and removing one.
        throw new RuntimeException("You may not set any attributes in the ETier"); //$NON-NLS-1$
    }

    /**
        * @see javax.servlet.ServletRequest#setCharacterEncoding(java.lang.String)
        */
    @Override
    public void setCharacterEncoding(String aEncoding) throws UnsupportedEncodingException {
        // The encoding is fixed at construction. Changing it throws RuntimeException rather than
        // the declared UnsupportedEncodingException, and getReader keeps using the stored value.
        throw new RuntimeException("You may not change the encoding in the ETier"); //$NON-NLS-1$
    }

    @Override
    public String getLocalAddr() {
        // No local interface data is read from the contents map, so the local address and name are
        // null and the local port is 0.
        return null;
    }

    @Override
    public String getLocalName() {
        return null;
    }

    @Override
    public int getLocalPort() {
        return 0;
    }

    @Override
    public int getRemotePort()
    {
      // The remote port is not carried either and is reported as 0, while the remote address and
      // host come from the contents map.
      return 0;
    }
}
