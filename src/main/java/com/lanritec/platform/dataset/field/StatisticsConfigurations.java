package com.lanritec.platform.dataset.field;

/**
 * The interface to define the various configurations to be used to determine the statistics of a field.
 */
public interface StatisticsConfigurations
{
  /**
   * Checks if a cardinality value is acceptable or not.
   * 
   * @param cardinality : The value of the cardinality
   * 
   * @return true if the value is acceptable or else returns false.
   */
  public boolean isAcceptableCardinality(double cardinality);

  /**
   * Checks if a density value is acceptable or not.
   * 
   * @param density : The value of the density
   * 
   * @return true if the value is acceptable or else returns false.
   */
  public boolean isAcceptableDensity(double density);

  /**
   * Checks if a popularity value is acceptable or not.
   * 
   * @param popularity : The value of the popularity
   * 
   * @return true if the value is acceptable or else returns false.
   */
  public boolean isAcceptablePopularity(double popularity);

  /**
   * Calculates the score of the field with cardinality, density and popularity values.
   * 
   * @param cardinality : The value of cardinality of a field
   * @param density     : The value of density of a field
   * @param popularity  : The value of popularity of a field
   * 
   * @return : The score
   */
  public double getScore(double cardinality, double density, double popularity);

  /**
   * Return the minimum number of filters that would be applied from the "Add Filter" dropdown in trappist dashboard
   */
  public int getMinThresholdFieldCount();

  /**
   * Returns a list of some specific fields that are to displayed by default inthe "Add Filter" dropdown in trappist
   * dashboard
   */
  public String[] getFieldsToAlwaysShow();
}
