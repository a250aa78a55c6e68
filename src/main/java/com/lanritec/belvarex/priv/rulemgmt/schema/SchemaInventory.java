package com.lanritec.belvarex.priv.rulemgmt.schema;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.ImportableInventory;

import java.util.Set;

/**
 * &lt;p&gt;SchemaInventory is a registry of all schemas and key mappings represented by the schema
 * xml String values of each archive.
 * &lt;/p&gt;
 */
public interface SchemaInventory extends ImportableInventory {
  /**
   * Registers this file's version string with ModuleVersion when the interface is loaded.
   */
  String VERSION = ModuleVersion.register("$Id: SchemaInventory.java 0 2019-10-10 14:59:48Z - $");
  String COPYRIGHT = "Copyright (c) 2010  Pegasystems Inc.";

  /**
   * setSelected sets the boolean value that represents if an object can be imported.
   *
   * @param iKey  a String mapping object to schema + table + db name
   * @param iFlag a boolean
   */
  void setSelected(String iKey, boolean iFlag);

  /**
   * getDBNames
   *
   * @return a Set of distinct database names
   */
  Set<String> getDBNames();
}
