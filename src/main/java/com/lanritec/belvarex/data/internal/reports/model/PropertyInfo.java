/*
 * Base holder for the prefix, class name and property name shared by the Standard, Stream,
 * Subreport and Link subclasses. The fields are protected so subclasses set them directly, as
 * StreamPropertyInfo's constructor and StandardPropertyInfo.copyFrom do. No constructor is
 * declared, so all three start null.
 */
package com.lanritec.belvarex.data.internal.reports.model;

import com.lanritec.belvarex.priv.ModuleVersion;

public class PropertyInfo
{
  private static final String VERSION = ModuleVersion.register( "$Id: PropertyInfo.java 163643 2015-11-17 08:20:01Z devuser $" );

  protected String prefix;
  
  protected String className;
  
  protected String propertyName;

  public String getPrefix()
  {
    return this.prefix;
  }

  public void setPrefix( String aPrefix )
  {
    this.prefix = aPrefix;
  }

  public String getClassName()
  {
    return this.className;
  }

  public void setClassName( String aClassName )
  {
    this.className = aClassName;
  }

  public String getPropertyName()
  {
    return this.propertyName;
  }

  public void setPropertyName( String aPropertyName )
  {
    this.propertyName = aPropertyName;
  }
}
