/*
 * Decides whether the current requestor may act on a class and reports why. Role-based conclusions
 * come from the authorization context, scoped by the requestor's tenant. For open, modify and
 * delete, an allowed result is then passed through attribute-based policy evaluation. Denials can
 * raise tracer events, and outcomes go to the security event logger. The class also answers role,
 * privilege and condition checks and reads typed settings. Its per-role reports swap the thread's
 * role list one role at a time and restore the original list in a finally block.
 */
package com.lanritec.belvarex.session.internal.authorization.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.exec.external.basic.dictionary.IAccessInfo;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.monitor.external.tracer.TracerSession;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.IAuthSettingInfo;
import com.lanritec.belvarex.pub.context.IExecuteRightInfo;
import com.lanritec.belvarex.pub.context.IRoleAccessRightInfo;
import com.lanritec.belvarex.pub.context.ISecurityEventLogger;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.authorization.IAuthorizationContext;
import com.lanritec.belvarex.session.external.authorization.context.IAccessEvaluator;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.authorization.Authorization;
import com.lanritec.belvarex.session.internal.authorization.AuthorizationUtils;
import com.lanritec.belvarex.session.internal.mgmt.Executable;
import com.lanritec.belvarex.session.internal.mgmt.PRThreadImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Implementation of the IAccessEvaluator interface. This provides the
 * implementation of all the methods defined in IAccessEvaluator.java. This
 * class provides all the APIs for evaluating the access
 * 
 */
public class AccessEvaluator implements IAccessEvaluator {

	private static final String VERSION = ModuleVersion.register("$Id: AccessEvaluator.java 199008 2016-06-20 10:35:12Z jdoe $");
	private static final LogHelper oLog = new LogHelper(AccessEvaluator.class);
	/**
	 * Read once when the class loads and true when the setting is absent. It gates every tracer
	 * access-denied event raised below, so changing the setting later has no effect on an already
	 * loaded class.
	 */
	private static final boolean gEnableTracer = PREngineProvider.getExec().getSettings().getAsBoolean("tracer/EnableAccessDeniedEvents", true);
	/**
	 * Eager singleton: the constructor runs during class initialisation, so the session and its
	 * security event logger must already be available when this class is first touched.
	 */
	private static final AccessEvaluator gInstance = new AccessEvaluator();
	/**
	 * Captured once in the constructor and shared by every call; logAccessControlSecurityEvent is
	 * its only reader.
	 */
	private ISecurityEventLogger secEvtLogger;

	private AccessEvaluator() {
		secEvtLogger = PREngineProvider.getSession().getSecurityEventLogger();
	}

	public static final IAccessEvaluator getInstance() {
		return gInstance;
	}

	/**
	 * Maps 0 to "Read", 1 to "Update" and 2 to "Delete", and returns null for any other code. Both
	 * callers check that the code is 0, 1 or 2 first, so they never receive null.
	 */
	private String getABACAction(int aAccessCode) {
		String actionName = null;
		if (aAccessCode == 0){
			actionName=  "Read";
		} else if (aAccessCode == 1){
			actionName = "Update";
		} else if (aAccessCode == 2){
			actionName = "Delete";
			}
		return actionName;
	}

	/**
	 * Returns {@code true} if the log in user have all the access granted for
	 * the access type on the class specified in {@code aClassName} by evaluating
	 * the rules and {@code false} otherwise.
	 */
	@Override
	public boolean haveAccess(Object aCaller, IAuthorizationContext aContext, IPRThread aThread, String aClassName, int aAccessCode, ClipboardPage aPage)
			throws PRSecurityException {
		// A trusted context skips everything below: no role check, no policy check and no security
		// event is logged.
		if (isTrustedContext(aThread)) {
			return true;
		}

		boolean allowAccess = false;
		// The role check runs first, and the policy check is consulted only when it grants access.
		// The policy check can therefore narrow access but never widen it. Example: code 3
		// (search) skips the policy check and returns the role result unchanged.
		allowAccess = hasRBACAccess(aCaller, aContext, aThread, aClassName, aAccessCode, aPage);
		if (allowAccess && (aAccessCode == 0 || aAccessCode == 1 || aAccessCode == 2)) {
			String actionName = getABACAction(aAccessCode);
			allowAccess = hasABACAccess(aCaller, aClassName, actionName, aThread, aPage);
			if (!allowAccess) {
				if (aPage != null) {
					// hasABACAccess writes a UID onto the parameter page of the executable it
					// used. The denial message reads it back through the thread's public API, with
					// the access-type description taken from the same code index.
					Executable tools = (Executable) aThread.getPublicAPI();
					aPage.addMessage(tools.getRuleMessage("pyAccessDenial\t " + aClassName + "\t " + IAccessInfo.oAccessTypeDescriptions[aAccessCode] + "\t "
							+ aThread.getPublicAPI().getParameterPage().getString("UID"), "@baseclass"));
				}
			}
		}
		return allowAccess;
	}

	private boolean isTrustedContext(IPRThread aThread) {
		try {
			// Any exception here, such as a failed cast or a missing authorization handle, is
			// logged at debug level and treated as untrusted, so evaluation continues normally
			// instead of failing.
			if (((Executable) aThread.getPublicAPI()).getAuthorizationHandle().isTrustedContext()) {
				return true;
			}
		} catch (Exception ex) {
			oLog.debug("Exception while checking trusted context ", ex);
		}
		return false;
	}

	/**
	 * Returns {@code true} if the log in user have all the access granted for
	 * the access type on the class specified in {@code aClassName} by evaluating
	 * the rules and {@code false} otherwise.
	 */
	@Override
	public boolean hasRBACAccess(Object aCaller, IAuthorizationContext aContext, IPRThread aThread, String aClassName, int aAccessCode, ClipboardPage aPage)
			throws PRSecurityException {
		IAccessInfo ace = null; // for caching the conclusion for the class
		// under testing
		String uid = null;
		boolean allowAccess = false;
		Executable tools = null;
		// The executable chosen here is used only for security event logging at the end. An
		// Executable caller takes precedence over the thread's public API.
		if (aCaller instanceof Executable) {
			tools = (Executable) aCaller;
		} else {
			tools = (Executable) aThread.getPublicAPI();
		}

		// validating the access code which user sent
		if ((aAccessCode < 0) || (aAccessCode > 8)) {
			if (oLog.isDebugEnabled()) {
				oLog.debug("Access Code " + aAccessCode
						+ " is out of range");
			}
			throw new PRSecurityException("Access Code " + aAccessCode
					+ " is out of range");
		}

		// Null and whitespace-only class names are rejected with the same exception, before any
		// conclusion is fetched.
		if (aClassName == null) {
			oLog.debug("Class Name is not specified");
			throw new PRSecurityException(
					"ClassName on which access is requested is not specified");
		} else if (aClassName.trim().equals("")) {
			oLog.debug("Class Name is not specified");
			throw new PRSecurityException(
					"ClassName on which access is requested is not specified");
		}
		if (oLog.isDebugEnabled()) {
			
			oLog.debug("------- Summary of contents present in the current authorization context -------"
					+ aContext.toString());
			oLog.debug("Roles List : " + aContext.getRoles().toString());
			oLog.debug("AccessGroup : " + aContext.getAccessGroupName());
			oLog.debug("ApplicationName : " + aContext.getApplicationName()
					+ aContext.getApplicationVersion());
			oLog.debug("Ruleset List : " + aContext.getRuleSetList().toString());
			oLog.debug("Encoded RoleList Hash : "
					+ aContext.getEncodedRoleList());
			oLog.debug("--------------------------------------------------------------------------------");
		}
		// Get the tenant identifier from the requestor of Thread.
		TenantIdentifier tiForEval = aThread.getRequestor()
				.getTenantIdentifier();

		// A PRSecurityException while building the conclusion returns false at once. That path
		// raises no tracer event and logs no security event. Other exception types propagate to
		// the caller.
		try {
			ace = aContext.getAccess(tiForEval, aClassName, aThread);
		} catch (PRSecurityException ex) {
			oLog.error(
					"------Returning false as exception occured while building access info conclusion--------------",
					ex);
			return false;
		}
		if (oLog.isDebugEnabled()) {
			oLog.debug("------Printing contents of AccessInfo conclusion - ace--------------");
			printDetailsOfAccessInfoConclusionObject(aThread, aClassName,
					aAccessCode, ace);
		}
		allowAccess = ace.evaluate(aCaller, aPage, aThread, aAccessCode);

		if (allowAccess) {
			// open, modify and delete may also depend on the access settings of the page's pyClassName
			if (aAccessCode < 3
					&& ace.usesInheritance()) {
				// A missing page or a missing pyClassName throws instead of denying, so callers
				// asking for inherited checks must supply a page.
				if (aPage == null) {
					oLog.debug("Page with pyClassName property is not specified");
					throw new PRSecurityException(
							"Page with pyClassName property is not specified");
				} else {
					String className = aPage.getString("pyClassName");
					IAccessInfo anotherAce = null;
					if (className == null) {
						oLog.debug("pyClassName property is not specified");
						throw new PRSecurityException(
								"pyClassName property is not specified");
					}

					// This second lookup is not wrapped like the first, so a PRSecurityException
					// from it propagates instead of producing false.
					anotherAce = aContext.getAccess(tiForEval, className,
							aThread);

					if (oLog.isDebugEnabled()) {
						oLog.debug("Printing contents of AccessInfo conclusion - anotherAce");
						printDetailsOfAccessInfoConclusionObject(aThread,
								className, aAccessCode, anotherAce);

					}
					// 5 is the default and covers open (0); only modify and delete override it.
					int anotherAccessCode = 5;
					if (aAccessCode == 1) {
						anotherAccessCode = 6;
					}
					if (aAccessCode == 2) {
						anotherAccessCode = 7;
					}

					if (oLog.isDebugEnabled()) {
						oLog.debug("Evaluating access "
								+ IAccessInfo.oSettingName[anotherAccessCode]
								+ " for class " + className);
					}
					allowAccess = anotherAce.evaluate(aCaller, aPage, aThread,
							anotherAccessCode);
				}

			}
		}

		if (allowAccess) {
			if (oLog.isDebugEnabled()) {
				oLog.debug("Access is granted");
			}
		} else {
			if (oLog.isDebugEnabled()) {
				oLog.debug("Access is denied");
			}
			// A tracer event is raised only when the setting is enabled and a tracer session is
			// watching this requestor. The access dump attached to it may be null if no cached
			// entry matches the class.
			if (gEnableTracer) {
				TracerSession tracer = PREngineProvider.getMon()
						.getTracerSessionRack()
						.getSessionWithWatch(aThread.getRequestor());
				if (tracer != null) {

					String accessDesc = "Current user is not authorized for '"
							+ IAccessInfo.oAccessTypeDescriptions[aAccessCode]
							+ "' access for Rule-Obj-Class " + aClassName + ".";

					tracer.traceAccessDenied(
							((AuthorizationUtils) PREngineProvider
									.getSession().static_AuthorizationUtils())
									.resolveExecutableObject(aCaller),
							getAccessDumpForClass(aThread, aClassName),
							aClassName, accessDesc);
				}
			}
		}

		// Every role-based outcome that reaches this point is logged, whether granted or denied.
		// uid stays null in this method, so the event carries no uid entry.
		String actionName = getAccessType(aAccessCode);
		String objectID = null == aPage? null:aPage.getString("pzInsKey");
		logAccessControlSecurityEvent(tools, allowAccess, aClassName, actionName, objectID, uid, "Obj-Open with role based access policy defined");
		return allowAccess;
	}

	@Override
	public boolean hasABACAccess(Object aCaller, String aClassName, String actionName, IPRThread aThread, ClipboardPage aPage) {
		// Defaults to true, so when attribute-based control is disabled globally or for this
		// class, access is allowed and the allowed event is still logged.
		boolean allowAccess = true;
		boolean isNewStack = false;
		IExecutable context = aThread.retrieveContext();
		try {
			Executable tools = null;
			String uid = null;

			if (aCaller instanceof Executable) {
				tools = (Executable) aCaller;
			} else {
				// Only when the caller is not an Executable and the thread has no context is a new
				// executable instance created. isNewStack records this so the finally block pops
				// exactly that instance and nothing the caller pushed.
				if (context == null) {
					context = PREngineProvider.getSession().getExecutableInstance(aThread);
					isNewStack = true;
				}
				tools = (Executable) aThread.getPublicAPI();
			}

			// Both the global switch and the per-class switch must be on before a policy is
			// evaluated.
			if (aThread.getAuthorization().getABACSecurityPolicyEngine().isABACEnabled()
					&& aThread.getAuthorization().getABACSecurityPolicyEngine().isABACEnabledForClass(tools, aClassName)) {

				// The UID is the current time in milliseconds as text, for example
				// "1700000000000". It is stored on the parameter page, which is created if absent,
				// so denial messages and the security event can cite it. Two evaluations in the
				// same millisecond share a UID.
				uid = Long.toString(System.currentTimeMillis());
				ParameterPage paramPage = tools.getParameterPage();
				if (paramPage == null) {
					paramPage = new ParameterPage();
					tools.setParameterPage(paramPage);
				}
				paramPage.putString("UID", uid);
				if (oLog.isDebugEnabled()) {
					oLog.debug(uid + ":  Evaluating ABAC access " + actionName + " for class " + aClassName);
				}
				allowAccess = aThread.getAuthorization().getABACSecurityPolicyEngine().evaluateSecurityPolicy(aClassName, actionName, null, tools, aPage);
			}
			// Always log data access event
			String objectID = null == aPage? null:aPage.getString("pzInsKey");
			logAccessControlSecurityEvent(tools, allowAccess, aClassName, actionName, objectID, uid, "Obj-Open with access control policy defined");
		} finally {
			// Popping in finally keeps the thread's stack balanced even when policy evaluation
			// throws.
			if (context != null && isNewStack) {
				context.pop();
			}
		}
		return allowAccess;
	}

	// prints contents of the access info conclusion
	private void printDetailsOfAccessInfoConclusionObject(IPRThread aThread,
			String aClassName, int aAccessCode, IAccessInfo ace) {

		// Called only when debug is enabled. The conclusion is dumped into a temporary page named
		// classPage_Logging, three of its embedded pages are logged, and the page is removed again
		// so it does not stay on the clipboard.
		ClipboardPage classPage = aThread.createPage(aClassName, "classPage_Logging");
		ace.dump(aThread, classPage);
		
		ClipboardPage embeddedPage = classPage.getPage("AccessSettings");
		oLog.debug("Access settings in the AccessInfo conclusion : "
				+ embeddedPage.getXML());

		embeddedPage = classPage.getPage("Privileges");
		oLog.debug("Privileges in the AccessInfo conclusion : "
				+ embeddedPage.getXML());

		embeddedPage = classPage.getPage("Settings");
		oLog.debug("Settings in the AccessInfo conclusion : "
				+ embeddedPage.getXML());
		oLog.debug("--------------------------------------------------------------------------------");
		aThread.removePage("classPage_Logging");
		// Logs the raw setting that the requested access code will be evaluated against.
		oLog.debug("Evaluating access "
				+ IAccessInfo.oSettingName[aAccessCode] + " for class "
				+ aClassName + ". Value =" + ace.getSetting(aAccessCode));

	}

	/**
	 * Returns IAuthSettingInfo I.e list of IRoleAuthSettingInfo.
	 */
	@Override
	public IAuthSettingInfo getAuthSetting(Object aCaller,
			IAuthorizationContext aContext, IPRThread aThread,
			String pyClassName, List aRoles, int aDepLevel) {

		// Builds one settings entry per role plus a consolidated entry. The thread's role list is
		// changed for each step and getContext is re-read right after, so each context reflects
		// only the roles then active. If aRoles is null, size() throws before authorization is
		// assigned, and the finally block skips the restore.
		IAuthorization authorization = null;
		IAuthorizationContext newContext = null;
		List origRoleList = null;
		IAuthSettingInfo authSettingInfo = new AuthSettingInfo();
		IAccessInfo ace = null;

		try {
			int length = aRoles.size();
			List currentRoles = new ArrayList();
			authorization = (IAuthorization) aThread.getAuthorization();
			origRoleList = authorization.getRoles();

			// Each iteration evaluates a list holding just one role, which is cleared afterwards.
			// Example: roles [A, B] are evaluated as [A], then [B], then the consolidated [A, B].
			for (int i = 0; i < length; i++) {
				currentRoles.add(aRoles.get(i));
				authorization.alterRoleList(4, currentRoles);
				newContext = authorization.getContext();

				RoleAuthSettingInfo roleAuthSettingInfo = createRoleAuthSettingInfo(newContext, aThread, pyClassName, currentRoles, aDepLevel, ace);

				((AuthSettingInfo) authSettingInfo).putRoleAuthSettingInfo((String) aRoles.get(i), roleAuthSettingInfo);
				currentRoles.clear();
			}
			// createRoleAuthSettingInfo does not read its currentRoles argument, so passing the
			// emptied list here does not affect the consolidated entry.
			authorization.alterRoleList(4, aRoles);
			newContext = authorization.getContext();

			RoleAuthSettingInfo roleAuthSettingInfo = createRoleAuthSettingInfo(newContext, aThread, pyClassName, currentRoles, aDepLevel, ace);
			((AuthSettingInfo) authSettingInfo).putConsolidatedRoleAuthSettingInfo(roleAuthSettingInfo);

		} finally {
			// Restoring the original role list in finally ensures an exception midway never leaves
			// the thread running with a test role set.
			if (authorization != null) {
				authorization.alterRoleList(4, origRoleList);
			}
		}

		return authSettingInfo;
	}

	/**
	 * Fetches the conclusion at the given deployment level. For each access type, the deny setting
	 * is applied first, and the RARO setting refines the result only when the deny setting left it
	 * at FULL. A History entry is added after the loop. A null conclusion produces a single ERROR
	 * result. The ace parameter is overwritten before use.
	 */
	private RoleAuthSettingInfo createRoleAuthSettingInfo(IAuthorizationContext andContext, PRThread aThread, String aClassName, List currentRoles, int aDepLevel, IAccessInfo ace) {
		TenantIdentifier tidRef = ((IPRRequestor) aThread.getRequestor()).getTenantIdentifier();
		ace = andContext.getAccess(tidRef, aClassName, aDepLevel, aThread);
		if (ace != null) {
			boolean isRADGoverningAccess = false;
			RoleAuthSettingInfo roleAuthSettingInfo = new RoleAuthSettingInfo();
			RoleAccessRightInfo roleAccessRightInfo = null;

			roleAuthSettingInfo.setAccessPrivileges(ace.getAccessPrivileges());

			// Access types 0 through 4 inclusive, giving five entries keyed by their descriptions.
			for (int accessType = 0; accessType <= 4; accessType++) {
				roleAccessRightInfo = new RoleAccessRightInfo();
				evaluateRAD(ace, roleAccessRightInfo, accessType);

				// evaluateRAD sets FULL only for a deny value of "N". Any other outcome means the
				// deny setting governs, and the RARO setting is skipped.
				isRADGoverningAccess = (IRoleAccessRightInfo.AuthorizationInfo.FULL != roleAccessRightInfo.getAuthorizationInfo());
				if (!isRADGoverningAccess) {
					evaluateRARO(ace, roleAccessRightInfo, accessType);
				}
				roleAuthSettingInfo.putRoleAccessRightInfo(IAccessInfo.oAccessTypeDescriptions[accessType], roleAccessRightInfo);
			}

			// settings of the matching History- class
			roleAccessRightInfo = new RoleAccessRightInfo();
			String historyClassName = null;

			// A class that is itself a History- class gets an ERROR History entry without any
			// lookup.
			if (aClassName.startsWith("History-")) {
				IRoleAccessRightInfo.AuthorizationInfo authorizationInfo = IRoleAccessRightInfo.AuthorizationInfo.ERROR;
				roleAuthSettingInfo.putRoleAccessRightInfo("History", RoleAccessRightInfo.createRoleAccessRightInfo(authorizationInfo, "Invalid History- class name. View History settings for Histoy-Xyz class is Not Allowed"));
			} else {
				// The matching History- class is resolved through the data layer using the
				// thread's database. A null result becomes an ERROR entry instead of an exception.
				historyClassName = PREngineProvider.getData().getHistoryClassName(aClassName, (EngineDatabase) aThread.getDatabase());
				if (null == historyClassName) {
					IRoleAccessRightInfo.AuthorizationInfo authorizationInfo = IRoleAccessRightInfo.AuthorizationInfo.ERROR;
					roleAuthSettingInfo.putRoleAccessRightInfo("History", RoleAccessRightInfo.createRoleAccessRightInfo(authorizationInfo, "No History- class definition exist for : " + aClassName));
				} else {
					ace = andContext.getAccess(tidRef, historyClassName, aDepLevel, aThread);
					if (ace != null) {
						// Only access type 3 is evaluated for the History- class, using the same
						// deny-then-RARO order as the main loop.
						evaluateRAD(ace, roleAccessRightInfo, 3);

						isRADGoverningAccess = (IRoleAccessRightInfo.AuthorizationInfo.FULL != roleAccessRightInfo.getAuthorizationInfo());
						if (!isRADGoverningAccess) {
							evaluateRARO(ace, roleAccessRightInfo, 3);
						}
						roleAuthSettingInfo.putRoleAccessRightInfo("History", roleAccessRightInfo);
					} else {
						IRoleAccessRightInfo.AuthorizationInfo authorizationInfo = IRoleAccessRightInfo.AuthorizationInfo.ERROR;
						roleAuthSettingInfo.putRoleAccessRightInfo("History", RoleAccessRightInfo.createRoleAccessRightInfo(authorizationInfo, "Failed to retrieve the access information for class:" + aClassName + ", deployment level:" + aDepLevel));
					}
				}
			}

			return roleAuthSettingInfo;
		}
		IRoleAccessRightInfo.AuthorizationInfo authorizationInfo = IRoleAccessRightInfo.AuthorizationInfo.ERROR;
		return RoleAuthSettingInfo.createRoleAuthSettingInfo(authorizationInfo, "Failed to retrieve the access information for class:" + aClassName + ", deployment level:" + aDepLevel);
	}

	/**
	 * The checks are combined with OR: the first matching role, privilege or condition returns
	 * true immediately. authorized becomes false as soon as any of the three lists is non-empty,
	 * so when all three are null or empty the result is true. Role and privilege tokens are used
	 * as-is, without trimming.
	 */
	@Override
	public boolean haveAuthorization(Object aCaller, IAuthorizationContext aContext, IPRThread aThread, String aClassName, String aRoles, String aPrivileges, String aConditions, ClipboardPage aPage) throws PRSecurityException {
		String dhRoles = "";
		String dhPrivs = "";
		boolean authorized = true;

		if (aRoles != null && !aRoles.equals("")) {
			authorized = false;
			StringTokenizer tkz = new StringTokenizer(aRoles, ",");
			while (tkz.hasMoreTokens()) {
				String thisRole = tkz.nextToken();

				if (aThread.getAuthorization().haveRole(thisRole)) {
					return true;
				}
			}
			// dhRoles and dhPrivs are only used to build the tracer message when every check
			// fails.
			dhRoles = aRoles;
		}

		if (aPrivileges != null && !aPrivileges.equals("")) {
			authorized = false;
			StringTokenizer tkz = new StringTokenizer(aPrivileges, ",");
			while (tkz.hasMoreTokens()) {
				String token = tkz.nextToken();
				// The token is split at its first dot into a class and a privilege name; a token
				// without a dot uses aClassName. Example: "MyClass.Approve" gives class "MyClass"
				// and name "Approve", while "Approve" alone gives aClassName and "Approve".
				int pos = token.indexOf(".");
				String privClass;
				String privName;

				if (pos < 0) {
					privClass = aClassName;
					privName = token;
				} else {
					privClass = token.substring(0, pos);
					privName = token.substring(pos + 1);
				}

				// Events are disabled for each individual privilege, so at most one tracer event
				// covering the whole request is raised below.
				if (havePrivilege(aCaller, aContext, aThread, privName, privClass, aPage, false, false)) {
					return true;
				}

				if (dhPrivs.length() == 0) {
					dhPrivs = privName;
				} else {
					dhPrivs += ", " + privName;
				}
			}
		}

		if (aConditions != null && !aConditions.equals("")) {
			authorized = false;

			// The conditions conclusion is fetched straight from the conclusion cache, keyed by
			// the page's pxObjClass (or @baseclass when there is no page) joined with the encoded
			// role list. The authorization context's getAccess is not used here.
			String roleHash = aContext.getEncodedRoleList();
			String combinedKey = StringUtils.concat(0, (aPage != null ? aPage.getString("pxObjClass") : "@baseclass"), " ", roleHash);

			// Get the tenant identifier from the requestor of Thread.
			TenantIdentifier tiForEval = aThread.getRequestor().getTenantIdentifier();
			IAccessInfo ace = PREngineProvider.getExec().getConclusionCache().getAccessInfo(tiForEval, combinedKey);
			if (ace.evaluateConditions(aCaller, aThread, aPage, aConditions)) {
				return true;
			}
		}

		// The message lists only the roles and privilege names that were supplied; an absent list
		// shows as empty parentheses.
		if (!authorized && gEnableTracer) {
			TracerSession tracer = PREngineProvider.getMon().getTracerSessionRack().getSessionWithWatch(aThread.getRequestor());
			if (tracer != null) {
				String accessDesc = "Authorization failed because the current user doesn't have any of the applicable roles (" + dhRoles + ") or any of appropriate privileges (" + dhPrivs
						+ ").";
				tracer.traceAccessDenied(((AuthorizationUtils) PREngineProvider.getSession().static_AuthorizationUtils()).resolveExecutableObject(aCaller), getAccessDumpForClass(aThread, aClassName),
						aClassName, accessDesc);
			}
		}

		return authorized;
	}

	@Override
	public boolean havePrivilege(Object aCaller, IAuthorizationContext aContext, IPRThread aThread, String aPrivilegeName, String aClassName, ClipboardPage aPage,
			boolean aCheckForAccessManagerPrivilege) throws PRSecurityException {
		// The public entry trims both names, keeping null as null, and turns on tracer events for
		// a denied privilege.
		return havePrivilege(aCaller, aContext, aThread, aPrivilegeName == null ? null : aPrivilegeName.trim(), aClassName == null ? null : aClassName.trim(), aPage, true, aCheckForAccessManagerPrivilege);
	}

	@Override
	public String getSettingType(TenantIdentifier aForTenant, IAuthorizationContext aContext, String aClassName, String aSettingName, PRThread aThread) {

		// A null or empty class name, or an empty setting name, yields null without fetching a
		// conclusion.
		if (aClassName == null || aClassName.equals("")) {
			return null;
		}

		if (aSettingName != null && !aSettingName.equals("")) {
			IAccessInfo ace = aContext.getAccess(aForTenant, aClassName, aThread);
			return ace.getSettingType(aSettingName);
		}

		return null;
	}

	/**
	 * Same guards as getSettingType, but returns the raw setting object that the typed getters
	 * below cast.
	 */
	private Object getSetting(TenantIdentifier aForTenant, IAuthorizationContext aContext, String aClassName, String aSettingName, PRThread aThread) {

		if (aClassName == null || aClassName.equals("")) {
			return null;
		}

		if (aSettingName != null && !aSettingName.equals("")) {
			IAccessInfo ace = aContext.getAccess(aForTenant, aClassName, aThread);
			return ace.getSetting(aSettingName);
		}

		return null;
	}

	@Override
	public String getSettingAsString(TenantIdentifier aForTenant, IAuthorizationContext aContext, String aClassName, String aSettingName, PRThread aThread) {

		Object obj = getSetting(aForTenant, aContext, aClassName, aSettingName, aThread);

		if (obj == null) {
			return null;
		}

		return obj.toString();
	}

	/**
	 * Only settings whose type is "integer", compared case-insensitively, are read. A null type,
	 * including the blank-name cases, throws. The value is cast to Integer and converted through
	 * its text form.
	 */
	@Override
	public int getSettingAsInt(TenantIdentifier aForTenant, IAuthorizationContext aContext, String aClassName, String aSettingName, PRThread aThread) throws PRSecurityException {
		String type = getSettingType(aForTenant, aContext, aClassName, aSettingName, aThread);

		if (type != null && type.equalsIgnoreCase("integer")) {
			int i = 0;
			try {
				i = Integer.parseInt(((Integer) getSetting(aForTenant, aContext, aClassName, aSettingName, aThread)).toString());
				return i;
			} catch (NumberFormatException nfEx) {
				oLog.error("Unable to parse number", nfEx);
				throw new PRSecurityException("Unable to parse number", nfEx);
			}
		}

		throw new PRSecurityException("getSettingAsInt(String, String) may only only be invoked on integer-type settings.");
	}

	@Override
	public double getSettingAsDouble(TenantIdentifier aForTenant, IAuthorizationContext aContext, String aClassName, String aSettingName, PRThread aThread) throws PRSecurityException {
		String type = getSettingType(aForTenant, aContext, aClassName, aSettingName, aThread);

		// Mirrors getSettingAsInt for "decimal" settings: the value is cast to Double and
		// converted through its text form.
		if (type != null && type.equalsIgnoreCase("decimal")) {
			double d = 0.0;
			try {
				d = Double.parseDouble(((Double) getSetting(aForTenant, aContext, aClassName, aSettingName, aThread)).toString());
				return d;
			} catch (NumberFormatException nfEx) {
				oLog.error("Unable to parse number", nfEx);
				throw new PRSecurityException("Unable to parse number", nfEx);
			}
		}

		throw new PRSecurityException("getSettingAsDouble(String, String) may only be called on decimal-type settings.");
	}

	/**
	 * PRSecurityException is thrown here without a throws clause, so it is an unchecked exception,
	 * and callers of the other getters are not forced to catch it either.
	 */
	@Override
	public Date getSettingAsDate(TenantIdentifier aForTenant, IAuthorizationContext aContext, String aClassName, String aSettingName, PRThread aThread) {
		String type = getSettingType(aForTenant, aContext, aClassName, aSettingName, aThread);

		// Only "datetime" settings are returned, cast directly to Date.
		if (type != null && type.equalsIgnoreCase("datetime")) {
			return (Date) getSetting(aForTenant, aContext, aClassName, aSettingName, aThread);
		}

		throw new PRSecurityException("getSettingAsDate(String, String) may only be called on datetime-type settings.");
	}

	/*
	 * 1) gets the executable object 2) pushes a new stack frame with the passed
	 * clipboard page (or the step page) 3) calls haveAccess with the passed class
	 * name, page and access code 4) unwinds the stack
	 */
	@Override
	public boolean haveAccessWithFrame(Object aCaller, IAuthorizationContext aContext, IPRThread aThread, String aClassName, int aAccessCode, ClipboardPage aPage) throws PRSecurityException {
		// Rules evaluated during haveAccess see the pushed frame and its page as the current
		// context. The frame is unwound in finally even if haveAccess throws.
		boolean result = false;
		IExecutable exec = ((AuthorizationUtils) PREngineProvider.getSession().static_AuthorizationUtils()).resolveExecutableObject(aCaller);
		if (exec != null) {
			ClipboardPage thePage = aPage;
			// A null page falls back to the executable's step page, which may itself be null; the
			// frame is then pushed with "none" as its name.
			if (thePage == null) {
				thePage = exec.getStepPage();
				if (oLog.isDebugEnabled()) {
					oLog.debug("Input page passed to check for access is null. Hence using the stepPage for processing further");
				}
			}
			if (oLog.isDebugEnabled()) {
				oLog.debug("Information pushed to stackframe are ClassName :" + aClassName + " pageName :" + (thePage == null ? "none" : thePage.getName()) + " thePage XML : "
						+ (thePage == null ? "none" : thePage.getXML()));
			}
			PRStackFrame thisFrame = exec.pushStackFrame(null, thePage, true, false, PRStackFrame.Type.HAVE_ACCESS_WITH_FRAME, 
					(thePage == null ? "none" : thePage.getName()), aClassName);
			try {
				result = haveAccess(aCaller, aContext, aThread, aClassName, aAccessCode, thePage);
			} finally {
				exec.unwind(thisFrame, false);
			}
		} else {
			// With no executable to push a frame on, haveAccess runs directly. A PRThreadImpl
			// caller then has its context reset with updateContext(null).
			result = haveAccess(aCaller, aContext, aThread, aClassName, aAccessCode, aPage);
			if(PRThreadImpl.class.isInstance(aCaller) ) {
				((PRThreadImpl)aCaller).updateContext(null);
			}
		}
		return result;
	}
	/*
	 * 1) add stackframe 2) evaluates access on the classname 3) for inherited
	 * access, evaluates the defined-on class as well 4) unwind stack frame
	 * 5) evaluates access control policies for open, modify and delete
	 */
	@Override
	public boolean haveAccessWithFrame(Object aCaller, IAuthorizationContext aContext, IPRThread aThread, String aClassName, String aDefinedOnClass, int aAccessCode) {
		// This variant pushes a frame with the step page only and passes no page to evaluate. For
		// inherited access it checks aDefinedOnClass instead of pyClassName. Unlike haveAccess, it
		// does not check for a trusted context, and it does not send the role-based result to the
		// security event logger.
		IExecutable exec = ((AuthorizationUtils) PREngineProvider.getSession().static_AuthorizationUtils()).resolveExecutableObject(aCaller);
		PRStackFrame thisFrame = null;
		ClipboardPage thePage =null;

		if (exec != null) {
			thePage = exec.getStepPage();
			// The frame is pushed before validation, so the finally block below unwinds it even
			// when validation throws.
			thisFrame = exec.pushStackFrame(null, thePage, true, false, PRStackFrame.Type.HAVE_ACCESS_WITH_FRAME, "none");
		}

		boolean allowAccess = false; // for caching the allowed result
		try {
			IAccessInfo ace = null; // for caching the conclusion for the
			// class
			// under testing

			// validating the access code which user sent
			if ((aAccessCode < 0) || (aAccessCode > 8)) {
				if (oLog.isDebugEnabled()) {
					oLog.debug("Access Code " + aAccessCode + " is out of range");
				}
				throw new PRSecurityException("Access Code " + aAccessCode + " is out of range");
			}

			if (aClassName == null) {
				oLog.debug("Class Name is not specified");
				throw new PRSecurityException("Class Name is not specified");
			} else if (aClassName.trim().equals("")) {

				oLog.debug("Class Name is not specified");
				throw new PRSecurityException("Class Name is not specified");
			}

			// Get the tenant identifier from the requestor of Thread.
			TenantIdentifier tiForEval = aThread.getRequestor().getTenantIdentifier();
			try {
				ace = aContext.getAccess(tiForEval, aClassName, aThread);
			} catch (PRSecurityException ex) {
				oLog.error("------Returning false as exception occured while building access info conclusion--------------", ex);
				// Returning here still runs the finally block, so the frame is unwound before
				// false is returned.
				return false;
			}
			if (oLog.isDebugEnabled()) {
				oLog.debug("Evaluating access " + IAccessInfo.oSettingName[aAccessCode] + " for class " + aClassName);
			}
			allowAccess = ace.evaluate(aCaller, null, aThread, aAccessCode);

			if (allowAccess) {
				// The inherited check uses the same mapping as hasRBACAccess: 0 to 5, 1 to 6 and 2
				// to 7. A null aDefinedOnClass throws instead of denying.
				if (aAccessCode < 3 && ace.usesInheritance()) {
					IAccessInfo anotherAce = null;
					if (aDefinedOnClass == null) {
						oLog.debug("pyClassName property is not specified");
						throw new PRSecurityException("pyClassName property is not specified");
					}
					String className = aDefinedOnClass;
					anotherAce = aContext.getAccess(tiForEval, className, aThread);

					int anotherAccessCode = 5;
					if (aAccessCode == 1) {
						anotherAccessCode = 6;
					}
					if (aAccessCode == 2) {
						anotherAccessCode = 7;
					}

					if (oLog.isDebugEnabled()) {
						oLog.debug("Evaluating access " + IAccessInfo.oSettingName[anotherAccessCode] + " for class " + aDefinedOnClass);
					}
					allowAccess = anotherAce.evaluate(aCaller, null, aThread, anotherAccessCode);
				}
			}

			if (allowAccess) {
				if (oLog.isDebugEnabled()) {
					oLog.debug("Access is granted");
				}
			} else {
				if (oLog.isDebugEnabled()) {
					oLog.debug("Access is denied");
				}
				if (gEnableTracer) {
					TracerSession tracer = PREngineProvider.getMon().getTracerSessionRack().getSessionWithWatch(aThread.getRequestor());
					if (tracer != null) {
						String accessDesc = "Current user is not authorized for '" + IAccessInfo.oAccessTypeDescriptions[aAccessCode] + "' access for Rule-Obj-Class " + aClassName + ".";
						tracer.traceAccessDenied(((AuthorizationUtils) PREngineProvider.getSession().static_AuthorizationUtils()).resolveExecutableObject(aCaller),
								getAccessDumpForClass(aThread, aClassName), aClassName, accessDesc);
					}
				}
			}
		} finally {
			// thisFrame is null only when exec is null, so the guard never unwinds a frame that
			// was not pushed.
			if (exec != null) { // If exec is null, we assumed that Executable object was not used.
				exec.unwind(thisFrame, false);
			}
		}
		// The policy check runs after the frame is unwound, so it evaluates against the step page
		// captured earlier rather than inside the pushed frame.
		if (allowAccess && (aAccessCode == 0 || aAccessCode == 1 || aAccessCode == 2)) {
			String actionName = null;
			actionName = getABACAction(aAccessCode);
			allowAccess = hasABACAccess(aCaller, aClassName, actionName, aThread, thePage);
			if (!allowAccess) {
				if (thePage != null) {
					thePage.addMessage("  ( Access Control Policy denied access for class " + aClassName + " and action " + IAccessInfo.oAccessTypeDescriptions[aAccessCode] + ". UID is "
							+ aThread.getPublicAPI().getParameterPage().getString("UID") + " )");
				}
			}
		}

		return allowAccess;
	}

	private boolean havePrivilege(Object aCaller, IAuthorizationContext aContext, IPRThread aThread, String aPrivilegeName, String aClassName, ClipboardPage aPage, boolean generateEvents,
			boolean aCheckForAccessManagerPrivilege) throws PRSecurityException {
		IAccessInfo ace = null; // for caching the conclusion for the class under testing

		if (aPrivilegeName == null || aPrivilegeName.trim().equals("")) {
			oLog.error("Privilege Name is not specified");
			throw new PRSecurityException("Privilege Name is not specified");
		}

		String className = "";
		if (aClassName == null || aClassName.trim().equals("")) {
			if (aPage != null) {
				className = aPage.getString("pxObjClass");
			}

			if (className == null || className.trim().equals("")) {
				className = "@baseclass";
			}
		} else {
			className = aClassName;
		}

		// Get the tenant identifier from the requestor of Thread.
		TenantIdentifier tiForEval = aThread.getRequestor().getTenantIdentifier();
		try {
			ace = aContext.getAccess(tiForEval, className, aThread);
		} catch (PRSecurityException ex) {
			oLog.error("------Returning false as exception occured while building access info conclusion--------------", ex);
			return false;
		}

		// The step page fallback is applied only after the conclusion lookup succeeds, so it
		// affects evaluation but not which class is used.
		if (aPage == null) {
			if (aCaller != null) {
				aPage = resolveStepPage(aCaller);
			}
			if (aPage != null && oLog.isDebugEnabled()) {
				oLog.debug("Input page passed to check for privilege is null. Hence using the stepPage for processing further with page. Step Page Class: " + aPage.getClassName());
			}
		}

		if (oLog.isDebugEnabled()) {
			oLog.debug("Evaluating privilege: " + aPrivilegeName + " for class: " + className);
		}

		// aCheckForAccessManagerPrivilege is passed straight through to the conclusion; this class
		// does not interpret it.
		if (ace.evaluate(aCaller, aPage, aThread, aPrivilegeName, aCheckForAccessManagerPrivilege)) {
			if (oLog.isDebugEnabled()) {
				oLog.debug("Have privilege");
			}
			return true;
		}

		if (oLog.isDebugEnabled()) {
			oLog.debug("Don't have privilege");
		}

		// generateEvents is true for the public havePrivilege and false when haveAuthorization
		// calls in, which raises its own single event instead.
		if (generateEvents && gEnableTracer) {
			TracerSession tracer = PREngineProvider.getMon().getTracerSessionRack().getSessionWithWatch(aThread.getRequestor());
			if (tracer != null) {
				String accessDesc = "Current user is not authorized for privilege '" + aPrivilegeName + "' for Rule-Obj-Class " + className + ".";
				tracer.traceAccessDenied(((AuthorizationUtils) PREngineProvider.getSession().static_AuthorizationUtils()).resolveExecutableObject(aCaller),
						getAccessDumpForClass(aThread, aClassName), className, accessDesc);
			}
		}

		return false;
	}

	/**
	 * An Executable input is used directly. A PRThreadImpl uses its current context, or a newly
	 * created executable that is popped in finally. Any other input yields null. The step page is
	 * preferred over the primary page.
	 */
	private ClipboardPage resolveStepPage(Object aInput) {
		IExecutable ex = null;
		ClipboardPage aPage = null;
		boolean isExecutableCreated = false;
		try {
			if (Executable.class.isInstance(aInput)) {
				ex = (IExecutable) aInput;
			} else if (PRThreadImpl.class.isInstance(aInput)) {
				IPRThread aThread = (IPRThread) aInput;
				ex = aThread.retrieveContext();
				if (ex == null) {
					ex = Executable.getInstance(aThread);
					isExecutableCreated = true;
				}
			}
			if (ex != null) {
				aPage = (ex.getStepPage() != null ? ex.getStepPage() : ex.getPrimaryPage());
			}
		} finally {
			if (ex != null && isExecutableCreated) {
				ex.pop();
				if (oLog.isDebugEnabled()) {
					oLog.debug("Newly created instance of Executable object is popped");
				}
			}
		}
		return aPage;
	}

	/**
	 * Scans the authorization cache snapshot and reads only properties of mode 'S' as pages. It
	 * returns the first page whose className equals aClassName, or null if none matches or
	 * aClassName is null. When several pages match, the key iteration order decides which one is
	 * returned.
	 */
	protected ClipboardPage getAccessDumpForClass(IPRThread aThread, String aClassName) {
		if (aClassName == null) {
			return null;
		}
		ClipboardPage dump = ((Authorization) aThread.getAuthorization()).getCacheSnapshot();
		Iterator itr = dump.keySet().iterator();
		while (itr.hasNext()) {
			String propKey = (String) itr.next();
			ClipboardProperty prop = dump.getProperty(propKey);
			if (prop.getMode() == 'S') {
				ClipboardPage page = prop.getPageValue();
				String pgClassName = page.getString("className", true);
				if (aClassName.equals(pgClassName)) {
					return page;
				}
			}
		}
		return null;
	}

	/**
	 * Returns IExecuteRightInfo
	 */
	@Override
	public IExecuteRightInfo getExecuteRightInfo(Object aCaller,
			IAuthorizationContext aContext, IPRThread aThread,
			String aClassName, String aObjClassName,
			ClipboardProperty aPrivilegeListProp, int aDepLevel, List aRoles, boolean aCheckForAccessManagerPrivilege) {

		IAuthorization authorization = null;
		IAuthorizationContext newContext = null;
		List origRoleList = null;

		IExecuteRightInfo executeRightInfo = new ExecuteRightInfo();
		IAccessInfo ace = null;

		try {
			int length = aRoles.size();
			List currentRoles = new ArrayList(1);
			authorization = (IAuthorization) aThread.getAuthorization();
			origRoleList = authorization.getRoles();

			for (int i = 0; i < length; i++) {
				currentRoles.add(aRoles.get(i));

				authorization.alterRoleList(4,
						currentRoles);
				newContext = authorization.getContext();

				RoleAccessRightInfo roleExecuteRightInfo = createRoleExecuteRightInfo(
						aThread, newContext, aClassName, aObjClassName, aPrivilegeListProp,
						aDepLevel, currentRoles, ace, aCheckForAccessManagerPrivilege);

				((ExecuteRightInfo) executeRightInfo)
						.putRoleExecuteRightInfo((String) currentRoles.get(0),
								roleExecuteRightInfo);
				currentRoles.clear();
			}

			authorization.alterRoleList(4, aRoles);
			newContext = authorization.getContext();

			RoleAccessRightInfo roleExecuteRightInfo = createRoleExecuteRightInfo(
					aThread, newContext, aClassName, aObjClassName,
					aPrivilegeListProp, aDepLevel, aRoles, ace, aCheckForAccessManagerPrivilege);

			((ExecuteRightInfo) executeRightInfo)
					.putConsolidatedRoleExecuteRightInfo(roleExecuteRightInfo);

		} finally {
			// The restore runs in finally so the thread's roles are reset even if building a
			// result throws.
			if (authorization != null) {
				authorization.alterRoleList(4,
						origRoleList);
			}
		}

		return executeRightInfo;
	}

	/**
	 * For Rule-Obj-Activity objects, the execute type (4) deny and RARO settings are applied
	 * first. Privileges are then evaluated only if the deny setting left the result at FULL. Other
	 * object classes go straight to privilege evaluation. A null conclusion yields an ERROR
	 * result.
	 */
	private RoleAccessRightInfo createRoleExecuteRightInfo(
			IPRThread aThread,
			IAuthorizationContext aContext,
			String aClassName,
			String aObjClassName,
			ClipboardProperty aPrivilegeListProp,
			int aDepLevel,
			List currentRoles,
			IAccessInfo ace, boolean aCheckForAccessManagerPrivilege) {

		TenantIdentifier tidRef = aThread.getRequestor().getTenantIdentifier();

		ace = aContext.getAccess(tidRef, aClassName, aDepLevel,
				aThread);
		if (ace != null) {
			RoleAccessRightInfo roleExecuteRightInfo = new RoleAccessRightInfo();
			boolean isRADGoverningAccess = false;
			if ("Rule-Obj-Activity".equalsIgnoreCase(aObjClassName)) {
				evaluateRAD(ace, roleExecuteRightInfo, 4);
				isRADGoverningAccess = (IRoleAccessRightInfo.AuthorizationInfo.FULL != roleExecuteRightInfo.getAuthorizationInfo());
				if (!isRADGoverningAccess) {
					evaluateRARO(ace, roleExecuteRightInfo, 4);
				}
			}
			if (!isRADGoverningAccess) {
				evaluatePrivilegeAccess(aThread, aContext, ace,
						aPrivilegeListProp, aClassName, aDepLevel,
						roleExecuteRightInfo, aCheckForAccessManagerPrivilege);
			}
			return roleExecuteRightInfo;
		}
		IRoleAccessRightInfo.AuthorizationInfo authorizationInfo = IRoleAccessRightInfo.AuthorizationInfo.ERROR;
		return RoleAccessRightInfo.createRoleAccessRightInfo(
				authorizationInfo,
				("Error in retrieving the access information for class:"
						+ aClassName + ", deployment level:" + aDepLevel));
	}

	/**
	 * Privileges are read from a 1-based clipboard list. "Y" makes the result FULL and records the
	 * privilege as held. "N" changes nothing. Any other value makes the result CONDITIONAL and
	 * records the comma-split whens. A null conclusion gives ERROR. Once FULL is reached it is
	 * never lowered, so one granted privilege wins. Example: P1 "N" then P2 "Y" gives FULL.
	 */
	private void evaluatePrivilegeAccess(IPRThread aThread,
			IAuthorizationContext aContext, IAccessInfo ace,
			ClipboardProperty aPrivilegeListProp, String aClassName,
			int aDepLevel, RoleAccessRightInfo roleExecuteRightInfo, boolean aCheckForAccessManagerPrivilege) {
		TenantIdentifier tidRef = aThread.getRequestor().getTenantIdentifier();

		String privilegeName = null;
		String privilegeClass = null;

		IRoleAccessRightInfo.AuthorizationInfo authorizationInfo = IRoleAccessRightInfo.AuthorizationInfo.NONE;
		boolean hasAtleastOnePrivilege = false;
		if (aPrivilegeListProp != null) {
			int noOfPrivileges = aPrivilegeListProp.size();

			for (int idx = 1; idx <= noOfPrivileges; idx++) {
				ClipboardPage privilegePage = aPrivilegeListProp.getPageValue(idx);
				privilegeName = privilegePage.getString("pyPrivilegeName");
				if (privilegeName != null) {
					privilegeName = privilegeName.trim();
				}
				privilegeClass = privilegePage.getString("pyPrivilegeClass");
				if (privilegeClass != null) {
					privilegeClass = privilegeClass.trim();
				}
				
				if ((privilegeName != null) && !("".equals(privilegeName.trim()))) {
					if ((privilegeClass == null) || "".equals(privilegeClass)) {
						privilegeClass = aClassName;
					}
					if (oLog.isDebugEnabled()) {
						oLog.debug("privilege name : " + privilegeName);
						oLog.debug("privilege class : " + privilegeClass);
					}
	
					if (privilegeName != null && !"".equals(privilegeName.trim())) {
						hasAtleastOnePrivilege = true;
						// Each privilege is looked up on its own class at the same deployment
						// level, replacing the conclusion passed in.
						ace = aContext.getAccess(tidRef, privilegeClass, aDepLevel,aThread);
						if (ace != null) {
							String privSetting = ace.getPrivilegeSetting(privilegeName, aCheckForAccessManagerPrivilege);
							if ("Y".equals(privSetting)) {
								authorizationInfo = IRoleAccessRightInfo.AuthorizationInfo.FULL;
								roleExecuteRightInfo.addPrivilegesHeld(privilegeClass + ":" + privilegeName);
							} else if ("N".equals(privSetting)) {
								// Do nothing. Will use 'deny-wins' logic
							} else {
								if (oLog.isDebugEnabled()) {
									oLog.debug("R-A-When for  Roles" + aContext.getRoles() + " privilegeName : " + privilegeName + ", privilegeClass: " + privilegeClass + " " + privSetting);
								}
								// conditional access rights
								if (authorizationInfo != IRoleAccessRightInfo.AuthorizationInfo.FULL) {
									authorizationInfo = IRoleAccessRightInfo.AuthorizationInfo.CONDITIONAL;
								}
								roleExecuteRightInfo.addConditionalReason(IRoleAccessRightInfo.ConditionalReason.PRIVILEGE_SETTING);
	
								// Example: a setting of "W1,W2" adds the whens W1 and W2 and keeps
								// the privilege listed as held under the condition.
								String[] privSettingWhens = privSetting.split(",");
								for (String privSettingWhen : privSettingWhens) {
									roleExecuteRightInfo.addRaroPrivilegeWhens(privSettingWhen);
								}
								roleExecuteRightInfo.addPrivilegesHeld(privilegeClass + ":" + privilegeName);
							}
							
						} else {
							// continue but consider this privilege is NOT granted
							if (oLog.isDebugEnabled()) {
								oLog.debug("AccessInfo is empty for: privilegeClass=" + privilegeClass + " deployment level:" + aDepLevel + " Roles= " + aContext.getRoles());
							}
	
							if (authorizationInfo != IRoleAccessRightInfo.AuthorizationInfo.FULL) {
								authorizationInfo = IRoleAccessRightInfo.AuthorizationInfo.ERROR;
							}
							roleExecuteRightInfo.addUnknownOrErrorInfo("Privilege name is empty for: privilegeClass=" + privilegeClass + "Roles= " + aContext.getRoles());
						}
					} else {
						if (oLog.isDebugEnabled()) {
							oLog.debug("Privilege name is empty for: privilegeClass=" + privilegeClass + "Roles= " + aContext.getRoles());
						}
						if (authorizationInfo != IRoleAccessRightInfo.AuthorizationInfo.FULL) {
							authorizationInfo = IRoleAccessRightInfo.AuthorizationInfo.UNKNOWN;
						}
						roleExecuteRightInfo.addUnknownOrErrorInfo("Privilege name is empty for: privilegeClass=" + privilegeClass + "Roles= " + aContext.getRoles());
					}
				}
			}
			// A list with no named privileges counts the same as no list: nothing restricts
			// execution, so the result is FULL.
			if (!hasAtleastOnePrivilege) {
					authorizationInfo = IRoleAccessRightInfo.AuthorizationInfo.FULL;
			}

		} else {
			authorizationInfo = IRoleAccessRightInfo.AuthorizationInfo.FULL;
		}

		// If prev authorizationInfo is FULL then the privilege result decides.
		// If prev authorizationInfo is CONDITIONAL it becomes NONE when no privilege is held.
		if (roleExecuteRightInfo.getAuthorizationInfo() == IRoleAccessRightInfo.AuthorizationInfo.FULL) {
			roleExecuteRightInfo.setAuthorizationInfo(authorizationInfo);
		} else if (roleExecuteRightInfo.getAuthorizationInfo() == IRoleAccessRightInfo.AuthorizationInfo.CONDITIONAL && authorizationInfo == IRoleAccessRightInfo.AuthorizationInfo.NONE) {
			roleExecuteRightInfo.setAuthorizationInfo(IRoleAccessRightInfo.AuthorizationInfo.NONE);
		}

		// The NO_PRIVILEGE reason follows the privilege result alone, so it is recorded even when
		// the merge above kept an earlier state.
		if (authorizationInfo == IRoleAccessRightInfo.AuthorizationInfo.NONE) {
			roleExecuteRightInfo.addUnAuthorizationReason(IRoleAccessRightInfo.UnAuthorizationReason.NO_PRIVILEGE);
		}
	}

	/**
	 * "Y" leaves the current result unchanged. "N" sets NONE with the RARO reason. Any other value
	 * sets CONDITIONAL only when the current result is null or FULL, and replaces the RARO whens.
	 * Example: "W1,W2" sets the whens to [W1, W2].
	 */
	private void evaluateRARO(IAccessInfo ace, RoleAccessRightInfo roleExecuteRightInfo, int accessType) {
		String accessExecuteSetting = ace.getSetting(accessType);
		IRoleAccessRightInfo.AuthorizationInfo existingAuthInfo;

		existingAuthInfo = roleExecuteRightInfo.getAuthorizationInfo();
		if (!"Y".equals(accessExecuteSetting)) {
			if ("N".equals(accessExecuteSetting)) {
				roleExecuteRightInfo.setAuthorizationInfo(IRoleAccessRightInfo.AuthorizationInfo.NONE);
				roleExecuteRightInfo.addUnAuthorizationReason(IRoleAccessRightInfo.UnAuthorizationReason.RARO_SETTING);
			} else { // it can be anything except y and n.
				if (existingAuthInfo == null || existingAuthInfo == IRoleAccessRightInfo.AuthorizationInfo.FULL) {
					roleExecuteRightInfo.setAuthorizationInfo(IRoleAccessRightInfo.AuthorizationInfo.CONDITIONAL);
				}
				roleExecuteRightInfo.addConditionalReason(IRoleAccessRightInfo.ConditionalReason.RARO_SETTING);

				String[] executeSettingWhens = accessExecuteSetting.split(",");

				List<String> executeSettingWhensList = new ArrayList<String>();

				for (String executeSettingWhen : executeSettingWhens) {
					executeSettingWhensList.add(executeSettingWhen);
				}
				roleExecuteRightInfo.setRaroSettingWhens(executeSettingWhensList);
			}
		}
	}

	/*
	 * Applies the access deny setting: "Y" denies, "L:" followed by when names
	 * makes access conditional, "N" grants full access.
	 */
	private RoleAccessRightInfo evaluateRAD(IAccessInfo ace, RoleAccessRightInfo roleExecuteRightInfo, int accessType) {
		// The three checks are independent ifs. A value matching none of them, such as "" or "X",
		// leaves the result exactly as it was. Example: "L:W1,W2" drops the two-character prefix
		// and adds deny whens W1 and W2.
		String denialValue = ace.getDenySetting(accessType);
		if (denialValue.equals("Y")) {
			roleExecuteRightInfo.setAuthorizationInfo(IRoleAccessRightInfo.AuthorizationInfo.NONE);
			roleExecuteRightInfo.addUnAuthorizationReason(IRoleAccessRightInfo.UnAuthorizationReason.RAD_SETTING);
		}
		if (denialValue.startsWith("L:")) {
			roleExecuteRightInfo.setAuthorizationInfo(IRoleAccessRightInfo.AuthorizationInfo.CONDITIONAL);
			roleExecuteRightInfo.addConditionalReason(IRoleAccessRightInfo.ConditionalReason.RAD_SETTING);
			String[] whens = denialValue.substring(2).split(",");
			for (String when : whens) {
				roleExecuteRightInfo.addRuleAccessDenyWhen(when);
			}
		}
		if (denialValue.equals("N")) {
			roleExecuteRightInfo.setAuthorizationInfo(IRoleAccessRightInfo.AuthorizationInfo.FULL);
		}

		return roleExecuteRightInfo;
	}

	/**
	 * Returns IExecuteRightInfo
	 */
	@Override
	public IExecuteRightInfo getPrivilegeAccessInfo(
			IAuthorizationContext aContext, IPRThread aThread,
			String aPrivilegeName, String aPrivilegeClass, List aRoles,
			int aDepLevel) {

		// Reports a single privilege per role and consolidated, using the same role-swap pattern.
		// createPrivilegeInfo does not read its currentRoles argument, so the emptied list passed
		// for the consolidated result does not matter.
		IAuthorization authorization = null;
		IAuthorizationContext newContext = null;
		List origRoleList = null;

		IExecuteRightInfo executeRightInfo = new ExecuteRightInfo();

		try {
			int length = aRoles.size();
			List currentRoles = new ArrayList(1);
			authorization = (IAuthorization) aThread.getAuthorization();
			origRoleList = authorization.getRoles();

			for (int i = 0; i < length; i++) {
				currentRoles.add(aRoles.get(i));

				authorization.alterRoleList(4,
						currentRoles);
				newContext = authorization.getContext();

				RoleAccessRightInfo roleExecuteRightInfo = createPrivilegeInfo(
						aThread, newContext, aPrivilegeName,
						aPrivilegeClass, currentRoles, aDepLevel);

				((ExecuteRightInfo) executeRightInfo)
						.putRoleExecuteRightInfo((String) currentRoles.get(0),
								roleExecuteRightInfo);
				currentRoles.clear();
			}

			authorization.alterRoleList(4, aRoles);
			newContext = authorization.getContext();

			RoleAccessRightInfo roleExecuteRightInfo = createPrivilegeInfo(
					aThread, newContext, aPrivilegeName,
					aPrivilegeClass, currentRoles,
					aDepLevel);

			((ExecuteRightInfo) executeRightInfo)
					.putConsolidatedRoleExecuteRightInfo(roleExecuteRightInfo);

		} finally {
			if (authorization != null) {
				authorization.alterRoleList(4,
						origRoleList);
			}
		}

		return executeRightInfo;
	}

	/**
	 * Evaluates one privilege on one class with the access-manager check off. "Y" gives FULL, "N"
	 * gives NONE with the NO_PRIVILEGE reason, and any other value gives CONDITIONAL with its
	 * comma-split whens. A null conclusion gives ERROR.
	 */
	private RoleAccessRightInfo createPrivilegeInfo(IPRThread aThread,
			IAuthorizationContext aContext, String aPrivilegeName,
			String aPrivilegeClass, List currentRoles, int aDepLevel) {

		TenantIdentifier tidRef = aThread.getRequestor().getTenantIdentifier();

		IAccessInfo ace = aContext.getAccess(tidRef, aPrivilegeClass,
				aDepLevel, aThread);
		IRoleAccessRightInfo.AuthorizationInfo authorizationInfo = IRoleAccessRightInfo.AuthorizationInfo.NONE;
		if (ace != null) {
			RoleAccessRightInfo roleExecuteRightInfo = new RoleAccessRightInfo();

			String privSetting = ace.getPrivilegeSetting(aPrivilegeName, false);
			if ("Y".equals(privSetting)) {
				authorizationInfo = IRoleAccessRightInfo.AuthorizationInfo.FULL;
				roleExecuteRightInfo.addPrivilegesHeld(aPrivilegeClass + ":" + aPrivilegeName);
			} else if ("N".equals(privSetting)) {
				// privilege not granted
				roleExecuteRightInfo.addUnAuthorizationReason(IRoleAccessRightInfo.UnAuthorizationReason.NO_PRIVILEGE);
			} else {
				if (oLog.isDebugEnabled()) {
					oLog.debug("R-A-When for  Roles" + aContext.getRoles() + " privilegeName : " + aPrivilegeName + ", privilegeClass: " + aPrivilegeClass + " " + privSetting);
				}
				// conditional access rights
				authorizationInfo = IRoleAccessRightInfo.AuthorizationInfo.CONDITIONAL;
				roleExecuteRightInfo.addConditionalReason(IRoleAccessRightInfo.ConditionalReason.PRIVILEGE_SETTING);

				String[] privSettingWhens = privSetting.split(",");
				for (String privSettingWhen : privSettingWhens) {
					roleExecuteRightInfo.addRaroPrivilegeWhens(privSettingWhen);
				}

				roleExecuteRightInfo.addPrivilegesHeld(aPrivilegeClass + ":" + aPrivilegeName);
			}
			// The result is always set explicitly here, so "N" ends as NONE through the initial
			// value.
			roleExecuteRightInfo.setAuthorizationInfo(authorizationInfo);
			return roleExecuteRightInfo;
		}

		authorizationInfo = IRoleAccessRightInfo.AuthorizationInfo.ERROR;
		return RoleAccessRightInfo.createRoleAccessRightInfo(
				authorizationInfo,
				("Error in retrieving the access information for class:" + aPrivilegeClass));
	}

	private void logAccessControlSecurityEvent(Executable tools, boolean allowAccess, String className, String actionName, String objectID, String uid, String eventType) {
		// Nothing is built unless the logger accepts this executable, event type and outcome.
		// Blank object IDs and UIDs are left out of the message map.
		if (secEvtLogger.isEventLoggable(tools, eventType, allowAccess)) {
			Map<String, String> customMessages = new HashMap<>();
			customMessages.put("actionName", actionName);
			customMessages.put("className", className);
			if(!StringUtils.isBlank(objectID)) {
				customMessages.put("workObjectID", objectID);
			}
			if(!StringUtils.isBlank(uid)) {
				customMessages.put("uid", uid);
			}
			String outcome = allowAccess ? "Success" : "Failure";
			// The policy name and condition are moved from the parameter page into this event and
			// then removed, so a later event on the same parameter page does not repeat them
			// unless a new policy sets them again.
			if (null != tools.getParameterPage() && null != tools.getParameterPage().get("accessControlPolicy")) {
				customMessages.put("accessControlPolicy", tools.getParameterPage().getString("accessControlPolicy"));
				customMessages.put("accessControlPolicyCondition", tools.getParameterPage().getString("accessControlPolicyCondition"));
				tools.getParameterPage().remove("accessControlPolicy");
				tools.getParameterPage().remove("accessControlPolicyCondition");
			}
			secEvtLogger.logDataAccessEvent(tools, eventType, outcome, null, customMessages);
		}
	}

	/**
	 * The boxed parameter is unboxed for each comparison. Codes 0 through 7 map to their names,
	 * while code 8 and anything else fall back to the default "ACCESS_OPEN". Example: code 8,
	 * which hasRBACAccess accepts, is logged as "ACCESS_OPEN".
	 */
	private String getAccessType(Integer aAccessCode) {
		String actionName = "ACCESS_OPEN";
		if (aAccessCode == 0) {
			actionName = "ACCESS_OPEN";
		} else if (aAccessCode == 1) {
			actionName = "ACCESS_MODIFY";
		} else if (aAccessCode == 2) {
			actionName = "ACCESS_DELETE";
		} else if (aAccessCode == 3) {
			actionName = "ACCESS_SEARCH";
		} else if (aAccessCode == 4) {
			actionName = "ACCESS_EXECUTE";
		} else if (aAccessCode == 5) {
			actionName = "ACCESS_OPEN_RULE";
		} else if (aAccessCode == 6) {
			actionName = "ACCESS_MODIFY_RULE";
		} else if (aAccessCode == 7) {
			actionName = "ACCESS_DELETE_RULE";
		}
		return actionName;
	}
}
