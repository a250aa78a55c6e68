package com.lanritec.platform.newappapi.internal.config;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Within Advanced Settings page, one can set following: Application Structure, Application
 * Version, UI Skin, Org Layer Class, Div Layer Class, Unit Layer Class, App Layer Class, and Class
 * Group Name to create.
 */
public class AdvancedSettings {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final ClipboardPage advSettingsPg;

    /**
     * The embedded page is looked up once, here. Every getter reads from this same page, so a
     * later change to which page sits under .pyAdvancedApplicationSettings is not seen by this
     * object.
     */
    public AdvancedSettings(ClipboardPage configPage) {
        advSettingsPg = configPage.getPage(".pyAdvancedApplicationSettings");
    }

    /**
     * Get the application structure.
     * 
     * @return Application structure.
     */
    public String getApplicationStructure() {
        // The getters below each read one property of the advanced-settings page at call time.
        // None of them caches or checks the value.
        return advSettingsPg.getString(".pyApplicationStructure");
    }

    /**
     * Get the application version.
     * 
     * @return Application version.
     */
    public String getApplicationVersion() {
        return advSettingsPg.getString(".pyApplicationVersion");
    }

    /**
     * Get the application skin.
     * 
     * @return Application skin.
     */
    public String getApplicationSkin() {
        return advSettingsPg.getString(".pyApplicationSkin");
    }

    /**
     * Get the organization layer class.
     * 
     * @return Organization layer class.
     */
    public String getOrgLayerClass() {
        return advSettingsPg.getString(".pyOrgLayerClass");
    }

    /**
     * Get the division layer class.
     * 
     * @return Division layer class.
     */
    public String getDivLayerClass() {
        return advSettingsPg.getString(".pyDivLayerClass");
    }

    /**
     * Get the unit layer class.
     * 
     * @return Unit layer class.
     */
    public String getUnitLayerClass() {
        return advSettingsPg.getString(".pyUnitLayerClass");
    }

    /**
     * Get the application layer class.
     * 
     * @return Application layer class.
     */
    public String getAppLayerClass() {
        return advSettingsPg.getString(".pyAppLayerClass");
    }

    /**
     * Get the group name.
     * 
     * @return Group name of classes to create.
     */
    public String getClassGroupName() {
        return advSettingsPg.getString(".pyClassGroupName");
    }

    /**
     * Check if a UI Kit layer is to be created.
     * 
     * @return <tt>true</tt> if the UI Kit layer is to be created; <tt>false</tt> otherwise.
     */
    public boolean isAddingUIKit() {
        // The boolean getters read the flag fresh on each call, so a change to the page between
        // calls shows up in the next result.
        return advSettingsPg.getBoolean(".pyAddUiKitLayer");
    }

    /**
     * Check if demo operators are to be created.
     * 
     * @return <tt>true</tt> if demo operators are to be created; <tt>false</tt> otherwise.
     */
    public boolean isCreatingDemoOperators() {
        return advSettingsPg.getBoolean(".pyCreateDemoOperators");
    }

    /**
     * Check if role name cloning is to be skipped.
     * 
     * @return <tt>true</tt> if role name cloning is to be skipped; <tt>false</tt> otherwise.
     */
    public boolean isSkippingRoleNameCloning() {
        return advSettingsPg.getBoolean(".pySkipRoleNameCloning");
    }

    /**
     * Check if DX API should be used.
     * 
     * @return <tt>true</tt> if this API should be used; <tt>false</tt> otherwise.
     */
    public boolean isUseDXAPI() {
        // This flag selects whether the DX API should be used for generation.
        return advSettingsPg.getBoolean(".pyUseDXAPI");
    }
}
