package com.lanritec.belvarex.monitor.internal.usagemetrics;

import com.google.common.collect.ImmutableMap;
import com.lanritec.belvarex.monitor.internal.observability.PlatformConfiguration;
import com.lanritec.belvarex.monitor.internal.observability.PlatformConfigurations;
import com.lanritec.belvarex.monitor.internal.observability.configuration.CachingPlatformConfigurations;
import com.lanritec.belvarex.monitor.internal.observability.configuration.MapPlatformConfigurations;
import com.lanritec.belvarex.monitor.internal.observability.event.JobSchedulersMonitorEvent;
import com.lanritec.belvarex.monitor.internal.observability.event.ProcessingIssueEvent;
import com.lanritec.belvarex.monitor.internal.observability.event.QPExecTimeMetricsEvent;
import com.lanritec.belvarex.monitor.internal.observability.event.QPGeneralMetricsEvent;
import com.lanritec.belvarex.monitor.internal.observability.event.RequestorActivationEvent;
import com.lanritec.belvarex.monitor.internal.observability.event.RequestorInteractionEvent;
import com.lanritec.belvarex.monitor.internal.observability.event.RequestorPassivationEvent;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Optional;
import java.util.function.Supplier;

/**
 * Usage specific {@link PlatformConfigurations} implementation.
 */
class UsagePlatformConfigurations implements PlatformConfigurations
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Thread local configuration instance. It will be used to retrieve the platform configuration associated with this event.
   */
  private static final ThreadLocal<PlatformConfigurations> localConfig = new ThreadLocal<>();

  /**
   * Caching configurations instance backed by this instance's configuration map.
   *
   * @see #getConfiguration(Class)
   */
  private final PlatformConfigurations configurations;

  /**
   * Initializes a new instance of this implementation.
   *
   * @param pegaApiSupplier Public API supplier.
   */
  UsagePlatformConfigurations(final Supplier<? extends PublicAPI> pegaApiSupplier)
  {
    // Each construction replaces the calling thread's map. This instance's cache loads from its
    // own map, so it can be read from any thread. Keys are the event classes
    // observers pass as clazz. A duplicate key makes Guava's build() throw
    // IllegalArgumentException.
    final PlatformConfigurations mapConfigurations = new MapPlatformConfigurations(new ImmutableMap.Builder().put(RequestorInteractionEvent.class, new InteractionEventConfiguration(pegaApiSupplier))
                                                                            .put(RequestorActivationEvent.class, new ActivationEventConfiguration(pegaApiSupplier))
                                                                            .put(RequestorPassivationEvent.class, new PassivationEventConfiguration(pegaApiSupplier))
                                                                            .put(ProcessingIssueEvent.class, new IssueEventConfiguration(pegaApiSupplier))
                                                                            .put(JobSchedulersMonitorEvent.class, new JobSchedulerMonitorConfiguration(pegaApiSupplier))
                                                                            .put(QPExecTimeMetricsEvent.class, new QPExecTimeMetricsConfiguration(pegaApiSupplier))
                                                                            .put(QPGeneralMetricsEvent.class, new QPGeneralMetricsConfiguration(pegaApiSupplier))
                                                                            .build());
    localConfig.set(mapConfigurations);
    configurations = new CachingPlatformConfigurations(clazz -> mapConfigurations.getConfiguration(clazz));
  }

  @Override
  public Optional<PlatformConfiguration> getConfiguration(final Class clazz)
  {
    // Delegates to this instance's cache, backed by its own map.
    return configurations.getConfiguration(clazz);
  }

  /**
   * Platform configuration implementation for Requestor inactivity events.
   */
  private static class InteractionEventConfiguration extends UsageDataPagePlatformConfiguration
  {
    /**
     * Initializes a new instance of this class.
     *
     * @param apiSupplier Public API supplier.
     */
    private InteractionEventConfiguration(final Supplier<? extends PublicAPI> apiSupplier)
    {
      // Interaction events use the inactivity type string, not a separately named interaction
      // type.
      super(apiSupplier, UsageConstants.INACTIVITY_EVENT_TYPE);
    }
  }

  /**
   * Usage data page platform configuration implementation for Requestor activation events.
   */
  private static class ActivationEventConfiguration extends UsageDataPagePlatformConfiguration
  {
    /**
     * Initializes a new instance of this class.
     *
     * @param apiSupplier Public API supplier.
     */
    private ActivationEventConfiguration(final Supplier<? extends PublicAPI> apiSupplier)
    {
      // Binds activation events to the REQUESTOR-ACTIVATION lookup.
      super(apiSupplier, UsageConstants.ACTIVATION_EVENT_TYPE);
    }
  }

  /**
   * Platform configuration implementation for Requestor passivation events.
   */
  private static class PassivationEventConfiguration extends UsageDataPagePlatformConfiguration
  {
    /**
     * Initializes a new instance of this class.
     *
     * @param apiSupplier Public API supplier.
     */
    private PassivationEventConfiguration(final Supplier<? extends PublicAPI> apiSupplier)
    {
      // Binds passivation events to the REQUESTOR-PASSIVATION lookup.
      super(apiSupplier, UsageConstants.PASSIVATION_EVENT_TYPE);
    }
  }

  /**
   * Platform configuration implementation for Processing Issues events.
   */
  private static class IssueEventConfiguration extends UsageDataPagePlatformConfiguration
  {
    /**
     * Initializes a new instance of this class.
     *
     * @param apiSupplier Public API supplier.
     */
    private IssueEventConfiguration(final Supplier<? extends PublicAPI> apiSupplier)
    {
      // Binds processing issues to the PROCESSING-ISSUE lookup.
      super(apiSupplier, UsageConstants.ISSUE_EVENT_TYPE);
    }
  }

  /**
   * Platform configuration implementation for Job Scheduler Monitor Events.
   */
  private static class JobSchedulerMonitorConfiguration extends UsageDataPagePlatformConfiguration
  {
    /**
     * Initializes a new instance of this class.
     *
     * @param apiSupplier Public API supplier.
     */
    private JobSchedulerMonitorConfiguration(final Supplier<? extends PublicAPI> apiSupplier)
    {
      // Must use the same type string that JobSchedulerMonitorEventObserver publishes with.
      super(apiSupplier, UsageConstants.JOB_SCHEDULER_MONITOR_EVENT_TYPE);
    }
  }

  /**
   * Platform configuration implementation for QP execution time metrics events.
   */
  private static class QPExecTimeMetricsConfiguration extends UsageDataPagePlatformConfiguration
  {
    /**
     * Initializes a new instance of this class.
     *
     * @param apiSupplier Public API supplier.
     */
    private QPExecTimeMetricsConfiguration(final Supplier<? extends PublicAPI> apiSupplier)
    {
      // Must use the same type string that QPExecTimeMetricsEventObserver publishes with.
      super(apiSupplier, UsageConstants.QP_EXEC_TIME_METRICS_EVENT_TYPE);
    }
  }

  /**
   * Platform configuration implementation for QP general metrics events.
   */
  private static final class QPGeneralMetricsConfiguration extends UsageDataPagePlatformConfiguration
  {
    /**
     * Initializes a new instance of this class.
     *
     * @param apiSupplier Public API supplier.
     */
    private QPGeneralMetricsConfiguration(final Supplier<? extends PublicAPI> apiSupplier)
    {
      // Must use the same type string that QPGeneralMetricsEventObserver publishes with.
      super(apiSupplier, UsageConstants.QP_GENERAL_METRICS_EVENT_TYPE);
    }
  }
}
