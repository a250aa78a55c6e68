/*
 * On a requestor passivation event, checks the event and runs a PAL update from the current
 * statistic finder, except when the requestor is being removed.
 */
package com.lanritec.belvarex.monitor.internal.pal;

import com.google.common.base.Preconditions;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.monitor.internal.observability.event.RequestorPassivationEvent;
import com.lanritec.belvarex.monitor.internal.observability.pojo.PassivationReason;
import com.lanritec.belvarex.monitor.internal.observability.visitor.PlatformEventVisitor;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Objects;
import java.util.function.Supplier;

class PALRequestorPassivationEventObserver implements PlatformEventVisitor
{

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final Supplier<PALStatisticFinder> palFinder;

  PALRequestorPassivationEventObserver(Supplier<PALStatisticFinder> palFinder)
  {
    super();
    // A null supplier is rejected here with NullPointerException instead of at the first event.
    this.palFinder = Objects.requireNonNull(palFinder);
  }

  @Override
  public void visit(RequestorPassivationEvent event)
  {
    this.validateEvent(event);
    // REMOVAL passivations are skipped only after validation, so a malformed event still throws
    // even when no update would follow.
    if (event.getReason() != PassivationReason.REMOVAL)
    {
      new PALUpdater(this.palFinder.get(), event).performUpdate();
    }
  }

  private void validateEvent(RequestorPassivationEvent event)
  {
    // A null event stops here with IllegalArgumentException, before the next check dereferences
    // the requestor and its PAL.
    Preconditions.checkArgument(event != null);
    Preconditions.checkArgument(IPAL.class.isAssignableFrom(event.getRequestor().getPAL().getClass()));
  }

}
