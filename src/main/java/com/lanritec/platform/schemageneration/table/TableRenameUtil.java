package com.lanritec.platform.schemageneration.table;

import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.dbinfo.DBInfo;

import java.util.Optional;

/**
 * Produces names that fit a database's length limit for tables, primary keys and indexes, and
 * tables carrying such names.
 */
public interface TableRenameUtil {
    String VERSION = "$Id:$";

    /**
     * If tablename exceeds the max length for the table name it will modify and return the modified table name that
     * will be used in table and its related objects (primary key and indexes) operations.
     *
     * @param dbInfo
     * @param tableName
     * @param schemaName
     * @return
     * @throws SchemaGenerationException
     */
    String getModifiedTableNameIfRequired(DBInfo dbInfo, String tableName, String schemaName) throws SchemaGenerationException;

    /**
     * If tablename exceeds the max length for the table name it will modify and return the modified table name that
     * will be used in table and its related objects (primary key and indexes) operations.
     *
     * @param dbInfo
     * @param table
     * @return
     * @throws SchemaGenerationException
     */
    Optional<String> getModifiedTableNameIfRequired(DBInfo dbInfo, Table table) throws SchemaGenerationException;

    /**
     * If the primary key name exceeds the max length it will modify and return the modified primary key name.
     *
     * @param dbInfo
     * @param oldPrimaryKeyName
     * @param tableName
     * @param schemaName
     * @param forceUnique
     * @return
     * @throws SchemaGenerationException
     */
    String getModifiedPKNameIfRequired(DBInfo dbInfo, String oldPrimaryKeyName, String tableName, String schemaName, boolean forceUnique) throws SchemaGenerationException;

    /**
     * If the primary key name of the table exceeds the max length it will return the modified primary key name.
     *
     * @param dbInfo
     * @param table
     * @return
     * @throws SchemaGenerationException
     */
    Optional<String> getModifiedPKNameIfRequired(DBInfo dbInfo, Table table) throws SchemaGenerationException;

    /**
     * If the index name exceeds the max length it will modify and return the modified index name.
     *
     * @param dbInfo
     * @param indexName
     * @param tableName
     * @param schemaName
     * @return
     * @throws SchemaGenerationException
     */
    String getModifiedIndexNameIfRequired(DBInfo dbInfo, String indexName, String tableName, String schemaName) throws SchemaGenerationException;


    /**
     * If the index name exceeds the max length it will modify and return the modified index name.
     *
     * @param dbInfo
     * @param indexName
     * @param tableName
     * @param schemaName
     * @param forceUnique
     * @return
     * @throws SchemaGenerationException
     */
    String getModifiedIndexNameIfRequired(DBInfo dbInfo, String indexName, String tableName, String schemaName, boolean forceUnique)
            throws SchemaGenerationException;

    /**
     * If the index name exceeds the max length it will return the modified index name.
     *
     * @param dbInfo
     * @param indexName
     * @param table
     * @return
     * @throws SchemaGenerationException
     */
    Optional<String> getModifiedIndexNameIfRequired(DBInfo dbInfo, String indexName, Table table) throws SchemaGenerationException;

    /**
     * If the index name exceeds the max length it will return the modified index name.
     *
     * @param dbInfo
     * @param indexName
     * @param table
     * @param forceUnique
     * @return
     * @throws SchemaGenerationException
     */
    Optional<String> getModifiedIndexNameIfRequired(DBInfo dbInfo, String indexName, Table table, boolean forceUnique) throws SchemaGenerationException;

    /**
     * Returns a table renamed only when its name is too long for dbInfo.
     */
    Table renameTableIfRequired(DBInfo dbInfo, Table table) throws SchemaGenerationException;

    /**
     * Returns a table whose primary key is renamed only when that name is too long.
     */
    Table renamePKIfRequired(DBInfo dbInfo, Table table) throws SchemaGenerationException;

    /**
     * Returns a table whose indexes are renamed only when their names are too long; isPK is passed
     * through to the index name check.
     */
    Table renameIndexesIfRequired(DBInfo dbInfo, Table table, boolean isPK) throws SchemaGenerationException;


}
