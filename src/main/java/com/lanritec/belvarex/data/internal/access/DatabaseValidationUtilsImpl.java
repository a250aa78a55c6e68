package com.lanritec.belvarex.data.internal.access;

import com.datastax.driver.core.KeyspaceMetadata;
import com.datastax.driver.core.Metadata;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.TableMetadata;
import com.google.common.base.Strings;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.data.internal.store.DataStoreTable;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseDatabaseMetaData;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.TableInformationMapImpl;
import com.lanritec.belvarex.data.internal.store.cassandra.CassandraConnection;
import com.lanritec.belvarex.data.internal.store.rdbms.DatabaseResultSet;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.IPegaMultiTenantUtils;
import com.lanritec.belvarex.priv.database.IDatabaseValidationUtils;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.pub.context.PRAuthorization;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class DatabaseValidationUtilsImpl implements IDatabaseValidationUtils
{
    private static final String VERSION = ModuleVersion.register("$Id: DatabaseValidationUtilsImpl.java 203783 2016-07-15 15:42:51Z jdoe $");
    
    static final LogHelper oLog = new LogHelper(DatabaseValidationUtilsImpl.class);
    
    /**
     * Production level at which the current system is no longer considered to be
     * in the development production level.
	 */
    private static final int thresholdProductionLevel = 3;

    public static final String ABSTRACT_ERROR_FORMAT = "Class %s is Abstract and has no instances.";
    
	
    private static DatabaseValidationUtilsImpl gInstance = new DatabaseValidationUtilsImpl(); 
    
    private DatabaseValidationUtilsImpl()
    {
    }
    
    public static DatabaseValidationUtilsImpl getInstance()
    {
    	return gInstance;
    }

    /**
     * Returns the prefix of the table name, i.e. the part before the first underscore.
     * @param baseTableName
     * @return the table prefix as String, or an empty string if there is none
     */
    private String getPrefixForTable(String baseTableName)
    {
        int index = baseTableName.indexOf("_"); 

        // index > 0 also treats a leading underscore as no prefix, so "_X" yields "".
        if(index > 0)
        {
            return baseTableName.substring(0, index);
        }
        else
        {
           return "";
        }
    }
    
    
    
    /**
     * Generates a unique table name, using the database of the base class.
     * Returns null if the base class definition cannot be read.
	 */ 
    @Override
	public String generateUniqueTableName(String aClassName, String aBaseClassName)
    {
        Database db = ThreadContainer.get().getDatabase();
        try
        {
            String dbName = db.getClassDef(aBaseClassName).getDatabase();
            return generateUniqueTableName(aClassName, aBaseClassName, dbName);
        }
        catch (DatabaseException dbE)
        {
            oLog.error(dbE);
        }
        return null;
    }
    
    /**
     * <pre>
     * This API will generate a unique table name for the given class name and the Base class name
       The steps are as follows:
     *  1. Prefix I is taken from the table name of the base class (the part before the first "_")
     *  2. The table name is built as &lt;I&gt;_&lt;ClassName with "-" replaced by "_"&gt;
     *  3. The existing table names are read from the database and stored in a hash set
     *  4. Candidate names are tried until one is found that does not exist yet;
     *     in a multi tenant environment "_" + tenantId is appended to the candidate.
     *  5. The found name is returned as unique table name.
     *
     * </pre>
     * @param aClassName
     * @param aBaseClassName
     * @param aDBName
     * @return the table name
     */
    @Override
    public String generateUniqueTableName(String aClassName, String aBaseClassName, String aDBName)
    {      
        String newTableName = null;
        String modifiedTableName = null;
        DataStoreConnection connection = null;
        IPRThread gThread = null;
        Database db = null;
        ClassDefinition cd = null;
        SQLGenerator sqlGen = null;
        try
        {
            gThread = (IPRThread)ThreadContainer.get();
            db = gThread.getDatabase();
            cd =  getClassDef(aBaseClassName, db);
            String baseTableName = cd.getTable().getTableName();

            //get the prefix of the base table name
            String preFix = getPrefixForTable(baseTableName);

            boolean isMT = ((IPRNode)gThread.getRequestor().getNode()).isMultiTenantEnvironment();
            IPegaMultiTenantUtils multiTenantUtils = PREngineProvider.getSession().getMultiTenantUtils();
            String tenantUniqueId = multiTenantUtils.getTenantUniqueId();
            
            //Accounting for the "_" in the length of the table name
            if(!preFix.equals(""))
            {
                preFix = preFix+"_";
            }
            
            baseTableName = preFix + aClassName.replace('-','_');
            newTableName = SQLGenerator.getIdentifier(baseTableName);
            

            
            /*Schema identifier is independent of the session thread but for the sake of uniformity and conventions,
             * the same thread, obtained above is used here*/
            connection = DatabaseImpl.getConnectionBroker()
                    .getDataStoreConnection(aDBName,gThread, false);
            
            DatabaseDatabaseMetaData dBMetaData = null;
            
            if (connection instanceof DatabaseConnectionImpl)
            {
                dBMetaData = ((DatabaseConnectionImpl)connection).getMetaData(aClassName);
            
                sqlGen = SQLSelector.getSQLGenerator((DatabaseInformationImpl)db.getDBInfo(aDBName));
            }            
            
            DataStoreTable dt = (DataStoreTable)cd.getTable();

            String schemaName = null;
            // The base class's own table schema is used only when the target database is the base
            // class's database; otherwise the target connection's default schema is used.
            if(aDBName.equals(cd.getDatabase()))
            {
                schemaName = dt.getSchemaNameForTable(false);
            }
            else
            {
                schemaName = connection.getDbInfo().getDefaultSchema();
            }
            
            String catalogName = dt.getCatalogName();
            
            
            //get the truncated length of the table name
            int endIndex;
            
            //length of table name in characters instead of bytes, so differs for Multibyte characters
            if(newTableName.getBytes().length == 30)
            {
            	endIndex= newTableName.length() - 6;
            }
            else
            {
            	endIndex = newTableName.length();
            }

            // When the candidate already ends with the tenant id, 6 more characters are cut from
            // the search stem. Both cuts add up, so a 30-byte name ending in the tenant id
            // searches on its first 18 characters.
            if (isMT
                    && (!Strings.isNullOrEmpty(tenantUniqueId))
                    && newTableName.endsWith(tenantUniqueId))
            {
                endIndex = endIndex - 6;
            }

            // Table names are stored uppercased for relational stores and lowercased for
            // Cassandra. Every lookup below must use the same case as the store it came from, or
            // an existing table would go unnoticed.
            final Set<String> tblNamesInDB = new HashSet<String>();

            if (connection instanceof CassandraConnection)
            {
                Session session = ((CassandraConnection) connection).getSession();
                Metadata m = session.getCluster().getMetadata();
                KeyspaceMetadata km = m.getKeyspace(((CassandraConnection) connection).getKeyspace());

                //If keyspace does not exist, no table name is generated.
                if (km == null)
                {
                    return null;
                }

                Collection<TableMetadata> tm = km.getTables();
                Iterator tmIter = tm.iterator();
                while (tmIter.hasNext())
                {
                    TableMetadata tmt = (TableMetadata) tmIter.next();
                    tblNamesInDB.add(tmt.getName().toLowerCase());
                }
            }
            else
            {
                // Non-Cassandra path: sqlGen and dBMetaData are set only when the connection is a
                // DatabaseConnectionImpl, so any other connection type that is not a
                // CassandraConnection reaches this call with sqlGen still null.
                final DatabaseResultSet rs = sqlGen.getTableNamesFromMeta(dBMetaData, catalogName, schemaName, newTableName, endIndex);
                try
                {
                    rs.foreach(new DatabaseResultSet.Action() {
                        @Override
                        public void execute(int oneBasedRowCount) throws SQLException
                        {
                            tblNamesInDB.add(rs.getString("TABLE_NAME").toUpperCase());

                        }
                    });
                }
                finally
                {
                    if (null != rs)
                    {
                        rs.close();
                    }
                }
            }

            int attempt = 0;

            
            // Candidates are tried until a free name is found. Each retry asks SQLGenerator for a
            // variant of baseTableName numbered by attempt, starting at 0 after the first plain
            // candidate fails. The loop has no upper bound; it relies on getIdentifier eventually
            // producing a name that is not in the set.
            while (true)
            {
                boolean doesTableAlreadyExist;
                // In the multi-tenant case the table actually created is candidate + "_" + tenant
                // id. For relational stores the metadata is queried again on each pass with the
                // current candidate stem, so names for the new stem are added to the same set
                // before the check.
                if (isMT && tenantUniqueId.length() > 0)
                {
                    // For example, candidate "DATA_ORDER" with tenant id "T1" gives
                    // "DATA_ORDER_T1", and that is the name tested and returned.
                    modifiedTableName = newTableName + "_" + tenantUniqueId;

                    DatabaseResultSet resultSet = (connection instanceof CassandraConnection) ? null : sqlGen
                            .getTableNamesFromMeta(dBMetaData, catalogName, schemaName, newTableName, endIndex);
                    try
                    {
                        if (resultSet != null)
                        resultSet.foreach(new DatabaseResultSet.Action()
                        {
                            @Override
                            public void execute(int oneBasedRowCount) throws SQLException
                            {
                                tblNamesInDB.add(resultSet.getString("TABLE_NAME").toUpperCase());
                            }
                        });
                    }
                    finally
                    {
                        if (resultSet != null)
                        {
                            resultSet.close();
                        }
                    }
                    // The multi-tenant branch compares in the same case as the store the names
                    // came from.
                    doesTableAlreadyExist = (connection instanceof CassandraConnection)
                            ? tblNamesInDB.contains(modifiedTableName.toLowerCase())
                            : tblNamesInDB.contains(modifiedTableName.toUpperCase());
                }
                else
                {
                    /*As per specs, In CASSANDRA the tablename is converted to lowercase in CQL*/
                    if (connection instanceof CassandraConnection)
                    {
                        doesTableAlreadyExist = tblNamesInDB.contains(newTableName.toLowerCase());
                    }
                    else
                    {
                        doesTableAlreadyExist = tblNamesInDB.contains(newTableName.toUpperCase());
                    }

                }

                if (!doesTableAlreadyExist)
                {
                    //Accept it as new table if this is single tenant or there is no tenant Id
                    if (isMT && tenantUniqueId.length() > 0)
                    {
                        // newTableName is replaced by the tenant-suffixed name only here, so the
                        // value returned in a multi-tenant system always carries the suffix.
                        newTableName = modifiedTableName;
                    }
                    break;
                }
                // Retries rebuild from baseTableName, not from the last candidate, so suffixes
                // never pile up.
                newTableName = SQLGenerator.getIdentifier(baseTableName, attempt);
                attempt++;
            }
        }
        catch (DatabaseException e)
        {
            oLog.error(e);
        }
        catch (SQLException e)
        {
            oLog.error(e);
        }
        finally
        {
            // The connection is returned to the broker on every path, including the early null
            // return for a missing Cassandra keyspace.
            if (connection != null)
            {
                DatabaseImpl.getConnectionBroker().returnConnection(connection);
            }
        }

        return newTableName;
    }//end of the method

	private ClassDefinition getClassDef(String aClass, Database aDatabaseInterface)
    throws BadClassDefinitionException
	{
	    ClassDefinition cd = aDatabaseInterface.getClassDef(aClass);
	    
	    if (cd == null)
	    {
	        throw new BadClassDefinitionException(aClass, "Unknown class " + aClass);
	    }
	    
	    return cd;
	}

	/**
     * <pre>
     * This method checks the number of columns in the table of the class against
     * the maximum number of columns allowed by the database.
     * Returns 0 below 80% of the maximum, 1 below 90% of the maximum, 2 otherwise,
     * Integer.MAX_VALUE for database types without such a limit check and -1 on failure.
     * </pre>
     * 
     * @param className
     * @return the column count status
     */
	@Override
	public int getMaxColumnsInTableStatus(String className)
	{	    
	    DataStoreConnection connection = null; 
	    String databaseName = null;
		try
		{
			IPRThread thread = (IPRThread)ThreadContainer.get();
			PegaDatabase db = (PegaDatabase)thread.getDatabase();	
			ClassDefinition cd = db.getClassDef(className); 
		    //Retrieve database name
		    databaseName = cd.getDatabase();
		    
		    DataStoreTable dbTable = (DataStoreTable)cd.getTable();
		    String tableName = dbTable.getTableName();
		    
		    //Retrive the current column count in a table
		    connection = DatabaseImpl.getConnectionBroker().getDataStoreConnection(databaseName, thread, false);
		    
		    // Database types 8 and 9 skip the column-limit check and report Integer.MAX_VALUE.
		    // This test must come before the cast to DatabaseConnectionImpl below.
		    if(connection.getDbInfo().getDatabaseType() == 8 ||
		    connection.getDbInfo().getDatabaseType() == 9)
		        return Integer.MAX_VALUE;

		    DatabaseDatabaseMetaData dBMetaData = ((DatabaseConnectionImpl)connection).getMetaData(className);
		    
		    Set colSet = db.getColumnsForUndefinedTable(databaseName, dbTable.getCatalogName(), dbTable.getSchemaNameForTable(false), tableName);
			int noOfColumns = colSet.size();
			
			// Thresholds are truncated to int. With a maximum of 1000 columns, warn is 800 and
			// error is 900: 799 columns gives 0, 800–899 gives 1, and 900 or more gives 2.
			int warn = (int)(0.80 * dBMetaData.getMaxColumnsInTable());
			int error = (int)(0.90 * dBMetaData.getMaxColumnsInTable());
		        
	        if (noOfColumns < warn)
	            return 0;
	        else if (noOfColumns >= warn && noOfColumns < error)
	            return 1;
	        else
	           return 2;
		}catch (DatabaseException e)
        {
            oLog.error(e);
        }
        catch (SQLException e)
        {
            oLog.error(e);
        }finally
        {
            if (connection != null)
            {
                DatabaseImpl.getConnectionBroker().returnConnection(connection);
            }
        }
	    // Reached only after a logged DatabaseException or SQLException; callers must treat -1 as
	    // "unknown", not as a count status.
	    return -1;
	}
	
    /**
     * Checks the validity of the column name, which must not be blank.
     * 
     * @param aColumnName the name of the column
     * @returns true if the column name is valid or false if it is not valid
     */
	@Override
	public boolean isValidColumnName(String aColumnName)
	{
	   if (StringUtils.isBlank(aColumnName))
       {
           return false;
       }
       else
       {
           return true;
       }
	}
	/**
	 * This method is used to find out if the connection is allowed to perform Creation of Table and
	 * optimizing the database queries by placing all the properties to a single table.
	 * For a system to be eligible for this optimization the following conditions need to be met.
	 * 		Setting Pega-RULES database/AutoDBSchemaChanges should be set to true
	 *      The environment is not multi tenant
	 *      .pxAdminSystem.pyProductionLevel of pxProcess should be not greater than 2
	 * @return - true if optimization should be enabled else false.    
	 */
    @Override
    public boolean isOptimizationAndTableCreationEnabled()
    {
        int currProdLevel = PREngineProvider.getSession().getNodeContainer().getPage("pxProcess").getInteger(".pxAdminSystem.pyProductionLevel");
		boolean isAutoDBSchemaChangesEnabled = Boolean.parseBoolean(PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-RULES", "database/AutoDBSchemaChanges"));
	
		boolean isMultiTenant = ((IPRNode)ThreadContainer.get().getRequestor().
                getNode()).isMultiTenantEnvironment();

		if(isMultiTenant)
		{
			return false;
		}
        
        if(isAutoDBSchemaChangesEnabled)
        {
        	// Production levels 1 and 2 qualify here; unlike the methods below, there is no
        	// privilege fallback at level 3 or above.
        	return currProdLevel<=2;
        }
        else
        {
        	return false;
        }

    }

    public boolean isSchemaBuilderForClassAllowed(String aClassName)
    {
        IPRThread thread = (IPRThread)ThreadContainer.get();
        return thread.getAuthorization().havePrivilege(thread, "pySchemaBuilderAllAllowed", aClassName, null);
    }
    
    /**
     * This method is used to find out if the connection is allowed to perform Creation of Table 
     * for Class Dedicated tables.
     * For a system to be eligible the following conditions need to be met.
     *      Setting Pega-RULES database/AutoDBSchemaChanges should be set to true in a non multi tenant environment
     *      The production level should be less than 3, or else the operator needs the
     *      pxClassToDbTableOptimization privilege
	 * @return - true if optimization should be enabled else false.    
     */
	@Override
	public boolean isDedicatedTableForClassAllowed()
	{
	    boolean isSystemSettingOn = this.isSystemSettingOn();
	    if(isSystemSettingOn)
	    {
	        int productionLevel = getProductionlevel();

	        // Below level 3 no privilege is checked at all; from level 3 on, the operator needs
	        // the privilege on @baseclass.
	        if(productionLevel < thresholdProductionLevel)
	        {
	            return true;
	        }else
	        {	         
	            IPRThread thread = (IPRThread)ThreadContainer.get();
	            return thread.getAuthorization().havePrivilege(thread, "pxClassToDbTableOptimization", "@baseclass", null);
	        }
	    }else
	    {
	        return false;
	    }
	}
	
	/**
     * This method is used to find out if the connection is allowed to perform the optimization on
     * class properties.
     * For a system to be eligible for this optimization the following conditions need to be met.
     *      Setting Pega-RULES database/AutoDBSchemaChanges should be set to true in a non multi tenant environment
     *      The production level should be less than 3, or else the operator needs the
     *      pxPropertyToDbColumnOptimization privilege
	 * @return - true if optimization should be enabled else false.    
     */
    @Override
    public boolean isPropertyOptimizationAllowed()
    {
        boolean isSystemSettingOn = this.isSystemSettingOn();
        if(isSystemSettingOn)
        {
            int productionLevel = getProductionlevel();

            if(productionLevel < thresholdProductionLevel)
            {
                return true;
            }else
            {         
                IPRThread thread = (IPRThread)ThreadContainer.get();
                
                return 	thread.getAuthorization().havePrivilege(thread, "pxPropertyToDbColumnOptimization", "@baseclass", null);
            }
        }else
        {
            return false;
        }
    }
    
    /**
     * <pre>
     * This is a convinience method to know if Automatic Data Schema change migaration is allowed  
     * at the given point of time.
     * 
     * The following conditions need to be met
     * 1. Pega-RULES database/AutoDBSchemaChangesWithoutChoice System setting should be true
     * 2. Non Multi Tenent Environment
     * 3. Production Level should be less than 3, or else the following privileges should be granted:
     * pxPropertyToDbColumnOptimization and pxClassToDbTableOptimization
     * 
     * @return - true if it is allowed of false otherwise.
     * </pre>
     */
    @Override
    public boolean isAutoDBSchmeMigrationAllowed()
    {
        boolean isMultiTenant = ((IPRNode)ThreadContainer.get().getRequestor().
                getNode()).isMultiTenantEnvironment();
        
        String section_owner = "Pega-RULES";
        String section_name = "database/AutoDBSchemaChangesWithoutChoice";
        final String autoDBSchemaMigrationWithoutChoice = PREngineProvider.getExec().getSystemSettings().getDynamic(section_owner, section_name);
        boolean isSystemSettingOn = Boolean.parseBoolean(autoDBSchemaMigrationWithoutChoice);
        
         
        
        // This reads the AutoDBSchemaChangesWithoutChoice setting, not AutoDBSchemaChanges, so it
        // is independent of isSystemSettingOn.
        if(isSystemSettingOn && !isMultiTenant)
        {
            int productionLevel = getProductionlevel();

            if(productionLevel < thresholdProductionLevel)
            {
                return true;
            }else
            {         
                IPRThread thread = (IPRThread)ThreadContainer.get();
                PRAuthorization authorization = thread.getAuthorization();
                // Both privileges are required at production level 3 or above; holding either one
                // alone is not enough.
                return authorization.havePrivilege(thread, "pxPropertyToDbColumnOptimization", "@baseclass", null) 
                       && authorization.havePrivilege(thread, "pxClassToDbTableOptimization", "@baseclass", null);
            }
        }else
        {
            return false;
        }
    }

    @Override
    public Map<String, Set<String>> getClassesFromHierarchy(String className, String propertyName, boolean includeAscendents)
    {
        String exceptionPrefix = "Unable to perform property optimization: ";
        
        IPRThread gThread = (IPRThread)ThreadContainer.get();        
        String definedPropertyName = gThread.getDictionary().getDefinedPropertyName(className, propertyName);

        // Throws rather than returning an empty map when the property is not defined for, or not
        // visible from, the class.
        if (definedPropertyName == null || definedPropertyName.trim().length() == 0)
        {
            throw new IllegalStateException(exceptionPrefix + propertyName + " is not visible for the class " + className);
        }
        
        EngineClassDefinition.I classDef = DataProviderBridge.get().getClass(className);        
        String givenClassDBName = null;
        String givenClassTableName = null;
        try
        {
            givenClassDBName = classDef.getDatabase();
            givenClassTableName = givenClassDBName + ":" + classDef.getTable().getTableName();
        }
        catch (DatabaseException e)
        {
            throw new IllegalStateException(exceptionPrefix + "Could not find class information from the database", e);
        }
        
        Set<String> classNamesSet = new TreeSet<String>();
        //Check here if the class for the passed in className is eligible for property optimization
        String classEligibilityIssues = findEligibilityIssuesForPropertyOptimization(classDef, gThread);
        // An ineligible given class is only warned about; its ancestors and descendants are still
        // collected, so the result can omit the class itself.
        if (classEligibilityIssues != null)
        {   
            oLog.warnForced(exceptionPrefix + classEligibilityIssues);
        }
        else
        {
            classNamesSet.add(className);
        }
        //Get all the parent classes that are mapped to the same table as this class and add them to the map
        if(includeAscendents)
        { 
            // The ancestor walk is skipped when includeAscendents is false, so only the given
            // class and its descendants can appear.
            Iterator<EngineClassDefinition.I> parentIterator = classDef.getAncestorIter();

            EngineClassDefinition.I parentDef = null;
            String parentName = null;
            String databaseName = null;
            String parentTableName = null;
            String defPropertyName = null;
    
            while (parentIterator.hasNext())
            {
                parentDef = parentIterator.next();
                if (!isClassEligibleForPropertyOptimization(parentDef, gThread))
                {
                    continue;
                }
                parentName = parentDef.getName();
                
                try
                {
                    databaseName = parentDef.getDatabase();
                    parentTableName = databaseName + ":" + parentDef.getTable().getTableName();
                }
                catch (DatabaseException e)
                {
                    throw new IllegalStateException(exceptionPrefix + "Could not find parent class information from the database", e);
                }
                
                // Ancestors are kept only when they map to the same database and table as the
                // given class and can see the property. Keys join database and table as "db:table"
                // so equal table names in different databases stay apart.
                if (parentTableName.equals(givenClassTableName))
                {
                    defPropertyName = gThread.getDictionary().getDefinedPropertyName(parentName, propertyName);
    
                    if (defPropertyName != null && defPropertyName.trim().length() != 0)
                    {
                        classNamesSet.add(parentDef.getName());
                    }
    
                }
    
            }//while loop
        }
        //Store the class names found with the corresponding table name.
        Map<String, Set<String>> table2ClassMap = new TreeMap<String, Set<String>>();
        
        if (!classNamesSet.isEmpty())
        {
            table2ClassMap.put(givenClassTableName, classNamesSet);
        }    
        //Get all the child classes add it to the map
        Iterator<EngineClassDefinition.I> childIterator = classDef.getDescendantIter();
        EngineClassDefinition.I childDef = null;
        String childName = null;
        String childTableDBName = null;
        String tableName = null;
        
        while (childIterator.hasNext())
        {
            childDef = childIterator.next();
            if (!isClassEligibleForPropertyOptimization(childDef, gThread))
            {
                continue;
            }

            childName = childDef.getName();
            
            try
            {
                childTableDBName = childDef.getDatabase();
                tableName = childTableDBName + ":" + childDef.getTable().getTableName();
            }
            catch (DatabaseException e)
            {
                throw new IllegalStateException(exceptionPrefix + "Could not find child class information from the database", e);
            }
            
            classNamesSet = table2ClassMap.get(tableName);
            if(classNamesSet !=null)
            {
                classNamesSet.add(childName);
            }
            else
            {
                Set<String> childNamesSet = new TreeSet<String>();

                childNamesSet.add(childName);
                table2ClassMap.put(tableName, childNamesSet);
            }

        }//while loop

        if (table2ClassMap.size() > 0)
        {
            return table2ClassMap;
        }
        else
        {
            // An empty map means nothing eligible was found. The message repeats the given class's
            // issue, which is "null" when the class itself was eligible but still contributed no
            // entry.
            throw new IllegalStateException(exceptionPrefix + classEligibilityIssues);
        }
    }
    
    @Override
    public boolean isClassEligibleForPropertyOptimization(ClassDefinition aClassDefn)
	{
    	return isClassEligibleForPropertyOptimization(aClassDefn, (IPRThread) ThreadContainer.get());
	}
    
    private boolean isPegaClass(ClassDefinition classDef)
    {
    	String ruleSetName = classDef.getRuleSetName();
    	// A class belongs to the platform when its ruleset starts with "Pega-" or is exactly
    	// "PegaAESRemote"; a null ruleset name would throw here.
    	return ruleSetName.startsWith("Pega-") || ruleSetName.equals("PegaAESRemote");
    }
     
    protected String findEligibilityIssuesForPropertyOptimization(ClassDefinition classDef, IPRThread thread)
    {
    	TableInformationMapImpl map = (TableInformationMapImpl)DataProviderBridge.get().getTableMap();
		return getEligibilityIssuesFromTableInformation(classDef, thread.getDatabase(), map);
    }

    protected String getEligibilityIssuesFromTableInformation(ClassDefinition classDef, Database database, TableInformationMapImpl map)
    {
    	try
		{
			// Abstract classes are rejected first, before any table lookup.
			if(!classDef.isConcrete()) 
			{
				return String.format(ABSTRACT_ERROR_FORMAT, classDef.getName());
			}

	    	// A class is ineligible when it shares the @baseclass table; the comparison is
	    	// case-sensitive string equality.
	    	String pr_other = database.getClassDef("@baseclass").getTable().getTableName();
	    	
	    	DatabaseTable dbTable = classDef.getTable();
	    	
			if(!dbTable.getTableName().equals(pr_other)) 
			{
				return null;
			}
			else 
			{
				return "The containing class is mapped to " + pr_other + ".";
			}
		} catch(DatabaseException e)
		{
			oLog.error("Encountered exception when checking for property optimization eligibility", e);   
			// Any database error counts as an eligibility issue, so the caller sees the class as
			// ineligible rather than getting an exception.
			return "Could not complete the check for eligibility. Check the system log for full details.";
		}
    }

	private boolean isClassEligibleForPropertyOptimization(ClassDefinition classDef, IPRThread thread)
	{
	    return findEligibilityIssuesForPropertyOptimization(classDef, thread) == null ? true : false;
	}
	
	private final int getProductionlevel()
    {
        return PREngineProvider.getSession().getNodeContainer().getPage("pxProcess").getInteger(".pxAdminSystem.pyProductionLevel");	        
    }
	
	private final boolean isSystemSettingOn()
	{
		boolean isMultiTenant = ((IPRNode)ThreadContainer.get().getRequestor().
                getNode()).isMultiTenantEnvironment();
		
		boolean isAutoDBSchemaChange = false;
		
		// Multi-tenant systems never get automatic schema changes, whatever the setting says.
		if(isMultiTenant)
		{
			return false;
		}
	
		// A missing or unparseable setting parses as false.
		isAutoDBSchemaChange = Boolean.parseBoolean(PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-RULES", "database/AutoDBSchemaChanges"));
	    
	    return isAutoDBSchemaChange;
	}

	/**
     * Checks whether the current thread holds the given privilege for the given class.
	 * @return - true if the privilege is granted else false.    
     */
    public boolean isSchemaDesignerAllowed(String aPrivilegeName, String aProxyClass)
    {
        IPRThread thread = (IPRThread)ThreadContainer.get();
        return thread.getAuthorization().havePrivilege(thread, aPrivilegeName, aProxyClass, null);
    }
    
    public boolean isNologgingModeForClassAllowed(String aClassName)
    {
        IPRThread thread = (IPRThread)ThreadContainer.get();
        return thread.getAuthorization().havePrivilege(thread, "pyAllowNoLogging", aClassName, null);
    }

}
