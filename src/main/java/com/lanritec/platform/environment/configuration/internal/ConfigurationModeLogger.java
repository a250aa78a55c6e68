package com.lanritec.platform.environment.configuration.internal;

import com.lanritec.belvarex.exec.internal.basic.config.MergedFormatConfigWriter;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Information dump for configuration.
 */
class ConfigurationModeLogger
{
	private final static String VERSION = ModuleVersion.register("$Id:$");

	private final StringBuilder warning = new StringBuilder();
	private final StringBuilder info = new StringBuilder();
	private final ConfigurationMode configMode;
	private final Map<String, String> configFile;
	private final Map<String, String> configDatabase;

	/**
	 * This constructor provides the configuration settings from prconfig.xml and data-admin-system-settings,
	 * in order to _optionally_ provide settings for highly important settings for users
	 * to consider using the merged format in their prconfig.xml files.
	 *
	 * @param configMode indicates the configuration mode that this system module is operating.
	 * @param configFile mapping of the settings in config file to their values.
	 * @param configDatabase mapping of the settings in data-admin-system-settings to their values.
	 */
	ConfigurationModeLogger(ConfigurationMode configMode, Map<String, String> configFile, Map<String, String> configDatabase)
	{
		this.configMode = configMode;
		this.configFile = configFile;
		this.configDatabase = configDatabase;
	}

	/**
	 * @return mapping of the log level to the log that should be emitted.
	 */
	public Map<Level, String> log()
	{
		// Each mode appends only to the builders; the map is assembled afterward from whichever
		// builders are non-empty.
		switch (configMode)
		{
			case DEFAULT:
				logDefault();
				break;
			case FILE:
				logFile();
				break;
			case MERGED:
				logMerged();
				break;
			case OVERRIDE:
				logOverride();
				break;
			default:
				logUnknown();
				break;
		}

		// Levels with no text are left out, so an empty map means nothing to log.
		Map<Level, String> logs = new HashMap<Level, String>();
		if (warning.length() != 0)
		{
			logs.put(Level.WARNING, warning.toString());
		}
		if (info.length() != 0)
		{
			logs.put(Level.INFO, info.toString());
		}

		return Collections.unmodifiableMap(logs);
	}

	public enum Level
	{
		WARNING, INFO;
	}

	private void logDefault()
	{
		warning.append("*=================================================================*\n");
		warning.append("prconfig.xml missing key for initialization/settingsource\n");
		warning.append("This is likely due to using a copy of prconfig.xml " + "from a previous install.\n");
		warning.append(">> assuming \"initialization/settingsource=file\"; Note that\n");
		warning.append("this excludes use of entries in Data-Admin-System-Settings as prconfig ");
		warning.append("settings\n");
		warning.append("*=================================================================*");

		// The suggested merged file is shown only when the file names a JNDI data source for
		// BelvaRex, since database settings need that connection.
		if (isJNDIDataSourceDefined())
		{
			logConfigurationFile();
		}
	}

	private void logFile()
	{
		warning.append("*=================================================================*\n");
		warning.append("prconfig.xml entry \"initialization/settingsource= file\"; Note that\n");
		warning.append("this excludes use of entries in Data-Admin-System-Settings as prconfig ");
		warning.append("settings\n");
		warning.append("*=================================================================*");
	}

	private void logMerged()
	{
		info.append("prconfig.xml merged with prconfig entries in Data-Admin-System-Settings");
	}

	private void logOverride()
	{
		warning.append("*=================================================================*\n");
		warning.append("prconfig.xml internal value specified for initialization/settingsource\n");
		// Prints null when the key is absent from the file map.
		warning.append("prconfig.xml entry \"initialization/settingsource=" + configFile.get("initialization/settingsource") + "\"\n");
		warning.append(">> used when overriding Data-Admin-System-Settings via the command line <<\n");
		warning.append("this excludes use of entries in Data-Admin-System-Settings as prconfig ");
		warning.append("settings\n");
		warning.append("*=================================================================*");
	}

	private void logUnknown()
	{
		warning.append("*=================================================================*\n");
		warning.append("prconfig.xml invalid value specified for initialization/settingsource\n");
		warning.append("prconfig.xml entry \"initialization/settingsource=" + configFile.get("initialization/settingsource") + "\"\n");
		warning.append(">> assuming normal shipped default - \"initialization/settingsource=merged\"\n");
		warning.append("*=================================================================*");
	}

	private void logConfigurationFile()
	{
		MergedFormatConfigWriter configWriter = new MergedFormatConfigWriter();
		warning.append("\nIf this is a default node, in order to take advantage of configuration settings that are stored in your database, " +
				"you should replace the contents of your prconfig.xml file with the following:\n");
		configWriter.addBeginningOfConfigFile();
		// The suggested file forces merged mode so database settings take effect.
		configWriter.addConfigSetting("initialization/settingsource", "merged", null);

		// Sorting by key gives a stable, readable order in the suggested file.
		TreeMap<String, String> sortedProps = new TreeMap<String, String>(configFile);

		for (Map.Entry<String, String> entry : sortedProps.entrySet())
		{
			String dbVal = configDatabase.get(entry.getKey());

			boolean emitSetting = false;
			// A setting is emitted when the database lacks it or holds a different value ignoring
			// case; an equal database value makes the file entry redundant.
			if (dbVal == null)
			{
				emitSetting = true;
			}
			else if (!entry.getValue().equalsIgnoreCase(dbVal))
			{
				emitSetting = true;
			}
			if (emitSetting)
			{
				// The database value is passed along so the writer can show what it would replace.
				configWriter.addConfigSetting(entry.getKey(), entry.getValue(), dbVal);
			}
		}

		// The writer logs the suggested file itself.
		configWriter.outputConfigFile();
	}

	private boolean isJNDIDataSourceDefined()
	{
		String dsName = configFile.get("database/databases/BelvaRex/dataSource");
		return dsName != null;
	}
}
