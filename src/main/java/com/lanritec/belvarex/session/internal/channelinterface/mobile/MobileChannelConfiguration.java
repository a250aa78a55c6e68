/*
 * Holds the settings of one mobile channel. The portal, access group, channel id, offline and
 * layout flags, offline data page and application handle are fixed at construction. The navigation
 * rule class and name and the native list data sources are set afterwards through setters. The
 * offline getters read straight from the offline data page on each call, so they see its current
 * contents, and they return null when no page was given.
 */
package com.lanritec.belvarex.session.internal.channelinterface.mobile;

import com.lanritec.belvarex.priv.runtime.mobile.IMobileChannelConfiguration;
import com.lanritec.belvarex.priv.runtime.mobile.NativeListDataSource;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.Collections;
import java.util.List;

/**
 * The settings of one mobile channel read from its mobile application page: portal, access group,
 * offline mode and its data, layout and, for native layouts, the navigation rule and the data
 * sources of its native lists.
 */
public class MobileChannelConfiguration implements IMobileChannelConfiguration {

    private static final String VERSION = "$Id: MobileChannelConfiguration.java $";

    private final String portalName;
    private final String accessGroupName;
    private final String channelId;
    /**
     * Filled by autoboxing the constructor's primitive flags, so this field and legacyLayout are
     * never null even though their getters return Boolean.
     */
    private final Boolean offlineEnabled;
    private final Boolean legacyLayout;
    private final ClipboardPage offlineData;
    private final String applicationHandle;

    /**
     * The navigation rule fields and the data source list stay mutable; both navigation fields are
     * null until their setters run.
     */
    private String navigationRuleClass;
    private String navigationRuleName;
    /**
     * Starts as the shared immutable empty list, so a channel with no native lists reads as empty
     * rather than null. The setter stores whatever it is given, null included, without copying it.
     */
    private List<NativeListDataSource> nativeListsDataSources = Collections.emptyList();

    public MobileChannelConfiguration(String portalName, String accessGroupName, String channelId, boolean offlineEnabled,
            boolean legacyLayout, ClipboardPage offlineData, String applicationHandle) {
        this.portalName = portalName;
        this.accessGroupName = accessGroupName;
        this.channelId = channelId;
        this.offlineEnabled = offlineEnabled;
        this.legacyLayout = legacyLayout;
        this.offlineData = offlineData;
        this.applicationHandle = applicationHandle;
    }

    public String getPortalName() {
        return portalName;
    }

    public String getAccessGroupName() {
        return accessGroupName;
    }

    public String getChannelId() {
        return channelId;
    }

    public Boolean isOfflineEnabled() {
        return offlineEnabled;
    }

    public Boolean isLegacyLayout() {
        return legacyLayout;
    }

    public String getNavigationRuleClass() {
        return navigationRuleClass;
    }

    public void setNavigationRuleClass(String navigationRuleClass) {
        this.navigationRuleClass = navigationRuleClass;
    }

    public String getNavigationRuleName() {
        return navigationRuleName;
    }

    public void setNavigationRuleName(String navigationRuleName) {
        this.navigationRuleName = navigationRuleName;
    }

    /**
     * @return the case types of the offline data (pyOfflineCases), or null without offline data
     */
    public ClipboardProperty getOfflineCases() {
        return offlineData == null ? null : offlineData.getIfPresent("pyOfflineCases");
    }

    public List<NativeListDataSource> getNativeListsDataSources() {
        return nativeListsDataSources;
    }

    public void setNativeListsDataSources(List<NativeListDataSource> nativeListsDataSources) {
        this.nativeListsDataSources = nativeListsDataSources;
    }

    /**
     * @return the key of the offline template of the offline data (pyOfflineTemplateKey), or null without offline data
     */
    public String getOfflineTemplateKey() {
        return offlineData == null ? null : offlineData.getString("pyOfflineTemplateKey");
    }

    /**
     * Returns the stored page itself, so changes made through it show up in getOfflineCases and
     * getOfflineTemplateKey.
     */
    public ClipboardPage getPyOfflineData() {
        return offlineData;
    }

    public String getApplicationHandle() {
        return applicationHandle;
    }
}
