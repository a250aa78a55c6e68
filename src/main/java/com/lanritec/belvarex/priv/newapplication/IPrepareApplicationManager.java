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
	 * The parameter page supplies the basic defaults; the prepare steps that follow are declared
	 * after this one.
	 */
	void setBasicDefaults(ParameterPage pxParams);

	void prepareApplicationObjects(String sRuleName, String sVersion, String sCriteria, String sLabel, String sRequirementID);

	void prepareRulesets();

	void prepareApplications();

	void prepareClasses();

	/**
	 * Takes one ruleset, application, class and client, all passed as plain strings.
	 */
	void prepareCasesAndData(String sRuleset, String sApplication, String sClass, String sClient);

	/**
	 * Case types and classes come as clipboard pages; bRulesetLocked reports whether the target
	 * ruleset is locked.
	 */
	void prepareCaseTypes(ClipboardPage pxCaseTypes, ClipboardPage pxClasses, String sCaseInstanceClass, String sRulesetName, boolean bRulesetLocked, String sOrgName, String sDivName);

	void linkDataTypes(ClipboardPage pxDataTypes, String sClass, String sClassLabel, String sPrefix);

	void prepareSecurityComponents(String sRuleset, String sApplication);

	void prepareDefaultAccessGroupsAndRoles();

	void prepareDefaultAccessGroups(String sRuleset, String sApplication);

	void prepareDefaultAccessRoles(String sApplication);

	/**
	 * sAvailabilityGroups and sToken are plain strings whose format the implementation sets.
	 */
	void prepareClonedAccessGroups(String sRuleset, String sApplication, String sAvailabilityGroups, String sToken);

	void prepareOrgComponents(String sRuleset);

	/**
	 * The user's password is passed as a plain String parameter.
	 */
	void prepareUsers(String sRuleset, String sApplication, String sGroup, String sTeam, String sTeamLabel, String sUserID, String sPassword, String sRole);

	void prepareWorkbaskets(String sRuleset);

	void prepareRuleset(String sName, String sPath, boolean bLocked);

	void prepareClass(String sClass, String sRuleset, String sRuleName, String sRuleVersion, String sRuleLabel, String sRulePurpose, String sRulePackage, boolean bSetAsDefault);

	/**
	 * sSecondaryProps is one String; how it is split into several properties is up to the
	 * implementation.
	 */
	void prepareDataAdminDBTable(String sClass, String sPrefix, String sPartialProp, String sPrimaryProp, String sSecondaryProps);

	void prepareDataAdminDBClassGroup(String sClass, String sPrefix, String sRuleset, String sRulePurpose, String sCriteria, String sExclusions);

	void prepareCaseType(ClipboardPage pxCaseTypes, String sCaseType, String sCaseTypeLabel, String sCaseInstanceClass, String sRuleset, String sRuleName, String sLabel, String sPurpose, String sCriteria, boolean bSetAsDefault, String sOrgName, String sDivName);

	/**
	 * Preferred overload; the deprecated one below adds only the bUserNotAdmin flag.
	 */
	void prepareApplication(String sApplicationName, String sVersion, String sOverwrite, String sRuleset, String sRulesetName, String sAccessGroup, String sCurrentOrg, String sPages, boolean bDMAppFlag);

	/**
	 * Kept for callers that still pass bUserNotAdmin; otherwise it matches the overload above.
	 */
	@Deprecated
	void prepareApplication(String sApplicationName, String sVersion, String sOverwrite, String sRuleset, String sRulesetName, String sAccessGroup, String sCurrentOrg, String sPages,
			boolean bDMAppFlag, boolean bUserNotAdmin);

	void prepareProduct(String sName, String sApplication, String sRuleset, String sRulesetFullName, String sRulesetPath);

	void prepareSkin(String sName, String sRuleset, String sRulesetFullName, String sRulesetPath);

	void prepareClonedAccessGroup(String sName, String sNameClonedFrom, String sRuleset, String sRulesetName);

	/**
	 * sRoles and sWorkbaskets each arrive as a single String; splitting them into several values
	 * is up to the implementation.
	 */
	void prepareAccessGroup(String sName, String sRuleset, String sRulesetName, String sAppName, String sAppLabel, String sAppDescription, String sStartingAppLabel, String sOrgName, String sDivName,
			String sRoles, String sWorkbaskets, String sCity, String sState, String sPostalCode, boolean bPortalAccessible);

	void prepareAccessRole(String sName, String sRuleset, String sRulesetFullName, String sRulesetPath, String sAppName, String sAppLabel, String sAppDescription);

	void prepareOrganization(String sName, String sRuleset, String sRulesetName, String sAppName, String sAppLabel);

	void prepareDivision(String sName, String sOrgName, String sRuleset, String sRulesetName);

	void prepareUnit(String sName, String sTeamLabel, String sOrgName, String sRuleset, String sRulesetName);

	/**
	 * sRoles arrives as one String, and sContactFlag is a String rather than a boolean.
	 */
	void prepareUser(String sOperatorID, String sPassword, String sGroup, String sRulesetName, String sOrgName, String sDivName, String sTeamName, String sTeamLabel, String sName,
			String sRoles, String sWBProfile, String sContactFlag);

	void prepareWorkbasket(String sName, String sRuleset, String sRulesetName, String sApp, String sAppFullName, String sAppDescription, String sOrgName);

	void prepareWorkgroup(String sName, String sApp, String sRuleset, String sRulesetName, String sAppFullName);
}
