/*
 * Scores fields against the StatisticsConfigurations given at construction, the only state, shared
 * by every call. getFieldStatisticsScore measures three metrics through this class's own getters,
 * then asks the configurations whether each is acceptable and, if all are, for the combined score.
 */
package com.lanritec.platform.dataset.internal.field;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.dataset.field.StatisticsBuilder;
import com.lanritec.platform.dataset.field.StatisticsConfigurations;
import com.lanritec.platform.dataset.query.QueryServiceBridge;

import java.util.Objects;

/**
 * Scores a field from its cardinality, density and popularity: -1 (the field is left out) unless
 * the configurations accept all three values, else the configurations' score of them. How the
 * three metrics are measured was not shipped.
 */
public class StatisticsBuilderImpl implements StatisticsBuilder
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final StatisticsConfigurations configurations;

  public StatisticsBuilderImpl(QueryServiceBridge queryServiceBridge, StatisticsConfigurations configurations)
  {
    // Failing with NullPointerException here, at construction, keeps getFieldStatisticsScore from
    // failing later on its first use of configurations.
    this.configurations = Objects.requireNonNull(configurations);
  }

  @Override
  public double getCardinality(String propertyName)
  {
    throw new UnsupportedOperationException("StatisticsBuilderImpl.getCardinality: not shipped");
  }

  @Override
  public double getDensity(String propertyName)
  {
    throw new UnsupportedOperationException("StatisticsBuilderImpl.getDensity: not shipped");
  }

  @Override
  public double getPopularity(String propertyName, ClipboardPage insightList)
  {
    throw new UnsupportedOperationException("StatisticsBuilderImpl.getPopularity: not shipped");
  }

  @Override
  public double getFieldStatisticsScore(String propertyName, ClipboardPage insightList)
  {
    // All three metrics are measured before any is checked, so an exception from any getter ends
    // the scoring and reaches the caller instead of a -1.
    double cardinality = getCardinality(propertyName);
    double density = getDensity(propertyName);
    double popularity = getPopularity(propertyName, insightList);

    // The || short-circuits in the order cardinality, density, popularity: the first value the
    // configurations reject decides the result, and the later acceptance checks are not called.
    if (!configurations.isAcceptableCardinality(cardinality) || !configurations.isAcceptableDensity(density)
        || !configurations.isAcceptablePopularity(popularity))
    {
      return -1;
    }
    return configurations.getScore(cardinality, density, popularity);
  }
}
