/*
 * Turns a legacy integer database type code into the description of its platform, with
 * DBPlatform.fromLegacyInt doing the lookup.
 */
package com.lanritec.belvarex.deploy.external.schema;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.schemageneration.dbinfo.DBPlatform;

/**
 * Schema migration helpers shared by the deploy tools.
 */
public final class SharedSchemaMigrationUtils
{
    public static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * The private constructor keeps this holder of static helpers from being instantiated.
     */
    private SharedSchemaMigrationUtils()
    {
    }

    /**
     * The description of a database platform given by its legacy type code, as the exported DDL
     * records the platforms it was exported from and is imported to.
     */
    public static String getDBTypeDescription(int aLegacyDBType)
    {
        return DBPlatform.fromLegacyInt(aLegacyDBType).getDBTypeDescription();
    }
}
