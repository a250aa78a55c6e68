package com.lanritec.belvarex.data.internal.access.database.schema;

import com.lanritec.belvarex.data.ddl.DuplicateObjectException;
import com.lanritec.belvarex.data.ddl.IntrospectionOption;
import com.lanritec.belvarex.data.ddl.PrddlDom;
import com.lanritec.belvarex.data.ddl.SchemaManager;
import com.lanritec.belvarex.data.ddl.SchemaManagerBuilder;
import com.lanritec.belvarex.data.ddl.UndefinedObjectException;
import com.lanritec.belvarex.data.ddl.schema.jaxb.Char;
import com.lanritec.belvarex.data.ddl.schema.jaxb.Column;
import com.lanritec.belvarex.data.ddl.schema.jaxb.Varchar;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.access.SchemaManagerEngineAdapter;
import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.data.internal.store.DataStoreInformation;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.cassandra.CassandraConnection;
import com.lanritec.belvarex.data.internal.store.rdbms.JdbcConnectionManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

// ---------------------------------------------------------------------------
//  This class is a wrapper around the SchemaManager JAXB DOM implementation,
//  used by the Engine to prepare DDL type changes.
// ---------------------------------------------------------------------------
public final class SchemaBuilderUtil
{
    private static final String VERSION = ModuleVersion
            .register("$Id: SchemaBuilderUtil.java 200182 2016-06-24 05:42:35Z jdoe $");

    private PrddlDom mDom;
    private String mDbName;
    private final LogHelper oLog = new LogHelper(SchemaBuilderUtil.class);

    private static final String ATTEMPT_TO_ADD_A_PARTITION_ON_AN_UNDEFINED_TABLE = "Attempt to add a partition on an undefined table ";
    private static final String ATTEMPT_TO_ADD_INDEX_ON_UNDEFINED_TABLE = "Attempt to add index on undefined table ";
    private static final String ATTEMPT_TO_ADD_ZOS_ATTRIBUTES_ON_UNDEFINED_TABLE = "Attempt to add ZOS attributes on undefined table ";
    private static final String ATTEMPT_TO_ADD_DUPLICATE_INDEX = "Attempt to add duplicate index ";
    private static final String INITIALIZE_ERROR = "Initialization error!!Failed to get Dom instance!!";
    private static final String SELECT="SELECT";
    
    private final ConnectionManager connectionManager;
     
    /**
     * The DOM is built before the connection manager is fetched, so a DOM failure surfaces as a
     * PRRuntimeException and no connection manager is looked up.
     */
    public SchemaBuilderUtil(String aDbName) throws DatabaseException
    {
        mDbName = aDbName;
        mDom = createDom();
        // The cast assumes the provider hands back a JdbcConnectionManager; any other manager type
        // fails here with a ClassCastException.
        connectionManager = ((JdbcConnectionManager) DataProviderBridge.get().getConnectionManager(true, true, null));
    }
    
    /**
     * Also assigns mDom as a side effect, so the constructor's assignment and this one hold the
     * same instance.
     */
    private PrddlDom createDom()
    {
        
            try
            {
                mDom = new PrddlDom(new SchemaManagerEngineAdapter(
                        mDbName));
            }
            catch (ParserConfigurationException ex)
            {
                throw new PRRuntimeException(INITIALIZE_ERROR, ex);
            }
            catch (JAXBException ex)
            {
                throw new PRRuntimeException(INITIALIZE_ERROR, ex);
            }
        
        return mDom;
    }
    
    /**
     * Prepares the table and adds it to the engine schema builder.
     * @param tableName
     */
    public void prepareTable(String tableName)
    {
        mDom.addTable(tableName, mDbName);
    }
    
    /**
     * Package-private so another DOM can be injected; a null DOM is rejected only when assertions
     * are enabled.
     */
    void setDom(PrddlDom aDom)
    {
        assert aDom != null;
        mDom = aDom;
    }

    /**
     * Returns the schema DOM instance.
     * @return PrddlDom
     */
    public PrddlDom getDom()
    {
        return mDom;
    }

    /**
     * Column to be used for table partition, function and scheme name are the names of partition constructs.
     * @param mTableName
     * @param columnName
     * @param functionName
     * @param schemeName
     * @throws com.lanritec.belvarex.pub.database.DatabaseException
     */
    public void prepareTablePartition(String mTableName, String columnName, String functionName, String schemeName) throws DatabaseException
    {
        try
        {
            mDom.prepareTablePartition(mTableName, columnName, functionName, schemeName);
        }
        catch (UndefinedObjectException e)
        {
            oLog.error(ATTEMPT_TO_ADD_A_PARTITION_ON_AN_UNDEFINED_TABLE + mTableName, e);
            throw new DatabaseException(e,  ATTEMPT_TO_ADD_A_PARTITION_ON_AN_UNDEFINED_TABLE + mTableName);
        }
    }
    
    /**
     * Adds a single partition into the partition for a table.
     * @param mTableName
     * @param partitionName
     * @param aLessThanCondition
     * @throws com.lanritec.belvarex.pub.database.DatabaseException
     */
    public void addTablePartition(String mTableName, String partitionName, Object aLessThanCondition) throws DatabaseException
    {
        try
        {
            // A null aLessThanCondition throws a NullPointerException here, before the DOM is
            // reached.
            mDom.addTablePartition(mTableName, partitionName, aLessThanCondition.toString());
        }
        catch (UndefinedObjectException e)
        {
            oLog.error(ATTEMPT_TO_ADD_A_PARTITION_ON_AN_UNDEFINED_TABLE + mTableName, e);
            throw new DatabaseException(e, ATTEMPT_TO_ADD_A_PARTITION_ON_AN_UNDEFINED_TABLE + mTableName);
        }
    }
    
    /**
     * Returns a connection that can be utilized to verify/update/commit data.
     * @param dbName
     * @return Connection
     * @throws com.lanritec.belvarex.pub.database.DatabaseException
     */
    private DatabaseConnectionImpl getConnection(String dbName) throws DatabaseException
    {
        // Borrows a pooled connection for the current thread; every caller must hand it back
        // through connectionManager.returnConnection.
        return (DatabaseConnectionImpl) connectionManager.getConnection(dbName,(IPRThread) ThreadContainer.get(), false);

    }
    
    /**
     *  This method is to verify if the column in the given table contains data or not.
     * @param aSchemaName
     * @param aTableName
     * @param aColumnName
     * @param databasePlatform
     * @return true if at least one row has a non-null value in the column
     * @throws com.lanritec.belvarex.pub.database.DatabaseException
     */
    public boolean doesColumnContainData(String aSchemaName, String aTableName, String aColumnName, SchemaManager.DatabasePlatform databasePlatform)
            throws DatabaseException
    {
        // The query selects this literal instead of the column, so the result shows only that a
        // row exists, whatever the column's type.
        final String DATA = "has data";
        boolean result = false;
        DatabaseConnection connection = null;
        DatabasePreparedStatement stmt = null;
        DatabaseResultSetAPI rs = null;
        // only the first matching row is fetched
        String query = "select" + ((SchemaManager.DatabasePlatform.MSSQL == databasePlatform) ? " TOP 1" : "") + " '" + DATA + "'" + " from " +
                        aSchemaName + "." + aTableName + " where " + aColumnName + " is not null";
        if (SchemaManager.DatabasePlatform.ORACLE == databasePlatform)
        {
            query += " AND rownum = 1";
        }
        else if ((SchemaManager.DatabasePlatform.LUW == databasePlatform) || (SchemaManager.DatabasePlatform.ZOS == databasePlatform) ||
                (SchemaManager.DatabasePlatform.POSTGRES == databasePlatform))
        {
            query += " FETCH FIRST 1 ROWS ONLY";
        }
        try
        {
            // The inner finally closes the result set and then the statement, and the outer
            // finally returns the connection even when the query throws.
            try
            {
                connection = getConnection(mDbName);
                stmt = connection.prepareStatement(query, null, SELECT, null);
                rs = stmt.executeQuery();
                if (rs.next())
                {
                    if (DATA.contentEquals(rs.getString(1)))
                    {
                        result = true;
                    }
                }
            }
            finally
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (stmt != null)
                {
                    stmt.close();
                }

            }
        }
        catch (SQLException ex)
        {
            throw new DatabaseException(ex, ex.getMessage());
        }
        finally
        {
            if (connection != null)
            {
                connectionManager.returnConnection(connection);
            }
        }
        return result;
    }
    
    /**
     * drops the column from the table provided.
     * @param tableName
     * @param columnName
     * @throws com.lanritec.belvarex.pub.database.DatabaseException
     */
    public void dropColumn(String tableName, String columnName) throws DatabaseException
    {
        try 
        {
            // A null DOM is reported here only with assertions enabled; otherwise the next line
            // throws a NullPointerException.
            assert mDom != null;
            mDom.dropColumnFromTable(tableName, columnName);
        } 
        catch (UndefinedObjectException e) 
        {
            throw new DatabaseException(e, String.format("Trying to drop column %s on table %s which does not exist", columnName, tableName));
        }
    }
    
    /**
     * Marks the table for drop, with cascade if the cascade flag is enabled.
     * @param mTableName
     * @param withCascade
     * @throws com.lanritec.belvarex.pub.database.DatabaseException
     */
    public void dropTable(String mTableName, Boolean withCascade) throws DatabaseException
    {
        try
        {
            // withCascade is a boxed Boolean, so a null value throws a NullPointerException when
            // it is unboxed.
            if(withCascade)
                mDom.setDeleteCascadeForTable(mTableName);
            else
                mDom.setDeleteForTable(mTableName);
        }
        catch (UndefinedObjectException e)
        {
            oLog.error("Attempt to set cascade to true on an undefined table " + mTableName, e);
            throw new DatabaseException(e, "Attempt to set cascade to true on an undefined table " + mTableName);
        }
    }

    /**
     * This method marks the columns as primary keys, the table element (primary key) will determine the indexes for
     * this table.
     * @param mTableName
     * @param className
     * @param propertyNames
     * @throws com.lanritec.belvarex.pub.database.DatabaseException
     */
    public void prepareKeyIndexes(String mTableName, String className, String... propertyNames) throws DatabaseException
    {
        try
        {
            // A null table name skips every property without error, so the call does nothing.
            for (String propertyName : propertyNames)
            {
                if (mTableName != null)
                {
                    String propertyNameFromMapping = getColumnMapping(className, propertyName);
                    // The key and the required flag below both use the mapped column name.
                    mDom.addColumnToPrimaryKey(mTableName, propertyNameFromMapping, "A", null);
                 // In order to make sure that Primary Key's are constructed from required columns.
                    mDom.alterColumnRequired(mTableName, propertyNameFromMapping, true );
                }                
            }
        }
        catch (DuplicateObjectException e)
        {
            oLog.error("Attempt to add an index column with the same name exists on the index." , e);
            throw new DatabaseException(e, "Attempt to add an index column with the same name exists on the index.");
        }
        catch (UndefinedObjectException e)
        {
            oLog.error("Attempt to add the index on undefined table." , e);
            throw new DatabaseException(e, "Attempt to add the index on undefined table.");
        }        
    }
    
    /**
     * This method constructs the partition key and clustering key fields from the class keys for a table.
     * @param aTableName
     * @param aClassName
     * @throws com.lanritec.belvarex.pub.database.DatabaseException
     */
    public void setIndexesFromClassDefinition(String aTableName, String aClassName) throws DatabaseException
    {
        // getDefOrNull can return null, and classDef is then dereferenced without a check.
        EngineClassDefinition.I classDef = DataProviderBridge.get().getClassMap().getDefOrNull(aClassName);
    	List keyList = classDef.getKeyPropertyList();
    	int keyCnt=1;
    	for(Object key:keyList)
    	{
    		try
    		{
    			// The first key property becomes the Cassandra partition key and each later one a
    			// clustering key, in key list order. For keys [a, b, c], a is the partition key
    			// and b and c are clustering keys.
    			if(keyCnt == 1)
    			{
    				mDom.addColumnToPartitionKeyForCassandra(aTableName, (String)key);
    			}
    			else
    			{
    				mDom.addColumnToClusterKeyForCassandra(aTableName, (String)key);
    			}
    			keyCnt++;
    		}
    		catch (UndefinedObjectException e)
            {
                throw new DatabaseException(e,
                        "Inconsistent state when cloning a table--perhaps the table mapping for the original class has changed");
            }
    		catch (DuplicateObjectException e)
            {
                throw new DatabaseException(e,
                        "Inconsistent state when cloning a table--perhaps the table mapping for the original class has changed");
            }
    	}
    }
    
    /**
     * Adds an index to the table.
     * @param tableName
     * @param indexName
     * @throws com.lanritec.belvarex.pub.database.DatabaseException
     */
    public void prepareIndex(String tableName, String indexName) throws DatabaseException
    {
        try
        {
            mDom.addIndex(tableName, indexName);
        }
        catch (UndefinedObjectException e)
        {
            oLog.error("Attempt to add index to an undefined table " + tableName , e);
            throw new DatabaseException(e, "Attempt to add index to an undefined table " + tableName);
        }
        catch (DuplicateObjectException e)
        {
            oLog.error( ATTEMPT_TO_ADD_DUPLICATE_INDEX , e);
            throw new DatabaseException(e, ATTEMPT_TO_ADD_DUPLICATE_INDEX);
        }
    }

    
    /**
     * ZOS Specific attributes to map tablespaces and indexes.
     * @param mTableName
     */
    private void prepareZOSAttributes(String mTableName)
    {
        try
        {
            if (mTableName != null)
            {
                // Duplicate or undefined-table failures are only logged here, so document
                // preparation continues without ZOS attributes.
                mDom.addZosAttributes(mTableName, false, "PAGE", "255", false);
            }
        }
        catch (DuplicateObjectException e)
        {
            oLog.error("Attempt to add duplicate ZOS attributes " , e);
        }
        catch (UndefinedObjectException e)
        {
            oLog.error(ATTEMPT_TO_ADD_ZOS_ATTRIBUTES_ON_UNDEFINED_TABLE , e);
        }
    }
    
    /**
     * verify if the table exists in engine schema dom
     * @param aTableName
     * @return boolean
     */
    public boolean doesTableExist(String aTableName)
    {
        return mDom.doesTableExist(aTableName);
    }
    
    /**
     * verify if the column exists in engine schema dom
     * @param aTableName
     * @param aColumnName
     * @return boolean
     */
    public boolean doesColumnExist(String aTableName, String aColumnName)
    {
        boolean doesColumnExist = false;
        try
        {
            doesColumnExist = mDom.doesColumnExist(aTableName, aColumnName);
        }
        catch (UndefinedObjectException e)
        {
            // A missing table is reported as a missing column and not as an error.
            doesColumnExist = false;
        }
        return doesColumnExist;
    }
    
    /**
     * Adds an index and the column associated with the index if needed.
     * @param mTableName
     * @param aIndexName
     * @param aIndexColumns
     * @throws com.lanritec.belvarex.pub.database.DatabaseException
     */
    public void addIndex(String mTableName, String aIndexName, List<String> aIndexColumns) throws DatabaseException
    {
        try
        {
            // Every column goes in ascending ("A"); use the other overload to set the order per
            // column.
            mDom.addIndex(mTableName, aIndexName, false, false);
            for (String indexCol : aIndexColumns)
            {
                mDom.addColumnToIndex(mTableName, aIndexName, indexCol, "A", null);
            }
        }
        catch (DuplicateObjectException e)
        {
            oLog.error(ATTEMPT_TO_ADD_DUPLICATE_INDEX , e);
            throw new DatabaseException(e, ATTEMPT_TO_ADD_DUPLICATE_INDEX);

        }
        catch (UndefinedObjectException e)
        {
            oLog.error(ATTEMPT_TO_ADD_INDEX_ON_UNDEFINED_TABLE , e);
            throw new DatabaseException(e, ATTEMPT_TO_ADD_INDEX_ON_UNDEFINED_TABLE);
        }
    }

    /**
     * Adds the index to the table and creates all the columns that make up the index if need be
     * note the aDescAsc list and the column name list MUST correspond
     * that is aIndexColumnOrder[x] is the asc DESC flag for aIndexColumnName[x]
     * @param mTableName
     * @param aIndexName
     * @param aIndexColumnName
     * @param aIndexColumnOrder
     * @throws com.lanritec.belvarex.pub.database.DatabaseException
     */
    public void addIndex(String mTableName, String aIndexName, List<String> aIndexColumnName, List<String> aIndexColumnOrder) throws DatabaseException
    {
        try
        {
            mDom.addIndex(mTableName, aIndexName, false, false);
            int i = 0;
            for (String indexCol : aIndexColumnName)
            {
                // aIndexColumnOrder must be at least as long as aIndexColumnName, or get(i) throws
                // IndexOutOfBoundsException.
                mDom.addColumnToIndex(mTableName, aIndexName, indexCol, aIndexColumnOrder.get(i), null);
                i++;
            }
        }
        catch (DuplicateObjectException e)
        {
            oLog.error(ATTEMPT_TO_ADD_DUPLICATE_INDEX, e);
            throw new DatabaseException(e, ATTEMPT_TO_ADD_DUPLICATE_INDEX);
        }
        catch (UndefinedObjectException e)
        {
            oLog.error(ATTEMPT_TO_ADD_INDEX_ON_UNDEFINED_TABLE , e);
            throw new DatabaseException(e, ATTEMPT_TO_ADD_INDEX_ON_UNDEFINED_TABLE );
        }
    }
    
    /**
     * Removes the ZOS attributes and all the indexes from the table.
     * @param aTableName
     * @throws com.lanritec.belvarex.pub.database.DatabaseException
     */
    public void cleanup(String aTableName) throws DatabaseException
    {
        //clearing ZOS attributes
        clearZOSAttributes(aTableName);
        //removing all indexes from the table
        try
        {
            // A blank name skips clearing the indexes, while clearZOSAttributes above has already
            // run for any non-null name.
            if(!StringUtils.isBlank(aTableName))
                mDom.clearIndexesFromTable(aTableName);
        }
        catch (UndefinedObjectException e)
        {
            oLog.error("clean up failed:", e);
            throw new DatabaseException(e, "clean up failed:");
        }
    }
    
    /**
     * removes zos attributes from the table.
     * @param mTableName
     * @throws com.lanritec.belvarex.pub.database.DatabaseException
     */
    private void clearZOSAttributes(String mTableName) throws DatabaseException
    {
        try
        {
            if (mTableName != null)
            {
                mDom.removeZosAttributes(mTableName);
            }
        }
        catch (UndefinedObjectException e)
        {
            oLog.error(ATTEMPT_TO_ADD_ZOS_ATTRIBUTES_ON_UNDEFINED_TABLE , e);
            throw new DatabaseException(e, ATTEMPT_TO_ADD_ZOS_ATTRIBUTES_ON_UNDEFINED_TABLE);
        }
    }
    
    /**
     * Prepare a single column into the internal dom schema structure.
     * @param aTableName
     * @param aPropInfo
     * @param aPropertyName
     * @param aClass
     * @param isRequired
     * @param databasePlatform
     * @throws com.lanritec.belvarex.pub.database.DatabaseException
     */
    public void prepareColumn(String aTableName, ImmutablePropertyInfo aPropInfo, String aPropertyName, String aClass, boolean isRequired, SchemaManager.DatabasePlatform databasePlatform)
        throws DatabaseException
    {
        new ColumnCreationHelper().prepareColumn(new ColumnInfo(aPropInfo, aPropertyName, aClass, isRequired, databasePlatform, mDom, aTableName));
    }
    
    /**
     * prepare the engine schema dom document to be used.
     * @param aTableName
     * @return Document
     * @throws JAXBException
     * @throws ParserConfigurationException
     * @throws TransformerException
     */
    public Document prepareDocument(String aTableName) throws JAXBException, ParserConfigurationException, TransformerException
    {
         // Adding ZOS Attributes for the table.
        prepareZOSAttributes(aTableName);
        return mDom.returnDoc();
    }
    
    /**
     * Formats a DB identifier (column, table, index, view etc.) with the identifier case of the database.
     * @param objName
     * @param aDBInfo
     * @return String
     * @throws com.lanritec.belvarex.pub.database.DatabaseException
     */
    public String decorateObjectName(String objName, DataStoreInformation aDBInfo) throws DatabaseException
    {
        return (DatabaseInformationImpl.formatDBIdentifierWithCorrectCase(objName,
                aDBInfo.getIdentifierCase()));
    }
    
    /**
     * Verifies if the table name provided with the number exists in the schema.
     * @param aTableName
     * @param aSchemaName
     * @param aConnection
     * @param aType
     * @param aIndex
     * @param aDBInfo
     * @return String non existing schema object and a number attached to it to make it unique.
     * @throws com.lanritec.belvarex.pub.database.DatabaseException
     */
    private String verifyAndGenerateUniqueSchemaObjectName(String aTableName, String aSchemaName, Connection aConnection, String aType, int aIndex,
            DatabaseInformationImpl aDBInfo) throws DatabaseException
    {
        String tableName = aTableName;
        int index = aIndex;
        
        // Trims the base to 28 characters before a suffix is added. For example, a 40-character
        // name with index 1 becomes 28 characters plus "1".
        tableName = (tableName.length() > 28) ? tableName.substring(0, 28) : tableName;
        
        String s;
        // Recurses once per taken name, trying base1, base2 and so on until the database metadata
        // reports no object with that name.
        if (doesSchemaElementExist(tableName + "" + index, aSchemaName, aConnection, aType, aDBInfo))
        {
            index++;
            s = verifyAndGenerateUniqueSchemaObjectName(tableName, aSchemaName, aConnection, aType, index, aDBInfo);
        }
        else
        {
            s = tableName + "" + index;
        }
        return s;
    }    
 
    /**
     * utilize the metadata from the database connection to determine if the schema element exists for the schema provided.
     * @param schemaElement
     * @param aSchemaName
     * @param connection
     * @param aType
     * @param aDBInfo
     * @return boolean
     * @throws DatabaseException
     */
    private boolean doesSchemaElementExist(String schemaElement, String aSchemaName, Connection connection, String aType, DatabaseInformationImpl aDBInfo)
            throws DatabaseException
    {
        ResultSet schemaObjects = null;
        try
        {
            DatabaseMetaData metaData = connection.getMetaData();
            // The name is passed as a metadata pattern in the database's identifier case, so '_'
            // or '%' in the name act as wildcards.
            schemaObjects = metaData.getTables(null, aSchemaName,
                    DatabaseInformationImpl.formatDBIdentifierWithCorrectCase(schemaElement, aDBInfo.getIdentifierCase()),
                    new String[] { aType });
            return schemaObjects.next();
        }
        catch (SQLException e)
        {
            String msg = "Unable verify schema object exists";
            // Close failures in the finally block are ignored, so they never mask this exception
            // or the result.
            throw new DatabaseException(e, 30, msg, null, null);
        }
        finally
        {
            try
            {
                if (schemaObjects != null)
                    schemaObjects.close();
            }
            catch (SQLException e)
            {
                // do nothing
            }
        }
    }
    
    /**
     * Prepares a view and the associated sql for a view that will be generated.
     * @param viewName
     * @param schemaName
     * @param connection
     * @param sql
     * @param dbi
     * @return the generated view name
     * @throws com.lanritec.belvarex.pub.database.DatabaseException
     */
    public String prepareView(String viewName, String schemaName, Connection connection, String sql, DatabaseInformationImpl dbi) throws DatabaseException
    {
        String generatedViewName = null;
        try
        {
            // The name is made unique against the live schema before it is case-formatted, and the
            // formatted name is what is added to the DOM and returned.
            generatedViewName = generateUniqueViewName(viewName, schemaName, connection, dbi);
            generatedViewName = decorateObjectName(generatedViewName, dbi);
            mDom.addView(generatedViewName, SchemaManager.getDatabasePlatform(connection), sql);
        }
        catch (DuplicateObjectException e)
        {
            oLog.error("Attempt to add duplicate view ", e);
            throw new DatabaseException(e, "Attempt to add duplicate view ");
        }
        catch (SQLException e)
        {
            oLog.error("SQL error adding view ", e);
            throw new DatabaseException(e, "SQL error adding view ");
        }

        return generatedViewName;

    }

    /**
     * Executes verifyAndGenerateUniqueSchemaObjectName till a unique name is established.
     * @param aViewName
     * @param aSchemaName
     * @param aConnection
     * @param aDBInfo
     * @return String
     * @throws com.lanritec.belvarex.pub.database.DatabaseException
     */
    private String generateUniqueViewName(String aViewName, String aSchemaName, Connection aConnection, DatabaseInformationImpl aDBInfo)
            throws DatabaseException
    {
        String viewName = aViewName;
        // Hyphens become underscores before the uniqueness check, so "a-b" and "a_b" share one
        // base name.
        viewName = viewName.replace("-", "_");
        return verifyAndGenerateUniqueSchemaObjectName(viewName, aSchemaName, aConnection, "VIEW", 1, aDBInfo);
    }
    
    /**
     * Marks the index for deletion.
     * @param mTableName
     * @param indexName
     * @throws com.lanritec.belvarex.pub.database.DatabaseException
     */
    public void deleteIndex(final String mTableName, final String indexName) throws DatabaseException
    {
        try
        {
            mDom.setDeleteForIndex(mTableName, indexName);
        }
        catch(UndefinedObjectException e)
        {
            oLog.error("Undefined Object while dropping index ", e);
            throw new DatabaseException(e, "Undefined Object while dropping index ");
        }
    }
    
    /**
     * Sets the delete flag for the view
     * @param viewName
     * @param databasePlatform
     * @throws com.lanritec.belvarex.pub.database.DatabaseException
     */
    public void dropView(String viewName, SchemaManager.DatabasePlatform databasePlatform) throws DatabaseException
    {
        try
        {
            // An empty view is added first so the delete flag can be set on views that exist only
            // in the database.
            addViewIfNotExists(viewName, databasePlatform);
            mDom.updateViewForDelete(viewName, databasePlatform);
        }
        catch (UndefinedObjectException e)
        {
            oLog.error("Undefined Object while marking view for drop ", e);
            throw new DatabaseException(e, "Undefined Object while marking view for drop ");
        }
    }
    
    /**
     * Add view to the DOM if it does not exist already.
     * @param viewName
     * @param databasePlatform
     * @throws com.lanritec.belvarex.pub.database.DatabaseException
     */
    private void addViewIfNotExists(String viewName, SchemaManager.DatabasePlatform databasePlatform) throws DatabaseException
    {
        if (!mDom.doesViewExist(viewName, databasePlatform))
        {
            try
            {
                mDom.addView(viewName, databasePlatform, "");
            }
            catch (DuplicateObjectException e)
            {
                oLog.warn("Duplicate View added to DOM ", e);
                throw new DatabaseException(e, "Duplicate View added to DOM ");
            }
        }
    }
    
    /**
     * Returns the column mapped to the property in the class definition, or the property name if there is no mapping.
     * @param className
     * @param aPropertyName
     * @return String
     */
    public String getColumnMapping(String className, String aPropertyName)
    {
        EngineClassDefinition.I classDef = DataProviderBridge.get().getClassMap().getDefOrNull(className);
        Map propertyToColumnMap = classDef == null ? null : classDef.getPropertyToColumnMap();
        // Falls back to the property name when the class is unknown, has no map, or has no entry
        // for the property.
        return   (propertyToColumnMap!=null) ? (propertyToColumnMap.get(aPropertyName)!=null ? (String)propertyToColumnMap.get(aPropertyName) : aPropertyName) : aPropertyName;
    }
    
    /**
     * Updates the size of a varchar or char column.
     * @param mTableName
     * @param mColumn
     * @param newSize
     * @throws DatabaseException 
     */
    public void updateTextColumnSize(String mTableName, Column mColumn, int newSize) throws DatabaseException
    {
        try
        {
            // Columns that are neither Varchar nor Char are left unchanged without error.
            if(mColumn instanceof Varchar)
            {
                mDom.addVarcharColumn(mTableName, mColumn.getName(), mColumn.isRequired(), newSize);
            }
            else if(mColumn instanceof Char)
            {
                mDom.addCharColumn(mTableName, mColumn.getName(), mColumn.isRequired(), newSize);
            }
        }
        catch (UndefinedObjectException e)
        {
            throw new DatabaseException(e, "Attempt to increase column size of column " + mColumn.getName() + " on undefined table " + mTableName);
        }
        catch (DuplicateObjectException e)
        {
            throw new DatabaseException(e, "Attempt to increase column size of column " + mColumn.getName() + " on existing table " + mTableName);
        }
    }
    
    /**
     * Programmatically build a SchemaManager--facilitating improved unit testing of this class
     */
    public SchemaManager buildSchemaManager(String schemaName,  Connection connection, String filterOn,  IntrospectionOption...aObjectsToIntrospect)
    {
        SchemaManagerBuilder builder = new SchemaManagerBuilder().
                setSchema(schemaName).createByIntrospectingConnection(connection).
                setAdapter(new SchemaManagerEngineAdapter(mDbName)).
                limitIntrospectionToObjects(aObjectsToIntrospect);
        
        // A blank filter introspects every object permitted by aObjectsToIntrospect.
        if (!StringUtils.isBlank(filterOn))
        {
        	builder.filterOnTableAndIndexes(filterOn);
        }
                
        return builder.build();
    }
    
    /**
     * Programmatically build a SchemaManager--facilitating improved unit testing of this class
     */
    public SchemaManager buildSchemaManagerFromDataStoreConnection( String schemaName,  DataStoreConnection connection, String filterOn, 
    		IntrospectionOption...aObjectsToIntrospect)
    {
    	SchemaManager schemaManager=null;
    	if(connection instanceof CassandraConnection)
    	{
    		schemaManager= buildSchemaManagerForCassandra(schemaName, connection, filterOn, aObjectsToIntrospect);
    	}
    	else
    	{
    		// Any connection that is not a CassandraConnection is assumed to be a
    		// DatabaseConnectionImpl.
    		schemaManager= buildSchemaManager(schemaName, ((DatabaseConnectionImpl)connection).getRawConnection(), filterOn, aObjectsToIntrospect);
    	}
    	return schemaManager;
        
    }
    
    
    /**
     * Programmatically build a Cassandra SchemaManager
     */
    public SchemaManager buildSchemaManagerForCassandra(String schemaName,  DataStoreConnection connection, String filterOn, IntrospectionOption...aObjectsToIntrospect)
    {
        SchemaManagerBuilder builder = new SchemaManagerBuilder().
                setSchema(schemaName).setCassandraSession(((CassandraConnection)connection).getSession()).
                setAdapter(new SchemaManagerEngineAdapter(mDbName)).
                limitIntrospectionToObjects(aObjectsToIntrospect);
        
        if (!StringUtils.isBlank(filterOn))
        {
        	builder.filterOnTableAndIndexes(filterOn);
        }
                
        return builder.build();
    }

    /**
     * Prepare the table with No Logging for the table provided.
     * @param tableName - Name of the table.
     * @param isNoLoggingEnabled - determines whether no logging is enabled or not.
     */
    public void prepareTableWithNoLogging(String tableName,boolean isNoLoggingEnabled) {
    	mDom.addTableWithNoLogging(tableName,mDbName,isNoLoggingEnabled);
    }

	
	/**
	 * set the columns and clustering information for DOM specific to Cassandra
	 * @param aTableName
	 * @param aClassName
	 * @throws DatabaseException
	 * @throws UndefinedObjectException 
	 */
	public void processDomForCassandra(String aTableName, String aClassName) throws DatabaseException, UndefinedObjectException
	{

		// Existing indexes are cleared first so the Cassandra keys built from the class keys are
		// the only ones left.
		mDom.clearIndexesFromTable(aTableName);
		this.setIndexesFromClassDefinition(aTableName, aClassName);
		
		//remove the pzpvstream column
		if(mDom.doesColumnExist(aTableName, "pzpvstream"))
		{
			mDom.removeColumnFromTable(aTableName, "pzpvstream");
		}
	
	}
}
