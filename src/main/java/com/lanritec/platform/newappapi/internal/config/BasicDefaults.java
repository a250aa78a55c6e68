package com.lanritec.platform.newappapi.internal.config;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Reads the basic configuration from the root page passed in. Most values are read on demand at
 * call time, so the results follow later edits to that page.
 */
public class BasicDefaults {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final ClipboardPage configPage;

    /**
     * @param configPage
     *            root page with configuration data
     */
    public BasicDefaults(ClipboardPage configPage) {
        // The page is kept by reference. Nothing is looked up until a getter is called.
        this.configPage = configPage;
    }

    /**
     * Get the organization name.
     * @return Organization name.
     */
    public String getOrganizationName() {
        return configPage.getString(".pyOrganizationName");
    }

    /**
     * Get the organization label.
     * @return Organization label.
     */
    public String getOrganizationLabel() {
        return configPage.getString(".pyOrganizationLabel");
    }

    /**
     * Get the name of the org's top-level class.
     * @return Name of top-level class.
     */
    public String getOrganizationTopLevelClass() {
        return configPage.getString(".pyOrgTopLevelClass");
    }

    /**
     * Get the division name.
     * @return Division name.
     */
    public String getDivisionName() {
        return configPage.getString(".pyDivisionName");
    }

    /**
     * Get the division label.
     * @return Division label.
     */
    public String getDivisionLabel() {
        return configPage.getString(".pyDivisionLabel");
    }

    /**
     * Get the unit name.
     * @return Unit name.
     */
    public String getUnitName() {
        return configPage.getString(".pyUnitName");
    }

    /**
     * Get the unit label.
     * @return Unit label.
     */
    public String getUnitLabel() {
        return configPage.getString(".pyUnitLabel");
    }

    /**
     * Check if the base product is built on a Pega platform application.
     * @return <code>true</code> if base product is built on a Pega platform application; <code>false</code> otherwise.
     */
    public boolean isBuiltOnPega() {
        // The base-application name is compared case-insensitively against a fixed set of platform
        // application names. Any other name, including null, gives false, because equalsIgnoreCase
        // on a literal returns false for null.
        String builtOnApp = configPage.getString(".pyBuiltOnApplicationName");
        // To treat another platform application as Pega-based, add it to this list.
        return "BelvaRex".equalsIgnoreCase(builtOnApp) || "PegaDM".equalsIgnoreCase(builtOnApp) || "PegaMobile".equalsIgnoreCase(builtOnApp) || "PegaSocial".equalsIgnoreCase(builtOnApp);
    }

    /**
     * Check if the base product is built on a PAT layer.
     * @return <code>true</code> if base is built on the PAT layer; <code>false</code> otherwise.
     */
    public boolean isPegaApplicationTemplate() {
        // Uses the same property and the same case-insensitive matching as isBuiltOnPega, but
        // against the template application names. A name is expected to match at most one of the
        // two lists.
        String builtOnApp = configPage.getString(".pyBuiltOnApplicationName");
        return "ServiceRequest".equalsIgnoreCase(builtOnApp) || "RequestApproval".equalsIgnoreCase(builtOnApp) || "TaskTracker".equalsIgnoreCase(builtOnApp);
    }

    /**
     * Checks if the userSelectedLayer is equal to 'Framework'
     * @return <tt>true</tt> if the framework layer json page is to be built; <tt>false</tt> otherwise.
     */
    public boolean isBuildingFramework() {
        // This and isBuildingImpl read the same option. Any value other than the two names makes
        // both return false.
        return "Framework".equalsIgnoreCase(configPage.getString("pyCreateLayerOptionSelected"));
    }

    /**
     * Checks if the userSelectedLayer is equal to 'Implementation'
     * @return <tt>true</tt> if the implementation layer json page is to be built; <tt>false</tt> otherwise.
     */
    public boolean isBuildingImpl() {
        return "Implementation".equalsIgnoreCase(configPage.getString("pyCreateLayerOptionSelected"));
    }

    /**
     * Check if the BuildDivLayer checkbox is selected
     * @return <tt>true</tt> if the div layer json record page is to be built;
     *         <tt>false</tt> otherwise.
     */
    public boolean isBuildingDivisionLayer() {
        return configPage.getBoolean(".pyCreateDivisionClassLayer");
    }

    /**
     * Check if the BuildUnitLayer checkbox is selected along with the division layer
     * @return <tt>true</tt> if the Unit layer page is to be built;
     *         <tt>false</tt> otherwise.
     */
    public boolean isBuildingUnitLayer() {
        // A unit layer is built only when the division layer is also built. A checked unit box on
        // its own gives false.
        return isBuildingDivisionLayer() && configPage.getBoolean(".pyCreateUnitClassLayer");
    }

    /**
     * Get the .pyImplementationAppInfo page or .pyFrameworkAppInfo page
     * @return the implementation/framework page
     */
    public ClipboardPage getApplicationPage() {
        // Any option other than Implementation, including a missing or unknown one, falls back to
        // the framework page. The page is resolved again on every call, so the application getters
        // below always follow the current option.
        return isBuildingImpl()
                ? configPage.getPage(".pyImplementationAppInfo")
                : configPage.getPage(".pyFrameworkAppInfo");
    }

    /**
     * Get the application name.
     * @return Application name.
     */
    public String getApplicationName() {
        // The application-level getters from here on read from whichever page getApplicationPage
        // picks at the moment of the call.
        return getApplicationPage().getString("pyProductName");
    }

    /**
     * Get the application version.
     * @return Application version.
     */
    public String getApplicationVersion() {
        return getApplicationPage().getString("pyProductVersion");
    }

    /**
     * Get the application label.
     * @return Application label.
     */
    public String getApplicationLabel() {
        return getApplicationPage().getString("pyLabel");
    }

    /**
     * Get the application description.
     * @return Application description.
     */
    public String getApplicationDescription() {
        return getApplicationPage().getString("pyDescription");
    }

    /**
     * Get the base application name.
     * @return Base application name.
     */
    public String getBuiltOnApplicationName() {
        return getApplicationPage().getString("pyDependsOnName");
    }

    /**
     * Get the base application version.
     * @return Base application version.
     */
    public String getBuiltOnApplicationVersion() {
        return getApplicationPage().getString("pyDependsOnVersion");
    }

    /**
     * Get the application skin.
     * @return Application skin.
     */
    public String getSkin() {
        return getApplicationPage().getString("pySkinType");
    }

    /**
     * Get the project methodology of the application.
     * @return Project methodology.
     */
    public String getProjectMethodology() {
        return getApplicationPage().getString("pyProjectMethodology");
    }

    /**
     * Get the root class of the organization layer.
     * @return .pyOrgRootClass.
     */
    public String getOrgRootClass() {
        // From here the class and ruleset names are read straight from the root page. They do not
        // depend on the framework/implementation choice.
        return configPage.getString("pyOrgRootClass");
    }

    /**
     * Get the framework class of the organization layer.
     * @return .pyOrgFWClass.
     */
    public String getOrgFwClass() {
        return configPage.getString("pyOrgFWClass");
    }

    /**
     * Get the data class of the organization layer.
     * @return .pyOrgDataClass.
     */
    public String getOrgDataClass() {
        return configPage.getString("pyOrgDataClass");
    }

    /**
     * Get the Int class of the organization layer.
     * @return .pyOrgIntClass.
     */
    public String getOrgIntClass() {
        return configPage.getString("pyOrgIntClass");
    }

    /**
     * Get the framework layer class.
     * @return <code>.pyFrameworkLayerClass</code>
     */
    public String getFwLayerClass() {
        return configPage.getString("pyFrameworkLayerClass");
    }

    /**
     * Get the framework data class.
     * @return <code>.pyFrameworkDataClass</code>
     */
    public String getFwDataClass() {
        return configPage.getString("pyFrameworkDataClass");
    }

    /**
     * Get the framework Int class.
     * @return <code>.pyFrameworkIntClass</code>
     */
    public String getFwIntClass() {
        return configPage.getString("pyFrameworkIntClass");
    }

    /**
     * Get the class group for framework.
     * @return Class group for framework.
     */
    public String getFwClassGroup() {
        return configPage.getString("pyFrameworkClassGroup");
    }

    /**
     * Get the framework UI page class.
     * @return <code>.pyFrameworkUIPagesClass</code>
     */
    public String getFwUIPageClass() {
        return configPage.getString("pyFrameworkUIPagesClass");
    }

    /**
     * Get the div layer class.
     * @return <code>.pyDivisionLayerClass</code>
     */
    public String getDivLayerClass() {
        return configPage.getString("pyDivisionLayerClass");
    }

    /**
     * Get the div data class.
     * @return <code>.pyDivisionDataClass</code>
     */
    public String getDivDataClass() {
        return configPage.getString("pyDivisionDataClass");
    }

    /**
     * Get the div Int class.
     * @return <code>.pyDivisionIntClass</code>
     */
    public String getDivIntClass() {
        return configPage.getString("pyDivisionIntClass");
    }

    /**
     * Get the unit layer class.
     * @return <code>.pyUnitLayerClass</code>
     */
    public String getUnitLayerClass() {
        return configPage.getString("pyUnitLayerClass");
    }

    /**
     * Get the unit data class.
     * @return <code>.pyUnitDataClass</code>
     */
    public String getUnitDataClass() {
        return configPage.getString("pyUnitDataClass");
    }

    /**
     * Get the unit Int class.
     * @return <code>.pyUnitIntClass</code>
     */
    public String getUnitIntClass() {
        return configPage.getString("pyUnitIntClass");
    }

    /**
     * Get the application layer class.
     * @return <code>.pyAppLayerClass</code>
     */
    public String getAppLayerClass() {
        return configPage.getString("pyAppLayerClass");
    }

    /**
     * Get the application data class.
     * @return <code>.pyAppDataClass</code>
     */
    public String getAppDataClass() {
        return configPage.getString("pyAppDataClass");
    }

    /**
     * Get the application Int class.
     * @return <code>.pyAppIntClass</code>
     */
    public String getAppIntClass() {
        return configPage.getString("pyAppIntClass");
    }

    /**
     * Get the application class group.
     * @return <code>.pyAppClassGroup</code>
     */
    public String getAppClassGroup() {
        return configPage.getString("pyAppClassGroup");
    }

    /**
     * Get the application UI page class.
     * @return <code>.pyAppUIPagesClass</code>
     */
    public String getAppUIPageClass() {
        return configPage.getString("pyAppUIPagesClass");
    }

    /**
     * Get the application UI page class of base product.
     * @return <code>.pyBuiltOnAppUIPagesClass</code>
     */
    public String getBuiltOnUIPageClass() {
        return configPage.getString("pyBuiltOnAppUIPagesClass");
    }

    /**
     * Get the organization ruleset name.
     * @return <code>.pyAppRuleSetOrg</code>
     */
    public String getOrgRsName() {
        // The ruleset-name getters follow the same pattern: each one reads a single property by
        // name from the root page.
        return configPage.getString("pyAppRuleSetOrg");
    }

    /**
     * Get the organization Int RS name.
     * @return <code>.pyAppRuleSetOrgInt</code>
     */
    public String getOrgIntRsName() {
        return configPage.getString("pyAppRuleSetOrgInt");
    }

    /**
     * Get the div ruleset name.
     * @return <code>.pyAppRuleSetDivision</code>
     */
    public String getDivRsName() {
        return configPage.getString("pyAppRuleSetDivision");
    }

    /**
     * Get the div Int RS name.
     * @return <code>.pyAppRuleSetDivisionInt</code>
     */
    public String getDivIntRsName() {
        return configPage.getString("pyAppRuleSetDivisionInt");
    }

    /**
     * Get the unit ruleset name.
     * @return <code>.pyAppRuleSetUnit</code>
     */
    public String getUnitRsName() {
        return configPage.getString("pyAppRuleSetUnit");
    }

    /**
     * Get the unit Int RS name.
     * @return <code>.pyAppRuleSetUnitInt</code>
     */
    public String getUnitIntRsName() {
        return configPage.getString("pyAppRuleSetUnitInt");
    }

    /**
     * Get the fw ruleset name.
     * @return <code>.pyAppRuleSetNameFW</code>
     */
    public String getFwRsName() {
        return configPage.getString("pyAppRuleSetNameFW");
    }

    /**
     * Get the fw Int RS name.
     * @return <code>.pyAppRuleSetNameFWInt</code>
     */
    public String getFwIntRsName() {
        return configPage.getString("pyAppRuleSetNameFWInt");
    }

    /**
     * Get the implementation ruleset name.
     * @return <code>.pyAppRuleSetName</code>
     */
    public String getImplRsName() {
        return configPage.getString("pyAppRuleSetName");
    }

    /**
     * Get the Impl Int RS name.
     * @return <code>.pyAppRuleSetNameInt</code>
     */
    public String getImplIntRsName() {
        return configPage.getString("pyAppRuleSetNameInt");
    }
}
