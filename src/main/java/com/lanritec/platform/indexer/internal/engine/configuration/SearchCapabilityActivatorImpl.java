/*
 * Maps each search capability to a Checker that decides whether that capability is active, using
 * the SRS connection settings, the indexer settings and the full-text search settings. The rules
 * are lambdas that read those settings each time they run, so their answers follow the current
 * configuration rather than the values at construction. The injected constructor builds the
 * default rules and passes them to the package-private constructor, which tests can call directly
 * with their own map.
 */
package com.lanritec.platform.indexer.internal.engine.configuration;

import static com.lanritec.belvarex.priv.search.nextgen.SearchCapability.*;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.SearchCapability;
import com.lanritec.belvarex.priv.search.nextgen.SettingsAPI;
import com.lanritec.platform.indexer.engine.configuration.IndexerSettings;
import com.lanritec.platform.search.CapabilityActivator;
import com.lanritec.platform.search.infrastructure.srs.SRSConnectionSettings;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * An activator based on SRS connection and system settings
 */
public class SearchCapabilityActivatorImpl implements CapabilityActivator {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * The map is keyed by capability. A capability without a rule has no entry.
     */
    private final EnumMap<SearchCapability, Checker> capabilityRules;

    @Inject
    public SearchCapabilityActivatorImpl(SRSConnectionSettings connectionSettings, IndexerSettings settings,
        SettingsAPI ftsSettings) {
        this(initDefaultSearchRules(connectionSettings, settings, ftsSettings));
    }

    @VisibleForTesting
    SearchCapabilityActivatorImpl(Map<SearchCapability, Checker> capabilitiesRules) {
        capabilityRules = new EnumMap<>(SearchCapability.class);
        // ImmutableMap.copyOf throws NullPointerException on a null key or value, so a null rule
        // is rejected at construction before the entries are copied into the EnumMap.
        capabilityRules.putAll(ImmutableMap.copyOf(capabilitiesRules));
    }

    @Override
    public Checker provideCapabilityActivationRule(SearchCapability capability) {
        // Returns null for a capability that has no rule.
        return capabilityRules.get(capability);
    }

    @Override
    public Map<SearchCapability, Checker> provideCapabilityActivationRules() {
        // Returns the held map itself, not a copy.
        return capabilityRules;
    }

    private static Map<SearchCapability, Checker> initDefaultSearchRules(final SRSConnectionSettings connectionSettings,
        final IndexerSettings settings, SettingsAPI ftsSettings) {
        Map<SearchCapability, Checker> activationCheckerMap = new HashMap<>();
        // Most SRS capabilities are active exactly when a service URL is configured.
        activationCheckerMap.put(SRS_PUBLISH_DEFAULT_DATA_MODEL, () -> connectionSettings.getServiceUrl().isPresent());
        activationCheckerMap.put(SRS_RESET_DATA_MODEL, () -> connectionSettings.getServiceUrl().isPresent());
        activationCheckerMap.put(SRS_INDEX_DATA, () -> connectionSettings.getServiceUrl().isPresent());
        // For example, with a URL present and the SRS searcher enabled, this rule is true, while
        // ES_SEARCH_DATA is true only if the deployment is not external.
        activationCheckerMap.put(SRS_SEARCH_DATA,
            () -> connectionSettings.getServiceUrl().isPresent() && ftsSettings.isSRSSearcherEnabled());
        activationCheckerMap.put(SRS_GET_STATISTICS, () -> connectionSettings.getServiceUrl().isPresent());
        activationCheckerMap.put(SRS_SHOW_LANDING_PAGE, () -> connectionSettings.getServiceUrl().isPresent());
        // This rule depends only on the attachments flag, which SearchCapabilityTogglerImpl flips.
        activationCheckerMap.put(SRS_INDEX_ATTACHMENTS, settings::isAttachmentsEnabled);
        activationCheckerMap.put(SRS_STARTUP_CHECK, () -> connectionSettings.getServiceUrl().isPresent());
        activationCheckerMap
            .put(ES_INITIALIZE_SEARCH, () -> !externalSearchService(ftsSettings) && ftsSettings.isDistributedSearchMode());
        activationCheckerMap.put(ES_SHOW_LANDING_PAGE, () -> !externalSearchService(ftsSettings));
        // ES search stays active unless the deployment is external and the SRS searcher is also
        // enabled.
        activationCheckerMap
            .put(ES_SEARCH_DATA, () -> !externalSearchService(ftsSettings) || !ftsSettings.isSRSSearcherEnabled());
        activationCheckerMap.put(ES_INDEX_DATA, () -> !externalSearchService(ftsSettings));
        activationCheckerMap.put(ES_INITIALIZE_EMBEDDED_CLUSTER,
            () -> !externalSearchService(ftsSettings) && !ftsSettings.isClientServerMode() );

        activationCheckerMap.put(ES_INITIALIZE_CLUSTER,
            () -> !externalSearchService(ftsSettings) && ftsSettings.isDistributedMode());
        activationCheckerMap.put(ENGINE_SEARCH_DATA,
            () -> connectionSettings.getServiceUrl().isPresent() || ftsSettings.isDistributedSearchMode());
        // Lucene starts only when none of the other engines apply: the deployment is not external,
        // distributed search is off and no service URL is set.
        activationCheckerMap.put(LUCENE_INITIALIZE_SEARCH,
            () -> !externalSearchService(ftsSettings) && !ftsSettings.isDistributedSearchMode() && !connectionSettings
                .getServiceUrl().isPresent());
        activationCheckerMap.put(ENABLE_EXPERIMENTAL_FEATURES, ftsSettings::isExperimentalFeatureEnabled);

        return activationCheckerMap;
    }

    private static boolean externalSearchService(final SettingsAPI ftsSettings) {
        // The comparison ignores case. A null deployment type gives false, so the ES rules treat
        // it as not external.
        return "ExternalSearchService".equalsIgnoreCase(ftsSettings.getSearchDeploymentType());
    }
}
