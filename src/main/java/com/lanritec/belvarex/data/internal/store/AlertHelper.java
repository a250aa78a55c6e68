/*
 * Holds the connection-alert thresholds from AlertDatabaseSettings and decides whether an
 * acquisition time warrants an alert, then logs it through LogHelper under a fixed alert id.
 * Callers test with shouldThrowGetConnectionAlert first and then call throwGetConnectionAlert with
 * the same isNewConnection flag, so the logged threshold is the one that was checked.
 */
package com.lanritec.belvarex.data.internal.store;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.data.internal.access.AlertDatabaseSettings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class AlertHelper
{
  private final static String VERSION = ModuleVersion.register("$Id:$");

  public static final String GET_CONNECTION_ALERT_ID = "PEGA0026";

  private final LogHelper oLog;

  private static AlertHelper alertHelper;

  private AlertDatabaseSettings settings;

  @VisibleForTesting
  AlertHelper(AlertDatabaseSettings settings, LogHelper logger)
  {
    this.oLog = logger;
    this.settings = settings;
  }

  public int getAcquireConnectionAlertWarnMS()
  {
    return settings.acquireConnectionAlertThreshold;
  }

  public int getAcquireInitialConnectionAlertWarnMS()
  {
    return settings.acquireInitialConnectionAlertThreshold;
  }

  /**
   * Lazily creates one shared instance; once it exists, settings given on later calls are not
   * used.
   */
  public static AlertHelper get(AlertDatabaseSettings settings)
  {
    if (alertHelper == null)
      alertHelper = new AlertHelper(settings, new LogHelper(AlertHelper.class));

    return alertHelper;
  }

  public void throwGetConnectionAlert(String message, long connectionTime, boolean isNewConnection, Throwable stacktrace)
  {
    int threshold = getConnectionAlertThreshold(isNewConnection);
    oLog.alert(GET_CONNECTION_ALERT_ID, message, connectionTime, threshold, stacktrace);
  }

  public boolean shouldThrowGetConnectionAlert(long connectionTime, boolean isNewConnection)
  {
    // Strictly greater: with a threshold of 500, a 500 ms acquisition raises nothing and 501 ms
    // does.
    return connectionTime > getConnectionAlertThreshold(isNewConnection);
  }

  int getConnectionAlertThreshold(boolean isNewConnection)
  {
    return  isNewConnection ? settings.acquireInitialConnectionAlertThreshold : settings.acquireConnectionAlertThreshold;
  }

}
