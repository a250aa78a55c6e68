/*
 * Holds the figures of one data page definition in final fields set once by the constructor, and
 * renders them through toString as one comma-separated line of a metrics report.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.pages;

import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageConstantsAPI;

/**
 * Metrics of one data page definition, listed by DeclarativePageDefinitionCache.getDataPageDefinitionMetrics():
 * one line of the telemetry's metrics report.
 */
public class DataPageDefinitionMetrics
{
  private final String mKey;
  private final DeclarativePageConstantsAPI.Scope mScope;
  private final DeclarativePageConstantsAPI.Type mType;
  private final boolean mSavable;
  private final String mRuleset;
  private final int mSampleSize;
  private final int mCumulativeInstanceCount;
  private final int mSamplesCount;

  public DataPageDefinitionMetrics(String aKey, DeclarativePageConstantsAPI.Scope aScope, DeclarativePageConstantsAPI.Type aType,
      boolean aSavable, String aRuleset, int aSampleSize, int aCumulativeInstanceCount, int aSamplesCount)
  {
    mKey = aKey;
    mScope = aScope;
    mType = aType;
    mSavable = aSavable;
    mRuleset = aRuleset;
    mSampleSize = aSampleSize;
    mCumulativeInstanceCount = aCumulativeInstanceCount;
    mSamplesCount = aSamplesCount;
  }

  /**
   * The columns of DataPageTelemetryImpl.getMetricsByDataPageDefinition's header: key, scope,
   * type, ruleset, sampleSize, samplesCount, cumulativeCount.
   */
  @Override
  public String toString()
  {
    // samplesCount is written before the cumulative instance count, the reverse of the
    // constructor's argument order, to match the header's column order. A null key or ruleset
    // prints as null, and scope and type print through their own toString.
    return mKey + ", " + mScope + ", " + mType + ", " + mRuleset + ", " + mSampleSize + ", " + mSamplesCount + ", " + mCumulativeInstanceCount;
  }
}
