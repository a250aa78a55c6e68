package com.lanritec.belvarex.session.external.engineinterface.etier.engine;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.modules.PRModulesProvider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Base class to contain common functionality used for Engine processing of http servlet requests.
 */
public abstract class WebRequestBase
{
    /** Version string. */
    private static final String VERSION = ModuleVersion
            .register("$Id: WebRequestBase.java 160687 2015-10-29 08:32:48Z dev_delta $"); //$NON-NLS-1$

    /** Log category. */
    private static final LogHelper oLog = new LogHelper(WebRequestBase.class);

    /**
     * Markers that can appear in a request path; the two-character forms begin with a slash.
     */
    public static final String URL_SLASH_BANG = "/!";
    public static final String URL_SLASH_DOLLAR = "/$";
    public static final String URL_SLASH_BANG_AT = "/!@";
    public static final String URL_BANG = "!";

    /* MAP KEY CONSTANTS */
    /** Constant Map key for the perform password. */
    private static final String gPassword = "Password";

    /** Constant Map key for a Map of headers from the HTTP request. */
    private static final String gHeaders = "headers";

    /** Constant Map key for the query string of the HTTP request. */
    private static final String gQueryString = "queryString";

    /* END OF MAP KEY CONSTANTS */

    /**
     * Hashmap containing the data from the browser or Web client request. Subclasses must populate it.
     */
    protected Map mRequestMap = null;

    /**
     * Query string of the request as received, without any posted data.
     */
    protected String mQueryDataOnly;

    /**
     * Query data of the request, with any non-XML posted data appended.
     */
    protected String mQueryDataString = null;

    /**
     * Original data from a POST of form data that is not MIME-encoded.
     */
    protected String mPostDataString = null;

    /**
     * Original data from a POST of form data that is not MIME-encoded.
     */
    protected byte[] mPostDataBytes = null;

    /**
     * Raw password value from the query string.
     */
    protected String mPasswordFromQueryData = null;

    /**
     * Raw password value from post data.
     */
    protected String mPasswordFromPostData = null;

    /**
     * Map of the request's query data and non-XML post data, translated into name-value pairs.
     */
    protected Map mMappedQueryData = null;

    /** Remote host of the client that sent the request. */
    protected String mRemoteClientID;

    /** Stores data being prepared for http response page building. */
    protected Map mResultMap = null;

    /** The diagnostic info Map for the current HTTP request. */
    protected Map mDiagMap = null;

    /**
     * Map of headers to return with the response. Keys are the name of the header.
     */
    protected Map mResultHeaders = new HashMap();

    /**
     * An HTTP Status code for the response.
     */
    protected int mResultStatus;

    /**
     * The data to be written back to the browser.
     */
    protected byte[] mResultBytes;

    /**
     * Clear all data so that this object may be used repeatedly. Similar to a destructor, except for repeated use.
     */
    public void cleanForReuse()
    {
        // After this call mResultHeaders is null, so setRequestData must run before the object is
        // used again.
        this.mRequestMap = null;

        this.mQueryDataOnly = null;
        this.mQueryDataString = null;
        this.mPostDataString = null;
        this.mPostDataBytes = null;
        this.mPasswordFromQueryData = null;
        this.mPasswordFromPostData = null;
        this.mMappedQueryData = null;
        this.mRemoteClientID = null;
        this.mResultMap = null;
        this.mDiagMap = null;
        this.mResultHeaders = null;
        this.mResultStatus = 0;
        this.mResultBytes = null;
    }

    /**
     * Set request data from the caller. Parse it for query string and post data.
     * 
     * @param aMap Map of request data.
     */
    protected void setRequestData(Map aMap)
    {
        Map mappedPostData = null;
        String characterEncoding = null;

        // Later reads in this object, such as getCookie and formatHttpServletRequest, go to this
        // map, so it must not be null.
        this.mRequestMap = aMap;

        // initialize internal data stores
        this.mResultMap = new HashMap();
        this.mResultHeaders = new HashMap();

        // Pick off the main pieces of information, saving a copy.
        this.mQueryDataString = (String) aMap.get(WebRequestBase.gQueryString);
        // The raw query string is kept apart here because mQueryDataString may get post data
        // appended below.
        this.mQueryDataOnly = this.mQueryDataString;

        if (this.mQueryDataString == null)
        {
            this.mQueryDataString = "";
        }
        else
        {
            // Query parameters are always decoded as UTF-8, whatever character encoding the
            // request gives.
            this.mMappedQueryData = new HashMap();
            StringUtils.parseURLParameters(this.mMappedQueryData, this.mQueryDataString, "UTF-8");
        }

        characterEncoding = translateEncoding((String) aMap.get("characterEncoding"));

        // Post data could be a string or an array of bytes
        this.mPostDataString = (String) aMap.get("fileUploadString");
        // A fileUploadString in the map takes priority, and postDataBytes is then never read.
        if (this.mPostDataString == null)
        {
            this.mPostDataBytes = (byte[]) aMap.get("postDataBytes");
            if (this.mPostDataBytes == null)
            {
                this.mPostDataString = "";
            }
            else
            {
                // A failed translation gives null, which is replaced by an empty string so the
                // string checks below cannot fail.
                this.mPostDataString = StringUtils.xlateBytesToString(this.mPostDataBytes, -1, characterEncoding);
                if (this.mPostDataString == null)
                {
                    this.mPostDataString = "";
                }
            }
        }

        // Post data that is not XML is parsed as name-value pairs and appended to the query data.
        if (!this.mPostDataString.regionMatches(true, 0, "<?xml", 0, 5))
        {
            // Bytes are decoded with the request encoding, but a string-only body is parsed as
            // ISO-8859-1.
            if (this.mPostDataBytes != null)
            {
                mappedPostData = new HashMap();
                StringUtils.parseURLParameters(mappedPostData, this.mPostDataBytes, characterEncoding);
            }
            else if (this.mPostDataString.length() > 0)
            {
                mappedPostData = new HashMap();
                StringUtils.parseURLParameters(mappedPostData, this.mPostDataString, "ISO-8859-1");
            }

            if (this.mPostDataString.length() > 0)
            {
                if (this.mQueryDataString.length() > 0)
                {
                    // Example: the query "a=1" and the post body "b=2" combine to "a=1&b=2".
                    this.mQueryDataString = StringUtils.concat(0, this.mQueryDataString, "&", this.mPostDataString);
                }
                else
                {
                    this.mQueryDataString = this.mPostDataString;
                }
            }

            // Non-XML post data now lives in the query data, so it is cleared here; XML bodies
            // keep their post string untouched.
            this.mPostDataString = "";
        }

        // Combine the two subsets mapped name-value data, and in the process
        // pick off any password values.
        // We try to save a Map allocation by keeping the old Map if possible.

        if (this.mMappedQueryData == null && mappedPostData == null)
        {
            this.mMappedQueryData = new HashMap();
        }
        else if (mappedPostData == null)
        {
            // Only one of the two sources exists, so only that source's password is read.
            this.mPasswordFromQueryData = (String) this.mMappedQueryData.get(WebRequestBase.gPassword);
        }
        else if (this.mMappedQueryData == null)
        {
            this.mPasswordFromPostData = (String) mappedPostData.get(WebRequestBase.gPassword);
            // The post map is reused as the combined map, which avoids copying it.
            this.mMappedQueryData = mappedPostData;
            mappedPostData = null;
        }
        else if (mappedPostData != null)
        {
            // both not null, extra care here
            this.mPasswordFromQueryData = (String) this.mMappedQueryData.get(WebRequestBase.gPassword);
            this.mPasswordFromPostData = (String) mappedPostData.get(WebRequestBase.gPassword);

            // When both maps hold the same name, the post value overwrites the query value, but
            // both passwords were read first.
            this.mMappedQueryData.putAll(mappedPostData);
        }

        // Read from mRequestMap, which is the same map that was passed in.
        this.mRemoteClientID = (String) this.mRequestMap.get("remoteHost");
    }

    /**
     * Retrieves a given cookie from the Request Map.
     * 
     * @param aKey The key under which the cookie is found, also can be thought of as its name.
     * 
     * @return The value corresponding to the key, or null.
     */
    protected String getCookie(String aKey)
    {
        String value = null;
        Map cookies = (Map) this.mRequestMap.get("cookies");
        if (cookies != null)
        {
            value = (String) cookies.get(aKey);
        }
        return value;

    }

    /**
     * Retrieves a given request header from the Request Map.
     * 
     * @param aKey The key under which the header is found, also can be thought of as its name.
     * 
     * @return The value corresponding to the key, or null.
     */
    protected String getRequestHeader(String aKey)
    {
        String value = null;
        Map headers = (Map) this.mRequestMap.get(WebRequestBase.gHeaders);
        if (headers != null)
        {

            // Header names are lowercased before lookup, so the headers map must store lowercase
            // keys.
            List allHeaders = (List) headers.get(aKey.toLowerCase());
            if (allHeaders != null && !allHeaders.isEmpty())
            {
                // Only the first value of a repeated header is returned.
                value = (String) allHeaders.get(0);
            }
        }
        return value;

    }

    
    /**
     * Retrieves a given request parameter from the mMappedQueryData Map.
     * 
     * @param aKey The key under which the parameter is found, also can be thought of as its name.
     * 
     * @return The value corresponding to the key, or null.
     */
    protected String getRequestParameter(String aKey)
    {
        // The result is null for a missing name; this method needs setRequestData to have run
        // first.
        return (String) this.mMappedQueryData.get(aKey);
    }


    protected Map getResultMap()
    {
        return this.mResultMap;
    }

    /**
     * Returns a string that can be appended to context dump information, detailing form (request) information, header
     * information, and cookie information.
     * 
     */
    protected StringBuilder formatHttpServletRequest()
    {
        // The builder grows automatically, so its initial size is not critical.
        StringBuilder servletRequest = new StringBuilder(1024);
        servletRequest.append("\nHttpServletRequest information...").append("\n  request URI = ")
                .append(this.mRequestMap.get("requestURI")).append("\n  method = ")
                .append(this.mRequestMap.get("method")).append("\n  path info = ")
                .append(this.mRequestMap.get("pathInfo")).append("\n  query string = ")
                .append(this.mRequestMap.get(WebRequestBase.gQueryString)).append("\n  remote user = ")
                .append(this.mRequestMap.get("remoteUser")).append("\n  requested session id = ")
                .append(this.mRequestMap.get("requestedSessionId")).append("\n  auth type = ")
                .append(this.mRequestMap.get("authType")).append("\n  servlet path = ")
                .append(this.mRequestMap.get("servletPath"));

        // Cookies and headers are listed sorted by name.
        String key;
        String value;
        String path;
        Map cookie;

        servletRequest.append("\nCOOKIES:");
        // Copying into a TreeMap sorts the entries by name, but a missing cookiesfulldata entry
        // makes this constructor throw a NullPointerException.
        Map cookies = new TreeMap((Map) this.mRequestMap.get("cookiesfulldata"));
        for (Iterator itr = cookies.keySet().iterator(); itr.hasNext();)
        {
            key = (String) itr.next();
            cookie = (Map) cookies.get(key);
            // Each cookie entry is a map holding its value and path.
            value = (String) cookie.get("value");
            path = (String) cookie.get("path");
            servletRequest.append("\n  [").append(path).append("] ");
            servletRequest.append("[").append(key).append("] ");
            servletRequest.append("[").append(value).append("]");
        }

        servletRequest.append("\nHEADERS:");
        // A missing headers entry throws here just as it does for cookies.
        Map headers = new TreeMap((Map) this.mRequestMap.get(WebRequestBase.gHeaders));
        for (Iterator itr = headers.keySet().iterator(); itr.hasNext();)
        {
            key = (String) itr.next();
            value = null;

            List allHeaders = (List) headers.get(key);
            if (allHeaders != null && !allHeaders.isEmpty())
            {
                value = (String) allHeaders.get(0);
            }

            servletRequest.append("\n  [").append(key).append("] [").append(value).append("]");
        }

        return servletRequest;
    }
    
    /**
     * Retrieves a given request header from the Request Map.
     *
     * @param aKey The key under which the header is found, also can be thought of as its name.
     * @return The value corresponding to the key, or null.
     */
    public static String getRequestHeader(Map mRequestMap, String aKey)
    {
        String value = null;
        Map headers = (Map)mRequestMap.get(WebRequestBase.gHeaders);
        if ( headers != null )
        {

            // This static form behaves like the instance method but takes the request map as an
            // argument.
            List allHeaders = (List) headers.get(aKey.toLowerCase());
            if ( allHeaders != null && !allHeaders.isEmpty() )
            {
                value = (String)allHeaders.get(0);
            }
        }
        return value;

    }


    /**
     * Maps the request's path, servlet, server, client, locale and header values into requestor
     * data (the pxReq... properties), as the web module's request mapper reads them.
     *
     * @param aRequestMap the request data; its path info is removed when it names an access group and thread
     * @param aRequestorDataMap receives the requestor data
     */
    public static void mapHeadersToRequestorData(Map aRequestMap, Map aRequestorDataMap)
    {
        if (aRequestMap == null)
        {
            return;
        }
        aRequestorDataMap.putAll(PRModulesProvider.get().getWeb().getHttpRequestMapper().buildRequestorDataFromHttpRequest(aRequestMap));
    }

    /**
     * Removes surrounding quotes from an encoding name.
     * 
     * @param encoding String encoding name, possibly using quotes
     * @return String without quotes.
     */
    public static String translateEncoding(String encoding)
    {

        // Checking the level first avoids building the log string when debug is off.
        if (oLog.isDebugEnabled())
        {
            oLog.debug("encoding in: [" + encoding + "]");
        }
        // Remove the quotes;
        String rval = StringUtils.stripQuotes(encoding);

        if (oLog.isDebugEnabled())
        {
            oLog.debug("encoding out: [" + rval + "]");
        }
        return rval;

    }
}
