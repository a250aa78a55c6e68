/*
 * Describes moving one class between database tables by giving the class name and both the source
 * and target tables, as DatabaseTable objects and as names.
 */
package com.lanritec.belvarex.priv.deploy.importable;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseTable;

public interface ClassMigration {

  public static final String COPYRIGHT = "Copyright (c) 2018" + "  Example Corp.";

  public static final String VERSION = ModuleVersion.register("$Id: ClassMigration.java 0 2019-10-10 14:59:43Z - $");

  String getClassName();

  DatabaseTable getSourceTable();

  DatabaseTable getTargetTable();

  String getSourceTableName();

  String getTargetTableName();

}
