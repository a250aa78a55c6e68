/*
 * Checks how a cluster node is configured and started. A helper builds a ClusterConfiguration from
 * key/value pairs through a Configuration that reads a map. One test starts a Hazelcast server
 * provider on localhost under a fresh cluster id, checks that the local member carries its
 * configured name and is the only member, then shuts the provider down. The other checks that
 * validate and validateClusterName reject settings that cannot form a cluster, with messages
 * naming the offending key.
 */
package com.lanritec.platform.cluster.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;

import com.lanritec.platform.cluster.ClusterConfig;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.InvalidClusterConfigurationException;
import com.lanritec.platform.diagnostic.Diagnostic;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.environment.configuration.EnvironmentSetting;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * A node joins its cluster through the provider its settings choose, under its configured name.
 */
public class ClusterProviderTest {

    /**
     * Arguments come in key, value pairs. An odd count makes the last key read past the array and
     * throw.
     */
    private static ClusterConfiguration configuration(String... keyValues) {
        Map<String, String> settings = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            settings.put(keyValues[i], keyValues[i + 1]);
        }
        return new ClusterConfiguration(new Configuration() {
            @Override
            public <T> T get(EnvironmentSetting<T> setting) {
                // A key not in the map passes null to process, so each setting's own handling of
                // an absent value decides the result.
                return setting.process(settings.get(setting.getKey()));
            }

            @Override
            public <C> C bind(Class<C> configObjectType) {
                // Only get is needed by these tests. Any call to bind throws and so fails the
                // test.
                throw new UnsupportedOperationException();
            }
        });
    }

    @Test
    public void hazelcastMemberJoinsUnderItsNameAndLeaves() {
        // The nanoTime suffix makes the cluster id differ on every run, so this member does not
        // share a cluster id with a node of another run.
        ClusterConfiguration config = configuration("identification/cluster/protocol", "hazelcast",
                "identification/cluster/id", "provider-test-" + System.nanoTime(), "cluster/membership/member/name", "node-a",
                "cluster/hazelcast/port", "5811", "cluster/hazelcast/members", "127.0.0.1");
        assertEquals(ClusterConfig.ClusterProtocol.HAZELCAST, config.getClusterProtocol());
        // No mode key is given, so SERVER here is what the configuration yields when the mode is
        // left unset.
        assertEquals(ClusterConfig.ClusterProviderMode.SERVER, config.getClusterProviderMode());

        HazelcastServerClusterProvider provider = new HazelcastServerClusterProvider(mock(Diagnostic.class), new ClusterAlertEvent());
        provider.start(config);
        try {
            ClusterMember local = provider.getLocalMember();
            assertEquals("node-a", local.getName());
            assertTrue(local.isActive());
            // The membership must hold exactly this node, and a look-up by its own UUID must
            // return it.
            assertEquals(1, provider.getMembershipManager().size());
            assertEquals(local, provider.getMembershipManager().getMemberByUUID(local.getUUID()));
        } finally {
            provider.shutdown();
        }
        assertFalse(provider.isRunning());
    }

    @Test
    public void settingsThatCannotStartAClusterAreRejected() {
        try {
            // Client mode with no servers to join is rejected, and the message must name the
            // members key the user has to set.
            configuration("identification/cluster/protocol", "hazelcast", "cluster/clientserver/clientmode", "true").validate();
            fail("a client without servers to join");
        } catch (InvalidClusterConfigurationException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("cluster/hazelcast/members"));
        }
        try {
            // "many" is no number, so validation fails and names the thread setting.
            configuration("identification/cluster/protocol", "hazelcast", "cluster/hazelcast/threads/io", "many").validate();
            fail("a thread count that is no number");
        } catch (InvalidClusterConfigurationException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("cluster/hazelcast/threads/io"));
        }
        ClusterConfiguration named = configuration("identification/cluster/name", "prod");
        // With no name on the other side, the configured name is returned. A different name
        // ("test") throws.
        assertEquals("prod", named.validateClusterName("prod", null));
        try {
            named.validateClusterName("prod", "test");
            fail("a node configured for another cluster");
        } catch (InvalidClusterConfigurationException expected) {
            // expected
        }
    }
}
