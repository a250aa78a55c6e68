/*
 * Answers which classes a schema archive maps to one table. It rebuilds the inventory key for the
 * table and compares it with every class-to-object entry of the archive. Only static methods are
 * offered, and the private constructor prevents instances.
 */
package com.lanritec.belvarex.deploy.internal.schema.util;

import com.lanritec.belvarex.deploy.internal.inventory.SchemaInventoryInstanceImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.schema.SchemaArchive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Helpers of the schema importer on a schema archive.
 */
public final class SchemaImporterUtil
{
    private static final String VERSION = ModuleVersion.register("$Id: SchemaImporterUtil.java $");

    private SchemaImporterUtil()
    {
    }

    /**
     * The classes the schema archive maps to a table, sorted. The archive keys its tables by
     * database, schema and object name, so the catalog does not take part.
     */
    public static List<String> getClassesForTable(SchemaArchive aArchive, String aDatabaseName, String aCatalogName,
            String aSchemaName, String aTableName)
    {
        // The key must be built the same way as the archive's mapping values, or no class would
        // match. aCatalogName is accepted but never enters the key.
        String tableKey = SchemaInventoryInstanceImpl.generateKey(aDatabaseName, aSchemaName, aTableName);
        List<String> classes = new ArrayList<String>();
        for (Map.Entry<String, String> mapping : aArchive.getClassToObjectMapping().entrySet())
        {
            // The scan is linear over all mappings, and several classes may share one table.
            if (tableKey.equals(mapping.getValue()))
            {
                classes.add(mapping.getKey());
            }
        }
        // Sorting gives a stable order. An unmapped table yields an empty list.
        Collections.sort(classes);
        return classes;
    }
}
