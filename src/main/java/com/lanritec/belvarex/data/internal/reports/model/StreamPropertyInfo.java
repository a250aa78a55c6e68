/*
 * Extends PropertyInfo with an unexposed-property flag, a property type and a column type. An
 * instance is either built empty by the no-argument constructor and filled by setters, or built in
 * one step by the six-argument constructor.
 */
package com.lanritec.belvarex.data.internal.reports.model;

import com.lanritec.belvarex.priv.ModuleVersion;

public class StreamPropertyInfo
    extends PropertyInfo
{
  private static final String VERSION = ModuleVersion.register( "$Id: StreamPropertyInfo.java 163643 2015-11-17 08:20:01Z devuser $" );

  protected boolean isValidUnexposedProperty;

  protected String propertyType;

  protected String columnType;

  /**
   * Leaves the three inherited names and both types null and the flag false.
   */
  public StreamPropertyInfo()
  {
    super();
  }

  /**
   * Sets the inherited prefix, class name and property name as well as this class's own fields.
   * Arguments are stored as given, with no null checks.
   */
  public StreamPropertyInfo( boolean isValidUnexposedProperty,
                             String prefix,
                             String className,
                             String propertyName,
                             String propertyType,
                             String columnType )
  {
    this.isValidUnexposedProperty = isValidUnexposedProperty;
    this.prefix = prefix;
    this.className = className;
    this.propertyName = propertyName;
    this.propertyType = propertyType;
    this.columnType = columnType;
  }

  public boolean isValidUnexposedProperty()
  {
    return isValidUnexposedProperty;
  }

  public void setValidUnexposedProperty( boolean aIsValidUnexposedProperty )
  {
    this.isValidUnexposedProperty = aIsValidUnexposedProperty;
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
}
