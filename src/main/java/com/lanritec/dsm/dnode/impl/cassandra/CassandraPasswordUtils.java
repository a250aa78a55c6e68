/*
 * Manages Cassandra login roles with plain CQL statements. changeCassandraCredentials connects
 * with the old configuration's credentials and either alters the role's password or creates a new
 * superuser role. createConfiguredRoleIfMissing tries the default superuser on one host and
 * quietly does nothing when that login fails. Both methods build their statements with quotedName
 * and literal, which escape quotes so names and passwords stay inside their literals.
 */
package com.lanritec.dsm.dnode.impl.cassandra;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Session;
import com.lanritec.dsm.dnode.api.DNodeException;
import com.lanritec.dsm.dnode.api.DdsService;
import com.lanritec.dsm.dnode.api.DdsServiceConfiguration;
import com.lanritec.dsm.dnode.api.prpc.service.ServiceManager;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Changes the credentials of the Cassandra cluster the nodes run: connected with the old
 * credentials, it gives the old role the new password, or, for a new user, creates a login
 * superuser role with the new password. Role statements of CQL take no bind markers, so names and
 * passwords are written as quoted CQL literals.
 */
public class CassandraPasswordUtils {

    private static final Logger log = LoggerFactory.getLogger(CassandraPasswordUtils.class);

    static final String DEFAULT_SUPERUSER = "cassandra";

    private static final CassandraPasswordUtils INSTANCE = new CassandraPasswordUtils();

    CassandraPasswordUtils() {
    }

    public static CassandraPasswordUtils getInstance() {
        return INSTANCE;
    }

    public void changeCassandraCredentials(DdsServiceConfiguration oldConfiguration, DdsServiceConfiguration newConfiguration) {
        // Objects.equals treats two null user ids as the same user.
        boolean sameUser = Objects.equals(oldConfiguration.getCassandraUserId(), newConfiguration.getCassandraUserId());
        if (sameUser && Objects.equals(oldConfiguration.getCassandraPassword(), newConfiguration.getCassandraPassword())) {
            // Nothing changed, so no connection is opened.
            return;
        }
        DdsService service = (DdsService) ServiceManager.getInstance().getService(DdsService.NAME);
        // The old credentials are used because the new role or password does not exist in
        // Cassandra yet.
        Cluster cluster = CassandraClusterFactory.getInstance().createCassandraCluster(service, oldConfiguration);
        if (cluster == null) {
            throw new DNodeException("Unable to change Cassandra credentials: no Cassandra host to connect to");
        }
        // The session is closed by try-with-resources and the cluster in finally, even when a
        // statement fails.
        try (Session session = cluster.connect()) {
            String role = quotedName(newConfiguration.getCassandraUserId());
            String password = literal(newConfiguration.getCassandraPassword());
            if (sameUser) {
                session.execute("ALTER ROLE " + role + " WITH PASSWORD = " + password);
                log.info("Password of Cassandra role [{}] changed", newConfiguration.getCassandraUserId());
            } else {
                // IF NOT EXISTS leaves an existing role, and its password, as it is. The old role
                // is not removed either way.
                session.execute("CREATE ROLE IF NOT EXISTS " + role + " WITH PASSWORD = " + password
                        + " AND LOGIN = true AND SUPERUSER = true");
                log.info("Cassandra role [{}] created", newConfiguration.getCassandraUserId());
            }
        } finally {
            cluster.close();
        }
    }

    /**
     * On the Cassandra at the host, when it still has its default superuser (cassandra/cassandra), the configured
     * role is created as a login superuser, so the clients can sign in with the configured
     * credentials. Where the default superuser is gone or no longer has its default password,
     * nothing is done.
     */
    public void createConfiguredRoleIfMissing(DdsServiceConfiguration configuration, String host) {
        // When the configured user is the default superuser there is no other role to create.
        if (DEFAULT_SUPERUSER.equals(configuration.getCassandraUserId())) {
            return;
        }
        Cluster.Builder builder = Cluster.builder()
                .addContactPoint(host)
                .withPort(configuration.getCassandraCQLPort())
                .withoutJMXReporting()
                .withCredentials(DEFAULT_SUPERUSER, DEFAULT_SUPERUSER);
        // Both cluster and session are closed on leaving the block.
        try (Cluster cluster = builder.build(); Session session = cluster.connect()) {
            session.execute("CREATE ROLE IF NOT EXISTS " + quotedName(configuration.getCassandraUserId())
                    + " WITH PASSWORD = " + literal(configuration.getCassandraPassword()) + " AND LOGIN = true AND SUPERUSER = true");
            log.info("Cassandra role [{}] is in place", configuration.getCassandraUserId());
        } catch (RuntimeException e) {
            log.debug("Cassandra's default superuser is not available; the configured role is not created", e);
        }
    }

    /**
     * Double quotes make the name case sensitive; inner quotes are doubled, so my"role becomes
     * "my""role".
     */
    static String quotedName(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    static String literal(String value) {
        // A null value becomes the empty literal, and it's becomes 'it''s'.
        return "'" + (value == null ? "" : value).replace("'", "''") + "'";
    }
}
