/*
 * Creates and tracks PlatformSession instances by session id. Each session gets its own
 * PlatformEphemeralKeyValueStore plus the shared registry persistence and executor validator.
 * Managed services are also registered with Heartbeat. remove drops the session from the map,
 * invalidates it and unregisters its id from Heartbeat. The map is concurrent, and getSessions
 * hands out an immutable snapshot.
 */
package com.lanritec.platform.serviceregistry.internal.database;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.serviceregistry.ServiceDefinition;
import com.lanritec.platform.serviceregistry.internal.ExecutorValidator;
import com.lanritec.platform.serviceregistry.internal.database.tasks.Heartbeat;
import com.lanritec.platform.serviceregistry.session.Session;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.inject.Inject;

public class SessionManager {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final RegistryPersistence registryPersistence;
    private final KeyValueStorePersistence keyValueStorePersistence;
    private final Heartbeat heartbeat;
    private final ExecutorValidator executorValidator;
    /**
     * Keyed by session id; names are not keys, so a lookup by name scans every value.
     */
    private final ConcurrentMap<String, PlatformSession> sessions;

    @Inject
    public SessionManager(
            final RegistryPersistence registryPersistence,
            final KeyValueStorePersistence keyValueStorePersistence,
            final Heartbeat heartbeat,
            final ExecutorValidator executorValidator
    ) {
        this.registryPersistence = registryPersistence;
        this.keyValueStorePersistence = keyValueStorePersistence;
        this.heartbeat = heartbeat;
        this.executorValidator = executorValidator;
        this.sessions = new ConcurrentHashMap<>();
    }

    Session createSession(
            final String sessionId,
            final ServiceDefinition service
    ) {
        final PlatformSession session = new PlatformSession(
                sessionId,
                service,
                this.registryPersistence,
                new PlatformEphemeralKeyValueStore(
                        sessionId,
                        this.keyValueStorePersistence
                ),
                this.executorValidator
        );

        // put replaces any session already stored under this id, and the replaced session is not
        // invalidated.
        this.sessions.put(sessionId, session);
        // Only managed services are passed to Heartbeat.register.
        if (service.isManaged()) {
            this.heartbeat.register(session);
        }

        return session;
    }

    Optional<Session> getSessionByName(final String name) {
        // Uses findAny, so when several sessions share a name, which one comes back is
        // unspecified.
        return this.sessions.values()
                .stream()
                .filter(session -> session.getName().equals(name))
                .map(s -> (Session) s)
                .findAny();
    }

    void remove(final String sessionId) {
        final PlatformSession session = this.sessions.remove(sessionId);
        if (session != null) {
            session.invalidate();
        }
        // Unregistration runs even when no session was stored under this id, so ids of non-managed
        // or already removed sessions pass through it too.
        this.heartbeat.unregister(sessionId);
    }

    ImmutableMap<String, Session> getSessions() {
        // Returns a snapshot of the map; later creates or removes do not show in it, though the
        // session objects themselves are shared.
        return ImmutableMap.copyOf(this.sessions);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("sessions", this.sessions)
                .toString();
    }
}
