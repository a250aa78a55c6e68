/*
 * Immutable parameters for a distinct-values query over one property of one class, with an
 * optional alias for the property, an optional count alias, a record limit and a filter value. The
 * only way to create an instance from outside the package is Builder, whose build() passes itself
 * to the constructor. The constructor rejects a blank class or property name and copies every
 * builder field. For example, new Builder().className("A").property("p").build() gives maxRecords
 * -1 and includeCount() false.
 */
package com.lanritec.belvarex.priv.database.sqlgen.model;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Representation of Distinct Query Info
 * Mandatory Params: className, propertyName
 */

public class DistinctQueryInfo
{
  public static final String COPYRIGHT = "Copyright (c) 2017  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$" + "Id: DistinctQueryInfo.java 0 2019-10-10 14:59:42Z - $");

  private final String propertyName;
  private final String className;
  private final String propertyAlias;
  private final String countAlias;
  private final int maxRecords;
  private final String filterValue;

  /**
   * Package-private, so other packages have to go through Builder.build(). Builder fields are
   * copied, so changes made to the builder after build() do not reach this instance.
   */
  DistinctQueryInfo(Builder builder)
  {
    // Both mandatory values go through StringUtils.isBlank, and either failing throws before any
    // field is assigned.
    if( StringUtils.isBlank(builder.className) || StringUtils.isBlank(builder.propertyName)) {
      throw new IllegalArgumentException("ClassName/PropertyName are mandatory parameters");
    }
    className = builder.className;
    propertyName = builder.propertyName;
    propertyAlias = builder.propertyAlias;
    countAlias = builder.countAlias;
    maxRecords = builder.maxRecords;
    filterValue = builder.filterValue;
  }

  public String getPropertyName()
  {
    return propertyName;
  }

  public String getClassName()
  {
    return className;
  }

  public String getPropertyAlias() {
    return propertyAlias;
  }

  public String getCountAlias() {
    return countAlias;
  }

  public int getMaxRecords() {
    return maxRecords;
  }

  public String getFilterValue()
  {
    return filterValue;
  }

  /**
   * The count column is requested only when a count alias has been given. A null or blank alias
   * means no count.
   */
  public boolean includeCount() {
    return !StringUtils.isBlank(countAlias);
  }

  public static class Builder {
    String propertyName;
    String className;
    String propertyAlias;
    String countAlias;
    /**
     * -1 is what maxRecords returns when the caller never sets a limit.
     */
    int maxRecords = -1;
    String filterValue;

    public Builder()
    {

    }

    public Builder property(String propertyName) {
      this.propertyName = propertyName;
      return this;
    }

    public Builder className(String className) {
      this.className = className;
      return this;
    }

    public Builder propertyAlias(String propertyAlias) {
      this.propertyAlias = propertyAlias;
      return this;
    }

    public Builder countAlias(String countAlias) {
      this.countAlias = countAlias;
      return this;
    }

    public Builder maxRecords(int maxRecords) {
      this.maxRecords = maxRecords;
      return this;
    }

    public Builder filterValue(String filterValue)
    {
      this.filterValue = filterValue;
      return this;
    }

    /**
     * Each call creates a new instance from the builder's current state, so one builder can
     * produce several objects.
     */
    public DistinctQueryInfo build() {
      return new DistinctQueryInfo(this);
    }
  }
}
