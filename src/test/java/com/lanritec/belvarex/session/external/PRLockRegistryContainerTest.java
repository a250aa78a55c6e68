/*
 * Exercises the static lock registry. Holds are counted per acquisition, so reentrant holds add up
 * and each release removes one. A release of a lock that is not held is ignored, and counts are
 * kept per Java thread.
 */
package com.lanritec.belvarex.session.external;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

/**
 * The per-thread registry of engine lock holds that the thread and requestor locks report to.
 */
public class PRLockRegistryContainerTest
{
  private final Object mThreadLock = new Object();
  private final Object mRequestorLock = new Object();

  @After
  public void releaseAll()
  {
    // Each pass releases one hold of both locks, so the loop ends once every reentrant hold a test
    // left behind is undone and the next test starts at zero.
    while (PRLockRegistryContainer.getHeldLockCount() > 0)
    {
      PRLockRegistryContainer.releaseLock(mThreadLock);
      PRLockRegistryContainer.releaseLock(mRequestorLock);
    }
  }

  @Test
  public void reentrantHoldsAreCountedAndReleasedOneAtATime() throws Exception
  {
    PRLockRegistryContainer.acquireLock(mThreadLock);
    PRLockRegistryContainer.acquireLock(mThreadLock);
    PRLockRegistryContainer.acquireLock(mRequestorLock);
    assertEquals(3, PRLockRegistryContainer.getHeldLockCount());

    PRLockRegistryContainer.releaseLock(mThreadLock);
    assertEquals(2, PRLockRegistryContainer.getHeldLockCount());
    // releasing a lock not held changes nothing
    PRLockRegistryContainer.releaseLock(new Object());
    assertEquals(2, PRLockRegistryContainer.getHeldLockCount());

    // another Java thread sees none of these holds
    AtomicInteger seen = new AtomicInteger(-1);
    Thread other = new Thread(() -> seen.set(PRLockRegistryContainer.getHeldLockCount()));
    other.start();
    other.join();
    // The initial -1 tells a thread that never ran apart from one that read zero.
    assertEquals(0, seen.get());
  }
}
