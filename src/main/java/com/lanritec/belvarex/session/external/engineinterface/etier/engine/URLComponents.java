package com.lanritec.belvarex.session.external.engineinterface.etier.engine;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Holds the parsed pieces of a request URL; every field starts null and stays null until its
 * setter is called.
 */
public class URLComponents
{
    private static final String VERSION = ModuleVersion.register("$Id: URLComponents.java 176322 2016-02-16 10:02:47Z dev_gamma $");
    
    /** String containing the part of the URL up to and including the ApplicationAlias. */
    private String context;

    /** The servlet name portion of the URL. */
    private String servletName;
    
    /** String containing the Tenant of MultiTenant application */
    private String tenantName;
    
    /** String containing the path info portion of the request. */
    private String pathInfo;

    /** String containing the Application Alias portion of the URL */
    private String applicationAlias;

    /** String containing the optional AccessGroup parameter derived from the URL */
    private String acessGroup;

    /**
     * Token read from the URL; stored and returned unchanged, with no checking here.
     */
    private String csrfToken;

    private String appName;

    /** String containing the optional threadName parameter */
    private String threadName;

    /** String containing the part of the URL up to the request parameters. */
    private String baseURI;

    /**
     * String containing the query string of the request.
     */
    private String queryString;

    private String scheme;
    private String host;
    /**
     * Port is kept as text, exactly as it was set, not as a number.
     */
    private String port;

    private String simpleURLPath;

    public String getPathInfo()
    {
        return this.pathInfo;
    }

    public void setPathInfo(String aPathInfo)
    {
        this.pathInfo = aPathInfo;
    }

    public String getContext()
    {
        return this.context;
    }

    public void setContext(String aContext)
    {
        this.context = aContext;
    }

    public String getServletName()
    {
        return this.servletName;
    }

    public void setServletName(String aServletName)
    {
        this.servletName = aServletName;
    }

    /**
     * The getter spells the name as the field does, while the setter uses the full spelling;
     * callers must pair the two as they stand.
     */
    public String getAcessGroup()
    {
        return this.acessGroup;
    }

    public void setAccessGroup(String aAccessGroup)
    {
        this.acessGroup = aAccessGroup;
    }

    public String getTenantName()
    {
        return this.tenantName;
    }
    
    public void setTenantName(String aTenantName)
    {
        this.tenantName = aTenantName;
    }
    
    public String getCsrfToken()
    {
        return this.csrfToken;
    }

    public void setCsrfToken(String aCsrfToken)
    {
        this.csrfToken = aCsrfToken;
    }

    public String getAppName()
    {
        return appName;
    }

    public void setAppName(String appName)
    {
        this.appName = appName;
    }

    public String getThreadName()
    {
        return this.threadName;
    }

    public void setThreadName(String aThreadName)
    {
        this.threadName = aThreadName;
    }
    
    public void setBaseURI (String aBaseURI)
    {
        baseURI = aBaseURI;
    }

    public String getBaseURI ()
    {
        return baseURI;
    }

    public void setQueryString (String aQueryString)
    {
        queryString = aQueryString;
    }

    public String getQueryString ()
    {
        return queryString;
    }

    public void setScheme (String aScheme)
    {
        scheme = aScheme;
    }

    public String getHost ()
    {
        return host;
    }

    public void setHost (String aHost)
    {
        host = aHost;
    }

    public String getPort ()
    {
        return port;
    }

    public void setPort (String aPort)
    {
        port = aPort;
    }

    public String getScheme ()
    {
        return scheme;
    }
    public String getSimpleURLPath()
    {
        return simpleURLPath;
    }
    
    public void setSimpleURLPath(String aSimpleURLPath)
    {
        simpleURLPath = aSimpleURLPath;
    }
    public String getApplicationAlias()
    {
        return applicationAlias;
    }

    public void setApplicationAlias(String applicationAlias)
    {
        this.applicationAlias = applicationAlias;
    }
}
