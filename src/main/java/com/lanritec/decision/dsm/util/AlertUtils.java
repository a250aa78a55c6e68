package com.lanritec.decision.dsm.util;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.AlertEvent;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.concurrent.TimeUnit;

/**
 * AlertUtils for alerting on KPI related thresholds.
 *
 */
public class AlertUtils
{

  public static final String COPYRIGHT = "Copyright (c) 2015  Example Corp.";

  /** The version id. */
  public static final String VERSION = ModuleVersion.register("$Id: AlertUtils.java 0 2019-10-10 14:59:40Z - $");

  /** Logger. */
  private static final LogHelper log = new LogHelper("DSM Alerts");

  private static AlertUtils instance = new AlertUtils();

  /**
   * Replaces the instance the static alert methods delegate to and returns the previous one so it
   * can be restored; a null argument leaves the current instance in place but still returns it.
   */
  public static AlertUtils setInstance(AlertUtils instance)
  {
    AlertUtils previous = AlertUtils.instance;
    if (instance != null)
    {
      AlertUtils.instance = instance;
    }
    return previous;
  }

  /**
   * Raise an unconditional KPI {@link AlertEvent}.
   *
   * @param kpi The KPI expected threshold
   * @param message The corresponding message
   * @param observedValue What has been measured
   */
  public static void alert(KeyPerformanceIndicator kpi, String message, long observedValue)
  {
    alert(kpi, message, observedValue, null);
  }

  /**
   * Raise an unconditional KPI {@link AlertEvent}.
   *
   * @param kpi The KPI expected threshold
   * @param message The corresponding message
   * @param observedValue What has been measured
   * @param throwable associated with the alert. May be null.
   */
  public static void alert(KeyPerformanceIndicator kpi, String message, long observedValue, Throwable throwable)
  {
    instance.alertInternal(kpi, message, observedValue, throwable);
  }

  public void alertInternal(KeyPerformanceIndicator kpi, String message, long observedValue, Throwable throwable)
  {
    if (log.isAlertEnabled())
    {
      // The threshold is only reported here, not compared, so this alert is raised whatever the
      // observed value is.
      logAlert(kpi.alertCode, message, observedValue, kpi.getThreshold(), throwable);
    }
  }

  private void logAlert(String alertCode, String message, long observedValue, long threshold, Throwable throwable)
  {
    // Without a throwable the plain logger call is enough; with one, the event also carries the
    // stack trace and the current requestor.
    if (throwable == null)
    {
      log.alert(alertCode, message, observedValue, threshold, null);
    }
    else
    {
      AlertEvent.newPerformanceAlert(alertCode, message, observedValue, threshold).withThrowable(throwable)
          .setShouldLogStackTraceFromThrowable(true).withCurrentRequestor(true, true).log(log);
    }
  }

  /**
   * Raise a KPI {@link AlertEvent} with custom threshold.
   *
   * @param kpi The KPI expected threshold
   * @param message The corresponding message
   * @param observedValue What has been measured
   * @param threshold custom threshold.
   * @param throwable associated with the alert. May be null.
   */
  public static void alert(KeyPerformanceIndicator kpi, String message, long observedValue, long threshold, Throwable throwable)
  {
    instance.alertInternal(kpi, message, observedValue, threshold, throwable);
  }

  public void alertInternal(KeyPerformanceIndicator kpi, String message, long observedValue, long threshold, Throwable throwable)
  {
    if (log.isAlertEnabled())
    {
      logAlert(kpi.alertCode, message, observedValue, threshold, throwable);
    }
  }

  /**
   * Raise a conditional KPI {@link AlertEvent} following a threshold comparison.
   *
   * @param kpi The KPI expected threshold
   * @param message The corresponding message
   * @param observedValue What has been measured
   */
  public static void alertIfNecessary(KeyPerformanceIndicator kpi, String message, long observedValue)
  {
    alertIfNecessary(kpi, message, observedValue, null);
  }

  /**
   * Raise a conditional KPI {@link AlertEvent} following a threshold comparison.
   *
   * @param kpi The KPI expected threshold
   * @param message The corresponding message
   * @param observedValue What has been measured
   * @param throwable associated with the alert. May be null.
   */
  public static void alertIfNecessary(KeyPerformanceIndicator kpi, String message, long observedValue, Throwable throwable)
  {
    instance.alertIfNecessaryInternal(kpi, message, observedValue, throwable);
  }

  public void alertIfNecessaryInternal(KeyPerformanceIndicator kpi, String message, long observedValue, Throwable throwable)
  {
    // Strictly greater: an observed value equal to the threshold raises no alert. Thresholds of -1
    // make any value of 0 or more alert.
    if (log.isAlertEnabled() && kpi.getThreshold() < observedValue)
    {
      logAlert(kpi.alertCode, message, observedValue, kpi.getThreshold(), throwable);
    }
  }

  /**
   * Raise a conditional KPI {@link AlertEvent} following a threshold comparison.
   *
   * @param kpi The KPI expected threshold
   * @param messageSupplier A supplier that when called will return the corresponding message.
   * @param observedValue What has been measured
   */
  public static void alertIfNecessary(KeyPerformanceIndicator kpi, Supplier<String> messageSupplier, long observedValue)
  {
    alertIfNecessary(kpi, messageSupplier, observedValue, null);
  }

  /**
   * Raise a conditional KPI {@link AlertEvent} following a threshold comparison.
   *
   * @param kpi The KPI expected threshold
   * @param messageSupplier A supplier that when called will return the corresponding message.
   * @param observedValue What has been measured
   * @param throwable associated with the alert. May be null.
   */
  public static void alertIfNecessary(KeyPerformanceIndicator kpi, Supplier<String> messageSupplier, long observedValue, Throwable throwable)
  {
    instance.alertIfNecessaryInternal(kpi, messageSupplier, observedValue, throwable);
  }

  public void alertIfNecessaryInternal(KeyPerformanceIndicator kpi, Supplier<String> messageSupplier, long observedValue, Throwable throwable)
  {
    // The supplier is called only after both checks pass, so building a costly message is skipped
    // when no alert is raised.
    if (log.isAlertEnabled() && kpi.getThreshold() < observedValue)
    {
      String message = messageSupplier.get();
      logAlert(kpi.alertCode, message, observedValue, kpi.getThreshold(), throwable);
    }
  }

  /**
   * KPI thresholds used by DSM for logging alerts. Each entry has an alert code, a settings key
   * and a default threshold; the threshold is read from the settings and cached for 30 minutes.
   *
   */
  public enum KeyPerformanceIndicator
  {
    IH_READ("PEGA0058", "alerts/interactionHistoryReadTimeThreshold", 1000),
    IH_WRITE("PEGA0059", "alerts/interactionHistoryWriteTimeThreshold", 1000),
    IH_ROWS_READ("PEGA0060", "alerts/interactionHistoryReadRowsThreshold", 300),
    IH_ROWS_WRITTEN("PEGA0061", "alerts/interactionHistoryWriteRowsThreshold", 5000),
    DATA_FLOW_EXECUTION("PEGA0062", "alerts/dataFlowExecutionThreshold", 10000),
    STRATEGY_EXECUTION("PEGA0063", "alerts/decisionStrategyTimeThreshold", 5000),
    STRATEGY_ROWS_PROCESSED("PEGA0064", "alerts/decisionStrategyMaxRowsThreshold", 10000),
    ADAPTIVE_SET_RESPONSE("PEGA0065", "alerts/admSendResponseTimeThreshold", 5000),
    ADAPTIVE_MEMORY_USAGE("PEGA0070", "alerts/admMemoryUsageThresholdMB", 4096),
    VBD_ALLOCATED_MEMORY("PEGA0071", "alerts/vbdAllocatedMemoryThreshold", 90),
    /**
     * A default of -1 means any non-negative observed value exceeds the threshold in the
     * conditional methods.
     */
    DATA_FLOW_FAILED("PEGA0072", "alerts/dataFlowFailed", -1),
    DATA_FLOW_ERROR("PEGA0073", "alerts/dataFlowError", -1),
    DDS_INTERACTION_TIME("PEGA0075", "alerts/ddsInteractionTimeThreshold", 100),
    CDH_NODE_ABNORMAL("PEGA0076", "alerts/cdhNodeAbnormal", -1),
    DATA_FLOW_ASSIGNMENT_TIME("PEGA0077", "alerts/dataFlowAssignmentThreshold", -1),
    DATA_FLOW_COMPOSE("PEGA0078", "alerts/dataFlowMaxRowsInComposeThreshold", 250),
    DDS_WRITE_SIZE("PEGA0079", "alerts/ddsWriteSizeThreshold", 1024),
    DDS_READ_SIZE("PEGA0080", "alerts/ddsReadSizeThreshold", 1024),
    VBD_QUERY_TIME("PEGA0081", "alerts/vbdQueryTimeThreshold", 10),
    DATA_FLOW_START("PEGA0082", "alerts/dataFlowStart", -1),
    DATA_FLOW_COMPLETE("PEGA0083", "alerts/dataFlowComplete", -1),
    DDS_DISK_SPACE("PEGA0085", "alerts/ddsDiskSpacePercentage", 100),
    IH_AGG_ADDITIONAL_READ("PEGA0096", "alerts/ihAggregationReadIHPercentage", 20),
    IH_AGG_READ_LATENCY("PEGA0095", "alerts/ihAggregationReadTimeThreshold", 20),
    ADAPTIVE_IH_SUMMARY_PREDICTORS("PEGA0105", "alerts/IHPredictorsThreshold", 300),
    EXTERNAL_SERVICE_AUTHENTICATION_FAILED("PEGA0111", "alerts/PredictiveModelAuthenticationFailed", 0),
    EXTERNAL_SERVICE_TIMEOUT("PEGA0112", "alerts/PredictiveModelServiceTimedOut", 0),
    STREAM_UNDER_REPLICATED_PARTITIONS("PEGA0113", "alerts/streamUnderReplicatedPartitions", 0),
    STREAM_OFFLINE_PARTITIONS("PEGA0114", "alerts/streamOfflinePartitions", 0),
    ES_WINDOW_TOO_LARGE("PEGA0115", "alerts/esMaxPersistenceSize", 1000000),
    VBD_STREAM_SUBSCRIPTION_FAILURE("PEGA0116", "alerts/vbdStreamSubscriptionFailure", -1);

    private final String alertCode;
    /**
     * Not final, so set can swap it; it is shared by every caller of the enum constant.
     */
    private Supplier<Integer> thresholdSupplier;

    KeyPerformanceIndicator(String alertCode, final String prConfigKey, final int defaultValue)
    {
      this.alertCode = alertCode;
      // The settings value is read on first use and then reused for 30 minutes, so a changed
      // setting may take up to that long to take effect.
      thresholdSupplier = Suppliers.memoizeWithExpiration(new Supplier<Integer>()
      {
        @Override
        public Integer get()
        {
          // Falls back to the default passed to the constructor when the settings key does not
          // give a value.
          return PREngineProvider.getExec().getSettings().getAsInt(prConfigKey, defaultValue);
        }
      }, 30, TimeUnit.MINUTES);
    }

    public String getAlertCode()
    {
      return alertCode;
    }

    public long getThreshold()
    {
      return thresholdSupplier.get();
    }

    /**
     * Replaces the threshold source and returns the previous one for restoring; null keeps the
     * current supplier. The replacement is not memoized unless the caller does so.
     */
    public Supplier<Integer> set(Supplier<Integer> thresholdSupplier)
    {
      Supplier<Integer> previous = this.thresholdSupplier;
      if (thresholdSupplier != null)
      {
        this.thresholdSupplier = thresholdSupplier;
      }
      return previous;
    }
  }
}
