/*
 * Builds the search cluster admin with only a mocked remote executor, a mocked service discovery
 * and one member named node-b. The executor stub checks that the task is the usable space job. It
 * then measures the requested path with IndexDirectoryUtils and returns the result as that
 * member's completed future. The tests check that a real directory's space matches, and that a
 * missing path or an unknown node name gives FTSClusterRequestFailedException.
 */
package com.lanritec.platform.pegasearch.clustermanager.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyCollection;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.google.common.util.concurrent.Futures;
import com.lanritec.belvarex.priv.search.nextgen.FTSClusterRequestFailedException;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;
import com.lanritec.platform.pegasearch.clustermanager.internal.remote.NodeUsableSpaceJob;
import com.lanritec.platform.pegasearch.clustermanager.internal.remote.NodeUsableSpaceRequest;
import com.lanritec.platform.pegasearch.internal.util.IndexDirectoryUtils;
import com.lanritec.platform.remoteexecution.Task;
import com.lanritec.platform.servicediscovery.internal.ServiceDiscovery;

import java.io.File;
import java.util.Collections;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;

/**
 * Asks a node for its usable disk space; the remote executor stands in for the other node and
 * measures the requested path there as the node's usable space job does (the job itself needs the
 * started engine for its settings, used only for relative paths).
 */
public class RemoteUsableSpaceTest {

  private SearchClusterAdminImpl admin;

  @Before
  @SuppressWarnings({"unchecked", "rawtypes"})
  public void setUp() {
    ClusterMember node = mock(ClusterMember.class);
    // Discovery answers both the listing by service name and the lookup by this UUID with the same
    // member.
    UUID uuid = UUID.randomUUID();
    when(node.getName()).thenReturn("node-b");
    when(node.getUUID()).thenReturn(uuid);
    ServiceDiscovery discovery = mock(ServiceDiscovery.class);
    when(discovery.getMembersByServiceName("pega")).thenReturn(Collections.singletonList(node));
    when(discovery.getMemberByUUIDAndServiceName(uuid, "pega")).thenReturn(node);
    ClusterRemoteExecutor executor = mock(ClusterRemoteExecutor.class);
    when(executor.execute(any(Task.class), anyCollection())).thenAnswer(inv -> {
      Task task = inv.getArgument(0);
      assertEquals(NodeUsableSpaceJob.class.getName(), task.getClassName());
      NodeUsableSpaceRequest request = (NodeUsableSpaceRequest) task.getJobData();
      return Collections.singletonMap(node,
          Futures.immediateFuture(IndexDirectoryUtils.getUsableSpace(null, request.getFilePath())));
    });
    // Only the executor, the discovery and two suppliers returning null are real arguments; the
    // tests pass only while getUsableSpace needs nothing beyond these.
    admin = new SearchClusterAdminImpl(null, null, null, executor, discovery, () -> null, () -> null);
  }

  @Test
  public void usableSpaceOfAnExistingDirectoryOnTheNode() {
    File dir = new File(System.getProperty("java.io.tmpdir")).getAbsoluteFile();
    long space = admin.getUsableSpace("node-b", dir.getPath());
    assertTrue(space > 0);
    // Free space can change between the two reads, so 1% tolerance is allowed: with 50 GB usable,
    // the two values may differ by up to 0.5 GB.
    assertEquals(dir.getUsableSpace(), space, dir.getUsableSpace() / 100.0);
  }

  @Test
  public void missingPathOrUnknownNodeFails() {
    try {
      // The random UUID in the name ensures the path does not exist.
      admin.getUsableSpace("node-b", new File("/no/such/dir-" + UUID.randomUUID()).getPath());
      fail();
    } catch (FTSClusterRequestFailedException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("invalid/doesn't exists"));
    }
    try {
      // node-x is unknown to discovery, whose only member is node-b, and the error must name the
      // requested node.
      admin.getUsableSpace("node-x", "/tmp");
      fail();
    } catch (FTSClusterRequestFailedException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("node-x"));
    }
  }
}
