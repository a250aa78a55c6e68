/*
 * Tests AssociateRequestorManagerImpl over a real AssociateRequestorStoreImpl, using an event
 * manager that records the requestor id of each triggered event. A lookup by a slash-separated
 * thread name falls back to the nearest stored ancestor. Destroying all requestors raises one
 * event per stored requestor and leaves the store empty.
 */
package com.lanritec.platform.web.session.requestor.associaterequestor.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanritec.platform.web.session.requestor.associaterequestor.internal.asyncevent.AssociateRequestorAsyncEventManager;
import com.lanritec.platform.web.session.requestor.associaterequestor.internal.asyncevent.AssociateRequestorEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AssociateRequestorManagerImplTest
{
  /**
   * Filled by triggerEvent; each test starts with an empty list because JUnit creates a new
   * instance for every test method.
   */
  private final List<String> destroyed = new ArrayList<>();

  private final AssociateRequestorAsyncEventManager events = new AssociateRequestorAsyncEventManager()
  {
    public void initialize() {}
    public void destroy() {}
    public void triggerEvent(AssociateRequestorEvent aEvent) { destroyed.add(aEvent.getRequestorId()); }
  };

  private final AssociateRequestorStoreImpl store = new AssociateRequestorStoreImpl();
  /**
   * Only the store and the event manager are given; the tested paths do not use the other
   * collaborators.
   */
  private final AssociateRequestorManagerImpl manager = new AssociateRequestorManagerImpl(store, null, null, events, null);

  @Test
  public void lookupFallsBackToParentThread()
  {
    store.put("main", "AR1");
    store.put("main/child", "AR2");
    // main/child/grandchild has no entry of its own, so its parent main/child answers; main/other
    // falls back to main; other/child has no stored ancestor at all.
    assertEquals("AR2", manager.getAssociateRequestorId("main/child/grandchild").get());
    assertEquals("AR1", manager.getAssociateRequestorId("main/other").get());
    assertFalse(manager.getAssociateRequestorId("other/child").isPresent());
  }

  @Test
  public void destroyAllSendsOneEventPerRequestorAndEmptiesStore()
  {
    store.put("a", "AR1");
    store.put("b", "AR2");
    manager.destroyAllAssoicateRequestors();
    // Sorted so that the check does not depend on the order in which the manager goes through the
    // store.
    destroyed.sort(null);
    assertEquals(java.util.Arrays.asList("AR1", "AR2"), destroyed);
    assertTrue(manager.getAllAssociateRequestorIds().isEmpty());
  }
}
