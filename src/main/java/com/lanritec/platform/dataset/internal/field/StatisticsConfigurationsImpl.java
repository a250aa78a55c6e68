/*
 * Implements StatisticsConfigurations for one data set class, named at construction along with a
 * tools object. It covers the acceptance tests and score that
 * StatisticsBuilderImpl.getFieldStatisticsScore consults, plus a minimum field count and the
 * fields always to show. Each method throws UnsupportedOperationException.
 */
package com.lanritec.platform.dataset.internal.field;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.platform.dataset.field.StatisticsConfigurations;

/**
 * The limits and the score formula of the field statistics of a data set class were not shipped.
 */
public class StatisticsConfigurationsImpl implements StatisticsConfigurations
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  public StatisticsConfigurationsImpl(PegaAPI tools, String datasetClassName)
  {
  }

  @Override
  public boolean isAcceptableCardinality(double cardinality)
  {
    // When getFieldStatisticsScore reaches its checks this one runs first, so the exception from
    // it ends the scoring before density or popularity is checked.
    throw new UnsupportedOperationException("StatisticsConfigurationsImpl.isAcceptableCardinality: not shipped");
  }

  @Override
  public boolean isAcceptableDensity(double density)
  {
    throw new UnsupportedOperationException("StatisticsConfigurationsImpl.isAcceptableDensity: not shipped");
  }

  @Override
  public boolean isAcceptablePopularity(double popularity)
  {
    throw new UnsupportedOperationException("StatisticsConfigurationsImpl.isAcceptablePopularity: not shipped");
  }

  @Override
  public double getScore(double cardinality, double density, double popularity)
  {
    // Called by getFieldStatisticsScore only after all three acceptance checks have returned true.
    throw new UnsupportedOperationException("StatisticsConfigurationsImpl.getScore: not shipped");
  }

  @Override
  public int getMinThresholdFieldCount()
  {
    throw new UnsupportedOperationException("StatisticsConfigurationsImpl.getMinThresholdFieldCount: not shipped");
  }

  @Override
  public String[] getFieldsToAlwaysShow()
  {
    throw new UnsupportedOperationException("StatisticsConfigurationsImpl.getFieldsToAlwaysShow: not shipped");
  }
}
