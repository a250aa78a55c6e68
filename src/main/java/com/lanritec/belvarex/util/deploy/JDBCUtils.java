/*
 * Helpers for deployment-time database work over plain JDBC. They load a driver class from jar
 * files at run time, build connection Properties from a string or file, open and test connections,
 * run a query into a string, and check or create schemas, tables and columns. Drivers from the
 * jars get their own URLClassLoader and are registered with DriverManager wrapped in
 * ClassLoaderDriverProxy, so a driver loaded this way must be loaded before getConnection can
 * reach it. The existence checks build a catalog query per database type and pass it to
 * executeQuery, which opens, uses and closes its own connection on every call.
 */
package com.lanritec.belvarex.util.deploy;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.InvalidParameterException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * JDBC utilities
 */                     
public class JDBCUtils
{
  public static final String VERSION = "$Id: JDBCUtils.java 194187 2016-05-24 10:02:00Z BuildUser $";

  /**
   * Database type keys matched by the String-based methods with equalsIgnoreCase, so "MSSQL" and
   * "mssql" select the same branch.
   */
  public static final String MSSQL    = "mssql";
  public static final String POSTGRES = "postgres";
  public static final String ORACLE   = "oracledate";
  public static final String UDB      = "udb"; 
  public static final String DB2ZOS   = "db2zos"; 

  /**************************************************************************
  * Wraps a driver loaded by a separate class loader so it can be registered
  * with the DriverManager
  */
  class ClassLoaderDriverProxy implements java.sql.Driver
  {
    /**
     * The driver instance created through the jar class loader; every method except
     * getWrappedDriverClass and getParentLogger forwards to it unchanged.
     */
    private java.sql.Driver mDriver;
    ClassLoaderDriverProxy(java.sql.Driver d)
    {
      mDriver = d;
    }
    public boolean acceptsURL(String u) throws java.sql.SQLException
    {
      return mDriver.acceptsURL(u);
    }
    public Connection  connect(String u, java.util.Properties p) throws java.sql.SQLException
    {
      return mDriver.connect(u,p);
    }
    public int getMajorVersion()
    {
      return mDriver.getMajorVersion();
    }
    public int getMinorVersion()
    {
      return mDriver.getMinorVersion();
    }
    public DriverPropertyInfo[] getPropertyInfo(String u, java.util.Properties p) throws java.sql.SQLException
    {
      return mDriver.getPropertyInfo(u, p);
    }
    public boolean jdbcCompliant()
    {
      return mDriver.jdbcCompliant();
    }
    /**
     * Lets the loading methods find an already registered proxy by the wrapped driver's class
     * name, compared against the dotted name passed as aDriverClass.
     */
    public String getWrappedDriverClass()
    {
      return mDriver.getClass().getCanonicalName();
    }
    
    /**
     * Always throws, so asking this proxy for a parent logger yields
     * SQLFeatureNotSupportedException whatever the wrapped driver supports.
     */
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
  };


  /***************************************
   * Add a driver to the classpath
   */
  public boolean loadDriverClass(String[] aJarPaths, String aDriverClass) throws Exception
  {

    // Registered drivers are scanned first: if a proxy already wraps aDriverClass, true is
    // returned at once without reading aJarPaths, so repeated calls do not stack class loaders or
    // duplicate registrations.
    Driver driver;
    Enumeration e = DriverManager.getDrivers();
    while (e.hasMoreElements()) {
      driver = (Driver)e.nextElement();
      // Drivers registered directly rather than through this proxy are skipped, so a same-named
      // driver on the normal classpath does not stop loading from the jars.
      if ( !(driver instanceof ClassLoaderDriverProxy) )
        continue;
      ClassLoaderDriverProxy proxyDriver = (ClassLoaderDriverProxy)driver;
      if ( aDriverClass.equals(proxyDriver.getWrappedDriverClass()) )
        return(true);
    }

    // Create a class loader from the passed in jar files
    URL sURLs[] = new URL[aJarPaths.length];
    // Each path is trimmed before becoming a file URL, so entries like " a.jar" from a split list
    // still resolve.
    for (int i = 0; i < aJarPaths.length; ++i)    {
      sURLs[i] = new File(aJarPaths[i].trim()).toURI().toURL();
    }
    // The application's class loader is the parent, so classes it already sees are found there
    // first and the jars only supply what it lacks.
    URLClassLoader dbCl = new URLClassLoader( sURLs, getClass().getClassLoader() ) ;

    // Initializing the class runs the driver's static setup; the instance is wrapped because
    // DriverManager only hands out drivers whose class is visible to the caller's class loader,
    // and the proxy class comes from this code's own loader.
    Driver d = (Driver)Class.forName(aDriverClass, true, dbCl).newInstance();
    // Register the driver through a proxy
    DriverManager.registerDriver(new ClassLoaderDriverProxy(d));

    return true;
  }

  /***************************************
   * Add a driver to the classpath
   */
  public boolean loadDriverClass(String aDriverPaths, String aDriverClass) throws Exception
  {
    // Splits on runs of the path separator: with ":" the pattern is "[:]+", so "a.jar::b.jar"
    // gives ["a.jar","b.jar"]; the array overload then applies its early return for an already
    // loaded class.
    String pathsep = System.getProperty("path.separator");
    String[] paths = aDriverPaths.split("[" + pathsep + "]+");

    return loadDriverClass(paths, aDriverClass);
  }

  /***************************************
   * Add a driver to the classpath
   */
  public boolean loadDriverClassAfterDeRegisteringExisting(String aDriverPaths, String aDriverClass) throws Exception
  {
    // Unlike loadDriverClass this never returns early: every proxy wrapping aDriverClass is
    // deregistered, then the driver is loaded from aDriverPaths and registered again, letting a
    // different jar take the place of one loaded before.
    String pathsep = System.getProperty("path.separator");
    String[] aJarPaths = aDriverPaths.split("[" + pathsep + "]+");

    Driver driver;
    Enumeration e = DriverManager.getDrivers();
    while (e.hasMoreElements()) {
      driver = (Driver)e.nextElement();
      if ( !(driver instanceof ClassLoaderDriverProxy) )
        continue;
      ClassLoaderDriverProxy proxyDriver = (ClassLoaderDriverProxy)driver;
      if ( aDriverClass.equals(proxyDriver.getWrappedDriverClass()) )
      {
        // Only proxies for this class name are removed; other drivers stay registered.
        DriverManager.deregisterDriver(driver);
      }
    }

    // Create a class loader from the passed in jar files
    URL sURLs[] = new URL[aJarPaths.length];
    for (int i = 0; i < aJarPaths.length; ++i)    {
      sURLs[i] = new File(aJarPaths[i].trim()).toURI().toURL();
    }
    URLClassLoader dbCl = new URLClassLoader( sURLs, getClass().getClassLoader() ) ;

    Driver d = (Driver)Class.forName(aDriverClass, true, dbCl).newInstance();
    // Register the driver through a proxy
    DriverManager.registerDriver(new ClassLoaderDriverProxy(d));

    return true;
  }

  /**
   *
   * @param aPropString
   * // a=property1;b=property2;c=property3
   */
  public Properties parsePropertiesString(String aPropString)
  {
    // Null or empty input yields empty Properties. Each ';'-separated entry must split on '=' into
    // exactly two parts: "a=1; b = 2" gives a=1 and b=2, while "a=1;;b=2" fails on the empty
    // entry, "a=" fails for lack of a value, and "url=x=y" fails because it splits into three
    // parts.
    Properties props = new Properties();
    if ( aPropString != null && aPropString.length() > 0 )
    {
      String[] propNVs = aPropString.split(";");
      for (String property : propNVs) {
        String[] namevalue = property.split("=");
        if ( namevalue.length != 2 ) {
          throw new InvalidParameterException("Custom property '" + property + "' is formatted incorrectly.");
        } else {
          // Names and values are trimmed; a repeated name keeps the last value because put
          // overwrites.
          props.put(namevalue[0].trim(), namevalue[1].trim());
        }
      }
    }
    return props;
  }

  /**
   *
   * @param aPropString
   * // a=property1;b=property2;c=property3
   */
  public Properties parsePropertiesString(String aPropString, boolean failOnError)
  {
    // Any exception from the strict parser is printed to standard error; with failOnError the
    // whole JVM exits with status 1, otherwise empty Properties are returned, so entries parsed
    // before the bad one are discarded.
    Properties props = null;
    try {
      props = parsePropertiesString(aPropString);
    } catch ( Exception e) {
      System.err.println("Exception parsing properties: "+ e.getMessage() );
      if ( failOnError ) {
        System.exit(1) ;
      }
      else {
        props = new Properties();
      }
    }
    return props ;
  }

  /**  
   * obtain Properties from property file for jdbc connection
   */
  public Properties parsePropertiesFile(String fileName)
    throws IOException  {
    
    Properties props = new Properties();
    Reader r = null;
    // The reader is opened before the try, so a missing file throws with nothing to close; once it
    // is open, finally closes it even when load fails.
    r = new FileReader(new File(fileName));
    try {
      props.load(r);
    } finally {
      r.close();
    }
    return props;   
  }

  public Connection getConnection(String aJDBCUrl, Properties aConnectionProperties) throws Exception
  {
    // A driver accepting aJDBCUrl must already be registered; the caller owns the returned
    // connection and must close it.
    return DriverManager.getConnection(aJDBCUrl, aConnectionProperties);
  }

  public void tryConnection(String aJDBCUrl, Properties aConnectionProperties) throws Exception
  {
    // Opens one connection and fetches its metadata as a check; any failure propagates as an
    // exception, returning normally means success, and the connection is closed either way.
    Connection c = null;
    try {
      c = getConnection(aJDBCUrl, aConnectionProperties);
      c.getMetaData();		
    } finally {
      // Close connection 
      if ( c != null ) c.close();	 	
    }
  }

  public String executeQuery(String aJDBCUrl, Properties aConnectionProperties, String aQuery, boolean aReturnFirstScalarOnly) throws Exception
  {
    // Stays "" when the statement yields an update count rather than a result set, or when
    // first-scalar mode finds no row.
    String result = "";
    Connection c = null;
    Statement stmt = null;
    ResultSet rs = null;
 	
    try {
      c = getConnection(aJDBCUrl, aConnectionProperties);
      // Turn on autocommit
      c.setAutoCommit(true);
  
     stmt = c.createStatement();
     // execute accepts any statement; true means a result set is available, while an update count
     // is not reported.
     boolean bHasResultSet = stmt.execute(aQuery);
  
      if ( bHasResultSet )
      {
        // Get result set 
        rs = stmt.getResultSet();
  
        // Full mode writes each column followed by a comma and each row followed by a newline,
        // with no header: rows (1,a) and (2,b) give "1,a,\n2,b,\n", and a SQL NULL appends the
        // text "null".
        if ( ! aReturnFirstScalarOnly )
        {
          ResultSetMetaData rsmd = rs.getMetaData();
          int colCount = rsmd.getColumnCount();
  
          // TODO: add column titles
          StringBuilder sb = new StringBuilder(4096);
          while (rs.next()) {
            for ( int i = 1 ; i <= colCount ; i++ ) {
              sb.append(rs.getString(i)).append(",");
            }
            sb.append("\n");
          }
          result = sb.toString();
        }
        else {
          // First-scalar mode reads only column 1 of the first row and returns null when that
          // value is SQL NULL, which the callers here treat as absent.
          boolean bRow = rs.next();
          if ( bRow )
          {
            result = rs.getString(1);
          }
        }
  
      }

      return result;
    } finally {
      // Resources are closed in reverse order of opening, and close errors are swallowed so they
      // cannot replace the returned value or an exception already thrown.
      if ( rs != null ) {
        try { rs.close(); } catch ( Exception ignore) {}
      }
      if ( stmt != null ) {
        try { stmt.close(); } catch ( Exception ignore) {}
      }
      if ( c != null )  {
        try { c.close(); } catch ( Exception ignore) {}
      }
    }
  }

  /**
   * Escapes single quotes for use inside a SQL string literal
   */
  private static String escapeLiteral(String value)
  {
    // Doubling each quote keeps the value inside one literal: it's becomes 'it''s' once wrapped.
    return value.replace("'", "''");
  }


  public boolean doesSchemaExist(String aJDBCUrl, Properties aConnectionProperties, String dbType, String aSchema, boolean requireDB2Schema) throws Exception
  {
    // Null or empty schema is rejected before any database access.
    if (aSchema == null || "".equals(aSchema))
    {
      throw new Exception("Schema cannot be null or empty");
    }
 
    // For DB2 (UDB and z/OS) the schema is assumed to exist unless the check is required
    if (!requireDB2Schema && (DB2ZOS.equalsIgnoreCase(dbType) || UDB.equalsIgnoreCase(dbType))) {
    	// With requireDB2Schema false, UDB and DB2ZOS report true without connecting.
    	return true;
    }
    
    String aSQL;
    // Every branch compares against the upper-cased schema; MSSQL and POSTGRES also upper-case the
    // catalog column, making their match case-insensitive, while the others compare with the name
    // as stored.
    if (MSSQL.equalsIgnoreCase(dbType))
    {
      aSQL = "SELECT NAME FROM SYS.SCHEMAS WHERE UPPER(NAME) = '" + escapeLiteral(aSchema.toUpperCase()) + "'";
    }
    else if (UDB.equalsIgnoreCase(dbType))
    {
      aSQL = "SELECT SCHEMANAME FROM SYSCAT.SCHEMATA WHERE SCHEMANAME = '" + escapeLiteral(aSchema.toUpperCase()) + "'";
    }
    else if (POSTGRES.equalsIgnoreCase(dbType))
    {
      aSQL = "SELECT nspname FROM pg_namespace WHERE upper(nspname) = '" + escapeLiteral(aSchema.toUpperCase()) + "'";
    }
    else if (ORACLE.equalsIgnoreCase(dbType))
    {
      aSQL = "SELECT USERNAME FROM ALL_USERS WHERE USERNAME = '" + escapeLiteral(aSchema.toUpperCase()) + "'";
    }
    else if (DB2ZOS.equalsIgnoreCase(dbType))
    {
    	// For DB2ZOS a schema counts as existing only when SYSIBM.SYSTABLES has a row with that
    	// CREATOR, so a schema holding no tables reports false.
    	aSQL = "SELECT CREATOR FROM SYSIBM.SYSTABLES WHERE CREATOR = '" + escapeLiteral(aSchema.toUpperCase()) + "'";
    }
    else
    {
      throw new Exception("Database type not recognized :" + dbType);
    }

    // Only the first column of the first row matters; no row gives "" and a NULL value gives null,
    // both meaning absent.
    String result = executeQuery(aJDBCUrl, aConnectionProperties, aSQL, true);

    if (result == null || "".equals(result))
      return false ;
    else
      return true ; 

  }

  public boolean doesTableExist(String aJDBCUrl, Properties aConnectionProperties, String dbType, String aSchema, String aTableName) throws Exception
  {
    if (aSchema == null || "".equals(aSchema))
  
    {
      throw new Exception("Schema cannot be null or empty");
    }
    if (aTableName == null || "".equals(aTableName))
    {
      throw new Exception("Table name cannot be null or empty");
    }

    String aSQL;
    // UDB, ORACLE and DB2ZOS upper-case schema and table before matching; POSTGRES and MSSQL
    // compare the names exactly as given, so their case must match the catalog.
    if (UDB.equalsIgnoreCase(dbType))
    {
      aSQL = "SELECT COUNT(*) FROM SYSCAT.TABLES WHERE TABSCHEMA = '" + escapeLiteral(aSchema.toUpperCase()) + "' and TABNAME = '" + escapeLiteral(aTableName.toUpperCase()) + "'";
    }
    else if ( POSTGRES.equalsIgnoreCase(dbType) || MSSQL.equalsIgnoreCase(dbType) )
    {
      aSQL = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = '" + escapeLiteral(aSchema) + "' AND TABLE_NAME = '" + escapeLiteral(aTableName) + "'";
    }
    else if (ORACLE.equalsIgnoreCase(dbType))
    {
      aSQL = "SELECT COUNT(*) FROM ALL_TABLES WHERE TABLE_NAME = '" + escapeLiteral(aTableName.toUpperCase()) + "'" + " AND OWNER = '" + escapeLiteral(aSchema.toUpperCase()) + "'";
    }
    else if (DB2ZOS.equalsIgnoreCase(dbType))
    {
      aSQL = "SELECT COUNT(*) FROM SYSIBM.SYSTABLES WHERE CREATOR = '" + escapeLiteral(aSchema.toUpperCase()) + "' AND NAME ='" + escapeLiteral(aTableName.toUpperCase()) + "'";
    }  
    else
    {
      throw new Exception("Database type not recognized :" + dbType);
    }

    String result = executeQuery(aJDBCUrl, aConnectionProperties, aSQL, true);
    // COUNT(*) returns one row; "0" or null means absent and any other count, such as "1", means
    // present.
    if (result == null || "0".equals(result))
      return false ;
    else
      return true ; 
  }

  public boolean isTableEmpty(String aJDBCUrl, Properties aConnectionProperties, String dbType, String aSchema, String aTableName) throws Exception
  {
    // Builds schema.table upper-cased by default, while POSTGRES and MSSQL keep the given case; a
    // missing table makes the query, and so this method, throw.
    String aSQL = "select count(*) from " + aSchema.toUpperCase() + "." + aTableName.toUpperCase();
    if ( POSTGRES.equalsIgnoreCase(dbType) || MSSQL.equalsIgnoreCase(dbType) )
    {
      aSQL = "select count(*) from " + aSchema + "." + aTableName;
    }
    String result = executeQuery(aJDBCUrl, aConnectionProperties, aSQL, true);
    // A count of "0" or null gives true; "12" gives false.
    if (result == null || "0".equals(result))
      return true ;
    return false ;
  }

  public boolean doesSchemaExist(String aJDBCUrl, Properties aConnectionProperties, DBType dbType, String aSchema, boolean requireDB2Schema) throws Exception
  {
    // The DBType overloads pass dbType.getPropString() to the String versions, whose branches need
    // that string to equal one of the type keys ignoring case.
    return doesSchemaExist(aJDBCUrl, aConnectionProperties, dbType.getPropString(), aSchema, requireDB2Schema);
  }

  public boolean doesTableExist(String aJDBCUrl, Properties aConnectionProperties, DBType dbType, String aSchema, String aTableName) throws Exception
  {
    return doesTableExist(aJDBCUrl, aConnectionProperties, dbType.getPropString(), aSchema, aTableName);
  }

  public boolean isTableEmpty(String aJDBCUrl, Properties aConnectionProperties, DBType dbType, String aSchema, String aTableName) throws Exception
  {
    return isTableEmpty(aJDBCUrl, aConnectionProperties, dbType.getPropString(), aSchema, aTableName);
  }

  /**
   * Creates the schema (on Oracle, the user of that name). DB2 schemas are left to the database
   * unless requireDB2Schema is set.
   */
  public void createSchema(String aJDBCUrl, Properties aConnectionProperties, DBType dbType, String aSchema, boolean requireDB2Schema) throws Exception
  {
    // Unlike doesSchemaExist, an empty schema raises IllegalArgumentException here.
    if (aSchema == null || "".equals(aSchema))
    {
      throw new IllegalArgumentException("Schema cannot be empty");
    }
    // DB2 schemas are skipped without connecting unless requireDB2Schema is set.
    if ((dbType == DBType.DB2ZOS || dbType == DBType.DB2LUW) && !requireDB2Schema)
    {
      return;
    }
    // The name is quoted only when it is not a plain identifier.
    String schemaIdentifier = enquoteIdentifier(aSchema);
    String aSQL;
    switch (dbType)
    {
      case ORACLE:
        // The ORACLE branch creates a user named after the schema, with the same identifier text
        // as its password.
        aSQL = "CREATE USER " + schemaIdentifier + " IDENTIFIED BY " + schemaIdentifier;
        break;
      case MSSQL:
      case POSTGRES:
      case DB2ZOS:
      case DB2LUW:
        aSQL = "CREATE SCHEMA " + schemaIdentifier;
        break;
      default:
        throw new Exception("Database type not recognized :" + dbType);
    }
    // try-with-resources closes the statement and then the connection even when execute throws.
    try (Connection conn = getConnection(aJDBCUrl, aConnectionProperties);
         Statement stmt = conn.createStatement())
    {
      stmt.execute(aSQL);
    }
  }

  /**
   * Returns those of desiredColumns that the table lacks; column names are compared in upper case.
   */
  public Set<String> getMissingColumnsForTable(String url, Properties connectionProperties, DBType dbType, String schema, String table,
      Set<String> desiredColumns) throws Exception
  {
    // Schema and table are cased by DBType before the metadata lookup, since getColumns matches
    // catalog names as stored.
    String formattedSchema = dbType.normalizeIdentifierCasing(schema);
    String formattedTable = dbType.normalizeIdentifierCasing(table);
    Set<String> columns = new HashSet<String>();
    try (Connection conn = getConnection(url, connectionProperties);
         ResultSet rs = conn.getMetaData().getColumns(null, formattedSchema, formattedTable, "%"))
    {
      while (rs.next())
      {
        // getColumns takes patterns, so the table name is checked again for an exact match
        if (formattedTable.equalsIgnoreCase(rs.getString("TABLE_NAME")))
        {
          // Column names are kept upper-cased so the later comparison ignores case.
          columns.add(rs.getString("COLUMN_NAME").toUpperCase());
        }
      }
    }
    Set<String> missing = new HashSet<String>();
    // Entries come back with their original spelling: desired {"id","Name"} against a table
    // holding only ID gives {"Name"}, and when no table matches every desired column is returned.
    for (String column : desiredColumns)
    {
      if (!columns.contains(column.toUpperCase()))
      {
        missing.add(column);
      }
    }
    return missing;
  }

  // Plain identifiers stay as they are; others are delimited with double quotes
  private static String enquoteIdentifier(String identifier)
  {
    // A plain identifier starts with a letter or underscore and continues with letters, digits, _,
    // $ or #: "app_1" stays bare, "my-schema" is wrapped in double quotes, and an embedded double
    // quote is doubled.
    if (identifier.matches("[A-Za-z_][A-Za-z0-9_$#]*"))
    {
      return identifier;
    }
    return "\"" + identifier.replace("\"", "\"\"") + "\"";
  }

  /********************************************************************************************
   * Formats identifiers like columns, tables, catalogs, schemas
   */
  public static String formatIdentifier(String identifier, String dbType) {
    // MSSQL keeps the case, POSTGRES lower-cases, and any other value, null included since
    // equalsIgnoreCase(null) is false, upper-cases.
    if (MSSQL.equalsIgnoreCase(dbType))
      return identifier;
    else if (POSTGRES.equalsIgnoreCase(dbType))
      return identifier.toLowerCase();
    else
      return identifier.toUpperCase();
  }

  /********************************************************************************************
   * Helpers that close quietly, ignoring errors
   */
  public static void close(ResultSet rs) {
    // Null is accepted; only SQLException from close is ignored, while runtime exceptions still
    // propagate.
    if (rs != null) {
      try {
        rs.close();
      } catch (SQLException e) {
        // do nothing
      }
    }
  }
  public static void close(Statement stmt) {
    if (stmt != null) {
      try {
        stmt.close();
      } catch (SQLException e) {
        // do nothing
      }
    }
  }
  public static void close(Connection conn) {
    if (conn != null) {
      try {
        conn.close();
      } catch (SQLException e) {
        // do nothing
      }
    }
  }
}
