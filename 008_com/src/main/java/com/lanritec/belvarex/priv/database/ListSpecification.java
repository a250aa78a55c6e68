/*
 * Marker interface whose only member is a registered revision string, inherited by the RDB list
 * specification.
 */
package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface ListSpecification
{
  static final String VERSION         =
    ModuleVersion.register("$Id: ListSpecification.java 69724 2013-09-24 19:19:02Z BrianHolt $");

}
