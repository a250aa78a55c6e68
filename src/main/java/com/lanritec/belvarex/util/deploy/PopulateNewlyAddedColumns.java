package com.lanritec.belvarex.util.deploy;

import com.lanritec.belvarex.data.ddl.InvalidSchemaXMLException;
import com.lanritec.belvarex.data.ddl.SchemaManager;
import com.lanritec.belvarex.data.ddl.SchemaManagerTransformerException;

import java.io.IOException;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.xml.parsers.ParserConfigurationException;

/***
 * 
 * <p>
 * This class gets the SQL statements necessary to update the columns added to
 * the tables of the database and executes them. The SQL statements are taken
 * from schema manager. Each statement is committed after it has been executed.
 * </p>
 * <p>
 * Whether the system is multitenant is found through database metadata
 * lookups of the pr4_base table.
 * </p>
 */
public class PopulateNewlyAddedColumns
{

	private static final String VERSION = "$Id: PopulateNewlyAddedColumns.java 90666 2014-05-23 19:23:56Z JohnDoe $";
	
	public enum IdentifierCase
	{
		MIXED, UPPER, LOWER
	}
	
	private static Logger fLogger = Logger.getLogger("install");
    private static FileHandler fh;

	/****
	 * Entry point; reads the command line flags, connects to the database
	 * and executes the data fix statements, then exits with the result code.
	 * 
	 * @param aArgs
	 * 		Command line arguments
	 */
	public static void main ( String[] aArgs ) throws SQLException
	{
        
        // This block configures the logger with handler and formatter
        Date date= new Date();
        Format formatter = new SimpleDateFormat("yyyy-MMM-dd-HH-mm-ss");
        int nExitCode = -1;
        String dateFormated = formatter.format(date);
        
        try 
        {
			fh = new FileHandler("logs/PRPC_PopulateNewlyAddedCols-" + dateFormated + ".log");
			fh.setFormatter(new SimpleFormatter());  
	        fh.setLevel(Level.INFO);
	        fLogger.addHandler(fh);
		} 
        catch (IOException e) 
		{
			fLogger = null;
			System.err.println("Warning : File logging failed to initialze" + e.getMessage());
		}
        
		// Each flag letter followed by '+' takes a value in the next argument. A flag given
		// without a value is stored as an empty string, so tests of presence (as for -o) must
		// check for null, not for content.
		Map<String, String> mArgs = processCmdArgs( "j+e+l+u+p+r+d+D+c+o", aArgs );
        
		String jdbcDriverPath = mArgs.get( "-j" );
        String jdbcURL = mArgs.get( "-l" );
        String jdbcDriverClass = mArgs.get( "-e" );
        String jdbcUsername = mArgs.get( "-u" );
        String jdbcPassword = mArgs.get( "-p" );
        String jdbcProps = mArgs.get( "-c" );
        String rulesSchema = mArgs.get( "-r" );
        String dataSchema = mArgs.get( "-d" );
        String dbType = mArgs.get("-D");
        boolean populateDataSchemaOnly = mArgs.get("-o") != null;
        
        Connection conn = null;
        try
        {
        	conn = getDBConnection (jdbcDriverPath, jdbcDriverClass, jdbcURL, jdbcProps, jdbcUsername,
        							 jdbcPassword);
        	
        	// Auto-commit is turned off so that executeUpdateSQLStatements controls commits
        	// itself, one commit per statement. Statements already committed stay applied if a
        	// later one fails.
        	conn.setAutoCommit(false);
        	
        	// The tenant check looks in the rules schema, even when only the data schema is
        	// populated.
        	boolean isMT = isMultiTenantEnvironment(conn, rulesSchema);
        	
        	if(populateDataSchemaOnly)
        	{
        		writeMessage("Execution of Data fix statements to populate newly added columns is done only in Data Schema" + dataSchema, System.out, null);
        	}
        	
        	List<String> statements = getSQLStatementsToExecute(rulesSchema, dataSchema, populateDataSchemaOnly, dbType, isMT);
        	
        	// The exit code stays -1 unless every statement ran. The catch below sets it to 1. The
        	// finally block always calls System.exit, so main never returns normally, even after
        	// the early return.
        	nExitCode = executeUpdateSQLStatements(statements, conn);
        }
        catch (Exception ex)
        {
        	writeMessage("Exception during population of newly Added columns", System.err, ex);
        	nExitCode = 1;
        	return;
        }       
        finally
        {
        	if(conn != null)
        	{
        		conn.close();
        	}
          
        	// Both -1 and 1 print this advice. Only a fully successful run exits with 0.
        	if(nExitCode != 0)
        	{
        		writeMessage("Exeption encountered during populating newly added columns. Please correct it before running the upgrade/update again", System.out, null);
        	}
        	
        	System.exit(nExitCode);
    	}
        
	}

	/***
	 * Executes Update SQL staements against the connection, committing
	 * after each statement
	 * 
	 * @param SQLStatements
	 *            List of SQL Update statements
	 * @param conn
	 *            Connection to use
	 * @return
	 *            0 if all statements were executed, -1 otherwise
	 */
	public static int executeUpdateSQLStatements ( List<String> SQLStatements, Connection conn )
		throws SQLException
	{
		Statement stmt = null;
		int exitCode = -1;
		
		if(SQLStatements != null && conn != null)
		{
			try
			{
				String SQLToExecute = null;
				
				// A new Statement is created on each pass, but only the last one is closed in the
				// finally block.
				for ( Iterator<String> sqliter = SQLStatements.iterator(); sqliter.hasNext(); )
				{
					stmt = conn.createStatement();
					
					SQLToExecute = sqliter.next();
					
					writeMessage("Executing SQL " + SQLToExecute, System.out, null);
					
					// execute is used rather than executeUpdate, so a statement that returns rows
					// does not throw. In that case getUpdateCount returns -1.
					stmt.execute( SQLToExecute );
	                
					int updateCount = stmt.getUpdateCount();
					
					// Committing after each statement means a failure leaves earlier updates in
					// place. A rerun starts again from the first statement of the list.
					conn.commit();
					
					writeMessage("Executed SQL " + SQLToExecute + " resulting updates in " + updateCount + " rows", System.out, null);
				}
				
				writeMessage("Population of newly Added columns is complete", System.out, null);
				exitCode = 0;
			}
			catch (SQLException ex)
			{
				writeMessage("Exception during execution of Data fix SQL Statements", System.err, ex);
			}
			finally
			{
				if(stmt != null)
				{
					stmt.close();
				}
			}
			
			return exitCode;
		}
		else
		{
			// A null list or connection is a caller error. An empty list is allowed and returns 0
			// with nothing executed.
			throw new IllegalArgumentException( "SQLstatements and Connection shouldn't be null" );
		}
	}

	/***
	 * Gets the Update SQL statements from the Schema Manager
	 * @param rulesSchema
	 * 		Rules Schema Qualifier 
	 * @param dataSchema
	 * 		Data Schema Qualifier
	 * @param populateDataSchemaOnly
	 * 		flag indicating if execution of Data fixes is done only for Data Schema
	 * @param dbType
	 * 		The type of database to generate SQL scripts for
	 * @param isMT
	 * 		true if MT schema
	 * @return
	 * 		A List of SQL Update String that can be executed on the database to bring it up to date
	 * @throws ParserConfigurationException
	 * @throws IOException
	 * @throws InvalidSchemaXMLException
	 * @throws SchemaManagerTransformerException
	 */
	private static List<String> getSQLStatementsToExecute(String rulesSchema, String dataSchema, 
														  boolean populateDataSchemaOnly, 
														  String dbType, boolean isMT)
		throws ParserConfigurationException, IOException, InvalidSchemaXMLException,
			SchemaManagerTransformerException
	{
		SchemaManager scm = null;
		SchemaManager.DatabasePlatform platform;
		
		// A null dbType (no -D flag) throws NullPointerException here, before the name check.
		// Matching ignores case; "oracledate" is the only name accepted for Oracle.
		if ( dbType.equalsIgnoreCase( "mssql" ) )
		{
			platform = SchemaManager.DatabasePlatform.MSSQL;
		}
		else if ( dbType.equalsIgnoreCase( "oracledate" ) )
		{
			platform
					= SchemaManager.DatabasePlatform.ORACLE;
		}
		else if ( dbType.equalsIgnoreCase( "udb" ) )
		{
			platform = SchemaManager.DatabasePlatform.LUW;
		}
		else if (dbType.equalsIgnoreCase("zos") || dbType.equalsIgnoreCase("db2zos"))
		{
			platform = SchemaManager.DatabasePlatform.ZOS;
		}
		else if (dbType.equalsIgnoreCase("postgres"))
		{
			platform = SchemaManager.DatabasePlatform.POSTGRES;
		}
		else
		{
			writeMessage("Unrecognized databse type \""+ dbType +"\" specified in properties", System.err, null);
			throw new IllegalArgumentException("Unrecognized databse type \""+ dbType +"\" specified in properties");
		}

		try
		{
			// The schema definition is loaded from the classpath root, so it must be packaged with
			// this class.
			scm = new SchemaManager(
					PopulateNewlyAddedColumns.class.getResourceAsStream(
							"/schema/belvarex-master.xml" ), platform );
		}
		catch ( ParserConfigurationException e )
		{
			writeMessage("Exception during initialization of Schema Manager", System.err, e);
			throw e;			
		} 
		catch (IOException e) 
		{
			writeMessage("Exception during initialization of Schema Manager", System.err, e);
			throw e;
		}
		catch (InvalidSchemaXMLException e)
		{
			writeMessage("Exception during initialization of Schema Manager", System.err, e);
			throw e;
		}

		scm.setRulesSchemaQualifier(rulesSchema);
		scm.setDataSchemaQualifier(dataSchema);
		scm.setMultiTenantInstall(isMT);
		
		List<String> statements = null;
		try
		{
			// With -o, DML is generated for the data schema qualifier. Otherwise it is generated
			// for the rules schema.
			if(populateDataSchemaOnly)
			{
				statements = scm.getUpdateDMLForData(platform, dataSchema);				
			}
			else
			{
				statements = scm.getUpdateDML( platform, rulesSchema );
			}
		} 
		catch (IOException e) 
		{
			writeMessage("Exception getting Data fix sql statements from schema manager", System.err, e);
			throw e;
		}
		catch ( InvalidSchemaXMLException e )
		{
			writeMessage("Exception getting Data fix sql statements from schema manager", System.err, e);
			throw e;
		} 
		catch (SchemaManagerTransformerException e)
		{
			writeMessage("Exception getting Data fix sql statements from schema manager", System.err, e);
			throw e;
		}
		
		return statements;
	}
	
	/***
	 * Find this is a multitenant system or not
	 * 
	 * @param conn
	 * 		Connection to the database to query metadata
	 * @param schemaName
	 * 		The schema to search pr4_base table in
	 * @return
	 * 		true if it is a multitenant schema, false otherwise
	 */
	private static boolean isMultiTenantEnvironment(Connection conn, String schemaName) 
		throws SQLException
	{
		boolean hasTenantIdColumn = false;
		ResultSet resultSetColumn = null;
		
		try
		{
			DatabaseMetaData dbMetaData = conn.getMetaData();
			
			String baseTableName = "pr4_base";
			String tenantIdColumn = "pzTenantId";
			
			IdentifierCase dbCaseScheme = getCaseSchemeForDB(dbMetaData);
			
			// Metadata lookups match names exactly, so the names are converted to the case the
			// database stores. For example, on an upper-case database "pzTenantId" becomes
			// "PZTENANTID".
			if(dbCaseScheme == IdentifierCase.LOWER)
			{
				schemaName      = schemaName.toLowerCase();
				baseTableName   = baseTableName.toLowerCase();
				tenantIdColumn  = tenantIdColumn.toLowerCase();
				
			}
			else if(dbCaseScheme == IdentifierCase.UPPER)
			{
				schemaName      = schemaName.toUpperCase();
				baseTableName   = baseTableName.toUpperCase();
				tenantIdColumn  = tenantIdColumn.toUpperCase();
			}
			// Else if MIXED use the name supplied as is in the search
			
			resultSetColumn = dbMetaData.getColumns(null, schemaName, baseTableName, tenantIdColumn);

			// Only the first row is checked. Column 4 of getColumns is COLUMN_NAME. Being in
			// pr4_base is enough to mark the system as multitenant.
			if(resultSetColumn.next())
			{
				String columnName = resultSetColumn.getString(4);
				if(columnName.equalsIgnoreCase(tenantIdColumn))
				{
					hasTenantIdColumn = true;
				}
			}
		}
		catch (SQLException ex)
		{
			writeMessage("Exception while quering database metadata to find if the system is multitenant", System.err, ex);
			throw ex;
		}
		finally
		{
			if(resultSetColumn != null)
			{
				resultSetColumn.close();
			}
		}
		
		return hasTenantIdColumn;
	}
	
	/***
	 * Returns the configuration of how the database records the cases for
	 * various identifiers
	 * @param aDBMetaData
	 * 		Metadata for the database in question
	 * @return
	 * 		Returns one of the following
	 * 		{@link IdentifierCase#MIXED}, {@link IdentifierCase#UPPER} or
	 * 		{@link IdentifierCase#LOWER}
	 * @throws SQLException
	 */
	private static IdentifierCase getCaseSchemeForDB(DatabaseMetaData aDBMetaData) 
		throws SQLException
	{
		// Upper case is checked first, so a driver that reports both cases is treated as UPPER.
		if(aDBMetaData.storesUpperCaseIdentifiers())
		{
			return IdentifierCase.UPPER;
		}
		else if(aDBMetaData.storesLowerCaseIdentifiers())
		{
			return IdentifierCase.LOWER;
		}
		else
		{
			return IdentifierCase.MIXED;
		}
	}
	
	/***
	 * Method to write messages to the logger, or to the given stream
	 * when no logger is available
	 * @param msg
	 * 		The message to print
	 * @param ps
	 * 		Where to send the output to
	 * @param th
	 * 		The throwable that has the exception stack trace
	 */
	private static void writeMessage(String msg, PrintStream ps, Throwable th)
	{
		if(fLogger != null)
		{
			// When a logger exists, anything sent to System.out is logged at INFO, even if a
			// throwable is passed. Error output is logged at SEVERE with a throwable and at
			// WARNING without one. Without a logger, the throwable is dropped and only the message
			// is printed.
			if(ps == System.out)
			{
				fLogger.info(msg);
			}
			else if(th != null)
			{
				fLogger.log(Level.SEVERE, msg, th);
			}
			else
			{
				fLogger.warning(msg);
			}
		}
		else
		{
			ps.println(msg);
		}
	}

	private static Map<String, String> processCmdArgs(String aCmdSpec, String[] aArgs)
	{
		int iFlag = 0;
		Map<String, String> m = new HashMap<String, String>();

		for (int i = 0; i < aArgs.length; i++)
		{
			String arg = aArgs[i];
			if (isFlag(arg))
			{
				String flag = arg.substring(1);
				// The flag is found with a substring search of the spec, so any flag text that
				// appears in the spec is accepted. Flags are case sensitive: -d and -D are
				// different.
				iFlag = aCmdSpec.indexOf(flag);
				if (iFlag == -1)
				{
					writeMessage("Unrecognized parameter '" + arg + "'", System.out, null);
					System.exit(1);
				}
				if (hasArg(aCmdSpec, flag))
				{
					// When a flag that takes a value is the last argument, aArgs[i] is past the
					// end and throws ArrayIndexOutOfBoundsException.
					i++;
					m.put(arg, aArgs[i]);
				}
				else
					m.put(arg, "");
			}
		}
		return m;
	}

	private static boolean isFlag(String aArg)
	{
		if ((aArg != null) && (aArg.length() > 1) && (aArg.indexOf("-") == 0))
			return true;
		return false;
	}

	private static boolean hasArg(String aSpec, String aFlag)
	{
		int iFlag = aSpec.indexOf(aFlag);
		// The spec "j+e+l+u+p+r+d+D+c+o" ends in "o", so -o takes no value; every other flag does.
		if (aSpec.length() == iFlag+1) // flag at the end of the spec takes no argument
			return false;
		if (aSpec.charAt(iFlag+aFlag.length()) == '+')
			return true;
		return false;
	}
	
	/****
	 * Gets JDBC Connection from the driver path, class, URL, connection
	 * properties username and and password.
	 * @param driverPath
	 * 		The driver path
	 * @param driverClass
	 * 		The driver class name
	 * @param url
	 * 		The URL to connect to
	 * @param connectionProps
	 * 		The connection properties
	 * @param username
	 * 		The user name
	 * @param password
	 * 		The password
	 * @return
	 * 		JDBC Connection from the arguments
	 * @throws Exception
	 */
	private static Connection getDBConnection(String driverPath, String driverClass, String url,
												String connectionProps,String username, 
												String password)
	 throws Exception
	{
		// Trim the userName and password
		if (username != null)
			username = username.trim();
		if (password != null)
			password = password.trim();

		// Check that connectionProperties *or* name and password have been
		// specified
		if ((connectionProps != null && !"".equals(connectionProps)) || (username != null && !"".equals(username)
				&& password != null && !"".equals(password)))
		{
			try
			{
				JDBCUtils utils = new JDBCUtils();
				
				// - first load the driver class
				utils.loadDriverClass(driverPath, driverClass);

				// - prepare the connection properties
				Properties p = utils.parsePropertiesString(connectionProps);
				// Explicit credentials go in after the parsed properties, so they override any
				// user or password given in -c.
				if (username != null && !"".equals(username))
					p.put("user", username);
				if (password != null && !"".equals(password))
					p.put("password", password);
				
				// - and now grab a connection
				return DriverManager.getConnection(url, p);
			}
			catch (Exception ex)
			{
				writeMessage("Exception while getting connection to the database", System.out, null);
				throw ex;
			}
		}
		else
		{
			writeMessage("Either username and password or connection properties must be specified", System.out, null);
			throw new IllegalArgumentException(
					"Either username and password or connection properties must be specified");
		}
	}	
}
