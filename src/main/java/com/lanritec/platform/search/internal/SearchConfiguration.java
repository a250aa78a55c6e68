/*
 * Answers search settings by reading named environment settings through an injected Configuration
 * on every call, so callers get whatever value the configuration holds at that moment. Each
 * setting is a static EnvironmentSetting built by env from a key path, a second typed argument and
 * a describe text. The getters pass one of these to config.get. A few getters derive more than a
 * raw value: the deployment type feeds two predicates, and the hosts string is split into a set.
 * The object keeps no state besides config, so one instance can be shared.
 */
package com.lanritec.platform.search.internal;

import static com.lanritec.platform.environment.configuration.EnvironmentSettings.describe;
import static com.lanritec.platform.environment.configuration.EnvironmentSettings.env;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.environment.configuration.EnvironmentSetting;
import com.lanritec.platform.environment.configuration.EnvironmentSettings;
import com.lanritec.platform.search.searchmanager.SearchConfig;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

public class SearchConfiguration implements SearchConfig{
	
	 private static final String VERSION = ModuleVersion.register("$Id:$");
    
    
    /**
     * The only state; nothing read from it is stored here, so every getter reflects the
     * configuration's current content.
     */
    private final Configuration config;

    @Inject
    public SearchConfiguration(final Configuration config) {
        this.config = config;
    }
    
    /**
     * The (String) cast on null gives env a concrete type to infer, so the field's type can be
     * EnvironmentSetting<String>; the same cast recurs on every String setting below.
     */
    protected static final EnvironmentSetting<String> CONFIG_SETTING_INDEX_PREFIX = env(
            "database/databases/pegasearch/prefix",
            (String)null, EnvironmentSettings.describe("index prefix"));

    protected static final EnvironmentSetting<String> CONFIG_SETTING_REST_ENDPOINT = env(
            "database/databases/pegasearch/searchendpoint",
            (String)null,
            describe("ES Rest endpoint"));

    /**
     * Unlike the other flags, this boolean is given true as its second argument to env; the key
     * keeps the spelling "intrasit", which must match the configured path exactly.
     */
    protected static final EnvironmentSetting<Boolean> CONFIG_SETTING_INTRASIT_ENCRYPTION = env(
            "database/databases/pegasearch/enable_intrasitencryption",
            true, describe("Enable Intrasit encryption for Search"));

    protected static final EnvironmentSetting<String> CONFIG_SETTING_NETWORK_HOST = env(
            "indexing/distributed/network/host",
            (String)null, describe("Network Host Address"));

    protected static final EnvironmentSetting<String> CONFIG_SETTING_TRANSPORT_PORT = env(
            "indexing/distributed/transport/port",
            (String)null, describe("Transport Port"));

    protected static final EnvironmentSetting<String> CONFIG_SETTING_TRANSPORT_HTTP_PORT = env(
            "indexing/distributed/http/port",
            (String)null, describe("Http Port"));

    protected static final EnvironmentSetting<Boolean> CONFIG_SETTING_HTTP_ENABLED = env(
            "indexing/distributed/http/enabled",
            false, describe("Enable Http Port"));

    protected static final EnvironmentSetting<String> CONFIG_SETTING_HOSTS = env(
            "indexing/distributed/hosts",
            (String)null, describe("Set of Hosts"));
    
    /**
     * 30 * 1000 evaluates to 30000, matching the millisecond unit named in the description.
     */
    protected static final EnvironmentSetting<Integer> CONFIG_CLUSTER_MANAGEMENT_TIMEOUT = env(
            "indexing/distributed/cluster_management_timeout_millis",
            30 * 1000,
            describe("Timeout for Elasticsearch cluster management operations (milliseconds)"));
    
    protected static final EnvironmentSetting<Boolean> CONFIG_SETTING_ENABLE_LOGGING = env(
            "indexing/distributed/enable_logging",
            false, describe("Enable ElasticSearch logging"));

    /**
     * Integer.MAX_VALUE, 2147483647, is the largest int the setting's second argument can hold.
     */
    protected static final EnvironmentSetting<Integer> CONFIG_SETTING_SEARCH_OPERATIONTIME_THRESHOLD = env(
            "alerts/search/operationtime_threshold",
            Integer.MAX_VALUE, describe("Search Timeout"));

    /**
     * Both disable settings pass true to env, and their getters return the Boolean as read,
     * without inverting it.
     */
    protected static final EnvironmentSetting<Boolean> CONFIG_SETTING_DISABLE_IMMEDIATE_INCREMENTAL_INDEXING = env(
            "indexing/distributed/disable_ImmediateIncrementalIndexing",
            true, describe("Disable Immediate Incremental Indexing"));
    
    protected static final EnvironmentSetting<Boolean> CONFIG_SETTING_DISABLE_BULK_INCREMENTAL_INDEXING = env(
            "indexing/distributed/disable_BulkIncrementalIndexing",
            true, describe("Disable Bulk Incremental Indexing"));
    
    protected static final EnvironmentSetting<Integer> CONFIG_SETTING_BATCH_THREADPOOL_SIZE = env(
            "agent/threadpoolsize",
            5, describe("size of the batch thread pool"));
    
    protected static final EnvironmentSetting<String> CONFIG_SETTING_KEYSTORE_FILEPATH = env(
    		"indexing/distributed/es_keystore_filepath",
    		(String) null, describe("Path to ES Keystore"));
    
    protected static final EnvironmentSetting<String> CONFIG_SETTING_TRUSTSTORE_FILEPATH = env(
    		"indexing/distributed/es_truststore_filepath",
    		(String) null, describe("Path to ES trustStore"));
    
    protected static final EnvironmentSetting<String> CONFIG_SETTING_KEYSTORE_PASSWORD = env(
    		"indexing/distributed/es_keystore_password", 
    		(String) null,
    		describe("keyStore Password"));
    
    protected static final EnvironmentSetting<String> CONFIG_SETTING_TRUSTSTORE_PASSWORD = env(
    		"indexing/distributed/es_truststore_password", 
    		(String) null, 
    		describe("trustStore password"));
    
    protected static final EnvironmentSetting<Integer> CONFIG_SETTING_BULKINDEX_CACHESIZE =  env(
            "bulkindexupdate/cachesize",
            100, describe("Size of Bulk Indexing Cache Size"));
    
    protected static final EnvironmentSetting<String> CONFIG_SETTING_INDEXING_EXPLICITINDEXDIR =  env(
    		"indexing/explicitindexdir",
    		(String)null, describe("path to the index directory"));

    /**
     * Its value is compared, ignoring case, against "ExternalSearchService",
     * "EmbeddedElasticSearch" and "ExternalElasticSearch" by the predicates below.
     */
    protected static final EnvironmentSetting<String> CONFIG_SETTING_SEARCH_DEPLOYMENT_TYPE = env(
            "database/databases/pegasearch/searchDeploymentType",
            "EmbeddedElasticSearch", describe("type of search deployment"));
    
    
    @Override
    public String getSearchDeploymentType() {
        return config.get(CONFIG_SETTING_SEARCH_DEPLOYMENT_TYPE);
    }
    
    @Override
    public boolean isUsingSearchService() {
        // equalsIgnoreCase on the constant handles a null type by returning false, and
        // "externalsearchservice" also matches.
        return "ExternalSearchService".equalsIgnoreCase(getSearchDeploymentType());
    }
    
    @Override
    public boolean isUsingElasticSearch() {
        final String deploymentType = getSearchDeploymentType();
        // Embedded and external Elasticsearch both count; a value such as "ExternalSearchService"
        // or anything unrecognised makes this false, so both predicates can be false at once.
        return "EmbeddedElasticSearch".equalsIgnoreCase(deploymentType) || "ExternalElasticSearch".equalsIgnoreCase(deploymentType);
    }
    
    public String getIndexPrefix() {
        return config.get(CONFIG_SETTING_INDEX_PREFIX);
    }

    @Override
    public String getRESTEndPoint() {
        return config.get(CONFIG_SETTING_REST_ENDPOINT);
    }

    @Override
    public boolean isIntransitEncryptionEnabled() {
        // The returned Boolean is unboxed into the primitive result, unlike the Boolean-returning
        // getters such as isHttpEnabled.
        return config.get(CONFIG_SETTING_INTRASIT_ENCRYPTION);
    }

    @Override
    public String getNetworkHost() {
        return config.get(CONFIG_SETTING_NETWORK_HOST);
    }

    public String getTransportPort() {
        return config.get(CONFIG_SETTING_TRANSPORT_PORT);
    }

    public String getHttpPort() {
        return config.get(CONFIG_SETTING_TRANSPORT_HTTP_PORT);
    }

    public Boolean isHttpEnabled() {
        return config.get(CONFIG_SETTING_HTTP_ENABLED);
    }

    @Override
    public Collection<String> getHosts() {
        // A single comma-separated string is turned into a set of host names.
        String valueAsString = config.get(CONFIG_SETTING_HOSTS);
        Set<String> hosts = null;
        // When the setting holds null, the method returns null rather than an empty set, so
        // callers must check for null.
        if (valueAsString != null) {
            hosts = new HashSet<String>();
            for(final String host : valueAsString.split(",")) {
                // Lowercasing and trimming make duplicates collapse: " NodeA, nodea ,nodeB" yields
                // {"nodea", "nodeb"}. split drops trailing empty parts, so "a," gives {"a"}, but
                // "a,,b" keeps an empty entry.
                hosts.add(host.toLowerCase().trim());
            }
        }

        return hosts;
    }

    public Boolean enableLogging() {
        return config.get(CONFIG_SETTING_ENABLE_LOGGING);
    }

    @Override
    public Integer getSearchOperationtimeThreshold() {
        return config.get(CONFIG_SETTING_SEARCH_OPERATIONTIME_THRESHOLD);
    }

    @Override
    public Boolean getDisableImmediateIncrementalIndexing() {
        return config.get(CONFIG_SETTING_DISABLE_IMMEDIATE_INCREMENTAL_INDEXING);
    }
    
    @Override
    public Boolean getDisableBulkIncrementalIndexing() {
    	return config.get(CONFIG_SETTING_DISABLE_BULK_INCREMENTAL_INDEXING);
    }

	@Override
	public String getKeystoreFilepath() {
		return config.get(CONFIG_SETTING_KEYSTORE_FILEPATH);
	}

	@Override
	public String getTruststoreFilepath() {
		return config.get(CONFIG_SETTING_TRUSTSTORE_FILEPATH);
	}

	@Override
	public String getKeystorePassword() {
		return config.get(CONFIG_SETTING_KEYSTORE_PASSWORD);
	}

	@Override
	public String getTruststorePassword() {
		return config.get(CONFIG_SETTING_TRUSTSTORE_PASSWORD);
	}

    @Override
    public Integer getClusterManagementTimeoutMillis() {
        return config.get(CONFIG_CLUSTER_MANAGEMENT_TIMEOUT);
    }

    @Override
    public String getIndexDirectory() {
        return config.get(CONFIG_SETTING_INDEXING_EXPLICITINDEXDIR);
    }

	@Override
	public int getBatchThreadPoolSize() {
		// The Integer from config.get is unboxed to int here, so a null value would throw instead
		// of being returned.
		return config.get(CONFIG_SETTING_BATCH_THREADPOOL_SIZE);
	}
}
