/*
 * Checks that Assignment.get, when the key-value store holds nothing for the run, still returns an
 * assignment carrying the run id it was asked for.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.leaderpulse;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.lanritec.platform.serviceregistry.KeyValueStore;

import java.util.Optional;

import org.junit.Test;

public class AssignmentTest {

    @Test
    public void getWithoutStoredEntryKeepsRunId() throws Exception {
        KeyValueStore keyValueStore = mock(KeyValueStore.class);
        // The store key is "/dataflow/partitions/" followed by the run id, and only that key is
        // stubbed.
        when(keyValueStore.get("/dataflow/partitions/run-1")).thenReturn(Optional.empty());

        assertEquals("run-1", Assignment.get("run-1", keyValueStore).getRunId());
    }
}
