/*
 * An import process for database configuration that also accepts the set of database names
 * collected from a schema archive.
 */
package com.lanritec.belvarex.deploy.internal.importable;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.deploy.importable.DBConfigImportProcess;

import java.util.Set;

public interface IDBConfigImportProcess extends DBConfigImportProcess, IImportProcess {

    public final static String VERSION = ModuleVersion.register("$Id$");
    void setDBNamesFromSchemaArchive(Set<String> dbNamesFromSchemaArchive);
}
