package com.lanritec.belvarex.util.anttasks;

import com.lanritec.belvarex.util.deploy.DBType;
import com.lanritec.belvarex.util.deploy.JDBCUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Every public lookup calls initialize() first, so the JDBC driver is loaded once before any
 * connection is opened.
 */
public abstract class DatabaseConnectionTask extends BootstrapAntTask
{
    // CLASS ATTRIBUTES ===========================================================

    private static final String VERSION = "$Id: DatabaseConnectionTask.java 127306 2015-03-09 18:47:14Z JohnDoe $";

    // INSTANCE VARIABLES =========================================================

    /** The path to the JDBC driver(s) */
    private String                       driverPath;

    /**
     * Connections are opened through DriverManager directly in getConnection(), but through this
     * utility in the lookups.
     */
    protected JDBCUtils                  util = new JDBCUtils();

    boolean initialized = false;

    // INSTANCE METHODS ===========================================================

    /**
     * Set the path to where the JDBC drivers
     * live
     *
     * @param path the path to the jdbc drivers
     */
    public void setDriverPath( String path )
    {
        driverPath = path;
    }


    /**
     * Gets the connection
     * 
     * @return the connection
     * @throws Exception
     */
    public Connection getConnection() throws Exception
    {    	
    	// Throws IllegalStateException when no driver path has been set.
    	initialize();
    	
        Properties connProps = getConnProps();
        
        return DriverManager.getConnection ( getConfigProp("database/databases/BelvaRex/url"), connProps );
    }

    
    /**
     * Gets the table mapping for a given class name
     * 
     * @param className the class name
     * @return the table mapping
     * @throws IOException, Exception
     */
    public String getTableMapping( String className ) throws IOException, Exception
    {
    	initialize();

    	StringBuilder sb = new StringBuilder();
		sb.append("select pytablename from ");   		        	
		sb.append( getConfigProp("database/baseTable/schema") ).append('.');
		sb.append( getConfigProp("database/baseTable/name") );
		// Single quotes in the class name are doubled so the name stays inside the SQL string
		// literal.
		sb.append(" where pxobjclass = 'Data-Admin-DB-Table' and pyClassName = '").append(className.replace("'", "''")).append("'");
        
        return util.executeQuery(getConfigProp("database/databases/BelvaRex/url"), getConnProps(), sb.toString(), true);
    }
    
    protected TableMappingInfo getTableMappingInfo( String className ) throws IOException, Exception
    {
    	initialize();
    	
    	StringBuilder sb = new StringBuilder();
		sb.append("select pytablename, pydatabasename from ");   		        	
		sb.append( getConfigProp("database/baseTable/schema") ).append('.');
		sb.append( getConfigProp("database/baseTable/name") );
		sb.append(" where pxobjclass = 'Data-Admin-DB-Table' and pyClassName = '").append(className.replace("'", "''")).append("'");
        
        // The result is expected to be one line holding "table,database", which the parser below
        // splits.
        String queryResult = util.executeQuery(getConfigProp("database/databases/BelvaRex/url"), getConnProps(), sb.toString(), false);
        String[] resultArray = parseAndValidateTableRecordResult(queryResult, className);
        
        return new TableMappingInfo(resultArray[0], resultArray[1]);
    }
    
    /**
     * 
     * @param aRecordString
     * @param aClassName
     * @return
     * @throws Exception
     */
    private String[] parseAndValidateTableRecordResult(String aRecordString, String aClassName) throws Exception
    {
    	StringBuffer sb = new StringBuffer();
    	
    	// split() never returns an empty array for an empty string, so an empty result gives one
    	// empty record. The no-record message is therefore never produced, and the error comes
    	// from the field-count check instead.
    	String[] recordArray = aRecordString.split("\n");
    	
    	if (recordArray.length > 1)
    	{
    		// throw, if we have more than one record.
    		sb.append( "Encountered multiple records for Data-Admin-DB-Table for class " +aClassName);
    	}
    	else if (recordArray.length == 0)
    	{
    		// we expect the lookup to contain a record for the class name
    		// the record should have a table name and database name
    		// if none found, throw
    		sb.append( "No Data-Admin-DB-Table record found for class " + aClassName);
    	}
	    // Errors are collected into one message and thrown only after both the record-count and
	    // field-count checks have run.
	    String [] recordResultArray = recordArray[0].split(",");

	    if (recordResultArray.length != 2)
	    {
	    	// throw, if we have only one parameter or more than two
			sb.append("Unexpected results found in table record result: ");
			if (recordResultArray.length > 2)
			{
				sb.append( "Only the first two entries in the array are expected: " +aRecordString);
			}
			else
			{
				sb.append( "Missing table mapping information from record for class " + aClassName + ". Should be [Table Name, Database Name], but is " +aRecordString);
			}
	    }
	    
	    String errorMessage = sb.toString();
	    if(!errorMessage.isEmpty())
	    {
	    	throw new Exception(errorMessage);
	    }
	    
	    return recordResultArray;
    }

    /**
     * Gets the fully qualified class name for a given class name
     * 
     * @param className the class name
     * @return the fully qualified class name
     * @throws IOException, Exception
     */
    public String getFullyQualifiedClassName( String className ) throws IOException, Exception
    {
    	initialize();
    	
		StringBuilder sb = new StringBuilder();
		sb.append("select pydatabasename from ");   		        	
		sb.append( getConfigProp("database/baseTable/schema") ).append('.');
		sb.append( getConfigProp("database/baseTable/name") );
		sb.append(" where pxobjclass = 'Data-Admin-DB-Table' and pyClassName = '").append(className.replace("'", "''")).append("'");
        
        // The database name returned here selects the config key that holds that database's
        // default schema.
        String dbName = util.executeQuery(getConfigProp("database/databases/BelvaRex/url"), getConnProps(), sb.toString(), true);
        
    	String schemaName = getConfigProp("database/databases/"+dbName+"/defaultSchema");
        
        // Runs the table mapping query a second time to build the "schema.table" result.
        return schemaName + "." + getTableMapping(className);
    }

    
    public Properties getConnProps() throws Exception{
    	initialize();
    	
    	Properties connProps = util.parsePropertiesFile(getConfigProp("database/databases/BelvaRex/propertiesFile"));
        
        String user = getConfigProp("database/databases/BelvaRex/userName");
        String password = getConfigProp("database/databases/BelvaRex/password");
        // A user or password is added only when non-empty, so values from the properties file stay
        // unless config overrides them.
        if(user!=null && !user.equals("")){
        	connProps.put("user", user );
        }
        if(password!=null && !password.equals("")){
        	connProps.put("password", password );
        }
        
        return connProps;
    }
    
    /**
     * Close failures are printed, not thrown, so callers can release connections without handling
     * exceptions.
     */
    public void returnConnection(Connection c){
    	if(c!=null){
    		try {
				c.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
    	}
    }
    

    /**
     * Initialize the task. Load the appropriate database
     * drivers etc.
     */
    public void initialize() throws Exception
    {
    	// Marked initialized only after the driver loads successfully, so a failed load is retried
    	// on the next call.
    	if (initialized ) return;
    	
    	// cant proceed if we dont know where to find the driver(s)
        if ( driverPath == null )
            throw new IllegalStateException ( "driverPath was not set" );

        util.loadDriverClass(driverPath, getConfigProp("database/drivers"));
        initialized = true;
    }
    
    public class TableMappingInfo {
    	private String mTableName;
    	private String mDatabaseName;
    	
    	public TableMappingInfo(String aTableName, String aDatabaseName) {
    		mTableName = aTableName;
    		mDatabaseName = aDatabaseName;
    	}

    	/**
    	 * Comparison ignores case in both names, matching hashCode, which lower-cases the joined
    	 * names.
    	 */
    	@Override
    	public boolean equals(Object aTableInfo) {
    		
    		if(aTableInfo instanceof TableMappingInfo) {
    			TableMappingInfo compareTo = (TableMappingInfo) aTableInfo;
    			return compareTo.getDatabaseName().equalsIgnoreCase(mDatabaseName) && compareTo.getTableName().equalsIgnoreCase(mTableName);
    		} else {
    			return false;
    		}
    	}

    	public String getTableName() {
    		return mTableName;
    	}

    	
    	public String getDatabaseName() {
    		return mDatabaseName;
    	}
    	
    	/**
    	 * Sets the case of the table name to be correct for the given database. Should be called after constructing table mapping from PR.
    	 * @param aDatabaseType
    	 */
    	public void formatTableNameCase(DBType aDatabaseType) {
    		// Only the table name is normalized; the database name keeps its casing.
    		mTableName = aDatabaseType.normalizeIdentifierCasing(mTableName);
    	}
    	@Override
    	public int hashCode() {
    		// Joins the names without a separator, so different splits of the same characters hash
    		// alike, which is allowed since equals still tells them apart.
    		return (mDatabaseName+mTableName).toLowerCase().hashCode();
    	}
    }
}
