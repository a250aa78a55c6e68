/*
 * Ant task that checks whether two properties files describe the same database connection and
 * records the outcome as "true" or "false" in the project property named by outputProperty.
 * execute first requires both file paths, then loads each file, logs the five compared keys when
 * debug is on, and compares them. Any missing path or unreadable file ends the build with a
 * BuildException. The result is written with setNewProperty, so an output property that already
 * exists keeps its value.
 */
package com.lanritec.belvarex.util.anttasks;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class CompareConnectionDetails extends Task
{
	public static final String VERSION ="$Id: CompareConnectionDetails.java 174524 2016-02-05 08:48:09Z jdoe $";
	public static final String COPYRIGHT = "Copyright (c) 2015  Example Software Inc.";

	/**
	 * Gates both the opening log block in execute and every dbg call.
	 */
	boolean debug;

	private String setupDatabasePropsFilePath;

	private String resumePropsFilePath;
    
	/**
	 * Never validated, so a missing outputProperty attribute is only noticed when execute sets the
	 * result.
	 */
	private String outputProperty;

	/**
	 * These five keys are the only values compared; all other entries in either file are ignored.
	 */
	private static String DRIVER_CLASS = "pega.jdbc.driver.class";

	private static String DB_TYPE = "pega.database.type";

	private static String JDBC_URL = "pega.jdbc.url";

	private static String RULES_SCHEMA = "rules.schema.name";

	private static String DATA_SCHEMA = "data.schema.name";


	public void execute() throws BuildException
	{
		// This throws when either path is missing; its boolean result is never used.
		validate();
		if (debug)
		{
			dbg("Attempting to compare connection details of setupDatabase.properties and resume.properties: ");
			dbg("SetupDatabase.properties file path: " + setupDatabasePropsFilePath);
			dbg("resume.properties file path: " + resumePropsFilePath);
		}

		Properties setupDatabaseProps = new Properties();
		Properties resumeProps = new Properties();

		try
		{
			// The load error is only appended to the message text, so the BuildException carries
			// no cause.
			loadProperties(setupDatabaseProps, getSetupDatabasePropsFilePath());
		}
		catch (Exception e)
		{
			throwFailureException("Unable to load setupDatabase.properties for comparison" + e);
		}
		try
		{
			loadProperties(resumeProps, getResumePropsFilePath());
		}
		catch (Exception e)
		{
			throwFailureException("Unable to load resume.properties for comparison" + e);
		}
		
		boolean propertiesMatched = false;
		
		dbg("*******************************************");
		dbg("SetupDatabaseProperties(DRIVER_CLASS) : " + setupDatabaseProps.getProperty(DRIVER_CLASS));
		dbg("SetupDatabaseProperties(DB_TYPE) : " + setupDatabaseProps.getProperty(DB_TYPE));
		dbg("SetupDatabaseProperties(JDBC_URL) : " + setupDatabaseProps.getProperty(JDBC_URL));
		dbg("SetupDatabaseProperties(RULES_SCHEMA) : " + setupDatabaseProps.getProperty(RULES_SCHEMA));
		dbg("SetupDatabaseProperties(DATA_SCHEMA) : " + setupDatabaseProps.getProperty(DATA_SCHEMA));
		dbg("*******************************************");
		
		dbg("ResumeProperties(DRIVER_CLASS) : " + resumeProps.getProperty(DRIVER_CLASS));
		dbg("ResumeProperties(DB_TYPE) : " + resumeProps.getProperty(DB_TYPE));
		dbg("ResumeProperties(JDBC_URL) : " + resumeProps.getProperty(JDBC_URL));
		dbg("ResumeProperties(RULES_SCHEMA) : " + resumeProps.getProperty(RULES_SCHEMA));
		dbg("ResumeProperties(DATA_SCHEMA) : " + resumeProps.getProperty(DATA_SCHEMA));
		dbg("*******************************************");
		// Each key must be present in the setup file and equal, case and whitespace included, to
		// the resume value. Example: if both files lack DATA_SCHEMA, the getProperty null check
		// fails and the result is "false", even though the files agree.
		if(setupDatabaseProps.getProperty(DRIVER_CLASS) != null && setupDatabaseProps.getProperty(DRIVER_CLASS).equals(resumeProps.getProperty(DRIVER_CLASS))
				&& setupDatabaseProps.getProperty(DB_TYPE) != null && setupDatabaseProps.getProperty(DB_TYPE).equals(resumeProps.getProperty(DB_TYPE))
				&& setupDatabaseProps.getProperty(JDBC_URL) != null && setupDatabaseProps.getProperty(JDBC_URL).equals(resumeProps.getProperty(JDBC_URL))
				&& setupDatabaseProps.getProperty(RULES_SCHEMA) != null && setupDatabaseProps.getProperty(RULES_SCHEMA).equals(resumeProps.getProperty(RULES_SCHEMA))
				&& setupDatabaseProps.getProperty(DATA_SCHEMA) != null && setupDatabaseProps.getProperty(DATA_SCHEMA).equals(resumeProps.getProperty(DATA_SCHEMA)))
		{
			propertiesMatched = true;
		}
		// Ant's setNewProperty does not override a property that is already set, so running this
		// task twice with the same outputProperty keeps the first result.
		getProject().setNewProperty(outputProperty, propertiesMatched? "true" : "false");
	}

	private boolean validate() throws BuildException
	{
		// SetupDatabase.properties file path is mandatory
		if (setupDatabasePropsFilePath == null || "".equalsIgnoreCase(setupDatabasePropsFilePath))
		{
			throwFailureException("Please provide the path of setupDatabase.properties");
		}

		// resume.properties file path is mandatory
		if (resumePropsFilePath == null || "".equalsIgnoreCase(resumePropsFilePath))
		{
			throwFailureException("Please provide the path of resume.properties");
		}
		return true;
	}

	private void throwFailureException(String message)
	{
		throwFailureException(message, null);
	}

	/**
	 * Always throws; the cause is attached only when t is not null.
	 */
	private void throwFailureException(String message, Throwable t)
	{
		String messageToWrite = message;
		if (t == null)
		{
			throw new BuildException(messageToWrite);

		}
		else
		{
			throw new BuildException(messageToWrite, t);
		}
	}

	/**
	 * Writes through the project log at its default level, and only when debug is true.
	 */
	private void dbg(String msg)
	{
		if (debug)
			getProject().log(msg);
	}

	public boolean getDebug()
	{
		return debug;
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	public String getSetupDatabasePropsFilePath()
	{
		return setupDatabasePropsFilePath;
	}

	public void setSetupDatabasePropsFilePath(String setupDatabasePropsFilePath)
	{
		this.setupDatabasePropsFilePath = setupDatabasePropsFilePath;
	}

	public String getResumePropsFilePath()
	{
		return resumePropsFilePath;
	}

	public void setResumePropsFilePath(String resumePropsFilePath)
	{
		this.resumePropsFilePath = resumePropsFilePath;
		// Printed to standard output every time the attribute is set, whatever the debug setting.
		System.out.println("resume props file path = " + this.resumePropsFilePath);
	}

	public void setOutputProperty(String propName)
	{
		this.outputProperty = propName;
	}
	  /**
	   * Properties.load(InputStream) reads the file as ISO-8859-1, and any entries already present
	   * in propsFile are overwritten by keys from the file.
	   */
	  protected void loadProperties(Properties propsFile, String propsFilePath)
			    throws Exception
	{
			    File file = new File(propsFilePath);
			    FileInputStream fileInput = new FileInputStream(file);
			    propsFile.load(fileInput);
			    fileInput.close();
	}
}
