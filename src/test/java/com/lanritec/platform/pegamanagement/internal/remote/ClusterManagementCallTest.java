/*
 * Replaces the static modules bridge with a mock whose management bean returns one mocked
 * categories manager. A mocked remote executor runs each task in turn, in this JVM, for two
 * members. A proxy from the cluster executor factory targets CLUSTER, so a call on it must reach
 * the manager once per member. A failure on every member must surface as one PRRuntimeException
 * naming both nodes. The previous bridge is saved before each test and restored after it, because
 * the bridge is static and other tests use it.
 */
package com.lanritec.platform.pegamanagement.internal.remote;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyCollection;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;
import com.lanritec.platform.modules.ModulesBridge;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.pegamanagement.PegaManagement;
import com.lanritec.platform.pegamanagement.loggermanagement.LoggingCategoryInfoManager;
import com.lanritec.platform.remoteexecution.Task;
import com.lanritec.platform.servicediscovery.internal.ServiceDiscovery;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A logging call made on the whole cluster: every node (here both run in this JVM by the remote
 * executor) takes the categories manager from its PegaManagement and runs the call.
 */
public class ClusterManagementCallTest {

  /**
   * One mock stands for both nodes' managers, so call counts and thrown exceptions apply to every
   * member alike.
   */
  private final LoggingCategoryInfoManager nodeManager = mock(LoggingCategoryInfoManager.class);
  private final List<ClusterMember> members = Arrays.asList(member("node-a"), member("node-b"));
  private LoggingCategoryInfoManager cluster;
  /**
   * The static bridge found before the test; tearDown puts it back.
   */
  private ModulesBridge previous;

  @Before
  @SuppressWarnings({"unchecked", "rawtypes"})
  public void setUp() throws Exception {
    PegaManagement management = mock(PegaManagement.class);
    when(management.getCategoriesInfoManager()).thenReturn(nodeManager);
    ModulesBridge bridge = mock(ModulesBridge.class);
    when(bridge.getPegaManagement()).thenReturn(management);
    previous = PRModulesProvider.get();
    setBridge(bridge);

    ServiceDiscovery discovery = mock(ServiceDiscovery.class);
    when(discovery.getMembersByServiceName("pega")).thenReturn((List) members);
    ClusterRemoteExecutor executor = mock(ClusterRemoteExecutor.class);
    // Runs the task here once per member, in list order because of LinkedHashMap, and records a
    // thrown exception as a failed future for that member instead of letting it escape.
    when(executor.execute(any(Task.class), anyCollection(), any(ClusterMember.Predicate.class))).thenAnswer(inv -> {
      Task task = inv.getArgument(0);
      Map<ClusterMember, ListenableFuture> futures = new LinkedHashMap<>();
      for (ClusterMember member : members) {
        try {
          futures.put(member, Futures.immediateFuture(task.call()));
        } catch (Exception e) {
          futures.put(member, Futures.immediateFailedFuture(e));
        }
      }
      return futures;
    });
    // Both invocation handlers get the same executor and discovery mocks, so whichever path the
    // proxy takes runs through the stub above.
    ClusterExecutorFactoryImpl factory = new ClusterExecutorFactoryImpl("node-a",
        new RemoteInvocationHandler(null, executor, discovery), new ClusterInvocationHandler(executor, discovery));
    // The assertions count calls on nodeManager, which each node reaches through
    // getCategoriesInfoManager on its management bean, not calls on the mock given here.
    cluster = factory.getProxyFor(mock(LoggingCategoryInfoManager.class), "CLUSTER", "getCategoriesInfoManager");
  }

  @After
  public void tearDown() throws Exception {
    setBridge(previous); // the engine's bridge, for the tests that run after this one
  }

  @Test
  public void callRunsOnEveryNodeAndAFailingNodeIsNamed() {
    cluster.applyPersistedLogLevels();
    // Two members share one manager, which makes two calls.
    verify(nodeManager, times(2)).applyPersistedLogLevels();

    // From here every member's call throws, so both node names must appear in the single error.
    doThrow(new IllegalStateException("no categories")).when(nodeManager).applyPersistedLogLevels();
    try {
      cluster.applyPersistedLogLevels();
      fail();
    } catch (PRRuntimeException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("node-a") && e.getMessage().contains("node-b"));
    }
  }

  private static ClusterMember member(String name) {
    ClusterMember member = mock(ClusterMember.class);
    when(member.getAttribute(ClusterMember.Attribute.NAME)).thenReturn(name);
    return member;
  }

  private static void setBridge(ModulesBridge bridge) throws Exception {
    // setAccessible lifts the access check, and set takes a null receiver because the field is
    // static.
    Field field = PRModulesProvider.class.getDeclaredField("modulesBridge");
    field.setAccessible(true);
    field.set(null, bridge);
  }
}
