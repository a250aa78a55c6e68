/*
 * Ant task that reads a z/OS settings file into ZosProperties, checks that no required property is
 * missing, and publishes the result of getKeyValueString under a project property that is not yet
 * set. execute validates settingSource first, then propertyName, and only then reads the file.
 * Every validation or I/O failure goes to logOrThrowException, where failOnError decides between
 * failing the build and logging an error while the build continues.
 */
package com.lanritec.belvarex.util.anttasks;

import com.lanritec.belvarex.util.deploy.ZosProperties;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class GetZosPropertiesAsKeyValueString extends Task
{
	public static final String COPYRIGHT = "Copyright (c) 2017  Example Software Inc.";
	public static final String VERSION = "$Id:$";

	/**
	 * Error messages
	 **/
	static final String UNABLE_TO_CREATE_SETTINGS_MSG = " z/OS schema import config settings will not be created automatically.";

	private String settingSource;
	private String propertyName;
	/**
	 * The default is false, so without the attribute a bad configuration is only logged and no
	 * property is set.
	 */
	private boolean failOnError = false;

	public GetZosPropertiesAsKeyValueString()
	{
	}

	public void execute()
	{

		try
		{
			File propFile = validateSettingSourceAndRetrieveFile(getSettingSource());
			validatePropertyName(getPropertyName());

			ZosProperties props = readAndValidateProperties(propFile);
			
			// Plain setProperty is used because validatePropertyName has already rejected a name
			// whose property is set and non-empty.
			getProject().setProperty(getPropertyName(), props.getKeyValueString());
		}
		catch (IOException e)
		{
			logOrThrowException("Failed to read SiteDependentProperties from file " + getSettingSource() + ".", e);
		}
		catch (ZosPropertiesValidationException ex)
		{
			logOrThrowException("Invalid configuration.", ex);
		}
	}

	private File validateSettingSourceAndRetrieveFile(String settingSource) 
			throws ZosPropertiesValidationException
	{
		if (isNullOrEmpty(settingSource))
		{
			throw new ZosPropertiesValidationException("The property 'settingSource' is required.");
		}

		File propFile = new File(settingSource);
		// exists() is also true for a directory, and in that case the failure appears later as an
		// IOException while reading.
		if (!propFile.exists())
		{
			throw new ZosPropertiesValidationException("The property 'settingSource' must be a valid path.");
		}
		
		return propFile;
	}
	
	private void validatePropertyName(String propertyName) throws ZosPropertiesValidationException
	{
		if (isNullOrEmpty(propertyName))
		{
			throw new ZosPropertiesValidationException("The property 'propertyName' is required.");
		}
		// A property that exists but holds "" is treated as unset and gets overwritten.
		if (!isNullOrEmpty(getProject().getProperty(propertyName)))
		{
			throw new ZosPropertiesValidationException("The property 'propertyName' must provide a unique property name.");
		}
	}

	private ZosProperties readAndValidateProperties(File propFile) 
			throws ZosPropertiesValidationException, IOException
	{

		ZosProperties props = new ZosProperties();
		props.readPropertiesFromFile(propFile);
		
		List<String> missingProps = props.getMissingProperties();

		if (!missingProps.isEmpty())
		{
			// The whole missing list is reported at once instead of failing on the first missing
			// name.
			throw new ZosPropertiesValidationException(getMissingPropertiesMessage(missingProps));
		}

		return props;
	}

	private String getMissingPropertiesMessage(List<String> missingProperties)
	{
		// The list is shown through its toString, for example "[a, b]".
		return "Source '" + settingSource + "' is missing required properties: "
				+ missingProperties + ".";
	}

	private void logOrThrowException(String message)
	{
		logOrThrowException(message, null);
	}

	private void logOrThrowException(String message, Throwable t)
	{
		// The fixed suffix is always appended; t is null only when the one-argument overload is
		// used.
		if (failOnError) {
			throw new BuildException(message + UNABLE_TO_CREATE_SETTINGS_MSG, t);
		}
		else 
		{
			getProject().log(message + UNABLE_TO_CREATE_SETTINGS_MSG, t, Project.MSG_ERR);			
		}
	}

	private boolean isNullOrEmpty(String s)
	{
		if (s == null || "".equals(s))
		{
			return true;
		}
		return false;
	}

	public void setSettingSource(String settingSource)
	{
		this.settingSource = settingSource;
	}

	public String getSettingSource()
	{
		return settingSource;
	}

	public void setPropertyName(String propertyName)
	{
		this.propertyName = propertyName;
	}

	public String getPropertyName()
	{
		return propertyName;
	}

	public void setFailOnError(boolean failOnError)
	{
		this.failOnError = failOnError;
	}

	public boolean getFailOnError()
	{
		return failOnError;
	}

	/**
	 * A checked exception private to this task, used only so execute can route validation failures
	 * through logOrThrowException.
	 */
	private static class ZosPropertiesValidationException extends Exception
	{
		private static final long serialVersionUID = 5898555525370467717L;

		public ZosPropertiesValidationException(String message)
		{
			super(message);
		}

		public ZosPropertiesValidationException(String message, Throwable t)
		{
			super(message, t);
		}
	}
}
