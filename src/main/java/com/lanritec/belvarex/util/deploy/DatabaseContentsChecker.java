package com.lanritec.belvarex.util.deploy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class to determine PRPC database schema contents.
 * 
 */
public class DatabaseContentsChecker
{
  private static final String VERSION = "$Id: DatabaseContentsChecker.java 183780 2016-03-25 16:43:20Z DevUserA $";

  // Enum like ints used for the return values for SQL checks
  public static final int NO_SCHEMA         = 0;
  public static final int NO_PRPC_TABLES    = 1;
  public static final int EMPTY_PRPC_TABLES = 2;
  public static final int LOADED_PRPC_TABLES= 3;
  
  public static final Logger oLog   = Logger.getLogger(DatabaseContentsChecker.class.getSimpleName());

  
  /**
   * Checks various aspects of data contained in the database. When a schema is passed to this method
   * the schema will be checked for:
   * - no further checks, if DB schema has no PRPC tables
   * - no further checks, if DB schema has tables, but no records in PR4_BASE
   * - LOADED_PRPC_TABLES, if DB schema has records in PR4_BASE
   * 
   * @param jdbcDriverClassName
   * @param dbConnectionUrl
   * @param jdbcDriverJars
   * @param oDBType
   * @param dbUsername
   * @param dbPassword
   * @param schemaName
   * @param jdbcCustomProps
   * @return int (Enum like field for return values) 
   *   <p>Type 0.NO_SCHEMA when the schema has no database objects
   *   <p>Type 1.NO_PRPC_TABLES when the schema has database objects, but no PRPC specific tables
   *   <p>Type 2.EMPTY_PRPC_TABLES when the schema has PRPC tables, but no data here from PR4_BASE
   *   <p>Type 3.LOADED_PRPC_TABLES when the PRPC table PR4_BASE is loaded with data
   * @throws Exception
   */
    public static int checkDatabaseContents(String jdbcDriverClassName, String dbConnectionUrl, String jdbcDriverJars,
                                             DBType oDBType, 
                                             String dbUsername, String dbPassword, 
                                             String schemaName,
                                             String jdbcCustomProps) throws Exception {
		   // Obtain properties needed for creating a connection to the database
		Properties dbProperties = setupConnectionProperties(oDBType, dbUsername, dbPassword, schemaName, jdbcCustomProps);
		// Obtain JDBC connection utilities
		JDBCUtils jdbcUtils = new JDBCUtils();
	    // Load the appropriate JDBC driver class
	    jdbcUtils.loadDriverClassAfterDeRegisteringExisting(jdbcDriverJars, jdbcDriverClassName);
	    // Try to connect with given JDBC string
	    jdbcUtils.tryConnection(dbConnectionUrl, dbProperties);
	    // The probe only runs after tryConnection has succeeded, so a later query failure is read
	    // as missing tables or schema rather than as a bad connection.
	    return checkDatabaseContents(jdbcUtils, oDBType, dbConnectionUrl, dbProperties);
    }
  
  private static int checkDatabaseContents(JDBCUtils jdbcUtils, DBType oDBType, String dbConnectionUrl,
      Properties dbProperties) {
    // Check for PR4_BASE data if a schema is passed
        String sqlQuery = "", sqlResult = "";
        int contents = NO_SCHEMA;
        try {
            // The schema name comes from the connection properties, already normalized for casing
            // by setupConnectionProperties or overridden by custom properties, and it is
            // concatenated unquoted into the SQL.
            sqlQuery = "SELECT COUNT(*) FROM "+dbProperties.get("schemaName")+".PR4_BASE";
            sqlResult  = jdbcUtils.executeQuery(dbConnectionUrl, dbProperties, sqlQuery, true);
            // Only the exact text "0" counts as empty; any other result, including an empty
            // string, is treated as loaded.
            if (sqlResult.equalsIgnoreCase("0")) {
              contents = EMPTY_PRPC_TABLES;
            } else {
              contents = LOADED_PRPC_TABLES;
            }
        } catch (Exception ex) {
            oLog.log(Level.CONFIG, "Encountered exception checking pr4_base", ex);
            // Any failure of the count query, for example a missing PR4_BASE table, falls back to
            // a schema lookup, so the caller only ever gets one of the four constants and never an
            // exception.
            contents = schemaExists(jdbcUtils, oDBType, dbConnectionUrl, dbProperties)? NO_PRPC_TABLES : NO_SCHEMA;
        }
        return contents;
  }
  
  public static boolean schemaExists(String jdbcDriverClassName, String dbConnectionUrl, String jdbcDriverJars,
      DBType oDBType, 
      String dbUsername, String dbPassword, 
      String schemaName,
      String jdbcCustomProps) throws Exception
  {
	  // DB2 is reported as existing before any properties are built or a driver is loaded, so no
	  // credentials are checked for DB2.
	  if (DBType.DB2LUW == oDBType || DBType.DB2ZOS == oDBType)
	    return true;
	  // Obtain properties needed for creating a connection to the database
	  Properties dbProperties = setupConnectionProperties(oDBType, dbUsername, dbPassword, schemaName, jdbcCustomProps);
	  // Obtain JDBC connection utilities
	  JDBCUtils jdbcUtils = new JDBCUtils();
	  // Load the appropriate JDBC driver class
	  jdbcUtils.loadDriverClass(jdbcDriverJars, jdbcDriverClassName);
	  // Unlike checkDatabaseContents, this path loads the driver without deregistering existing
	  // ones and does not call tryConnection first.
	  return schemaExists(jdbcUtils, oDBType, dbConnectionUrl, dbProperties);
  }
  
  private static boolean schemaExists(JDBCUtils jdbcUtils, DBType oDBType, String dbConnectionUrl, 
                                      Properties dbProperties) {
      String sqlQuery = "", sqlResult = "";
      boolean exists = false;

      try {
          // Schema name as a quoted SQL string literal
          String schemaLiteral = String.valueOf(dbProperties.get("schemaName")).replace("'", "''");
          // Check whether the schema exists
          switch (oDBType) {
          case ORACLE:
              // Oracle schemas are users, so existence is checked against ALL_USERS, which lists
              // only users visible to the connecting account.
              sqlQuery = "SELECT COUNT(USERNAME) FROM ALL_USERS WHERE USERNAME = '" +
                              schemaLiteral +"'";
              break;
          case POSTGRES: 
              sqlQuery = "SELECT COUNT(schema_name) FROM information_schema.schemata WHERE schema_name = '" +
                             schemaLiteral +"'";
              break;
          case MSSQL: 
              sqlQuery = "SELECT COUNT(*) FROM sys.schemas WHERE name = '" +
                             schemaLiteral +"'";
              break;
          case DB2LUW:
          case DB2ZOS:
                // DB2 schemas are not checked
              return true;
          default:
              throw new IllegalArgumentException("Unrecognized DB type " + oDBType);
            }
            
          sqlResult  = jdbcUtils.executeQuery(dbConnectionUrl, dbProperties, sqlQuery, true);
          // Same rule as the PR4_BASE check: only the text "0" means absent.
          if (sqlResult.equalsIgnoreCase("0")) {
            exists = false;
          } else {
            exists = true;
          }
      } catch (Exception ex) {
          oLog.log(Level.CONFIG, "Encountered exception looking for schema " + dbProperties.get("schemaName"), ex);
          // Any query failure, including an unknown DB type thrown above, is reported as a missing
          // schema.
          exists = false;
      }
      return exists;
  }
  
  /**
   * Determines the PRPC version from which the database schema being used was upgraded from.
   * In other words, the version that the build databases were on before running the deploy script.
   * If checkOnlyHighestRSV is set, the version is taken from the ruleset versions instead.
   * 
   * @param jdbcDriverClassName
   * @param dbConnectionUrl
   * @param jdbcDriverJars
   * @param oDBType
   * @param dbUsername
   * @param dbPassword
   * @param dbRulesSchemaName
   * @param dbDataSchemaName
   * @param jdbcCustomProps
   * @param isDataOnly
   * @param checkOnlyHighestRSV
   * @param buildName
   * @return String
   * @throws Exception
   */
  public static String checkCurrentPRPCVersion(String jdbcDriverClassName, String dbConnectionUrl, String jdbcDriverJars,
                                             DBType oDBType, 
                                             String dbUsername, String dbPassword, 
                                             String dbRulesSchemaName, String dbDataSchemaName, 
                                             String jdbcCustomProps, boolean isDataOnly,
                                              boolean checkOnlyHighestRSV,
                                               String buildName) throws Exception
  {
    // The connection properties carry the rules schema name; the data schema is passed separately
    // to the existence check and the data model.
    Properties dbProperties = DatabaseContentsChecker.setupConnectionProperties(oDBType, 
                                                                        dbUsername, 
                                                                        dbPassword, 
                                                                        dbRulesSchemaName,
                                                                        jdbcCustomProps); 

    // Obtain JDBC connection utilities
    JDBCUtils jdbcUtils = new JDBCUtils();
    // Load the appropriate JDBC driver class
    jdbcUtils.loadDriverClass(jdbcDriverJars, jdbcDriverClassName);
    // Try to connect with given JDBC string
    jdbcUtils.tryConnection(dbConnectionUrl, dbProperties);
    // Both schemas are checked before any version lookup, so a bad name fails here with a clear
    // message instead of inside the data model.
    if (!jdbcUtils.doesSchemaExist(dbConnectionUrl, dbProperties, oDBType, dbRulesSchemaName, true)) {
      throw new IllegalStateException("Schema '" + dbRulesSchemaName + "' does not exist, or user '" + dbUsername + "' does not have access to it.");
    }
    if (!jdbcUtils.doesSchemaExist(dbConnectionUrl, dbProperties, oDBType, dbDataSchemaName, true)) {
      throw new IllegalStateException("Schema '" + dbDataSchemaName + "' does not exist, or user '" + dbUsername + "' does not have access to it.");
    }
    
    // The connection is closed when the block ends, so the util and model must not be used after
    // this method returns.
    try (Connection conn = jdbcUtils.getConnection(dbConnectionUrl, dbProperties)) {
      UpgradeDataModel model = new UpgradeDataModelImpl(conn, dbRulesSchemaName, dbDataSchemaName);
      DeployUpgradeVersionUtil util = new DeployUpgradeVersionUtil(model, buildName);
      // checkOnlyHighestRSV takes precedence over isDataOnly.
      if(checkOnlyHighestRSV){
    	  return util.getVersionFromRSV();
      }
      return isDataOnly ? util.getUpgradeFromVersionDataOnly() : util.getUpgradeFromVersion();
    }
  }

  /**
   * Returns true when no product row exists or the latest one belongs to a different build; no
   * tryConnection or schema check is done first.
   */
  public static boolean isSystemPreUpgrade(String jdbcDriverClassName, String dbConnectionUrl, String jdbcDriverJars,
          DBType oDbType,
          String dbUsername, String dbPassword,
          String dbRulesSchemaName, String dbDataSchemaName,
          String jdbcCustomProps, String buildName) throws Exception {
      Properties dbProperties = DatabaseContentsChecker.setupConnectionProperties(oDbType,
              dbUsername,
              dbPassword,
              dbRulesSchemaName,
              jdbcCustomProps);

      // Obtain JDBC connection utilities
      JDBCUtils jdbcUtils = new JDBCUtils();
      // Load the appropriate JDBC driver class
      jdbcUtils.loadDriverClass(jdbcDriverJars, jdbcDriverClassName);

      try (Connection conn = jdbcUtils.getConnection(dbConnectionUrl, dbProperties)) {
          UpgradeDataModel model = new UpgradeDataModelImpl(conn, dbRulesSchemaName, dbDataSchemaName);
          DeployUpgradeVersionUtil util = new DeployUpgradeVersionUtil(model, buildName);
          return util.isSystemPreUpgrade();
      }
  }
  
  /**
   * Obtain the Properties object needed by JDBCUtils to create database connections.
   * Includes setting up any custom connection properties needed.
   * 
   * @param oDBType
   * @param dbUsername
   * @param dbPassword
   * @param schemaName
   * @param jdbcCustomProps
   * @return
   * @throws Exception
   */
  private static Properties setupConnectionProperties(DBType oDBType, 
                                                      String dbUsername, 
                                                      String dbPassword, 
                                                      final String schemaName,
                                                      String jdbcCustomProps) 
                                                         throws Exception {
    // A null argument means "read from scripts/setupDatabase.properties"; an empty string skips
    // the file and is handed to the parser as is.
    if (null == jdbcCustomProps) {
      jdbcCustomProps = DatabaseContentsChecker.loadCustomJDBCProperties();
    }
    // Casing is adjusted per database before use, so the stored schemaName may differ from the
    // caller's text.
    final String normalizedSchema = oDBType.normalizeIdentifierCasing(schemaName);
    // Either both username and password are non-blank, or custom properties must be present;
    // username and password must be non-null, or trim throws.
    if ((dbUsername.trim().length() != 0 && dbPassword.trim().length() != 0) || jdbcCustomProps != null) {
        Properties dbProperties = new Properties();

        if (dbUsername.trim().length() > 0)
          dbProperties.setProperty("user", dbUsername);

        if (dbPassword.trim().length() > 0)
          dbProperties.setProperty("password", dbPassword);

        if (normalizedSchema.trim().length() > 0)
          dbProperties.setProperty("schemaName", normalizedSchema);

        JDBCUtils jdbcUtils = new JDBCUtils();
        // Custom properties are added last and overwrite user, password or schemaName set above.
        dbProperties.putAll(jdbcUtils.parsePropertiesString(jdbcCustomProps));
        // A schema name is required even when credentials are given; it may come from the custom
        // properties instead of the argument.
        if (!dbProperties.containsKey("schemaName") || dbProperties.getProperty("schemaName").trim().length() == 0)
          throw new Exception("Must provide database schema or username.");

        return dbProperties;
    } else {
      throw new Exception("Must provide database username and password or connection properties.");
    }
  }
  
  private static String loadCustomJDBCProperties() throws FileNotFoundException, IOException, SecurityException {
    Properties properties = new Properties();
    String jdbcCustomProps = null;
    // Resolved against the working directory, so callers must be started from the directory that
    // contains scripts.
    File setupDatabaseProps = new File(System.getProperty("user.dir") + System.getProperty("file.separator") + 
                                       "scripts" + System.getProperty("file.separator") + "setupDatabase.properties");
    try (FileInputStream fIS = new FileInputStream(setupDatabaseProps)) {
      properties.load(fIS);
      jdbcCustomProps = properties.getProperty("jdbc.custom.connection.properties");
    } catch (FileNotFoundException fnfEx) {
      throw fnfEx;
    } catch (SecurityException secEx) {
      throw secEx;
    } catch (IOException ioEx) {
      throw ioEx;
    }
    // A blank value is reported as null, so callers treat it the same as a missing key.
    if (jdbcCustomProps != null && jdbcCustomProps.trim().length() != 0)
      return jdbcCustomProps;
    else 
      return null;
  }
}
