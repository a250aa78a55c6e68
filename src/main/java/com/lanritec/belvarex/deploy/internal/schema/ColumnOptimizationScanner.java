/*
 * Delegates the detection of newly optimized scalar properties to the detector that
 * PostImportPopulationFactory builds for the database's thread and the given DDL. It then logs
 * each moved table against the archive's file name. The moved-table map only feeds the log and
 * does not alter the returned map.
 */
package com.lanritec.belvarex.deploy.internal.schema;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.priv.rulemgmt.schema.SchemaArchive;
import com.lanritec.belvarex.deploy.internal.postimport.PostImportPopulationFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.schema.DDLWrapper;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Scans the DDL a schema archive generates for the properties whose new columns must be populated
 * after the import; a table the archive moved to another database (PegaDATA) is reported with its
 * new place.
 */
public class ColumnOptimizationScanner
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(ColumnOptimizationScanner.class);

    private final EngineDatabase mDatabase;
    private final SchemaArchive mSchemaArchive;
    private final Map<String, String> mMovedTables;

    public ColumnOptimizationScanner(EngineDatabase aDatabase, SchemaArchive aSchemaArchive, Map<String, String> aMovedTables)
    {
        mDatabase = aDatabase;
        mSchemaArchive = aSchemaArchive;
        mMovedTables = aMovedTables;
    }

    /** @return the properties to populate, by class */
    public Map<String, Set<String>> scan(List<DDLWrapper> aDDL)
    {
        // The result maps each class name to the property names whose columns need filling,
        // exactly as the detector returns it.
        Map<String, Set<String>> properties = PostImportPopulationFactory.getScalarPropertyOptimizationDetector(mDatabase.getThread(), aDDL).detect();
        // A null map of moved tables is allowed and just skips the logging. Each entry is logged
        // as the table, from the key, moved to the place given by the value.
        if (mMovedTables != null)
            for (Map.Entry<String, String> moved : mMovedTables.entrySet())
                oLog.infoForced("Table " + moved.getKey() + " of " + mSchemaArchive.getFileName() + " moved to " + moved.getValue());
        return properties;
    }
}
