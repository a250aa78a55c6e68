/*
 * A field holder used directly within the package; the ID is fixed, while millis stays writable
 * after construction.
 */
package com.lanritec.belvarex.session.internal.mgmt.base;

/**
 * A harness ID queued for removal from the action request registrars, with the time it was
 * queued (harnessIDCleanup deletes it once the cleanup delay has passed).
 */
final class HIDInstance
{
  final String hID;
  long millis;

  HIDInstance(String aHarnessID, long aMillis)
  {
    hID = aHarnessID;
    millis = aMillis;
  }
}
