/*
 * Declares maintenance lookups for database objects: unused tables, orphan columns, columns
 * without properties or unused by reports, index candidates and invalid class mappings. It also
 * declares operations that drop tables, delete columns and create indexes. Four members are
 * deprecated: the hierarchy lookup, dropTables, deleteColumns and createSingleIndex. Most lookups
 * take a usedPropClass flag, and getColumnsNotUsedInReportsMap, unlike the other column lookups,
 * declares no DatabaseException.
 */
package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface INoDBAUtils {
    public static final String COPYRIGHT = "Copyright (c) 2010  Example Corp."; //$NON-NLS-1$

    public static final String VERSION = ModuleVersion.register("$Id: INoDBAUtils.java 0 2019-10-10 14:59:42Z - $"); //$NON-NLS-1$


    @Deprecated
    public Map<String, Set<String>> getClassesFromHierarchy( String aClassName, String aPropertyName,
                                                             boolean aInclusive );


    public List<TableClassMappingInfo> getUnUsedDataBaseTables( String aDbName, boolean usedPropClass )
            throws DatabaseException;


    @Deprecated
    public void dropTables( Collection<String> aTableList, String aDbName )
            throws DatabaseException;


    public Map<String, Set<String>> getOrphanColumnMap( String aDataSource, boolean usedPropClass )
            throws DatabaseException;


    public Map<String, Set<String>> getColumnsWithoutProperties( String aDataSource, boolean usedPropClass )
            throws DatabaseException;


    public Map<String, Set<String>> getColumnsNotUsedInReportsMap(
            String aDBName, boolean usedPropClass );


    /**
     * IndexCandidates compares by descending count of report references, so sorting the result
     * puts the most referenced columns first. For example, a candidate with 5 references sorts
     * before one with 2.
     */
    public List<IndexCandidates> getIndexCandidates( String aOrderbyFlag, String aIgnorepropList,
                                                     String aTableToolstatus, boolean usedPropClass )
            throws DatabaseException;


    @Deprecated
    public void deleteColumns( String aDBName, Map<String, Set<String>> aTableMap )
            throws DatabaseException;


    @Deprecated
    public String createSingleIndex( String aDataSourceName, String aTableName, String aColName,
                                     String aIndexType, String aSchemaName )
            throws DatabaseException;


    /**
     * Takes the same five parameters, in the same order and with the same return type, as the
     * deprecated createSingleIndex, so a call can switch by renaming alone.
     */
    public String createSingleIndexSynchronously( String aDataSourceName, String aTableName, String aColName,
                                                  String aIndexType, String aSchemaName )
            throws DatabaseException;


    public List<TableClassMappingInfo> getInvalidClassMappings( String aApplicationName, String aAppVersion, boolean aSync )
            throws DatabaseException;


    public boolean isCachedBuild();

}
