package com.lanritec.belvarex.monitor.internal.usagemetrics;

import com.lanritec.belvarex.monitor.internal.observability.PlatformConfigurations;
import com.lanritec.belvarex.monitor.internal.observability.event.RequestorPassivationEventBase;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;

import java.util.function.Supplier;

import org.json.simple.JSONObject;

/**
 * Common functionality to all observers handling Requestor Passivation events.
 *
 * @param <T> Type of Requestor Passivation event.
 */
abstract class AbstractRequestorPassivationObserver<T extends RequestorPassivationEventBase> extends AbstractUsageEventObserver<T>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Initializes a new instance of this observer.
   *
   * @param pegaApiSupplier   Public API supplier.
   * @param configurations    Platform configurations.
   * @param clazz             Event type.
   * @param eventType         Usage event type.
   */
  protected AbstractRequestorPassivationObserver(final Supplier<PegaAPI> pegaApiSupplier, final PlatformConfigurations configurations, final Class<T> clazz, final String eventType)
  {
    // All publishing state lives in the base observer. This class only adds the
    // passivation-specific JSON and the browser filter.
    super(pegaApiSupplier, configurations, clazz, eventType);
  }

  /**
   * Composes JSON object which will be the value of the usage event's "properties" property.
   *
   * @param event Event used to construct returned value.
   * @return JSON object holding the event's properties.
   */
  protected JSONObject composeEventPropertiesJSON(final T event)
  {
    // compose "properties" object
    final JSONObject jsonObject = new JSONObject();
    // Reads the requestor and metric from the event and dereferences both without a null check.
    jsonObject.put(UsageConstants.REQUESTOR_ID_BINDING, event.getRequestor().getId());
    jsonObject.put(UsageConstants.REQUESTOR_TYPE_BINDING, event.getRequestor().getTypeName());
    // The timestamp is formatted by UsageEpochTimestampFormatter, so its format is decided there.
    jsonObject.put(UsageConstants.TIMESTAMP_BINDING, new UsageEpochTimestampFormatter().apply(event.getMetric().getTimestamp()));
    // Converts wall seconds to milliseconds and truncates the fraction. For example, 1.2345 s
    // becomes 1234.
    jsonObject.put(UsageConstants.TIME_ELAPSED_BINDING, (long) (event.getMetric().getTimeElapsed().getWallSeconds() * 1000d));    // times in ms
    jsonObject.put(UsageConstants.DATA_SIZE_BINDING, event.getMetric().getDataSize());
    return jsonObject;
  }

  @Override
  protected String composeEventPropertiesJSONString(final T event)
  {
    // Subclasses can extend the JSON object before it is serialized by overriding
    // composeEventPropertiesJSON.
    return composeEventPropertiesJSON(event).toJSONString();
  }

  @Override
  protected boolean shouldPublish(final T event)
  {
    // The configuration check runs first. Only requestors whose type name is exactly "BROWSER" are
    // published.
    return super.shouldPublish(event) && "BROWSER".equals(event.getRequestor().getTypeName());
  }
}
