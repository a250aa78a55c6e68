package com.lanritec.belvarex.util.anttasks;

import com.lanritec.belvarex.util.deploy.ZosProperties;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.jetbrains.annotations.NotNull;

/**
 * Ant task that reads z/OS settings from the file at settingSource and publishes their key/value
 * string under a new project property named by propertyName; failOnError decides whether problems
 * fail the build or are only logged.
 */
public class GetZosPropertiesAsKeyValueString extends Task {
	  private static final String VERSION="$Id:$";
	  static final String UNABLE_TO_CREATE_SETTINGS_MSG = " z/OS schema import config settings will not be created automatically.";
	  private String settingSource;
	  private String propertyName;
	  private boolean failOnError=false;


	  @Override
	  public void execute() {
	    // Validate the property name; the method will throw a
	    // ZosPropertiesValidationException if the property name is invalid
	    try {
	      // The name is checked before the file is read, so an already-set property is reported
	      // without touching the file system.
	      validatePropertyName(getPropertyName());
	      ZosProperties props = readZosProperties();
	      // setProperty is used rather than setNewProperty, but the uniqueness check above already
	      // rejects a name that holds a non-empty value.
	      getProject().setProperty(getPropertyName(), props.getKeyValueString());
	    }
	    catch(IOException e) {
	      // Read failures and validation failures both go through logOrThrowException, so with
	      // failOnError false the task logs and the build continues without the property.
	      logOrThrowException("Failed to read SiteDependentProperties from file " + getSettingSource() + ".",e);
	    }
	    catch (ZosPropertiesValidationException ex) {
	      logOrThrowException("Invalid configuration.", ex);
	    }
	  }

	  /**
	   * Reads the z/OS database properties from the configured file.
	   * @return The {@link ZosProperties} object populated with the contents of the file
	   * @throws ZosPropertiesValidationException Thrown by the validation methods
	   * @throws IOException
	   */
	  @NotNull
	  public ZosProperties readZosProperties() throws ZosPropertiesValidationException, IOException {
	    // A missing or empty path and a path that does not exist both raise a validation exception
	    // before any read is attempted.
	    File propFile = validateSettingSourceAndRetrieveFile(getSettingSource());
	    return readAndValidateProperties(propFile);
	  }

	  /**
	   * Validates that <CODE>settingSource</CODE> is not null/empty and points to a valid file
	   * @param settingSource
	   * @return The File represented by the path value
	   */
	  private File validateSettingSourceAndRetrieveFile(String settingSource) throws ZosPropertiesValidationException {
	    if (isNullOrEmpty(settingSource)) {
	      throw new ZosPropertiesValidationException("The property 'settingSource' is required.");
	    }
	    File propFile = new File(settingSource);
	    // exists() is true for directories too, so a directory path passes this check and fails
	    // later when read.
	    if (!propFile.exists()) {
	      throw new ZosPropertiesValidationException("The property 'settingSource' must be a valid path.");
	    }
	    return propFile;
	  }

	  /**
	   * Validates that <CODE>propertyName</CODE> is not null/empty and is not an existing property
	   * @param propertyName
	   */
	  private void validatePropertyName(String propertyName) throws ZosPropertiesValidationException {
	    // Ensure mandatory 'propertyName' is set
	    if (isNullOrEmpty(propertyName)) {
	      throw new ZosPropertiesValidationException("The property 'propertyName' is required.");
	    }
	    // A property that exists with an empty value counts as unset and may be replaced.
	    if (!isNullOrEmpty(getProject().getProperty(propertyName))) {
	      throw new ZosPropertiesValidationException("The property 'propertyName' must provide a unique property name.");
	    }
	  }

	  /**
	   * Reads the contents of the {@link File} passed in to a new {@link ZosProperties}
	   * object and validates the resulting object if we were able to read the file.
	   * @param propFile The file from which to read the configuration settings
	   * @return The {@link ZosProperties} object
	   * @throws ZosPropertiesValidationException
	   */
	  private ZosProperties readAndValidateProperties(File propFile) throws ZosPropertiesValidationException, IOException {
	    ZosProperties props = new ZosProperties();
	    props.readPropertiesFromFile(propFile);
	    List<String> missingProps = props.getMissingProperties();
	    // Every missing key is reported in one message rather than failing on the first.
	    if (!missingProps.isEmpty()) {
	      throw new ZosPropertiesValidationException(getMissingPropertiesMessage(missingProps));
	    }
	    return props;
	  }

	  private String getMissingPropertiesMessage(List<String> missingProperties) {
	    return "Source '" + settingSource + "' is missing required properties: "
	        + missingProperties + ".";
	  }

	  private void logOrThrowException(String message) {
	    logOrThrowException(message, null);
	  }

	  private void logOrThrowException(String message, Throwable t) {
	    if (failOnError) {
	      // Both branches append the same suffix, so the message text is identical whether it is
	      // thrown or logged.
	      throw new BuildException(message + UNABLE_TO_CREATE_SETTINGS_MSG, t);
	    }
	    else {
	      getProject().log(message + UNABLE_TO_CREATE_SETTINGS_MSG, t, Project.MSG_ERR);
	    }
	  }

	  private boolean isNullOrEmpty(String s) {
	    return s == null || "".equals(s);
	  }

	  public void setSettingSource(String settingSource) {
	    this.settingSource = settingSource;
	  }

	  public String getSettingSource() {
	    return this.settingSource;
	  }

	  public void setPropertyName(String propertyName) {
	    this.propertyName = propertyName;
	  }

	  public String getPropertyName() {
	    return this.propertyName;
	  }

	  public void setFailOnError(boolean failOnError) {
	    this.failOnError = failOnError;
	  }

	  public boolean getFailOnError() {
	    return this.failOnError;
	  }

	  /**
	   * Exception that indicates a property configured on the task is invalid
	   * or not valid interaction with the file system.
	   */
	  private static class ZosPropertiesValidationException extends Exception {
		
			private static final long serialVersionUID = 5898555525370467717L;

		public ZosPropertiesValidationException(String message) {
	      super(message);
	    }

	    public ZosPropertiesValidationException(String message, Throwable t) {
	      super(message, t);
	    }
	  }


	}
