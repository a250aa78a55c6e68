/*
 * Keeps one process-wide Cassandra session behind a proxy and rebuilds it on demand. Callers get
 * the SessionProxy from getSession, which uses a read lock for the fast path. When the proxied
 * session is missing or closed, getSession builds a new connection under the write lock.
 * invalidate and refresh also take the write lock, so no caller is handed a session in the middle
 * of a swap. As a host state listener on the current cluster, the cache recomputes the parallel
 * request limit whenever a host goes up or down. The proxy stamps statements with the current
 * requestor, caps concurrent executions with a semaphore and retries while host pools are busy.
 */
package com.lanritec.dsm.dnode.api.dds.service;

import com.datastax.driver.core.BatchStatement;
import com.datastax.driver.core.BoundStatement;
import com.datastax.driver.core.CloseFuture;
import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Host;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.RegularStatement;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.ResultSetFuture;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.SimpleStatement;
import com.datastax.driver.core.Statement;
import com.datastax.driver.core.exceptions.BusyPoolException;
import com.datastax.driver.core.exceptions.NoHostAvailableException;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.lanritec.dsm.dnode.api.DdsService;
import com.lanritec.dsm.dnode.api.DdsServiceConfiguration;
import com.lanritec.dsm.dnode.api.prpc.service.ServiceDeployment;
import com.lanritec.dsm.dnode.api.prpc.service.ServiceManager;
import com.lanritec.dsm.dnode.impl.cassandra.CassandraClusterFactory;
import com.lanritec.dsm.dnode.impl.cassandra.CassandraSettingsProvider;
import com.lanritec.dsm.dnode.impl.cassandra.statement.RequestorAware;
import com.lanritec.dsm.dnode.impl.cassandra.statement.RequestorAwareBatchStatement;
import com.lanritec.dsm.dnode.impl.cassandra.statement.RequestorAwareBoundStatement;
import com.lanritec.dsm.dnode.impl.cassandra.statement.RequestorAwareSimpleStatement;
import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide singleton; the Host.StateListener callbacks only start arriving after
 * updateClusterAndSession registers it on a cluster.
 */
public class CassandraSessionCache implements Host.StateListener {

    private static final Logger log = LoggerFactory.getLogger(CassandraSessionCache.class);

    /**
     * Used both as the SessionNotAvailableException message and when the cluster factory yields no
     * cluster.
     */
    private static final String CASSANDRA_NOT_RUNNING =
            "Unable to obtain session. Cassandra hasn't been started or is unavailable";

    private static final CassandraSessionCache INSTANCE = new CassandraSessionCache();

    /**
     * Reads the DDS service await timeout from settings on the first get and reuses it afterwards;
     * a null cached value means it has not been read yet.
     */
    private static final Supplier<Integer> WAIT_FOR_DDS_SERVICE_TIMEOUT_SUPPLIER = new Supplier<Integer>() {

        private Integer timeout;

        @Override
        public Integer get() {
            if (timeout == null) {
                timeout = new CassandraSettingsProvider().getDdsServiceAwaitTimeout();
            }
            return timeout;
        }
    };

    /**
     * The read lock guards handing out the session; the write lock guards replacing or closing it
     * in getSession's rebuild path, invalidate and refresh.
     */
    private final ReadWriteLock invalidationLock = new ReentrantReadWriteLock();

    /**
     * The single proxy handed to every caller; only the driver session inside it is swapped, so
     * references callers keep stay usable across rebuilds.
     */
    private final SessionProxy session = new SessionProxy();
    /**
     * Cluster behind the current session; createNewSession reuses it while open, and invalidate
     * closes it without clearing the field.
     */
    private volatile Cluster cluster;
    /**
     * Chosen lazily on first use from the speculative execution setting, then kept for the life of
     * the cache.
     */
    private volatile MaxParallelRequestsCalculationStrategy maxParallelRequestsCalculationStrategy;

    CassandraSessionCache() {
        // Make default constructor invisible
    }

    public static CassandraSessionCache getInstance() {
        return INSTANCE;
    }

    /**
     * Returns a PreparedStatementProxy bound to the proxy rather than a driver-prepared statement;
     * proxyStatement never touches the driver session, so this works even before a session exists.
     */
    public static PreparedStatement prepare(String query) {
        return getInstance().session.prepare(query);
    }

    public static PreparedStatement prepare(RegularStatement statement) {
        return getInstance().session.prepare(statement);
    }

    /**
     * With startup false and an internal cluster, first waits for the DDS service when the
     * deployment needs it; startup true skips that wait.
     */
    private CassandraSession getSession(boolean startup) {
        boolean isReadLock = false;
        try {
            invalidationLock.readLock().lock();
            isReadLock = true;

            if (session.isValid()) {
                return session;
            } else {
                // A ReentrantReadWriteLock read lock cannot be upgraded to the write lock, so it
                // is dropped before the DDS wait and the write lock; isReadLock tells the outer
                // finally whether to release.
                invalidationLock.readLock().unlock();
                isReadLock = false;

                DdsService service = (DdsService) ServiceManager.getInstance().getService("DDS");
                // Waits only outside startup, only for an internal cluster, and only when the
                // deployment lists server nodes but none of them is functional yet.
                if (!startup && !service.getConfiguration().isClusterExternal()
                    && isWaitingNeeded(service.getDeployment())) {
                    service.waitForServiceToBeAvailable(WAIT_FOR_DDS_SERVICE_TIMEOUT_SUPPLIER.get());
                }

                if (startup && log.isDebugEnabled()) {
                    log.debug("Get Cassandra session on DDS node startup");
                }
                // Another thread may have rebuilt the session between the unlock above and this
                // lock; the session is rechecked so a valid one is not replaced.
                invalidationLock.writeLock().lock();
                try {
                    if (!session.isValid()) {
                        // Passing false lets an open existing cluster be reused, so normally only
                        // a fresh driver session is connected.
                        SessionWrapper newSession = createNewSession(service, service.getConfiguration(), false);
                        updateClusterAndSession(newSession);
                    }
                } finally {
                    // Lock downgrade: the read lock is taken before the write lock is released, so
                    // no invalidate can close the new session before it is returned. This also
                    // runs when creation fails, and isReadLock makes the outer finally release it.
                    invalidationLock.readLock().lock();
                    isReadLock = true;
                    invalidationLock.writeLock().unlock();
                }
                // Runs whenever the rebuild path was taken, even if another thread had already
                // rebuilt the session, and while the read lock is still held.
                session.notifySessionChangedListeners();
            }
            return session;
        } catch (Throwable ex) {
            // Catches Throwable, so failures from the service lookup, the DDS wait or
            // createNewSession all reach callers as SessionNotAvailableException with the cause
            // attached.
            throw new SessionNotAvailableException(CASSANDRA_NOT_RUNNING, ex);
        } finally {
            // Release the read lock if it is still held
            try {
                if (isReadLock) {
                    invalidationLock.readLock().unlock();
                }
            } catch (Exception e) {
                // NO-OP
            }
        }
    }

    /**
     * Example: 3 server nodes with 0 functional means wait; 0 server nodes means nothing to wait
     * for; any functional node means no wait.
     */
    private boolean isWaitingNeeded(ServiceDeployment deployment) {
        return deployment.getFunctionalServerNodes().isEmpty() && !deployment.getServerNodes().isEmpty();
    }

    public CassandraSession getSession() {
        return getSession(false);
    }

    /**
     * Same as getSession, but it never waits for the DDS service.
     */
    public CassandraSession getSessionWithoutAwaitingDdsService() {
        return getSession(true);
    }

    /**
     * Reuses the current cluster unless a new one is forced or the current one is missing or
     * closed. If connecting or computing the limit fails, the cluster in use is closed, even a
     * reused one, so the next attempt starts a fresh cluster; the exception is then rethrown.
     */
    private SessionWrapper createNewSession(DdsService service, DdsServiceConfiguration serviceConfiguration,
                                            boolean alwaysCreateNewCluster) {
        Cluster newCluster;
        if (alwaysCreateNewCluster || cluster == null || cluster.isClosed()) {
            log.info("Initializing Cassandra datastax driver connections for native transport [{}:{}]",
                     serviceConfiguration.getCassandraHosts(), serviceConfiguration.getCassandraCQLPort());
            newCluster = CassandraClusterFactory.getInstance().createCassandraCluster(service, serviceConfiguration);
        } else {
            newCluster = cluster;
        }
        log.debug("Attempting to connect to Cassandra cluster as user [{}]", serviceConfiguration.getCassandraUserId());
        if (newCluster != null) {
            try {
                return new SessionWrapper(newCluster, newCluster.connect(), calculateMaxParallelRequests(newCluster));
            } catch (RuntimeException e) {
                closeQuietly(newCluster);
                throw e;
            }
        } else {
            // Reached when the cluster factory returns null.
            throw new IllegalStateException(CASSANDRA_NOT_RUNNING);
        }
    }

    /**
     * Used on a failure path so that an error while closing is only logged and does not replace
     * the exception being rethrown.
     */
    private static void closeQuietly(Cluster cluster) {
        try {
            cluster.close();
        } catch (Exception e) {
            log.warn("Exception thrown while closing cluster", e);
        }
    }

    private int calculateMaxParallelRequests(Cluster cluster) {
        return getMaxParallelRequestsCalculationStrategy().calculateMaxParallelRequests(cluster);
    }

    private MaxParallelRequestsCalculationStrategy getMaxParallelRequestsCalculationStrategy() {
        // Lazy initialisation on first use; later calls return the stored strategy.
        if (maxParallelRequestsCalculationStrategy == null) {
            maxParallelRequestsCalculationStrategy = createMaxParallelRequestsCalculationStrategy();
        }
        return maxParallelRequestsCalculationStrategy;
    }

    private static MaxParallelRequestsCalculationStrategy createMaxParallelRequestsCalculationStrategy() {
        // A configured speculative execution policy selects
        // ReservePartOfPoolForSpeculativeRetriesStrategy; otherwise OneHostFewerStrategy is used.
        return new CassandraSettingsProvider().getCassandraClientSpeculativeExecutionPolicy().isPresent()
               ? new ReservePartOfPoolForSpeculativeRetriesStrategy() : new OneHostFewerStrategy();
    }

    /**
     * Swaps the proxied session and resets the limit directly, without taking invalidationLock,
     * touching the cluster field or notifying listeners.
     */
    public void updateSession(Session session, int maxParallelRequests) {
        this.session.updateSession(session, maxParallelRequests);
    }

    public void addSessionChangedListener(SessionChangeListener listener) {
        this.session.addSessionChangedListener(listener);
    }

    public void removeSessionChangedListener(SessionChangeListener listener) {
        this.session.removeSessionChangedListener(listener);
    }

    /**
     * Under the write lock, closes the driver session, invalidates every live prepared statement
     * proxy and closes the cluster, so the next getSession has to build a new session. The cluster
     * field keeps the closed cluster; createNewSession detects it through isClosed.
     */
    public void invalidate() {
        log.debug("Invalidating cassandra session");
        invalidationLock.writeLock().lock();
        try {
            session.invalidate();
            if (cluster != null) {
                cluster.close();
            }
        } finally {
            invalidationLock.writeLock().unlock();
        }
        if (log.isDebugEnabled()) {
            log.debug("Cassandra session has been invalidated");
        }
    }

    /**
     * Holds the write lock across both invalidation and rebuild; because the lock is reentrant,
     * invalidate's own write lock nests inside it. Always builds a new cluster from the given
     * configuration. A failed invalidate is only logged. A failed build is rethrown as
     * PRRuntimeException and leaves the session invalidated. Listeners are notified after
     * unlocking, and only on success.
     */
    public void refresh(DdsServiceConfiguration configuration) {
        log.debug("Refreshing cassandra session");
        boolean notify = false;
        invalidationLock.writeLock().lock();
        try {
            invalidate();
        } catch (RuntimeException exc) {
            log.error("Failed to invalidate old session");
        }
        try {
            DdsService service = (DdsService) ServiceManager.getInstance().getService("DDS");
            SessionWrapper newSession = createNewSession(service, configuration, true);
            updateClusterAndSession(newSession);
            log.debug("Cassandra session refreshed");
            notify = true;

        } catch (RuntimeException ex) {
            throw new PRRuntimeException("Failed to refresh Cassandra session.", ex);
        } finally {
            invalidationLock.writeLock().unlock();
            if (notify) {
                session.notifySessionChangedListeners();
            }
        }
    }

    private void updateClusterAndSession(SessionWrapper newSession) {
        // The cluster is set before register, so the onUp and onDown callbacks that registering
        // enables compute the limit from the new cluster.
        this.cluster = newSession.cluster;
        session.updateSession(newSession.session, newSession.maxParallelRequests);
        this.cluster.register(this);
    }

    @Override
    public void onAdd(Host host) {
        // not needed
    }

    @Override
    public void onUp(Host host) {
        // Recomputes the limit from the cluster's current hosts and adjusts the existing semaphore
        // through update rather than reset.
        if (cluster != null) {
            session.updateProxy(calculateMaxParallelRequests(cluster));
        }
    }

    @Override
    public void onDown(Host host) {
        if (cluster != null) {
            session.updateProxy(calculateMaxParallelRequests(cluster));
        }
    }

    @Override
    public void onRemove(Host host) {
        // not needed
    }

    @Override
    public void onRegister(Cluster cluster) {
        // Nothing to do on register
    }

    @Override
    public void onUnregister(Cluster cluster) {
        // Nothing to do on unregister
    }

    /**
     * Proxy over the driver {@link Session}. Statements are created through factory methods that attach the
     * {@link PegaRequestor} of the current {@link PRThread} (obtained from {@link ThreadContainer}) and mark them
     * idempotent. Only {@link RequestorAware} statements may be executed. Execution is limited by a
     * {@link ParallelRequestsSemaphore} and retried with backoff while the host pool is busy.
     */
    static class SessionProxy implements CassandraSession {

        private static final Logger log = LoggerFactory.getLogger(SessionProxy.class);
        // we don't have any facility to actually detect when
        // user is done with PreparedStatement instance - we have to do it
        // heuristically, using heavy cleanup. In particular - run complete pass over
        // proxied PreparedStatement references every once in 5 minutes
        private static final long WEAK_REF_CLEANUP_TIMEOUT = TimeUnit.MINUTES.toMillis(5);

        /**
         * Matches references whose target has already been garbage collected.
         */
        private static final Predicate<WeakReference<?>> WEAK_REFERENCE_PREDICATE = input -> input.get() == null;

        /**
         * Starts at construction time, so the first cleanup pass can happen only after five
         * minutes.
         */
        private volatile long lastWeakReferencesCleanupTime = System.currentTimeMillis();
        /**
         * Null before the first updateSession and after invalidate; session() then throws
         * IllegalStateException.
         */
        private volatile Session session;
        private final ReentrantLock cleanupWeakReferencesLock = new ReentrantLock();
        /**
         * Serialises session swaps and limit changes so that a reset and an update of the
         * semaphore never interleave.
         */
        private final Lock maxParallelRequestsCounterLock = new ReentrantLock();
        private final ParallelRequestsSemaphore parallelRequestsSemaphore = new ParallelRequestsSemaphore();
        /**
         * Copy-on-write lists hold listeners and prepared proxies weakly, so registering does not
         * keep them alive; the loops in notify and invalidate iterate a snapshot while other
         * threads add.
         */
        private final List<WeakReference<SessionChangeListener>> sessionChangeListeners = Lists.newCopyOnWriteArrayList();
        private final List<WeakReference<PreparedStatementProxy>> preparedStatements = Lists.newCopyOnWriteArrayList();

        @Override
        public String getLoggedKeyspace() {
            return session().getLoggedKeyspace();
        }

        @Override
        public Session init() {
            return session().init();
        }

        @Override
        public ListenableFuture<Session> initAsync() {
            return session().initAsync();
        }

        public ResultSet execute(String query, Map<String, Object> values) {
            return execute(createSimpleStatement(query, values));
        }

        public ResultSetFuture executeAsync(String query, Map<String, Object> values) {
            return executeAsync(createSimpleStatement(query, values));
        }

        @Override
        public ResultSet execute(String query) {
            return execute(createSimpleStatement(query));
        }

        public ResultSet execute(String query, Object... values) {
            return execute(createSimpleStatement(query, values));
        }

        @Override
        public ResultSet execute(Statement statement) {
            // Statements not created by the factory methods or not otherwise RequestorAware are
            // rejected before any permit is taken; only busy-pool failures are retried.
            assertStatementIsRequestorAware(statement);
            return executeWithRetries(() -> tryExecute(statement));
        }

        private Optional<ResultSet> tryExecute(Statement statement) {
            // The permit is held for the whole blocking call and released in finally, whether the
            // call returns, asks for a retry or throws.
            ParallelRequestsSemaphore.Permit permit = parallelRequestsSemaphore.acquire();
            try {
                return Optional.of(session().execute(statement));
            } catch (NoHostAvailableException e) {
                return handleNoHostAvailable(e);
            } finally {
                permit.release();
            }
        }

        private void assertStatementIsRequestorAware(Statement statement) {
            if (!(statement instanceof RequestorAware)) {
                throw new PRRuntimeException("Statement must implement RequestorAware interface to be executed by CassandraSession.");
            }
        }

        @Override
        public ResultSetFuture executeAsync(String query) {
            return executeAsync(createSimpleStatement(query));
        }

        public ResultSetFuture executeAsync(String query, Object... values) {
            return executeAsync(createSimpleStatement(query, values));
        }

        @Override
        public ResultSetFuture executeAsync(Statement statement) {
            assertStatementIsRequestorAware(statement);
            return executeWithRetries(() -> tryExecuteAsync(statement));
        }

        private Optional<ResultSetFuture> tryExecuteAsync(Statement statement) {
            ParallelRequestsSemaphore.Permit permit = parallelRequestsSemaphore.acquire();
            try {
                ResultSetFuture future = session().executeAsync(statement);
                // After the future is obtained, the permit is handed to a callback on that future
                // instead of being released here. If executeAsync throws synchronously, no
                // callback exists yet, so the permit is released before returning or rethrowing.
                addReleaseSemaphoreCallback(permit, future);
                return Optional.of(future);
            } catch (NoHostAvailableException e) {
                permit.release();
                return handleNoHostAvailable(e);
            } catch (RuntimeException e) {
                permit.release();
                throw e;
            }
        }

        /**
         * An empty result tells executeWithRetries to try again; any other
         * NoHostAvailableException is logged and rethrown.
         */
        private <T> Optional<T> handleNoHostAvailable(NoHostAvailableException e) {
            if (isCausedByBusyPool(e)) {
                log.warn("Statement could not be executed, because there was no available host." +
                         " At least one host was already processing maximum number of requests," +
                         " so statement will be retried.", e);
                return Optional.empty();
            }
            log.error("Statement could not be executed, because there was no available host", e);
            throw e;
        }

        /**
         * True if any host's recorded error is a BusyPoolException. For example, one busy host
         * plus another host that timed out still counts as busy.
         */
        private boolean isCausedByBusyPool(NoHostAvailableException exception) {
            return exception.getErrors().values().stream()
                    .anyMatch(error -> error instanceof BusyPoolException);
        }

        private void addReleaseSemaphoreCallback(ParallelRequestsSemaphore.Permit permit, ResultSetFuture future) {
            Futures.addCallback(future, new CassandraSessionCacheSessionProxyClosure(this, permit));
        }

        /**
         * No round trip to Cassandra happens here; the proxy is tracked weakly so that invalidate
         * can reach it later.
         */
        @Override
        public PreparedStatement prepare(String query) {
            return proxyStatement(query);
        }

        public PreparedStatement prepare(RegularStatement statement) {
            return proxyStatement(statement.getQueryString());
        }

        /**
         * Returns an already completed future, since nothing asynchronous is done.
         */
        public ListenableFuture<PreparedStatement> prepareAsync(String query) {
            return Futures.<PreparedStatement>immediateFuture(proxyStatement(query));
        }

        public ListenableFuture<PreparedStatement> prepareAsync(RegularStatement statement) {
            return Futures.<PreparedStatement>immediateFuture(proxyStatement(statement.getQueryString()));
        }

        private PreparedStatement proxyStatement(String query) {
            PreparedStatementProxy prepared = new PreparedStatementProxy(this, query);
            try {
                cleanupWeakReferencesLock.lock();
                preparedStatements.add(new WeakReference<PreparedStatementProxy>(prepared));
            } finally {
                cleanupWeakReferencesLock.unlock();
            }
            return prepared;
        }

        /**
         * The session's lifetime belongs to CassandraSessionCache through its invalidate and
         * refresh methods.
         */
        public CloseFuture closeAsync() {
            throw new UnsupportedOperationException("Session may not be closed directly");
        }

        @Override
        public void close() {
            throw new UnsupportedOperationException("Session may not be closed directly");
        }

        @Override
        public boolean isClosed() {
            return session().isClosed();
        }

        @Override
        public Cluster getCluster() {
            return session().getCluster();
        }

        @Override
        public State getState() {
            return session().getState();
        }

        /**
         * Swaps the session and resets the semaphore to the new limit under one lock, so requests
         * never see the new session with the old limit.
         */
        public void updateSession(Session newSession, int maxParallelRequests) {
            maxParallelRequestsCounterLock.lock();
            try {
                this.session = newSession;
                this.parallelRequestsSemaphore.reset(maxParallelRequests);
            } finally {
                maxParallelRequestsCounterLock.unlock();
            }
        }

        /**
         * Called on host up or down events; it changes the limit without replacing the session.
         */
        void updateProxy(int maxParallelRequests) {
            maxParallelRequestsCounterLock.lock();
            try {
                this.parallelRequestsSemaphore.update(maxParallelRequests);
            } finally {
                maxParallelRequestsCounterLock.unlock();
            }
        }

        public void addSessionChangedListener(SessionChangeListener listener) {
            sessionChangeListeners.add(new WeakReference<SessionChangeListener>(listener));
        }

        /**
         * Removes only entries whose referent equals listener. Cleared references and a null
         * listener leave the list unchanged; cleared references are dropped later by
         * cleanupWeakReferences.
         */
        public void removeSessionChangedListener(final SessionChangeListener listener) {
            Iterables.removeIf(sessionChangeListeners, listenerRef -> {
                if (listenerRef == null) {
                    return false;
                } else {
                    final SessionChangeListener currentListener = listenerRef.get();
                    if (currentListener == null) {
                        return false;
                    } else if (listener == null) {
                        return false;
                    } else {
                        return listener.equals(currentListener);
                    }
                }
            });
        }

        /**
         * Passes the proxy, not the driver session, to each listener, and does nothing while no
         * session is set. A listener that throws is logged and does not stop the rest.
         */
        public void notifySessionChangedListeners() {
            if (session != null) {
                for (WeakReference<SessionChangeListener> listenerRef : sessionChangeListeners) {
                    try {
                        SessionChangeListener listener = listenerRef.get();
                        if (listener != null) {
                            listener.sessionChanged(this);
                        }
                    } catch (Throwable t) {
                        log.error("Session changed listener threw an exception", t);
                    }
                }
            }
        }

        /**
         * Runs at most once every five minutes, and tryLock lets one thread do the pass while the
         * others skip it instead of blocking. Example: last pass at time t, so a call at t+4 min
         * does nothing and a call at t+6 min sweeps both lists.
         */
        private void cleanupWeakReferences() {
            final long now = System.currentTimeMillis();
            if ((now - lastWeakReferencesCleanupTime) > WEAK_REF_CLEANUP_TIMEOUT && cleanupWeakReferencesLock.tryLock()) {
                try {
                    Iterables.removeIf(preparedStatements, WEAK_REFERENCE_PREDICATE);
                    Iterables.removeIf(sessionChangeListeners, WEAK_REFERENCE_PREDICATE);
                    lastWeakReferencesCleanupTime = now;
                    log.debug("Finished maintenance of prepared statement weak references. Live prepared statements: {}",
                              preparedStatements.size());
                } finally {
                    cleanupWeakReferencesLock.unlock();
                }
            }
        }

        /**
         * getSession calls this on every request, so it also drives the periodic weak reference
         * cleanup.
         */
        public boolean isValid() {
            cleanupWeakReferences();
            return (session != null && !session.isClosed());
        }

        /**
         * The cache calls this under its write lock; afterwards session() fails until
         * updateSession installs a new session.
         */
        public void invalidate() {
            if (session != null) {
                session.close();
            }
            for (WeakReference<PreparedStatementProxy> reference : preparedStatements) {
                PreparedStatementProxy statement = reference.get();
                if (statement != null) {
                    statement.invalidate();
                }
            }
            session = null;
        }

        /**
         * Every delegated call goes through this, so a missing session fails at once with
         * IllegalStateException.
         */
        private Session session() {
            Preconditions.checkState(session != null, "DDS session is not initialized");
            return session;
        }

        /**
         * Each factory stamps the statement with the current thread's requestor and marks it
         * idempotent, which lets the driver retry it or run it speculatively.
         */
        @Override
        public SimpleStatement createSimpleStatement(String query) {
            return makeIdempotent(new RequestorAwareSimpleStatement(query, getRequestor()));
        }

        @Override
        public SimpleStatement createSimpleStatement(String query, Object... values) {
            return makeIdempotent(new RequestorAwareSimpleStatement(query, getRequestor(), values));
        }

        @Override
        public SimpleStatement createSimpleStatement(String query, Map<String, Object> values) {
            return makeIdempotent(new RequestorAwareSimpleStatement(query, values, getRequestor()));
        }

        @Override
        public BatchStatement createBatchStatement() {
            return makeIdempotent(new RequestorAwareBatchStatement(getRequestor()));
        }

        @Override
        public BatchStatement createBatchStatement(BatchStatement.Type batchType) {
            return makeIdempotent(new RequestorAwareBatchStatement(batchType, getRequestor()));
        }

        @Override
        public BoundStatement createBoundStatement(PreparedStatement statement) {
            return makeIdempotent(new RequestorAwareBoundStatement(statement, getRequestor()));
        }

        private <T extends Statement> T makeIdempotent(T statement) {
            statement.setIdempotent(true);
            return statement;
        }

        /**
         * Returns null when the current thread has no PRThread; statements are still built with
         * that null requestor.
         */
        private PegaRequestor getRequestor() {
            PRThread prThread = ThreadContainer.get();
            return (prThread == null) ? null : (PegaRequestor) prThread.getRequestor();
        }

        /**
         * Repeats operation until it returns a value, with no limit on the number of attempts. The
         * waits start at 10 ms, double each time and are capped at 100 ms: 10, 20, 40, 80, 100,
         * 100 and so on. An interrupt during a wait ends the loop with a PRRuntimeException.
         */
        private <T> T executeWithRetries(Retryable<T> operation) {
            long waitForNextCallTime = 10; // 10 ms
            while (true) {
                Optional<T> result = operation.execute();
                if (result.isPresent()) {
                    return result.get();
                }
                try {
                    Thread.sleep(waitForNextCallTime);
                } catch (InterruptedException e) {
                    Thread.interrupted();
                    throw new PRRuntimeException(e);
                }
                waitForNextCallTime = Math.min(waitForNextCallTime * 2, 100);
            }
        }

        /**
         * Static accessors that give code outside the proxy its semaphore and its null-checked
         * session.
         */
        static ParallelRequestsSemaphore access$400(SessionProxy x0) {
            return x0.parallelRequestsSemaphore;
        }

        static Session access$500(SessionProxy x0) {
            return x0.session();
        }
    }
}
