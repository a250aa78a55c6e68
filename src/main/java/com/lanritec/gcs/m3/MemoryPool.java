package com.lanritec.gcs.m3;

import com.lanritec.gcs.m3.unit.ByteSizeValue;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings({"WeakerAccess", "unused", "SpellCheckingInspection"})
public final class MemoryPool {

    private static final Logger log = LogManager.getLogger(MemoryPool.class);

    /**
     * Cache of the pools of this JVM runtime, keyed by pool name.
     * Loaded when the class is initialized
     */
    private static final Map<String, MemoryPool> pools = loadMemoryPools();

    // Must be declared after pools, since static initialisers run in order and this one reads
    // pools.
    private static final Map<MemoryRegion, MemoryPool> poolsByRegion = loadPoolsByRegion();

    private final String poolName;
    private final MemoryRegion region;
    private final MemoryPoolMXBean pool;
    private final MemoryUsage initialUsage;

    private MemoryPool(MemoryPoolMXBean pool) {
        this.pool = pool;
        this.poolName = pool.getName();
        this.region = MemoryRegion.getByMemoryPoolName(poolName);
        // Captured once; getMaxMemory() and getInitialMemory() read this snapshot, not live
        // values.
        this.initialUsage = new MemoryUsage(region, pool.getUsage());
    }

    /**
     * Return a {@link MemoryPool} instance given its name
     *
     * @param poolName as sent by {@link MemoryPoolMXBean#getName()}
     *
     * @return {@link MemoryPool}
     */
    public static MemoryPool getPoolByName(String poolName) {
        return pools.get(poolName);
    }

    /**
     * Return a memory pool given one of {@link MemoryRegion} values
     *
     * @return {@link Optional}
     */
    public static Optional<MemoryPool> getPoolByRegion(MemoryRegion region) {
        // Linear scan over all pools; returns empty when no pool maps to the region.
        return Utils.firstMatch(pools.values(), memoryPool -> memoryPool.getRegion() == region);
    }

    /**
     * return a list of {@link MemoryPool}s that lie in the {@link Generation}
     * provided
     *
     * @param generation one of {@link Generation}
     *
     * @return list of {@link MemoryPool}s
     */
    public static List<MemoryPool> getMemoryPoolsByGeneration(Generation generation) {
        return pools.values()
                .stream()
                .filter(memoryPool -> memoryPool.getRegion().getGeneration() == generation)
                .collect(Collectors.toList());
    }

    /**
     * Return the Tenured pool managed by the application
     *
     * @return {@link MemoryPool}
     */
    public static MemoryPool getTenuredPool() {
        // Null when no pool maps to TENURED; any class whose static init reads it (as M3Builder
        // does) then holds null.
        return poolsByRegion.get(MemoryRegion.TENURED);
    }

    /**
     * Return the Eden space pool managed by the application
     *
     * @return {@link MemoryPool}
     */
    public static MemoryPool getEdenPool() {
        return poolsByRegion.get(MemoryRegion.EDEN);
    }

    /**
     * Return the Survivor pool managed by the application
     *
     * @return {@link MemoryPool}
     */
    public static MemoryPool getSurvivorPool() {
        return poolsByRegion.get(MemoryRegion.SURVIVOR);
    }

    /**
     * Return the class metadata pool managed by the JVM
     *
     * @return {@link MemoryPool}
     */
    public static MemoryPool getClassMetadataPool() {
        // Falls back to PERM_GEN; if neither region exists, get() throws NoSuchElementException.
        return getPoolByRegion(MemoryRegion.METASPACE).orElseGet(() -> getPoolByRegion(MemoryRegion.PERM_GEN).get());
    }


    /**
     * Return the Code Cache pool, so called because this pool is not managed by the GC
     *
     * @return {@link MemoryPool}
     */
    public static MemoryPool getCodeCachePool() {
        return poolsByRegion.get(MemoryRegion.CODE_CACHE);
    }

    /**
     * Snapshot of the current usage of this pool. A pool, is an area of the heap memory managed by the JVM. The
     * variable here represents the usage in bytes
     *
     * @return {@link MemoryUsage}
     */
    public MemoryUsage getUsage() {
        return new MemoryUsage(region, pool.getUsage());
    }

    /**
     * Snapshot of the Peak usage of this pool. Mind you, Peak usage is <b>both</b> the current usage and what was
     * achieved before any collection took place. Do not use this metric to confirm things like promotion rates.
     *
     * @return {@link MemoryUsage}
     */
    public MemoryUsage getPeakUsage() {
        return new MemoryUsage(region, pool.getPeakUsage());
    }

    /**
     * Name that the JVM implementation gives this pool, cached when the pool is created
     *
     * @return {@link String} representing the name that the implementation calls this pool
     */
    public String getPoolName() {
        return poolName;
    }


    /**
     * Initial memory that the region/pool was initialised with
     *
     * @return {@link ByteSizeValue}
     */
    public ByteSizeValue getInitialMemory() {
        return initialUsage.getInit();
    }

    /**
     * Maximum limit of the pool, if one is exposed. Taken from the usage recorded when the pool was created
     *
     * @return {@link ByteSizeValue}
     */
    public ByteSizeValue getMaxMemory() {
        return initialUsage.getMax();
    }

    /**
     * We further put the memory pool into regions defined by the {@link MemoryRegion} enumeration. Each pool
     * maps to a region, e.g. the Eden, Tenured and Survivor regions
     *
     * @return {@link MemoryRegion}
     */
    public MemoryRegion getRegion() {
        return region;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        MemoryPool that = (MemoryPool) o;

        if(!poolName.equals(that.poolName)) return false;
        return region == that.region;
    }

    @Override
    public int hashCode() {
        int result = poolName.hashCode();
        result = 31 * result + region.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return String.format("'%s', region: [%s], size: [%s/%s]", poolName, region, getInitialMemory(), getMaxMemory());
    }

    /**
     * Method to set up a cache of all memory pools of this JVM runtime
     *
     * @return a HashMap of the pools keyed by pool name
     */
    private static Map<String, MemoryPool> loadMemoryPools() {
        Map<String, MemoryPool> result = new HashMap<>();
        for(MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            MemoryPool mp = new MemoryPool(pool);
            log.debug("Registering memory pool: [{}]", mp);
            result.put(pool.getName(), mp);
        }
        return result;
    }

    /**
     * Return a map of pre-defined {@link MemoryRegion} and the corresponding {@link MemoryPool}
     *
     * @return {@link Map}
     */
    private static Map<MemoryRegion, MemoryPool> loadPoolsByRegion() {
        // Two pools mapping to the same region make class initialisation fail with
        // IllegalArgumentException.
        return pools.values().stream()
                .collect(Collectors.toMap(MemoryPool::getRegion, Function.identity(),
                        (l, r) -> {
                            throw new IllegalArgumentException("Duplicate keys " + l + " and " + r + ".");
                        },
                        () -> new EnumMap<>(MemoryRegion.class)));
    }

    /**
     * Return the internal map view of {@link MemoryPool}s representing
     * the JVM's runtime instance
     *
     * @return {@link Collection}
     */
    public static Collection<MemoryPool> getPools() {
        // Live view of the cached map, not a copy.
        return pools.values();
    }
}
