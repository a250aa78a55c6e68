/*
 * A plain enum with three states. Its constants carry no data.
 */
package com.lanritec.belvarex.priv.runtime.synchronization.bundling;

/**
 * The state of a synchronization bundle: still being built, built and ready to serve, or failed
 * (the bundle's error then tells why).
 */
public enum SynchronizationBundleStatus
{
  IN_PROGRESS,
  READY,
  FAILED
}
