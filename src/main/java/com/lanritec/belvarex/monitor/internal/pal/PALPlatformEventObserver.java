/*
 * Groups the passivation and activation observers under one compound visitor, so both event kinds
 * lead to a PAL update through one shared supplier of the statistic finder.
 */
package com.lanritec.belvarex.monitor.internal.pal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.monitor.internal.observability.visitor.CompoundPlatformEventVisitor;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.function.Supplier;

public class PALPlatformEventObserver extends CompoundPlatformEventVisitor
{

  private static final String VERSION = ModuleVersion.register("$Id:$");

  public PALPlatformEventObserver()
  {
    // The lambda defers the engine lookup until an event is handled rather than doing it at
    // construction.
    this(() -> PREngineProvider.getMon().getPALStatFinder());
  }

  public PALPlatformEventObserver(Supplier<PALStatisticFinder> palFinder)
  {
    super();
    this.subscribe(new PALRequestorPassivationEventObserver(palFinder));
    this.subscribe(new PALRequestorActivationEventObserver(palFinder));
  }
}
