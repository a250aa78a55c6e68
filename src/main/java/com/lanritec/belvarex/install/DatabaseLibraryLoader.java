/*
 * Loads a user-defined-function library into a database described by a profile in a bootstrap
 * properties file. runMainProgramWithoutExiting opens a per-run log file, has parseArgs turn the
 * command line and properties into an Arguments record, and then dispatches on the database type
 * to one installer. The DB2, PostgreSQL and EnterpriseDB installers check each target schema for
 * an existing jar and then call the sqlj install or replace routine. The Oracle installer stages
 * every class in a temporary blob table, and the SQL Server installer reads assembly descriptions
 * from a text file. parseArgs must run first, because it sets the static bSplitSchema flag that
 * every installer reads; many failures end the JVM through System.exit rather than returning.
 */
package com.lanritec.belvarex.install;

import com.lanritec.belvarex.util.deploy.JDBCUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.zip.ZipEntry;

/**
 * Load a Java UDF library into the database. The location of the 
 * jar file is specified on the command line. Connection information
 * is read from a bootstrap configuration file (based on the PRPC
 * bootstrap file format) specified on the command line.
 */
@Deprecated
public class DatabaseLibraryLoader {
	

	/**
	 * Class static string indicating the version of the file
	 */
	private static final String VERSION = "$Id: DatabaseLibraryLoader.java 185275 2016-04-02 15:20:17Z JohnDoe $";
	
	/**
	 * String identifying a command-line argument that identifies the bootstrap file to read.
	 */
	private static final String CONFIG_PREFIX = "--config=";
	/**
	 * String identifying the name of the datasource inside the boostrap config file to load When you have multiple databases in the same boostrap 
	 * config file, you specify the profile to load most program options from the boostrap config file.
	 * This means the your database connection info MUST be in the same prpc bootstrap config. 
	 */
	private static final String PROFILE_PREFIX = "--profile=";
	
	
	/**
	 * Only the value "true" (in any case, after trimming) turns data-only mode on; any other value
	 * turns it off. In data-only mode the installers target only the data schema, even when the
	 * rules schema differs.
	 */
	private static final String DATAONLY_PREFIX = "--dataOnly=";
	
	/**
	 * Scratch table used only by the Oracle path. It is dropped and recreated on every run and
	 * dropped again when the install finishes or fails.
	 */
	private static final String sTableName = "pz_blobtable";
	
	/**
	 * Internal database codes chosen in runMainProgramWithoutExiting from the type suffix of the
	 * profile name; the local variable starts at 0, which matches none of them.
	 */
	private static final int DB_ORACLE = 1;
	private static final int DB_DB2 = 2;
	private static final int DB_MSSQL = 3;
	private static final int DB_POSTGRES = 4;
	private static final int DB_ENTERPRISEDB = 5;

	
  	/**
  	 * DB2 jar routines. The jar id bound to these calls is "SCHEMA.JARNAME", built by
  	 * loadJarIntoDB2 and replaceJarOnDB2.
  	 */
  	private static final String sInstallJar = "call sqlj.db2_install_jar(?, ?, ?)";
  	private static final String sReplaceJar = "call sqlj.db2_replace_jar(?, ?)";  	
  	/**
  	 * isJarLoaded binds the schema and the bare jar name to these two placeholders separately, and
  	 * any count above zero means replace.
  	 */
  	private static final String sCheckForJar = "select count(*) from sysibm.sysjarobjects where jarschema = ? and jar_id = ?";

  	/**
  	 * PostgreSQL and EnterpriseDB sqlj functions. The installed jar name passed to them is the
  	 * schema and jar name joined with no separator, e.g. schema "data" and jar "MYUDF" give
  	 * "dataMYUDF".
  	 */
  	private static final String sPGInstallJar = "select sqlj.install_jar(?, ?, ?)";
  	private static final String sPGReplaceJar = "select sqlj.replace_jar(?, ?, ?)"; 	
	private static final String sPGSetClassPath = "select sqlj.set_classpath(?, ?)";
	private static final String sPGGetClassPath = "select sqlj.get_classpath(?)";
	/**
	 * Returns every installed jar name with no filter; the isJarLoaded variants do the matching in
	 * Java.
	 */
	private static final String sPGCheckForJar = "select jarname from sqlj.jar_repository";
	/**
	 * Bound as the third argument of the PostgreSQL install and replace calls.
	 */
	private static final boolean sPGDescriptorVar = false;

  	
	/**
	 * When the log file cannot be opened this is set to null, and writeMessage then prints
	 * straight to the stream it is given instead of logging.
	 */
	private static Logger oLogger = Logger.getLogger(DatabaseLibraryLoader.class.getSimpleName());
	/**
	 * Holds the handler for the timestamped log file; it is attached to oLogger once, at the start
	 * of a run.
	 */
	private static FileHandler gLogFile;
	/**
	 * True when the data and rules schemas differ, ignoring case. parseArgs sets it and the
	 * installers read it, so it is valid only after parseArgs has run.
	 */
	private static boolean bSplitSchema;
	
	/**
	 * Structure containing information extracted from the command line arguments
	 */
	static final class Arguments {
		/**
		 * Taken from "<profile>.url" in the bootstrap file.
		 */
		String mURL;
		/**
		 * Holds the parsed "<profile>.connectionProperties" plus "user" and "password" when the
		 * profile supplies them; passed as-is to DriverManager.getConnection.
		 */
		Properties mJDBCProperties;
		String mDataSchema;
		String mRulesSchema;
		/**
		 * The part of the profile name after its first '.', e.g. profile "prod.oracledate" gives
		 * "oracledate"; matched case-insensitively to pick an installer.
		 */
		String mDBType;
		/**
		 * Path exactly as given on the command line. It is a jar for most database types and a
		 * text file of assembly descriptions for SQL Server.
		 */
		String mJarFilePath;
		/**
		 * File name upper-cased with its last extension removed, e.g. "lib/MyUdf.v2.jar" gives
		 * "MYUDF.V2" and "MyUdf" gives "MYUDF".
		 */
		public String mJarName;
		/**
		 * JDBC driver class read from "<type>.jdbc.class"; runMainProgramWithoutExiting loads it
		 * by name before connecting.
		 */
		public String mJarClassName;
                /**
                 * Left false unless a --dataOnly argument with the value "true" is seen.
                 */
                boolean bLoadDataOnly;
	}
	
	/**
	 * Return codes from program
	 */
	private interface ExitCode {
		/**
		 * Program succeeded.
		 */
		int SUCCESS = 0;
		
		/**
		 * There was an error attempting to load the jar.
		 */
		int CANNOT_LOAD = 1;
	}
	
	/**
	 * Always exits with {@link System#exit(int)}, with the {@link ExitCode} representing the program result.
	 */
	public static void main(String[] aArgs) {

		
		// The returned status covers only the outcomes that return. Many failure paths inside
		// parseArgs and the installers call System.exit themselves, with codes such as 1, 2, 4 or
		// -1.
		System.exit(runMainProgramWithoutExiting(aArgs));
	}

	/**
	 * Runs the loader and returns its result instead of exiting the JVM.
	 * @return An error code if one should occur; see {@link ExitCode}.
	 */
	static int runMainProgramWithoutExiting(String[] aArgs) {
            
		// Written before the file handler is attached, so this line does not reach the run's log
		// file.
		writeMessage("Loading user-defined functions into the database.", System.out, null);
		
		int currentDB = 0;
		Date date = new Date();
		// The timestamp makes the log file name unique per second. The relative "logs" directory
		// has to exist; otherwise FileHandler throws IOException and the run falls back to console
		// output.
		Format formatter = new SimpleDateFormat("yyyy-MMM-dd-HH-mm-ss");
		String dateFormated = formatter.format(date);
		try {
			gLogFile = new FileHandler("logs/PRPC_DatabaseLibraryLoader-" + dateFormated + ".log");
			gLogFile.setFormatter(new SimpleFormatter());
			gLogFile.setLevel(Level.INFO);
			oLogger.addHandler(gLogFile);
		} catch (IOException e) {
			// Nulling the logger switches every later writeMessage call to plain printing on
			// System.out or System.err.
			oLogger = null;
			writeMessage("File logging failed to initialize: " + e.getMessage(), System.err, e);

		}
		
		// parseArgs ends the process itself on bad or missing input, so a returned value has
		// already passed its validation.
		Arguments args = parseArgs(aArgs);
		
		if (args == null) {
			throw new IllegalStateException("Problem parsing the command-line arguments");
		}
		//This section is responsible for detecting what type of Database is being used.
		if (args.mDBType.equalsIgnoreCase("db2zos") || args.mDBType.equalsIgnoreCase("udb")) {
			currentDB = DB_DB2;
			writeMessage("Using a DB2 database.", System.out, null);
		} else if (args.mDBType.equalsIgnoreCase("oracledate") || args.mDBType.equalsIgnoreCase("oracle")) {
			currentDB = DB_ORACLE;
			writeMessage("Using an Oracle database.", System.out, null);
		} else if (args.mDBType.equalsIgnoreCase("mssql")) {
			currentDB = DB_MSSQL;
			writeMessage("Using a MSSQL database.", System.out, null);
		} else if (args.mDBType.equalsIgnoreCase("postgres")) {
			currentDB = DB_POSTGRES;
			writeMessage("Using a Postgres database.", System.out, null);
        } else if (args.mDBType.equalsIgnoreCase("edb")) {
            currentDB = DB_ENTERPRISEDB;
            writeMessage("Using a EnterpriseDB database.", System.out, null);
		} else {
			writeMessage("Exiting because of unknown database type \"" + args.mDBType + "\" was specified.", System.err, null);
			writeMessage("Expected one of \"db2zos\", \"udb\", \"oracledate\", \"oracle\", \"postgres\", \"edb\", or \"mssql\"", System.err, null);
			return 3;
		}

		try {
			// Loading the driver class by name lets DriverManager find it later. If the class is
			// missing the run returns 2 before any connection is opened.
			Class.forName(args.mJarClassName);
		} catch (ClassNotFoundException ex) {
			writeMessage("Cannot find database driver driver " + args.mJarClassName, System.err, null);
			return 2;
		}

		// Only the SQL Server installer reports a status, and a non-zero one is returned as the
		// exit code. The other installers return normally after they finish and call System.exit
		// on the database errors they catch.
		switch (currentDB) {
			case DB_ORACLE : 
				installJarOnOracle(args);
				break;
			case DB_DB2 :
				installJarOnDB2(args);
				break;
			case DB_MSSQL :
				int result = installJarOnMSSQL(args);             
                                if (result != 0) return result;
					break;
			case DB_POSTGRES :
				installJarOnPostgres(args);
				break;
            case DB_ENTERPRISEDB :
                installJarOnEnterpriseDB(args);
                break;
			default :
				writeMessage("Unknown database type: " + args.mDBType, System.err, null);
				return 3;
		}
		
		writeMessage("Finished loading user-defined functions into the database.", System.out, null);
		
		return ExitCode.SUCCESS;		
	}
        
        /**
         * Installs the jar into the data schema and, when the schemas are split and data-only mode
         * is off, into the rules schema as well. Each schema is replaced if a jar with the same
         * installed name exists and installed otherwise. Schema names are lowercased first, so the
         * installed names built from them are lowercase.
         */
        private static void installJarOnPostgres(Arguments aArgs)
  {
    File jarFile = new File(aArgs.mJarFilePath);
    // This overwrites the schema names in the shared Arguments object, so later code sees the
    // lowercased values.
    aArgs.mDataSchema = aArgs.mDataSchema.toLowerCase();
    aArgs.mRulesSchema = aArgs.mRulesSchema.toLowerCase();

    // The set keeps a schema from being loaded twice. HashSet iteration order is unspecified, so
    // the order in which the data and rules schemas are processed is not fixed.
    HashSet<String> schemas = new HashSet();
    schemas.add(aArgs.mDataSchema);

    if ((bSplitSchema) && (!aArgs.bLoadDataOnly)) {
      schemas.add(aArgs.mRulesSchema);
    }

    try
    {
      Connection connection = DriverManager.getConnection(aArgs.mURL, aArgs.mJDBCProperties);
      // Auto-commit is off, but the load and replace helpers commit after each step. Work done for
      // an earlier schema therefore stays committed even if a later schema fails.
      connection.setAutoCommit(false);
      try {
        for (String schema : schemas)
        {
          boolean replace = isJarLoadedPostgres(schema, aArgs.mJarName, connection);
          if (replace) {
            replaceJarOnPostgres(jarFile, schema, aArgs.mJarName, connection);
          } else {
            loadJarIntoPostgres(jarFile, schema, aArgs.mJarName, connection);
          }
          writeMessage("Jar file successfully loaded to schema " + schema, System.out, null);
        }
      
      }
      finally {
        // Auto-commit is restored before the connection is closed, including when the loop throws.
        connection.setAutoCommit(true);
        connection.close();
      }
    }
    catch (SQLException ex) {
      writeMessage("Encountered a database problem when attempting to load jar onto PostgreSQL: " + ex.getMessage(), System.err, ex);
      writeMessage("\n*****************************************************************************************************\n\nEncountered database error attempting to load UDF library onto PostgreSQL, clean schema before running again.\n\n*****************************************************************************************************", System.out, null);
      // Any SQLException from connecting, from the loop or from closing ends the JVM with status
      // 1. The banner asks for schema cleanup because earlier commits are not rolled back.
      System.exit(1);
    }
  }

  /**
   * Follows the same flow as installJarOnPostgres but uses the EnterpriseDB helper methods. The
   * schema names are lowercased the same way.
   */
  private static void installJarOnEnterpriseDB(Arguments aArgs)
  {
    File jarFile = new File(aArgs.mJarFilePath);
    aArgs.mDataSchema = aArgs.mDataSchema.toLowerCase();
    aArgs.mRulesSchema = aArgs.mRulesSchema.toLowerCase();

    HashSet<String> schemas = new HashSet();
    schemas.add(aArgs.mDataSchema);

    if ((bSplitSchema) && (!aArgs.bLoadDataOnly)) {
      schemas.add(aArgs.mRulesSchema);
    }

    try
    {
      // Auto-commit is switched off here and restored in the finally block; the helper methods
      // commit each step themselves.
      Connection connection = DriverManager.getConnection(aArgs.mURL, aArgs.mJDBCProperties);
      connection.setAutoCommit(false);
      try 
      {
        for (String schema : schemas)
        {
          boolean replace = isJarLoadedEnterpriseDB(schema, aArgs.mJarName, connection);
          if (replace) {
            replaceJarOnEnterpriseDB(jarFile, schema, aArgs.mJarName, connection);
          } else {
            loadJarIntoEnterpriseDB(jarFile, schema, aArgs.mJarName, connection);
          }
          writeMessage("Jar file successfully loaded to schema " + schema, System.out, null);
        }
      
      }
      catch (SQLException ex) {
        // An SQLException raised inside the loop is logged here and not rethrown. Only failures
        // from connecting or from the finally block reach the outer handler, and after this catch
        // the run goes on to report completion.
        writeMessage("Encounter a problem while preparing the calls for installing the jar and setting the classpath for the schema:" + ex.getMessage(), System.err, ex);
      }
      finally {
        connection.setAutoCommit(true);
        connection.close();
      }
    }
    catch (SQLException ex) {
      writeMessage("Encountered a database problem when attempting to load jar onto PostgreSQL: " + ex.getMessage(), System.err, ex);
      writeMessage("\n*****************************************************************************************************\n\nEncountered database error attempting to load UDF library onto PostgreSQL, clean schema before running again.\n\n*****************************************************************************************************", System.out, null);
      System.exit(1);
    }
  }

  /**
   * Reads the library path as a text file in groups of three lines: assembly name, assembly source
   * fragment and permission set. For each group it opens a new connection and checks
   * sys.assembly_files, then runs create assembly when the name is absent and alter assembly when
   * it is present. Returns 0 after the whole file is processed, 1 on a database error and 2 on a
   * file error.
   */
  private static int installJarOnMSSQL(Arguments aArgs)
  {
    try {
      try {
        BufferedReader input = new BufferedReader(new FileReader(aArgs.mJarFilePath));
        String nameLine = null;
        String assemblyLine = null;
        String safetyLine = null;
        String createAssemblySql = null;
        try
        {
          // Each assembly is described by three lines: name, assembly source and permission set
          while ((nameLine = input.readLine()) != null) {
            // A separate connection is opened and closed for every assembly group, not shared
            // across the file.
            Connection connection = DriverManager.getConnection(aArgs.mURL, aArgs.mJDBCProperties);
            try {
              ResultSet assemblyResults = null;
              // Single quotes in the name are doubled for the SQL literal, e.g. "a'b" becomes
              // 'a''b'.
              String queryDoesAssemblyExist = "select name from sys.assembly_files where name='" + nameLine.replace("'", "''") + "'";
              String assemblyStr = null;
              Statement stmt = connection.createStatement();
              try {
                assemblyResults = stmt.executeQuery(queryDoesAssemblyExist);
                if (assemblyResults.next()) {
                  assemblyStr = assemblyResults.getString("name");
                }
                // Both remaining lines of the group are read before branching, so each branch
                // consumes the whole group and the next readLine starts at the next assembly name.
                assemblyLine = input.readLine();
                safetyLine = input.readLine();
                // The existing name must match exactly, including case, for the alter branch to
                // run; otherwise the create branch runs.
                if ((assemblyStr == null) || (!nameLine.equals(assemblyStr))) {
                  // The current database user becomes the owner in the authorization clause.
                  // getDatabaseUserMssql throws SQLException when the user name is null or empty.
                  String databaseUserName = getDatabaseUserMssql(stmt);
                  // The source and permission-set lines are inserted into the statement verbatim,
                  // so the file must hold valid SQL fragments, such as a binary literal for the
                  // source and a permission set name like SAFE.
                  createAssemblySql = "create assembly [" + nameLine + "] authorization [" + databaseUserName + "] from " + assemblyLine + " with permission_set = " + safetyLine;
                  stmt.executeUpdate(createAssemblySql);
                  writeMessage("Assembly successfully loaded.", System.out, null);
                }
                else
                {
                  createAssemblySql = "alter assembly [" + nameLine + "] from " + assemblyLine + " with permission_set = " + safetyLine;
                  try {
                    stmt.executeUpdate(createAssemblySql);
                  } catch (SQLException ex) {
                    // Error code 6285 is treated as the identical-assembly case and skipped, so
                    // processing moves on to the next group. Any other error code stops the file
                    // and returns 1.
                    if (ex.getErrorCode() == 6285)
                      writeMessage("The assembly in the database is identical to the one attempting to be uploaded; skipping upload.", System.out, null);
                    else {
                      writeMessage("Encountered database problem when loading assembly onto SQL Server: " + ex.toString(), System.err, ex);
                      return 1;
                    }
                  }
                }

              }
              finally
              {
                stmt.close();
              }
            } finally {
              connection.close();
            }
          }
        } finally {
          input.close();
        }
        // An empty file reaches this point with no database work done and still returns 0.
        return 0;
      } catch (FileNotFoundException e) {
        writeMessage("Cannot find file containing assembly information: " + aArgs.mJarFilePath, System.err, e);
        return 2;
      } catch (IOException e) {
        writeMessage("Problem reading file " + aArgs.mJarFilePath + ": " + e.toString(), System.err, e);
        return 2;
      }
    }
    catch (SQLException e) {
      writeMessage("Encountered a database problem when attempting to load assembly onto SQL Server: " + e.toString(), System.err, e);
      writeMessage("\n*****************************************************************************************************\n\nEncountered database error attempting to load UDF library onto SQL Server, clean schema before running again.\n\n*****************************************************************************************************", System.out, null);
    }
    // Reached only through the SQLException handler above; the file-error branches return 2 before
    // this point.
    return 1;
  }

  /**
   * Same per-schema replace-or-install flow as installJarOnPostgres, but schema names are
   * upper-cased. Auto-commit is left unchanged; the load and replace helpers commit after each
   * call.
   */
  private static void installJarOnDB2(Arguments aArgs)
  {
    File jarFile = new File(aArgs.mJarFilePath);
    // Upper-casing overwrites the shared Arguments fields, and the upper-cased schema is what
    // isJarLoaded binds to its query.
    aArgs.mDataSchema = aArgs.mDataSchema.toUpperCase();
    aArgs.mRulesSchema = aArgs.mRulesSchema.toUpperCase();

    HashSet<String> schemas = new HashSet();
    schemas.add(aArgs.mDataSchema);
    if ((bSplitSchema) && (!aArgs.bLoadDataOnly)) {
      schemas.add(aArgs.mRulesSchema);
    }

    try
    {
      Connection connection = DriverManager.getConnection(aArgs.mURL, aArgs.mJDBCProperties);
      try {
        for (String schema : schemas)
        {
          // isJarLoaded counts existing jar rows for this schema and jar name; a count above zero
          // selects the replace call.
          boolean replace = isJarLoaded(schema, aArgs.mJarName, connection);
          if (replace) {
            replaceJarOnDB2(jarFile, schema, aArgs.mJarName, connection);
          } else {
            loadJarIntoDB2(jarFile, schema, aArgs.mJarName, connection);
          }
          writeMessage("Jar file successfully loaded to schema " + schema + ".", System.out, null);
        }
      }
      finally {
        connection.close();
      }
    }
    catch (SQLException ex) {
      writeMessage("Encountered a database problem when attempting to load jar onto DB2: " + ex.getMessage(), System.err, ex);
      writeMessage("\n*****************************************************************************************************\n\nEncountered database error attempting to load UDF library onto DB2, clean schema before running again.\n\n*****************************************************************************************************", System.out, null);
      // A database error in any schema ends the JVM with status 1, and work committed for earlier
      // schemas stays in place.
      System.exit(1);
    }
  }

  /**
   * Runs in two phases. It first reads every ".class" entry of the jar into memory, and then, over
   * one connection, it stages each class as a row in the temporary blob table. It then issues
   * "create or replace java class" for each row into the data schema and, when the schemas are
   * split and data-only mode is off, the rules schema too. The table is dropped in a finally
   * block.
   */
  private static void installJarOnOracle(Arguments aArgs)
  {
    // Two parallel lists: index i of classFiles holds the bytes of the entry named at index i of
    // classFileNames.
    ArrayList classFiles = new ArrayList();
    ArrayList classFileNames = new ArrayList();

    try (JarFile jar = new JarFile(aArgs.mJarFilePath))
    {
      writeMessage("Getting the jar file from " + aArgs.mJarFilePath, System.out, null);
      Enumeration entries = jar.entries();

      while (entries.hasMoreElements()) {
        ZipEntry currentJarEntry = (ZipEntry)entries.nextElement();
        // A stream is opened for every entry, but only those whose name ends in ".class" are read;
        // other resources are ignored.
        InputStream classFileStream = jar.getInputStream(currentJarEntry);
        if (currentJarEntry.toString().endsWith(".class")) {
          // Buffer the class content, since entry streams are closed together with the jar
          ByteArrayOutputStream classBytes = new ByteArrayOutputStream();
          // Copies the entry in 8 KB chunks until read returns -1, so entries of any size are
          // buffered completely.
          byte[] chunk = new byte[8192];
          int count;
          while ((count = classFileStream.read(chunk)) != -1) {
            classBytes.write(chunk, 0, count);
          }
          // Wrapping the bytes in a ByteArrayInputStream keeps the class content usable after the
          // jar is closed, and lets available() report its exact length when it is inserted.
          classFiles.add(new ByteArrayInputStream(classBytes.toByteArray()));
          classFileNames.add(currentJarEntry.toString());
          writeMessage("Adding " + currentJarEntry.toString() + " to the list for addition to the table.", System.out, null);
        }
      }
     } catch (IOException ex) {
       writeMessage("Encountered a problem accessing the jar file " + aArgs.mJarFilePath + ": " + ex.toString(), System.err, ex);
       // A jar that cannot be opened or read ends the JVM with status 2 before any database
       // connection is made.
       System.exit(2);
     }

    try
    {
      Connection connection = DriverManager.getConnection(aArgs.mURL, aArgs.mJDBCProperties);
      try {
        Statement stmt = connection.createStatement();
        try {
          try {
            // Any existing table is dropped first and a failure is ignored, so a table left over
            // from an interrupted run does not make the create below fail.
            stmt.executeUpdate("drop table " + sTableName);
          }
          catch (SQLException e)
          {
            // the temporary table may not exist yet
          }
          // Class names are stored as the full jar entry path including ".class", so the name
          // column must be long enough for each such path (96 characters here).
          stmt.executeUpdate("create table " + sTableName + " (pzclassname varchar2(96), pzbinarycontent blob)");
          writeMessage("Created temporary table " + sTableName, System.out, null);

          PreparedStatement moveClasses = null;
          try {
            for (int i = 0; i < classFiles.size(); i++) {
              InputStream inputStream = (InputStream)classFiles.get(i);
              String className = (String)classFileNames.get(i);
              // A new statement is prepared and closed for every class rather than reused.
              moveClasses = connection.prepareStatement("insert into " + sTableName + " values (?, ?)");
              try {
                moveClasses.setString(1, className);
                // On a ByteArrayInputStream, available() returns the count of unread bytes, which
                // here is the whole class length.
                moveClasses.setBinaryStream(2, inputStream, inputStream.available());
                moveClasses.execute();
              }
              catch (IOException ex) {
                writeMessage("Encountered problem trying to access file " + (String)classFileNames.get(i) + " from jar " + aArgs.mJarFilePath + ": " + ex.toString(), System.err, ex);
                System.exit(2);
              }
              finally
              {
                moveClasses.close();
              }
              writeMessage(className + " inserted into table.", System.out, null);
            }
            Statement installClasses = connection.createStatement();
            try {
              for (int j = 0; j < classFiles.size(); j++) {
                String className = (String)classFileNames.get(j);
                // Each class row is selected by its entry name, which is quoted into the SQL
                // literal unchanged.
                String createJavaClassSql = 
                  "create or replace java class schema " + 
                  aArgs.mDataSchema +
                  " using blob(select pzbinarycontent from " +
                  sTableName +
                  " where pzclassname='" +
                  className + "')";
                installClasses.executeUpdate(createJavaClassSql);
                writeMessage("Java class " + className + " loaded to the database in schema " + aArgs.mDataSchema + ".", System.out, null);
                // The same blob row is loaded a second time under the rules schema when the
                // schemas differ and data-only mode is off.
                if ((bSplitSchema) && (!aArgs.bLoadDataOnly)) {
                  createJavaClassSql = 
                    "create or replace java class schema " + 
                    aArgs.mRulesSchema +
                    " using blob(select pzbinarycontent from " +
                    sTableName +
                    " where pzclassname='" +
                    className + "')";
                  installClasses.executeUpdate(createJavaClassSql);
                  writeMessage("Java class " + className + " loaded to the database in schema " + aArgs.mRulesSchema + ".", System.out, null);
                }

              }
              writeMessage("Jar file successfully loaded.", System.out, null);
            }
            finally
            {
              installClasses.close();
            }
          }
          finally
          {
            // The staging table is dropped whether or not the installs succeeded. If this drop
            // itself throws, that exception is the one the outer handler sees.
            stmt.executeUpdate("drop table " + sTableName);
            writeMessage("Temporary table " + sTableName + " dropped.", System.out, null);
          }
        }
        finally
        {
          stmt.close();
        }
      }
      finally
      {
        connection.close();
      }
    }
    catch (SQLException ex) {
      writeMessage("Encountered database error attempting to load jar into Oracle: " + ex.getMessage(), System.err, ex);
      writeMessage("\n*****************************************************************************************************\n\nEncountered database error attempting to load UDF library onto Oracle, clean schema before running again.\n\n*****************************************************************************************************", System.out, null);
      System.exit(1);
    }
  }
	
	/**
	 * Parse the command-line options, and prepare the output.
	 */
	private static Arguments parseArgs(String[] aArgs) {
		// bLoadDataOnly is set on args while the arguments are scanned; every other field is
		// filled only after the bootstrap file has been read and validated.
		Arguments args = new Arguments();
		String configFileLoc = null;
		String profileName = null;
		String jarPath = null;
		Properties jdbcProps = null;

		for (int argIdx = 0; argIdx < aArgs.length; argIdx++) {
			String sValue = aArgs[argIdx];
			// Any of the four help spellings prints usage and exits with status 4, even when other
			// arguments are present.
			if (sValue.equals("--help") || sValue.equals("-help") || sValue.equals("-h") || sValue.equals("/?")) {
				printUsage();
				System.exit(4);
			} else if (sValue.startsWith(CONFIG_PREFIX)) {
				// A second --config argument exits with status 1. By contrast, a repeated
				// --profile or library path silently replaces the earlier one.
				if (configFileLoc != null) {
					writeMessage("Multiple config files specified - previous: " + configFileLoc
								+ ". current: " + sValue,
						System.err, null);
					printUsage();
					System.exit(1);
				}
				configFileLoc = sValue.substring(CONFIG_PREFIX.length());

				File fileCheck = new File(configFileLoc);
				// The file must exist and be a regular file; a directory or a missing path exits
				// with status 1.
				if (fileCheck.exists() && fileCheck.isFile())
				{
					try
					{
						// Canonicalizing the path resolves it once here, so the later load opens
						// the same file that was checked.
						configFileLoc = fileCheck.getCanonicalPath();
					}
					catch (IOException ioEx)
					{
						writeMessage("Unable to access configuration file: " + configFileLoc, System.err, ioEx);
						System.exit(1);
					}
				}
				else
				{
					writeMessage("Invalid configuration file location: " + configFileLoc, System.err, null);
					System.exit(1);
				}

			} else if (sValue.startsWith(PROFILE_PREFIX)) {
				profileName = sValue.substring(PROFILE_PREFIX.length());
                        } else if (sValue.startsWith(DATAONLY_PREFIX)) {
                            String sDataOnly = sValue.substring(DATAONLY_PREFIX.length());
                            sDataOnly = sDataOnly.trim();
                            // Anything other than "true" is forced to "false" before parsing, e.g.
                            // "TRUE" gives true while "yes" or an empty value gives false.
                            if(!("true".equalsIgnoreCase(sDataOnly))){
                                sDataOnly= "false";
                            }
                            args.bLoadDataOnly =  Boolean.parseBoolean(sDataOnly);
			} else {
				// Any argument without a recognised prefix is taken as the library path; when
				// several appear, the last one is used.
				jarPath = sValue;				
			}
		}
                
                
		
		// validate parameters
		if (configFileLoc == null) {
			writeMessage("No configuration file specified.", System.err, null);
			printUsage();
			System.exit(1);
		}
		
		if (profileName == null) {
			writeMessage("No profile name specified.", System.err, null);
			printUsage();
			System.exit(1);
		}
		
		//get the database type from the profile name. Profile name should be of the form name.dbtype
		int nProfileNameSep = profileName.indexOf('.');
		// A profile with no '.' exits with status 1, since the database type cannot be taken from
		// it.
		if (nProfileNameSep == -1)
		{
			writeMessage("Bad profile name \"" + profileName + "\"", System.err, null);
			writeMessage("Expected '.' in profile name to identify database type", System.err, null);
			System.exit(1);
		}

		// The type is everything after the first dot, e.g. "prod.oracle" gives "oracle" but
		// "a.b.oracle" gives "b.oracle", which runMainProgramWithoutExiting then rejects as an
		// unknown type.
		String sDatabaseType = profileName.substring(nProfileNameSep + 1);
		if (sDatabaseType.trim().equals(""))
		{
			writeMessage("Database Type must not be blank", System.err, null);
			System.exit(1);
		}
		
		//connect to properties file
		Properties propConfig = new Properties();	

		try
		{
			// The file is checked just above, so FileNotFoundException is unexpected here; both
			// handlers exit with status 1.
			propConfig.load(new FileInputStream(configFileLoc));
		}
		catch (FileNotFoundException fnfEx)
		{
			//should never occur since we check before we get here.
			writeMessage("Unable to load configuration file: " + configFileLoc, System.err, fnfEx);
			System.exit(1);
		}
		catch (IOException ioEx)
		{
			writeMessage("Error reading configuration file: " + configFileLoc, System.err, ioEx);
			ioEx.printStackTrace();
			System.exit(1);
		}

		//get the jdbc driver class
		String driverProperty = sDatabaseType + ".jdbc.class";
		String driverClass = propConfig.getProperty(driverProperty);
		if (driverClass == null)
		{
			writeMessage("JDBC Driver not specified in bootstrap configuration; expected property \"" + driverProperty + "\"", System.err, null);
			System.exit(1);
		}
		
		//get the database url
		String sURL = propConfig.getProperty(profileName + ".url");
		if (sURL == null)
		{
			writeMessage("Database URL property " + profileName + ".url not specified.", System.err, null);
			System.exit(1);
		}
		
		//get the connection properties
		jdbcProps = new Properties();

		// The parsed connectionProperties go in first, so the "user" and "password" values set
		// below replace any entries of the same name from that string.
		String sCustomProps = propConfig.getProperty(profileName + ".connectionProperties");
		JDBCUtils jdbcUtils = new JDBCUtils();
		jdbcProps.putAll(jdbcUtils.parsePropertiesString(sCustomProps, true));

		//get the username.
		String sUserName = propConfig.getProperty(profileName + ".username");
		// A missing or blank username only logs a warning. The connection is then attempted with
		// whatever the connection properties contain.
		if ((sUserName == null) || (sUserName.trim().length() <= 0)) {
			writeMessage("Database username property " + profileName + ".username not specified.", System.err, null);
		
		} else {
			jdbcProps.setProperty("user", sUserName);
		}

		//get the password
		String sPassword = propConfig.getProperty(profileName + ".password");
		// A missing or blank password is likewise only a warning, and no "password" property is
		// set.
		if ((sPassword == null) || (sPassword.trim().length() <= 0)) {
			writeMessage("Database password property " + profileName + ".password not specified.", System.err, null);
		} else {
			jdbcProps.setProperty("password", sPassword);
		}

		String schema = propConfig.getProperty(profileName + ".schema");
		
		// Without an explicit schema, MSSQL falls back to "dbo" and other types to the connection
		// user, from the profile or the connection properties, which may itself be null.
		if (schema == null) {
			writeMessage("Database schema property " + profileName + ".schema not specified.", System.out, null);
			if (sDatabaseType.equalsIgnoreCase("MSSQL")) {
				schema = "dbo";
			} else {
				// The user may itself be null, which the check below turns into an exit with
				// status 1.
				schema = jdbcProps.getProperty("user");
			}
			writeMessage("Using schema name " + schema, System.out, null);
		}
		
		String rulesSchema = propConfig.getProperty(profileName + ".rulesSchema");
		
		// Same fallback as for the data schema: "dbo" for SQL Server, otherwise the connection
		// user.
		if (rulesSchema == null) {
			writeMessage("Database schema property " + profileName + ".rulesSchema not specified.", System.out, null);
			if (sDatabaseType.equalsIgnoreCase("MSSQL")) {
				rulesSchema = "dbo";
			} else {
				rulesSchema = jdbcProps.getProperty("user");
			}
			writeMessage("Using schema name " + rulesSchema, System.out, null);
		}
		
		
		// Both schemas must resolve to a value; if either is null the program exits with status 1.
		if ((schema == null) || (rulesSchema == null)) {
			writeMessage("No schema could be determined for profile " + profileName + "; specify " + profileName + ".schema or a username.", System.err, null);
			System.exit(1);
		}
		
		//store these
		args.mURL = sURL;
		args.mJDBCProperties = jdbcProps;
		args.mJarClassName = driverClass;
		args.mDBType = sDatabaseType;
		args.mDataSchema = schema;
		args.mRulesSchema = rulesSchema;
		// The comparison ignores case, e.g. "DATA" and "data" count as one schema, so only one
		// load is done.
		bSplitSchema = !schema.equalsIgnoreCase(rulesSchema);

		
		// Make sure we have the jar file
		if (jarPath == null)
		{
			writeMessage("No jar or library file specified.", System.err, null);
			printUsage();
			System.exit(1);
		}
		
		File jarFile = new File(jarPath);
		// canRead is false for a missing path as well as for an unreadable one, so both cases exit
		// with status 1.
		if (!jarFile.canRead())
		{
			writeMessage("Cannot access library file \"" + jarPath + "\"", System.err, null);
			System.exit(1);
		}
		
		args.mJarFilePath = jarPath;
		final String fileName = jarFile.getName();
		// lastIndexOf keeps inner dots in the name, and a name without any dot is used whole,
		// upper-cased.
		int period = fileName.lastIndexOf('.');
		if (period < 0) {
			args.mJarName = fileName.toUpperCase();		
		} else {
			args.mJarName = fileName.toUpperCase().substring(0, period);
		}
		
		return args;
	}

	/**
	 * Print the usage guide.
	 */
	private static void printUsage() {
		// Print a short message about what to do.
		writeMessage("Usage:", System.out, null);
		// Printed through writeMessage, so with the logger active the usage text goes to the log
		// at INFO level rather than straight to standard output.
		writeMessage("Pegasystems DatabaseLibraryLoader", System.out, null);
		writeMessage("Loads a jar or a DLL containing user-defined functions and/or stored procedures into a database ", System.out, null);
		writeMessage("DatabaseLibraryLoader [--help] --config=< file> --profile=<name> <jar/library pathname>", System.out, null);
		writeMessage("\t                --help: Print this message, and exit", System.out, null);
		writeMessage("\t       --config=< file>: Specifies the bootstrap config file used to connect to", System.out, null);
		writeMessage("\t      --profile=<name>: Specifies the name of the datasource profile in the boostrap config to use.", System.out, null);
		writeMessage("\t<jar/library pathname>: The .jar file containing the Java UDF or .txt file representing the C# libraries to load.", System.out, null);
		writeMessage("\t                    This file is usually found in prprivate/libext.", System.out, null);
	}
	
	/**
	 * Streams the jar to sqlj.db2_install_jar under the jar id "SCHEMA.JARNAME", upper-cased as a
	 * whole, and commits right after. A jar file that cannot be opened ends the JVM with status
	 * -1; a failure to close the file ends it with status 2.
	 */
	private static void loadJarIntoDB2(File aJarFile, String aSchema, String aDB2JarName, Connection aConnection)
			throws SQLException
	{
		FileInputStream inputStream = null;
	
		try {
			inputStream = new FileInputStream(aJarFile);
		} catch (FileNotFoundException ex) {
			writeMessage("Could not find jar file \"" + aJarFile.getName() + "\"", System.err, ex);
			System.exit(-1);
			return;
		}
		
		try {
		
			String jarName = (aSchema + "." + aDB2JarName).toUpperCase();
			 
	        CallableStatement stmt = aConnection.prepareCall(sInstallJar);
	        
	        try {
	            // The length comes from the file size, so the driver reads the whole jar from the
	            // stream.
	            stmt.setBinaryStream(1, inputStream, (int)aJarFile.length());
	            stmt.setString(2, jarName);
	            stmt.setInt(3, 0);	// DB2_DESCRIPTOR_VAR
	            stmt.execute();
	            aConnection.commit();
	        } finally {
	        	stmt.close();
	        }
        
		} finally{
			try {
				// The stream is closed in finally, so it is released whether the install call
				// succeeds or throws.
				inputStream.close();
			} catch (IOException ex) {
				writeMessage("Encountered problem accessing jar file " + aJarFile + ": " + ex.toString(), System.err, ex);
				System.exit(2);
			}
		}
	}

	/**
	 * Reads the schema's current sqlj classpath, installs the jar under schema+jarname, commits,
	 * and then sets the classpath to the old value with the new jar appended. For example,
	 * classpath "dataA" with jar "dataMYUDF" becomes "dataA:dataMYUDF", and a null classpath
	 * becomes just "dataMYUDF".
	 */
	private static void loadJarIntoPostgres(File aJarFile, String aSchema, String aPGJarName, Connection aConnection)
			throws SQLException
	{
	    String installedJarName = aSchema + aPGJarName;
	    String newClassPath = "";	    
		FileInputStream inputStream = null;
	
		try {
			inputStream = new FileInputStream(aJarFile);
		} catch (FileNotFoundException ex) {
			writeMessage("Could not find jar file \"" + aJarFile.getName() + "\"", System.err, ex);
			System.exit(-1);
			return;
		}
		
		try {
		
	        CallableStatement stmt = aConnection.prepareCall(sPGInstallJar);
	        CallableStatement CPstmt = aConnection.prepareCall(sPGSetClassPath);
	        CallableStatement checkCPstmt = aConnection.prepareCall(sPGGetClassPath);
	        
	        try {
	        	checkCPstmt.setString(1, aSchema);
	        	// The current classpath is read before the install, so the new path is built from
	        	// the state before this jar was added.
	        	ResultSet currCP = checkCPstmt.executeQuery();	        	
		        try {
		        	// One result row is expected from get_classpath; the result of next() is not
		        	// checked before reading column 1.
		        	currCP.next();
		        	String currCPStr = currCP.getString(1);
		        	if (currCPStr != null) {	
						newClassPath = currCPStr + ":" + installedJarName;	
		        	} else {
						newClassPath = installedJarName;
		        	}			
	            } finally {
	            	currCP.close();
	            }
				
	            stmt.setBinaryStream(1, inputStream, (int)aJarFile.length());
	            stmt.setString(2, installedJarName);
	            stmt.setBoolean(3, sPGDescriptorVar);
	            stmt.execute();
	            // The install is committed before the classpath is set, so a failure in
	            // set_classpath leaves the jar installed but off the schema classpath.
	            aConnection.commit();
	            
	            CPstmt.setString(1, aSchema);
	            CPstmt.setString(2, newClassPath);        
	            CPstmt.execute();
	            aConnection.commit();	            
	            
	        } finally {
	        	stmt.close();
	            CPstmt.close();            
	        	checkCPstmt.close();
	        }
        
		} finally{
			try {
				inputStream.close();
			} catch (IOException ex) {
				writeMessage("Encountered problem accessing jar file " + aJarFile + ": " + ex.toString(), System.err, ex);
				System.exit(2);
			}
		}
	}

	
	/**
	 * Replaces an existing DB2 jar's contents through sqlj.db2_replace_jar and commits. Unlike
	 * loadJarIntoDB2, the jar id is not upper-cased here, so it relies on installJarOnDB2 having
	 * upper-cased the schema and parseArgs the jar name.
	 */
	private static void replaceJarOnDB2(File aJarFile, String aSchema, String aDB2JarName, Connection aConnection)
			throws SQLException
	{
		FileInputStream inputStream = null;
	
		try {
			inputStream = new FileInputStream(aJarFile);
		} catch (FileNotFoundException ex) {
			writeMessage("Could not find jar file \"" + aJarFile.getName() + "\"", System.err, ex);
			System.exit(-1);
			return;
		}
		
		try {
		
			String jarName = aSchema + "." + aDB2JarName;
			 
	        CallableStatement stmt = aConnection.prepareCall(sReplaceJar);
	        
	        try {
	            stmt.setBinaryStream(1, inputStream, (int)aJarFile.length());
	            stmt.setString(2, jarName);
	            stmt.execute();
	            aConnection.commit();
	        } finally {
	        	stmt.close();
	        }
        
		} finally{
			try {
				inputStream.close();
			} catch (IOException ex) {
				writeMessage("Encountered problem accessing jar file " + aJarFile + ": " + ex.toString(), System.err, ex);
				System.exit(2);
			}
		}
	}

	
	/**
	 * Replaces the jar stored under schema+jarname and commits. The classpath is left alone
	 * because the installed name does not change.
	 */
	private static void replaceJarOnPostgres(File aJarFile, String aSchema, String aPGJarName, Connection aConnection)
			throws SQLException
			{
			    String installedJarName = aSchema + aPGJarName;			    
				FileInputStream inputStream = null;
			
				try {
					inputStream = new FileInputStream(aJarFile);
				} catch (FileNotFoundException ex) {
					writeMessage("Could not find jar file \"" + aJarFile.getName() + "\"", System.err, ex);
					System.exit(-1);
					return;
				}
				
				try {
				
			        CallableStatement stmt = aConnection.prepareCall(sPGReplaceJar);
			        
			        try {
			            stmt.setBinaryStream(1, inputStream, (int)aJarFile.length());
			            stmt.setString(2, installedJarName);
			            stmt.setBoolean(3, sPGDescriptorVar);
			            stmt.execute();
			            aConnection.commit();
			            
			        } finally {
			        	stmt.close();
			        }
		        
				} finally{
					try {
						inputStream.close();
					} catch (IOException ex) {
						writeMessage("Encountered problem accessing jar file " + aJarFile + ": " + ex.toString(), System.err, ex);
						System.exit(2);
					}
				}
			}

	
	/**
	 * Runs the count query for the given schema and jar name. A count of 0 returns false
	 * (install); anything else returns true (replace). The statement and result set are closed in
	 * finally blocks.
	 */
	private static boolean isJarLoaded(String aSchema, String aDB2JarName, Connection aConnection)
			throws SQLException
	{
        PreparedStatement stmt = aConnection.prepareCall(sCheckForJar);
        
        try {
            stmt.setString(1, aSchema);
            stmt.setString(2, aDB2JarName);
            ResultSet results = stmt.executeQuery();
            
            try {
	            // The count query returns exactly one row, so next() is called once without
	            // checking its result.
	            results.next();
	            int count = results.getInt(1);
	        
	            if (count == 0) {
	            	writeMessage("Jar is not already loaded.", System.out, null);
	            	return false;
	            }
	        
	            writeMessage("Jar is already loaded--replacing it.", System.out, null);
	        
	            return true;  
            } finally {
            	results.close();
            }
            
        } finally {
        	stmt.close();
        }
	}

	/**
	 * Fetches every installed jar name and compares each one exactly, with case, against
	 * schema+jarname. The first match stops the scan and returns true, and null names are skipped.
	 * For example, schema "data" and jar "MYUDF" match only the row "dataMYUDF".
	 */
	private static boolean isJarLoadedPostgres(String aSchema, String aPGJarName, Connection aConnection)
			throws SQLException
	{
	    String installedJarName = aSchema + aPGJarName;	    
        PreparedStatement stmt = aConnection.prepareCall(sPGCheckForJar);
        
        try {
            ResultSet results = stmt.executeQuery();
            
            try {
                boolean boolDoesJarExist = false;
                String pgJarName;
                while (results.next()) {
                    pgJarName = results.getString(1);
                    if (pgJarName != null) {
                        if(pgJarName.equals(installedJarName)) {
                            writeMessage("Jar is already loaded--replacing it.", System.out, null);
                            boolDoesJarExist = true;
                            break;
                        }
                    } 
                }
                if(!boolDoesJarExist) {
                    writeMessage("Jar is not already loaded." , System.out, null);
                    return false;
                }
                                
                return true;  
            } finally {
            	results.close();
            }
            
        } finally {
        	stmt.close();
        }
	}
	
	/**
	 * Same scan as isJarLoadedPostgres, but the query runs through a plain Statement instead of a
	 * prepared call.
	 */
	private static boolean isJarLoadedEnterpriseDB(String aSchema, String aPGJarName, Connection aConnection) throws SQLException
	{
	    String installedJarName = aSchema + aPGJarName;
        Statement stmt = aConnection.createStatement();
        
        try {
            ResultSet results = stmt.executeQuery(sPGCheckForJar);
            
            try {
                boolean boolDoesJarExist = false;
                String pgJarName;
                while (results.next()) {
                    pgJarName = results.getString(1);
                    if (pgJarName != null) {
                        if(pgJarName.equals(installedJarName)) {
                            writeMessage("Jar is already loaded--replacing it.", System.out, null);
                            boolDoesJarExist = true;
                            break;
                        }
                    } 
                }
                if(!boolDoesJarExist) {
                    writeMessage("Jar is not already loaded." , System.out, null);
                    return false;
                }
                                
                return true;  
            } finally {
            	results.close();
            }
            
        } finally {
        	stmt.close();
        }
	}

	/**
	 * Replaces the jar stored under schema+jarname through sqlj.replace_jar and commits, leaving
	 * the classpath unchanged. A jar file that cannot be opened exits with -1; a failure to close
	 * it exits with 2.
	 */
	private static void replaceJarOnEnterpriseDB(File aJarFile, String aSchema, String aPGJarName, Connection aConnection) throws SQLException
	{
	    String installedJarName = aSchema + aPGJarName;
        FileInputStream inputStream = null;
    
        try {
            inputStream = new FileInputStream(aJarFile);
        } catch (FileNotFoundException ex) {
            writeMessage("Could not find jar file \"" + aJarFile.getName() + "\"", System.err, ex);
            System.exit(-1);
            return;
        }
        
        try {
        
            CallableStatement stmt = aConnection.prepareCall(sPGReplaceJar);
            
            try {
                stmt.setBinaryStream(1, inputStream, (int)aJarFile.length());
                stmt.setString(2, installedJarName);
                stmt.setBoolean(3, sPGDescriptorVar);
                stmt.execute();
                aConnection.commit();
                
            } finally {
                stmt.close();
            }
        
        } finally{
            try {
                inputStream.close();
            } catch (IOException ex) {
                writeMessage("Encountered problem accessing jar file " + aJarFile + ": " + ex.toString(), System.err, ex);
                System.exit(2);
            }
        }
	}
	
	/**
	 * Routes a message by its target stream. With the logger active, System.out messages are
	 * logged at INFO and any other stream at WARNING, with the exception attached when given.
	 * Without the logger, the message is printed to the given stream and any stack trace goes to
	 * standard error.
	 */
	private static void writeMessage(String msg, PrintStream ps, Throwable aException) {
		
			if (oLogger != null) {			
				// Streams are compared by identity, so only the actual System.out object counts as
				// informational.
				if (ps == System.out) {
					if (aException == null) {
						oLogger.info(msg);
					} else {
						oLogger.log(Level.INFO, msg, aException);	
					}
				} else {
					if (aException == null) {
						oLogger.warning(msg);
					} else {
						oLogger.log(Level.WARNING, msg, aException);
					}
				}
			} else {
				ps.println(msg);
				if (aException != null)
					aException.printStackTrace();
			}
	}
	
    /**
     * Same install-then-extend-classpath sequence as loadJarIntoPostgres. Here, though, the
     * current classpath is queried with a literal built in SQL text instead of a bound parameter.
     */
    private static void loadJarIntoEnterpriseDB(File aJarFile, String aSchema, String aPGJarName, Connection aConnection) throws SQLException
    {
        String installedJarName = aSchema + aPGJarName;
        String newClassPath = "";
        FileInputStream inputStream = null;
    
        try {
            inputStream = new FileInputStream(aJarFile);
        } catch (FileNotFoundException ex) {
            writeMessage("Could not find jar file \"" + aJarFile.getName() + "\"", System.err, ex);
            System.exit(-1);
            return;
        }
        
        try {
        
            CallableStatement stmt = aConnection.prepareCall(sPGInstallJar);
            CallableStatement CPstmt = aConnection.prepareCall(sPGSetClassPath);
            Statement checkCPstmt = aConnection.createStatement();
            
            try {
                // Single quotes in the schema are doubled for the SQL literal, e.g. "o'x" becomes
                // 'o''x'.
                ResultSet currCP = checkCPstmt.executeQuery("select sqlj.get_classpath('" + aSchema.replace("'", "''") + "')");  
                try {
                    currCP.next();
                    String currCPStr = currCP.getString(1);
                    if (currCPStr != null) {    
                        newClassPath = currCPStr + ":" + installedJarName;  
                    } else {
                        newClassPath = installedJarName;
                    }           
                } finally {
                    currCP.close();
                }
                
                stmt.setBinaryStream(1, inputStream, (int)aJarFile.length());
                stmt.setString(2, installedJarName);
                stmt.setBoolean(3, sPGDescriptorVar);
                stmt.execute();
                // The install is committed on its own before the classpath update, which gets a
                // second commit.
                aConnection.commit();
                
                CPstmt.setString(1, aSchema);
                CPstmt.setString(2, newClassPath);        
                CPstmt.execute();
                aConnection.commit();               
                
            } finally {
                stmt.close();
                CPstmt.close();            
                checkCPstmt.close();
            }
        
        } finally{
            try {
                inputStream.close();
            } catch (IOException ex) {
                writeMessage("Encountered problem accessing jar file " + aJarFile + ": " + ex.toString(), System.err, ex);
                System.exit(2);
            }
        }
    }

    
    /**
     * Asks the server for CURRENT_USER through the caller's statement; this closes any result set
     * still open on it, which the SQL Server path has already finished reading. Throws
     * SQLException when no row comes back or the name is null or empty, so callers never get a
     * blank owner.
     */
    private static String getDatabaseUserMssql(Statement stmt) throws SQLException
    {
      ResultSet rs = stmt.executeQuery("select CURRENT_USER as name");
      String userName = null;

      if (rs.next()) {
        userName = rs.getString("name");
      }

      if ((userName == null) || ("".equals(userName))) {
        throw new SQLException("Could not determine the current database user");
      }

      return userName;
    }
}
