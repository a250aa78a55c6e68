package com.lanritec.platform.datastore.connection.internal.cassandra.session;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.Session;
import com.google.common.util.concurrent.Futures;

import org.junit.Test;

/**
 * Checks that a failed statement preparation is not kept by the caching proxy. The mocked session
 * fails the first asynchronous preparation and succeeds on the second. prepare must report the
 * first failure as the IllegalStateException and then ask the session again for the same query
 * string. The second call returns the prepared statement.
 */
public class CachingStatementsSessionProxyTest {

  @Test
  public void preparesAgainAfterAFailedPreparation() {
    Session session = mock(Session.class);
    PreparedStatement statement = mock(PreparedStatement.class);
    // Mockito hands out these futures in order: the failed one on the first call, the good one on
    // the second and after.
    when(session.prepareAsync("SELECT * FROM data")).thenReturn(
        Futures.immediateFailedFuture(new IllegalStateException("session not ready")),
        Futures.immediateFuture(statement));
    CachingStatementsSessionProxy proxy = CachingStatementsSessionProxy.create(session);

    try {
      proxy.prepare("SELECT * FROM data");
      fail("the failed preparation was not reported");
    } catch (IllegalStateException expected) {
    }
    assertSame(statement, proxy.prepare("SELECT * FROM data"));
  }
}
