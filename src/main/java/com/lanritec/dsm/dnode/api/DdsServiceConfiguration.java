/*
 * Holds the Cassandra connection settings of the decision data store. They are built either from a
 * configuration page, falling back to node settings property by property, or wholly from node
 * settings via updateConfiguration. All settings, credentials and the local address come through
 * the CassandraSettingsProvider held in prpc, which the package-private constructor lets callers
 * supply. updateConfiguration can be called again later to reread the settings, and it replaces
 * every field. The host getter hands out copies, and DDSConfigurationUpdateHelper compares two
 * instances to decide whether clients must connect again.
 */
package com.lanritec.dsm.dnode.api;

import com.lanritec.dsm.dnode.impl.cassandra.CassandraDeploymentInfo;
import com.lanritec.dsm.dnode.impl.cassandra.CassandraSettingsProvider;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The decision data store's connection settings: whether the Cassandra cluster is external, the
 * hosts and native (CQL) port clients reach it on, the credentials, and the Cassandra version the
 * nodes deploy. Read from the DDS configuration page when there is one; what the page leaves blank,
 * and the whole configuration when there is no page, comes from the node's settings (dnode/...).
 */
public class DdsServiceConfiguration {

    /**
     * Names of the properties read from the configuration page.
     */
    static final String EXTERNAL_CLUSTER = "pyExternalCassandraCluster";
    static final String HOSTS = "pyCassandraHosts";
    static final String CQL_PORT = "pyCassandraCQLPort";
    static final String USER_ID = "pyCassandraUserId";
    static final String PASSWORD = "pyCassandraPassword";
    static final String VERSION = "pyCassandraVersion";

    /**
     * Node setting keys used when the page lacks a value, or when there is no page.
     */
    static final String EXTERNAL_CLUSTER_SETTING = "dnode/cassandra_external_cluster";
    static final String HOSTS_SETTING = "dnode/cassandra_hosts";
    static final String CQL_PORT_SETTING = "dnode/cassandra_cql_port";
    static final String VERSION_SETTING = "dnode/cassandra_version";
    static final int DEFAULT_CQL_PORT = 9042;

    private final CassandraSettingsProvider prpc;
    private boolean clusterExternal;
    private String[] cassandraHosts;
    private int cassandraCQLPort;
    private String cassandraUserId;
    private String cassandraPassword;
    private CassandraDeploymentInfo cassandraDeploymentInfo;

    /**
     * A configuration from the node's settings alone.
     */
    public DdsServiceConfiguration() {
        this(null);
    }

    public DdsServiceConfiguration(ClipboardPage configurationPage) {
        this(configurationPage, new CassandraSettingsProvider());
    }

    DdsServiceConfiguration(ClipboardPage configurationPage, CassandraSettingsProvider prpc) {
        this.prpc = prpc;
        // Without a page, everything comes from settings, and false means no fallback to the local
        // address when no hosts are set.
        if (configurationPage == null) {
            updateConfiguration(false);
            return;
        }
        // pageValue with a null default only tests whether the page has a non-blank value. If it
        // does, the page's boolean is read; otherwise the setting is used.
        clusterExternal = pageValue(configurationPage, EXTERNAL_CLUSTER, null) != null
                ? configurationPage.getBoolean(EXTERNAL_CLUSTER)
                : prpc.getBoolPrConfigSetting(EXTERNAL_CLUSTER_SETTING, false);
        // Unlike updateConfiguration, an empty host list here is left empty, with no local address
        // added.
        cassandraHosts = hosts(pageValue(configurationPage, HOSTS, prpc.getPrConfigSetting(HOSTS_SETTING, "")));
        String port = pageValue(configurationPage, CQL_PORT, null);
        // A page port is trimmed and parsed, so " 9142 " gives 9142; text that is not a number
        // throws NumberFormatException.
        cassandraCQLPort = port != null ? Integer.parseInt(port.trim()) : prpc.getIntPrConfigSetting(CQL_PORT_SETTING, DEFAULT_CQL_PORT);
        // Blank page credentials fall back to the provider's username and password.
        cassandraUserId = pageValue(configurationPage, USER_ID, prpc.getCassandraUsername());
        cassandraPassword = pageValue(configurationPage, PASSWORD, prpc.getCassandraPassword());
        cassandraDeploymentInfo = new CassandraDeploymentInfo(pageValue(configurationPage, VERSION,
                prpc.getPrConfigSetting(VERSION_SETTING, CassandraDeploymentInfo.DEFAULT_VERSION)));
    }

    private static String pageValue(ClipboardPage page, String property, String defaultValue) {
        String value = page.getStringIfPresent(property);
        // Null, empty and whitespace-only values all count as absent and give the default.
        return StringUtils.isBlank(value) ? defaultValue : value;
    }

    private static String[] hosts(String hosts) {
        List<String> result = new ArrayList<>();
        // Splits on commas, trims each entry and drops empty ones: " a, ,b," gives [a, b].
        for (String host : hosts.split(",")) {
            if (!host.trim().isEmpty()) {
                result.add(host.trim());
            }
        }
        return result.toArray(new String[0]);
    }

    /**
     * Rebuilds the configuration from the node's settings. A node that joins the data store as a
     * server reaches the cluster through its own Cassandra when no hosts are configured.
     *
     * @param joinsCluster whether this node runs a Cassandra node of the cluster
     */
    public void updateConfiguration(boolean joinsCluster) {
        clusterExternal = prpc.getBoolPrConfigSetting(EXTERNAL_CLUSTER_SETTING, false);
        cassandraHosts = hosts(prpc.getPrConfigSetting(HOSTS_SETTING, ""));
        // The local address is added only when no hosts are configured, the node joins the cluster
        // and the cluster is not external; an external cluster with no hosts keeps an empty list.
        if (cassandraHosts.length == 0 && joinsCluster && !clusterExternal) {
            cassandraHosts = new String[]{prpc.getLocalInetAddress().getHostAddress()};
        }
        cassandraCQLPort = prpc.getIntPrConfigSetting(CQL_PORT_SETTING, DEFAULT_CQL_PORT);
        cassandraUserId = prpc.getCassandraUsername();
        cassandraPassword = prpc.getCassandraPassword();
        cassandraDeploymentInfo = new CassandraDeploymentInfo(
                prpc.getPrConfigSetting(VERSION_SETTING, CassandraDeploymentInfo.DEFAULT_VERSION));
    }

    public boolean isClusterExternal() {
        return clusterExternal;
    }

    public String[] getCassandraHosts() {
        // A copy, so callers cannot change the stored hosts.
        return cassandraHosts.clone();
    }

    public int getCassandraCQLPort() {
        return cassandraCQLPort;
    }

    public String getCassandraUserId() {
        return cassandraUserId;
    }

    public String getCassandraPassword() {
        return cassandraPassword;
    }

    public CassandraDeploymentInfo getCassandraDeploymentInfo() {
        return cassandraDeploymentInfo;
    }

    @Override
    public String toString() {
        // The password is left out of the text.
        return "DdsServiceConfiguration[external=" + clusterExternal + ", hosts=" + Arrays.toString(cassandraHosts)
                + ", port=" + cassandraCQLPort + ", user=" + cassandraUserId + ", " + cassandraDeploymentInfo + "]";
    }
}
