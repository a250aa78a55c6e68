/*
 * Records the outcome of one URL access check and turns it into a result status, a log message and
 * a validity flag, while also serving as the IURLAccessResult that is handed back. It holds the
 * request's mapped query data and the parameter names that validators mark as covered. In the
 * shown flow, the checker creates one context per request, calls setCoverage, lets validators call
 * parameterCovered and may call setReason, then returns the context from one of logSuccess,
 * logCSRFAttack or logTamperingAttack. The access mode is read once in the constructor and decides
 * whether an attack makes the request invalid.
 */
package com.lanritec.belvarex.session.internal.mgmt.util;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.SecurityAlertCode;
import com.lanritec.belvarex.priv.factory.HashStringMapFactory;
import com.lanritec.belvarex.priv.runtime.IURLAccessContext;
import com.lanritec.belvarex.priv.runtime.IURLAccessResult;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class URLAccessContext implements IURLAccessContext, IURLAccessResult
{
	/**
	 * CVS id
	 */
	private static final String VERSION = ModuleVersion.register("$Id: URLAccessContext.java 123525 2015-02-08 02:03:09Z devuser1 $");

	/**
	 * Prefixes for attack log messages; which one an attack gets depends on whether the mode is
	 * DENY or WARN.
	 */
	private static final String DENY_ACCESS_DENIED = "URLAccessModeDeny:URLAccessDenied";
	private static final String WARN_ACCESS_PERMIT = "URLAccessModeWarn:URLAccessPermitted";
	
	private static final String PREFIX = "URLAccessDetail ";

	private static final LogHelper oLog = new LogHelper(URLAccessContext.class);
	
	/**
	 * Result for requests that need no URL access check
	 */
	public static final IURLAccessResult VALID = new IURLAccessResult()
	{

		// Shared result for requests that skip the check: it is always valid, has status UAR_NONE
		// and no log message, and claims no coverage.
		public boolean isRequestValid()
		{
			return true;
		}

		public Status getResult() 
		{
			return Status.UAR_NONE;
		}

		public String getLogMessage() 
		{
			return null;
		}

		public boolean isCoveredCSRF()
		{
			return false;
		}

		public boolean isCoveredTampering()
		{
			return false;
		}
		
	};
	
	/**
	 * Mode string fixed at construction and compared against DENY and WARN ignoring case, so
	 * 'deny' and 'DENY' behave the same.
	 */
	private String mMode;
	private Map mMappedQueryData;
	private Map mAdditionalRequestParams;
	private IPRRequestor mRequestor;
	/**
	 * Detail appended after the attack reason; it stays 'Unknown reason' unless setReason is
	 * called before an attack is logged.
	 */
	private String mReason = "Unknown reason";
	/**
	 * Both sets are sorted, so covered names appear alphabetically in ParamsCovered; mNotCovered
	 * starts out holding every query key.
	 */
	private Set<String> mCovered = new TreeSet<String>();
	private Set<String> mNotCovered = new TreeSet<String>();
	private boolean mCoveredCSRF = false;
	private boolean mCoveredTampering = false;
	private boolean mDispatched = false;
	private Status mResult = Status.UAR_NONE;
	private String mLogMessage = null;
	/**
	 * Starts true; only an attack logged in DENY mode sets it to false.
	 */
	private boolean mRequestValid = true;
	
	/**
	 * 
	 * @param queryData
	 * @param additionalParameters
	 * @param requestor
	 */
	public URLAccessContext(Map queryData, Map additionalParameters, IPRRequestor requestor)
	{
		mMode = URLAccessUtil.getURLAccessMode(requestor);
		mMappedQueryData = queryData;
		mAdditionalRequestParams = additionalParameters;
		mRequestor = requestor;
		// The query data map is read here, so a null map throws NullPointerException during
		// construction.
		mNotCovered.addAll(mMappedQueryData.keySet());
	}
	
	public Map getQueryData()
	{
		return mMappedQueryData;
	}
	
	public Map getAdditionalParameters()
	{
		return mAdditionalRequestParams;
	}
	
	public void setReason(String aReason)
	{
		mReason = aReason;
	}
	
	public URLAccessContext logCSRFAttack(String aReason)
	{
		// The status is set before logging, so getResult reports the attack even when the mode
		// leaves the request valid.
		mResult = Status.UAR_CSRF_ATTACK;
		return logAttack(SecurityAlertCode.SECU0008, aReason);	
	}
	
	public URLAccessContext logTamperingAttack(String aReason)
	{
		mResult = Status.UAR_TAMPERING_ATTACK;
		return logAttack(SecurityAlertCode.SECU0001, aReason);
	}
	
	private URLAccessContext logAttack(SecurityAlertCode alertCode, String reason)
	{
		// For reason CSRFAttack and mReason 'Missing harness ID' this builds 'URLAccessDetail
		// CSRFAttack Missing harness ID ', with a trailing space.
		StringBuilder message = new StringBuilder(PREFIX).append(reason).append(" ").append(mReason).append(" ");
		
		// The flag is reset to valid first, so only the DENY branch rejects the request; in WARN
		// or any other mode the attack is only logged.
		mRequestValid = true;
		
		if (URLAccessUtil.URLAccessMode.DENY.toString().equalsIgnoreCase(mMode))
		{
			mLogMessage = DENY_ACCESS_DENIED + " " + message;
			
			oLog.error(mLogMessage);
			
			mRequestValid = false;
		}
		else if (URLAccessUtil.URLAccessMode.WARN.toString().equalsIgnoreCase(mMode) && (URLAccessUtil.getLogSetting() != URLAccessUtil.LogSetting.SUPPRESS))
		{
			mLogMessage = WARN_ACCESS_PERMIT + " " + message;
			
			oLog.warnForced(mLogMessage);
		}
		
		// The security alert is raised in every mode; it carries the query data without any key
		// equal to 'password' ignoring case. Keys and values are cast to String, so non-String
		// entries throw ClassCastException.
		StringMap sm = HashStringMapFactory.acquire();
		if (mMappedQueryData != null && mMappedQueryData.size() > 0) 
		{
            Iterator it = mMappedQueryData.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry)it.next();
                // Keep the password out of the security alert
                if ("password".equalsIgnoreCase((String)pairs.getKey())) {
                    continue;
                }
                sm.putString((String)pairs.getKey(), (String)pairs.getValue());
            }
		}	
		oLog.alertSecurity(alertCode, message.toString(), sm);
		
		return this;
	}
	
	/**
	 * The :CVG block holds five digits: CSRF covered, harness ID present, tampering covered, a
	 * constant 0, and dispatched. For example, a covered non-dispatched request with a harness ID
	 * and no tampering coverage gives ':CVG 1 1 0 0 0'.
	 */
	private void appendMQD(StringBuilder message)
	{
		message.append(":From ");
		String activity = (String)mMappedQueryData.get("pyActivity");
		if (activity != null) message.append(activity).append(" ");
		String action = (String)mMappedQueryData.get("action");
		if (action != null) message.append(action).append(" ");
		// Map lookups are case-sensitive, so both 'action' and 'Action' are checked, and both are
		// appended when both are present.
		action = (String)mMappedQueryData.get("Action");
		if (action != null) message.append(action).append(" ");
		final boolean hasHarnessID = mMappedQueryData.containsKey("pzHarnessID");
		message.append(":CVG ").append(mCoveredCSRF ? "1" : "0").append(" ").append(hasHarnessID ? "1" : "0").append(" ").append(mCoveredTampering ? "1" : "0").append(" ").append("0").append(" ").append(mDispatched ? "1" : "0");
		
		message.append(" :MQD ");
		
		boolean first = true;
		for (Object entry : mMappedQueryData.entrySet())
		{
			Map.Entry e = (Map.Entry)entry;
			
			// Avoid including the password if it's there
			if ("password".equalsIgnoreCase((String)e.getKey()))
			{
				continue;
			}
			
			if (first)
			{
				first = false;
			}
			else
			{
				message.append("&");
			}
			
			try
			{
				// Each key and value is URL-encoded and joined as a query string, for example
				// 'a=1&b=x+y'; a null value throws NullPointerException at toString.
				message.append(URLEncoder.encode(e.getKey().toString(), "UTF-8")).append("=").append(URLEncoder.encode(e.getValue().toString(), "UTF-8"));
			}
			catch (UnsupportedEncodingException e1)
			{
				oLog.error(e1);
			}
		}
		
		// The section appears only after some validator has called parameterCovered at least once.
		if (!mCovered.isEmpty())
		{
			message.append(" ParamsCovered ");
			String delim = "";
			
			for (String name : mCovered)
			{
				message.append(delim).append(name);
				delim = ",";
			}
		}
	}
	
	/**
	 * Success is logged at warn level and a null reason is simply left out; the result becomes
	 * UAR_SUCCESS and the request is marked valid, whatever the mode.
	 */
	public URLAccessContext logSuccess(String aReason)
	{
		StringBuilder message = new StringBuilder(PREFIX);

		if (aReason != null)
		{
			message.append(aReason).append(" ");
		}
		
		appendMQD(message);

		oLog.warn(message);
		
		mResult = Status.UAR_SUCCESS;
		mLogMessage = message.toString();
		
		mRequestValid = true;
		
		return this;
	}

	public void parameterCovered(String name)
	{
		// Duplicate names collapse in the set, so each name is listed once.
		mCovered.add(name);
	}

	// Coverage goals, recorded for reporting
	public void setCoverage(boolean coveredCSRF, boolean coveredTampering, boolean dispatched)
	{
		mCoveredCSRF = coveredCSRF;
		mCoveredTampering = coveredTampering;
		mDispatched = dispatched;
	}
	
	public Status getResult()
	{
		return mResult;
	}
	
	public boolean isRequestValid()
	{
		return mRequestValid;
	}
	
	public String getLogMessage()
	{
		return mLogMessage;
	}
	
	public boolean isCoveredCSRF()
	{
		return mCoveredCSRF;
	}

	public boolean isCoveredTampering()
	{
		return mCoveredTampering;
	}

}
