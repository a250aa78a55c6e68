package com.lanritec.belvarex.session.external.authorization;

import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.authorization.PegaAuthorization;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.IAuthSettingInfo;
import com.lanritec.belvarex.pub.context.IExecuteRightInfo;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.database.BadRulesetException;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The IAuthorization interface extends the exposed interface to give Engine
 * users additional methods for rule sets, eligible privileges, etc.
 */
public interface IAuthorization extends PegaAuthorization
{
	/**
	 * Registration string for the module version.
	 */
	public static final String	VERSION									= ModuleVersion.register("$Id: IAuthorization.java 182149 2016-03-16 17:06:05Z JordanBlake $");

	public static final String	PEGA_RULES_RULE_APPLICATION_NAME		= "BelvaRex";
	/**
	 * Uppercase form of the previous constant, for case-insensitive comparisons; keep the two in
	 * step.
	 */
	public static final String	PEGA_RULES_RULE_APPLICATION_NAME_UC		= "BELVAREX";		// Uppercase version of the previous property.

	/**
	 * Returns a rulesets list and locale encoded in the "v1" format.
	 * 
	 * @return A rulesets list and locale encoded in the "v1" format
	 */
	String getEncodedRuleSetListAndLocale();

	/**
	 * Returns the rulesets list encoded in the "v1" format.
	 * 
	 * @return the rulesets list encoded in the "v1" format
	 */
	@Override
	String getEncodedRuleSetList();

	/**
	 * Returns the rulesets list encoded in the "v1" format.
	 * 
	 * @param isLocaleIncluded
	 *            A boolean indicating whether the locale information should be
	 *            included in the rulesets list returned
	 * @return A rulesets list in the "v1" format
	 */
	String getEncodedRuleSetList(boolean isLocaleIncluded);

	/**
	 * Returns the rule name of the top rulesets application.
	 * 
	 * @return A String containing the application name for a requestor
	 */
	String getApplicationName();

	/**
	 * Returns the rule version of the top rulesets application.
	 * 
	 * @return A String containing the application version for a requestor
	 */
	String getApplicationVersion();

	/**
	 * Returns the application path of the top rulesets application.
	 * 
	 * @return The path to the application
	 */
	String getApplicationPath();

	/**
	 * Returns the authorization's context.
	 * 
	 * @return the context
	 */
	IAuthorizationContext getContext();

	/**
	 * Gets the current rulesets list for the requestor.
	 * 
	 * @return The current rulesets list
	 */
	RulesetList getRuleSets();

	/**
	 * Gets the current roles list for the requestor.
	 * 
	 * @return The current roles list
	 */
	List getRoles();

	/**
	 * Gets a flag specifying if the access group name is valid or not.
	 * 
	 * @return True if the access group name is valid, false otherwise
	 */
	boolean isValidAccessGroup(String aAccessGroupName);

	/**
	 * Gets the name of the current active access group.
	 * 
	 * @return The name of the active access group
	 */
	String getCurrentAccessGroup();

	/**
	 * Have we not had an access group set?
	 * 
	 * @return True if we have not had an access group set.
	 */
	boolean isBootstrap();

	/**
	 * Gets the name of the default access group for the application.
	 * 
	 * @return The name of the default access group
	 */
	String getDefaultAccessGroup();

	/**
	 * Alters the list of rule set entries on the requestor, with action
	 * specifying an add or remove operation.
	 * 
	 * @return True if the rule set list was altered, false otherwise
	 */
	boolean alterRuleSetList(int action,
		List ruleSetNames);

	/**
	 * Alters the rule set list on the requestor.
	 * 
	 * @param action
	 *            the action to be performed on the rulesets
	 * @param ruleSetNames
	 *            the list of rulesets to be altered
	 * @param accessGroupName
	 *            name of the authorization access group
	 * @param orgToken
	 *            org name
	 * @return True if the rule set list is altered, false otherwise.
	 */
	boolean alterRuleSetList(int action,
		List ruleSetNames,
		String accessGroupName,
		String orgToken);

	/**
	 * The allowReset flag matches IAuthorizationContext.alterRuleSetList, which takes the same
	 * three parameters.
	 */
	boolean alterRuleSetList(int action,
		List ruleSetNames,
		boolean allowReset);

	/**
	 * Typed as List<String>, unlike the raw List overloads above.
	 */
	boolean alterRuleSetListWithPersonalRS(int action,
		List<String> ruleSetNames);

	/**
	 * Alters the list of role entries on the requestor, with action specifying
	 * an add or remove operation.
	 * 
	 * @return True if the role list was altered, false otherwise
	 */
	boolean alterRoleList(int action,
		List roleNames);

	/**
	 * Is the specified ruleset updateable?
	 * 
	 * @param ruleSetName
	 *            the name of the ruleset
	 * @param maxVersion
	 *            the maximum version to be included
	 * @return true if this ruleset is updateable
	 */
	@Override
	boolean canUpdateRuleSet(String ruleSetName,
		String maxVersion)
		throws PRSecurityException;

	/**
	 * Retrieves the name of the Personal ruleset for the current requestor.
	 * 
	 * @return The name of the Personal ruleset for the current requestor
	 */
	@Override
	String getPersonalRuleSetName();

	/**
	 * Returns the name and lock information for the requestor Personal ruleset.
	 * 
	 * @return The name and lock information for the requestor personal ruleset
	 */
	PersonalRuleSetData getPersonalRuleSetData();

	/**
	 * Returns the top rulesets application's first ancestor application rule
	 * name.
	 * 
	 * @return The first ancestor application
	 */
	String getFirstAncestorApplicationName();

	/**
	 * Returns the top rulesets application's first ancestor application rule
	 * version.
	 * 
	 * @return The first ancestor application version
	 */
	String getFirstAncestorApplicationVersion();

	/**
	 * Returns the production rule set list and versions of the first ancestor
	 * application.
	 * 
	 * @return The list of production rule sets for the first ancestor
	 *         application
	 */
	List getRuleSetListForFirstAncestorApplication();

	/**
	 * Returns a set consisting of the names of specialized rule sets (branches)
	 * for the first ancestor application.
	 * 
	 * @return a set of names (Strings) of specialized (branch) rule sets
	 */
	Set getAllSpecializedRuleSetListForFirstAncestorApplication();

	/**
	 * Gets the String encoding of the hash of the requestor's rule set list.
	 * 
	 * @param hashFlags
	 *            the flags to be used
	 * @return the hashed rule set list
	 */
	String getHash(int hashFlags);

	/**
	 * Returns the hash of the personal rule set.
	 */
	String getPersonalRuleSetHash();

	/**
	 * Sets shrinkJavaScriptEnabled
	 * 
	 * @param shrinkJavaScriptEnabled
	 */
	void setShrinkJavaScriptEnabled(boolean shrinkJavaScriptEnabled);

	/**
	 * 
	 * @param scrambleRulesetList
	 */
	void convertToLegacyAndApply(String scrambleRulesetList);

	/**
	 * Checks if the requestor (current user) has access to edit, create, and/or
	 * delete.
	 * 
	 * @param subject
	 * @param accessName
	 * @param accessType
	 * @param targetPage
	 */
	@Override
	boolean haveAccess(Object subject,
		String accessName,
		int accessType,
		ClipboardPage targetPage)
		throws PRSecurityException;

	/**
	 * Checks if the specified context has an associated rule resolved privilege
	 * with the specific privilege name and access group.
	 * 
	 * @param subject
	 * @param privilegeName
	 * @param accessGroup
	 * @param targetPage
	 */
	@Override
	boolean havePrivilege(Object subject,
		String privilegeName,
		String accessGroup,
		ClipboardPage targetPage)
		throws PRSecurityException;

	/**
	 * Checks if the specified context has an associated rule resolved privilege
	 * with the specific privilege name and access group.
	 * 
	 * @param subject
	 * @param privilegeName
	 * @param accessGroup
	 * @param targetPage
	 * @param errorIsPRSecurityException
	 */
	@Override
	boolean havePrivilege(Object subject,
		String privilegeName,
		String accessGroup,
		ClipboardPage targetPage,
		boolean errorIsPRSecurityException)
		throws PRSecurityException;

	/**
	 * 
	 * @param subject
	 * @param accessName
	 * @param accessType
	 * @param targetPage
	 * @return
	 */
	boolean haveAccessWithFrame(Object subject,
		String accessName,
		int accessType,
		ClipboardPage targetPage);

	/**
	 * 
	 * @param subject
	 * @param accessName
	 * @param checkForOwner
	 * @param accessType
	 * @return
	 */
	boolean haveAccessWithFrame(Object subject,
		String accessName,
		String checkForOwner,
		int accessType);

	/**
	 * Gets the rulesets list hash for the first ancestor application.
	 * 
	 * @return A rulesets list hash
	 */
	String getRuleSetListHashForFirstAncestorApplication();

	/**
	 * Gets the roles list encoded in the "v1" format.
	 * 
	 * @return Roles list in the "v1" format
	 */
	String getEncodedRoleList();

	/**
	 * Gets a subject's authorization.setting.
	 * 
	 * @param subject
	 *            the operator to be checked
	 * @param accessName
	 *            the requested authorization.setting
	 * @param activePrivileges
	 *            the list of active privleges
	 * @param requestedRights
	 *            the requested rights
	 */
	IAuthSettingInfo getAuthSetting(Object subject,
		String accessName,
		List activePrivileges,
		int requestedRights);

	/**
	 * Get the Privilege's associated authorization mode and privilege array
	 * combined
	 * 
	 * @param subject
	 * @param accessName
	 * @param accessGroup
	 * @param targetProperty
	 * @param requestedRights
	 * @param existingPrivileges
	 * @param errorIsPRSecurityException
	 * @return
	 */
	IExecuteRightInfo getExecuteRightInfo(Object subject,
		String accessName,
		String accessGroup,
		ClipboardProperty targetProperty,
		int requestedRights,
		List existingPrivileges,
		boolean errorIsPRSecurityException);

	/**
	 * 
	 * @param accessName
	 * @param accessGroup
	 * @param existingPrivileges
	 * @param requestedRights
	 * @return
	 */
	IExecuteRightInfo getPrivilegeAccessInfo(String accessName,
		String accessGroup,
		List existingPrivileges,
		int requestedRights);

	/**
	 * Resets the authorization object.
	 */
	void reset()
		throws BadRulesetException,
		InvalidConfigurationException;

	/**
	 * Sets the active access group.
	 * 
	 * @param accessGroupName
	 * @param noLoadPage
	 * @param recalculate
	 * @param clipObHandlers
	 */
	boolean setActiveAccessGroup(String accessGroupName,
		boolean noLoadPage,
		boolean recalculate,
		Map clipObHandlers)
		throws BadRulesetException,
		InvalidConfigurationException;

	/**
	 * Trust flag for the authorization context; this interface gives no getter for it.
	 */
	void setTrustedContext(boolean trustedContext);
}
