/*
 * Defines one serializable step run before an import, given a clipboard page, an inventory
 * instance and a database, and reporting a boolean.
 */
package com.lanritec.belvarex.deploy.internal.archive;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.io.Serializable;

public interface PreImportCommand extends Serializable {
  final String VERSION = ModuleVersion.register("$Id: PreImportCommand.java 164046 2015-11-18 11:49:19Z SamPlaceholder $");

  /**
   * Any DatabaseException from the work propagates to the caller instead of being turned into a
   * false result.
   */
  public boolean execute(ClipboardPage clipboardPage, Inventory.InventoryInstance instance, Database database) throws DatabaseException;
}
