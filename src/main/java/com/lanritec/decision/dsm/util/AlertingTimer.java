/*
 * Turns a finished timing into a KPI alert: each reactTo override reads the watch's elapsed
 * milliseconds and hands them to AlertUtils.alertIfNecessary, which logs only when the KPI
 * threshold is below that value. The plain variant builds its message up front. The payload
 * variant defers serializing the payload to a supplier that runs only when the alert fires.
 * Instances come from with(), since the constructor is private.
 */
package com.lanritec.decision.dsm.util;

import com.google.common.base.Supplier;
import org.apache.commons.lang.SerializationUtils;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

/**
 * This Timer will automatically raise a log alert if the time measured exceeds the threshold of the KPI.<br>
 *
 */
public class AlertingTimer extends Timer
{

  public static final String COPYRIGHT = "Copyright (c) 2015  Example Corp.";

  /** The version id. */
  public static final String VERSION = ModuleVersion.register("$Id: AlertingTimer.java 0 2019-10-10 14:59:40Z - $");

  /**
   * Gives both the alert code and the threshold quoted in the message; fixed for the life of the
   * timer.
   */
  private final AlertUtils.KeyPerformanceIndicator kpi;

  private AlertingTimer(WatchFactory watchFactory, AlertUtils.KeyPerformanceIndicator kpi)
  {
    super(watchFactory);
    this.kpi = kpi;
  }

  /**
   * The kpi is not checked here; a null kpi fails only later, inside reactTo, when the message
   * reads its threshold.
   */
  public static AlertingTimer with(WatchFactory watchFactory, AlertUtils.KeyPerformanceIndicator kpi)
  {
    return new AlertingTimer(watchFactory, kpi);
  }

  private String createMessageFrom(final String actionDescription, final long elapsedMillis, final int payloadBytesLength)
  {
    return createMessageFrom(actionDescription, elapsedMillis) + " Payload size was: [" + payloadBytesLength + "] bytes";
  }

  private String createMessageFrom(final String actionDescription, final long elapsedMillis)
  {
    // The threshold is read again at message time, so it is the cached setting. Example: "Action
    // [load] took [1500]ms, so failed alert threshold of [1000]ms."
    return "Action [" + actionDescription + "] took [" + elapsedMillis + "]ms, so failed alert threshold of [" + kpi.getThreshold() + "]ms.";
  }

  @Override
  protected void reactTo(Watch watch, String actionDescription)
  {
    long elapsed = watch.elapsed(TimeUnit.MILLISECONDS);
    // The message is built even when no alert follows, so this path always pays for the string and
    // a threshold read.
    String message = createMessageFrom(actionDescription, elapsed);
    AlertUtils.alertIfNecessary(kpi, message, elapsed);
  }

  @Override
  protected void reactTo(Watch watch, final String actionDescription, final Serializable actionPayload)
  {
    // Declared final so the anonymous supplier below can capture it.
    final long elapsed = watch.elapsed(TimeUnit.MILLISECONDS);
    // The payload is serialized only when an alert message is actually needed
    Supplier<String> messageSupplier = new Supplier<String>()
    {
      @Override
      public String get()
      {
        // The length is the size of the Java-serialized form, not of the payload's data; a payload
        // that cannot be serialized throws here, only when an alert is being raised.
        byte[] payloadBytes = SerializationUtils.serialize(actionPayload);
        return createMessageFrom(actionDescription, elapsed, payloadBytes.length);
      }
    };
    AlertUtils.alertIfNecessary(kpi, messageSupplier, elapsed);
  }
}
