/*
 * Describes one archived database object as an inventory entry: its catalog, schema, database,
 * table, object and class names, a view or table flag, a key, a display name and a selection flag;
 * SchemaImporter.getDDL takes such an entry to choose which objects to generate DDL for.
 */
package com.lanritec.belvarex.priv.rulemgmt.schema;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.ImportableInventory;

/**
 * &lt;p&gt;
 * SchemaInventoryInstance is a mapping for the database, key, table, classname, view.
 * &lt;/p&gt;
 */
public interface SchemaInventoryInstance
    extends ImportableInventory.ImportableInventoryInstance {

  String VERSION =
      ModuleVersion.register("$Id: SchemaInventoryInstance.java 0 2019-10-10 14:59:48Z - $");

  String COPYRIGHT = "Copyright (c) 2010  Pegasystems Inc.";

  String getCatalogName();

  String getClassName();

  String getDatabaseName();

  String getSchemaName();

  String getTableName();

  String getDBObjectName();

  boolean isView();

  boolean isTable();

  String getKey();

  boolean isSelected();

  /**
   * The only mutator here; it changes the flag that isSelected returns.
   */
  void setSelected(boolean iFlag);

  String getDisplayName();
}
