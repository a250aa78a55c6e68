/*
 * Raises a connection-acquisition alert when getting a new data-store connection takes too long.
 * processMessage passes on only GetConnectionEvent instances. Their elapsed time is checked
 * against the initial-connection threshold held by the shared AlertHelper. Only when that
 * threshold is exceeded is the alert text built and handed back to the same helper for logging, so
 * this class keeps no state beyond that reference.
 */
package com.lanritec.belvarex.data.internal.store;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.platform.datastore.DataStoreListener;
import com.lanritec.platform.datastore.Event;
import com.lanritec.platform.datastore.GetConnectionEvent;
import com.lanritec.platform.logicaldatastore.LogicalDataStoreRequest;

import java.text.NumberFormat;

public class AlertListener implements DataStoreListener
{
  @SuppressWarnings("unused")
  private final static String VERSION = ModuleVersion.register("$Id:$");

  private final AlertHelper alertHelper;

  AlertListener(AlertHelper alertHelper)
  {
    this.alertHelper = alertHelper;
  }

  @Override
  public void processMessage(Event aEvent)
  {
    if (aEvent instanceof GetConnectionEvent)
      processGetConnectionEvent((GetConnectionEvent) aEvent);
  }

  private void processGetConnectionEvent(GetConnectionEvent aEvent)
  {
    // Elapsed milliseconds between the event's start and end timestamps; e.g. start 1000 and end
    // 1750 give 750.
    long aGetConnectionTime = (aEvent.getEndTime().getTime() - aEvent.getStartTime().getTime());
    // The true flag selects the initial-connection threshold, and the same flag is passed to the
    // alert call so the logged threshold matches the one tested.
    if (alertHelper.shouldThrowGetConnectionAlert(aGetConnectionTime, true))
    {
      // The cast requires the event's request to be a LogicalDataStoreRequest; any other request
      // type throws ClassCastException here.
      LogicalDataStoreRequest request = (LogicalDataStoreRequest) aEvent.getRequest();
      // Activation time runs from the request's start to now, so it covers more than the
      // connection wait measured above.
      long activationTime = System.currentTimeMillis() - request.getRequestStartTime().getTime();
      String alertMessage = getMessageForConnectionAlert(request.getDbName(), aGetConnectionTime, activationTime, aEvent);
      alertHelper.throwGetConnectionAlert(alertMessage, aGetConnectionTime, true, null);
    }
  }

  private String getMessageForConnectionAlert(String dbName, long aGetConnectionTime, long activateTime, GetConnectionEvent connectionEvent)
  {
    NumberFormat nf = NumberFormat.getNumberInstance();
    nf.setMaximumFractionDigits(0);
    nf.setGroupingUsed(false);

    // The builder comes from a shared factory and goes back through exchangeForString, so it must
    // not be touched after the return.
    StringBuilder sb = StringBuilderFactory.acquire(512);
    sb.append("Time to acquire a connection has exceeded the alert threshold of ").append(String.valueOf(alertHelper.getConnectionAlertThreshold(true))).append(" ms: ").append(nf.format(aGetConnectionTime)).append(" ms.");
    sb.append(" DBName [").append(dbName);
    sb.append("] Connection [").append(connectionEvent.getConnectionId()).append("]");
    sb.append(" Status [New]");
    sb.append(connectionEvent.getDataSourceIdentity().toString());
    sb.append("[Common]");
    sb.append(" Conn Mgr [Pega]");
    sb.append(" Activate Time [").append(nf.format(activateTime)).append("]");
    // This listener always reports status New and reports the DBInfoMap time and connection count
    // as 0; grouping is off, so 12345 ms prints as 12345.
    sb.append(" DBInfoMap Time [").append(0).append("]");
    sb.append(" Connection Count [").append(0).append("]");

    return StringBuilderFactory.exchangeForString(sb);
  }

}
