/*
 * Checks that the entity dispatch strategy turns a changed clipboard instance into an incremental
 * index request on a local queue, and drops changes it has nothing to index. The strategy is wired
 * from four parts: a change enqueuer that appends to the queue list, and a registry backed by one
 * group holding a single Order entity keyed by pyID. It also gets a storage bridge whose
 * availability supplier returns the flag passed to strategy, and a logging finder. Each change
 * wraps a mocked instance that answers only pzInsKey and pyID.
 */
package com.lanritec.platform.indexer.internal.engine.dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.search.external.dispatcher.ChangeDescription.DispatchedChangeType;
import com.lanritec.belvarex.search.external.dispatcher.DispatchedChange;
import com.lanritec.platform.indexer.engine.dispatcher.ChangeType;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.model.IndexableGroup;
import com.lanritec.platform.indexer.engine.model.registry.EntityIndexingRegistry;
import com.lanritec.platform.indexer.infrastructure.processing.ProcessingRequest;
import com.lanritec.platform.indexer.internal.engine.dispatcher.customfinder.LoggingEntityFinder;
import com.lanritec.platform.indexer.internal.engine.processing.TrackingIdGenerator;
import com.lanritec.platform.indexer.internal.engine.processing.request.incremental.IncrementalIndexRequest;
import com.lanritec.platform.indexer.internal.engine.storage.DefaultStorageBridge;
import com.lanritec.platform.search.dispatcher.ExternalStorageServiceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.junit.Test;

public class EntityDispatchStrategyTest {

    /**
     * Collects every request the enqueuer emits. JUnit 4 creates a new test instance per method,
     * so each test starts with an empty list.
     */
    private final List<ProcessingRequest> queue = new ArrayList<>();

    private final IndexableGroup sales = IndexableGroup.create("SALES-APP", "Sales")
            .entity(IndexableEntity.entity("Order", "Sales-Work-Order").keyProperties(ImmutableList.of("pyID")))
            .storageService(ExternalStorageServiceImpl.SEARCH_SERVICE)
            .build();

    /**
     * The registry answers only from the sales group. An unknown class yields an empty collection,
     * and a key is resolved through the entity name extracted from it.
     */
    private final EntityIndexingRegistry registry = new EntityIndexingRegistry() {
        @Override
        public Collection<IndexableEntity> findByClassName(String className) {
            return sales.findByClassName(className).map(ImmutableList::of).orElse(ImmutableList.of());
        }

        @Override
        public Optional<IndexableEntity> findIndexableEntityByKey(String key) {
            return sales.findByEntityName(IndexableEntity.extractEntityName(key));
        }

        @Override
        public Optional<IndexableEntity> findIndexableEntity(String className, String entityName) {
            // The class name is ignored; lookup is by entity name alone.
            return sales.findByEntityName(entityName);
        }
    };

    private EntityDispatchStrategy strategy(boolean searchAvailable) {
        return new EntityDispatchStrategy(new ChangeEnqueuer(queue::add, new TrackingIdGenerator()), registry,
                new DefaultStorageBridge(ImmutableMap.of(ExternalStorageServiceImpl.SEARCH_SERVICE, () -> searchAvailable)),
                ImmutableMap.of(ExternalStorageServiceImpl.SEARCH_SERVICE, new LoggingEntityFinder()));
    }

    private static DispatchedChange change(String className, DispatchedChangeType type) {
        ClipboardPage instance = mock(ClipboardPage.class);
        // pzInsKey is stubbed through the two-argument getString and pyID through the one-argument
        // form. Any other call returns null.
        when(instance.getString("pzInsKey", true)).thenReturn("SALES-WORK-ORDER O-17");
        when(instance.getString("pyID")).thenReturn("O-17");
        return DispatchedChange.from(className, IndexType.WORK).withSnapshot(instance, type);
    }

    @Test
    public void changedInstanceIsQueuedForItsEntity() {
        strategy(true).dispatchChange(change("Sales-Work-Order", DispatchedChangeType.UPDATE));

        assertEquals(1, queue.size());
        IncrementalIndexRequest request = (IncrementalIndexRequest) queue.get(0);
        // The request holds the group's own entity object, found through the registry.
        assertSame(sales.fetchExistingEntityByName("Order"), request.getIndexableEntity());
        assertEquals("SALES-WORK-ORDER O-17", request.getPzInsKey());
        // Instance keys are read for each key property the entity declares, here only pyID.
        assertEquals(ImmutableMap.of("pyID", "O-17"), request.getInstanceKeys());
        assertEquals(ChangeType.UPDATE, request.getChangeType());
        // Only the tracking id's length is pinned, since its content comes from the generator.
        assertEquals(8, request.getTrackingId().length());
    }

    @Test
    public void nothingIsQueuedForUnindexedClassesSystemClassesOrAnUnavailableStorage() {
        // Neither the Quote class nor the System- class has an entity in the group. With storage
        // unavailable, even the indexed Order class is not queued, so all three calls leave the
        // queue empty.
        strategy(true).dispatchChange(change("Sales-Work-Quote", DispatchedChangeType.INSERT));
        strategy(true).dispatchChange(change("System-Queue-Item", DispatchedChangeType.INSERT));
        strategy(false).dispatchChange(change("Sales-Work-Order", DispatchedChangeType.DELETE));

        assertTrue(queue.isEmpty());
    }
}
