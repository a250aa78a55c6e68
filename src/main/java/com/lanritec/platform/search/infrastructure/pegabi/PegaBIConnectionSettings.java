package com.lanritec.platform.search.infrastructure.pegabi;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.lanritec.belvarex.exec.external.basic.SystemSettings;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.environment.configuration.Env;

import java.util.Objects;

import javax.inject.Inject;

import org.apache.http.HttpHost;

/** Manages connection settings for Pega BI indexing. */
public class PegaBIConnectionSettings {
    // register version with Pega
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /** Value for {@code enforceConnector} configuration that causes that no connector will be enforced. */
    public static final int DETECT_CONNECTOR = -1;

    private final PegaBIStaticConfiguration staticConfiguration;

    private final SystemSettings settings;

    /** Create an object that holds settings for connection to Pega BI for index operations. */
    @Inject
    public PegaBIConnectionSettings(Configuration configuration, SystemSettings settings) {
        // Binds the environment-backed static settings once, so later reads of path, token and
        // connector never re-read configuration.
        this(configuration.bind(PegaBIStaticConfiguration.class), settings);
    }

    @VisibleForTesting
    public PegaBIConnectionSettings(PegaBIStaticConfiguration staticConfiguration, SystemSettings settings) {
        // Both collaborators are required; passing null fails here rather than on the first
        // settings lookup.
        this.staticConfiguration = Objects.requireNonNull(staticConfiguration);
        this.settings = Objects.requireNonNull(settings);
    }

    /**
     * Return base URL to Pega BI API, read from the {@code PegaBISystemURL} setting of {@code Pega-Reporting}.
     *
     * @return URL to Pega BI API, or an empty or {@code null} value when not configured.
     */
    public String getPegaBISystemURL() {
        // Read on every call, so a change to the dynamic setting is seen without rebuilding this
        // object.
        return settings.getDynamic("Pega-Reporting", "PegaBISystemURL", true);
    }

    /** @return {@code true} if configuration contains the URL of Pega BI API. */
    public boolean isPegaBIConfigured() {
        return !Strings.isNullOrEmpty(getPegaBISystemURL());
    }

    /** @return {@code true} when enforcement of HTTP connector is defined. */
    public boolean isConnectorEnforced() {
        // Any value other than -1, including 0 or other negatives, counts as an enforced connector
        // ID.
        return staticConfiguration.enforceConnector != DETECT_CONNECTOR;
    }

    /** @return ID of HTTP connector that will be enforced in communication with Pega BI or {@link #DETECT_CONNECTOR}. */
    public int getEnforcedConnectorId() {
        return staticConfiguration.enforceConnector;
    }

    /** @return entity with information about Pega BI application, url and credentials. */
    public PegaBIEndpoint createPegaBIEndpoint(String appId, String teamId) {
        // HttpHost.create rejects a null or unparsable URL, so check isPegaBIConfigured first.
        // With the default empty token the header is just "Bearer ".
        return new PegaBIEndpoint(HttpHost.create(getPegaBISystemURL()),
            generateApiPath(appId, teamId), "Bearer " + staticConfiguration.apiToken);
    }

    /**
     * Fills the configured path template. For example, "/apps/$appId$/teams/$teamId$" with appId
     * "a1" and teamId "t2" gives "/apps/a1/teams/t2".
     */
    private String generateApiPath(String appId, String teamId) {
        // A null ID becomes an empty string, so its placeholder is removed instead of the text
        // "null" being inserted.
        appId = null == appId ? "" : appId;
        teamId = null == teamId ? "" : teamId;

        return staticConfiguration.apiPath
            .replace("$appId$", appId)
            .replace("$teamId$", teamId);
    }

    /** Binding for PegaBI interface configuration. */
    public static class PegaBIStaticConfiguration {
        final String apiPath;
        final String apiToken;
        final int enforceConnector;

        public PegaBIStaticConfiguration(
            @Env(name = "pegaBi/indexing/path",
                defaultValue = "",
                description = "Development-only: path to Pega BI application, when using engine HTTP connector") String apiPath,
            @Env(name = "pegaBi/indexing/token",
                defaultValue = "",
                description = "Development-only: API token for Pega BI, when using engine HTTP connector") String apiToken,
            @Env(name = "pegaBi/indexing/enforceConnector",
                defaultValue = "-1",
                description = "Development-only: enforces using a certain HTTP connector by Pega BI Indexing") int enforceConnector) {
            // The @Env defaults are empty strings, so null here means the binding failed, not that
            // the value is merely absent.
            this.apiPath = Objects.requireNonNull(apiPath);
            this.apiToken = Objects.requireNonNull(apiToken);
            this.enforceConnector = enforceConnector;
        }
    }

}
