/*
 * Compares the connection settings in two property files and publishes whether they agree as an
 * Ant project property. The flow in execute is fixed: validate the two paths, load each file into
 * its own Properties object, compare six keys, then write "true" or "false" to the property named
 * by outputProperty. All input arrives through the Ant attribute setters, so every path and the
 * output name must be set before execute runs.
 */
package com.lanritec.belvarex.util.anttasks;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class CompareConnectionDetails extends Task
{
  private static final String VERSION = "$Id: CompareConnectionDetails.java 174524 2016-02-05 08:48:09Z RobinLane $";
  boolean debug;
  private String setupDatabasePropsFilePath;
  private String resumePropsFilePath;
  private String outputProperty;
  /**
   * Keys compared between the two files. The setup file's value must be present and exactly equal
   * the resume file's value, with case and spacing counting.
   */
  private static String DRIVER_CLASS = "pega.jdbc.driver.class";
  private static String DB_TYPE = "pega.database.type";
  private static String JDBC_URL = "pega.jdbc.url";
  private static String RULES_SCHEMA = "rules.schema.name";
  private static String DATA_SCHEMA = "data.schema.name";
  private static String CUSTOMERDATA_SCHEMA = "customerdata.schema.name";

  /**
   * Sets outputProperty to "true" only if the driver, type, URL and all three schema names are
   * equal in both files.
   */
  public void execute() throws BuildException
  {
    validate();
    if (debug) {
      dbg("Attempting to compare connection details of setupDatabase.properties and resume.properties: ");
      dbg("SetupDatabase.properties file path: " + setupDatabasePropsFilePath);
      dbg("resume.properties file path: " + resumePropsFilePath);
    }
    // The files are loaded separately, so the failure message says which one could not be read.
    Properties setupDatabaseProps = new Properties();
    Properties resumeProps = new Properties();
    try {
      loadProperties(setupDatabaseProps, getSetupDatabasePropsFilePath());
    } catch (Exception e) {
      // A load failure aborts the build. The exception is appended to the message text rather than
      // attached as the cause.
      throwFailureException("Unable to load setupDatabase.properties for comparison" + e);
    }

    try {
      loadProperties(resumeProps, getResumePropsFilePath());
    } catch (Exception e) {
      throwFailureException("Unable to load resume.properties for comparison" + e);
    }

    // Example: if both files share driver, type and URL but rules.schema.name is "A" in one and
    // "B" in the other, that equals check fails and the property is set to "false".
    boolean propertiesMatched = false;
    // A key missing from either file makes the match false.
    if ((setupDatabaseProps.getProperty(DRIVER_CLASS) != null) && (setupDatabaseProps.getProperty(DRIVER_CLASS).equals(resumeProps.getProperty(DRIVER_CLASS))) && (setupDatabaseProps.getProperty(DB_TYPE) != null) && (setupDatabaseProps.getProperty(DB_TYPE).equals(resumeProps.getProperty(DB_TYPE))) && (setupDatabaseProps.getProperty(JDBC_URL) != null) && (setupDatabaseProps.getProperty(JDBC_URL).equals(resumeProps.getProperty(JDBC_URL))) && (setupDatabaseProps.getProperty(RULES_SCHEMA) != null) && (setupDatabaseProps.getProperty(RULES_SCHEMA).equals(resumeProps.getProperty(RULES_SCHEMA))) && (setupDatabaseProps.getProperty(DATA_SCHEMA) != null) && (setupDatabaseProps.getProperty(DATA_SCHEMA).equals(resumeProps.getProperty(DATA_SCHEMA))) && (setupDatabaseProps.getProperty(CUSTOMERDATA_SCHEMA) != null) && (setupDatabaseProps.getProperty(CUSTOMERDATA_SCHEMA).equals(resumeProps.getProperty(CUSTOMERDATA_SCHEMA))))
    {
      propertiesMatched = true;
    }

    // setNewProperty does not overwrite a property that is already set, so an earlier value of
    // outputProperty is kept.
    getProject().setNewProperty(outputProperty, propertiesMatched ? "true" : "false");
  }

  /**
   * Always returns true. Invalid input exits by exception instead.
   */
  private boolean validate() throws BuildException {
    // Comparing against "" with equalsIgnoreCase is an emptiness test, so a path of only spaces
    // passes here and fails later in loadProperties.
    if ((setupDatabasePropsFilePath == null) || ("".equalsIgnoreCase(setupDatabasePropsFilePath))) {
      throwFailureException("Please provide the path of setupDatabase.properties");
    }
    if ((resumePropsFilePath == null) || ("".equalsIgnoreCase(resumePropsFilePath))) {
      throwFailureException("Please provide the path of resume.properties");
    }

    return true;
  }

  private void throwFailureException(String message)
  {
    throwFailureException(message, null);
  }

  /**
   * Always throws a BuildException, attaching the cause only when it is non-null.
   */
  private void throwFailureException(String message, Throwable t) {
    String messageToWrite = message;
    if (t == null)
      throw new BuildException(messageToWrite);
    throw new BuildException(messageToWrite, t);
  }

  /**
   * Messages go to the project log only when debug is set, even if a caller skips its own debug
   * check.
   */
  private void dbg(String msg)
  {
    if (debug)
      getProject().log(msg);
  }

  public boolean getDebug()
  {
    return debug; } 
  public void setDebug(boolean aDebug) { debug = aDebug; }

  public String getSetupDatabasePropsFilePath() {
    return setupDatabasePropsFilePath; } 
  public void setSetupDatabasePropsFilePath(String aSetupDatabasePropsFile) { setupDatabasePropsFilePath = aSetupDatabasePropsFile; }

  public String getResumePropsFilePath() {
    return resumePropsFilePath; } 
  /**
   * Each time Ant sets this attribute, the path is also printed to standard output.
   */
  public void setResumePropsFilePath(String aResumePropsFile) { resumePropsFilePath = aResumePropsFile;
    System.out.println("resume props file path = " + resumePropsFilePath);
  }

  public void setOutputProperty(String propName)
  {
    outputProperty = propName;
  }

  protected void loadProperties(Properties propsFile, String propsFilePath)
    throws Exception
  {
    // A relative path is resolved against the JVM working directory, not the Ant project base
    // directory.
    File file = new File(propsFilePath);
    // The stream is closed only on success. If load throws, it stays open.
    FileInputStream fileInput = new FileInputStream(file);
    propsFile.load(fileInput);
    fileInput.close();
  }
}
