/*
 * Hands out one IPrepareObject per requested kind of record, and IPrepareObject's only method,
 * prepareObject, takes nothing. Everything a record needs therefore has to reach it through the
 * getter's arguments. Several plural-named getters take no arguments, while the singular ones take
 * the fields of one record as positional parameters. The organisation getters nest by key:
 * getDivision names its orgName, and getUnit names both orgName and divName.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.prepare.objects.IPrepareObject;

/**
 * The prepare objects of one new-application transaction: each getter names the object that would
 * prepare one kind of record (rulesets, classes, applications, access groups, operators, ...) for
 * generation. The prepare objects themselves were not shipped in any part, so every getter throws
 * UnsupportedOperationException.
 */
public class PrepareObjectFactory {
    /**
     * Registered once at class initialization and shared by every factory instance, however many
     * transactions create one.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    public PrepareObjectFactory(INewApplicationTransaction transaction) {
    }

    /**
     * getSetupGenerator and getBasicDefaults are the only getters that take a ParameterPage
     * instead of separate String values.
     */
    public IPrepareObject getSetupGenerator(ParameterPage params) {
        throw new UnsupportedOperationException("PrepareObjectFactory.getSetupGenerator: not shipped");
    }

    public IPrepareObject getBasicDefaults(ParameterPage params) {
        throw new UnsupportedOperationException("PrepareObjectFactory.getBasicDefaults: not shipped");
    }

    /**
     * The three admin user fields recur, in the same order, as the last three parameters of
     * getUsers.
     */
    public IPrepareObject getPrepareApplicationObjects(String workGroupManager, String testOpsPw, String adminUserId, String adminUserName, String adminUserEmail) {
        throw new UnsupportedOperationException("PrepareObjectFactory.getPrepareApplicationObjects: not shipped");
    }

    /**
     * getSampleAssets, getFrameworkAssets and getLinkedAssets take no arguments, so a caller
     * cannot steer them per call.
     */
    public IPrepareObject getSampleAssets() {
        throw new UnsupportedOperationException("PrepareObjectFactory.getSampleAssets: not shipped");
    }

    public IPrepareObject getFrameworkAssets() {
        throw new UnsupportedOperationException("PrepareObjectFactory.getFrameworkAssets: not shipped");
    }

    public IPrepareObject getLinkedAssets() {
        throw new UnsupportedOperationException("PrepareObjectFactory.getLinkedAssets: not shipped");
    }

    public IPrepareObject getRulesets() {
        throw new UnsupportedOperationException("PrepareObjectFactory.getRulesets: not shipped");
    }

    /**
     * rsName and rsType are both String, so the compiler does not catch them being passed in the
     * wrong order.
     */
    public IPrepareObject getRuleset(String rsName, String rsType, boolean skipPreReqs) {
        throw new UnsupportedOperationException("PrepareObjectFactory.getRuleset: not shipped");
    }

    public IPrepareObject getClasses() {
        throw new UnsupportedOperationException("PrepareObjectFactory.getClasses: not shipped");
    }

    /**
     * This overloads rather than overrides Object.getClass(), which is final and takes no
     * arguments. A getClass() call with no arguments on a factory still returns its runtime Class,
     * and only the eight-argument form reaches this method.
     */
    public IPrepareObject getClass(String name, String label, String rs, String type, String dirParent, String cgIndic, String cgName, boolean alwaysPrepareDaDbTable) {
        throw new UnsupportedOperationException("PrepareObjectFactory.getClass: not shipped");
    }

    public IPrepareObject getApplications() {
        throw new UnsupportedOperationException("PrepareObjectFactory.getApplications: not shipped");
    }

    /**
     * Differs from the overload below only by the trailing addUIKit flag: a call with nine
     * arguments binds to that overload, and a call with ten binds to this one.
     */
    public IPrepareObject getApplication(String appName, String appVersion, String appLabel, String appDesc, String appSkin, String builtOnApp, String builtOnAppVersion, String projectMethodology, boolean isFwLayer, boolean addUIKit) {
        throw new UnsupportedOperationException("PrepareObjectFactory.getApplication: not shipped");
    }

    public IPrepareObject getApplication(String appName, String appVersion, String appLabel, String appDesc, String appSkin, String builtOnApp, String builtOnAppVersion, String projectMethodology, boolean isFwLayer) {
        throw new UnsupportedOperationException("PrepareObjectFactory.getApplication: not shipped");
    }

    /**
     * getProduct, getSkin and getAccessRole each take both rs and rsv, while most other
     * single-record getters here take rs alone.
     */
    public IPrepareObject getProduct(String name, String version, String label, String rs, String rsv) {
        throw new UnsupportedOperationException("PrepareObjectFactory.getProduct: not shipped");
    }

    public IPrepareObject getSkin(String name, String rs, String rsv, String inheritsFrom) {
        throw new UnsupportedOperationException("PrepareObjectFactory.getSkin: not shipped");
    }

    public IPrepareObject getDatabaseTable(String baseDerivesFrom, String className, String label, String description, String rs) {
        throw new UnsupportedOperationException("PrepareObjectFactory.getDatabaseTable: not shipped");
    }

    /**
     * All six parameters are String, including classGroupName, className and directedParent, so a
     * swapped pair compiles unnoticed.
     */
    public IPrepareObject getClassGroup(String classGroupName, String className, String directedParent, String label, String description, String rs) {
        throw new UnsupportedOperationException("PrepareObjectFactory.getClassGroup: not shipped");
    }

    public IPrepareObject getSecurityComponents(String builtOnAppName, String builtOnAppVersion) {
        throw new UnsupportedOperationException("PrepareObjectFactory.getSecurityComponents: not shipped");
    }

    /**
     * Takes no arguments, while the two getters after it take the admin values separately:
     * getDefaultAccessGroups takes two Strings and getDefaultAccessRoles takes one.
     */
    public IPrepareObject getDefaultAccessGroupsAndRoles() {
        throw new UnsupportedOperationException("PrepareObjectFactory.getDefaultAccessGroupsAndRoles: not shipped");
    }

    public IPrepareObject getDefaultAccessGroups(String adminRole, String additionalAdminRoles) {
        throw new UnsupportedOperationException("PrepareObjectFactory.getDefaultAccessGroups: not shipped");
    }

    public IPrepareObject getDefaultAccessRoles(String adminCloneFrom) {
        throw new UnsupportedOperationException("PrepareObjectFactory.getDefaultAccessRoles: not shipped");
    }

    /**
     * This getter and getClonedAccessGroup share their last three parameters, appName, appVersion
     * and rs; only the first differs, accessGroupContainer here against agToClone there.
     */
    public IPrepareObject getClonedAccessGroups(String accessGroupContainer, String appName, String appVersion, String rs) {
        throw new UnsupportedOperationException("PrepareObjectFactory.getClonedAccessGroups: not shipped");
    }

    public IPrepareObject getClonedAccessGroup(String agToClone, String appName, String appVersion, String rs) {
        throw new UnsupportedOperationException("PrepareObjectFactory.getClonedAccessGroup: not shipped");
    }

    /**
     * Ten parameters, nine of them String, whose order the compiler cannot check. A call must
     * follow the declaration exactly, for example suffix third and type fourth.
     */
    public IPrepareObject getAccessGroup(String appName, String appVersion, String suffix, String type, String label, String portalsList, String rolesList, String rs, String workPool, boolean manageableInAppStudio) {
        throw new UnsupportedOperationException("PrepareObjectFactory.getAccessGroup: not shipped");
    }

    public IPrepareObject getAccessRole(String name, String label, String description, String rs, String rsv, String cloneFrom, String dependentOn) {
        throw new UnsupportedOperationException("PrepareObjectFactory.getAccessRole: not shipped");
    }

    public IPrepareObject getOrgComponents(String defaultAccessGroup) {
        throw new UnsupportedOperationException("PrepareObjectFactory.getOrgComponents: not shipped");
    }

    public IPrepareObject getOrganization(String name, String label, String rs, String accessGroup, String tlc) {
        throw new UnsupportedOperationException("PrepareObjectFactory.getOrganization: not shipped");
    }

    /**
     * getDivision and getUnit both end with rs, while getOrganization places rs third, before
     * accessGroup and tlc.
     */
    public IPrepareObject getDivision(String orgName, String divName, String label, String rs) {
        throw new UnsupportedOperationException("PrepareObjectFactory.getDivision: not shipped");
    }

    public IPrepareObject getUnit(String orgName, String divName, String unitName, String label, String rs) {
        throw new UnsupportedOperationException("PrepareObjectFactory.getUnit: not shipped");
    }

    /**
     * Shares org, div, unit and workGroup with getUser, which takes them as its eighth to eleventh
     * parameters.
     */
    public IPrepareObject getUsers(String org, String div, String unit, String pw, String workGroup, String adminUserId, String adminUserName, String adminUserEmail) {
        throw new UnsupportedOperationException("PrepareObjectFactory.getUsers: not shipped");
    }

    /**
     * All twelve parameters are String, so only the declared order keeps arguments in place, with
     * firstAG before secondAG and rs last.
     */
    public IPrepareObject getUser(String id, String name, String email, String pw, String type, String firstAG, String secondAG, String org, String div, String unit, String workGroup, String rs) {
        throw new UnsupportedOperationException("PrepareObjectFactory.getUser: not shipped");
    }

    public IPrepareObject getWorkbaskets(String workGroup) {
        throw new UnsupportedOperationException("PrepareObjectFactory.getWorkbaskets: not shipped");
    }

    /**
     * getWorkbasket takes a workGroup and getWorkgroup takes a workbasket, so each record's getter
     * names the other.
     */
    public IPrepareObject getWorkbasket(String name, String org, String div, String unit, String workGroup, String label, String rs) {
        throw new UnsupportedOperationException("PrepareObjectFactory.getWorkbasket: not shipped");
    }

    public IPrepareObject getWorkgroup(String name, String label, String manager, String workbasket, String rs) {
        throw new UnsupportedOperationException("PrepareObjectFactory.getWorkgroup: not shipped");
    }

    /**
     * Takes two name-and-version pairs, impl first and fw second; since all four are String,
     * passing the pairs the other way round compiles.
     */
    public IPrepareObject getCasesAndData(String implAppName, String implAppVersion, String fwAppName, String fwAppVersion) {
        throw new UnsupportedOperationException("PrepareObjectFactory.getCasesAndData: not shipped");
    }

    /**
     * getCaseTypes, getCaseType and getDataTypes are the only getters taking ClipboardPage
     * arguments, and updateRsPrereqs is this one's sole boolean.
     */
    public IPrepareObject getCaseTypes(ClipboardPage containingPage, ClipboardPage appPage, String workpool, String rs, boolean updateRsPrereqs, String builtOnApp, String builtOnVersion) {
        throw new UnsupportedOperationException("PrepareObjectFactory.getCaseTypes: not shipped");
    }

    /**
     * Of twelve parameters, showInNewWork is the only boolean. rs and workPool come last in that
     * order, as they do in getAccessGroup.
     */
    public IPrepareObject getCaseType(ClipboardPage appPage, String cloneFromClass, String desiredClass, String desiredClassGroup, String label, String description, String workTypeName, String workPrefix, String workIcon, boolean showInNewWork, String rs, String workPool) {
        throw new UnsupportedOperationException("PrepareObjectFactory.getCaseType: not shipped");
    }

    public IPrepareObject getDataTypes(ClipboardPage dataTypesToLink, String appNameToLinkTo, String appVersionToLinkTo, String rs) {
        throw new UnsupportedOperationException("PrepareObjectFactory.getDataTypes: not shipped");
    }
}
