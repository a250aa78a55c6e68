/*
 * Polls a z/OS job through the DB2 stored procedure SYSPROC.ADMIN_JOB_QUERY until the job reports
 * a completion type, then records the outcome in the Ant property restore.success. execute
 * validates the settings, opens a connection, binds one callable statement with three inputs and
 * seven outputs, and re-executes it at a fixed interval up to the query threshold. Each round
 * copies the outputs into instance fields. Failures after validation, including the task's own
 * BuildExceptions, are caught and turned into restore.success=false rather than stopping the
 * build.
 */
package com.lanritec.belvarex.util.anttasks;

import com.lanritec.belvarex.util.deploy.JDBCUtils;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * This task is used to query a launched job in DB2. This is useful when you need to know the status code of a z/OS restore
 * on z/OS.
 * 
 * Required parameters:
 * 		<ul>
 * 		<li>username: The username to use to log in to DB2.</li>
 * 		<li>password: The password to use to log in to DB2.</li>
 * 		<li>jdbcUrl:  The URL of the DB2 instance.</li>
 * 		<li>jdbcDriver: the semicolon separated list of jars that contain the DB2 driver class.</li>
 * 		<li>jdbcClass: the JDBC driver class.</li>
 * 		<li>jobId: the ID of the job.</li>
 * 		</ul> 
 * 
 * Optional parameters:
 * 		<ul>
 * 		<li>maximumAcceptableReturnCode: the highest acceptable return code.</li>
 * 		<li>queryThreshold: The maximum number of times to query.</li>
 * 		<li>secondsBetweenQueries: The number of seconds between queries to the database.</li>
 * 		</ul>
 * 
 * Property created:
 * 		<ul>
 * 		<li>restore.success: true if the job finished with a max return code not above maximumAcceptableReturnCode, false otherwise.</li>
 * 		</ul>
 */
public class zOSRestoreDone extends Task
{
	private static final String VERSION = "$Id: zOSRestoreDone.java 73339 2013-11-06 19:01:09Z builduser $";
	
	public static final String sTrue = "true";
   public static final String sFalse = "false";

   private String username;
   private String password;
   private String jdbcUrl;
   private String jdbcDriver;
   private String jdbcClass;
   private String jobId;
   
   /**
    * With the defaults any max return code above 0 fails, and 150 queries with 15 seconds of sleep
    * each allow 2250 seconds (37.5 minutes) of waiting.
    */
   private int maxAcceptableReturnCode = 0;
   private int queryThreshold = 150;
   private int secondsBetweenQueries = 15;
   
   /**
    * Job status values returned by ADMIN_JOB_QUERY.
    */
   public static final int STATUS_INPUT = 1;
   public static final int STATUS_ACTIVE = 2;
   public static final int STATUS_OUTPUT = 3;
   public static final int STATUS_NOT_FOUND = 4;
   public static final int STATUS_UNKNOWN = 5;
   
   /**
    * Job completion types returned by ADMIN_JOB_QUERY.
    */
   public static final int COMPLETION_NONE = 0;
   public static final int COMPLETION_NORMAL = 1;
   public static final int COMPLETION_CODE = 2;
   public static final int COMPLETION_JCL_ERROR = 3;
   public static final int COMPLETION_CANCELED = 4;
   public static final int COMPLETION_ABNORMAL = 5;
   public static final int COMPLETION_CONVERTER_TERMINATED = 6;
   public static final int COMPLETION_SECURITY = 7;
   public static final int COMPLETION_END_OF_MEMORY = 8;
   
   /**
    * Hold the latest outputs of the procedure; completionType starts at 0, which is
    * COMPLETION_NONE, so the loop runs at least once when the threshold is positive.
    */
   private int status = 0;
   
   private int maxReturnCode = 0;
   private int completionType = 0;
   private int systemAbendCode = 0;
   private int userAbendCode = 0;
   private int returnCode = 0;
   private String errorMessage = "";
   
   private static final DateFormat df = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
   
   public void setUsername(String username) 
   {
      this.username = username;
   }

   public void setPassword(String password) 
   {
      this.password = password;
   }

   public void setJdbcUrl(String jdbcUrl) 
   {
      this.jdbcUrl = jdbcUrl;
   }

   public void setJdbcDriver(String jdbcDriver) 
   {
      this.jdbcDriver = jdbcDriver;
   }

   public void setJdbcClass(String jdbcClass) 
   {
      this.jdbcClass = jdbcClass;
   }
   
   public void setJobId(String jobId)
   {
   	this.jobId = jobId;
   }
   
   public void setMaximumAcceptableReturnCode(int code)
   {
   	this.maxAcceptableReturnCode = code;
   }
   
   public void setQueryThreshold(int queryThreshold)
   {
   	this.queryThreshold = queryThreshold;
   }
   
   public void setSecondsBetweenQueries(int secondsBetweenQueries)
   {
   	this.secondsBetweenQueries = secondsBetweenQueries;
   }
   
   @Override
   public void execute()
   {
   	// Runs before the try block, so missing settings throw a BuildException to Ant instead of
   	// setting restore.success.
   	validateParameters();
   	CallableStatement cstmt = null;
  	 	Connection conn = null;
  	 	try {   			
	   	conn = getConnection();
	   	int timesQueried = 0;
	   	
	   	printTime("Waiting for job with id: " + jobId + " to finish...");
	   	printTime("Maximum acceptable return code: " + maxAcceptableReturnCode + ", Query threshold: " + queryThreshold);
	   	
	   	// Prepared and bound once; only the execute call and the output reads repeat inside the
	   	// loop.
	   	cstmt = conn.prepareCall("CALL SYSPROC.ADMIN_JOB_QUERY(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
	   		
   		cstmt.setString(1, username);
   		cstmt.setString(2, password);
   		cstmt.setString(3, jobId);
   		/*
   		 * Output parameters: status, max return code, completion type, system abend code,
   		 * user abend code, return code and error message.
   		 */
   		cstmt.registerOutParameter(4, Types.INTEGER);
   		cstmt.registerOutParameter(5, Types.INTEGER);
   		cstmt.registerOutParameter(6, Types.INTEGER);
   		cstmt.registerOutParameter(7, Types.INTEGER);
   		cstmt.registerOutParameter(8, Types.INTEGER);
   		cstmt.registerOutParameter(9, Types.INTEGER);
   		cstmt.registerOutParameter(10, Types.VARCHAR);
   		
	   	// A queryThreshold of 0 skips the loop entirely and fails on the threshold check below.
	   	while(timesQueried < queryThreshold && completionType == COMPLETION_NONE)
	   	{
	   		timesQueried++;
	   		cstmt.executeUpdate();
	   		// The sleep comes before the outputs are read, so every query, including the first,
	   		// waits secondsBetweenQueries.
	   		Thread.sleep(secondsBetweenQueries * 1000);
	   		
	   		status = cstmt.getInt(4);
	   		maxReturnCode = cstmt.getInt(5);
	   		completionType = cstmt.getInt(6);
	   		systemAbendCode = cstmt.getInt(7);
	   		userAbendCode = cstmt.getInt(8);
	   		returnCode = cstmt.getInt(9);
	   		errorMessage = cstmt.getString(10);
	   		
	   		// Both string helpers throw IllegalArgumentException for codes outside their switches,
	   		// such as a status of 0, which ends polling through the catch below.
	   		printTime("Query " + timesQueried + ": Max Return Code: " + maxReturnCode + ", Return Code: " + returnCode + 
	   						", Status: " + statusToString(status) + ", Completion Type: " + compleitonTypeToString(completionType));
	   		
	   		// Status 4 (not found) or 5 (unknown), or a max return code above the limit, aborts at
	   		// once, even while the job is still running.
	   		if(status > STATUS_OUTPUT)
	   		{
	   			throw new BuildException("Job [ID:" + jobId + "] failed. Error message: " + errorMessage);
	   		}
	   		else if(maxReturnCode > maxAcceptableReturnCode)
	   		{
	   			throw new BuildException("Job [ID:" + jobId + "] failed. Max Return Code: " + maxReturnCode + 
	   					" higher than the allowed code of: " + maxAcceptableReturnCode + "\nError message: " + errorMessage);
	   		}
	   	}
	   	// True once all queryThreshold attempts were used.
	   	if(timesQueried >= queryThreshold)
	   	{
  			throw new BuildException("Job [ID:" + jobId + "] failed. Exceeded query threshold of " + queryThreshold + ". Build timed out.");
  		}
	   	
	   	// Only normal completion (1) and completion by code (2) count as success; JCL errors,
	   	// cancellation, abends and the other types fail here.
	   	if(completionType != COMPLETION_NORMAL && completionType != COMPLETION_CODE)
	   	{
	   		throw new BuildException("Job [ID:" + jobId + "] failed. Completion Type: " + compleitonTypeToString(completionType) + "\nError message: " + errorMessage);
	   	}
	   	printTime("Job [ID:" + jobId + "] completed. Exiting with return code: " + maxReturnCode);
	   	getProject().setNewProperty("restore.success", "true");
	  	} catch(Exception e) {
	  		// Catches the BuildExceptions thrown above as well as SQL and interrupt errors, so
	  		// callers must test restore.success to learn the outcome.
	  		getProject().setNewProperty("restore.success", "false");
			e.printStackTrace();
		} finally {
			// The statement is closed before the connection, each in its own try, so a failure
			// closing one still lets the other close.
			if(cstmt != null) {
				try {
					cstmt.close();
				}
				catch (Exception e) {
					System.out.println("Error closing callable statement");
				}
			}

			if(conn != null) {
				try {
					conn.close();
				}
				catch (Exception e) {
					System.out.println("Error closing connection to the database");
				}
			}
		}
   }
   
   private String statusToString(int status) {
   	switch (status) {
			case STATUS_INPUT:
				return "Pending execution";
			case STATUS_ACTIVE:
				return "Running";
			case STATUS_OUTPUT:
				return "Finished";
			case STATUS_NOT_FOUND:
				return "Not found";
			case STATUS_UNKNOWN:
				return "Unknown";
			default:
				throw new IllegalArgumentException("Status: " + status + " is invalid. Job with ID:" + jobId + " may not exist.");
		}
   }
   
   private String compleitonTypeToString(int ct) {
   	switch(ct) {
			case COMPLETION_NONE:
				return "No information available";
			case COMPLETION_NORMAL:
				return "Ended normally";
			case COMPLETION_CODE:
				return "Ended by completion code";
			case COMPLETION_JCL_ERROR:
				return "Error with submitted JCL";
			case COMPLETION_CANCELED:
				return "Job was canceled";
			case COMPLETION_ABNORMAL:
				return "Terminated abnormally";
			case COMPLETION_CONVERTER_TERMINATED:
				return "Converter terminated abnormally";
			case COMPLETION_SECURITY:
				return "Job failed security checks";
			case COMPLETION_END_OF_MEMORY:
				return "Failed in end of memory";
			default:
				throw new IllegalArgumentException("Completion type: " + ct + " is invalid");	
		}
   }
   
   private void printTime(String s) {
   	System.out.println("[" + currentTime() + "] " + s);
   }
   
   private String currentTime() {
   	return df.format(new Date());
   }

   /**
    * Collects every problem into one message; an empty string counts as missing.
    */
   private void validateParameters() 
   {
      StringBuilder s = new StringBuilder();

      if( username == null || username.equals( "" ))
         s.append( "Username must be defined\n" );
     
      if( password == null || password.equals( "" ))
         s.append( "Password must be defined\n" );
     
      if( jdbcUrl == null || jdbcUrl.equals( "" ))
         s.append( "The database URL must be defined\n" );
     
      if( jdbcDriver == null || jdbcDriver.equals( "" ))
         s.append( "At least one JDBC driver must be defined\n" );

      if( jdbcClass == null || jdbcClass.equals( "" ))
         s.append( "The JDBC class must be defined\n" );

      if( jobId == null || jobId.equals( "" ))
         s.append( "The job ID must be defined\n" );

      // A null jobId is already reported above and is skipped here; a 7-character ID such as
      // "JOB1234" is rejected.
      if( jobId != null && jobId.length() != 8 )
      	s.append( "The job ID must be exatly 8 characters long.\n");
      
      String st = s.toString();
      if( st.length() != 0 )
      {
         throw new BuildException( st );
      }
   }
   
   private Connection getConnection() throws Exception
   {
      System.out.println("Using JDBC class: " + jdbcClass);
      JDBCUtils utils = new JDBCUtils();
       
      String[] jdbcDriverJars = separateStrings(jdbcDriver,';');
      // Hands the jar list and class name to JDBCUtils before DriverManager is asked for a
      // connection with the same credentials the procedure receives.
      utils.loadDriverClass(jdbcDriverJars, jdbcClass);

      System.out.println("Attempting to get connection to the database");
      System.out.println("URL: " + jdbcUrl);
     
      Connection conn = DriverManager.getConnection(jdbcUrl, username, password);
     
      System.out.println("Successfully connected");
      return conn;
   }

   private static String[] separateStrings(String s, char delimiter) {
      // The char becomes a one-character regular expression; ';' has no special meaning there, so
      // "a.jar;b.jar" splits into two entries.
      return s.split(delimiter+"");
   }

}
