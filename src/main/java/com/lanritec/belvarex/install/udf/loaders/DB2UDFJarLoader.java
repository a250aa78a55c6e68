/*
 * Installs or replaces a jar in each schema chosen by getSchemasToLoad on DB2, using the sqlj
 * system procedures. load delegates to installJarOnDB2, which uppercases both schema names and,
 * for each schema, asks isJarLoaded whether the catalog already counts a matching jar, then calls
 * replaceJarOnDB2 or loadJarIntoDB2. Both writers open the jar file as a stream, bind it to a
 * prepared call with the schema-qualified name, commit when the connection is not in auto-commit,
 * and close the statement and the stream in finally blocks. Any SQLException ends the whole run
 * after a banner is logged.
 */
package com.lanritec.belvarex.install.udf.loaders;

import com.lanritec.belvarex.install.ConnectionWrapper;
import com.lanritec.belvarex.install.Loggable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Logger;

public class DB2UDFJarLoader extends AbstractUDFJarLoader {

  /**
   * Contains the version-information for this file, available as a static constant.
   */

  private static final String VERSION = "$Id: DB2UDFJarLoader.java 182937 2016-03-21 13:48:52Z jdoe $";

  /**
   * The logger is static, so every instance of this class shares it; oLog is the per-instance
   * wrapper that all messages here go through.
   */
  private static Logger logger = Logger.getLogger(DB2UDFJarLoader.class.getSimpleName());
  private Loggable oLog = new Loggable(logger);

  /**
   * The install procedure takes the jar bytes, the qualified jar name and a third integer, which
   * loadJarIntoDB2 passes as 0; the replace procedure takes only the bytes and the name.
   */
  public static final String sInstallJar = "call sqlj.db2_install_jar(?, ?, ?)";
  public static final String sReplaceJar = "call sqlj.db2_replace_jar(?, ?)";
  /**
   * Counts catalog rows for one schema and jar id; isJarLoaded binds the schema as given and the
   * jar name uppercased.
   */
  public static final String sCheckForJar = "select count(*) from sysibm.sysjarobjects where jarschema = ? and jar_id = ?";

  /**
   * Constructor for the DB2UDFJarLoader
   * 
   * @param handler
   */
  public DB2UDFJarLoader(ConnectionWrapper connection, String jarPath, String jarName, boolean dataOnly, boolean rulesOnly, Handler handler) {
    super(connection, jarPath, jarName, dataOnly, rulesOnly, handler);
  }

  public DB2UDFJarLoader(UDFJarLoaderBuilder builder) {
    this(builder.getConnection(), builder.getJarPath(), builder.getJarName(), builder.isDataOnly(), builder.isRulesOnly(), builder.getLogHandler());
  }

  @Override
  public void load() throws SQLException, IOException {
    installJarOnDB2();
  }

  /**
   * Installs the UDF library jar into DB2. If the jar is already installed, it is overwritten with the contents of the specified jar.
   * 
   * @throws java.io.IOException
   * @throws java.sql.SQLException
   */
  private void installJarOnDB2() throws IOException, SQLException {
    File jarFile = new File(jarPath);
    // Uppercasing both names here means the set and every later call see the same form. Example:
    // data "app" and rules "App" are equal ignoring case, so the set is {"APP"} and the jar is
    // loaded once; with "APP" and "RULES" and dataOnly set, only "APP" is loaded.
    String dataSchema = connection.getDataSchema().toUpperCase();
    String rulesSchema = connection.getRulesSchema().toUpperCase();
    Set<String> schemas = getSchemasToLoad(rulesSchema, dataSchema);
    try {
      // When the schemas differ and both dataOnly and rulesOnly are set, the set is empty; this
      // message is logged and the loop below does nothing.
      if (schemas.isEmpty()) {
        oLog.writeMessage("No schemas selected, no jar will be loaded");
      }

      // A HashSet has no fixed order, so with two schemas either one may be loaded first.
      for (String schema : schemas) {
        if (isJarLoaded(schema, jarName, connection)) {
          replaceJarOnDB2(jarFile, schema, jarName, connection);
        } else {
          loadJarIntoDB2(jarFile, schema, jarName, connection);
        }
        oLog.writeMessage("Jar file successfully loaded to schema " + schema + ".");
      }
    } catch (SQLException ex) {
      // A failure in the second schema leaves the first already committed, which is why the banner
      // asks for the schema to be cleaned before a rerun. An IOException is not caught here and
      // propagates without the banner.
      oLog.writeMessage("Encountered a database problem when attempting to load jar onto DB2: " + ex.getMessage());
      oLog.writeMessage("\n*****************************************************************************************************\n\n" + "Encountered database error attempting to load UDF library onto DB2, "
          + "clean schema before running again.\n\n*****************************************************************************************************");
      throw ex;
    }
  }

  /**
   * Loads the specified jar file into DB2.
   * 
   * @param aJarFile
   * @param aSchema
   * @param aDB2JarName
   * @throws java.sql.SQLException
   * @throws java.io.FileNotFoundException
   */
  private void loadJarIntoDB2(File aJarFile, String aSchema, String aDB2JarName, ConnectionWrapper aConnection) throws SQLException, FileNotFoundException {
    FileInputStream inputStream;
    try {
      // Opening the file first means a missing jar is reported before any statement is prepared on
      // the database.
      inputStream = new FileInputStream(aJarFile);
    } catch (FileNotFoundException ex) {
      oLog.writeErrorMessage("Could not find jar file \"" + aJarFile.getName() + "\"");
      throw ex;
    }
    try {
      // The qualified name is the schema and the jar name joined by a dot and uppercased; for
      // example "APP" and "udfs" give "APP.UDFS".
      String jarName = (aSchema + "." + aDB2JarName).toUpperCase();
      CallableStatement stmt = aConnection.prepareCall(sInstallJar);
      try {
        // The stream length is the file size narrowed to int.
        stmt.setBinaryStream(1, inputStream, (int) aJarFile.length());
        stmt.setString(2, jarName);
        stmt.setInt(3, 0);
        stmt.execute();
        // In auto-commit mode the call is already committed, so an explicit commit is issued only
        // when auto-commit is off.
        if (!aConnection.isAutoCommit()) {
          aConnection.commit();
        }
      } finally {
        stmt.close();
      }
    } finally {
      // The stream is closed in the outer finally, so this runs even when prepareCall or execute
      // throws; a close failure is only logged, so it never replaces the SQL outcome.
      try {
        inputStream.close();
      } catch (IOException ex) {
        oLog.writeErrorMessage("Encountered problem accessing jar file " + aJarFile + ": " + ex.toString());
      }
    }
  }

  /**
   * Replaces a previously-loaded jar file in DB2 with the specified jar file.
   * 
   * @param aJarFile
   * @param aSchema
   * @param aDB2JarName
   * @param aConnection
   * @throws java.sql.SQLException
   * @throws java.io.IOException
   */
  private void replaceJarOnDB2(File aJarFile, String aSchema, String aDB2JarName, ConnectionWrapper aConnection) throws SQLException, IOException {
    FileInputStream inputStream;
    try {
      inputStream = new FileInputStream(aJarFile);
    } catch (FileNotFoundException ex) {
      oLog.writeErrorMessage("Could not find jar file \"" + aJarFile.getName() + "\"");
      throw ex;
    }
    try {
      // The name is joined with a dot as in the install, and the schema part arrives already
      // uppercased from installJarOnDB2.
      String jarName = aSchema + "." + aDB2JarName;
      CallableStatement stmt = aConnection.prepareCall(sReplaceJar);
      try {
        stmt.setBinaryStream(1, inputStream, (int) aJarFile.length());
        stmt.setString(2, jarName);
        stmt.execute();
        if (!aConnection.isAutoCommit()) {
          aConnection.commit();
        }
      } finally {
        stmt.close();
      }
    } finally {
      try {
        inputStream.close();
      } catch (IOException ex) {
        oLog.writeErrorMessage("Encountered problem accessing jar file " + aJarFile + ": " + ex.toString());
      }
    }
  }

  /**
   * Indicates whether the specified jar file is already loaded into DB2.
   * 
   * @param aSchema
   * @param aDB2JarName
   * @param aConnection
   * @return true if the jar is already loaded in the schema
   * @throws java.sql.SQLException
   */
  private boolean isJarLoaded(String aSchema, String aDB2JarName, ConnectionWrapper aConnection) throws SQLException {
    // A count(*) query returns exactly one row, so a single next() before reading column 1 is
    // enough.
    PreparedStatement stmt = aConnection.prepareCall(sCheckForJar);
    try {
      stmt.setString(1, aSchema);
      stmt.setString(2, aDB2JarName.toUpperCase());
      ResultSet results = stmt.executeQuery();
      try {
        results.next();
        int count = results.getInt(1);
        // A count of zero selects a fresh install; any positive count leaves the try block and
        // reaches the final return true.
        if (count == 0) {
          oLog.writeMessage("Jar is not already loaded in schema " + aSchema);
          return false;
        }

        oLog.writeMessage("Jar is already loaded--replacing it in schema " + aSchema);
      } finally {
        results.close();
      }
    } finally {
      stmt.close();
    }
    return true;
  }
}
