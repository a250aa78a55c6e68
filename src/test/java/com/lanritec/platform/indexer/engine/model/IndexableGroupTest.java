/*
 * Checks how an indexable group builds each entity's flat property list from the entity's own
 * structure and the structures of parents named by class prefix. Work is defined for the prefix
 * Work-, and Order names Work- as its parent, so Order's flat structure merges both.
 */
package com.lanritec.platform.indexer.engine.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;
import com.lanritec.platform.search.dispatcher.ExternalStorageServiceImpl;

import java.util.NoSuchElementException;

import org.junit.Test;

public class IndexableGroupTest {

    private static IndexableEntity.Builder work() {
        return IndexableEntity.entity("Work", "Work-").structure(new IndexablePropertyBag.Builder()
                .property(IndexableProperty.create("pyID").build())
                .property(IndexableProperty.create("pyLabel").fullTextSearchable(false).build()));
    }

    private static IndexableEntity.Builder order() {
        return IndexableEntity.entity("Order", "Sales-Work-Order").parents(ImmutableList.of("Work-"))
                .structure(new IndexablePropertyBag.Builder()
                        .property(IndexableProperty.create("pyLabel").build())
                        .property(IndexableProperty.create("Amount").platformType(PlatformType.DECIMAL).build()));
    }

    @Test
    public void anEntityIndexesItsOwnPropertiesBeforeThoseItInherits() {
        // Parents are resolved against the group's own entities when build runs. The second test
        // shows that an unresolved parent fails there.
        IndexableGroup sales = IndexableGroup.create("SALES-APP", "Sales").entity(work()).entity(order())
                .storageService(ExternalStorageServiceImpl.SEARCH_SERVICE).build();

        IndexablePropertyBag flat = sales.fetchExistingEntityByName("Order").getFlatStructure();
        // Order's own pyLabel and Amount come first in declaration order, then the inherited pyID.
        // The parent's pyLabel is not added a second time.
        assertEquals(ImmutableList.of("pyLabel", "Amount", "pyID"), flat.getPropertyNames());
        // the class's own definition hides the parent's
        assertTrue(flat.getProperty("pyLabel").get().fullTextSearchable());
        // Work keeps its own setting of full-text search off, so the override affects only the
        // child.
        assertFalse(sales.fetchExistingEntityByName("Work").getFlatStructure().getProperty("pyLabel").get().fullTextSearchable());
    }

    @Test(expected = NoSuchElementException.class)
    public void aParentOutsideTheGroupIsRejected() {
        // Only Order is added, so its parent Work- has no entity to resolve to and build is
        // expected to throw NoSuchElementException.
        IndexableGroup.create("SALES-APP", "Sales").entity(order())
                .storageService(ExternalStorageServiceImpl.SEARCH_SERVICE).build();
    }
}
