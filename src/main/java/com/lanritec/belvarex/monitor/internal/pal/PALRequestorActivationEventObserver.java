/*
 * On a requestor activation event, checks the event and then runs a PAL update built from the
 * current statistic finder and that event.
 */
package com.lanritec.belvarex.monitor.internal.pal;

import com.google.common.base.Preconditions;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.monitor.internal.observability.event.RequestorActivationEvent;
import com.lanritec.belvarex.monitor.internal.observability.visitor.PlatformEventVisitor;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Objects;
import java.util.function.Supplier;

class PALRequestorActivationEventObserver implements PlatformEventVisitor
{

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final Supplier<PALStatisticFinder> palFinder;

  PALRequestorActivationEventObserver(Supplier<PALStatisticFinder> palFinder)
  {
    super();
    // A null supplier fails here at once; the supplier itself is called only per event, so each
    // update sees the finder current at that moment.
    this.palFinder = Objects.requireNonNull(palFinder);
  }

  @Override
  public void visit(RequestorActivationEvent event)
  {
    this.validateEvent(event);
    new PALUpdater(this.palFinder.get(), event).performUpdate();
  }

  private void validateEvent(RequestorActivationEvent event)
  {
    Preconditions.checkArgument(event != null);
    // The requestor's PAL must implement IPAL; otherwise checkArgument throws
    // IllegalArgumentException before any update runs.
    Preconditions.checkArgument(IPAL.class.isAssignableFrom(event.getRequestor().getPAL().getClass()));
  }

}
