package com.lanritec.belvarex.priv.sysmgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.schema.DDLWrapper;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Generates and applies schema changes (DDL) for the tables and columns behind classes and
 * properties. Methods report database failures as DatabaseException.
 */
public interface PegaSchemaChangeUtility
{
    String VERSION = ModuleVersion
            .register("$Id: PegaSchemaChangeUtility.java 180614 2016-03-08 18:21:14Z ExampleUserTwo $");

    /**
     * Returns the DDL statements to add the given columns to a table, rather than running them.
     * The unique flag applies to any index the implementation creates for these columns.
     */
    public List<DDLWrapper> generateAddColumnDDL( final String aClassName,
                                                  final List<ColumnChange> aColumnChanges,
                                                  String changeSource,
                                                  boolean aIsUnique ) throws DatabaseException;
    
    /**
     * The older form takes parallel lists of names and sizes, which must be the same length and in
     * the same order; the ColumnChange form carries each pair together.
     */
    @Deprecated
    public List<DDLWrapper> generateAddColumnDDL(final String aClassName,
            final List<String> aColumnNames,
            final List<Integer> aColumnSizes,
            String changeSource,
            boolean aIsUnique ) throws DatabaseException;

    /**
     * Adds an explicit index name and the owning class name to the basic add-column form.
     */
    public List<DDLWrapper> generateAddColumnDDL(final String aTableName,
            final List<ColumnChange> aColumnChanges, 
            final String changeSource,
            final String aIndexName, 
            final String aClassName, 
            final boolean aIsUnique)
            throws DatabaseException;
    
    @Deprecated
    public List<DDLWrapper> generateAddColumnDDL(final String aTableName,
                                        final List<String> aColumnNames,
                                        final List<Integer> aColumnSizes,
                                        final String    changeSource,
                                        final String    aIndexName,
                                        final String    aClassName, 
                                        final boolean   aIsUnique)
                                    throws DatabaseException;
    
    /**
     * Looks up the database datatype string for a property of a class.
     */
    public String getDatatypeStringForProperty(String aClassName, String aPropertyName )
        throws DatabaseException;
  
    public String modifyTableForExternalMapping( final String topLevelClass,
                                                 final String referencedPageClass,
                                                 final String aPropertyName)
        throws DatabaseException;

    public void dropTables( Collection<String> aTableNames,
                            String aDbName ) throws DatabaseException;

    /**
     * Takes a single table name alongside a map of column sets keyed by table name.
     */
    public void deleteColumns( String aTableName,
                               Map<String, Set<String>> aColumnsByTable ) throws DatabaseException;

    /**
     * Returns a string, which may be the index name or its DDL; the signature does not say which.
     */
    public String createSingleIndex( String aDBName,
                                     String aTableName,
                                     String aColumnName,
                                     String aIndexType,
                                     String aSchemaName ) throws DatabaseException;

    /**
     * Call to clone a schema definition for an existing database table into a newly named database
     * table. Note that the table columns will be created empty - all data will NOT be cloned,
     * and the table columns will not get any data added to them by this method.
     * 
     * @param aSourcePrefix prefix of source table to clone
     * @param aTargetPrefix prefix of target cloned table
     * @param aTableSuffix the suffix of the source and target table
     * @throws DatabaseException
     */
    public List<DDLWrapper> cloneTableForClass(String aSourcePrefix, 
            String aTargetPrefix, String aTableSuffix ) throws DatabaseException;
    
    /**
     * Call to clone a schema definition for an existing database table into a newly named database
     * table. Note that the table columns will be created empty - all data will NOT be cloned,
     * and the table columns will not get any data added to them by this method.
     * 
     * @param aSourcePrefix prefix of source table to clone
     * @param aTargetPrefix prefix of target cloned table
     * @param aTableSuffix the suffix of the source and target table
     * @param aCreateSeq flag if we should create the sequence table
     * @throws DatabaseException
     */
    public List<DDLWrapper> cloneTableForClass(String aSourcePrefix, 
            String aTargetPrefix, String aTableSuffix, boolean aCreateSeq ) throws DatabaseException;
    
    /**
     * Call to clone a schema definition for an existing database table into a newly named database
     * table. Note that the table columns will be created empty - all data will NOT be cloned,
     * and the table columns will not get any data added to them by this method.
     * 
     * @param aSourcePrefix prefix of source table to clone
     * @param aTargetPrefix prefix of target cloned table
     * @param aTableSuffix the suffix of the source and target table
     * @param aCreateSeq flag if we should create the sequence table
     * @param aTableSpace the tablespace for the columns of this table
     * @throws DatabaseException
     */
    public List<DDLWrapper> cloneTableForClass(String aSourcePrefix, 
            String aTargetPrefix, String aTableSuffix, boolean aCreateSeq, String aTableSpace ) throws DatabaseException;

    /**
     * Call to clone a schema definition for an existing database table into a newly named database
     * table. Note that the table columns will be created empty - all data will NOT be cloned,
     * and the table columns will not get any data added to them by this method.
     * 
     * @param aSourcePrefix prefix of source table to clone
     * @param aTargetPrefix prefix of target cloned table
     * @param aTableSuffix the suffix of the source and target table
     * @param aCreateSeq flag if we should create the sequence table
     * @param aTableSpace the tablespace for the columns of this table
     * @param aClonePrimaryKey flag if we should clone the primary key
     * @throws DatabaseException
     */
    public List<DDLWrapper> cloneTableForClass(String aSourcePrefix, 
            String aTargetPrefix, String aTableSuffix, boolean aCreateSeq, String aTableSpace, boolean aClonePrimaryKey ) throws DatabaseException;

}
