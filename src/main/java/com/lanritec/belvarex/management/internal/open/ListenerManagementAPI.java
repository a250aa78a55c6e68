/*
 * Builds an open-data table of listener states and passes listener operations through to another
 * class. getStatus asks the integration engine's ListenerStateManager for every listener state id,
 * looks up each state, keeps those the tenant filter admits, and turns each one into a row keyed
 * by the FIELDS names. The other static methods pass their arguments unchanged to the same-named
 * methods of the internal ListenerManagementAPI and return its string. The class keeps no state
 * beyond its constants.
 */
package com.lanritec.belvarex.management.internal.open;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.integration.engine.external.PRIntegrationEngineProvider;
import com.lanritec.belvarex.integration.engine.external.services.listener.ListenerState;
import com.lanritec.belvarex.integration.engine.external.services.listener.ListenerStateManager;
import com.lanritec.belvarex.management.internal.utils.ListenerManagementUtil;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;

/**
 * The listeners of the node as open data (one row per running listener), and the listener
 * operations, handed on to the listener operations of the ListenerManagement bean.
 */
public class ListenerManagementAPI
{
  private static final String VERSION = ModuleVersion.register("$Id$");

  /**
   * Each row map built in getStatus must use exactly these names as keys, so adding a column means
   * adding both a field here and a put there. timeStarted is typed as a date and the two counts as
   * integers.
   */
  private static final OpenTypeField[] FIELDS = {
    OpenData.string("listenerId"),
    OpenData.string("listenerName"),
    OpenData.string("listenerClass"),
    OpenData.string("listenerJavaClass"),
    OpenData.string("serverName"),
    OpenData.string("tenantName"),
    OpenData.string("status"),
    OpenData.field("timeStarted", SimpleType.DATE),
    OpenData.field("requestCount", SimpleType.INTEGER),
    OpenData.field("errorCount", SimpleType.INTEGER) };

  public static TabularData getStatus()
  {
    // A null tenant goes to ListenerManagementUtil.isListenerProcessingAllowed, which alone
    // decides which listeners that admits.
    return getStatus(null);
  }

  public static TabularData getStatus(String aTenantName)
  {
    // The cast requires the engine to be a PRIntegrationEngineProvider; any other engine type
    // throws ClassCastException here.
    ListenerStateManager manager = ((PRIntegrationEngineProvider) PREngineProvider.getIntegrationEngine()).getListenerStateManager();
    List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
    String[] ids = manager.getListenerStateIDs();
    // The null check sits in the loop condition, so a null id array yields a table with no rows
    // instead of a NullPointerException.
    for (int i = 0; ids != null && i < ids.length; i++)
    {
      ListenerState state = manager.getListenerState(ids[i]);
      // An id whose lookup returns null is skipped, and so is a listener the tenant filter
      // rejects. For example, with ids [a, b] where b has no state, only a gets a row.
      if (state == null || !ListenerManagementUtil.isListenerProcessingAllowed(aTenantName, state.getListenerTenantName()))
        continue;
      Map<String, Object> row = new HashMap<String, Object>();
      row.put("listenerId", state.getListenerStateId());
      row.put("listenerName", state.getListenerName());
      row.put("listenerClass", state.getListenerClass());
      row.put("listenerJavaClass", state.getListenerJavaClass());
      row.put("serverName", state.getServerName());
      row.put("tenantName", state.getListenerTenantName());
      row.put("status", state.getCurrentStateAsString());
      row.put("timeStarted", state.getTimeStarted());
      row.put("requestCount", state.getRequestCount());
      row.put("errorCount", state.getErrorCount());
      rows.add(row);
    }
    // Rows keep the order of the ids the manager returned.
    return OpenData.table("ListenerStatus", FIELDS, rows);
  }

  /**
   * The fully qualified name is needed because the target class has the same simple name as this
   * one. The same holds for each method below.
   */
  public static String Start(String aListenerClass, String aListenerName, String aServerName, String aListenerJavaClass)
  {
    return com.lanritec.belvarex.management.internal.ListenerManagementAPI.Start(aListenerClass, aListenerName, aServerName, aListenerJavaClass);
  }

  public static String RestartType(String aListenerClass, String aListenerJavaClass)
  {
    return com.lanritec.belvarex.management.internal.ListenerManagementAPI.RestartType(aListenerClass, aListenerJavaClass);
  }

  public static String RestartAll()
  {
    return com.lanritec.belvarex.management.internal.ListenerManagementAPI.RestartAll();
  }

  public static String StopAll()
  {
    return com.lanritec.belvarex.management.internal.ListenerManagementAPI.StopAll();
  }

  public static String ViewRuleData(String aListenerId)
  {
    return com.lanritec.belvarex.management.internal.ListenerManagementAPI.ViewRuleData(aListenerId);
  }

  public static String Restart(String aListenerId)
  {
    return com.lanritec.belvarex.management.internal.ListenerManagementAPI.Restart(aListenerId);
  }

  public static String Stop(String aListenerId)
  {
    return com.lanritec.belvarex.management.internal.ListenerManagementAPI.Stop(aListenerId);
  }

  public static String StopType(String aListenerClass)
  {
    return com.lanritec.belvarex.management.internal.ListenerManagementAPI.StopType(aListenerClass);
  }

  public static String isAlive(String aListenerId)
  {
    return com.lanritec.belvarex.management.internal.ListenerManagementAPI.isAlive(aListenerId);
  }

  public static String Query(String aListenerId)
  {
    return com.lanritec.belvarex.management.internal.ListenerManagementAPI.Query(aListenerId);
  }
}
