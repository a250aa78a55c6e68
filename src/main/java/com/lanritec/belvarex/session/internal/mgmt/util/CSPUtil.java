package com.lanritec.belvarex.session.internal.mgmt.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import org.apache.commons.lang.StringUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.SecurityAlertCode;
import com.lanritec.belvarex.priv.factory.HashStringMapFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class is adds the CSPHeader to the result headers. 
 * 
 * Content security policy can be configured in different modes. By default it will be in report-only mode. 
 * 
 * The values of the directives are dependent on the policy configured in the application.
 */
public class CSPUtil
{
	private static final String VERSION = ModuleVersion.register("$Id: CSPUtil.java 198513 2016-06-17 05:28:50Z AlexMorgan $");
	private static final LogHelper oLog = new LogHelper(CSPUtil.class);

	private static final String REPORT_ONLY_CSP = "Content-Security-Policy-Report-Only";
	private static final String VIOLATION_CSP = "Content-Security-Policy";

	private static final String APPLICATIONPAGE = "Application";
	private static final String OPERATORPAGE = "OperatorID";
	
	private static final String CSPMODE = "pyContentSecurityPolicyMode";
	private static final String VIOLATIONMODE = "violate";
	private static final String POLICYNAME = "pyContentSecurityPolicyName";
	private static final String POLICYVALUE = "pzCSPValueString";
	private static final String DEFAULT_SRC_ALLOWALL = "pyDefaultSrcAllow";
	
	private static final String BASEURI = "pxReqBaseURI";  

	/**
	 * This map stores the policy Values
	 * The key tenantId:RuleSetHash:PolicyName
	 * The value is the policy Values
	 * 
	 */
	private static Map<String, String> tenantPolicyMap = new ConcurrentHashMap<String, String>();

	private CSPUtil()
	{
	}

	private final static Type type = new TypeToken<Map<String, Map<String, String>>>()
	{
	}.getType();
	private final static Gson gson = new Gson();
	

	/**
	 * Adds a CSP header chosen by the application's policy; any failure is swallowed and only
	 * debug-logged, so a response is never blocked by this step.
	 */
	public static void addCSPHeader(IPRThread mThread, Map mResultHeaders)
	{
		try
		{
			ClipboardPage app = null;
			if (mThread.pageExists(APPLICATIONPAGE))
			{
				app = mThread.getPage(APPLICATIONPAGE);
			}
            String policyName = "";			
            if (app != null) {
            	policyName = app.getString(POLICYNAME); 
            } else {
				// With no Application page, the first entry of pxAvailableApps is opened to find
				// the policy name; an empty list leaves the name empty and no header is added.
				Database db = mThread.getDatabase();				
				StringMap Keys = HashStringMapFactory.acquire();
				Keys.putString("pxObjClass", "Rule-Application");
				
				ClipboardProperty availableApps = mThread.getRequestorPage().getProperty("pxSecuritySnapshot").getProperty("pxAvailableApps");
				Iterator<ClipboardProperty> appsitr = availableApps.iterator();
				if (appsitr.hasNext())
				{
					ClipboardProperty availableapp =appsitr.next();
					Keys.putString("pyProductName", availableapp.getStringValue(".pxApplicationName"));
					Keys.putString("pyProductVersion", availableapp.getStringValue("pxApplicationVersion"));
					try
					{
						app = db.open(Keys, false);	
						policyName = (app != null) ? app.getString(POLICYNAME) : "";
						// Keys are released only on success; on a database error they are not
						// returned to the factory.
						HashStringMapFactory.release(Keys);
					}catch(DatabaseException e){
						oLog.error("Unable to get the CSP rule: " + e.getMessage(), e);
	                }
				}
			}
			
			if("".equals(policyName))
			{
				return;
			}
			
			/* Check whether we have the the policy value in the Cache. */

			// construct a key using the tenant, nonPersonal ruleset and Name of the CSP policy
			String policyNameHash = constructkey(mThread, policyName);

			String policyValues;
			// Cache key also includes tenant and ruleset hash, so the same policy name under
			// different tenants or rulesets is cached apart.
			if (tenantPolicyMap.containsKey(policyNameHash))
			{
				// the policy value is already cached
				policyValues = tenantPolicyMap.get(policyNameHash);
			}
			else
			{
				// get the CSP rule and add it to cache
				policyValues = getCSPValues(mThread, policyName);
			}

			// An empty cached value suppresses the header and is served from cache until the next
			// change clears the map.
			if("".equals(policyValues))
			{
				return;
			}


            // Anything other than exactly "violate" gives the report-only header.
            String cspMode = app.getString(CSPMODE);
            ClipboardPage responseHeaders = mThread.getRequestorPage().getPage("pyHTTPResponseHeaders");

            if(!cspMode.equals(VIOLATIONMODE))
            {
                mResultHeaders.put(REPORT_ONLY_CSP, policyValues);
                responseHeaders.putString("REPORT_ONLY_CSP", policyValues);
            }
            else
            {
                mResultHeaders.put(VIOLATION_CSP, policyValues);
                responseHeaders.putString("VIOLATION_CSP", policyValues);
            }
		}
		catch (Exception e)
		{
			if (oLog.isDebugEnabled())
			{
				oLog.debug("Error adding CSP Header: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Get the CSP values from the CSP policy
	 * 
	 * @param mThread
	 * @param policyName
	 * @return CSP values
	 */
	private static String getCSPValues(IPRThread mThread, String policyName)
	{
		// Empty policy text stays empty, so no default-src or report-uri is appended; that empty
		// value is still cached.
		StringBuilder sb = StringBuilderFactory.acquire();

		Database db = mThread.getDatabase();
			
		StringMap hsmKeys = HashStringMapFactory.acquire();
		hsmKeys.putString("pxObjClass", "Rule-Access-CSP"); // classname
		hsmKeys.putString("pyPurpose", policyName);
		try
		{
			ClipboardPage policy = db.open(hsmKeys, false);
			if (policy != null)
			{
				sb.append(policy.getString(POLICYVALUE));
				if (sb.length() > 0)
				{
					ClipboardPage threadPage = mThread.getThreadPage();
					
					// If default-src is not allowed by the policy, use the '*' option.
					sb.append(getDefaultSrc(policy)); 
	
					// Example: "script-src 'self'" becomes "script-src 'self' default-src *;
					// report-uri <base>/!STANDARD".
					sb.append(" report-uri ");

					sb.append(threadPage.getString(BASEURI)).append("/!STANDARD");
				}
			}
		}
		catch (DatabaseException e)
		{
			oLog.error("Unable to get the CSP rule: " + e.getMessage(), e);
		}
		
		/* Store the CSP policy value into the memory */
		String policyNameHash = constructkey(mThread, policyName);
		// A database error also caches the current (often empty) string for this key.
		tenantPolicyMap.put(policyNameHash, StringBuilderFactory.exchangeForString(sb));
		return tenantPolicyMap.get(policyNameHash);
	}

	/**
	 * Return the default-src value. 
	 * If it is not configured in the policy it will be set to *
	 * </p>
	 * If the default-src is configured in the policy it will return an empty string. Otherwise it will return the default-src as * <p>
	 * 
	 * 
	 * @param policy
	 * @return 
	 */
	@SuppressWarnings("boxing")
	private static String getDefaultSrc(ClipboardPage policy)
	{
		// Only the presence of the property is checked, not its value.
		return (null == policy.getIfPresent(DEFAULT_SRC_ALLOWALL)) ? " default-src *;" : "";
	}

	/**
	 * If there is any note changed on the policies, Clearing the map.
	 * 
	 * @param aKeys
	 * @param prThread
	 */
	@SuppressWarnings("boxing")
	public static void noteChange(ClipboardPage aKeys, IPRThread prThread)
	{
		if (oLog.isDebugEnabled())
		{
			oLog.debug("invalidating the CSP policy cache on note change.");
		}
		// Clears every tenant's entries, not just the changed policy.
		tenantPolicyMap.clear();
	}
	
	@SuppressWarnings("boxing")
	public static void pulseChange(StringMap aKeys, IPRThread prThread)
	{
		if (oLog.isDebugEnabled())
		{
			oLog.debug("invalidating the CSP policy cache  on pulse change.");
		}
		tenantPolicyMap.clear();
	}
	
	public static boolean isCSPReport(String possibleReport){
	    // Only a JSON object whose first key is literally "csp-report" with no leading whitespace
	    // is accepted.
	    return !StringUtils.isBlank(possibleReport) && possibleReport.startsWith("{\"csp-report\":");
	}

    // Formats a browser CSP violation report, logs it and raises a security alert
    public static String logCSPViolation(IPRRequestor mRequestor,String jsonReport)
    {
        StringBuilder sb = StringBuilderFactory.acquire(4096);
        sb.append("A browser has reported a violation of your application's Content Security Policy. ");

        try
        {
	        // A missing "csp-report" key makes jsonMap null, and the next containsKey throws into
	        // the catch, which appends the raw report.
	        Map<String, Map<String, String>> reportMap = gson.fromJson(jsonReport, type);
	        Map<String, String> jsonMap = reportMap.get("csp-report");

	        sb.append("\nIf you would like to correct this,"
	        		+ " modify your application's Content Security Policy to allow the Blocked Content Source to your Violated Directive");
	        sb.append("\ncsp-report:");
	        if(mRequestor != null)
	        {
	            // Assumes OperatorID and Application pages exist when a requestor is given;
	            // otherwise the catch handles it.
	            ClipboardPage oper = mRequestor.getPage(OPERATORPAGE);
                sb.append("\n UserID: ").append(oper.getString("pyUserIdentifier"));
                sb.append(" with User Name: ").append(oper.getString("pyUserName"));
	            sb.append(" on Application: ").append(mRequestor.getPage(APPLICATIONPAGE).getString("pyProductName"));
	        }
	        if(jsonMap.containsKey("document-uri"))
	        {
	        	sb.append("\n Failed Page: ").append(jsonMap.get("document-uri"));
	        }
	        if(jsonMap.containsKey("referrer"))
	        {
	            sb.append("\n Referrer: ").append(jsonMap.get("referrer"));
	        }
	        if(jsonMap.containsKey("blocked-uri"))
	        {
	        	sb.append("\n Blocked Content Source: ").append(jsonMap.get("blocked-uri"));
	        }
	        if(jsonMap.containsKey("violated-directive"))
	        {
	        	sb.append("\n Violated Directive: ").append(jsonMap.get("violated-directive"));
	        }
	        if(jsonMap.containsKey("effective-directive"))
            {
                sb.append("\n Effective Directive: ").append(jsonMap.get("effective-directive"));
            }
	        if(jsonMap.containsKey("status-code"))
            {
                sb.append("\n Status Code: ").append(jsonMap.get("status-code"));
            }
	        if(jsonMap.containsKey("original-policy"))
	        {
	        	sb.append("\n Full Original Policy: ").append(jsonMap.get("original-policy"));
	        }
        }
        catch(Exception e)
        {
            if(oLog.isDebugEnabled())
            {
                oLog.debug("Exception while trying to process the following csp report:\n" +
                		jsonReport + "\n" +
                		e.getLocalizedMessage(), e);
            }
            sb.append("However, an error occurred while processing the report. This is the unformatted report:\n"); 
            sb.append(jsonReport);
        }

        String message = StringBuilderFactory.exchangeForString(sb);

        oLog.error(message);
        // Every report, formatted or not, is both error-logged and raised as a security alert.
        oLog.alertSecurity(SecurityAlertCode.SECU0009, message);

        return message;

    }
    /**
     * Construct the key using the tenant, nonPersonal ruleset and Name of the CSP policy 
     * @return key for the cache 
     */
    private static String constructkey(IPRThread mThread,String CSPPolicyName)
    {
    	
    	String tenantId =  mThread.getRequestor().getTenantName();  
		
    	// Requires the thread's authorization to be an IAuthorization; otherwise the cast throws
    	// and addCSPHeader swallows it.
    	String nonPersonalRuleSetHash = ((IAuthorization) mThread.getAuthorization()).getRuleSets().getNonPersonalHash();
    	String value = tenantId + ":" + nonPersonalRuleSetHash + ":" + CSPPolicyName;
		return value;   	
    }
    
}
