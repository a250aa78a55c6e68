/*
 * Loads a resume properties file and republishes selected entries as Ant properties prefixed with
 * "temp.". execute reads the file through BasePropertyFileReader and then runs three handlers in
 * turn. Connection keys are copied only when present. Deployment options are always set, with
 * "false" as the default. For db2zos, the driver jar list is split into numbered properties. Every
 * property goes through setNewProperty, so a name the project already defines keeps its earlier
 * value. A missing file only sets hasResumeProps to false.
 */
package com.lanritec.belvarex.util.anttasks;

import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * This Ant task class is used to load resume.properties and expose its
 * values as "temp."-prefixed project properties.
 * 
 * Attributes:
 * <ul>
 * <li><b>resumePropsPath</b> - (required) <br>
 * Path to resume.properties file
 * <p>
 * </ul>
 */
@SuppressWarnings("nls")
public class ResumePropertiesLoader extends Task
{
  private static final String VERSION =
      "$Id: ResumePropertiesLoader.java 186946 2016-04-12 09:12:55Z AlexMorgan $";

  protected static final String PEGA_DATABASE_TYPE = "pega.database.type";
  protected static final String PEGA_JDBC_URL = "pega.jdbc.url";
  protected static final String PEGA_JDBC_DRIVER_JAR = "pega.jdbc.driver.jar";
  protected static final String PEGA_ZOS_PROPERTIES = "pega.zos.properties"; 
  protected static final String PEGA_JDBC_DRIVER_CLASS ="pega.jdbc.driver.class";
  protected static final String RULES_SCHEMA_NAME ="rules.schema.name";
  protected static final String DATA_SCHEMA_NAME ="data.schema.name";
  protected static final String CUSTOMERDATA_SCHEMA_NAME ="customerdata.schema.name";
  protected static final String TEMP = "temp.";
  private static final String DB2ZOS = "db2zos";
  
  /**
   * These keys are copied as temp.<key> only when the file defines them, so an absent key leaves
   * no property behind.
   */
  private final String[] dbConnectionKeys =
  { PEGA_JDBC_DRIVER_JAR,
    PEGA_JDBC_DRIVER_CLASS,
    PEGA_DATABASE_TYPE,
    PEGA_JDBC_URL,
    RULES_SCHEMA_NAME,
    DATA_SCHEMA_NAME,
    CUSTOMERDATA_SCHEMA_NAME};
  
  /**
   * These keys are always published, so later targets find a value for each one even when the file
   * lacks it.
   */
  private final String[] deploymentOptionsKeys =
    { "bypass.pega.schema",
	  "rebuild.indexes",
	  "update.existing.applications",
	  "update.applications.schema",
	  "run.ruleset.cleanup"};

  private String resumePropsPath;
  private boolean echo=false;

  /**
    * MAIN entry point
    */
  @Override
  public void execute() throws BuildException
  {
    File resumeProps = new File(this.getResumePropsPath());
    Project project = this.getProject();
    Properties resumeProperties = new Properties();
    
    if(resumeProps.exists()){
      try
      {
        BasePropertyFileReader reader = new BasePropertyFileReader(this.getResumePropsPath(),project,getEcho());
        resumeProperties = reader.getProperties();
        if(getEcho())
          log("Reading resume properties from "+this.getResumePropsPath()+" to display them in IUA");
        handleDBConnectionKeys(project, resumeProperties);
        handleDeploymentOptions(project, resumeProperties);
        handleZos(project, resumeProperties);
      }
      catch (IOException e)
      {
        // The IOException is not chained, so only the path reaches the build log.
        throw new BuildException("Could not read file : "+this.resumePropsPath);
      }
    }
    else {
      // This is the only branch that sets hasResumeProps; an existing file leaves that property
      // undefined.
      project.setNewProperty("hasResumeProps", "false");
    }
  }
  
  public String getResumePropsPath()
  {
    return resumePropsPath;
  }

  public void setResumePropsPath(String resumePropsPath)
  {
    this.resumePropsPath = resumePropsPath;
  }

  public boolean getEcho()
  {
    return echo;
  }

  public void setEcho(boolean echo)
  {
    this.echo = echo;
  }

  private void handleDBConnectionKeys(Project aProject, Properties aProperties) {
    String tempKey, value;
    for (String key : dbConnectionKeys) {
      tempKey = TEMP + key;
      value = aProperties.getProperty(key);
      if(value!=null) {
    	if(getEcho())
    	  log("Adding a new property " + tempKey + "=" + value);
        aProject.setNewProperty(tempKey, value);
      }
    }
  }

  //Deployment options default to false when reading from existing resume.properties
  private void handleDeploymentOptions(Project aProject, Properties aProperties) {
	String tempKey, value;
    for (String key : deploymentOptionsKeys) {
      tempKey = TEMP + key;
      value = aProperties.getProperty(key);
      // Missing, empty and $-prefixed values all become "false"; any other text, including "true",
      // passes through unchanged.
      if(Strings.isNullOrEmpty(value) || value.startsWith("$"))
        value = "false";
      if(getEcho())
  	    log("Adding a new property " + tempKey + "=" + value);
      aProject.setNewProperty(tempKey, value);
    }
  }
  
  private void handleZos(Project aProject, Properties aProperties) {
	
	// The check ignores case and does nothing when the type property is absent.
	if(DB2ZOS.equalsIgnoreCase(aProperties.getProperty(PEGA_DATABASE_TYPE))) { 
      //Handle three zos jar path properties
      String zosJarPaths = aProperties.getProperty(PEGA_JDBC_DRIVER_JAR);  //path1;path2;path3
      if(zosJarPaths!=null) {
        // String.split drops trailing empty strings, so "a.jar;b.jar;" gives two entries, while
        // empty slots at the start or middle stay as empty strings.
        String[] zosJars = zosJarPaths.split(";");
        if(zosJars!=null) {
          int count  = 0;
          //Copy existing zos jars as temp.pega.jdbc.driver.jar1/2/3 and else ""
          for (int i = 1; i <= zosJars.length; i++) {
            count++;
            // Numbering starts at 1: "a.jar;b.jar" sets temp.pega.jdbc.driver.jar1=a.jar and
            // temp.pega.jdbc.driver.jar2=b.jar.
            aProject.setNewProperty(TEMP+PEGA_JDBC_DRIVER_JAR+i, zosJars[i-1]);
          }
          // Pads the remaining slots up to 3 with empty strings, so the example also gets jar3="".
          // With three or more entries every entry is set and this loop does not run.
          for(int x = count+1; x <=3; x++) {
            aProject.setNewProperty (TEMP+PEGA_JDBC_DRIVER_JAR+x,"");
          }
        }
      }
      String siteDependentProps = aProperties.getProperty(PEGA_ZOS_PROPERTIES);
      if(siteDependentProps!=null) {
        // The site-dependent properties value is copied unchanged, and only for db2zos.
        aProject.setNewProperty(TEMP+PEGA_ZOS_PROPERTIES, siteDependentProps);
      }
    }
  }
}
