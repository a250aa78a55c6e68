/*
 * Checks that the in-memory ID generator continues after a restart from the last ID its
 * persistence service has saved. The static modules bridge is swapped, through reflection, for a
 * mock that supplies a stand-alone atomic counter and mock distributed maps. Each test puts the
 * earlier bridge back.
 */
package com.lanritec.belvarex.data.internal.access;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.internal.access.idgenerator.IdGeneratorPersistentService;
import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.pub.context.PRCluster;
import com.lanritec.platform.datagrid.atomiccounter.internal.StandAloneAtomicCounterProvider;
import com.lanritec.platform.datagrid.map.DistributedMap;
import com.lanritec.platform.datagrid.map.DistributedMapController;
import com.lanritec.platform.modules.ModulesBridge;
import com.lanritec.platform.modules.PRModulesProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;

public class InMemoryIDGeneratorServiceImplTest {

    /**
     * JUnit creates a new instance for each test, so this captures the bridge in place just before
     * that test runs.
     */
    private ModulesBridge previous = PRModulesProvider.get();

    @After
    public void tearDown() throws Exception {
        setBridge(previous);
    }

    @Test
    public void firstIdAfterRestartFollowsTheSavedId() throws Exception {
        StandAloneAtomicCounterProvider counters = new StandAloneAtomicCounterProvider();
        DistributedMapController maps = mock(DistributedMapController.class);
        when(maps.getOrCreateDistributedMap(anyString(), any(), anyInt())).thenReturn(mock(DistributedMap.class));
        ModulesBridge bridge = mock(ModulesBridge.class);
        // The method reference serves as the counter controller, handing out counters from the
        // stand-alone provider.
        when(bridge.getDistributedAtomicCounterController()).thenReturn(counters::getCounter);
        when(bridge.getDistributedMapController()).thenReturn(maps);
        setBridge(bridge);

        IdGeneratorPersistentService persist = mock(IdGeneratorPersistentService.class);
        // The saved last ID is 100 for any arguments, so the first ID handed out must be 101.
        when(persist.getLastId(any(), any(), any())).thenReturn(100L);
        Settings settings = mock(Settings.class);
        when(settings.getAsInt("pega/sequenceid/update-interval", 500)).thenReturn(500);
        InMemoryIDGeneratorServiceImpl service = new InMemoryIDGeneratorServiceImpl(mock(PRCluster.class), persist, settings);

        // The method is reached through reflection and setAccessible because the test cannot call
        // it directly.
        Method next = InMemoryIDGeneratorServiceImpl.class.getDeclaredMethod("increamentAndGet",
                EngineDatabase.class, String.class, String.class, String.class, String.class);
        next.setAccessible(true);
        assertEquals(101L, next.invoke(service, mock(EngineDatabase.class), "Org", "W-", "", ""));
    }

    private static void setBridge(ModulesBridge bridge) throws Exception {
        Field field = PRModulesProvider.class.getDeclaredField("modulesBridge");
        field.setAccessible(true);
        // The field is static, so set takes null as its target object.
        field.set(null, bridge);
    }
}
