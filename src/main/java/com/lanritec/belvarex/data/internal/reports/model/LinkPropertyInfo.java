/*
 * Adds one flag to PropertyInfo's prefix, class name and property name, read and written through
 * its accessor pair; the flag starts false until set.
 */
package com.lanritec.belvarex.data.internal.reports.model;

import com.lanritec.belvarex.priv.ModuleVersion;

public class LinkPropertyInfo
    extends PropertyInfo
{
  private static final String VERSION = ModuleVersion.register( "$Id: LinkPropertyInfo.java 163643 2015-11-17 08:20:01Z devuser $" );

  protected boolean isValidLinkProperty;
  
  public boolean isValidLinkProperty()
  {
    return isValidLinkProperty;
  }

  public void setValidLinkProperty( boolean aIsValidLinkProperty )
  {
    this.isValidLinkProperty = aIsValidLinkProperty;
  }
}
