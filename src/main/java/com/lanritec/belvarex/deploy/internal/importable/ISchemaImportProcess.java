/*
 * A schema import process that reports the database names it covers and whether the import changed
 * core classes.
 */
package com.lanritec.belvarex.deploy.internal.importable;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.deploy.importable.SchemaImportProcess;
import com.lanritec.belvarex.pub.PRException;

import java.util.Set;

public interface ISchemaImportProcess extends SchemaImportProcess {

    public final static String VERSION = ModuleVersion.register("$Id$");

  public Set<String> getDBNames() throws PRException;
  public boolean importedCoreClassChanges();

}
