/*
 * Returns the whole schema-change bundle, which may fail with DatabaseException, and the base
 * database name and schema name.
 */
package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;

public interface ISchemaChangesAPI {
    public static final String COPYRIGHT = "Copyright (c) 2010  Example Corp."; //$NON-NLS-1$

    public static final String VERSION = ModuleVersion.register("$Id: ISchemaChangesAPI.java 0 2019-10-10 14:59:42Z - $"); //$NON-NLS-1$

    public IAllSchemaChanges getAllChanges() throws DatabaseException;

    public String getBaseDBName();

    public String getBaseDBSchemaName();


}
