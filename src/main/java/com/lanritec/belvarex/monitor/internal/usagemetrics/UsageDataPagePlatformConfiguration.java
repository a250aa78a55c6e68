package com.lanritec.belvarex.monitor.internal.usagemetrics;

import com.lanritec.belvarex.monitor.internal.observability.configuration.DataPagePlatformConfiguration;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.function.Supplier;

/**
 * Usage specific {@link DataPagePlatformConfiguration} implementation.
 */
class UsageDataPagePlatformConfiguration extends DataPagePlatformConfiguration
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Initializes a new instance of this class.
   *
   * @param apiSupplier   Public API supplier.
   * @param eventType     Usage event type.
   */
  UsageDataPagePlatformConfiguration(final Supplier<? extends PublicAPI> apiSupplier, final String eventType)
  {
    // Every usage configuration reads the same D_pzUsageEvent data page and differs only by the
    // UsageEventType parameter.
    super(apiSupplier, UsageConstants.EVENT_PAGE_NAME, createLookupCriteria(eventType));
  }

  /**
   * Initializes parameters used to look for {@code D_pzUsageEvent} datapage content. A sample parameter page will look like this:
   * <pre>
   *
   * param {
   *   "UsageEventType": "REQUESTOR-ACTIVATION"
   * }
   *
   * </pre>
   *
   * @param eventType Usage event type.
   * @return Initialized parameters {@code ParameterPage} instance which will be used to search associated usage event.
   */
  private static ParameterPage createLookupCriteria(final String eventType) 
  {
    // A new parameter page is built for each configuration instance, so lookups never share
    // mutable parameters.
    final ParameterPage parameters = new ParameterPage();
    // The parameter name "UsageEventType" must match the data page parameter or the lookup finds
    // no entry.
    parameters.putParamValue("UsageEventType", eventType);
    return parameters;
  }
}
