/*
 * Checks how BatchingDataProvider groups single-key requests into batches for its delegate and
 * routes each delegate answer back to every caller that asked for that key. The stub delegates
 * answer each key with an empty result list inside getData. All callbacks have therefore run by
 * the time the last batching call returns, so the tests assert right after their final request.
 */
package com.lanritec.decision.dsm.structureddata.datasource;

import static org.junit.Assert.assertEquals;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.decision.dsm.structureddata.KeyDefinition;
import com.lanritec.decision.dsm.structureddata.KeyValue;
import com.lanritec.decision.dsm.structureddata.StructuredDataProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class BatchingDataProviderTest {

    /**
     * Two requests for the same customer, each building its own key value, are batched under one key: the
     * delegate is asked once for that key and both callers get its answer.
     */
    @Test
    public void equalKeyValuesAreBatchedAsOneKey() {
        // Two key columns, which value fills in order: customer, then phone.
        KeyDefinition definition = KeyDefinition.keys("CustomerID", "Phone");
        List<Collection<KeyValue>> requests = new ArrayList<>();
        StructuredDataProvider delegate = new StructuredDataProvider() {
            @Override
            public KeyDefinition getKeyDefinition() {
                return definition;
            }

            @Override
            public Iterator<ClipboardPage> iterator() {
                return Collections.emptyIterator();
            }

            @Override
            public void getData(Collection<KeyValue> keys, DataHandler handler) {
                // A copy is recorded, so each entry keeps the keys of one batch whatever later
                // happens to the passed collection.
                requests.add(new ArrayList<>(keys));
                for (KeyValue key : keys) {
                    handler.handle(key, Collections.<ClipboardPage>emptyList());
                }
            }

            @Override
            public void close() {
            }
        };
        List<String> answered = new ArrayList<>();
        // With 2 as the second argument, the two requests below are expected to reach the delegate
        // as a single batch.
        BatchingDataProvider provider = new BatchingDataProvider(delegate, 2);

        // Each call builds a new key value, so batching has to treat equal values as one key, not
        // just the same object.
        provider.getData(Collections.singleton(definition.value("C-1", "555")),
                (key, results) -> answered.add("first " + key.get("CustomerID")));
        provider.getData(Collections.singleton(definition.value("C-1", "555")),
                (key, results) -> answered.add("second " + key.get("CustomerID")));

        // One delegate call holding one key, yet both handlers were answered, in the order they
        // asked.
        assertEquals(1, requests.size());
        assertEquals(1, requests.get(0).size());
        assertEquals(2, answered.size());
        assertEquals("first C-1", answered.get(0));
        assertEquals("second C-1", answered.get(1));
    }

    /**
     * A delegate that answers each key as it walks the batch gets every key of a batch of different
     * customers, and every caller gets its answer.
     */
    @Test
    public void differentKeysAreAnsweredByADelegateThatAnswersEachKeyAtOnce() {
        KeyDefinition definition = KeyDefinition.keys("CustomerID");
        StructuredDataProvider delegate = new StructuredDataProvider() {
            @Override
            public KeyDefinition getKeyDefinition() {
                return definition;
            }

            @Override
            public Iterator<ClipboardPage> iterator() {
                return Collections.emptyIterator();
            }

            @Override
            public void getData(Collection<KeyValue> keys, DataHandler handler) {
                for (KeyValue key : keys) {
                    handler.handle(key, Collections.<ClipboardPage>emptyList());
                }
            }

            @Override
            public void close() {
            }
        };
        List<String> answered = new ArrayList<>();
        // Three requests with 3 as the second argument make one batch of three different keys.
        BatchingDataProvider provider = new BatchingDataProvider(delegate, 3);

        for (String customer : new String[]{"C-1", "C-2", "C-3"}) {
            provider.getData(Collections.singleton(definition.value(customer)),
                    (key, results) -> answered.add(key.get("CustomerID")));
        }

        // Sorted because the order in which handlers run is not asserted.
        Collections.sort(answered);
        assertEquals(Arrays.asList("C-1", "C-2", "C-3"), answered);
    }
}
