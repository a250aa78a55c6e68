package com.lanritec.belvarex.session.external.authorization;

import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.basic.dictionary.IAccessInfo;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.internal.priv.authorization.ContextHash;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The IAuthorizationContext interface is used to group objects related to the
 * requestor's application context.
 */
public interface IAuthorizationContext
{
	/**
	 * Registration string for the module version.
	 */
	public static final String	VERSION	= ModuleVersion.register("$Id: IAuthorizationContext.java 137638 2015-05-26 18:02:17Z PatKelly $");

	/**
	 * Returns the rule set list for the context.
	 * 
	 * @return The rule set list
	 */
	RulesetList getRuleSetList();

	/**
	 * Returns the name of the active access group.
	 * 
	 * @return The name of the active access group
	 */
	String getAccessGroupName();

	/**
	 * Returns the access information for a specified access rule.
	 * 
	 * @param tenantIdentifier
	 *            the tenant
	 * @param accessWhen
	 *            The name of the access rule to be resolved
	 * @return The resolved access information
	 */
	IAccessInfo getAccess(TenantIdentifier tenantIdentifier,
		String accessWhen);

	/**
	 * Returns the access information for the specified ordinal.
	 * 
	 * @param tenantIdentifier
	 *            the tenant
	 * @param ordinal
	 *            The name of the access rules ordinal
	 * @param accessGroupType
	 * @return The resolved access information
	 */
	IAccessInfo getAccess(TenantIdentifier tenantIdentifier,
		String ordinal,
		int accessGroupType);

	/**
	 * Returns the access information for a specified access rule using a
	 * thread.
	 * 
	 * @param tenantIdentifier
	 *            the tenant
	 * @param accessWhen
	 *            The name of the access rule to be resolved
	 * @param requestorThread
	 *            The requestor's thread
	 * @return The resolved access information
	 */
	IAccessInfo getAccess(TenantIdentifier tenantIdentifier,
		String accessWhen,
		PRThread requestorThread);

	/**
	 * Returns the access information for the specified ordinal using a thread.
	 * 
	 * @param tenantIdentifier
	 *            the tenant
	 * @param ordinal
	 *            The name of the access rules ordinal
	 * @param accessGroupType
	 * @param requestorThread
	 *            The requestor's thread
	 * @return The resolved access information
	 */
	IAccessInfo getAccess(TenantIdentifier tenantIdentifier,
		String ordinal,
		int accessGroupType,
		PRThread requestorThread);

	/**
	 * Gets the name of the top application for the current authorization.
	 * 
	 * @return The name of the top application for the current authorization
	 */
	String getApplicationName();

	/**
	 * Gets the version of the top application for the current authorization.
	 * 
	 * @return The version of the top application for the current authorization
	 */
	String getApplicationVersion();

	/**
	 * Returns the classname of the top application.
	 */
	String getAlias();

	/**
	 * Get a key identifying the top application.
	 * 
	 * @return
	 */
	String getApplicationKey();

	/**
	 * Returns the application info of the context.
	 * 
	 * @return app info
	 */
	AppInfo getAppInfo();
	
	/**
	 * Retrieve the DefineTimeWrapper for the top application
	 * @return
	 */
	DefineTimeWrapper getDefineTimeWrapper();

	
	/**
	 * Retrieve a DefineTimeWrapper built for the specified name and version
	 * @param appName
	 * @param appVersion
	 * @param iThread
	 * @return
	 * @throws DatabaseException
	 * @throws InvalidConfigurationException
	 */
	DefineTimeWrapper getOrBuildDefineTimeWrapper(String appName,String appVersion,PRThread iThread)throws DatabaseException, InvalidConfigurationException;
	
	
	/**
	 * Get a flattened/resolved version of the application stack.
	 * 
	 * @return flattened application stack
	 * 
	 */
	List<ClipboardPage> getFlatennedAppStack(PRThread iThread) throws DatabaseException, InvalidConfigurationException;
	
	
	/**
	 * Takes the requestor thread and returns the access cache as a clipboard page.
	 */
	ClipboardPage getAccessCacheSnapshot(PRThread iThd);

	/**
	 * Reset the context to a "bootstrap" state
	 * 
	 * @return true if the context was modified
	 */
	boolean reset();

	/**
	 * Returns true if the context contains the specified role
	 * 
	 * @param role
	 *            the role to check for
	 * @return true if the role exists
	 */
	boolean hasRole(String role);

	/**
	 * Alters the list of rule set entries on the requestor, with action
	 * specifying an add or remove operation.
	 * 
	 * @param action
	 *            the action to perform
	 * @param ruleSetNames
	 *            the list of ruleset names to add to the context rulesets list
	 * @param allowReset
	 *            whether to allow a reset
	 * @return true if the rulesets list on the requestor is modified
	 */
	boolean alterRuleSetList(int action,
		List ruleSetNames,
		boolean allowReset);

	/**
	 * Alters the list of role entries on the requestor, with action specifying
	 * an add or remove operation.
	 * 
	 * @param action
	 *            the action to perform
	 * @param roleNames
	 *            The list of role names to add to the context roles list
	 * @return true if the roles list on the requestor is modified
	 */
	boolean alterRoleList(int action,
		List roleNames);

	/**
	 * Gets the current roles list for the requestor.
	 * 
	 * @return The roles list
	 */
	List getRoles();

	/**
	 * Raw list of the first ancestor app's production rulesets; the origin list comes from the
	 * next method.
	 */
	List getRuleSetListForFirstAncestorApplication();

	/**
	 * @return origin list of first ancestor app
	 */
	List getFirstAncestorApplicationRuleSetsAndVersion();

	/**
	 * @return the collection of branch rulesets matching the specialized rule sets (branches) for
	 *         the production ruleset list of the first ancestor app.
	 */
	Set getAllSpecializedRuleSetListForFirstAncestorApplication();

	/**
	 * @return the rule set list hash of the first ancestor app.
	 */
	String getRuleSetListHashForFirstAncestorApplication();

	/**
	 * @return true to indicate that this is a valid context for a shared entry.
	 */
	boolean isValidContextForSharedEntry();

	/**
	 * The first ancestor name and version are the values IAuthorization reports for the same
	 * ancestor.
	 */
	String getFirstAncestorApplicationName();

	String getFirstAncestorApplicationVersion();

	/**
	 * 
	 * @param ruleSetName
	 * @param ruleSetVersion
	 * @return
	 */
	boolean alterRuleSetEntry(String ruleSetName,
		String ruleSetVersion);

	/**
	 * @param aThread
	 * @param hasACGroupOnClipboard
	 */
	void applyApplicationProperties(IPRThread aThread,
		boolean hasACGroupOnClipboard);

	/**
	 * 
	 * @param flags
	 * @return hash code
	 */
	ContextHash getContextHash(int flags);

	/**
	 * @return a list of production rulesets of the apps
	 */
	List getProductionRuleSetList();

	/**
	 * The map's contents are left to the implementation; it is untyped here.
	 */
	Map passivateData();

	/**
	 * @return application path
	 */
	String getApplicationPath();

	/**
	 * @return data change count
	 */
	int getChangeCount();

	/**
	 * Gets the role list for the requestor, encoded in the v1 format.
	 * 
	 * @return the role list encoded in the v1 format
	 */
	String getEncodedRoleList();

	/**
	 * @return if the clipboard compatibility is enabled
	 */
	boolean isClipboardCompatibilityEnabled();

	/**
	 * Reads a value by xPath from the application definition; the access group counterpart
	 * follows.
	 */
	String getFromApplicationDefinition(String xPath);

	/**
	 * @param xPath
	 * @return
	 */
	String getFromAccessGroupDefinition(String xPath);

	/**
	 * Return if the context app has App Centric Validation enabled
	 * 
	 * @deprecated
	 * @see IAuthorizationContext#isCustomizable()
	 * @return
	 */
	@Deprecated
	boolean supportsAppCentric();

	/**
	 * Reloads the application definition object.
	 * 
	 * @return true if the rule set list was up to date
	 */
	boolean refresh();

	/**
	 * Return the set of all branch rule sets in this context.
	 * 
	 * @return readonly set
	 */
	Set<String> getAllBranchRulesetNames();

	/**
	 * Get the configuration value whether the app is customizable.
	 * 
	 * @return if the app is customizable
	 */
	boolean isCustomizable();
	
	/**
	 * Reset the define time wrapper given the appName and appVersion
	 * @param appName 
	 * @param appVersion
	 */
	void resetDesignTimeWrapper(String appName,String appVersion);
}
