/*
 * Forwards each preparation request from the IPrepareApplicationManager interface to a prepare
 * object built by the transaction's factory, then runs that object's prepareObject step. The
 * injected NewApplicationUtils is the only state shared between methods. Each method asks it for a
 * transaction, reads the factory from that transaction, calls the matching factory getter with its
 * arguments and keeps no reference to the object after preparing it. Nothing here enforces an
 * order between calls or returns a result, so sequencing is left to the caller. Any exception from
 * the factory or from prepareObject reaches the caller unchanged.
 */
package com.lanritec.platform.newappapi.internal.prepare;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.newapplication.IPrepareApplicationManager;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.newappapi.internal.NewApplicationUtils;

import javax.inject.Inject;

/**
 * The PrepareApplicationManager provides a shortcut around direct factory access for the preparation objects used by
 * the rule construction APIs. Each method acquires a new transaction, obtains the matching prepare object from its
 * factory and prepares it.
 */
public class PrepareApplicationManager implements IPrepareApplicationManager
{
	/**
	 * Registers this class with ModuleVersion when the class is initialised; the returned value is
	 * kept in a constant that the methods below do not read.
	 */
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * The one collaborator of this class; every method goes through it, so the injected instance
	 * decides where transactions and factories come from.
	 */
	private final NewApplicationUtils utils;

	/**
	 * Constructor injection through javax.inject supplies utils; the field is final, so it is set
	 * once here and never replaced.
	 */
	@Inject
	public PrepareApplicationManager(NewApplicationUtils utils)
	{
		this.utils = utils;
	}

	@Override
	public void prepareApplicationObjects(String workGroupManager, String testOpsPw, String adminUserId, String adminUserName, String adminUserEmail)
	{
		// The transaction is fetched on each call rather than cached in a field, so each
		// preparation uses the factory of whatever acquireNewTransaction returns at that moment.
		// The prepare object is built and prepared in one chain.
		utils.acquireNewTransaction().getFactory()
				.getPrepareApplicationObjects(workGroupManager, testOpsPw, adminUserId, adminUserName, adminUserEmail)
				.prepareObject();
	}

	@Override
	public void setBasicDefaults(ParameterPage params)
	{
		// The ParameterPage is handed to the factory as it is; this class neither reads nor
		// changes it.
		utils.acquireNewTransaction().getFactory().getBasicDefaults(params).prepareObject();
	}

	@Override
	public void prepareRulesets()
	{
		utils.acquireNewTransaction().getFactory().getRulesets().prepareObject();
	}

	@Override
	public void prepareRuleset(String rsName, String rsType, boolean skipPreReqs)
	{
		// skipPreReqs is only passed through; whether prerequisites are skipped is decided by the
		// prepare object the factory returns.
		utils.acquireNewTransaction().getFactory().getRuleset(rsName, rsType, skipPreReqs).prepareObject();
	}

	@Override
	public void prepareClasses()
	{
		utils.acquireNewTransaction().getFactory().getClasses().prepareObject();
	}

	@Override
	public void prepareClass(String name, String label, String rs, String type, String dirParent, String cgIndic, String cgName,
		boolean alwaysPrepareDaDbTable)
	{
		// All eight arguments reach the factory in the same order as the parameters, including
		// alwaysPrepareDaDbTable.
		utils.acquireNewTransaction().getFactory()
				.getClass(name, label, rs, type, dirParent, cgIndic, cgName, alwaysPrepareDaDbTable).prepareObject();
	}

	@Override
	public void prepareApplications()
	{
		utils.acquireNewTransaction().getFactory().getApplications().prepareObject();
	}

	@Override
	@Deprecated
	public void prepareApplication(String appName, String appVersion, String appLabel, String appDesc, String appSkin, String builtOnApp, String builtOnAppVersion, String projectMethodology, boolean isFwLayer, boolean addUIKit)
	{
		// This deprecated overload also carries addUIKit and calls the ten-argument factory
		// getter, while the overload below calls a nine-argument one.
		utils.acquireNewTransaction().getFactory()
				.getApplication(appName, appVersion, appLabel, appDesc, appSkin, builtOnApp, builtOnAppVersion, projectMethodology, isFwLayer, addUIKit)
				.prepareObject();
	}

	@Override
	public void prepareApplication(String appName, String appVersion, String appLabel, String appDesc, String appSkin, String builtOnApp, String builtOnAppVersion, String projectMethodology, boolean isFwLayer)
	{
		// Without addUIKit the factory's nine-argument getApplication is used, so any value for
		// that setting comes from the factory rather than from this class.
		utils.acquireNewTransaction().getFactory()
				.getApplication(appName, appVersion, appLabel, appDesc, appSkin, builtOnApp, builtOnAppVersion, projectMethodology, isFwLayer)
				.prepareObject();
	}

	@Override
	public void prepareProduct(String name, String version, String label, String rs, String rsv)
	{
		utils.acquireNewTransaction().getFactory().getProduct(name, version, label, rs, rsv).prepareObject();
	}

	@Override
	public void prepareSkin(String name, String rs, String rsv, String inheritsFrom)
	{
		utils.acquireNewTransaction().getFactory().getSkin(name, rs, rsv, inheritsFrom).prepareObject();
	}

	@Override
	public void prepareDataAdminDBTable(String baseDerivesFrom, String className, String label, String description, String rs)
	{
		utils.acquireNewTransaction().getFactory().getDatabaseTable(baseDerivesFrom, className, label, description, rs)
				.prepareObject();
	}

	@Override
	public void prepareDataAdminDBClassGroup(String classGroupName, String className, String directedParent, String label, String description, String rs)
	{
		// classGroupName and className are separate parameters and reach the factory in that
		// order, ahead of directedParent.
		utils.acquireNewTransaction().getFactory()
				.getClassGroup(classGroupName, className, directedParent, label, description, rs).prepareObject();
	}

	@Override
	public void prepareSecurityComponents(String builtOnAppName, String builtOnAppVersion)
	{
		utils.acquireNewTransaction().getFactory().getSecurityComponents(builtOnAppName, builtOnAppVersion)
				.prepareObject();
	}

	@Override
	public void prepareDefaultAccessGroupsAndRoles()
	{
		utils.acquireNewTransaction().getFactory().getDefaultAccessGroupsAndRoles().prepareObject();
	}

	@Override
	public void prepareDefaultAccessGroups(String adminRole, String additionalAdminRoles)
	{
		utils.acquireNewTransaction().getFactory().getDefaultAccessGroups(adminRole, additionalAdminRoles)
				.prepareObject();
	}

	@Override
	public void prepareDefaultAccessRoles(String adminCloneFrom)
	{
		utils.acquireNewTransaction().getFactory().getDefaultAccessRoles(adminCloneFrom).prepareObject();
	}

	@Override
	public void prepareClonedAccessGroups(String accessGroupContainer, String appName, String appVersion, String rs)
	{
		utils.acquireNewTransaction().getFactory().getClonedAccessGroups(accessGroupContainer, appName, appVersion, rs)
				.prepareObject();
	}

	@Override
	public void prepareClonedAccessGroup(String agToClone, String appName, String appVersion, String rs)
	{
		utils.acquireNewTransaction().getFactory().getClonedAccessGroup(agToClone, appName, appVersion, rs)
				.prepareObject();
	}

	@Override
	public void prepareAccessGroup(String appName, String appVersion, String suffix, String type, String label, String primPortal, String secondaryPortal, String portalsList, String primRole, String secondaryRole, String tertiaryRole, String rolesList, String rs, String workPool, boolean manageableInAppStudio)
	{
		// The single primary and secondary portal values are combined with portalsList into one
		// comma delimited string. Only that merged string reaches the factory, so primPortal and
		// secondaryPortal have no other effect. The array order fixes the order in which they are
		// handed to the utility.
		String newPortalsList = utils.convertToCommaDelimitedList(portalsList, new String[] {primPortal, secondaryPortal});
		// Roles are merged the same way, with three single values in primary, secondary, tertiary
		// order; none of them is passed to the factory on its own.
		String newRolesList = utils.convertToCommaDelimitedList(rolesList, new String[] {primRole, secondaryRole, tertiaryRole});

		// The factory receives ten arguments, with the two merged lists in place of the seven
		// portal and role parameters. This is the only method here whose factory call differs from
		// its own parameter list.
		utils.acquireNewTransaction().getFactory()
				.getAccessGroup(appName, appVersion, suffix, type, label, newPortalsList, newRolesList, rs, workPool, manageableInAppStudio)
				.prepareObject();
	}

	@Override
	public void prepareAccessRole(String name, String label, String description, String rs, String rsv, String cloneFrom, String dependentOn)
	{
		utils.acquireNewTransaction().getFactory()
				.getAccessRole(name, label, description, rs, rsv, cloneFrom, dependentOn).prepareObject();
	}

	@Override
	public void prepareOrgComponents(String defaultAccessGroup)
	{
		utils.acquireNewTransaction().getFactory().getOrgComponents(defaultAccessGroup).prepareObject();
	}

	@Override
	public void prepareOrganization(String name, String label, String rs, String accessGroup, String tlc)
	{
		utils.acquireNewTransaction().getFactory().getOrganization(name, label, rs, accessGroup, tlc).prepareObject();
	}

	@Override
	public void prepareDivision(String orgName, String divName, String label, String rs)
	{
		utils.acquireNewTransaction().getFactory().getDivision(orgName, divName, label, rs).prepareObject();
	}

	@Override
	public void prepareUnit(String orgName, String divName, String unitName, String label, String rs)
	{
		utils.acquireNewTransaction().getFactory().getUnit(orgName, divName, unitName, label, rs).prepareObject();
	}

	@Override
	public void prepareUsers(String org, String div, String unit, String pw, String workGroup, String adminUserId, String adminUserName, String adminUserEmail)
	{
		// pw is passed straight through alongside the admin user details; nothing here checks or
		// stores it.
		utils.acquireNewTransaction().getFactory()
				.getUsers(org, div, unit, pw, workGroup, adminUserId, adminUserName, adminUserEmail).prepareObject();
	}

	@Override
	public void prepareUser(String id, String name, String email, String pw, String type, String firstAG, String secondAG, String org, String div, String unit, String workGroup, String rs)
	{
		utils.acquireNewTransaction().getFactory()
				.getUser(id, name, email, pw, type, firstAG, secondAG, org, div, unit, workGroup, rs).prepareObject();
	}

	@Override
	public void prepareWorkbaskets(String workGroup)
	{
		utils.acquireNewTransaction().getFactory().getWorkbaskets(workGroup).prepareObject();
	}

	@Override
	public void prepareWorkbasket(String name, String org, String div, String unit, String workGroup, String label, String rs)
	{
		utils.acquireNewTransaction().getFactory().getWorkbasket(name, org, div, unit, workGroup, label, rs)
				.prepareObject();
	}

	@Override
	public void prepareWorkgroup(String name, String label, String manager, String workbasket, String rs)
	{
		utils.acquireNewTransaction().getFactory().getWorkgroup(name, label, manager, workbasket, rs).prepareObject();
	}

	@Override
	public void prepareCasesAndData(String implAppName, String implAppVersion, String fwAppName, String fwAppVersion)
	{
		utils.acquireNewTransaction().getFactory().getCasesAndData(implAppName, implAppVersion, fwAppName, fwAppVersion)
				.prepareObject();
	}

	@Override
	public void prepareCaseTypes(ClipboardPage containingPage, ClipboardPage appPage, String workpool, String rs, boolean updateRsPrereqs, String builtOnApp, String builtOnVersion)
	{
		// The two ClipboardPage arguments are not read here. updateRsPrereqs, like the other
		// flags, only travels through to the factory.
		utils.acquireNewTransaction().getFactory()
				.getCaseTypes(containingPage, appPage, workpool, rs, updateRsPrereqs, builtOnApp, builtOnVersion)
				.prepareObject();
	}

	@Override
	public void prepareCaseType(ClipboardPage appPage, String cloneFromClass, String desiredClass, String desiredClassGroup, String label, String description, String workTypeName, String workPrefix, String workIcon, boolean showInNewWork, String rs, String workPool)
	{
		utils.acquireNewTransaction().getFactory()
				.getCaseType(appPage, cloneFromClass, desiredClass, desiredClassGroup, label, description, workTypeName, workPrefix, workIcon, showInNewWork, rs, workPool)
				.prepareObject();
	}

	@Override
	public void linkDataTypes(ClipboardPage dataTypesToLink, String appNameToLinkTo, String appVersionToLinkTo, String rs)
	{
		// Linking follows the same prepare path as the other methods: the factory's getDataTypes
		// builds the object and prepareObject performs the work.
		utils.acquireNewTransaction().getFactory()
				.getDataTypes(dataTypesToLink, appNameToLinkTo, appVersionToLinkTo, rs).prepareObject();
	}
}
