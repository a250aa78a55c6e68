/*
 * Fills a clipboard list property with the operators found through a set of access groups; its one
 * operation can throw DatabaseException.
 */
package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.Set;

public interface ApplicationPackagingTools
{
  public static final String VERSION        = ModuleVersion.register("$Id: ApplicationPackagingTools.java 0 2019-10-10 14:59:48Z - $");
  public static final String COPYRIGHT      = "Copyright (c) 2017  Pegasystems Inc.";
  
  public void populateListPropertyWithOperatorsFromAccessGroups(ClipboardProperty clipboardProperty,
      Set<String> accessGroups) throws DatabaseException;

}
