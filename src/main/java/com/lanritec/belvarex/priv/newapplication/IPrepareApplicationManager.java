/*
 * Contract for the preparation stage of new-application creation, one of the three managers that
 * INewApplicationManager hands out alongside the generate and build managers. Coarse methods with
 * few or no arguments sit beside fine-grained ones. Each fine-grained method prepares a single
 * rule set, class, case type, application, access group, role, organisation level, user,
 * workbasket or workgroup from explicit values.
 */
package com.lanritec.belvarex.priv.newapplication;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

/**
 * Declares operations for preparing a new application.
 *
 */
public interface IPrepareApplicationManager
{
	/**
	 * This is the only method here that takes a ParameterPage; the others receive their inputs as
	 * strings, flags or clipboard pages.
	 */
	void setBasicDefaults(ParameterPage pxParams);

	void prepareApplicationObjects(String workGroupManager, String testOpsPw, String adminUserId, String adminUserName, String adminUserEmail);

	/**
	 * These three methods take no arguments, so whatever they act on must come from the
	 * implementing object rather than the call.
	 */
	void prepareRulesets();

	void prepareApplications();

	void prepareClasses();

	void prepareCasesAndData(String sRuleset, String sApplication, String sClass, String sClient);

	/**
	 * Case types and classes arrive as ClipboardPage objects, with the ruleset lock flag and the
	 * built-on application name and version passed separately.
	 */
	void prepareCaseTypes(ClipboardPage pxCaseTypes, ClipboardPage pxClasses, String workpool, String rs, boolean bRulesetLocked, String builtOnApp, String builtOnVersion);

	void linkDataTypes(ClipboardPage dataTypesToLink, String appNameToLinkTo, String appVersionToLinkTo, String rs);

	void prepareSecurityComponents(String builtOnAppName, String builtOnAppVersion);

	void prepareDefaultAccessGroupsAndRoles();

	void prepareDefaultAccessGroups(String adminRole, String additionalAdminRoles);

	void prepareDefaultAccessRoles(String adminCloneFrom);

	void prepareClonedAccessGroups(String accessGroupContainer, String appName, String sAvailabilityGroups, String sToken);

	void prepareOrgComponents(String defaultAccessGroup);

	/**
	 * This bulk form takes org, div and unit together with the same admin user details that
	 * prepareApplicationObjects receives.
	 */
	void prepareUsers(String org, String div, String unit, String pw, String workGroup, String adminUserId, String adminUserName, String adminUserEmail);

	void prepareWorkbaskets(String workGroup);

	void prepareRuleset(String rsName, String rsType, boolean skipPreReqs);

	void prepareClass(String name, String label, String rs, String type, String dirParent, String cgIndic, String cgName, boolean alwaysPrepareDaDbTable);

	void prepareDataAdminDBTable(String baseDerivesFrom, String className, String label, String description, String sSecondaryProps);

	void prepareDataAdminDBClassGroup(String classGroupName, String className, String directedParent, String label, String description, String rs);

	void prepareCaseType(ClipboardPage appPage, String cloneFromClass, String desiredClass, String desiredClassGroup, String label, String description, String workTypeName, String workPrefix, String workIcon, boolean showInNewWork, String rs, String workPool);

	/**
	 * Of the two overloads, this nine-argument form is the one not marked deprecated.
	 */
	void prepareApplication(String appName, String appVersion, String appLabel, String appDesc, String appSkin, String builtOnApp, String builtOnAppVersion, String projectMethodology, boolean isFwLayer);

	/**
	 * Identical to the nine-argument form except for the trailing bUserNotAdmin flag.
	 */
	@Deprecated
	void prepareApplication(String appName, String appVersion, String appLabel, String appDesc, String appSkin, String builtOnApp, String builtOnAppVersion, String projectMethodology,
			boolean isFwLayer, boolean bUserNotAdmin);

	void prepareProduct(String name, String version, String label, String rs, String rsv);

	void prepareSkin(String name, String rs, String rsv, String inheritsFrom);

	void prepareClonedAccessGroup(String agToClone, String appName, String appVersion, String rs);

	/**
	 * Takes fifteen parameters. Roles, portals and workbaskets arrive as single strings rather
	 * than collections, so any list format within them is decided by the implementation.
	 */
	void prepareAccessGroup(String appName, String appVersion, String suffix, String type, String label, String primPortal, String secondaryPortal, String portalsList, String primRole,
			String sRoles, String sWorkbaskets, String rolesList, String rs, String workPool, boolean manageableInAppStudio);

	void prepareAccessRole(String name, String label, String description, String rs, String rsv, String cloneFrom, String dependentOn);

	void prepareOrganization(String name, String label, String rs, String accessGroup, String tlc);

	/**
	 * Organisation levels are addressed by name. A division needs its organisation name, and a
	 * unit needs both the organisation and division names.
	 */
	void prepareDivision(String orgName, String divName, String label, String rs);

	void prepareUnit(String orgName, String divName, String unitName, String label, String rs);

	/**
	 * Takes org and div but no unit, unlike prepareWorkbasket, and allows two access groups
	 * through firstAG and secondAG.
	 */
	void prepareUser(String id, String name, String email, String pw, String type, String firstAG, String secondAG, String org, String div,
			String sRoles, String workGroup, String sContactFlag);

	void prepareWorkbasket(String name, String org, String div, String unit, String workGroup, String label, String rs);

	void prepareWorkgroup(String name, String label, String manager, String workbasket, String rs);
}
