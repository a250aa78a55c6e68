/*
 * Holds one analytic function: its type, its alias, and the fields it partitions by and orders by.
 * The type is fixed at construction, while the alias can be replaced. The two lists are created
 * empty and are never swapped out, so callers fill them by adding to the lists that the getters
 * return.
 */
package com.lanritec.belvarex.priv.database.sqlgen.model;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.AnalyticFunctionType;

import java.util.ArrayList;
import java.util.List;

/**
 * The analytic function model object
 */
public class AnalyticFunction
{
  public static final String COPYRIGHT = "Copyright (c) 2013 Example Corp.";
  public static final String VERSION = ModuleVersion.register("$" + "Id: AnalyticFunction.java 0 2019-10-10 14:59:42Z - $");

  private List<ProjectionField> partitionFieldsList;
  private List<ProjectionField> orderByFieldsList;
  private AnalyticFunctionType analyticFunctionType;
  private String analyticFunctionAlias;

  public AnalyticFunction(String aAnalyticFunctionAlias, AnalyticFunctionType aAnalyticFunctionType)
  {
    // Both lists start empty, so callers can add to them right away without a null check.
    partitionFieldsList = new ArrayList<>();
    orderByFieldsList = new ArrayList<>();
    analyticFunctionType = aAnalyticFunctionType;
    analyticFunctionAlias = aAnalyticFunctionAlias;
  }

  /**
   * Returns the live list, not a copy; adding to it changes this function's partition fields.
   */
  public List<ProjectionField> getPartitionFieldsList()
  {
    return partitionFieldsList;
  }

  public void setAnalyticFunctionAlias(String analyticFunctionAlias)
  {
    this.analyticFunctionAlias = analyticFunctionAlias;
  }

  public String getAnalyticFunctionAlias()
  {
    return analyticFunctionAlias;
  }

  public List<ProjectionField> getOrderByFieldsList()
  {
    return orderByFieldsList;
  }

  public AnalyticFunctionType getAnalyticFunctionType()
  {
    return analyticFunctionType;
  }
}
