/*
 * Turns schema changes into the class properties whose new columns must be filled after import.
 * detect filters the DDL changes and asks the data model for each table's classes and their
 * storage. It then maps each class to the correctly cased names of the properties that match the
 * new column.
 */
package com.lanritec.belvarex.deploy.internal.postimport;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.schema.DDLWrapper;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Finds the scalar properties that a schema change exposes as new columns of tables keeping
 * instances in the stream column: those columns must be populated from the stream after the
 * import. The result maps each class to the properties (as the class defines them) to populate.
 */
public class ScalarPropertyOptimizationDetector
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(ScalarPropertyOptimizationDetector.class);

    private final ScalarPropertyOptimizationDetectorDataModel mModel;
    private final List<DDLWrapper> mDDLWrappers;

    public ScalarPropertyOptimizationDetector(ScalarPropertyOptimizationDetectorDataModel aModel, List<DDLWrapper> aDDLWrappers)
    {
        mModel = aModel;
        mDDLWrappers = aDDLWrappers;
    }

    public Map<String, Set<String>> detect()
    {
        // Class names are keyed case-insensitively, so one class written in two cases shares a
        // single set; each set is sorted.
        Map<String, Set<String>> properties = new TreeMap<String, Set<String>>(String.CASE_INSENSITIVE_ORDER);
        for (DDLWrapper ddl : mDDLWrappers)
        {
            // Skips changes that add no column, that change a type, or whose table's classes all
            // store in columns.
            if (!ddl.isNewColumn() || ddl.isTypeChange() || !mModel.hasStreamColumn(ddl.getTableName()))
                continue;
            List<String> affected = ddl.getAffectedClasses();
            // The first affected class is the fallback when the table has no mapped classes.
            String someClass = affected == null || affected.isEmpty() ? null : affected.get(0);
            List<String> classes = mModel.getPegaClassesInTable(ddl.getTargetSchemaName(), ddl.getTableName(), someClass);
            // An empty class list counts as STREAM, so it is not skipped here but adds nothing
            // below.
            if (mModel.getPegaClassStorageType(classes) == ClassStorageType.COLUMNS)
                continue;
            for (String className : classes)
            {
                Optional<String> property = mModel.getPropertyCasingFromPegaClass(className, ddl.getNewColumnName());
                if (property.isPresent())
                    properties.computeIfAbsent(className, c -> new TreeSet<String>()).add(property.get());
            }
        }
        oLog.info("Properties to populate after the schema change: " + properties);
        return properties;
    }
}
