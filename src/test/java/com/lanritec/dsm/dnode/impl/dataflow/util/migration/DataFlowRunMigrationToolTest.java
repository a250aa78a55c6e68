/*
 * Builds DataFlowRunMigrationTool over a mocked key-value store whose single entry lives in an
 * AtomicReference, a registry that always finds a session, and settings that report the V8_4
 * version. It then checks that assignment yields nothing and that no migration is flagged as
 * running. The store's get reads the reference and compareAndPut overwrites it, so whatever the
 * tool writes is what it reads back on its next get.
 */
package com.lanritec.dsm.dnode.impl.dataflow.util.migration;

import static org.junit.Assert.assertFalse;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.lanritec.dsm.dnode.impl.prpc.PrpcSettingsProvider;
import com.lanritec.platform.serviceregistry.KeyValueStore;
import com.lanritec.platform.serviceregistry.ServiceRegistry;
import com.lanritec.platform.serviceregistry.model.PutResult;
import com.lanritec.platform.serviceregistry.model.Value;
import com.lanritec.platform.serviceregistry.session.Session;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class DataFlowRunMigrationToolTest {

    @Test
    public void aStoreWithoutEntryAndTheNewestVersionInTheSettingLeavesNoMigrationInProgress() throws Exception {
        String key = DataFlowRunMigrationTool.DATA_FLOW_RUNS_VERSION_KEY;
        AtomicReference<Value> stored = new AtomicReference<>();
        KeyValueStore store = mock(KeyValueStore.class);
        // The reference starts empty, so get returns Optional.empty until compareAndPut has stored
        // a value.
        when(store.get(key)).thenAnswer(invocation -> Optional.ofNullable(stored.get()));
        // Any expected version is accepted. The stored Value always gets version 1 and the put
        // always succeeds, so a conditional write never conflicts here.
        when(store.compareAndPut(eq(key), anyLong(), anyString())).thenAnswer(invocation -> {
            stored.set(Value.builder(key, invocation.getArgument(2)).withVersion(1).build());
            return PutResult.success(stored.get());
        });
        Session session = mock(Session.class);
        when(session.getId()).thenReturn("session-1");
        ServiceRegistry registry = mock(ServiceRegistry.class);
        // Any session name resolves to the same session, whose id is session-1.
        when(registry.getSessionByName(anyString())).thenReturn(Optional.of(session));
        PrpcSettingsProvider settings = mock(PrpcSettingsProvider.class);
        // Only this key with an empty default returns V8_4; other arguments get Mockito's default
        // of null.
        when(settings.getDynamicSystemSetting(DataFlowRunMigrationTool.DATA_FLOW_RUNS_VERSION_DSS_KEY, ""))
                .thenReturn(DataFlowRunMigrationTool.Version.V8_4.name());

        DataFlowRunMigrationTool tool = new DataFlowRunMigrationTool(registry, store, settings, null, null);

        // With no stored entry and the setting already at V8_4, tryAssign is expected to return an
        // empty Optional.
        assertFalse(tool.tryAssign().isPresent());
        assertFalse(tool.migrationInProgress());
    }
}
