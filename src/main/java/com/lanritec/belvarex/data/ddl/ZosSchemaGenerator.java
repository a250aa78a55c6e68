/*
 * Adapts the schema generator for z/OS. It keeps a JDBC connection and a set of z/OS properties
 * that are checked for completeness at construction. Each schema-manager factory upper-cases the
 * schema names and applies fallbacks, then delegates to the superclass. It then loads tablespace
 * attributes through the connection, using the "dbname" property, and copies every z/OS property
 * onto the manager as an entity value. The drop-DDL generator reads the live schemas through these
 * factories and writes one drop script and one tablespace-drop script. cleanup closes the stored
 * connection.
 */
package com.lanritec.belvarex.data.ddl;

import com.google.common.base.Strings;
import com.lanritec.belvarex.util.deploy.JDBCUtils;
import com.lanritec.belvarex.util.deploy.ZosProperties;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

public class ZosSchemaGenerator extends SchemaGenerator{
	
	/** The version info. */
    private static final String VERSION = "$Id: ZosSchemaGenerator.java 155019 2015-09-23 13:50:11Z ChrisLane $";
    
    private ZosProperties myZosProps; 
    private Connection myConnection;
    
	/**
	 * Loads the JDBC driver class from the given jar and opens its own connection. It then reads
	 * and validates the z/OS properties from a file. The connection is held until cleanup closes
	 * it.
	 */
	public ZosSchemaGenerator(final SchemaGeneratorFileStore pSchemaGeneratorFileStore, final String pDatabaseURL, final String pLoadDBJarPath, 
    							final String pDatabaseDriverClass, final String pDatabaseUserName, final String pDatabasePassword, final String pZosPropertiesFileName, boolean isMultitenant)
    		throws Exception {
    	
    	super(pSchemaGeneratorFileStore, isMultitenant);
    	JDBCUtils utils = new JDBCUtils();
    	//first load the driver class
    	utils.loadDriverClass(pLoadDBJarPath, pDatabaseDriverClass);
    	Properties connProps = new Properties();
    	// An empty user name or password is left out of the connection properties rather than
    	// passed as an empty value.
    	if(pDatabaseUserName != null && !"".equals(pDatabaseUserName)) {
    		connProps.put("user", pDatabaseUserName);
    	}
    	if(pDatabasePassword != null && !"".equals(pDatabasePassword)) {
    		connProps.put("password", pDatabasePassword);
    	}
    	//then get the connection
    	myConnection = DriverManager.getConnection(pDatabaseURL, connProps);
    	
    	//Once we have the connection, load the zos properties
    	myZosProps = new ZosProperties();
    	myZosProps.readPropertiesFromFile(new File(pZosPropertiesFileName));

    	validateZosProperties(myZosProps);
    }
    
    /**
     * This is used when we already have the connection to the DB.
     * @param conn
     * @param pZosProps
     */
    public ZosSchemaGenerator(final SchemaGeneratorFileStore pSchemaGeneratorFileStore, final Connection conn, String pZosProps, boolean isMultitenant) {
    	// The caller's connection is stored in the same field as a self-opened one, so cleanup
    	// closes it as well. Properties come from a string and are validated before the connection
    	// is stored.
    	super(pSchemaGeneratorFileStore, isMultitenant);
    	//set the zos properties
    	myZosProps = new ZosProperties();
    	myZosProps.readPropertiesFromString(pZosProps);
    	validateZosProperties(myZosProps);
    	//set the connection
    	myConnection = conn;
    }
    

    
    /**
     * Reads the properties from a file, letting IOException propagate, and fails through
     * validation if any required property is missing.
     */
    public ZosSchemaGenerator(final SchemaGeneratorFileStore pSchemaGeneratorFileStore, final Connection conn, File aZosPropsFile, boolean isMultitenant) 
    	throws IOException {
    	super(pSchemaGeneratorFileStore, isMultitenant);
    	//set the zos properties
    	myZosProps = new ZosProperties();
    	myZosProps.readPropertiesFromFile(aZosPropsFile);
    	validateZosProperties(myZosProps);
    	//set the connection
    	myConnection = conn;
    }
   
    /**
     * Logs each missing property and then throws with the names joined by commas. For example,
     * missing a and b gives "a,b".
     */
    private static void validateZosProperties(ZosProperties props) {
    	List<String> missing = props.getMissingProperties();
    	String missingProps = "";
    	if(!missing.isEmpty()) {
    		oLog.log(Level.SEVERE, "Cannot continue with ddl generation due to misssing properties");
    		for(String prop: missing) {
    			oLog.log(Level.INFO, "Missing property: " + prop);
    			// The first name is taken as is, so the joined list has no leading comma.
    			missingProps = "".equals(missingProps) ? prop : missingProps + "," + prop;
    		}
    		throw new IllegalStateException("Cannot continue with missing zos properties: " + missingProps);
    	}
    }

	@Override
	public SchemaManager getMasterSchemaManager(final SchemaManager.DatabasePlatform aDBPlatform, final String aRulesSchema, 
			final String aDataSchema, final String aCustomerDataSchema)
			throws Exception {
        
		// Rules, shared by all three factories: the rules schema is required and upper-cased. An
		// empty data schema falls back to the rules schema, and an empty customer data schema
		// falls back to the data schema. For example, "app", null and "" all become "APP".
		String rulesSchema = aRulesSchema, dataSchema = aDataSchema, customerDataSchema = aCustomerDataSchema;
        // error condition
		if(Strings.isNullOrEmpty(rulesSchema)) {
        	throw new IllegalStateException("Error: rulesSchema must not be null");
        }
        // normalize
        rulesSchema = rulesSchema.toUpperCase();
        dataSchema =  Strings.isNullOrEmpty(aDataSchema) ? rulesSchema : dataSchema.toUpperCase();
        customerDataSchema =  Strings.isNullOrEmpty(customerDataSchema) ? dataSchema : customerDataSchema.toUpperCase();
        
        SchemaManager oManager = super.getMasterSchemaManager(aDBPlatform, rulesSchema, dataSchema, customerDataSchema);
    	
    	// The superclass has already built the manager by this point, so a missing z/OS property
    	// set fails only after that work.
    	if(myZosProps == null) {
    		throw new IllegalStateException("Error: z/OS properties not found");
    	}
    	
    	// Properties keys come from a Hashtable enumeration, so the order of the setEntityValue
    	// calls is not defined. Every key is copied, including "dbname".
    	oManager.setTablespaceAttributes(myZosProps.getProperty("dbname"), myConnection);
    	for(Enumeration e = myZosProps.keys(); e.hasMoreElements();) {
    		String key = (String)e.nextElement();
    		oManager.setEntityValue(key, myZosProps.getProperty(key));
    	}
		return oManager;		
		
	}


	
	@Override
	public SchemaManager getSourceSchemaManager(final SchemaManager.DatabasePlatform aDBPlatform, final String aRulesSchema, 
			final String aDataSchema, final String aCustomerDataSchema, final SchemaType pSchemaType, int aTblNum, int aLobNum)
			throws Exception {
		
		String rulesSchema = aRulesSchema, dataSchema = aDataSchema, customerDataSchema = aCustomerDataSchema;
		// error condition
		if(Strings.isNullOrEmpty(rulesSchema)) {
        	throw new IllegalStateException("Error: rulesSchema must not be null");
		}
        rulesSchema = rulesSchema.toUpperCase();
        dataSchema =  Strings.isNullOrEmpty(dataSchema) ? rulesSchema : dataSchema.toUpperCase();
        customerDataSchema =  Strings.isNullOrEmpty(customerDataSchema) ? dataSchema : customerDataSchema.toUpperCase();

        // A null manager from the superclass is returned straight away, before the z/OS property
        // check is made.
        SchemaManager oManager = super.getSourceSchemaManager(aDBPlatform, rulesSchema, dataSchema, customerDataSchema, pSchemaType, aTblNum, aLobNum);
        if (oManager == null) {
			return null;
		}
        if(myZosProps == null) {
    		throw new IllegalStateException("Error: z/OS properties not found");
		}
        
        // The table and LOB numbers from the caller are stored on the manager as well as passed to
        // the superclass.
        oManager.setCurrTblNum(aTblNum);
        oManager.setCurrLobNum(aLobNum);
    	oManager.setTablespaceAttributes(myZosProps.getProperty("dbname"), myConnection);
    	for(Enumeration e = myZosProps.keys(); e.hasMoreElements();) {
    		String key = (String)e.nextElement();
    		oManager.setEntityValue(key, myZosProps.getProperty(key));
    	}
		return oManager;		
	}

	
	/**
	 * Builds a schemamanager corresponding to your database by querying the system tables
	 * This requires a database connection.
	 * Use this method only if you have your schemagenerator constructed with a connection to the database.
	 */
	@Override
	public SchemaManager getSchemaManagerFromConnection(Connection pConn, String rulesSchema, String dataSchema, final String aCustomerDataSchema, final SchemaType pSchemaType) throws Exception {
		// Passes null as the table list to the overload below, which carries the z/OS handling.
		return this.getSchemaManagerFromConnection(pConn, rulesSchema, dataSchema, aCustomerDataSchema, pSchemaType, null);
	}	
	
	/**
	 * Builds a schemamanager corresponding to your database by querying the system tables
	 * This requires a database connection.
	 * Overloads superclass implementation with a list of table names to process
	 */
	@Override
	public SchemaManager getSchemaManagerFromConnection(Connection pConn, String aRulesSchema, String aDataSchema, final String aCustomerDataSchema, final SchemaType pSchemaType, List<String> pTableList)
			throws Exception {
		
		String rulesSchema = aRulesSchema, dataSchema = aDataSchema, customerDataSchema = aCustomerDataSchema;
		// error condition
		if(Strings.isNullOrEmpty(rulesSchema)) {
        	throw new IllegalStateException("Error: rulesSchema must not be null");
		}
        rulesSchema = rulesSchema.toUpperCase();
        dataSchema =  Strings.isNullOrEmpty(dataSchema) ? rulesSchema : dataSchema.toUpperCase();
        customerDataSchema =  Strings.isNullOrEmpty(customerDataSchema) ? dataSchema : customerDataSchema.toUpperCase();

        // Unlike the source-manager path, the result is used without a null check. Tablespace
        // attributes are read through the generator's stored connection, not through pConn.
        SchemaManager oManager = super.getSchemaManagerFromConnection(pConn, rulesSchema, dataSchema, customerDataSchema, pSchemaType, pTableList);
        if(myZosProps == null) {
    		throw new IllegalStateException("Error: z/OS properties not found");
		}
    	oManager.setTablespaceAttributes(myZosProps.getProperty("dbname"), myConnection);
    	for(Enumeration e = myZosProps.keys(); e.hasMoreElements();) {
    		String key = (String)e.nextElement();
    		oManager.setEntityValue(key, myZosProps.getProperty(key));
    	}
		return oManager;	
		
	}
	
	@Override
	public void generateDropDDL(final SchemaManager.DatabasePlatform aDBPlatform, final String aOutputFilePath,final String aSchema,final String aDataSchema, final String aCustomerDataSchema, final Connection aConnection) throws Exception {

        List<String> oDropsSingleScript;
        List<String> oDropsTSSingleScript;
        
        String schema = aSchema, dataSchema = aDataSchema, customerDataSchema = aCustomerDataSchema;
        // error conditions
        if(Strings.isNullOrEmpty(schema)) {
        	throw new IllegalStateException("Schema name not provided");
        }
        // normalize
        schema = schema.toUpperCase();
        dataSchema =  Strings.isNullOrEmpty(aDataSchema) ? schema : dataSchema.toUpperCase();
        customerDataSchema =  Strings.isNullOrEmpty(customerDataSchema) ? dataSchema : customerDataSchema.toUpperCase();

        // The branch depends only on whether the rules and data schemas differ. When they match,
        // only the rules schema is read, whatever the customer data schema is.
        if(!schema.equals(dataSchema)) {
        	
        	oLog.log(Level.INFO, "Rules Schema: " + schema);
        	oLog.log(Level.INFO, "Data Schema: " + dataSchema);
        	oLog.log(Level.INFO, "CustomerData Schema: " + customerDataSchema);
        	
        	// These calls go through this class's overload, which already applied tablespace
        	// attributes through the stored connection. The lines below reapply them per schema
        	// name through aConnection.
        	SchemaManager rulesSchemaFromDB = this.getSchemaManagerFromConnection(aConnection, schema,dataSchema,customerDataSchema, SchemaType.RULES);
        	SchemaManager dataSchemaFromDB = this.getSchemaManagerFromConnection(aConnection, schema,dataSchema,customerDataSchema, SchemaType.DATA);
        	SchemaManager customerDataSchemaFromDB = this.getSchemaManagerFromConnection(aConnection, schema,dataSchema,customerDataSchema, SchemaType.CUSTOMERDATA);
        	
        	rulesSchemaFromDB.setTablespaceAttributes(myZosProps.getProperty("dbname"), schema, aConnection);
        	dataSchemaFromDB.setTablespaceAttributes(myZosProps.getProperty("dbname"), dataSchema, aConnection);
        	customerDataSchemaFromDB.setTablespaceAttributes(myZosProps.getProperty("dbname"), customerDataSchema, aConnection);
        	
        	oLog.log(Level.INFO, "Writing XML representation of rules schema to log \n" + rulesSchemaFromDB.toString());
        	oLog.log(Level.INFO, "Writing XML representation of data schema to log \n" + dataSchemaFromDB.toString());
        	oLog.log(Level.INFO, "Writing XML representation of customerdata schema to log \n" + customerDataSchemaFromDB.toString());
        	
        	rulesSchemaFromDB.setMode(SchemaManager.OutputMode.DDL_SCRIPT);
        	dataSchemaFromDB.setMode(SchemaManager.OutputMode.DDL_SCRIPT);
        	customerDataSchemaFromDB.setMode(SchemaManager.OutputMode.DDL_SCRIPT);
        	
        	// Drop statements are gathered in rules, data, then customer data order. addAll needs
        	// the list returned by getDropDDL to be modifiable.
        	oDropsSingleScript = rulesSchemaFromDB.getDropDDL(aDBPlatform, schema);
        	oDropsSingleScript.addAll(dataSchemaFromDB.getDropDDL(aDBPlatform, dataSchema));
        	oDropsSingleScript.addAll(customerDataSchemaFromDB.getDropDDL(aDBPlatform, customerDataSchema));
        	
        	oDropsTSSingleScript = rulesSchemaFromDB.getDropTablespaceDDL(aDBPlatform, schema);
        	oDropsTSSingleScript.addAll(dataSchemaFromDB.getDropTablespaceDDL(aDBPlatform, dataSchema));
        	oDropsTSSingleScript.addAll(customerDataSchemaFromDB.getDropTablespaceDDL(aDBPlatform, customerDataSchema));        	
        	
        }else{
        	
        	oLog.log(Level.INFO, "Schema: " + schema);
        	
        	SchemaManager schemaFromDB = this.getSchemaManagerFromConnection(aConnection, schema,dataSchema,customerDataSchema, SchemaType.RULES);
        	
        	schemaFromDB.setTablespaceAttributes(myZosProps.getProperty("dbname"), schema, aConnection);
        	
        	oLog.log(Level.INFO, "Writing XML representation of rules schema to log \n" + schemaFromDB.toString());
        	
        	schemaFromDB.setMode(SchemaManager.OutputMode.DDL_SCRIPT);
        	
        	oDropsSingleScript = schemaFromDB.getDropDDL(aDBPlatform, schema);
        	
        	oDropsTSSingleScript = schemaFromDB.getDropTablespaceDDL(aDBPlatform, schema);
        }
        // Both scripts go under a "drop" folder below the output path. Their names are the
        // platform's string form followed by "_drops" or "_tablespace_drops".
        File ddlFilePath = new File(aOutputFilePath + File.separator + "drop" + File.separator);
        ddlFilePath.mkdirs();
        String ddlFileName = File.separator + aDBPlatform + "_drops";
        String tsFileName = File.separator + aDBPlatform + "_tablespace_drops";
        
        this.printScript(oDropsSingleScript, ddlFilePath, ddlFileName, aDBPlatform);    
        this.printScript(oDropsTSSingleScript, ddlFilePath, tsFileName, aDBPlatform);
	}
	
	@Override
	public void cleanup() throws SQLException {
		super.cleanup();
		// Clearing the field after closing makes a second cleanup call skip the close.
		if(myConnection != null) {
			myConnection.close();
			myConnection = null;
		}
	}
}
