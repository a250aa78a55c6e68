/*
 * Decides whether an authenticated request's URL may proceed by checking CSRF and tampering
 * coverage, and holds the process-wide URL access mode and logging level. validate builds a
 * URLAccessContext, takes the coverage specifications from the requestor's action request
 * registrar container, and checks the harness ID and the registered action requests. It returns
 * that context after it logs a success or an attack; unauthenticated requests and requests in
 * ALLOW mode get the shared VALID result. A static initializer reads the log and mode settings
 * when the class loads and sets the levels of related loggers, and setURLAccessModeSetting can
 * later change the shared mode.
 */
package com.lanritec.belvarex.session.internal.mgmt.util;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IActionRequest;
import com.lanritec.belvarex.priv.runtime.IActionRequestRegistrar;
import com.lanritec.belvarex.priv.runtime.IURLAccessResult;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.internal.mgmt.Executable;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.PropertyActionRequest;
import com.lanritec.belvarex.session.internal.mgmt.base.ActionRequestRegistrarContainer;

import java.util.List;
import java.util.Map;

public class URLAccessUtil
{
	/**
	 * CVS id
	 */
	private static final String VERSION = ModuleVersion.register("$Id: URLAccessUtil.java 194536 2016-05-25 14:00:24Z devuser2 $");

	private static final LogHelper oLog = new LogHelper(URLAccessUtil.class);

	private static final URLAccessUtil gInstance = new URLAccessUtil();
	
	private URLAccessUtil()
	{
	}

	public final static URLAccessUtil getInstance()
	{
		return gInstance;
	}
	
	public enum URLAccessMode {
		ALLOW,
		WARN,
		DENY
	};

	/**
	 * Passes null for both coverage specifications, so the private overload always loads them from
	 * the requestor's container.
	 */
	public IURLAccessResult validate(String coverageItemKey, Map mqd, Map additionalRequestParams, IPRRequestor requestor)
	{
		return validate(coverageItemKey, mqd, additionalRequestParams, requestor, null, null);
	}
	private IURLAccessResult validate(String coverageItemString, Map mappedQueryData, Map additionalRequestParams, IPRRequestor requestor, 
			CoverageSpecification mCsrfCoverage, CoverageSpecification mTamperingCoverage)
	{
		IURLAccessResult results = URLAccessContext.VALID;
		
		// The check runs only for authenticated requestors whose resolved mode is not ALLOW,
		// compared ignoring case; all other requests get VALID.
		if (requestor.getAuthentication().isAuthenticated() && !URLAccessMode.ALLOW.toString().equalsIgnoreCase(getURLAccessMode(requestor)))
		{
			URLAccessContext context = new URLAccessContext(mappedQueryData, additionalRequestParams, requestor);
			
			final String harnessID = (String)mappedQueryData.get("pzHarnessID");
			// A non-null coverage item key marks a dispatched request: tampering coverage is found
			// by that key and the CSRF check is skipped.
			final boolean dispatched = (coverageItemString != null);

			CoverageSpecification csrfCoverage = mCsrfCoverage;
			CoverageSpecification tamperingCoverage = mTamperingCoverage;
			
			CoverageSpecification csrfExclusions = null;
			
			// When either specification is missing, both are reloaded from the container after
			// harnessIDCleanup; csrfExclusions is set only on this path.
			if ((csrfCoverage == null) || (tamperingCoverage == null))
			{
				ActionRequestRegistrarContainer container = (ActionRequestRegistrarContainer)requestor.getActionRequestRegistrarContainer(true);
				container.harnessIDCleanup();
				
	            csrfCoverage = container.getCSRFCoverage();
	            tamperingCoverage = container.getTamperingCoverage();
	            csrfExclusions = container.getCSRFExclusions();
			}
			
			// Determine if we should check for tampering
			CoverageSpecification.Item tamperingCoverageItem;
			boolean requiresCSRFDefense;
			
			if (!dispatched)
			{
				tamperingCoverageItem = tamperingCoverage.getCoveringItem(mappedQueryData);
				requiresCSRFDefense = csrfCoverage.covers(mappedQueryData);
			}
			else
			{
				tamperingCoverageItem = tamperingCoverage.getItem(coverageItemString);
				requiresCSRFDefense = false;		// We don't defend against CSRF for dispatched actions
			}
			
			boolean requiresTamperingDefense = (tamperingCoverageItem != null);
			
			
			context.setCoverage(requiresCSRFDefense, requiresTamperingDefense, dispatched);
			
			
			IActionRequestRegistrar actionRequestRegistrar = null;
			
			// Non-dispatched requests are checked for a known harness ID
			if (!dispatched)
			{
				// A request without a harness ID fails only if CSRF coverage applies; otherwise it
				// goes on to the tampering checks.
				if (harnessID == null)
				{
					if (requiresCSRFDefense)
					{
						context.setReason("Missing harness ID");
						
						return context.logCSRFAttack("CSRFAttack");
					}
				}
				else
				{
					actionRequestRegistrar = requestor.getActionRequestRegistrar(harnessID);
					
					// An unknown harness ID passes only if the CSRF exclusions cover the query
					// data; otherwise it is logged as a CSRF attack, whether or not CSRF coverage
					// applies.
					if (actionRequestRegistrar == null)
					{
						if (csrfExclusions.covers(mappedQueryData))
						{
							return context.logSuccess("CSRFExcluded");
						}
						else
						{
							context.setReason("Invalid harness ID " + harnessID);
							
							return context.logCSRFAttack("CSRFAttack");
						}
					}
				}
			}
			
			// With a known harness ID, the registrar's property action request, if any, must
			// accept the context before any action checks run.
			if (!dispatched && (actionRequestRegistrar != null))
			{
				IActionRequest propertyActionRequest = actionRequestRegistrar.getPropertyActionRequest();
				
				if (propertyActionRequest != null)
				{
					if (!propertyActionRequest.validate(context))
					{
						return context.logTamperingAttack("PropertyTampered");
					}
				}
			}
			
			// Without tampering coverage the request succeeds; the reason shows whether the
			// harness ID check passed under CSRF coverage or nothing applied.
			if (!requiresTamperingDefense)
			{
				return context.logSuccess(requiresCSRFDefense ? "CSRFValidated" : "NotCovered");
			}
			else
			{
				// The first action request that accepts the context makes the request succeed. If
				// the list is null or empty, or no request accepts, it is logged as
				// ActionTampered.
				List<IActionRequest> actionRequests = dispatched ? tamperingCoverageItem.getDispatchedActionRequests() : tamperingCoverageItem.getTopActionRequests();
				
				if ((actionRequests == null) || actionRequests.isEmpty())
				{
					context.setReason("IActionRequest class instance is null. None of the parameters(fixed/enum/client) got registered.");
					
					return context.logTamperingAttack("ActionTampered");
				}
				else
				{
					for (IActionRequest actionRequest : actionRequests)
					{
						if (actionRequest.validate(context))
						{
							return context.logSuccess("ActionValidated");
						}
					}
					
					return context.logTamperingAttack("ActionTampered");
				}
			}
		}
		
		return results;
	}
	
	

	public static String getURLAccessMode()
	{
		return getURLAccessMode("ThreadContainer", ThreadContainer.get().getPage("AccessGroup"));
	}
	
	public static String getURLAccessMode(Executable executable)
	{
		return getURLAccessMode("Executable", executable.findPage("AccessGroup"));
	}
	
	public static String getURLAccessMode(IPRRequestor requestor)
	{
		// The requestor argument is not used; the mode always comes from the current thread's
		// AccessGroup page.
		return getURLAccessMode();
	}

	public enum LogSetting {
		NORMAL,
		SUPPRESS,
		VERBOSE
	}
	
	public enum ModeSetting {
		ACCESSGROUP,
		ALLOW,
		WARN,
		DENY
	};
	
	private static final LogSetting DEFAULT_LOG_SETTING = LogSetting.NORMAL;
	private static final ModeSetting DEFAULT_MODE_SETTING = ModeSetting.ALLOW;
	
	/**
	 * Static state shared by every request and changed by setURLAccessModeSetting; modeString is
	 * returned as-is whenever the mode is not ACCESSGROUP.
	 */
	private static ModeSetting modeSetting = DEFAULT_MODE_SETTING;
	private static String modeString = modeSetting.toString();
	
	private static LogSetting logSetting = DEFAULT_LOG_SETTING;
	
	/**
	 * Loggers whose levels follow the URL access log setting.
	 */
	private static final Class[] logClasses = new Class[] {
		ActionRequestRegistrarContainer.class,
		URLAccessContext.class,
		CoverageSpecification.class,
		PropertyActionRequest.class,
	};
	
	static
	{
		LogSetting oldSetting = logSetting;
		
		String logSystemSetting = getSetting("security/urlaccesslog");
		
		if (logSystemSetting != null)
		{
			// The value is upper-cased and must name a LogSetting; any other value makes valueOf
			// throw IllegalArgumentException during class initialization.
			logSetting = LogSetting.valueOf(logSystemSetting.toUpperCase());
		}
		
		// Only a change away from the NORMAL default is announced.
		if (oldSetting != logSetting)
		{
			oLog.infoForced("URL Access Logging: " + logSetting);
		}
		
		for (Class klass : logClasses)
		{
			// The mapping is VERBOSE to DEBUG, SUPPRESS to FATAL and NORMAL to ALERT, applied to
			// each listed class.
			if (logSetting == LogSetting.VERBOSE)
			{
				LogHelper.setLoggerLevel(klass.getName(), "DEBUG");
			}
			else if (logSetting == LogSetting.SUPPRESS)
			{
				LogHelper.setLoggerLevel(klass.getName(), "FATAL");
			}
			else if (logSetting == LogSetting.NORMAL)
			{
				LogHelper.setLoggerLevel(klass.getName(), "ALERT");
			}
			else
			{
				throw new RuntimeException("unexpected log setting");
			}
		}
		
		// A null mode setting keeps the ALLOW default.
		setURLAccessModeSetting(getSetting("security/urlaccessmode"));
	}
	
	public static LogSetting getLogSetting()
	{
		return logSetting;
	}
	
	public static String getSetting(String key)
	{
		// The engine settings are checked first; the dynamic system setting is read only when they
		// return null.
		String setting = PREngineProvider.getExec().getSettings().getSetting(key);
		
		if (setting == null)
		{
			setting = PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-Engine", key);
		}
		
		return setting;
	}
	
	public static void setURLAccessModeSetting(ModeSetting setting)
	{
		setURLAccessModeSetting(setting.toString());
	}
	
	private static void setURLAccessModeSetting(String setting)
	{
		// A null setting keeps the current mode. Otherwise the string is upper-cased and must name
		// a ModeSetting, so 'warn' becomes WARN; an unknown name throws IllegalArgumentException.
		ModeSetting oldSetting = modeSetting;

		modeString = setting;
		
		if (modeString == null)
		{
			modeString = modeSetting.toString();
		}
		else
		{
			// Standardize the value
			modeString = modeString.toUpperCase();
			
			// reset modeSetting to match system setting
			modeSetting = ModeSetting.valueOf(modeString); 
		}
		
		if (oldSetting != modeSetting)
		{
			oLog.infoForced("URL Access Mode: " + modeSetting);
		}
	}
	
	private static String getURLAccessMode(String source, ClipboardPage agPage)
	{
		// In ACCESSGROUP mode, pyURLAccessMode from the page decides. A missing page is logged and
		// treated as blank, and a blank or missing value gives ALLOW; a page value is returned
		// unchanged, which is why callers compare ignoring case.
		if (modeSetting == ModeSetting.ACCESSGROUP)
		{
			if (agPage == null)
			{
				oLog.error("No AccessGroup page for getting URL access mode", new NullPointerException());
			}
			String urlAccessMode = null;
			if (agPage != null)
			{
				urlAccessMode = agPage.getString("pyURLAccessMode");
			}
			else
			{
				urlAccessMode = "";
			}
			return ((urlAccessMode != null) && (urlAccessMode.trim().length() > 0)) ? urlAccessMode : URLAccessMode.ALLOW.toString();
		}
		else
		{
			return modeString;
		}
	}
}
