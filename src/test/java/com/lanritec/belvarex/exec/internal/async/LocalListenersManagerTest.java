/*
 * Checks LocalListenersManager's delivery through its shared singleton: a listener that removes
 * itself during delivery, and a send to a channel with no listeners.
 */
package com.lanritec.belvarex.exec.internal.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;

import org.junit.After;
import org.junit.Test;

/**
 * A listener may unsubscribe itself while a message is delivered to it.
 */
public class LocalListenersManagerTest
{
  private static final String CHANNEL = "test-channel";

  @After
  public void tearDown()
  {
    // The manager is a shared singleton, so its listeners are cleared after each test to keep one
    // test from seeing another's.
    LocalListenersManager.getInstance().reset();
  }

  @Test
  public void listenerRemovingItselfDuringDelivery()
  {
    final LocalListenersManager manager = LocalListenersManager.getInstance();
    // A one-element array lets the anonymous listener count its calls, since a captured local
    // variable cannot be reassigned.
    final int[] calls = new int[1];
    manager.addListenerToLocalMap(CHANNEL, new IAsyncChannelMessageListener<Serializable>()
    {
      public void onMessage(Serializable aMessage)
      {
        calls[0]++;
        // Removing itself while its own message is being delivered must neither throw nor cause a
        // second delivery.
        manager.removeFromLocalListenersList(CHANNEL, this);
      }
    });

    assertTrue(manager.sendMessageToListeners(CHANNEL, "message"));
    assertEquals(1, calls[0]);
    assertEquals(0, manager.getNoOfListeners(CHANNEL));
  }

  @Test
  public void messageForChannelWithoutListeners()
  {
    // Sending to a channel with no listeners still reports true.
    assertTrue(LocalListenersManager.getInstance().sendMessageToListeners(CHANNEL, "message"));
  }
}
