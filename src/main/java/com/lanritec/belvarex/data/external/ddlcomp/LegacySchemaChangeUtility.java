package com.lanritec.belvarex.data.external.ddlcomp;

import com.lanritec.belvarex.priv.database.PegaTableTypes;
import com.lanritec.belvarex.priv.database.TableClassMappingInfo;
import com.lanritec.belvarex.priv.rulemgmt.schema.DDLWrapper;
import com.lanritec.belvarex.priv.sysmgmt.ColumnChange;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The engine's schema changes (columns, tables, indexes of the classes' tables), to which the
 * platform's schema change utility hands the operations it does not do itself.
 */
public interface LegacySchemaChangeUtility
{
    /**
     * Gives this utility the platform's schema change utility that fronts it.
     */
    void setNewSchemaChangeUtility(Object newScu);

    List<DDLWrapper> generateAddColumnDDL(String aClassName, List<String> aProperties,
        List<Integer> aSizeOverrides, String changeSource, boolean aApply) throws DatabaseException;

    List<DDLWrapper> generateAddColumnDDL(String aClassName, List<ColumnChange> aPropertiesToAdd,
        String aChangeSource, boolean aApply) throws DatabaseException;

    @Deprecated
    List<DDLWrapper> generateAddColumnDDL(String aClassName, List<String> aProperties,
        List<Integer> aSizeOverrides, String aChangeSource, String aUsername, String aPassword, boolean aApply)
        throws DatabaseException;

    List<DDLWrapper> generateAddColumnDDL(String aClassName, List<ColumnChange> aPropertiesToAdd,
        String changeSource, String aUsername, String aPassword, boolean apply) throws DatabaseException;

    String getDatatypeStringForProperty(String className, String propertyName) throws DatabaseException;

    String modifyTableForExternalMapping(String topLevelClass, String referencedPageClass, String propertyName)
        throws DatabaseException;

    void dropTables(Collection<String> tablesToDrop, String aDbName) throws DatabaseException;

    void deleteColumns(String aDBName, Map<String, Set<String>> columnsToDelete) throws DatabaseException;

    String createSingleIndex(String aDataSourceName, String aTableName, String aColumnName, String aIndexType,
        String aSchemaName) throws DatabaseException;

    List<TableClassMappingInfo> generateSchemaChanges(Set<PegaTableTypes> tableTypes) throws DatabaseException;

    List<TableClassMappingInfo> generateSchemaChanges(Set<PegaTableTypes> tableTypes, boolean bypassInstanceCounts)
        throws DatabaseException;

    List<TableClassMappingInfo> applySchemaChanges(List<TableClassMappingInfo> schemaList) throws DatabaseException;

    List<TableClassMappingInfo> applySchemaChanges(List<TableClassMappingInfo> schemaList, boolean failOnError)
        throws DatabaseException;
}
