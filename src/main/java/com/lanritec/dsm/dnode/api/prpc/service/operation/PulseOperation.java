/*
 * Decides when a service should pulse. shouldPulse reads the ticker in milliseconds and approves
 * only when the subclass interval has passed since the last approved pulse and the state is
 * pulsable. On approval it records that time. The ticker can be supplied through the constructor.
 */
package com.lanritec.dsm.dnode.api.prpc.service.operation;

import com.google.common.base.Ticker;
import com.google.common.collect.Sets;
import com.lanritec.dsm.dnode.api.prpc.service.MemberInfo;
import com.lanritec.dsm.dnode.api.stream.DataObservable;

import java.util.Set;
import java.util.concurrent.TimeUnit;

public abstract class PulseOperation extends ServiceOperation<Void> {
  /**
   * Any state not in this set blocks the pulse, even after the interval has passed.
   */
  private static final Set<MemberInfo.MemberState> pulsableStates = Sets.newHashSet(
      MemberInfo.MemberState.NORMAL, MemberInfo.MemberState.CLIENT,
      MemberInfo.MemberState.JOINING_FAILED, MemberInfo.MemberState.LEAVING_FAILED
  );

  public static final String NAME = "Pulse";
  private final Ticker ticker;
  /**
   * Updated only when shouldPulse returns true, so refused checks never reset the interval.
   */
  private long lastPulse = 0L;

  public PulseOperation() {
    this(Ticker.systemTicker());
  }

  public PulseOperation(Ticker ticker) {
    super(NAME);
    this.ticker = ticker;
  }

  @Override
  public boolean isExposed() {
    return false;
  }

  @ManagedOperation
  public final DataObservable<Void> callPulse() {
    return pulse();
  }

  public abstract DataObservable<Void> pulse();

  public abstract long getPulseInterval();

  /**
   * Returns true if the service should pulse now. When the service should pulse, a pulse is recorded.
   */
  public boolean shouldPulse(MemberInfo.MemberState state) {
    long time = TimeUnit.NANOSECONDS.toMillis(ticker.read());
    long timeSinceLastPulse = time - lastPulse;
    // Example: with an interval of 1000, a last pulse at 5000 ms and a current time of 5999 gives
    // 999 and returns false. At 6000, with state NORMAL, it returns true and lastPulse becomes
    // 6000.
    if (timeSinceLastPulse >= getPulseInterval() && shouldPulseForState(state)) {
      lastPulse = time;
      return true;
    }

    return false;

  }

  public boolean shouldPulseForState(MemberInfo.MemberState state) {
    return pulsableStates.contains(state);
  }

}
