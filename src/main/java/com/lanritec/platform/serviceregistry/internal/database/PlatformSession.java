/*
 * Holds one live registration of a service. update refreshes it through RegistryPersistence and
 * inserts it again when touch returns anything. Safe-mode callbacks fan out to listeners, each
 * running on its own ExecutorService. A volatile invalidated flag, shared by all methods, makes
 * update, reRegister and addListener throw IllegalStateException once invalidate has run, and
 * stops onSafeMode and onSafeModeExit from submitting further work. runningListeners counts
 * safe-mode callbacks still pending, so runningSafeMode can tell whether any are in flight.
 */
package com.lanritec.platform.serviceregistry.internal.database;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.serviceregistry.KeyValueStore;
import com.lanritec.platform.serviceregistry.ServiceDefinition;
import com.lanritec.platform.serviceregistry.internal.ExecutorValidator;
import com.lanritec.platform.serviceregistry.session.SafeModeListener;
import com.lanritec.platform.serviceregistry.session.Session;
import com.lanritec.platform.serviceregistry.session.SessionException;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

public class PlatformSession implements Session {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper log = new LogHelper(PlatformSession.class);

    private final String sessionId;
    private final ServiceDefinition service;
    private final RegistryPersistence registryPersistence;
    private final PlatformEphemeralKeyValueStore keyValueStore;
    private final ExecutorValidator executorValidator;
    /**
     * Maps each listener to the executor it runs on; adding the same listener again replaces its
     * executor.
     */
    private final ConcurrentMap<SafeModeListener, ExecutorService> safeModeListeners;
    /**
     * Counts safe-mode callbacks that were submitted but have not finished, plus one while
     * onSafeMode is still dispatching.
     */
    private final AtomicInteger runningListeners;
    /**
     * Volatile so listener threads and other callers see invalidate at once; nothing sets it back
     * to false.
     */
    private volatile boolean invalidated;

    @VisibleForTesting
    public PlatformSession(
            final String sessionId,
            final ServiceDefinition service,
            final RegistryPersistence registryPersistence,
            final PlatformEphemeralKeyValueStore keyValueStore
    ) {
        this(sessionId, service, registryPersistence, keyValueStore, new ExecutorValidator.NoOpExecutorValidator());
    }

    public PlatformSession(
            final String sessionId,
            final ServiceDefinition service,
            final RegistryPersistence registryPersistence,
            final PlatformEphemeralKeyValueStore keyValueStore,
            final ExecutorValidator executorValidator
    ) {
        this.sessionId = sessionId;
        this.service = service;
        this.registryPersistence = registryPersistence;
        this.keyValueStore = keyValueStore;
        this.executorValidator = executorValidator;

        this.safeModeListeners = new ConcurrentHashMap<>();
        this.runningListeners = new AtomicInteger(0);
        this.invalidated = false;
    }

    @Override
    public String getId() {
        return this.sessionId;
    }

    @Override
    public String getName() {
        return this.service.getName();
    }

    @Override
    public ServiceDefinition getServiceDefinition() {
        return this.service;
    }

    @Override
    public void update() throws SessionException {
        Preconditions.checkState(!this.invalidated, "Sessions %s has been invalidated", this.sessionId);
        if (log.isDebugEnabled()) {
            log.debug("Updating session %s", this);
        }

        try {
            // touch takes a map keyed by session id; a non-empty returned list makes this session
            // insert itself again through reRegister.
            final ImmutableList<ServiceDefinition> notUpdated = this.registryPersistence.touch(ImmutableMap.of(this.sessionId, this.service));
            if (!notUpdated.isEmpty()) {
                this.reRegister();
            }
        } catch (PersistenceException e) {
            // Only a PersistenceException from touch is caught here; reRegister wraps its own
            // failure in SessionException, which passes straight through.
            throw new SessionException("Cannot update session: " + this, e);
        }
    }

    @Override
    public void addListener(final SafeModeListener safeModeListener, final ExecutorService executor) {
        Preconditions.checkNotNull(safeModeListener, "Listener cannot be null");
        Preconditions.checkNotNull(executor, "Executor cannot be null");
        Preconditions.checkState(!this.invalidated, "Sessions %s has been invalidated", this.sessionId);
        // Throws IllegalArgumentException when the validator reports that the executor runs tasks
        // on the caller's thread.
        Preconditions.checkArgument(!this.executorValidator.isExecutingOnSameThread(executor), "The executor service is configured to use the same thread as the caller. Use a proper thread pool instead");

        this.safeModeListeners.put(safeModeListener, executor);
    }

    @Override
    public void removerListener(final SafeModeListener safeModeListener) {
        // Has no invalidation check; removing an unknown listener, or removing after invalidate
        // has cleared the map, changes nothing.
        this.safeModeListeners.remove(safeModeListener);
    }

    @Override
    public KeyValueStore getKeyValueStore() {
        return this.keyValueStore;
    }

    public void onSafeMode() {
        // Works from a snapshot, so listeners added or removed during dispatch do not change this
        // round.
        final ImmutableMap<SafeModeListener, ExecutorService> listeners = ImmutableMap.copyOf(safeModeListeners);
        if (listeners.isEmpty()) {
            // With no listeners the counter is forced to 0, so runningSafeMode reports false
            // afterwards.
            this.runningListeners.set(0);
            return;
        }

        log.warn("Session %s is entering safe mode. Calling %s listeners", this, listeners);

        // This extra hold is taken before any submit and released at the end, so the count cannot
        // drop to 0 while tasks are still being queued, even if early ones finish quickly.
        // Example: with two listeners both accepted, the count peaks at 3 and returns to 0 once
        // both callbacks end.
        this.runningListeners.incrementAndGet();
        for (final Map.Entry<SafeModeListener, ExecutorService> entry : listeners.entrySet()) {
            final ExecutorService executor = entry.getValue();
            if (!executor.isShutdown() && !this.invalidated) {
                try {
                    this.runningListeners.incrementAndGet();
                    // The finally releases this callback's count even when the listener throws.
                    executor.submit(() -> {
                        try {
                            entry.getKey().onSafeMode();
                        } finally {
                            this.runningListeners.decrementAndGet();
                        }
                    });
                } catch (RejectedExecutionException e) {
                    log.error(e, "Calling safe mode on session %s was rejected", this);
                    // A rejected submit never runs the task, so its count is released here
                    // instead.
                    this.runningListeners.decrementAndGet();
                }
            }
        }

        this.runningListeners.decrementAndGet();
    }

    public void onSafeModeExit() {
        log.info("Session %s is leaving safe mode. Calling %s listeners", this, this.safeModeListeners.size());
        // Unlike onSafeMode, this iterates the live map and leaves runningListeners alone; a
        // listener's exception stays in the discarded Future that submit returns.
        for (final Map.Entry<SafeModeListener, ExecutorService> entry : this.safeModeListeners.entrySet()) {
            final ExecutorService executor = entry.getValue();
            if (!executor.isShutdown() && !this.invalidated) {
                try {
                    executor.submit(() -> entry.getKey().onSafeModeExit());
                } catch (RejectedExecutionException e) {
                    log.error(e, "Exiting safe mode on session %s was rejected", this);
                }
            }
        }
    }

    public boolean runningSafeMode() {
        return this.runningListeners.get() > 0;
    }

    public void reRegister() throws SessionException {
        Preconditions.checkState(!this.invalidated, "Sessions %s has been invalidated", this.sessionId);
        try {
            // Stores the definition held by this session; update calls this when touch returns a
            // non-empty list.
            this.registryPersistence.insertWithId(this.service);
        } catch (PersistenceException e) {
            throw new SessionException("Could not re-register this session: " + this, e);
        }
    }

    @VisibleForTesting
    Set<SafeModeListener> getSafeModeListeners() {
        // Returns a live key view of the listener map, not a copy.
        return this.safeModeListeners.keySet();
    }

    @VisibleForTesting
    public void invalidate() {
        // The flag is set first, so running dispatch loops stop submitting before the key-value
        // store is invalidated and the listeners are cleared.
        this.invalidated = true;
        this.keyValueStore.invalidate();
        this.safeModeListeners.clear();
        log.info("Session %s has been invalidated", this.sessionId);
    }

    public boolean isInvalidated() {
        return this.invalidated;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("sessionId", this.sessionId)
                .add("invalidated", this.invalidated)
                .add("service", this.service)
                .toString();
    }
}
