/*
 * Reads the stream service environment settings and, during construction, picks an SPI resource
 * provider and copies the settings into stream.* JVM system properties. The constructor calls
 * initProviderConfig, which first runs the steps that apply to every provider type (temp
 * directory, per-category retention, name pattern, partition count) and then branches on the
 * provider type. StreamService gets a remote provider at the configured URL, with an optional
 * tenant header and JWT bearer authentication, plus security properties. ExternalKafka gets the
 * classpath provider, a required broker URL, the replication factor and security properties.
 * Internal gets the classpath provider and cluster-derived SSL properties. Any failure is rethrown
 * as StreamServiceException, so a bad setting makes the constructor fail. The getters read
 * envConfiguration on every call.
 */
package com.lanritec.platform.stream;

import com.lanritec.fnx.stream.spi.loader.ClassPathSPIResourceProvider;
import com.lanritec.fnx.stream.spi.loader.AuthenticationType;
import com.lanritec.fnx.stream.spi.loader.RemoteSPIResourceProvider;
import com.lanritec.fnx.stream.spi.loader.RemoteSPIResourceProviderBuilder;
import com.lanritec.fnx.stream.spi.loader.SPIResourceProvider;
import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.platform.cluster.internal.ClusterConfiguration;
import com.lanritec.platform.environment.CustomerDeploymentIdProvider;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.environment.configuration.EnvironmentSetting;
import com.lanritec.platform.environment.configuration.EnvironmentSettings;
import com.lanritec.platform.environment.internal.CustomerDeploymentIdProviderImpl;
import com.lanritec.platform.securitycore.JWTAccessException;
import com.lanritec.platform.securitycore.SecurityCore;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.Optional;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

import static com.lanritec.platform.environment.configuration.EnvironmentSettings.describe;
import static com.lanritec.platform.environment.configuration.EnvironmentSettings.env;

public class StreamServiceConfiguration {
    private static final String VERSION = "$Id$";

    /**
     * Header that carries the deployment tenant id to the remote provider, sent only when an id is
     * available.
     */
    private static final String TENANT_HEADER = "X-TenantId";
    /**
     * Provider location used for both the ExternalKafka and Internal modes.
     */
    static final String INTERNAL_PROVIDER_PATH = "classpath://stream-provider/spi.json";
    /**
     * Used only for ExternalKafka when no name pattern is configured; it is then passed through
     * StreamNamePatternConverter like a configured pattern.
     */
    static final String EXTERNAL_KAFKA_STREAM_NAME_PATTERN_DEFAULT = "pega-{stream.name}";

    private final ClusterConfiguration clusterConfiguration;
    /**
     * Not final because it is assigned inside initProviderConfig by setClassPathProvider or
     * setStreamProvider, depending on the branch taken.
     */
    private SPIResourceProvider spiProvider;
    private final Supplier<Settings> settings;
    private final SecurityCore securityCore;
    private final CustomerDeploymentIdProvider deploymentProvider;

    /**
     * Settings whose default is null count as absent, and setSystemPropertySafely skips them, so
     * no system property is written for them.
     */
    static EnvironmentSetting<Boolean> shouldValidateStreamAPI =  env("services/stream/validate", false,
            describe("Validate stream service on startup"));
    /**
     * Defaults to Internal; parseProviderType needs the exact, case-sensitive enum constant name.
     */
    static EnvironmentSetting<ProviderType> streamProvider = env("services/stream/provider", ProviderType.Internal,
            ProviderType -> parseProviderType(ProviderType), describe("Stream service provider"));
    static EnvironmentSetting<String> streamProviderUrl = env("services/stream/provider/url", (String)null,
            describe("Stream service provider URL"));
    /**
     * Alternate key for the provider URL; getStreamProviderUrl reads it only when the older key is
     * unset.
     */
    static EnvironmentSetting<String> streamProviderUrl_New = env("services/stream/provider_url", (String)null,
            describe("Stream service provider URL"));
    static EnvironmentSetting<String> streamBrokerUrl = env("services/stream/broker/url", (String)null,
            describe("Stream service broker URL"));
    static EnvironmentSetting<String> streamReplicationFactor = env("services/stream/external/replication/factor", (String)null,
            describe("Stream service replication factor"));
    /**
     * Because of the PLAINTEXT default, stream.security.protocol is always set in the
     * StreamService and ExternalKafka modes.
     */
    static EnvironmentSetting<String> streamSecurityProtocol = env("services/stream/encryption/security/protocol", "PLAINTEXT", describe("Stream service security protocol"));
    static EnvironmentSetting<String> streamTrustStorePath = env("services/stream/encryption/truststore/path", (String)null, describe("Stream service trust store path"));
    static EnvironmentSetting<String> streamTrustStorePassword = env("services/stream/encryption/truststore/password", (String)null, describe("Stream service trust store password"));
    static EnvironmentSetting<String> streamKeyStorePath = env("services/stream/encryption/keystore/path", (String)null, describe("Stream service key store path"));
    static EnvironmentSetting<String> streamKeyStorePassword = env("services/stream/encryption/keystore/password", (String)null, describe("Stream service key store password"));
    static EnvironmentSetting<String> streamKeyPassword = env("services/stream/encryption/key/password", (String)null, describe("Stream service key password"));
    static EnvironmentSetting<String> saslMechanism = env("services/stream/encryption/sasl/mechanism", (String)null, describe("Stream service SASL mechanism"));
    static EnvironmentSetting<String> saslJaasConfig = env("services/stream/encryption/sasl/jaas/config", (String)null, describe("Stream service SASL JAAS Config"));
    static EnvironmentSetting<String> streamNamePattern = env("services/stream/name/pattern", (String)null, describe("Stream name pattern in format prefix%suffis"));
    static EnvironmentSetting<String> topicPartitionCountLegacy = env("dsm/services/stream/pyTopicPartitionsCount",(String)null,
            describe("Stream service default partition count"));

    private final Configuration envConfiguration;

    StreamServiceConfiguration(Configuration envConfiguration, ClusterConfiguration clusterConfiguration, Supplier<Settings> settings, SecurityCore securityCore) {
        this.envConfiguration = envConfiguration;
        this.clusterConfiguration = clusterConfiguration;
        this.settings = settings;
        this.securityCore = securityCore;
        this.deploymentProvider = new CustomerDeploymentIdProviderImpl();
        // Runs last, because the configuration steps read every field assigned above.
        initProviderConfig();
    }

    boolean shouldValidateStreamService() {
        return envConfiguration.get(shouldValidateStreamAPI);
    }

    SPIResourceProvider getSPIProvider(){
        return spiProvider;
    }

    public String getStreamBrokerUrl() {
        return envConfiguration.get(streamBrokerUrl);
    }

    public ProviderType getProviderType() {
        return envConfiguration.get(streamProvider);
    }

    public String getReplicationFactor() {
        return envConfiguration.get(streamReplicationFactor);
    }

    String getSecurityProtocol() {
        return envConfiguration.get(streamSecurityProtocol);
    }

    String getKeyStorePath() {
        return envConfiguration.get(streamKeyStorePath);
    }

    String getTrustStorePath() {
        return envConfiguration.get(streamTrustStorePath);
    }

    String getKeyStorePassword() {
        return envConfiguration.get(streamKeyStorePassword);
    }

    String getTrustStorePassword() {
        return envConfiguration.get(streamTrustStorePassword);
    }

    String getKeyPassword() {
        return envConfiguration.get(streamKeyPassword);
    }

    String getSaslMechanism() {
        return envConfiguration.get(saslMechanism);
    }

    String getSaslJaasConfig() {
        return envConfiguration.get(saslJaasConfig);
    }

    private void initProviderConfig() {
        try {
            // These four steps run for every provider type, before the provider-specific branch.
            configureStreamTmpDirectory();
            configureStreamCategoryRetentionPeriods();
            configureStreamNamePattern(getProviderType());
            configureStreamPartitionCount();

            switch (getProviderType()) {
                case StreamService:
                    setStreamProvider();
                    setStreamSecurityProperties();
                    break;

                case ExternalKafka:
                    setClassPathProvider();
                    String brokerUrl = getStreamBrokerUrl();
                    // A whitespace-only broker URL is rejected as well, because isBlank treats it
                    // like null.
                    if (StringUtils.isBlank(brokerUrl)) {
                        throw new StreamServiceException(String.format("'%s' isn't provided.", streamBrokerUrl.getKey()));
                    }
                    setStreamBrokerUrl(brokerUrl);
                    // An unset replication factor is null, so no property is written for it.
                    setStreamReplicationFactor(getReplicationFactor());
                    setStreamSecurityProperties();
                    break;

                case Internal:
                    setClassPathProvider();
                    setClusterSecurityProperties();
                    break;
            }
        } catch (Exception e) {
            // StreamServiceException thrown inside the block is wrapped again, so callers always
            // get this message with the first failure as its cause.
            throw new StreamServiceException("Failed to configure StreamAPI provider", e);
        }
    }

    private void configureStreamTmpDirectory() {
        // A null temp path leaves stream.tmp.dir unset; a temp path of /tmp gives
        // /tmp/extractedFiles on a Unix separator.
        String tmpDir = settings.get().getTempPath();
        if (tmpDir != null) {
            setSystemPropertySafely("stream.tmp.dir", settings.get().getTempPath() + File.separator + "extractedFiles");
        }
    }

    private void setClassPathProvider() {
        try {
            // Failing to parse the constant URI is turned into IllegalArgumentException and then
            // wrapped by initProviderConfig.
            spiProvider = new ClassPathSPIResourceProvider(new URI(INTERNAL_PROVIDER_PATH));
        } catch (Exception e) {
            throw new IllegalArgumentException(String.format("Illegal provider uri '%s'", INTERNAL_PROVIDER_PATH), e);
        }
    }

    private void setStreamProvider() {
        // Read before the try, so a missing URL keeps its own message and is not reported as an
        // illegal provider uri.
        String url = getStreamProviderUrl();
        try {
            final RemoteSPIResourceProviderBuilder builder = RemoteSPIResourceProvider.builder(new URL(url));
            final Optional<String> deploymentTenantId = deploymentProvider.provide();
            if(deploymentTenantId.isPresent()) {
                builder.withHeader(TENANT_HEADER, deploymentTenantId.get());
            }
            // The builder gets a supplier rather than a token, so every call to that supplier
            // fetches a new token.
            if (securityCore.getJWTAccess().isJWTAuthEnabled()) {
                builder.withAuthentication(AuthenticationType.BEARER, getJWTSupplier());
            }
            spiProvider  = builder.build();
        } catch (Exception e) {
            throw new IllegalArgumentException(String.format("Illegal provider uri '%s'", url), e);
        }
    }

    /**
     * The checked JWTAccessException is turned into the unchecked StreamServiceException, because
     * Supplier.get cannot throw checked exceptions.
     */
    Supplier<String> getJWTSupplier() {
        return () -> {
            try {
                return securityCore.getJWTAccess().getTokenForServiceAccess();
            } catch (JWTAccessException e) {
                throw new StreamServiceException("Unable to obtain jwt token for authentication", e);
            }
        };
    }

    String getStreamProviderUrl() {
        // The older key wins when both keys are set; when only provider_url is set, its value is
        // used.
        String url = envConfiguration.get(streamProviderUrl) == null
                ? envConfiguration.get(streamProviderUrl_New) : envConfiguration.get(streamProviderUrl);
        if (url == null) {
            throw new IllegalArgumentException(streamProviderUrl.getKey() + " must be defined when " + streamProvider.getKey() + " is set to StreamService");
        }
        return url;
    }

    private void setStreamBrokerUrl(String brokerUrl) {
        setSystemPropertySafely("stream.broker.url", brokerUrl);
    }

    private void setStreamReplicationFactor(String replicationFactor) {
        setSystemPropertySafely("stream.replication.factor", replicationFactor);
    }

    private void setStreamSecurityProperties() {
        String securityProtocol = getSecurityProtocol();

        setSystemPropertySafely("stream.security.protocol", securityProtocol);

        // Store locations and passwords are set only for SSL or SASL_SSL, in any case;
        // SASL_PLAINTEXT skips them, but the SASL settings below still apply.
        if ("ssl".equalsIgnoreCase(securityProtocol) || "sasl_ssl".equalsIgnoreCase(securityProtocol)) {
            setSystemPropertySafely("stream.ssl.truststore.location", getTrustStorePath());
            setSystemPropertySafely("stream.ssl.truststore.password", getTrustStorePassword());
            setSystemPropertySafely("stream.ssl.keystore.location", getKeyStorePath());
            setSystemPropertySafely("stream.ssl.keystore.password", getKeyStorePassword());
            setSystemPropertySafely("stream.ssl.key.password", getKeyPassword());
        }

        // Set whatever the protocol is, whenever a value is configured.
        setSystemPropertySafely("stream.sasl.mechanism", getSaslMechanism());
        setSystemPropertySafely("stream.sasl.jaas.config", getSaslJaasConfig());
    }

    private void setClusterSecurityProperties() {
        // Used only in Internal mode. Without cluster encryption no security property is written;
        // with it, SSL is forced and the stores come from the cluster configuration.
        if(clusterConfiguration.isEncryptionEnabled()) {
            StreamClusterSecurity streamClusterSecurity = new StreamClusterSecurity(clusterConfiguration);

            setSystemPropertySafely("stream.security.protocol", "SSL");
            setSystemPropertySafely("stream.ssl.truststore.location", streamClusterSecurity.getTrustStorePath());
            setSystemPropertySafely("stream.ssl.truststore.password", streamClusterSecurity.getTrustStorePassword());
            setSystemPropertySafely("stream.ssl.keystore.location", streamClusterSecurity.getKeyStorePath());
            setSystemPropertySafely("stream.ssl.keystore.password", streamClusterSecurity.getKeyStorePassword());
            setSystemPropertySafely("stream.ssl.endpoint.identification.algorithm", "");
        }
    }

    private void configureStreamCategoryRetentionPeriods() {
        // Setting keys are built at run time from each lower-cased category name; a category named
        // Foo reads services/stream/category/retention/foo and writes
        // stream.category.retention.foo.
        for (StreamCategory streamCategory : StreamCategory.values()) {
            String category = streamCategory.getName().toLowerCase();
            EnvironmentSetting<String> environmentSetting = EnvironmentSettings.env("services/stream/category/retention/" + category,
                    (String) null, describe("Stream service message retention period in hours for [" + category + "] category"));
            setSystemPropertySafely("stream.category.retention." + category, envConfiguration.get(environmentSetting));
        }
    }

    private void configureStreamPartitionCount() {

        // Only the legacy dsm key is read; when it is unset, stream.num.partitions is not written.
        String streamPartitionCount = envConfiguration.get(topicPartitionCountLegacy);
                if (streamPartitionCount != null) {
            setSystemPropertySafely("stream.num.partitions", streamPartitionCount);
        }
    }

    private void configureStreamNamePattern(ProviderType providerType) {

        String streamNamePatternConfig = envConfiguration.get(streamNamePattern);

        if (providerType == ProviderType.ExternalKafka && streamNamePatternConfig == null) {
            streamNamePatternConfig = EXTERNAL_KAFKA_STREAM_NAME_PATTERN_DEFAULT;
        }

        // When no pattern is configured and the provider is not ExternalKafka, stream.name.pattern
        // is left unset.
        if (streamNamePatternConfig != null) {
            StreamNamePatternConverter streamNamePatternConverter = new StreamNamePatternConverter(envConfiguration);
            setSystemPropertySafely("stream.name.pattern", streamNamePatternConverter.getStreamName(streamNamePatternConfig));
        }
    }

    /**
     * Skipping null values matters because System.setProperty throws NullPointerException on a
     * null key or value; an unset setting leaves any existing property as it is instead of
     * clearing it.
     */
    private void setSystemPropertySafely(String key, String value) {
        if (key == null || value == null) {
            return;
        }
        System.setProperty(key, value);
    }

    private static ProviderType parseProviderType(String name) {
        // An unknown or wrongly cased name throws IllegalArgumentException from valueOf.
        return ProviderType.valueOf(name);
    }
}
