/*
 * Extends PropertyInfo with a property's field name, column name, prefixed column name, property
 * type and column type, all plain strings set through setters. copyFrom overwrites all eight
 * fields, inherited ones included, from another instance.
 */
package com.lanritec.belvarex.data.internal.reports.model;

import com.lanritec.belvarex.priv.ModuleVersion;

public class StandardPropertyInfo
    extends PropertyInfo
{
  private static final String VERSION = ModuleVersion.register( "$Id: StandardPropertyInfo.java 163643 2015-11-17 08:20:01Z devuser $" );

  protected String fieldName;

  protected String columnName;

  protected String prefixColumnName;

  /**
   * Holds a PropertyTypes value such as "Text"; nothing here checks it.
   */
  protected String propertyType;

  protected String columnType;

  public String getFieldName()
  {
    return fieldName;
  }

  public void setFieldName( String aFieldName )
  {
    this.fieldName = aFieldName;
  }

  public String getColumnName()
  {
    return columnName;
  }

  public void setColumnName( String aColumnName )
  {
    this.columnName = aColumnName;
  }

  public String getPrefixColumnName()
  {
    return prefixColumnName;
  }

  public void setPrefixColumnName( String aPrefixColumnName )
  {
    this.prefixColumnName = aPrefixColumnName;
  }

  public String getPropertyType()
  {
    return propertyType;
  }

  public void setPropertyType( String aPropertyType )
  {
    this.propertyType = aPropertyType;
  }

  public String getColumnType()
  {
    return columnType;
  }

  public void setColumnType( String aColumnType )
  {
    this.columnType = aColumnType;
  }

  /**
   * Copies field by field rather than sharing the object, so later setter calls on either instance
   * leave the other unchanged. A null argument throws a NullPointerException on the first getter.
   */
  public void copyFrom( StandardPropertyInfo propertyInfo )
  {
    prefix = propertyInfo.getPrefix();
    className = propertyInfo.getClassName();
    propertyName = propertyInfo.getPropertyName();
    fieldName = propertyInfo.getFieldName();
    columnName = propertyInfo.getColumnName();
    prefixColumnName = propertyInfo.getPrefixColumnName();
    propertyType = propertyInfo.getPropertyType();
    columnType = propertyInfo.getColumnType();
  }

}
