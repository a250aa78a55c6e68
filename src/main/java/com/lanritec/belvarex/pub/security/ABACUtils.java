package com.lanritec.belvarex.pub.security;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Static utility methods for ABAC related functionalities
 *
 */
public class ABACUtils 
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor";
	public static final String VERSION = ModuleVersion.register("$Id: ABACUtils.java 0 2019-10-10 14:59:56Z - $");

	private static final LogHelper oLog = new LogHelper(ABACUtils.class);

	/**
	 * Returns the pages in the page list lookIn whose property lookAt has a string value equal to
	 * lookFor. Entries lacking lookAt are skipped, and matching is case-sensitive.
	 */
	public static List findInPageList(String lookFor, String lookAt, ClipboardProperty lookIn)
	{
		// Capacity is only a sizing guess of half the list plus one; the list grows if more
		// entries match.
		List retValue = new ArrayList(lookIn.size() / 2 + 1);

		for (Iterator it = lookIn.iterator(); it.hasNext();)
		{
			ClipboardProperty next = (ClipboardProperty) it.next();
			ClipboardPage nextPage = next.getPageValue();

			ClipboardProperty prop = nextPage.getIfPresent(lookAt);
			if (prop != null)
			{
				if (prop.getStringValue().equals(lookFor))
				{
					retValue.add(nextPage);
				}
			}
		}

		return retValue;
	}

	/**
	 *   Secure Pega Supplied Operators
	 *   Please note this method can be invoked by any user with privilege to Data-Admin-Operator-ID
	 *   The intent is to modify the pre-supplied users credentials from that of Developer settings to Admin/ Operator suggested settings
	 *   We implicitly apply the privilege test to make sure only the user with privilege can do so
	 *   @return boolean
	 */
	public static boolean securePegaSuppliedOperators(PublicAPI cTools)
	{
		boolean securityChanged = false;
		// The privilege is checked before anything else, so callers without pxCanManageUsers on
		// Data-Admin-Operator-ID get a SecurityException instead of false.
		boolean havePrivilege = cTools.getAuthorizationHandle().havePrivilege(cTools, "pxCanManageUsers", "Data-Admin-Operator-ID", null);
		if (havePrivilege)
		{
			String sInstall = "<INSTALL_PASSWORD>";
			String sRules = "<RULES_PASSWORD>";
			String sAesRemoteuser = "<AES_REMOTE_USER_PASSWORD>";

			Map<String,String> operMap = new HashMap<String,String>();
			operMap.put ("administrator@lanritec.com", sInstall);
			operMap.put ("External", sInstall);
			operMap.put ("IntSampleUser", sInstall);
			operMap.put ("DatabaseAdmin@lanritec.com", sInstall);
			operMap.put ("PortalUser@lanritec.com", sInstall);

			operMap.put ("UVUser@lanritec.com", sRules);
			operMap.put ("ExternalInviteUser", sRules);
			operMap.put ("PRPC_SOAPOper",sRules);

			operMap.put("aesremoteuser", sAesRemoteuser);
			
			// HashMap order is unspecified, so if a save fails partway, which operators were
			// already updated cannot be predicted.
			for(Map.Entry<String, String> entry : operMap.entrySet()){

				String userID = entry.getKey();
				String value = entry.getValue();

				StringMap keys = new HashStringMap();
				keys.put("pyUserIdentifier", userID);
				keys.put("pxObjClass", "DATA-ADMIN-OPERATOR-ID");

				try
				{
					Database db = cTools.getDatabase();
					ClipboardPage cpOperator = db.open(keys, false);
					if (cpOperator == null)
					{
						continue;
					}

					String isOperatorDeactivated = (("administrator@lanritec.com").equals(userID)) ? "false" : "true";
					// One-way encryption, so the stored value cannot be turned back into the plain
					// text.
					String encryptedValue = cTools.getPRCrypto().encryptOneWay(value);

					cpOperator.putString(".pyChangePasswordOnNextLogin","true");
					cpOperator.putString(".pyOperatorIsDeactivated", isOperatorDeactivated);
					cpOperator.putString(".pyPwdCurrent",encryptedValue);

					db.save(cpOperator, false, false);
					
				} catch (DatabaseException dbEx)
				{
					Map<String,String> customMssg = new HashMap<String,String>();
					customMssg.put("uid", Long.toString(System.currentTimeMillis()));
					customMssg.put("info", dbEx.getMessage());
					String exMessage = "Database exception occured while updating OOTB operator " + userID;
					cTools.getSecEventLogger().logCustomEvent(cTools, "Reset OOTB Operators", null, exMessage, customMssg);
					// The first database failure logs a security event and returns false at once,
					// leaving any remaining operators untouched.
					return securityChanged;
				}
			}
			// True is returned only when every listed operator that exists was saved.
			securityChanged = true;
			return securityChanged;
		}
		throw new  SecurityException("No privilege to call securePegaSuppliedOperators");
	}

	/**
	 *
	 *  Check Minimum diff charactes between current and confirm passwords
	 *
	 *  @param currentPwd   : Containes current password
	 *  @param confirmPwd   : Containes confirmed password
	 *  @param mindiffChars : Containes number of minimum diff characters
	 *                                                                 
	 *  @return boolean Return true if the minimum diff characters in new and old passwords is correct.
	 *                         Else false
	 */
	public static boolean CheckForMinDiffcharactersinOprPwds(ClipboardProperty currentPwd,ClipboardProperty confirmPwd,int mindiffChars)
	{
		// Lowercasing makes the comparison ignore case, so "Abc" and "aBC" count as having no
		// differing characters.
		String oldPwd = currentPwd.toString().toLowerCase();
		String confPwd = confirmPwd.toString().toLowerCase();
		int noOfDiffChars = 0;
		
		String lPassword, sPassword;
		// The longer string is scanned. On equal lengths, confirmPwd is treated as the longer one.
		if (oldPwd.length() > confPwd.length())
		{
			lPassword = oldPwd; sPassword = confPwd;
		} else
		{
			sPassword = oldPwd ; lPassword = confPwd;
		}

		for (int i = 0; i < lPassword.length(); i++)
		{
			char c = lPassword.charAt(i);
			// This counts characters of the longer string that appear nowhere in the shorter one,
			// with repeats counted each time. For example, "abcd" against "ab" gives 2.
			if (sPassword.indexOf(c) == -1) noOfDiffChars++;
		}
		
		// A mindiffChars of zero or less always passes.
		if( mindiffChars > noOfDiffChars )
			return false;
		else
			return true;
	}
	
	/**
	 * Get the query for a class name
	 * 
	 * @param className
	 * @param action
	 * @return StringBuilder
	 */
	public static StringBuilder buildQuery(String className, String action, String policyConditionName)
	{
		StringBuilder sqlBuf = new StringBuilder();

		// Placeholder indexes must match createReportContentPage: 1 is the class name, 2 is the
		// action or purpose, 3 is the rule set pattern, and 4 and 5 are the availability values.
		sqlBuf.append("select *");
		sqlBuf.append(" from ");
		sqlBuf.append("{CLASS:"+ className + "}");
		sqlBuf.append(" where ");
		// With a null action, only pyPurpose is filtered and placeholder 1 goes unused.
		if (action != null)
		{
			sqlBuf.append(" pyClassName = ");
			sqlBuf.append("{ListPage.pyPreparedValues(1)}");
			sqlBuf.append(" AND ");
			sqlBuf.append(" pyActionName = ");
		}

		else
		{
			sqlBuf.append(" pyPurpose = ");
		}

		sqlBuf.append("{ListPage.pyPreparedValues(2)}");
		// NOT LIKE with the pattern from placeholder 3 leaves out rule sets whose names contain
		// "@".
		sqlBuf.append(" AND pyRuleSet NOT LIKE ");
		sqlBuf.append("{ListPage.pyPreparedValues(3)}");
		sqlBuf.append(" AND (pyRuleAvailable = ");
		sqlBuf.append("{ListPage.pyPreparedValues(4)} ");
		sqlBuf.append(" OR ");
		sqlBuf.append(" pyRuleAvailable = ");
		sqlBuf.append("{ListPage.pyPreparedValues(5)} )");

		return sqlBuf;
	}

	/**
	 * Create a Report Content page needed for the report
	 * 
	 * @param cTools
	 * @param appName
	 * @param appVersion
	 * @param prepValue1
	 * @param prepValue2
	 * @param listPageName
	 * @return ClipboardPage
	 */
	public static ClipboardPage createReportContentPage(PublicAPI cTools, String appName, String appVersion, String prepValue1, String prepValue2, String listPageName)
	{
		ClipboardPage pgContentPage = cTools.createPage("Code-Pega-List", listPageName);
		pgContentPage.putString("pyRuleResolveResults", "True");
		pgContentPage.putString("pyResolveOnApp", appName);
		pgContentPage.putString("pyResolveOnAppVer", appVersion);
		// A pyMaxRecords of "0" is passed to the report query as the record limit.
		pgContentPage.putString("pyMaxRecords", "0");
		// prepValue1 is used both as the class to resolve on and as prepared value 1.
		pgContentPage.putString(".pyResolveOnClass", prepValue1);
		pgContentPage.putString(".pyPreparedValues(1)", prepValue1);
		pgContentPage.putString(".pyPreparedValues(2)", prepValue2);
		pgContentPage.putString(".pyPreparedValues(3)", "%@%");
		pgContentPage.putString(".pyPreparedValues(4)", "Yes");
		pgContentPage.putString(".pyPreparedValues(5)", "Final");
		return pgContentPage;
	}

	/**
	 * Get the Condition Operator labels based on the operation
	 * 
	 * @param cTools
	 * @return Map<String, String>
	 */
	public static Map<String, String> getConditionOperatorLabels(PublicAPI cTools)
	{

		Map<String, String> operationLabels = new HashMap<String, String>();

		// Relies on the data page already holding pxResults; each result's pyConditionOperation
		// maps to its pyLabel. A duplicate operation keeps the last label.
		ClipboardPage conditionOperations = cTools.findPage("D_pzPolicyConditionOperations");
		ClipboardProperty results = conditionOperations.getProperty(".pxResults");

		for (Iterator it = results.iterator(); it.hasNext();)
		{
			ClipboardPage conditionPage = ((ClipboardProperty) it.next()).getPageValue();
			operationLabels.put(conditionPage.getString(".pyConditionOperation"), conditionPage.getString(".pyLabel"));
		}

		return operationLabels;
	}

	/**
	 * Checks whether an operator ID instance can be opened
	 * @param tools
	 * @param userIdentifier
	 * @return true / false
	 */
	public static boolean isValidOperator(PublicAPI tools, String userIdentifier)
	{
		// Any exception while opening counts as an invalid operator and is logged, not rethrown.
		try
		{
			StringMap instanceKeys = new HashStringMap();
			instanceKeys.put("pxObjClass", "Data-Admin-Operator-ID");
			instanceKeys.put("pyUserIdentifier", userIdentifier);

			ClipboardPage instancePage = tools.getDatabase().open(instanceKeys, false);
			return (instancePage != null) ? true : false;
		} catch (Exception ex)
		{
			oLog.error("Failed opening operator record " + userIdentifier);
		}

		return false;
	}
}
