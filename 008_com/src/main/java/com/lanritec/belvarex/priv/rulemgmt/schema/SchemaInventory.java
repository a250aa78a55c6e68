/*
 * Declares the inventory view of a schema import, where entries are selected or deselected by
 * string key and the covered database names are read.
 */
package com.lanritec.belvarex.priv.rulemgmt.schema;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.ImportableInventory;

import java.util.Set;

public interface SchemaInventory extends ImportableInventory
{
  static final String VERSION = ModuleVersion.register("$Id: SchemaInventory.java 69724 2013-09-24 19:19:02Z TerryNolan $");

  public void setSelected(String aKey, boolean aSelection);

  public Set<String> getDBNames();

}
