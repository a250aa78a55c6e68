/*
 * Builds the four OAuth 2.0 endpoint URLs once, in the constructor, from the pxReqContextURI
 * property of the pxRequestor page of the given thread. If the node is multi-tenant and the tenant
 * is not "shared", a URL-encoded tenant hash is placed as a path segment after PRRestService.
 * Otherwise the URLs leave that segment out. The getters only return the stored strings, so an
 * instance reflects the requestor context at the moment it was built.
 */
package com.lanritec.belvarex.pub.services.oauth2;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds the OAuth 2.0 endpoint URLs from the requestor's context URI,
 * including the tenant hash in multi-tenant environments.
 *
 */
public class OAUTHEndPointsGenerator {
    
    public static final String VERSION = "$Id: OAUTHEndPointsGenerator.java 0 2019-10-10 14:59:56Z - $";
    public static final String COPYRIGHT = "Copyright (c) 2018  Example Corp.";
    
    private static final LogHelper oLog = new LogHelper(OAUTHEndPointsGenerator.class);
    
    /**
     * Instance fields: each instance holds the URLs built for its own requestor's tenant
     * and context.
     */
    private String  accessTokenUrl       = null;
    private String  authorizationEndpoint = null;
    private String  userInfoEndpoint = null;
    private String  tokenRevocationUrl   = null;
    
    public OAUTHEndPointsGenerator(PRThread prThread)
    {
        if (oLog.isDebugEnabled())
        {
        	 oLog.debug("In OAUTHEndPointsGenerator");
        }
        
        // The cast means the thread's public API must be a PegaAPI. Any other type throws
        // ClassCastException here.
        PegaAPI pega = (PegaAPI)prThread.getPublicAPI();
        
        ClipboardPage requestor = pega.findPage("pxRequestor");
        if(requestor == null)
        {
        	throw new PRRuntimeException("pxRequestor page null while generating OAUTH Urls in OAUTHEndPointsGenerator");
        }
        // This value is concatenated as is. If the property is empty, the URLs start with
        // /PRRestService and have no host part.
        String contextURI = requestor.getString("pxReqContextURI");
        if ( oLog.isDebugEnabled() ) 
		{
			oLog.debug("In OAUTHEndPointsGenerator and contextURI:" + contextURI );
		}
        String tenanthash;
        if(isMultiTenantEnvironment(prThread))
        {
        	tenanthash = computeTenantHash(requestor, pega);
        }
        else
        {
        	tenanthash = null;
        }
        
        if ( oLog.isDebugEnabled() ) 
		{
			oLog.debug("In OAUTHEndPointsGenerator and tenanthash:" + tenanthash );
		}
        
        // An empty hash is treated like a null one, so both fall back to the URLs without a tenant
        // segment.
        if(tenanthash != null && tenanthash.length() > 0)
        {
        	 if (oLog.isDebugEnabled())
        	 {
        		 oLog.debug("In OAUTHEndPointsGenerator and tenanthash is not null :" + tenanthash);
        	 }
        	 
        	// With context URI C and hash H, this gives C/PRRestService/H/oauth2/v1/authorize. The
        	// other three URLs follow the same pattern.
        	authorizationEndpoint = contextURI + "/PRRestService/"+tenanthash+"/oauth2/v1/authorize";
        	 
        	 accessTokenUrl = contextURI + "/PRRestService/"+tenanthash+"/oauth2/v1/token";
        	 
        	 tokenRevocationUrl = contextURI + "/PRRestService/"+tenanthash+"/oauth2/v1/revoke";
        	 
        	 // The {responseType} placeholder is left as literal text for the caller to replace.
        	 userInfoEndpoint = contextURI+"/PRRestService/"+tenanthash+"/oauthclients/v1/userinfo/{responseType}";
        }
        else
        {
        	if (oLog.isDebugEnabled())
        	{
        		oLog.debug("In OAUTHEndPointsGenerator and tenanthash is null or empty:" + tenanthash);
        	}
      
        	authorizationEndpoint = contextURI + "/PRRestService/oauth2/v1/authorize"; 
       	 	
        	accessTokenUrl = contextURI + "/PRRestService/oauth2/v1/token"; 
       	 	
        	tokenRevocationUrl = contextURI + "/PRRestService/oauth2/v1/revoke";
        	
        	userInfoEndpoint = contextURI + "/PRRestService/oauthclients/v1/userinfo/{responseType}";
        }
        
    }

	/**
	 * Returns null for the shared tenant, which turns off the tenant segment. For any other tenant
	 * it returns the computed hash, URL-encoded as ISO-8859-1 so that it fits in a path.
	 */
	private String computeTenantHash(ClipboardPage reqPage, PegaAPI pega) {
		String tenanthash;
		String tenantName = reqPage.getString("pzTenantName");
		if(isaSharedTenant(tenantName))
		{
			tenanthash = null;
		}
		else
		{
			String computedHash = pega.getMultiTenantUtils().computeTenantHash(pega.getThread(), tenantName);
			String requestorId = reqPage.getString("pzRequestorId");
			try {
				computedHash = URLEncoder.encode(computedHash, "ISO-8859-1");
			}
			catch (UnsupportedEncodingException e) {
				// If encoding fails, the error is logged and the unencoded hash is still returned
				// and used in the URLs.
				oLog.error("Exception while encoding URI :" + computedHash + " for Requestor Id: " + requestorId,e );
			}
			tenanthash = computedHash;
		}
		return tenanthash;
	}

	private boolean isaSharedTenant(String tenantName) {
		// The call is made on tenantName, so a null pzTenantName throws NullPointerException. The
		// match is exact and case-sensitive.
		return tenantName.equals("shared");
	}
    
	private boolean isMultiTenantEnvironment(PRThread thread)
    {
    	boolean isMultiTenant;
		// The requestor's node must be a PegaNode, or the cast fails.
		if (((PegaNode)thread.getRequestor().getNode()).isMultiTenantEnvironment())
		{
			isMultiTenant = true;
		}
		else
		{
			isMultiTenant = false;
		}
		return isMultiTenant;
    }

	public String getAccesssTokenEndPoint() {
		return accessTokenUrl;
	}

	public String getTokenRevocationEndpoint() {
		return tokenRevocationUrl;
	}

	public String getAuthorizationEndPoint() {
		return authorizationEndpoint;
	}

	public String getUserInfoEndpoint() {
		return userInfoEndpoint;
	}
}
