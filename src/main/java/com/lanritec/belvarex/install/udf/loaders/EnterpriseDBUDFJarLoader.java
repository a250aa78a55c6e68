/*
 * Installs or replaces a jar in each selected schema on a PostgreSQL-compatible server through the
 * sqlj functions, and on a first install appends the jar to that schema's class path.
 * installJarOnEnterpriseDB uppercases the schema names, takes the set from getSchemasToLoad, and
 * for each schema checks the jar repository by name before calling the replace or install method.
 * Repository names are the schema and the jar name concatenated with no separator, and all three
 * helpers build them the same way, so the lookup finds the entry that install wrote. A
 * SQLException stops the loop and is rethrown after it is logged.
 */
package com.lanritec.belvarex.install.udf.loaders;

import com.lanritec.belvarex.install.ConnectionWrapper;
import com.lanritec.belvarex.install.Loggable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Logger;

public class EnterpriseDBUDFJarLoader extends AbstractUDFJarLoader {

  /**
   * Contains the version-information for this file, available as a static constant.
   */

  private static final String VERSION = "$Id: EnterpriseDBUDFJarLoader.java 182937 2016-03-21 13:48:52Z jdoe $";

  private static Logger logger = Logger.getLogger(EnterpriseDBUDFJarLoader.class.getSimpleName());
  private Loggable oLog = new Loggable(logger);

  /**
   * The class-path functions read and write one schema's class path; install and replace each take
   * the bytes, the name and a boolean.
   */
  private static final String sPGSetClassPath = "select sqlj.set_classpath(?, ?)";
  private static final String sPGGetClassPath = "select sqlj.get_classpath(?)";
  private static final String sPGCheckForJar = "select jarname from sqlj.jar_repository";
  private static final String sPGInstallJar = "select sqlj.install_jar(?, ?, ?)";
  private static final String sPGReplaceJar = "select sqlj.replace_jar(?, ?, ?)";
  /**
   * Passed as the third argument to both install and replace; it is false for every call in this
   * class.
   */
  private static final boolean sPGDescriptorVar = false;

  /**
   * Constructor for the EnterpriseDBUDFJarLoader
   * 
   * @param handler
   */
  public EnterpriseDBUDFJarLoader(ConnectionWrapper connection, String jarPath, String jarName, boolean dataOnly, boolean rulesOnly, Handler handler) {
    super(connection, jarPath, jarName, dataOnly, rulesOnly, handler);
  }

  public EnterpriseDBUDFJarLoader(UDFJarLoaderBuilder builder) {
    this(builder.getConnection(), builder.getJarPath(), builder.getJarName(), builder.isDataOnly(), builder.isRulesOnly(), builder.getLogHandler());

  }

  @Override
  public void load() throws SQLException, IOException {
    installJarOnEnterpriseDB();
  }

  /**
   * Installs the UDF library jar into PostgreSQL. If the jar is already installed, it is overwritten with the contents of the specified jar.
   * 
   * @throws java.io.IOException
   * @throws java.sql.SQLException
   */
  private void installJarOnEnterpriseDB() throws SQLException, IOException {
    File jarFile = new File(jarPath);
    String dataSchema = connection.getDataSchema().toUpperCase();
    String rulesSchema = connection.getRulesSchema().toUpperCase();
    // An empty set, as when the schemas differ and both only-flags are set, is not reported here;
    // the loop simply does not run.
    Set<String> schemas = getSchemasToLoad(rulesSchema, dataSchema);
    try {
      // The inner handler logs and rethrows, and the outer handler logs again with the banner, so
      // one SQLException produces both messages. Work already committed for an earlier schema
      // stays in place.
      try {
        for (String schema : schemas) {
          if (isJarLoadedEnterpriseDB(schema, jarName, connection)) {
            replaceJarOnEnterpriseDB(jarFile, schema, jarName, connection);
          } else {
            loadJarIntoEnterpriseDB(jarFile, schema, jarName, connection);
          }
          oLog.writeMessage("Jar file successfully loaded to schema " + schema);
        }
      } catch (SQLException ex) {
        oLog.writeErrorException(ex, "Encounter a problem while preparing the calls for installing the jar and setting the classpath for the schema");
        throw ex;
      }
    } catch (SQLException ex) {
      oLog.writeErrorException(ex, "Encountered a database problem when attempting to load jar onto PostgreSQL");
      oLog.writeMessage("\n*****************************************************************************************************\n\n" + "Encountered database error "
          + "attempting to load UDF library onto PostgreSQL, " + "clean schema before running again.\n\n"
          + "*****************************************************************************************************");
      throw ex;
    }
  }

  /**
   * Indicates whether the specified jar file is already loaded into PostgreSQL.
   * 
   * @param aSchema
   * @param aPGJarName
   * @param aConnection
   * @throws java.sql.SQLException
   */
  private boolean isJarLoadedEnterpriseDB(String aSchema, String aPGJarName, ConnectionWrapper aConnection) throws SQLException {
    // Example: schema "APP" and jar "udfs" give "APPudfs". The match below is exact and
    // case-sensitive.
    String installedJarName = aSchema + aPGJarName;
    Statement stmt = aConnection.createStatement();
    try {
      // The method reads every repository row rather than filtering in SQL, and returns on the
      // first equal name; rows with a null name are skipped.
      ResultSet results = stmt.executeQuery(sPGCheckForJar);
      try {
        while (results.next()) {
          String pgJarName = results.getString(1);
          if ((pgJarName != null) && pgJarName.equals(installedJarName)) {
            oLog.writeMessage("Jar is already loaded--replacing it.");
            return true;
          }
        }
        // Reached only after every row has been scanned without a match, which includes an empty
        // repository.
        oLog.writeMessage("Jar is not already loaded.");
        return false;
      } finally {
        results.close();
      }
    } finally {
      stmt.close();
    }
  }

  /**
   * Replaces a previously-loaded jar file in PostgreSQL with the specified jar file.
   * 
   * @param aJarFile
   * @param aPGJarName
   * @param aConnection
   * @throws java.sql.SQLException
   * @throws java.io.FileNotFoundException
   */
  private void replaceJarOnEnterpriseDB(File aJarFile, String aSchema, String aPGJarName, ConnectionWrapper aConnection) throws SQLException, FileNotFoundException {
    // This uses the same concatenated name as the lookup, so the replace targets the entry that
    // isJarLoadedEnterpriseDB found. The class path already lists that name and is not touched.
    String installedJarName = aSchema + aPGJarName;
    FileInputStream inputStream;
    try {
      inputStream = new FileInputStream(aJarFile);
    } catch (FileNotFoundException ex) {
      oLog.writeErrorException(ex, "Could not find jar file \"" + aJarFile.getName() + "\"");
      throw ex;
    }
    try {
      CallableStatement stmt = aConnection.prepareCall(sPGReplaceJar);
      try {
        stmt.setBinaryStream(1, inputStream, (int) aJarFile.length());
        stmt.setString(2, installedJarName);
        stmt.setBoolean(3, sPGDescriptorVar);
        stmt.execute();
        // The replace is committed at once, so the new bytes persist even if a later schema in the
        // loop fails.
        aConnection.commit();
      } finally {
        stmt.close();
      }
    } finally {
      try {
        inputStream.close();
      } catch (IOException ex) {
        oLog.writeErrorException(ex, "Encountered problem accessing jar file " + aJarFile);
      }
    }
  }

  /**
   * Loads the specified jar file into PostgreSQL.
   * 
   * @param aJarFile
   * @param aPGJarName
   * @param aConnection
   * @throws java.sql.SQLException
   * @throws java.io.FileNotFoundException
   */
  private void loadJarIntoEnterpriseDB(File aJarFile, String aSchema, String aPGJarName, ConnectionWrapper aConnection) throws SQLException, FileNotFoundException {
    String installedJarName = aSchema + aPGJarName;
    // Built from the schema's current class path before the install, then written back after it.
    String newClassPath = "";
    FileInputStream inputStream;
    try {
      inputStream = new FileInputStream(aJarFile);
    } catch (FileNotFoundException ex) {
      oLog.writeErrorException(ex, "Could not find jar file \"" + aJarFile.getName() + "\"");
      throw ex;
    }
    try {
      CallableStatement stmt = aConnection.prepareCall(sPGInstallJar);
      CallableStatement CPstmt = aConnection.prepareCall(sPGSetClassPath);
      // All three statements are prepared up front and closed together in the finally below.
      CallableStatement checkCPstmt = aConnection.prepareCall(sPGGetClassPath);

      try {
        checkCPstmt.setString(1, aSchema);
        ResultSet currCP = checkCPstmt.executeQuery();
        try {
          // A single row is read; a null value is treated as a schema with no class path yet.
          currCP.next();
          String currCPStr = currCP.getString(1);
          if (currCPStr != null) {
            // Entries are separated by colons; for example, existing "APPa" plus new "APPudfs"
            // gives "APPa:APPudfs".
            newClassPath = currCPStr + ":" + installedJarName;
          } else {
            newClassPath = installedJarName;
          }
        } finally {
          currCP.close();
        }

        stmt.setBinaryStream(1, inputStream, (int) aJarFile.length());
        stmt.setString(2, installedJarName);
        stmt.setBoolean(3, sPGDescriptorVar);
        // The install is committed before set_classpath runs, so the path names a jar that already
        // exists; if set_classpath then fails, the jar stays installed but is not on the path.
        stmt.execute();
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
    } finally {
      // A failure to close the stream is only logged, so it never replaces an exception from the
      // database calls.
      try {
        inputStream.close();
      } catch (IOException ex) {
        oLog.writeErrorMessage("Encountered problem accessing jar file " + aJarFile + ": " + ex.toString());
      }
    }
  }
}
