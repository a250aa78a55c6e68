package com.lanritec.belvarex.exec.internal.basic.config;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.BelvaRex;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ConfigSettingsDBWriter
{
	
	/** Version identifier registered with the module registry. */
	public static final String VERSION = ModuleVersion.register("$Id: ConfigSettingsDBWriter.java 0 2019-10-10 14:58:58Z - $");

	/** access to the Log */
	private static final LogHelper oLog = new LogHelper(ConfigSettingsDBWriter.class);
	
	/** The exit status that indicates an error. */
	private static final int EXIT_STATUS_ERROR = 1;
	
	/** The exit status that indicates success. */
	private static final int EXIT_STATUS_OK = 0;
	
	/** The node classification that will be used to write values into the database. */
	private final String mNodeClassification; 
	
	/** The types of config files that can be imported. */
	public enum ConfigType {
		PRCONFIG, PROPERTIES;
		@Override
		public String toString()
		{ return super.toString().toLowerCase(); }
	};
	
	/**
	 * Container class for the details of a configuration file import.
	 */
	public static final class Import
	{
		/** Holds the list of keys that were NOT written to the database. */
		protected List<String> mSkipped = new ArrayList<String>();
		/** Holds the list of keys that conflict with what is present in the database 
		 * (if any). This map may be left null. */
		protected Map<String, String> mConflicts = null;
		/** Holds all the key-value pairs discovered in the config file. This map may
		 * be left null. */
		protected Map<String, String> mSettings = null;

		/** The stream from which configuration settings will be read. */
		protected final InputStream mStream;
		/** The type of this configuration file. */
		protected final ConfigType mType;

		/**
		 * Create a configuration file import. To use this import, you must 
		 * call {@link ConfigSettingsDBWriter#load(Import[], boolean)}.
		 * @param aStream The stream from which to read settings.
		 * @param aType The type of this configuration file.
		 * @throws IllegalArgumentException If the input stream or the type is null. 
		 */
		public Import(final InputStream aStream, final ConfigType aType)
		{
			if (aStream == null) 
			{ throw new IllegalArgumentException("Configuration file input stream cannot be null"); }
			if (aType == null) 
			{ throw new IllegalArgumentException("Configuration file type cannot be null"); }
			
			mStream = aStream;
			mType = aType;
		}
		
		/**
		 * Return the list of keys corresponding to configuration settings found in the
		 * configuration file that were NOT imported into the database.
		 * @return The list of keys that were not written.
		 */
		public List<String> getSkipped()
		{
			return mSkipped;
		}
		
		/**
		 * Return a map of keys and values that represent the database contents that would 
		 * be overwritten if a forced import had occurred. 
		 * @return A map of keys and their previous database values.
		 */
		public Map<String, String> getConflicts()
		{
			return mConflicts;
		}
		
		/**
		 * Return the config settings that were read from the import file.
		 * @return The config settings that were read from the import file.
		 */
		public Map<String, String> getSettings()
		{
			return mSettings;
		}
	}
	
	/**
	 * Creates a reader that can be used to process imports.
	 * @param aNodeClassification The node classification to which the settings will be imported. 
	 * must not be null.
	 * @throws IllegalArgumentException If no node classification is provided. 
	 */
	public ConfigSettingsDBWriter(final String aNodeClassification)
	{
		if (aNodeClassification == null) 
		{ throw new IllegalArgumentException("Must provide a node classificaiton"); }
		mNodeClassification = aNodeClassification;
	}
	
	/**
	 * Performs the file import. 
	 * @param aImports The list of imports that will be performed.
	 * @param aForceImport Whether or not to write all settings into the database.
	 * @return True if the database contains values that would conflict with the provided import files.
	 * This information is returned even if the aForceImport argument is true. 
	 * @throws IOException If there is a problem reading a config file.
	 */
	public boolean load(final Import[] aImports, final boolean aForceImport) throws IOException
	{
		if (aImports == null) { throw new IllegalArgumentException("The list of imports must be non-null"); }
		
		boolean overridesExist = false;
		for (int i = 0; i < aImports.length; i++) 
		{
			aImports[i].mSettings = this.openConfig(aImports[i].mStream, aImports[i].mType);
			aImports[i].mConflicts = this.checkForOverrides(aImports[i].mSettings, aImports[i].mType);
			// checkForOverrides never returns null, so size() is safe here; an empty settings map
			// yields no conflicts.
			if (aImports[i].mConflicts.size() > 0)
			{ overridesExist = true; }
		}

		/* Write into the database if forced or if nothing conflicts with current 
		 * database settings. Otherwise, only validate the values. 
		 */
		for (int i = 0; i < aImports.length; i++)
		{
			for (Map.Entry<String, String> entry : aImports[i].mSettings.entrySet())
			{
				// Conflicts were gathered for every import before this loop, so a single conflict
				// in any file blocks writes for all files unless the import is forced.
				if (aForceImport || !overridesExist)
				{
					if (!this.writeConfigSetting(entry.getKey(), entry.getValue(), aImports[i].mType))
					{ aImports[i].mSkipped.add(entry.getKey()); }
					// A written entry has already been validated inside writeConfigSetting, so the
					// validation-only path below must not run again.
					continue;
				}
				// Without writing, each value is still validated, so the skipped list shows what a
				// forced run would leave out.
				if (!this.isSettingValid(this.constructDatabaseKey(aImports[i].mType, entry.getKey(), 
						mNodeClassification), entry.getValue()))
				{ aImports[i].mSkipped.add(entry.getKey()); }
			}
		}
		
		// This reports conflicts even when aForceImport is true, so the caller can list which
		// database values were replaced.
		return overridesExist;
	}
	
	/**
	 * Opens the specified config file type and returns the contents. 
	 * @param aInputStream The stream containing the file data to read. 
	 * @param aConfigType The type of the file to read.
	 * @return A map containing the key-value pairs read from the file.
	 * @throws IOException If a problem occurs reading the file. See Properties.load().
	 */
	private Map<String, String> openConfig(final InputStream aInputStream, final ConfigType aConfigType) throws IOException
	{
		// ConfigReader.getConfig and Properties both give a raw Map, so entries are copied into a
		// typed map below.
		Map fromFile = null;
		if (aConfigType == ConfigType.PRCONFIG)
		{ fromFile = (Map)ConfigReader.getConfig(aInputStream); }
		else 
		{ 
			fromFile = new Properties(); 
			((Properties)fromFile).load(aInputStream); 
		}
		
		Map<String, String> settings = new HashMap<String, String>();
		for (Iterator it = fromFile.entrySet().iterator(); it.hasNext(); )
		{
			Map.Entry entry = (Map.Entry)it.next();
			// Entries whose key or value is not a String are dropped without any report, so they
			// never show up as skipped.
			if (entry.getKey() instanceof String && entry.getValue() instanceof String)
			{ settings.put((String)entry.getKey(), (String)entry.getValue()); }
		}
		
		return settings;
	}
	
	/**
	 * Checks a set of imported settings against what is present in the database.
	 * @param aImportSettings The imported settings.
	 * @param aConfigType The type of config file that was imported.
	 * @return A map of the database key-value pairs that will be overwritten if the import 
	 * was forced. If this map is non empty, values in the database should not be clobbered.
	 * This map will never be null. 
	 */
	private Map<String, String> checkForOverrides(final Map<String, String> aImportSettings, 
			final ConfigType aConfigType)
	{
		// Each key triggers up to two database reads, one for the node classification and one for
		// "default".
		Map<String, String> overrides = new HashMap<String, String>(aImportSettings.size());
		
		for (String key : aImportSettings.keySet())
		{
			final String dbValue = this.readConfigSetting(key, aConfigType);
			// A value found only under "default" still counts as a conflict, even though the write
			// goes to the node classification.
			if (dbValue != null)
			{ overrides.put(key, dbValue); }
		}
		
		return overrides;
	}
	
	/**
	 * Reads the specified setting from the database, if a value exists. The node 
	 * classification will be used as the context in which values will be searched. 
	 * If no such value can be located in that category, the 'default' category is 
	 * used as a fallback. If this class was created with the value 'default', only 
	 * the default category is searched.
	 * @param aSetting The setting to read from the database. It should match the
	 * key as specified in the config file.
	 * @param aConfigType The type of config file in which the setting appeared. This
	 * value is used as the prefix of the database key.
	 * @return The value read from the database, or null if no such setting exists in 
	 * the database.
	 */
	private String readConfigSetting(final String aSetting, final ConfigType aConfigType)
	{
		String result = PREngineProvider.getExec().
			getSystemSettings().
				getDynamic("Pega-Engine", 
					this.constructDatabaseKey(aConfigType, aSetting, mNodeClassification));
		// A classification of "default" makes the fallback lookup the same as the first one, so
		// the second read is skipped.
		if (result == null && !mNodeClassification.equals("default"))
		{
			result = PREngineProvider.getExec().
				getSystemSettings().
					getDynamic("Pega-Engine", 
						this.constructDatabaseKey(aConfigType, aSetting, "default"));
		}
		return result;
	}
	
	/**
	 * Writes the specified value into the database, using the specified key and node
	 * classification as context.
	 * @param aSetting The setting to write to the database. It should match the
	 * key as specified in the config file.
	 * @param aValue The value to write. It must have the same form as the config file
	 * specifies.
	 * @param aConfigType The type of config file to which the key belongs. This
	 * value is used as the prefix of the database key. 
	 * @return True if the setting was written successfully, or false if not.
	 */
	private boolean writeConfigSetting(final String aSetting, final String aValue,
			final ConfigType aConfigType)
	{
		final String key = this.constructDatabaseKey(aConfigType, aSetting, mNodeClassification);
		
		// Only values that pass validation are written; a false result from setDynamic also marks
		// the key as skipped.
		if (this.isSettingValid(key, aValue))
		{ return PREngineProvider.getExec().getSystemSettings().setDynamic("Pega-Engine", key, aValue); }
		return false;
	}
	
	/**
	 * Returns true if the specified setting passes validation, otherwise false.
	 * @param aKey The key corresponding to the configuration setting to be written.
	 * @param aValue The value to be written into the key.
	 * @return If the value is proposed for update, true if the value is valid.
	 */
	private boolean isSettingValid(final String aKey, final String aValue)
	{
		// This needs a current thread context, which main provides by running load inside a locked
		// batch requestor.
		PRThread thread = ThreadContainer.get();
		
		// The setting is staged on a temporary Data-Admin-System-Settings page so the "Validate"
		// activity can check it the same way it would check a stored setting.
		ClipboardPage dass = thread.createPage("Data-Admin-System-Settings", null);
		dass.putString("pyOwner", "Pega-Engine");
		dass.putString("pySetting", aValue);
		dass.putString("pyPurpose", aKey);
		
		StringMap validateActivity = new HashStringMap();
		validateActivity.put("pxObjClass", 
			"Rule-Obj-Activity");
		validateActivity.put("pyActivityName", 
			"Validate");
		
		PREngineProvider.getSession().
			getExecutableInstance((IPRThread)thread).
				doActivity(validateActivity, dass, new ParameterPage());
		
		// Any message the activity leaves on the page means the value is invalid, and the caller
		// then skips the key.
		if (dass.hasMessages())
		{ return false; }
		// The activity may rewrite pyPurpose; a key that differs from the expected one ends the
		// whole import with an exception instead of a skip.
		if (!aKey.equals(dass.getString("pyPurpose")))
		{ throw new IllegalStateException("The key created by the Validate activity '" + 
			dass.getString("pyPurpose") + "' does not match the expected key of '" + aKey); }
		return true;
	}
	
	/**
	 * Constructs a database key. 
	 * @param aConfigType The type of config file for which the setting is created.
	 * @param aSetting The setting to associate with the key.
	 * @param aNodeClassification The node classification for which the value is valid.
	 * @return The key for the specified setting.
	 */
	private String constructDatabaseKey(final ConfigType aConfigType, final String aSetting, 
			final String aNodeClassification)
	{
		// The key has the form type/setting/classification, for example "prconfig/a/b/default",
		// before normalisation. The type part comes from the lowercase ConfigType.toString.
		return PREngineProvider.getExec().getSystemSettings().
			normalizeDBSettingKey(aConfigType + "/" + aSetting + "/" + aNodeClassification);
	}
	
	/**
	 * Write the help message and exit.
	 * @param aExitStatus The exit status to use to exit the program.
	 */
	private static void printHelpMessage(final int aExitStatus)
	{
		System.out.println("Usage: ConfigSettingsDBWriter [-forced] [nodeclassification=aClassification] aConfigFile [aConfigFile]");
		System.out.println("     -forced                    Force settings into the database, even if it would result in changes  ");
		System.out.println("                                to values for the given node classification.                          ");
		System.out.println("     nodeclassification         Write settings into this node classification. If not specified,       ");
		System.out.println("                                settings are written to the 'default' classification.                 ");
		System.out.println("     aConfigFile                A prconfig.xml file and/or a prbootstrap.properties file. Two files of");
		System.out.println("                                the same type cannot be imported at the same time.                    ");
		// This never returns, so callers need no code after an error.
		System.exit(aExitStatus);
	}
	
	/**
	 * Returns one of the ConfigType values that corresponds to the file name.
	 * @param aFileName The name to test. 
	 * @return The ConfigType corresponding to the specified file, or null if the name
	 * is not valid.
	 */
	public static ConfigType guessConfigType(final String aFileName)
	{
		// Matching is case-insensitive on the name's ending, so a name like "node1_prconfig.xml"
		// is also accepted.
		final String name = aFileName.toLowerCase();
		if (name.endsWith("prbootstrap.properties"))
		{ return ConfigType.PROPERTIES; }
		if (name.endsWith("prconfig.xml"))
		{ return ConfigType.PRCONFIG; }
		return null;
	}
	
	/**
	 * Entry point for command-line programs.
	 * @param args An array of arguments, which vary depending on program configuration.
	 */
	@SuppressWarnings("unchecked")
	public static void main(String[] args)
	{
		
		if (args.length == 0) { printHelpMessage(EXIT_STATUS_ERROR); }
		
		List<Import> imports = new ArrayList<Import>(args.length);
		List<String> files = new ArrayList<String>(args.length);
		// only allow one file of each config type
		Set<ConfigType> types = new HashSet<ConfigType>(2);  
		String classification = "default";
		boolean forced = false;
		
		// collect imports, detect types, and find node classification
		for (int i = 0; i < args.length; i++)
		{
			// The lowercased, trimmed copy is used only for the classification prefix test;
			// "-forced" must match exactly, and the classification value keeps its original case.
			final String arg = args[i].toLowerCase().trim();
			if ("-forced".equals(args[i]))
			{ forced = true; }
			else if (arg.startsWith("nodeclassification="))
			{ classification = args[i].substring("nodeclassification=".length()); }
			else
			{
				File configFile = new File(args[i].trim());
				if (!configFile.exists() || !configFile.isFile()) 
				{ 
					System.err.println("File not found: " + configFile );
					printHelpMessage(EXIT_STATUS_ERROR);
				}

				ConfigType configType = ConfigSettingsDBWriter.guessConfigType(configFile.getName());
				if (configType == null)
				{
					System.err.println("Invalid config file '" + configFile.getName() + "'" +
						". File name must end in 'prbootstrap.properties' or 'prconfig.xml'.");
					printHelpMessage(EXIT_STATUS_ERROR); 
				}
				// At most one file of each type is allowed, because both files of one type would
				// write to the same database keys.
				if (types.contains(configType))
				{
					System.err.printf("Only one %s file can be given to this tool at a time.\n",
							configType == ConfigType.PRCONFIG ? "prconfig.xml" : "prbootstrap.properties");
					printHelpMessage(EXIT_STATUS_ERROR); 
				}
				types.add(configType);
				try { imports.add(new Import(new FileInputStream(configFile), configType)); }
				catch (FileNotFoundException e) { oLog.error(e); printHelpMessage(EXIT_STATUS_ERROR); }
				// files stays parallel to imports by index, which the report loop below relies on.
				files.add(configFile.getName());
			}
		}
		
		if (imports.size() == 0)
		{ 
			System.err.println("No files were specified for import!");
			printHelpMessage(EXIT_STATUS_ERROR); 
		}
		
		// start the engine
		if (BelvaRex.getEngine().startEngine() == -1) 
		{ System.exit(EXIT_STATUS_ERROR); }
		// perform the import within a locked batch requestor
		final Boolean overwrites = (Boolean)PREngineProvider.getSession().doWithRequestorLocked(
			"BATCH", 0, -1L, null, null, new Object[] { imports, classification, forced}, 
			null, new EngineRunnable()
			{
				public Object run(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo)
				{ 
					final List<Import> imports = (List<Import>)aInputs[0];
					final String classification = (String)aInputs[1];
					final boolean forced = (Boolean)aInputs[2];
					
					ConfigSettingsDBWriter writer = new ConfigSettingsDBWriter(classification);
					// Any IOException becomes null, which sends control to the help message and an
					// error exit.
					try { return writer.load(imports.toArray(new Import[imports.size()]), forced); }
					catch (IOException io) { oLog.error(io); return null; }
				}
			});
		
		
		// write out load results
		System.out.print("\n\n");
		if (overwrites != null)
		{
			// Without -forced, any conflict means nothing was written, and the listing below shows
			// what a forced run would do.
			if (overwrites && !forced)
			{
				System.out.println(
					"NO SETTINGS WERE IMPORTED because some settings in the provided config files are\n" +
					"already present in the database. If you wish to change the values currently\n" +
					"in the database, re-run this tool with the '-forced' flag.\n");
				System.out.printf( 
					"If you force updates, the following changes will be made to the\n" +
					"classification '%s':\n\n", classification);
			}
			else 
			{
				System.out.printf("The following updates were made to the classification '%s':\n\n", classification); 
			}
			int updateCount = 0;
			
			for (int i = 0; i < imports.size(); i++)
			{
				Map<String, String> overrides = imports.get(i).getConflicts();
				Map<String, String> settings = imports.get(i).getSettings();
				List<String> skipped = imports.get(i).getSkipped();
				
				System.out.printf("changes for '%s'\n", files.get(i));
				for (String key : settings.keySet())
				{
					// Conflicting keys are reported as changes even when they were also skipped by
					// validation, so updateCount can overstate the real writes.
					if (overrides.containsKey(key))
					{ 
						System.out.printf("  change '%s' from '%s' to '%s'\n", 
							key, overrides.get(key), settings.get(key));
						updateCount++;
						continue;
					}
					if (skipped.contains(key))
					{ System.out.printf("  skip   '%s' (leave setting in file)\n", key); }
					else
					{
						System.out.printf("  set    '%s' to '%s'\n", key, settings.get(key));
						updateCount++;
					}
				}
			}
			
			System.out.print('\n');
			if (overwrites && !forced) 
			{ System.out.println("NO SETTINGS WERE IMPORTED."); }
			else
			{ System.out.printf("Import complete. %d settings were updated.\n", updateCount); }
			
			// On success the process exits here, so the help call below runs only when the load
			// failed.
			System.exit(EXIT_STATUS_OK);
		}
			
		// the import failed
		printHelpMessage(EXIT_STATUS_ERROR);
	}
}
