/*
 * Declares one operation that fills a clipboard list property with operators, limited by a set of
 * allowed class names.
 */
package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.Set;

public interface ApplicationPackagingTools
{
  String VERSION = ModuleVersion.register("$Id$");

  /**
   * Failure while filling the list surfaces as a DatabaseException.
   */
  void populateListPropertyWithOperatorsFromAccessGroups(ClipboardProperty pagesList, Set<String> allowedClasses) throws DatabaseException;
}
