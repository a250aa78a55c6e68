/*
 * Builds a Guice injector over the data grid module with the standalone protocol and a
 * configuration that answers every setting with its default, then checks the services it binds.
 * One test shares counters, maps and key locks between two lookups of the same name. The other
 * checks compare-and-replace and expiry of a cache entry. Each test builds its own injector, so no
 * grid state carries from one test to the other.
 */
package com.lanritec.platform.modules.internal.guice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.lanritec.platform.cluster.ClusterConfig;
import com.lanritec.platform.datagrid.DataGridRegistrar;
import com.lanritec.platform.datagrid.atomiccounter.DistributedAtomicCounterProvider;
import com.lanritec.platform.datagrid.cache.DistributedCacheController;
import com.lanritec.platform.datagrid.cache.provider.CacheHolder;
import com.lanritec.platform.datagrid.cache.provider.DistributedCacheBuilderFactoryInternal;
import com.lanritec.platform.datagrid.map.DistributedMap;
import com.lanritec.platform.datagrid.map.DistributedMapProvider;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.environment.configuration.EnvironmentSetting;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A node without a clustering technology gets the standalone data grid: caches, maps and counters
 * of its own JVM, shared by name.
 */
public class DataGridModuleTest {

    /**
     * The same configuration instance is bound in the injector and also handed to the module, so
     * both see the same defaults; any call to bind fails injection.
     */
    private static Injector standaloneGrid() {
        Configuration config = new Configuration() {
            @Override
            public <T> T get(EnvironmentSetting<T> setting) {
                return setting.getDefaultValue();
            }

            @Override
            public <C> C bind(Class<C> configObjectType) {
                throw new UnsupportedOperationException();
            }
        };
        return Guice.createInjector(b -> b.bind(Configuration.class).toInstance(config),
                new DataGridModule(config, ClusterConfig.ClusterProtocol.STANDALONE));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void standaloneGridSharesCountersMapsAndLocksByName() {
        Injector injector = standaloneGrid();
        assertTrue(injector.getInstance(DataGridRegistrar.class).registerService());
        assertTrue(injector.getInstance(DistributedCacheController.class) != null);

        DistributedAtomicCounterProvider counters = injector.getInstance(DistributedAtomicCounterProvider.class);
        // The counter is created with 5, so the first increment gives 6.
        assertEquals(6L, counters.getCounter("ids", 5L).incrementAndGet());
        // The default value is given only to a counter made new.
        assertEquals(6L, counters.getCounter("ids", 100L).get());

        DistributedMapProvider maps = injector.getInstance(DistributedMapProvider.class);
        // Both lookups use the name m, and the assertions expect the two handles to share entries
        // and locks.
        DistributedMap<String, String> first = maps.getDistributedMap("m", String.class, -1);
        first.put("k", "v");
        DistributedMap<String, String> second = maps.getDistributedMap("m", String.class, -1);
        assertEquals("v", second.get("k"));
        // A lock taken through one handle shows on the other, and unlocking through the second
        // releases it for the first.
        assertTrue(first.tryLock("k"));
        assertTrue(second.isLocked("k"));
        second.unlock("k");
        assertFalse(first.isLocked("k"));
    }

    @Test
    public void standaloneCacheEntryExpiresAndReplacesOnlyExpectedValue() throws Exception {
        DistributedCacheBuilderFactoryInternal factory = standaloneGrid().getInstance(DistributedCacheBuilderFactoryInternal.class);
        CacheHolder<String, Integer> cache = factory.createDistributedCacheBuilder("c", String.class, Integer.class)
                .expiry(200, TimeUnit.MILLISECONDS).build();
        cache.put("a", 1);
        // Replace succeeds only when the current value equals the expected one: 1 is stored, so
        // expecting 2 fails and expecting 1 swaps in 3.
        assertFalse(cache.replace("a", 2, 3));
        assertTrue(cache.replace("a", 1, 3));
        assertEquals(Integer.valueOf(3), cache.get("a"));
        // 300 ms is past the 200 ms expiry, so the entry is gone and putIfAbsent can store again.
        Thread.sleep(300);
        assertNull(cache.get("a"));
        assertTrue(cache.putIfAbsent("a", 4));
    }
}
