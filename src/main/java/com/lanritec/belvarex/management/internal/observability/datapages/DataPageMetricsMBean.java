/*
 * Reports data page counts and relative size estimates by forwarding each call to one
 * DataPageTelemetry instance. Results are grouped by scope (thread, requestor, node), by type
 * (editable, readonly, savable) or by ruleset group. The no-argument constructor takes the
 * telemetry from the engine's data provider, while the other constructor accepts an instance
 * directly. Methods keep no state of their own and read the held telemetry on every call.
 */
package com.lanritec.belvarex.management.internal.observability.datapages;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DataPageTelemetry;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageConstantsAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class DataPageMetricsMBean
{
  static final private String VERSION = ModuleVersion.register("$Id$");

  /** Logging API. */
  public static final LogHelper oLog = new LogHelper(DataPageMetricsMBean.class);

  /**
   * Source of every metric in this class. It is set only by the constructors and never checked for
   * null, so a null here makes each query throw NullPointerException.
   */
  private DataPageTelemetry dataPageTelemetry;

  /**
   * Looks the telemetry up once, at construction, so the engine's data provider must already be
   * reachable through PREngineProvider when this bean is created.
   */
  public DataPageMetricsMBean()
  {
    dataPageTelemetry = PREngineProvider.getData().getDataPageTelemetry();
  }

  /**
   * Uses the given telemetry as it is, for example a separate instance instead of the engine's
   * own.
   */
  public DataPageMetricsMBean(DataPageTelemetry dataPageTelemetry)
  {
    this.dataPageTelemetry = dataPageTelemetry;
  }

  /**
   * Scope-based counts: each method passes one Scope constant to the same telemetry method.
   */
  public int cumulativeThreadDataPageCount()
  {
    return dataPageTelemetry.cumulativeDataPageCount(DeclarativePageConstantsAPI.Scope.thread);
  }

  public int cumulativeRequestorDataPageCount()
  {
    return dataPageTelemetry.cumulativeDataPageCount(DeclarativePageConstantsAPI.Scope.requestor);
  }

  public int cumulativeNodeDataPageCount()
  {
    return dataPageTelemetry.cumulativeDataPageCount(DeclarativePageConstantsAPI.Scope.node);
  }

  public int currentThreadDataPageCount()
  {
    return dataPageTelemetry.currentDataPageCount(DeclarativePageConstantsAPI.Scope.thread);
  }

  public int currentRequestorDataPageCount()
  {
    return dataPageTelemetry.currentDataPageCount(DeclarativePageConstantsAPI.Scope.requestor);
  }

  public int currentNodeDataPageCount()
  {
    return dataPageTelemetry.currentDataPageCount(DeclarativePageConstantsAPI.Scope.node);
  }

  /**
   * These methods split pages by Type rather than by Scope, using the telemetry overloads that
   * take a Type constant.
   */
  public int currentEditableDataPageCount()
  {
    return dataPageTelemetry.currentDataPageCount(DeclarativePageConstantsAPI.Type.editable);
  }

  public int currentReadonlyDataPageCount()
  {
    return dataPageTelemetry.currentDataPageCount(DeclarativePageConstantsAPI.Type.readonly);
  }

  public int currentSavableDataPageCount()
  {
    return dataPageTelemetry.currentDataPageCount(DeclarativePageConstantsAPI.Type.savable);
  }

  public int cumulativeEditableDataPageCount()
  {
    return dataPageTelemetry.cumulativeDataPageCount(DeclarativePageConstantsAPI.Type.editable);
  }

  public int cumulativeReadonlyDataPageCount()
  {
    return dataPageTelemetry.cumulativeDataPageCount(DeclarativePageConstantsAPI.Type.readonly);
  }

  public int cumulativeSavableDataPageCount()
  {
    return dataPageTelemetry.cumulativeDataPageCount(DeclarativePageConstantsAPI.Type.savable);
  }

  /**
   * The ruleset split needs no constant, because the telemetry exposes a separate method for each
   * of the two groups.
   */
  public int cumulativePegaRulesetDataPageCount()
  {
    return dataPageTelemetry.cumulativePegaRulesetDataPageCount();
  }

  public int cumulativeNonPegaRulesetDataPageCount()
  {
    return dataPageTelemetry.cumulativeNonPegaRulesetDataPageCount();
  }

  /**
   * Size estimates return long, unlike the int counts, and follow the same scope, type and ruleset
   * split as the counts.
   */
  public long cumulativeThreadDataPageRelativeSizeEstimate()
  {
    return dataPageTelemetry.cumulativeDataPageRelativeSizeEstimate(DeclarativePageConstantsAPI.Scope.thread);
  }

  public long cumulativeRequestorDataPageRelativeSizeEstimate()
  {
    return dataPageTelemetry.cumulativeDataPageRelativeSizeEstimate(DeclarativePageConstantsAPI.Scope.requestor);
  }

  public long cumulativeNodeDataPageRelativeSizeEstimate()
  {
    return dataPageTelemetry.cumulativeDataPageRelativeSizeEstimate(DeclarativePageConstantsAPI.Scope.node);
  }

  public long cumulativeEditableDataPageRelativeSizeEstimate()
  {
    return dataPageTelemetry.cumulativeDataPageRelativeSizeEstimate(DeclarativePageConstantsAPI.Type.editable);
  }

  public long cumulativeReadonlyDataPageRelativeSizeEstimate()
  {
    return dataPageTelemetry.cumulativeDataPageRelativeSizeEstimate(DeclarativePageConstantsAPI.Type.readonly);
  }

  public long cumulativeSavableDataPageRelativeSizeEstimate()
  {
    return dataPageTelemetry.cumulativeDataPageRelativeSizeEstimate(DeclarativePageConstantsAPI.Type.savable);
  }

  public long cumulativePegaDataPageRelativeSizeEstimate()
  {
    return dataPageTelemetry.cumulativePegaDataPageRelativeSizeEstimate();
  }

  public long cumulativeNonPegaDataPageRelativeSizeEstimate()
  {
    return dataPageTelemetry.cumulativeNonPegaDataPageRelativeSizeEstimate();
  }

  /**
   * Returns nothing; the per-definition metrics are available only through this class's log.
   */
  public void dumpMetricsByDataPageDefinition()
  {
    oLog.infoForced(dataPageTelemetry.getMetricsByDataPageDefinition());
  }

}
