package com.lanritec.platform.dataset.field;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Responsible to return various statistics values cardinality, density and popularity
 */
public interface StatisticsBuilder
{
  /**
   * The -1 score is treated by the caller as "skip this field", so implementations returning it
   * exclude the field from the defaults.
   */
  public static final String VERSION = "$Id$";

  /**
   * Evaluates and returns metric value of cardinality for {@code propertyName}
   *
   * @param propertyName : Name of the field in consideration
   *
   * @return : Metric measuring the cardinality of the field
   */
  public double getCardinality(String propertyName);

  /**
   * Evaluates and returns the metric value of density for {@code propertyName}
   *
   * @param propertyName : property name for which density has to be calculated
   *
   * @return : metric value for density of propertyName
   */
  public double getDensity(String propertyName);

  /**
   * Evaluates and returns the metric value of popularity for {@code propertyName}, using the insight data
   * in {@code insightList}.
   *
   * @param propertyName : Name of the field in consideration
   * @param insightList : the record list page containing the insights
   *
   * @return popularity score of the field
   */
  public double getPopularity(String propertyName, ClipboardPage insightList);

  /**
   * Calculates the statistics score of propertyName based on its cardinality, density and popularity
   *
   * @param propertyName : Name of the field whose statistics has to be computed
   * @param insightList : the record list page containing the insights
   *
   * @return : Overall score of the field based on cardinality, density, popularity functions
   */
  public double getFieldStatisticsScore(String propertyName, ClipboardPage insightList);
}
