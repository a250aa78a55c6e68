/*
 * Describes one schema inventory entry: the catalog, database, schema, table and database object
 * it names, its class, whether it is a view or a table, a string key, a display name and a mutable
 * selection flag.
 */
package com.lanritec.belvarex.priv.rulemgmt.schema;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.ImportableInventory;

public interface SchemaInventoryInstance extends ImportableInventory.ImportableInventoryInstance
{
  static final String VERSION = ModuleVersion.register("$Id: SchemaInventoryInstance.java 152013 2015-09-03 12:35:03Z SamWalsh $");

  public String getCatalogName();

  public String getClassName();

  public String getDatabaseName();

  public String getSchemaName();

  public String getTableName();

  public String getDBObjectName();

  public boolean isView();

  public boolean isTable();

  public String getKey();

  public boolean isSelected();

  public void setSelected(boolean isSelected);

  String getDisplayName();
}
