/*
 * Creates or alters SQL Server assemblies described by a text file at jarPath, not by a jar
 * binary. The file is read in groups of three lines: the assembly name, the source expression
 * placed after FROM, and the permission set. For each group, installJarOnMSSQL looks the name up
 * in sys.assembly_files, then issues ALTER ASSEMBLY for an existing name or, otherwise, CREATE
 * ASSEMBLY owned by the current database user. File and database errors are logged and rethrown,
 * and database errors also log a banner asking for the schema to be cleaned. The dataOnly and
 * rulesOnly flags and the schema names play no part here.
 */
package com.lanritec.belvarex.install.udf.loaders;

import com.lanritec.belvarex.install.ConnectionWrapper;
import com.lanritec.belvarex.install.Loggable;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Handler;
import java.util.logging.Logger;

public class MSSQLUDFJarLoader extends AbstractUDFJarLoader {

  /**
   * Contains the version-information for this file, available as a static constant.
   */

  private static final String VERSION = "$Id: MSSQLUDFJarLoader.java 182937 2016-03-21 13:48:52Z jdoe $";

  private static Logger logger = Logger.getLogger(MSSQLUDFJarLoader.class.getSimpleName());
  private Loggable oLog = new Loggable(logger);

  public MSSQLUDFJarLoader(ConnectionWrapper connection, String jarPath, String jarName, boolean dataOnly, boolean rulesOnly, Handler handler) {
    super(connection, jarPath, jarName, dataOnly, rulesOnly, handler);
    // The handler is added to the static logger, so it applies to every instance of this class and
    // is added again on each construction that supplies it.
    if (handler != null) {
      logger.addHandler(handler);
    }
  }

  public MSSQLUDFJarLoader(UDFJarLoaderBuilder builder) {
    this(builder.getConnection(), builder.getJarPath(), builder.getJarName(), builder.isDataOnly(), builder.isRulesOnly(), builder.getLogHandler());
  }

  /**
   * Installs the UDF library jar into SQL Server. If the jar is already installed, it is overwritten with the contents of the specified jar.
   * 
   * @throws java.io.IOException
   * @throws java.sql.SQLException
   */
  @Override
  public void load() throws SQLException, IOException {
    installJarOnMSSQL();
  }

  /**
   * Installs the UDF library jar into SQL Server. If the jar is already installed, it is overwritten with the contents of the specified jar.
   * 
   * @throws java.io.IOException
   * @throws java.sql.SQLException
   */
  private void installJarOnMSSQL() throws SQLException, IOException {
    try {
      try {
        BufferedReader input = new BufferedReader(new FileReader(jarPath));
        String nameLine = null;
        String assemblyLine = null;
        String safetyLine = null;
        String createAssemblySql = null;
        try {
          // Each pass of the loop consumes three lines; the loop ends when no name line remains.
          while ((nameLine = input.readLine()) != null) {
            String queryDoesAssemblyExist = "select name from sys.assembly_files where name='" + nameLine + "'";
            String assemblyStr = null;
            // Each group gets a new statement, which is closed in the finally below even when the
            // group is skipped with continue.
            Statement stmt = connection.createStatement();
            try {
              ResultSet assemblyResults = stmt.executeQuery(queryDoesAssemblyExist);
              if (assemblyResults.next()) {
                assemblyStr = assemblyResults.getString("name");
              }
              // The other two lines of the group are read after the existence query and before
              // either branch, so both branches use them.
              assemblyLine = input.readLine();
              safetyLine = input.readLine();

              // The comparison with the name returned by the lookup is exact and case-sensitive.
              if ((assemblyStr != null) && nameLine.equals(assemblyStr)) {
                createAssemblySql = "alter assembly [" + nameLine + "] from " + assemblyLine + " with permission_set = " + safetyLine;
                try {
                  stmt.executeUpdate(createAssemblySql);
                } catch (SQLException ex) {
                  // Error 6285 means the stored assembly is identical. This skips to the next group
                  // in the file.
                  if (ex.getErrorCode() == 6285) {
                    oLog.writeMessage("The assembly in the database is identical to the one attempting to be uploaded; skipping upload.");
                    // continue still runs the finally block, so the statement is closed before the
                    // next group starts.
                    continue;
                  }
                  oLog.writeErrorMessage("Encountered database problem when loading assembly onto SQL Server: " + ex.toString());
                  // This error is logged here and again, with the banner, by the outer handler.
                  throw ex;
                }
              } else {
                // Running the user query on the same statement closes the assembly result set,
                // which is no longer needed at this point.
                String databaseUserName = getDatabaseUserMssql(stmt);

                createAssemblySql = "create assembly [" + nameLine + "] authorization [" + databaseUserName + "] from " + assemblyLine + " with permission_set = " + safetyLine;
                stmt.executeUpdate(createAssemblySql);
                oLog.writeMessage("Assembly successfully loaded.");
              }
            } finally {
              stmt.close();
            }
          }
        } finally {
          input.close();
        }
      } catch (FileNotFoundException e) {
        oLog.writeErrorException(e, "Cannot find file containing assembly information: " + jarPath);
        throw e;
      } catch (IOException e) {
        oLog.writeErrorException(e, "Problem reading file " + jarPath);
        throw e;
      }
    } catch (SQLException e) {
      oLog.writeErrorException(e, "Encountered a database problem when attempting to load assembly onto SQL Server");
      oLog.writeMessage("\n*****************************************************************************************************\n\n" + "Encountered database error "
          + "attempting to load UDF library onto SQL Server, " + "clean schema before running again.\n\n"
          + "*****************************************************************************************************");
      throw e;
    }
  }

  /**
   * Gets the database user name from SQL Server.
   * 
   * @param stmt
   * 
   * @return the current database user name
   * @throws SQLException
   */
  private static String getDatabaseUserMssql(Statement stmt) throws SQLException {
    // CURRENT_USER is given an alias so that the column can be read by name below.
    ResultSet rs = stmt.executeQuery("select CURRENT_USER as name");
    String userName = null;
    if (rs.next()) {
      userName = rs.getString("name");
    }
    // A null or empty user name becomes a SQLException, which reaches the outer handler in
    // installJarOnMSSQL and its banner.
    if ((userName != null) && !"".equals(userName)) {
      return userName;
    } else {
      throw new SQLException("Could not determine the current database user");
    }
  }
}
