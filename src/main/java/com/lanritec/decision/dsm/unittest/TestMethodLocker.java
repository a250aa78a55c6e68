package com.lanritec.decision.dsm.unittest;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Mechanism to prevent multiple test methods from running at the same time.
 * Test methods can call TestMethodLocker.lock() at the start and then release
 * the lock when done by calling TestMethodLocker.unlock().
 *
 */
public class TestMethodLocker
{

  public static final String COPYRIGHT = "Copyright (c) 2013  Example Corp.";

  /** The version id. */
  public static final String VERSION = ModuleVersion
      .register("$Id: TestMethodLocker.java 0 2019-10-10 14:59:40Z - $");

  private static ReentrantLock LOCK = new ReentrantLock();

  /**
   * Mechanism to prevent multiple test methods running at the same time.
   */
  public static void lock()
  {
    try
    {
      // Waits at most 300000 ms (five minutes) for the lock; the lock is reentrant, so a thread
      // that already holds it gets it again at once and must call unlock once per lock.
      boolean success = LOCK.tryLock(300000, TimeUnit.MILLISECONDS);
      if (!success)
      {
        throw new RuntimeException("Timeout");
      }
    }
    catch (InterruptedException e)
    {
      // Interruption while waiting surfaces as an unchecked exception, so callers need no checked
      // exception handling.
      throw new RuntimeException(e);
    }
  }

  /**
   * Release test method.
   */
  public static void unlock()
  {
    // Must run on the thread that took the lock; ReentrantLock throws IllegalMonitorStateException
    // otherwise.
    LOCK.unlock();
  }

}
