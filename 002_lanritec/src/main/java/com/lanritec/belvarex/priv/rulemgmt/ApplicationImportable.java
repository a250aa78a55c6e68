/*
 * Extends ImportableBundle with the steps of importing an application archive: rules, code,
 * schema, column population, product info and database configuration, each reported through a
 * boolean or PRException. It also exposes the schema and database configuration archives, the
 * schema import tool, override and skip switches, database-name synchronization and a table-rename
 * map.
 */
package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;

import java.util.Map;

public abstract interface ApplicationImportable extends ImportableBundle
{
  public static final String VERSION = ModuleVersion.register("$Id: ApplicationImportable.java 0 2019-10-10 14:59:48Z - $");

  public abstract Importable getSchemaArchive();

  Importable getDBConfigArchive();

  public abstract Import getSchemaImporterTool();

  public abstract boolean importRules()
    throws PRException;

  public abstract boolean importCode()
    throws PRException;

  public abstract boolean importSchema()
    throws PRException;

  public abstract boolean populateColumns()
    throws PRException;

  public abstract void importProductInfo()
    throws PRException;

  public abstract void setOverride();

  public abstract void setSkip();

/**
 * Pairs with getDBConfigArchive and importDBConfig.
 */
public abstract boolean hasDBConfigArchive();

void importDBConfig(MgmtLog mLog) throws PRException;

public abstract DBNamesSynchronizationResult synchronizeDBNames() throws PRException;
   
public abstract Map<String, String> getRenameTables();
}
