package com.lanritec.belvarex.monitor.internal.usagemetrics;

import com.lanritec.belvarex.monitor.internal.observability.PlatformConfiguration;
import com.lanritec.belvarex.monitor.internal.observability.PlatformConfigurations;
import com.lanritec.belvarex.monitor.internal.observability.event.PlatformEvent;
import com.lanritec.belvarex.monitor.internal.observability.visitor.PlatformEventVisitor;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Common functionality to all observers handling Usage events.
 *
 * @param <T> Type of usage event.
 */
abstract class AbstractUsageEventObserver<T extends PlatformEvent> implements PlatformEventVisitor
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Platform configurations, used to retrieve the platform configuration used to determine if the event needs to be published.
   *
   * @see #configurations
   */
  private final PlatformConfigurations configurations;

  /**
   * Event type instance. Will be used to retrieve this observer's configuration from the list of configurations.
   *
   * @see #configurations
   */
  private final Class<T> clazz;

  /**
   * Usage event's subtype (ex: {@code MY-EVENT-TYPE}).
   *
   * @see #logUsage(PlatformEvent)
   */
  private final String eventType;

  /**
   * Supplier for the public's API implementation. Will be used to fetch the required API needed to publish usage event.
   *
   * @see #logUsage(PlatformEvent)
   */
  private final Supplier<PegaAPI> pegaApiSupplier;

  /**
   * Initializes a new instance of this class.
   *
   * @param pegaApiSupplier   Public API supplier.
   * @param configurations    Platform configurations.
   * @param clazz             Platform event type implemented by this usage event observer.
   * @param eventType         Usage event's subtype.
   */
  protected AbstractUsageEventObserver(final Supplier<PegaAPI> pegaApiSupplier, final PlatformConfigurations configurations, final Class<T> clazz, final String eventType)
  {
    // Configurations, clazz and eventType must be non-null and fail fast here. The API supplier is
    // not checked until logUsage calls it.
    this.configurations = Objects.requireNonNull(configurations);
    this.clazz = Objects.requireNonNull(clazz);
    this.pegaApiSupplier = pegaApiSupplier;
    this.eventType = Objects.requireNonNull(eventType);
  }

  /**
   * Logs a new usage event. {@link #composeEventPropertiesJSONString(PlatformEvent)} is used to construct the event's <code>properties</code> part.<br />
   *
   * @param event New event instance to be logged.
   */
  protected void logUsage(final T event)
  {
    try
    {
      // The API is fetched from the supplier on every call, not cached at construction.
      pegaApiSupplier.get().registerUsageEvent(eventType, composeEventPropertiesJSONString(event));
    }
    catch (final RuntimeException e)
    {
      // Runtime failures while composing or registering are logged and swallowed, so a usage-log
      // problem never reaches the event visitor's caller.
      UsagePlatformEventObserver.oLog.warn(e, UsageConstants.LOGGER_ISSUE_MSG);
    }
  }

  /**
   * Checks whether usage events for this observer are enabled or not.
   *
   * @param event Event to check.
   * @return Returns {@code true} when event should be logged.
   */
  protected boolean shouldPublish(final T event)
  {
    // This returns false when there is no configuration, no pyIsEnabled property, or any value
    // other than "true" (case-insensitive per Boolean.parseBoolean).
    return getConfiguration().flatMap(cfg -> cfg.getProperty(UsageConstants.EVENT_ENABLED_PROPERTY_NAME)).map(Boolean::parseBoolean).orElse(Boolean.FALSE);
  }

  /**
   * Gets usage event specific platform configuration.
   *
   * @return Observer's event specific configuration.
   */
  protected Optional<PlatformConfiguration> getConfiguration()
  {
    // The lookup key is the event class passed to the constructor. It must match a key registered
    // in the configurations map.
    return configurations.getConfiguration(clazz);
  }

  /**
   * Composes JSON string presentation which will be the value of the usage event's {@code properties} property.
   *
   * @param event Event used to construct {@code String} value.
   * @return Valid {@code JSON} string presentation of the event's {@code properties} property.
   */
  protected abstract String composeEventPropertiesJSONString(final T event);
}
