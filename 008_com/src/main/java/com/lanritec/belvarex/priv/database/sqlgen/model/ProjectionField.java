/*
 * Describes one column that a generated SQL query selects. It extends Field with a display label,
 * a sort position and direction, an order-by flag, alias and mapping details, a hashed value and a
 * null-column flag. The three constructors chain so that each adds to the one before it. All other
 * state is changed through setters. Reading or writing the aggregate type is left to subclasses.
 */
package com.lanritec.belvarex.priv.database.sqlgen.model;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.AggregateType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.SortType;

/**
 * This class represents a column to be fetched in a sql query.
 *
 */
public class ProjectionField extends Field
{

  private static final String VERSION = ModuleVersion.register("$Id: ProjectionField.java 180149 2016-03-07 05:31:55Z AlexMorgan $");

  protected String label;
  /**
   * Stays 0 unless a sorting constructor or setSortOrder supplies it, so a field built with only a
   * name and label carries no sort position.
   */
  protected int sortOrder;
  protected SortType sortType;
  protected boolean isOrderByFiled;

  private boolean mappedColumn;
  private String mappedAlias;
  private String columnAlias;
  private String genColumnAlias;
  private String hashedValue;
  private String mappedPrefix;
  private boolean isNullColumn;

  /**
   * Subclasses reach this field directly, because the accessors below always throw on this class.
   */
  protected AggregateType aggregateType;
  private boolean allowSecureProperty;

  /**
   * Leaves sortType null and every boolean flag false, so a plain projection has no sort direction
   * and is not marked for ordering.
   */
  public ProjectionField(String name, String label)
  {
    super(name);
    this.label = label;
  }

  public ProjectionField(String name, String label, int sortOrder, SortType sortType)
  {
    this(name, label);
    this.sortOrder = sortOrder;
    this.sortType = sortType;
  }

  /**
   * Goes through the four-argument constructor first, so label and sort settings are set before
   * the order-by flag.
   */
  public ProjectionField(final String name, final String label, final int sortOrder, final SortType sortType, final boolean isOrderByField)
  {
    this(name, label, sortOrder, sortType);
    this.isOrderByFiled = isOrderByField;
  }

  public String getLabel()
  {
    return label;
  }

  public void setLabel(final String label)
  {
    this.label = label;
  }

  public int getSortOrder()
  {
    return sortOrder;
  }

  public void setSortOrder(final int sortOrder)
  {
    this.sortOrder = sortOrder;
  }

  public SortType getSortType()
  {
    return sortType;
  }

  public void setSortType(final SortType sortType)
  {
    this.sortType = sortType;
  }

  public boolean isMappedColumn()
  {
    return mappedColumn;
  }

  public void setMappedColumn(boolean mappedColumn)
  {
    this.mappedColumn = mappedColumn;
  }

  public String getMappedAlias()
  {
    return mappedAlias;
  }

  public void setMappedAlias(String mappedAlias)
  {
    this.mappedAlias = mappedAlias;
  }

  public String getColumnAlias()
  {
    return columnAlias;
  }

  public void setColumnAlias(String columnAlias)
  {
    this.columnAlias = columnAlias;
  }

  public String getGenColumnAlias()
  {
    return genColumnAlias;
  }

  public void setGenColumnAlias(String genColumnAlias)
  {
    this.genColumnAlias = genColumnAlias;
  }

  /**
   * Derived from the stored string rather than a separate flag, so setHashedValue(null) turns this
   * back to false.
   */
  public boolean isHashedValue()
  {
    return hashedValue != null;
  }

  public String getHashedValue()
  {
    return hashedValue;
  }

  public void setHashedValue(String hashedValue)
  {
    this.hashedValue = hashedValue;
  }

  /**
   * Every call on this class throws UnsupportedOperationException, so code that reads the
   * aggregate type must hold a subclass that overrides this.
   */
  public AggregateType getAggregateType()
  {
    throw new UnsupportedOperationException("This function needs to be overridden.");
  }

  /**
   * Throws in the same way as the getter, so aggregateType stays null on a plain instance unless a
   * subclass assigns it.
   */
  public void setAggregateType(AggregateType aggregateType)
  {
    throw new UnsupportedOperationException("This function needs to be overridden.");
  }

  public String getMappedPrefix()
  {
    return mappedPrefix;
  }

  public void setMappedPrefix(String mappedPrefix)
  {
    this.mappedPrefix = mappedPrefix;
  }

  /**
   * The setter name differs from its getter isNullColumn, but both use the same isNullColumn
   * field.
   */
  public void setNullCol(boolean isNullCol)
  {
    this.isNullColumn = isNullCol;
  }

  public boolean isNullColumn()
  {
    return isNullColumn;
  }

  public boolean isOrderByFiled()
  {
    return isOrderByFiled;
  }

  public void setOrderByFiled(boolean isOrderByFiled)
  {
    this.isOrderByFiled = isOrderByFiled;
  }

  /**
   * This method returns true if allow secure property.
   * @return boolean
   */
  public boolean isAllowSecureProperty() {
    return allowSecureProperty;
  }

  /**
   * This method is used to set true if allow secure property else false.
   * @param allowSecureProperty Boolean
   */
  public void setAllowSecureProperty(boolean allowSecureProperty) {
    this.allowSecureProperty = allowSecureProperty;
  }

  /**
   * Reads aggregateType as a field, not through the throwing getter, so printing works on the base
   * class. Aliases, the hashed value and the secure-property flag are not included in the output.
   */
  @Override
  public String toString()
  {
    return MoreObjects.toStringHelper(this)
      .add("label", label)
      .add("sortOrder", sortOrder)
      .add("sortType", sortType)
      .add("isOrderByFiled", isOrderByFiled)
      .add("mappedColumn", mappedColumn)
      .add("mappedPrefix", mappedPrefix)
      .add("isNullColumn", isNullColumn)
      .add("aggregateType", aggregateType)
      .toString();
  }
}
