/*
 * Declares a telemetry sink for data pages. Implementations are told when a page definition loads
 * and when pages of a given scope and type are removed. They answer counts and relative size
 * estimates, in current and cumulative forms, each split by scope or by type, with a further split
 * by ruleset origin.
 */
package com.lanritec.belvarex.exec.external.declare.infengine.pages;

import java.util.Set;

public abstract interface DataPageTelemetry
{
  public abstract void recordDataPageLoaded(DeclarativePageDefinition dpDef);

  /**
   * The set and single-name overloads take the same scope and type, so several removed pages of
   * one kind can be reported in one call.
   */
  public abstract void recordDataPageRemoved(DeclarativePageConstantsAPI.Scope scope, DeclarativePageConstantsAPI.Type type, Set<String> dpNames);

  public abstract void recordDataPageRemoved(DeclarativePageConstantsAPI.Scope scope, DeclarativePageConstantsAPI.Type type, String dpName);

  public abstract int currentDataPageCount(DeclarativePageConstantsAPI.Scope scope);

  public abstract int currentDataPageCount(DeclarativePageConstantsAPI.Type type);

  public abstract int cumulativeDataPageCount(DeclarativePageConstantsAPI.Scope scope);

  public abstract int cumulativeDataPageCount(DeclarativePageConstantsAPI.Type type);

  public abstract int cumulativePegaRulesetDataPageCount();

  public abstract int cumulativeNonPegaRulesetDataPageCount();

  public abstract String getMetricsByDataPageDefinition();

  public abstract long cumulativeDataPageRelativeSizeEstimate(DeclarativePageConstantsAPI.Scope scope);

  public abstract long cumulativeDataPageRelativeSizeEstimate(DeclarativePageConstantsAPI.Type type);

  public abstract long cumulativePegaDataPageRelativeSizeEstimate();

  public abstract long cumulativeNonPegaDataPageRelativeSizeEstimate();
}
