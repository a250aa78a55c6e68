/*
 * Submits a JCL job through Db2 from Ant. After checking that all six attributes are non-empty,
 * execute connects using the given driver jars, reads the JCL file, clears SYSIBM.JOB_JCL and
 * inserts one row per line. It then calls SYSPROC.ADMIN_JOB_SUBMIT in the same transaction and
 * commits. The job id, return code and message from the call are kept in fields. The result is
 * published as the submit.success and jobId project properties. Failures after validation are
 * printed rather than thrown, so later targets must read submit.success.
 */
package com.lanritec.belvarex.util.anttasks;

import com.lanritec.belvarex.util.deploy.JDBCUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * This ant task loads JCL from a file into SYSIBM.JOB_JCL and submits it through SYSPROC.ADMIN_JOB_SUBMIT.
 * The outcome is published in the submit.success and jobId project properties.
 * 
 */
public class zOSInsertJCL extends Task 
{
  private static final String VERSION = "$Id: zOSInsertJCL.java 70935 2013-10-09 17:24:50Z JohnRoe $";
  private String username, password, jdbcUrl, jdbcDriver, jdbcClass, jclFilePath;
  private static final String TABLE_NAME = "SYSIBM.JOB_JCL";
  private long startTime = 0;
  /**
   * Converts the nanoTime difference to milliseconds; for example, 2,500,000,000 ns divided by
   * 1,000,000 gives 2500 ms.
   */
  private static final int NANOS_PER_MILLI = 1000000;

  public static final String sTrue = "true", sFalse = "false";

  /**
   * The next three fields are filled from the output parameters of the submit call. Until a call
   * completes they keep these empty and zero values.
   */
  String errorMessage = "";
  String jobId = "";
  int returnCode = 0;

  public void setUsername(String username) {
    this.username = username;
  }
  public void setPassword(String password) {
    this.password = password;
  }
  public void setJdbcUrl(String jdbcUrl) { this.jdbcUrl = jdbcUrl; }
  public void setJdbcDriver(String jdbcDriver) {
    this.jdbcDriver = jdbcDriver;
  }
  public void setJdbcClass(String jdbcClass) {
    this.jdbcClass = jdbcClass;
  }
  public void setJclFilePath(String jclFilePath) { this.jclFilePath = jclFilePath; }
  public String getJobId() { return this.jobId; }

  private void validateParameters() {
    // Collects every missing-attribute message before throwing, so a single run reports all gaps
    // at once. An empty string counts as missing.
    StringBuilder s = new StringBuilder();
    if(username == null || username.equals("")) {
      s.append("Username must be defined\n");
    }
    if(password == null || password.equals("")) {
      s.append("Password must be defined\n");
    }
    if(jdbcUrl == null || jdbcUrl.equals("")) {
      s.append("The database URL must be defined\n");
    }
    if(jdbcDriver == null || jdbcDriver.equals("")) {
      s.append("At least one JDBC driver must be defined\n");
    }
    if(jdbcClass == null || jdbcClass.equals("")) {
      s.append("The JDBC class must be defined\n");
    }
    if(jclFilePath == null || jclFilePath.equals("")) {
      s.append("The JCL file path must be defined");
    }

    String st = s.toString();
    if(st.length() != 0) {
      throw new BuildException(st);
    }
  }

  private Connection getConnection() throws Exception {
    System.out.println("Using JDBC class: " + jdbcClass);
    JDBCUtils utils = new JDBCUtils();
    // jdbcDriver is a semicolon-separated jar list, so "a.jar;b.jar" becomes two entries. These
    // are handed, with the class name, to JDBCUtils before DriverManager is asked for a
    // connection.
    String jdbcDriverJars[] = separateStrings(jdbcDriver,';');    
    utils.loadDriverClass(jdbcDriverJars, jdbcClass);
    System.out.println("Attempting to get connection to the database");
    System.out.println("URL: " + jdbcUrl);
    Connection conn = DriverManager.getConnection(jdbcUrl, username, password);
    System.out.println("Successfully connected");
    return conn;
  }

  private String[] loadJcl() throws IOException {
    File jcl = new File(jclFilePath);
    List<String> statements = new ArrayList<String>();
    BufferedReader br = null;
    int numLines = 0;
    try {
      br = new BufferedReader(new FileReader(jcl));
      String line = null;
      int occurances = 0;
      System.out.println("Loading JCL from file. Replacing all ' with '' to properly format the statements: ");
      System.out.println("================================================================");
      while((line = br.readLine()) != null) {
        System.out.println(line);
        // Quotes are counted only for the log. Doubling them lets each line sit inside a SQL
        // string literal, so //X 'A' is stored as //X ''A'' and the count rises by 2. Lines are
        // echoed before escaping. An empty file yields an empty array, so only the DELETE runs.
        occurances += getOccurances(line, '\'');
        line = line.replaceAll("'", "''");
        numLines++;
        statements.add(line);
      }
      System.out.println("================================================================");
      System.out.println(occurances + " ' characters replaced with ''");
    } finally {
      if(br != null) {
        try {
          br.close();
        } catch(IOException e) {
          //Nothing we can do here.
        }
      }
    }
    System.out.println("Load JCL complete. Loaded " + numLines + " lines of JCL");
    return statements.toArray(new String[statements.size()]);
  }

  private int getOccurances(String s, char c) {
    int occurances = 0;
    for(int i = 0; i < s.length(); i++) {
      if(s.charAt(i) == c) {
        occurances++;
      }
    }
    return occurances;
  }

  private static String[] separateStrings(String s, char delimiter)
  {
     // The char is turned into a one-character regex; ';' has no special meaning in regex, so it
     // splits literally.
     return(s.split(delimiter+""));
  }

  public void execute() throws BuildException {
    validateParameters(); //check all the parameters, throws a BuildException on any failure
    // Timing starts only after validation, so the reported duration covers connecting, loading,
    // inserting and submitting.
    startTime = System.nanoTime();

    Statement stmt = null;
    CallableStatement cstmt = null;
    Connection conn = null;
    try {
      conn = getConnection();
      String[] jcl = loadJcl();
      stmt = conn.createStatement();
      System.out.println("Deleting any previous contents of: " + TABLE_NAME);
      String query = "DELETE FROM " + TABLE_NAME + ";";
      // With auto-commit off, the DELETE, the inserts and the submit call share one transaction
      // that is committed only after the call.
      conn.setAutoCommit(false);

      //clear the JCL table
      System.out.println("Executing SQL Statements:");
      printSQL(query);
      stmt.execute(query);

      //now insert the JCL lines
      for(int i = 0; i < jcl.length; i++) {
        // Rows are numbered from 1, so the first JCL line gets ROWNUM 1 and the row order follows
        // the file's line order.
        int rowNum = i + 1;
        query = "INSERT INTO " + TABLE_NAME + " (ROWNUM, STMT) VALUES (" + rowNum + ", '" + jcl[i] + "');";
        printSQL(query);
        stmt.execute(query);
      }
      System.out.println("Committing insterted JCL");

      //now submit the inserted JCL
      System.out.println("Calling the stored procedure to execute inserted JCL");
      cstmt = conn.prepareCall("CALL SYSPROC.ADMIN_JOB_SUBMIT(?, ?, ?, ?, ?)");
      cstmt.setString(1, this.username);
      cstmt.setString(2, this.password);
      cstmt.registerOutParameter(3, Types.INTEGER);
      cstmt.registerOutParameter(4, Types.INTEGER);
      cstmt.registerOutParameter(5, Types.VARCHAR);
      // The logged form masks the password.
      printSQL("CALL SYSPROC.ADMIN_JOB_SUBMIT(" + this.username + ", ********" +
              ", {JOBID}, {RETURN CODE}, {ERROR MESSAGE});");
      cstmt.executeUpdate();
      conn.commit();

      this.jobId = cstmt.getString(3);
      this.returnCode = cstmt.getInt(4);
      this.errorMessage = cstmt.getString(5);
      System.out.println("Job ID: " + this.jobId + ", Return Code: " + this.returnCode + " Error Message: " + this.errorMessage);

      //calculate the amount of time it took
      long elapsedTime = System.nanoTime() - startTime;
      int milis = (int)(elapsedTime / NANOS_PER_MILLI);
      System.out.println("zOSInsertJCL took " + milis + " miliseconds");
      //set the a variable that tells other ant tasks whether this completed successfully
      getProject().setNewProperty("submit.success", this.returnCode == 0 ? sTrue : sFalse);
      if(this.returnCode == 0) {
        getProject().setNewProperty("jobId", jobId);
      }
      // The finally block still runs after this return, closing the statements and the connection.
      return;
    } catch(Exception e) {
      // The exception is swallowed, so the build goes on and submit.success is the only sign of
      // failure. This catch does not cover validation errors, which are thrown before the try.
      getProject().setNewProperty("submit.success", sFalse);
      e.printStackTrace();
    } finally {
      // Each resource is closed in its own try, so a failure to close one does not stop the others
      // from being closed.
      if(stmt != null) {
        try {
          stmt.close();
        } catch(Exception e) {
          System.out.println("Error closing statement");
          //nothing we can do about it
        }
      }
      if(cstmt != null) {
        try {
          cstmt.close();
        } catch(Exception e) {
          System.out.println("Error closing callable statement");
          //nothing we can do about it
        }
      }
      if(conn != null) {
        try {
          conn.close();
        } catch(Exception e) {
          System.out.println("Error closing connection to the database");
          //nothing we can do about it
        }
      }
    }
  }

  private static void printSQL(String s) {
    System.out.println("[SQL] " + s);
  }
}
