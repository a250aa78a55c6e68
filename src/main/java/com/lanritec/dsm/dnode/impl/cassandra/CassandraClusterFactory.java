/*
 * Collects contact points for the driver and builds a Cluster from them, or returns null when
 * there are none. The configured hosts come first; for a cluster the node runs itself, the
 * addresses of the service's server nodes are added. Port, credentials, data-center-aware routing
 * and speculative execution come from the service configuration and the settings provider.
 */
package com.lanritec.dsm.dnode.impl.cassandra;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.policies.DCAwareRoundRobinPolicy;
import com.datastax.driver.core.policies.TokenAwarePolicy;
import com.lanritec.dsm.dnode.api.DdsService;
import com.lanritec.dsm.dnode.api.DdsServiceConfiguration;
import com.lanritec.dsm.dnode.api.prpc.service.MemberInfo;
import com.lanritec.dsm.dnode.api.prpc.service.ServiceDeployment;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the driver's cluster object clients reach the decision data store through: the configured
 * hosts and, for the cluster the nodes run themselves, the addresses of its server nodes as contact
 * points; the native port, the credentials, token aware routing that prefers the node's data center
 * when one is configured, and the node's speculative execution settings.
 */
public class CassandraClusterFactory {

    private static final Logger log = LoggerFactory.getLogger(CassandraClusterFactory.class);

    /**
     * Shared instance using a default settings provider; the package-private constructor lets
     * another provider be passed.
     */
    private static final CassandraClusterFactory INSTANCE = new CassandraClusterFactory();

    private final CassandraSettingsProvider prpc;

    CassandraClusterFactory() {
        this(new CassandraSettingsProvider());
    }

    CassandraClusterFactory(CassandraSettingsProvider prpc) {
        this.prpc = prpc;
    }

    public static CassandraClusterFactory getInstance() {
        return INSTANCE;
    }

    /**
     * @return the cluster, or null when there is no host to contact
     */
    public Cluster createCassandraCluster(DdsService service, DdsServiceConfiguration configuration) {
        // Insertion-ordered set: duplicates between configured hosts and node addresses collapse
        // while the configured hosts stay first. For example, hosts [a] and nodes a, b give a, b.
        Set<String> contactPoints = new LinkedHashSet<>();
        for (String host : configuration.getCassandraHosts()) {
            contactPoints.add(host);
        }
        if (!configuration.isClusterExternal() && service != null) {
            ServiceDeployment deployment = service.getDeployment();
            // Functional server nodes are preferred; all server nodes are used only when none is
            // functional, and nodes with a blank address are skipped.
            Set<MemberInfo> nodes = deployment.getFunctionalServerNodes().isEmpty()
                    ? deployment.getServerNodes() : deployment.getFunctionalServerNodes();
            for (MemberInfo node : nodes) {
                if (StringUtils.isNotBlank(node.getAddress())) {
                    contactPoints.add(node.getAddress());
                }
            }
        }
        if (contactPoints.isEmpty()) {
            log.warn("No Cassandra host to connect to");
            return null;
        }
        Cluster.Builder builder = Cluster.builder()
                .addContactPoints(contactPoints.toArray(new String[0]))
                .withPort(configuration.getCassandraCQLPort())
                .withoutJMXReporting();
        // Credentials are set only when a user id is configured; the password is passed as it is.
        if (StringUtils.isNotBlank(configuration.getCassandraUserId())) {
            builder.withCredentials(configuration.getCassandraUserId(), configuration.getCassandraPassword());
        }
        String dataCenter = prpc.getCassandraDataCenter();
        // Without a configured data center the driver's default load balancing is kept; no default
        // data center is filled in here.
        if (dataCenter != null) {
            builder.withLoadBalancingPolicy(new TokenAwarePolicy(DCAwareRoundRobinPolicy.builder().withLocalDc(dataCenter).build()));
        }
        // Speculative execution is set only when the provider returns a policy.
        prpc.getCassandraClientSpeculativeExecutionPolicy().ifPresent(builder::withSpeculativeExecutionPolicy);
        return builder.build();
    }
}
