/*
 * Splits one FTSSettings object into grouped setting objects held by a CleanedFTSSettings built
 * around the given node collection. generateCleanFTSSettings reads values from the source settings
 * and builds four groups: automated search alerts, notification, query and security. It sets each
 * group on the result, then attaches the whole source as the full settings. The class holds no
 * state and its only method is static.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.FTSNode;
import com.lanritec.platform.pegasearch.internal.FTSSettings;

import java.util.Collection;

/**
 * This class aims to transform FTS Settings to new Constructs.
 * Identifies the each setting components with proper values.
 */
public class FTSSettingsTransformer {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * settingsToClean is used directly, so passing null throws NullPointerException before any
     * result exists.
     */
    public static CleanedFTSSettings generateCleanFTSSettings(final Collection<FTSNode> ftsNodeCollection,
                                                              final FTSSettings settingsToClean) {

        final CleanedFTSSettings newCleanedFTSSettingsInstance = new CleanedFTSSettings(ftsNodeCollection);

        final AutomatedSearchAlertsSettings newAutomatedSearchAlertsSettingsInstance = new AutomatedSearchAlertsSettings(settingsToClean.isFileMonitoringEnabled(),
                        settingsToClean.getMonitoringFrequency());

        newCleanedFTSSettingsInstance.setAutomatedSearchAlertsSettings(newAutomatedSearchAlertsSettingsInstance);

        final NotificationSettings newNotificationSettingsInstance = new NotificationSettings(settingsToClean.isEmailNotificationsEnabled(),
                settingsToClean.isSearchHostNodeMonitoringEnabled());

        newCleanedFTSSettingsInstance.setNotificationSettings(newNotificationSettingsInstance);

        // The fuzzy flag travels with fuzziness, prefix length and max expansions in this
        // constructor order.
        final QuerySettings newQuerySettingsInstance = new QuerySettings(settingsToClean.isFuzzySearchEnabled(), settingsToClean.getFuzziness(),
                                                settingsToClean.getFuzzyPrefixLength(), settingsToClean.getFuzzyMaxExpansions());

        newCleanedFTSSettingsInstance.setQuerySettings(newQuerySettingsInstance);

        final SecuritySettings newSecuritySettingsInstance = new SecuritySettings(settingsToClean.isEncryptionEnabledForSearch(),
                settingsToClean.isObfuscationForSecuredProperties(),
                settingsToClean.includeOnlySelectedFieldsInFullTextSearch());

        newCleanedFTSSettingsInstance.setSecuritySettings(newSecuritySettingsInstance);

        // The source object is kept beside the extracted groups, so values not copied into any
        // group stay reachable through the result.
        newCleanedFTSSettingsInstance.setFullSettings(settingsToClean);

        return newCleanedFTSSettingsInstance;
    }
}
