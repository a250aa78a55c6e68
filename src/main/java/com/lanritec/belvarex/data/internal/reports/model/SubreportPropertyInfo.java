/*
 * Extends PropertyInfo with a property type, column type, column alias, field name and unexposed
 * flag, each held by a plain getter and setter pair. No constructor is declared, so the strings
 * start null and the flag false.
 */
package com.lanritec.belvarex.data.internal.reports.model;

import com.lanritec.belvarex.priv.ModuleVersion;

public class SubreportPropertyInfo
    extends PropertyInfo
{
  private static final String VERSION = ModuleVersion.register( "$Id: SubreportPropertyInfo.java 163643 2015-11-17 08:20:01Z devuser $" );

  protected String propertyType;

  protected String columnType;

  protected String columnAlias;

  protected boolean isUnexposed;
  
  protected String fieldName;
  
  public String getFieldName()
  {
    return this.fieldName;
  }

  /**
   * The parameter shadows the field, so the this qualifier is what makes the assignment reach the
   * field.
   */
  public void setFieldName( String fieldName )
  {
    this.fieldName = fieldName;
  }

  public String getPropertyType()
  {
    return this.propertyType;
  }

  public void setPropertyType( String aPropertyType )
  {
    this.propertyType = aPropertyType;
  }

  public String getColumnType()
  {
    return this.columnType;
  }

  public void setColumnType( String aColumnType )
  {
    this.columnType = aColumnType;
  }

  public String getColumnAlias()
  {
    return this.columnAlias;
  }

  public void setColumnAlias( String aColumnAlias )
  {
    this.columnAlias = aColumnAlias;
  }

  public boolean isUnexposed()
  {
    return this.isUnexposed;
  }

  public void setUnexposed( boolean aIsUnexposed )
  {
    this.isUnexposed = aIsUnexposed;
  }
}
