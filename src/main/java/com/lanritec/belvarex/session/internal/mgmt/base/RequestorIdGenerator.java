/*
 * Single shared instance whose generate can be called from any thread, because its only mutable
 * state is an AtomicLong; each call reads the clock, the current thread and the node ID at that
 * moment.
 */
package com.lanritec.belvarex.session.internal.mgmt.base;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Makes requestor IDs: the one-letter type code followed by the upper-cased digest of the time,
 * a per-node sequence number, the calling thread's hash code and the node ID, so requestors
 * created at the same instant, or on two nodes, do not collide. A requestor reserves the ID on
 * its node and asks again while the ID is taken.
 */
public final class RequestorIdGenerator
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final RequestorIdGenerator gInstance = new RequestorIdGenerator();

  /**
   * Process-wide counter starting at 0; the first generated ID uses 1, and concurrent calls never
   * get the same number.
   */
  private final AtomicLong mSequence = new AtomicLong();

  private RequestorIdGenerator()
  {
  }

  public static RequestorIdGenerator getInstance()
  {
    return gInstance;
  }

  public String generate(String aTypeCode)
  {
    String text = Long.toHexString(System.currentTimeMillis())
        + Long.toHexString(mSequence.incrementAndGet())
        + Integer.toHexString(Math.abs(Thread.currentThread().hashCode()))
        + PREngineProvider.getSession().static_PRNodeImpl().getNodeUniqueID();
    // The type code is prefixed as given, neither upper-cased nor digested, so generate("H")
    // yields an ID that starts with H.
    return aTypeCode + PREngineProvider.getExec().getPRCryptoUtils().digestString(text).toUpperCase(Locale.ENGLISH);
  }
}
