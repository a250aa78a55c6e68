/*
 * A projected result column that also carries an aggregate type, plus its own property and column
 * type for the field being aggregated. The column name, sort order and priority are handled by the
 * ProjectionField constructors. Each of the three constructors passes its arguments to the
 * matching super constructor and then stores the aggregate type. isWildcard compares the inherited
 * column name with "*".
 */
package com.lanritec.belvarex.priv.database.sqlgen.model;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.AggregateType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ColumnType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.SortType;

/**
 * Information about a column that is a part of result.
 */
public class AggregateField extends ProjectionField
{

  public static final String COPYRIGHT = "Copyright (c) 2013 Example Corp.";
  public static final String VERSION = ModuleVersion.register("$" + "Id: AggregateField.java 0 2019-10-10 14:59:42Z - $");

  /**
   * Kept apart from any type information held by the superclass; these stay null until their
   * setters are called.
   */
  private PropertyType fieldPropertyType;
  private ColumnType fieldColumnType;

  public AggregateField(String associatedClassName, String fieldName, AggregateType aggregateType)
  {
    super(associatedClassName, fieldName);
    // aggregateType is declared in the superclass; assigning it after super(...) makes the given
    // value override anything the super constructor set.
    this.aggregateType = aggregateType;
  }

  public AggregateField(String associatedClassName, String columnName, int priorityOrder, SortType sortOrder, AggregateType aggregateType)
  {
    super(associatedClassName, columnName, priorityOrder, sortOrder);
    this.aggregateType = aggregateType;
  }

  public AggregateField(String associatedClassName, String columnName, int priorityOrder, SortType sortOrder, boolean wasUsedInDefaultPxSortOrder, AggregateType aggregateType)
  {
    super(associatedClassName, columnName, priorityOrder, sortOrder, wasUsedInDefaultPxSortOrder);
    this.aggregateType = aggregateType;
  }

  @Override
  public AggregateType getAggregateType()
  {
    return aggregateType;
  }

  @Override
  public void setAggregateType(AggregateType aggregateType)
  {
    this.aggregateType = aggregateType;
  }

  public PropertyType getFieldPropertyType()
  {
    return fieldPropertyType;
  }

  public void setFieldPropertyType(PropertyType fieldPropertyType)
  {
    this.fieldPropertyType = fieldPropertyType;
  }

  public ColumnType getFieldColumnType()
  {
    return fieldColumnType;
  }

  public void setFieldColumnType(ColumnType fieldColumnType)
  {
    this.fieldColumnType = fieldColumnType;
  }

  public boolean isWildcard()
  {
    // This is an exact string match on the inherited columnName, so a null column name throws here
    // and " *" does not count as a wildcard.
    return columnName.equals("*");
  }
}
