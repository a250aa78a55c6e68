package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.common.util.ScalableBloomFilter;
import com.lanritec.belvarex.data.external.access.CacheContainer;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.dictionary.ClassMapImpl;
import com.lanritec.belvarex.data.internal.store.rdbms.JdbcConnectionManager;
import com.lanritec.belvarex.exec.external.timers.CpuTimer;
import com.lanritec.belvarex.exec.external.timers.CpuTimerFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * This class is the implementation of an instance filter that will answer <code>false</code> to the question of whether
 * an instance exists in the database. This filter will only include instances of certain types of database classes. This
 * filter will provide no information until its build is complete. After it is built, the filter will track changes to
 * the filtered types in the database.
 */
public class InstanceExistsFilter implements InstanceExistsFilterCache {

    private static final String VERSION = ModuleVersion.register("$Id: InstanceExistsFilter.java 182112 2016-03-16 14:15:05Z developer1 $");

    /**
     * Select distinct instances for a given class
     */
    private static final String SELECT_INSTANCE_IDS = "SELECT pxInsId FROM %s WHERE pxObjClass = ? GROUP BY pxInsId";

    /**
     * Number of instances for a class
     */
    private static final String COUNT_INSTANCES_QUERY = "SELECT COUNT(DISTINCT pxInsId) FROM %s WHERE pxObjClass = ?";

    /**
     * Switch controlling the instance filter.
     */
    private static final boolean gEnabled = DataProviderBridge.get().isMultiTenantEnvironment() ? false : PREngineProvider
            .getExec().getSettings().getAsBoolean("cache/instancefilter/enabled", true);

    /**
     * Returns {@code true} if the instance filter functionality is on.
     *
     * @return - true if the filter is on.
     */
    public static boolean isSwitchEnabled() {
        return gEnabled;
    }

    private static final LogHelper oLog = new LogHelper(InstanceExistsFilter.class);

    /**
     * The lock that prevents filter access during a rebuild and avoids concurrent rebuilds.
     */
    private final ReadWriteLock mLock = new ReentrantReadWriteLock();

    /**
     * The Bloom filter instance associated with the instance exists filter.
     */
    private ScalableBloomFilter<InstanceKey> mFilter = null;

    private final double mFalsePositiveRate;

    /**
     * The set of classes currently being filtered.
     */
    private Set<String> mClasses = null;

    /**
     * Create an instance of the filter.
     *
     * @param aFalsePositiveRate the desired false positive rate
     */
    public InstanceExistsFilter(double aFalsePositiveRate) {
        super();
        mFalsePositiveRate = aFalsePositiveRate;
        rebuild(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getFalsePositiveRate() {
        return mFalsePositiveRate;
    }

    /**
     * Counts distinct ids across the filtered classes so the Bloom filter can be sized before any
     * key is added. It removes from mClasses every class that has no result row or fails to count,
     * so such a class is never filtered, and populateFilterFromDatabase sees only classes that
     * counted. The caller must hold the write lock, because mClasses is mutated here.
     */
    private int countFilterableInstances(DatabaseConnection container) {
        ClassMap possibleDefs = DataProviderBridge.get().getClassMap();
        Iterator<String> classNameIterator = mClasses.iterator();

        int count = 0;
        while (classNameIterator.hasNext()) {
            String className = classNameIterator.next();
            DatabasePreparedStatement stmt = null;
            DatabaseResultSetAPI results = null;
            try {
                String tableName = possibleDefs.getDef(className).getTable().getFullyQualifiedTableName();
                // access the rules table, so we have only one row for each Rule
                stmt = container.prepareStatement(String.format(COUNT_INSTANCES_QUERY, tableName), null, null, null);
                stmt.setString(1, className);
                if (oLog.isDebugEnabled()) {
                    oLog.debug("Counting instances for " + className + " from table " + tableName);
                }
                stmt.execute();
                results = stmt.getResultSet();
                if (results.next()) {
                    // COUNT always returns one row, so the sum grows by zero for an empty class
                    // and that class stays in the filter. The else branch only runs when the
                    // driver returns no row.
                    count += results.getResultSet().getInt(1);
                } else {
                    if (oLog.isDebugEnabled()) {
                        oLog.debug("No instances found for '" + className + "', skipping");
                    }
                    classNameIterator.remove();
                }
            } catch (Exception e) {
                if (oLog.isDebugEnabled()) {
                    oLog.debug("Error counting instances for '" + className + "', skipping", e);
                }
                // Any failure for one class, such as an unmapped table, drops just that class and
                // keeps counting the rest, so one bad class does not disable the whole filter.
                classNameIterator.remove();
            } finally {
                if (results != null) {
                    try {
                        results.close();
                    } catch (SQLException ignore) {
                        if (oLog.isDebugEnabled()) {
                            oLog.debug(ignore);
                        }
                    }
                }
                if (stmt != null) {
                    try {
                        stmt.close();
                    } catch (SQLException ignore) {
                        if (oLog.isDebugEnabled()) {
                            oLog.debug(ignore);
                        }
                    }
                }
            }
        }

        return count;
    }

    /**
     * Check whether this instance could be the one needed by the parameters.
     *
     * @param aKey the instance key to check; it cannot be <code>null</code>.
     * @return <code>true</code> if the instance may exist and <code>false</code> if there is no possibility that the
     *         instance could exist.
     */
    @Override
    public boolean doesInstanceMaybeExist(InstanceKey aKey) {
        try {
            // Since this method is called so often, will only wait a
            // short while on the lock before abandoning the effort
            if (mLock.readLock().tryLock(30, TimeUnit.MILLISECONDS)) {
                try {
                    // If the filter is not built, it should know nothing
                    // about the instance; similarly it doesn't know anything
                    // about classes that are not filtered.
                    if (isBuilt() && mClasses.contains(aKey.getInstanceClass())) {
                        // If only the contains method is being used, return as quickly as possible.
                        return mFilter.contains(aKey);
                    }
                } finally {
                    mLock.readLock().unlock();
                }
            } else {
                // The lock was not acquired
                if (oLog.isInfoEnabled()) {
                    oLog.info("SKIPPING filter check because read lock could not be acquired");
                }
            }
        } catch (InterruptedException aException) {
            // The operation was interrupted
            if (oLog.isDebugEnabled()) {
                oLog.debug("SKIPPING filter check because interrupted while waiting for the lock", aException);
            }
        }
        // Reached when the filter is unbuilt, the class is not tracked, the lock times out, or the
        // wait is interrupted; every such case is reported as "may exist".
        return true;
    }

    /**
     * Determine if a class should be added to the bloom filter.
     *
     * @param aDef a definition of the class to check
     *
     * @return {@code true} if the class should be filtered and {@code false} otherwise.
     */
    private boolean shouldClassBeInFilter(ClassDefinition aDef) {
        // The cast assumes the class map is a ClassMapImpl, and a different implementation throws
        // ClassCastException here. Only rule classes whose instances are cached are filtered.
        return (aDef.isRule() && DataProviderBridge.get().getClassMap().areInstancesOfClassCached(aDef));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isTypeCached(ClassDefinition aClass) {
        mLock.readLock().lock();
        try {
            return isBuilt() && mClasses.contains(aClass.getName());
        } finally {
            mLock.readLock().unlock();
        }
    }

    /**
     * Determine the set of classes that are using the instance cache.
     *
     * @return a set of all the class names.
     */
    private Set<String> getClassesUsingInstanceCache() {
        ClassMap classMap = DataProviderBridge.get().getClassMap();
        Iterator classIt = classMap.getClassNames().iterator();
        Set<String> usingCache = new HashSet<String>();
        while (classIt.hasNext()) {
            String name = (String) classIt.next();
            EngineClassDefinition.I def = classMap.getDefOrNull(name);
            if (def != null) {
                if (shouldClassBeInFilter(def)) {
                    usingCache.add(def.getName());
                }
            } else {
                if (oLog.isDebugEnabled()) {
                    Throwable t = new Throwable();
                    t.fillInStackTrace();
                    oLog.debug("Instance exists filter will ignore bad class " + name, t);
                }
            }
        }
        return usingCache;
    }

    /**
     * Determine if this change requires a rebuild of the filter. This check is handled on a per key basis as we need to determine if the current key
     * represents a new class or a class that is no longer in use.
     *
     * @param aKey - the key to check
     * @return - true if the filter should be rebuilt
     */
    private boolean checkIfChangeRequiresRebuild(InstanceKey aKey) {
        // Only a saved or deleted class definition (Rule-Obj-Class) can change which classes
        // belong in the filter. Any other key never triggers a rebuild.
        if ("Rule-Obj-Class".equalsIgnoreCase(aKey.getInstanceClass())) {
            /**
             * If a new incoming class is being added to the db and is already in our list of tracked classes, that means
             * it is an update, not a deletion. When an incoming class is added that is not in our list we must rebuild the filter.
             */
            boolean rebuildCacheDueToClassChange = false;
            try {
                StringMap keyParts = DataProviderBridge.get().getInstanceName().getKeysFromInsId(aKey.getInstanceClass(), aKey.getInsId());
                String ucClassName = keyParts.getString("pyClassName");
                EngineClassDefinition.I incomingClassChange = DataProviderBridge.get().getClass(ucClassName);
                if (incomingClassChange == null) {
                    //if for some reason incomingClassChange is null, then look at instance key string instead to see if it is a tracked class
                    for (String name : mClasses) {
                        if (name.equalsIgnoreCase(ucClassName)) {
                            if (oLog.isDebugEnabled()) {
                                oLog.debug("Will rebuild the filter due to a missing tracked class: " + ucClassName);
                            }
                            rebuildCacheDueToClassChange = true;
                            break;
                        }
                    }
                }
                else if (mClasses.contains(incomingClassChange.getName()) ^ shouldClassBeInFilter(incomingClassChange)) {
                    if (oLog.isDebugEnabled()) {
                        oLog.debug("Will rebuild the filter due to change in cache status for: " + ucClassName);
                    }
                    rebuildCacheDueToClassChange = true;
                }
            }catch (Exception e) {
                //conversion and lookup may have failed catch this for safety
                if (oLog.isDebugEnabled()) {
                    oLog.debug("Rebuilding instance filter due to exception during note change of " + aKey, e);
                }
                // If the class cannot be resolved, rebuilding is the conservative outcome; a stale
                // class set could answer false for instances that exist.
                rebuildCacheDueToClassChange = true;
            }
            return rebuildCacheDueToClassChange;
        }
        // Non-class based keys should never trigger a potential rebuild
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void noteChange(InstanceKey... aKeys) {

        // Will block on the lock until it is free.
        mLock.writeLock().lock();
        try {
            if (isBuilt()) {
                /**
                 * If any changes require a rebuild of the filter stop our processing here and rebuild.
                 */
                for (int i = 0; i < aKeys.length; i++) {
                    if (aKeys[i] != null) {
                        if (checkIfChangeRequiresRebuild(aKeys[i])) {
                            // rebuild reads the whole database, so the keys in this call are
                            // already included. Taking the write lock again inside it is allowed
                            // because ReentrantReadWriteLock is reentrant for the thread holding
                            // the write lock.
                            rebuild(false);
                            return;
                        }
                    }
                }
                for (int i = 0; i < aKeys.length; i++) {
                    if (aKeys[i] != null) {
                        if (mClasses.contains(aKeys[i].getInstanceClass())) {
                            if (oLog.isDebugEnabled()) {
                                // The size estimate is divided by Byte.SIZE for the log line only;
                                // the value returned by estimateSize is unchanged.
                                oLog.debug("Adding " + aKeys[i] + " to the filter, now at size: " + mFilter.estimateSize() / Byte.SIZE);
                            }
                            mFilter.add(aKeys[i]);
                        }
                    }
                }
            }
        } finally {
            mLock.writeLock().unlock();
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int estimateSize() {
        mLock.readLock().lock();
        int aResult;
        try {
            if (isBuilt()) {
                aResult = mFilter.estimateSize();
            } else {
                // This condition shouldn't happen.
                if (oLog.isDebugEnabled()) {
                    oLog.debug("Tried to estimate size of instance filter while filter disabled");
                }
                aResult = 0;
            }
        } finally {
            mLock.readLock().unlock();
        }
        return aResult;
    }

    /**
     * Populate a filter with information from the database.
     *
     * @param container the database container to use to make the data store query
     */
    private void populateFilterFromDatabase(DatabaseConnection container) throws DatabaseException, SQLException {
        ClassMap possibleDefs = DataProviderBridge.get().getClassMap();

        // Iterate over all of the classes being counted
        Iterator<String> classNameIterator = mClasses.iterator();
        while (classNameIterator.hasNext()) {
            String className = classNameIterator.next();
            DatabasePreparedStatement stmt = null;
            DatabaseResultSetAPI results = null;
            try {
                EngineClassDefinition.I def = possibleDefs.getDef(className);
                String tableName = def.getTable().getFullyQualifiedTableName();

                stmt = container.prepareStatement(String.format(SELECT_INSTANCE_IDS, tableName), null, null, null);

                // iterate over all saved instances in the table
                if (oLog.isDebugEnabled()) {
                    oLog.debug("Reading all instance ids for class " + className + " from table " + tableName);
                }
                stmt.setString(1, className);
                stmt.execute();
                results = stmt.getResultSet();

                while (results.next()) {
                    // Keys are built through createFromId with the class name, matching the keys
                    // that doesInstanceMaybeExist and noteChange build, because equals compares
                    // the class exactly and the id ignoring case.
                    mFilter.add(InstanceKey.createFromId(def, results.getString(1)));
                }
            } finally {
                if (results != null) {
                    try {
                        results.close();
                    } catch (SQLException ignore) {
                        if (oLog.isDebugEnabled()) {
                            oLog.debug(ignore);
                        }
                    }
                }
                if (stmt != null) {
                    try {
                        stmt.close();
                    } catch (SQLException ignore) {
                        if (oLog.isDebugEnabled()) {
                            oLog.debug(ignore);
                        }
                    }
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void rebuild(boolean aReportTime) {
        if (!gEnabled) {
            // The switch says not to load the instance filter
            if (aReportTime) {
                oLog.infoForced("The instance filter is disabled");
            }
            return;
        }
        if (aReportTime) {
            oLog.infoForced("Scanning instance ids");
        }
        CpuTimer start = aReportTime ? CpuTimerFactory.acquire() : null;

        int startingNumberOfCachableRules = 0;

        mLock.writeLock().lock();
        try {

            IPRThread aThread = (IPRThread) ThreadContainer.get();
            // mClasses is assigned inside the condition only when a thread exists. It is cleared
            // again right away if the set is empty.
            if ((aThread == null) || ((mClasses = getClassesUsingInstanceCache()).size() == 0)) {
                setNotBuilt();
                return;
            }

            if (oLog.isDebugEnabled()) {
                oLog.debug("Will filter on the following classes: " + mClasses);
            }
            // Auto-chaining is switched off for the scan and restored in the finally, so the
            // thread keeps its own setting even when the build fails.
            boolean previousAutoChainSetting = (aThread).getDisableAutoChaining();
            (aThread).setDisableAutoChaining(true);
            try {
                ConnectionManager manager = (JdbcConnectionManager) DataProviderBridge.get().getConnectionManager(true, true, null);
                DatabaseConnection container = manager.getConnection(manager.getBaseDBName(), null, false);
                try {
                    startingNumberOfCachableRules = countFilterableInstances(container);
                    // 20% headroom over the current count leaves room for instances added later
                    // before the filter must scale. For example, 1000 counted ids give an initial
                    // capacity of 1200.
                    mFilter = new ScalableBloomFilter<InstanceKey>(Math.round(startingNumberOfCachableRules * 1.20f), mFalsePositiveRate);

                    populateFilterFromDatabase(container);
                } finally {
                    if (container != null) {
                        manager.returnConnection(container);
                    }
                }
            } finally {
                (aThread).setDisableAutoChaining(previousAutoChainSetting);
            }
        } catch (Exception anyException) {
            // If anything goes wrong, the instance exists filter
            // cannot be used.
            if (oLog.isDebugEnabled()) {
                oLog.debug("Disabling instance exists filter--system performance may suffer.", anyException);
            } else {
                if (oLog.isWarnEnabled()) {
                    oLog.warn("Disabling instance exists filter--system performance may suffer.");
                }
            }

            // An exception occurred while building the filter;
            // revert to a graceful "not built" status
            setNotBuilt();
            return;
        } finally {
            // startingNumberOfCachableRules stays 0 when the build returns early or fails, so the
            // report line then says 0 entries were added.
            if (aReportTime) {
                CpuTimer end = CpuTimerFactory.acquire();
                CpuTimer acc = CpuTimerFactory.acquire(false);
                acc.accumulate(end, start);
                oLog.infoForced("Added " + startingNumberOfCachableRules + " entries to the instance exists filter in " + acc.formatWall(true)
                        + " seconds with a false positive rate of " + mFalsePositiveRate);
                CpuTimerFactory.release(acc);
                CpuTimerFactory.release(end);
                CpuTimerFactory.release(start);
            }
            mLock.writeLock().unlock();
        }

    }

    /**
     * Determine if this filter has been built.
     *
     * @return <code>true</code> if the filter is ready to be queried
     */
    private boolean isBuilt() {
        // Both fields must be set. mClasses is assigned before mFilter during a rebuild, so
        // checking both keeps a half-built filter from being used.
        return (mFilter != null) && (mClasses != null);
    }

    /**
     * Set this filter into a "not built" state.
     */
    private void setNotBuilt() {
        mClasses = null;
        mFilter = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void accept(CacheContainer.InstanceExistsFilterVisitor visitor) throws Exception {
        // Copies mClasses under the read lock and visits nothing while the filter is not
        // built.
        Set<String> classes;
        mLock.readLock().lock();
        try {
            classes = isBuilt() ? new HashSet<String>(mClasses) : new HashSet<String>();
        } finally {
            mLock.readLock().unlock();
        }
        for (String className : classes) {
            visitor.visit(className);
        }
    }
}
