/*
 * Serves as one shared instance that reads and writes configuration through the platform's legacy
 * configuration, while keeping its own record of which source supplied each setting. At class load
 * the constructor runs initialize, which pulls all settings from the database, file, JNDI and
 * JVM-argument sources into two source maps, sets default root and temp paths, and logs the
 * environment. Later writes through setSetting or setIndexingSettings go to the legacy
 * configuration and are tagged in both source maps. File-system lookups try JNDI, then a JVM
 * property, then the stored setting, expanding ${...} system properties in each candidate path.
 */
package com.lanritec.belvarex.exec.internal.basic.config;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.internal.bootstrap.PRBootstrapDataSource;
import com.lanritec.belvarex.priv.ConfigFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.JNDIEnvironment;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.util.PRSystemSettings;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.environment.configuration.EnvironmentSetting;
import com.lanritec.platform.environment.configuration.EnvironmentSettings;
import com.lanritec.platform.environment.configuration.LegacyConfiguration;
import com.lanritec.platform.environment.configuration.SourceType;
import com.lanritec.platform.modules.PRModulesProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessController;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 
 * System specific information, and the principal access point for Settings.
 * 
 *
 */
public class SettingsImpl implements Settings {
	
	private static final String VERSION = ModuleVersion.register("$Id: SettingsImpl.java 182112 2016-03-16 14:15:05Z DevUserOne $");


	final static LogHelper oLog = new LogHelper(SettingsImpl.class);

	private final static List<SourceType> SOURCE_TYPES = ImmutableList.of(SourceType.DATABASE, SourceType.FILE, SourceType.JNDI, SourceType.JVM_ARG);

	private static final EnvironmentSetting.Metadata ANONYMOUS = EnvironmentSettings.describe("anonymous setting");

	/**
	 * Null until initialize reads the configuration file location; initialize does its work only
	 * while this is still null.
	 */
	String gConfigurationPath = null;
	String gTempPath = null;
	/**
	 * Normalized root directory; set by setPaths and kept unchanged by later calls that pass a
	 * null root.
	 */
	private String gRealRootPath = null;
	String gEffectiveRootPath = null;

	/**
	 * Maps each setting name to the source string of its most recent registration, so a later
	 * source overwrites an earlier one.
	 */
	private Map gConfigSource = new ConcurrentHashMap();
	/**
	 * Keeps, per name, one value for every source that supplied it, so callers can see competing
	 * values side by side.
	 */
	private final SettingValuesFromSources gConfigSources = new SettingValuesFromSources();
	/**
	 * Typed, bounded configuration access used only by the five-argument getAsInt; the other
	 * lookups go through legacySettings.
	 */
	private Configuration settings = PRModulesProvider.get().getEnvironment().getConfiguration();
	private LegacyConfiguration legacySettings = PRModulesProvider.get().getEnvironment().getLegacyConfiguration();

	/**
	 * Declared after oLog and SOURCE_TYPES because static fields initialize in textual order and
	 * the constructor's initialize call uses both; declared earlier, initialize would find them
	 * still null.
	 */
	private static final Settings gInstance = new SettingsImpl();

	private SettingsImpl() {
		initialize();
	}

	public final static Settings getInstance() {
		return gInstance;
	}

	/**
	 * Guarded by gConfigurationPath, so repeat calls do nothing once the configuration file is
	 * known; if getConfigurationFile returns null, the whole load runs again on the next call.
	 */
	public void initialize() {
		oLog.info("\n" + "****************** Start BelvaRex resource manager initialization ******************");

		if (gConfigurationPath == null) {
			gConfigurationPath = legacySettings.getConfigurationFile();

			// Sources register in SOURCE_TYPES order; gConfigSource keeps only the last one
			// holding a name, e.g. JVM_ARG over FILE, while gConfigSources keeps each source's
			// value.
			SOURCE_TYPES.forEach(sourceType -> {
                Map<String, String> settingsFromSource = legacySettings.getAll(sourceType);
                settingsFromSource.forEach((name, value) -> gConfigSource.put(name, sourceType.asString()));
			    gConfigSources.registerConfigSettingSource(sourceType, settingsFromSource);
            });

			// Nulls fall back to directories under java.io.tmpdir; false skips creating the temp
			// directory at startup.
			setPaths(null, // default to java.io.tmpdir
					null, // default to java.io.tmpdir
					false);

			// Must follow the gConfigurationPath assignment, since the report treats a null path
			// as no configuration source.
			displayCurrentEnvironment();

			// The full bootstrap and settings dump is built only at debug level.
			if (oLog.isDebugEnabled()) {
				oLog.debug("Bootstrap settings: ");
				Properties prbootstrap = PRBootstrapDataSource.getBootstrapProperties();
				for (Iterator it = prbootstrap.entrySet().iterator(); it.hasNext();) {
					Map.Entry entry = (Map.Entry) it.next();
					oLog.debug("    " + (entry.getKey() + "=" + entry.getValue()));
				}
				oLog.debug("PRConfig settings: ");
				for (Iterator it = legacySettings.getAll().entrySet().iterator(); it.hasNext();) {
					Map.Entry entry = (Map.Entry) it.next();
					oLog.debug("    " + (entry.getKey() + "=" + entry.getValue()));
				}

			}
			oLog.info("\n" + "******************* End BelvaRex resource manager initialization *******************");
		}
	}

	public Map getAllSettingsFromDB() {
		return legacySettings.getAll(SourceType.DATABASE);
	}

	@Override
	public Map getConfigSettingsSource() {
		// Read-only view over the live map, so later registrations still show through it.
		return Collections.unmodifiableMap(gConfigSource);
	}

	@Override
	public Map<String, String> getConfigSettingSources(String name) {
		// Returns an empty map for a name no source has supplied.
		return gConfigSources.getConfigSettingSources(name);
	}

	public Map getAllSettings() {
		return legacySettings.getAll();
	}
	@Override
	public Map getCommandLineSettings() {
		return legacySettings.getAll(SourceType.JVM_ARG);
	}

	/**
	 * Maps the stored initialization/settingsource value to a code: absent or "defaulted" is 0,
	 * "file" 1, "merged" 2, "override" 3, and any other value -1.
	 */
	public int getSettingsSource() {
		// Check setting of previous initialization source:
		String settingsInDB = getSetting("initialization/settingsource", "defaulted");
		if (settingsInDB.equals("defaulted")) {
			return 0;
		} else if (settingsInDB.equals("file")) {
			return 1;
		} else if (settingsInDB.equals("merged")) {
			return 2;
		} else if (settingsInDB.equals("override")) {
			return 3;
		} else {
			return -1;
		}
	}
	public boolean isJNDIDatasourceDefined() {
		// The string "null" doubles as the absent marker, so a data source setting literally set
		// to "null" also reports false.
		String jndi = getSetting("database/databases/BelvaRex/dataSource", "null");
		return !jndi.equals("null");
	}

	/**
	 * Copies each listed key's dynamic system setting into the legacy configuration and tags it as
	 * coming from the database.
	 */
	public void setIndexingSettings() {
		PRSystemSettings systemSettings = PREngineProvider.getExec().getSystemSettings();
		String[] indexSettings = new String[] {
				"indexing/enabled",                // enables/disables indexing in the entire system
				"indexing/hostname",
				"indexing/hostid",
				"indexing/ruleenabled",            // enable/disable indexing on rules
				"indexing/workenabled",            // enable/disable indexing on work
				"indexing/dataenabled",            // enable/disable indexing on data
				"indexing/explicitindexdir",
				"indexing/attachmentenabled",      // enable/disable indexing of file attachments
				"SearchSoapURI",
				"indexing/attachmentsizethreshold"
		};

		for (String indexSettingKey : indexSettings) {
			String settingValue = systemSettings.getDynamic("Pega-RULES", indexSettingKey);
			legacySettings.put(indexSettingKey, settingValue);
			// register setting source
			gConfigSource.put(indexSettingKey.toLowerCase(), SourceType.DATABASE.asString());
			gConfigSources.registerConfigSettingSource(SourceType.DATABASE, indexSettingKey, settingValue);
		}
	}

	@Override
	public boolean getAsBoolean(String aName, boolean aDefaultValue) {
		return (Boolean) legacySettings.get(aName, Boolean.class, aDefaultValue);
	}

	@Override
	public int getAsInt(String aName, int aDefaultValue) {
		return (Integer) legacySettings.get(aName, Integer.class, aDefaultValue);
	}

	@Override
	public int getAsInt(String aName, int aDefaultValue, String aMessage, int aMinVal, int aMaxVal) {
		// Adds one to aMaxVal before passing it as the upper bound, except at Integer.MAX_VALUE,
		// where the addition would overflow to Integer.MIN_VALUE.
		return (Integer) settings.get(EnvironmentSettings.<Integer> env(aName, aDefaultValue, EnvironmentSettings.describe(aMessage),
				EnvironmentSettings.bounded(aMinVal, aMaxVal != Integer.MAX_VALUE ? aMaxVal + 1 : Integer.MAX_VALUE)));
	}

	public Object getResource(String aName) {
		return legacySettings.getResource(aName);
	}

	/**
	 * Resolves a path in three steps, stopping at the first that yields a file accepted by
	 * checkFile: a JNDI entry at java:comp/env/url/<key>, a JVM system property named by the
	 * normalized key, then the stored setting. Each candidate has ${...} system properties
	 * expanded, with unresolved ones dropped. If none qualifies, aDefault is returned as given;
	 * otherwise the file goes through ConfigFinder.normalizeFile.
	 */
	public String getFSSetting(String aName, String aDefault, boolean aCheckIsDir, boolean aCheckIsFile) {
		String name = SettingsUtil.normalizeKey(aName);
		// A session without a JNDI environment goes straight to the system-property step.
		JNDIEnvironment env = (JNDIEnvironment) PREngineProvider.getSession().getEtierEnvironment();
		File theFile = null;
		String path = null;

		if (env != null) {
			String useName = StringUtils.concat(0, "java:comp/env/url/", name);
			Object theResource = env.lookupInLocalContext(useName);
			if (theResource != null) {
				if (theResource instanceof URL) {
					URL fileResource = (URL) theResource;
					path = fileResource.getPath();
					path = replaceProperties(path, true);
					// A path ending in /nul or equal to /dev/null marks the setting as
					// deliberately empty, so no file is taken from JNDI and the later steps still
					// run.
					if ((path.endsWith("/nul")) || (path.equals("/dev/null"))) {
						fileResource = null;
					} else {
						try {
							File testFile = new File(path);
							theFile = checkFile(testFile, aCheckIsDir, aCheckIsFile);
						} catch (SecurityException se) {
							if (oLog.isWarnEnabled()) {
								oLog.warn("SecurityException probing for " + name, se);
							}
						}
					}
				} else if (theResource instanceof String) {
					path = (String) theResource;
					path = replaceProperties(path, true);

					if ((path.endsWith("/nul")) || (path.equals("/dev/null"))) {
						; // acts the same as not having the setting
					} else {
						try {
							File testFile = new File(path);
							theFile = checkFile(testFile, aCheckIsDir, aCheckIsFile);
						} catch (SecurityException se) {
							if (oLog.isWarnEnabled()) {
								oLog.warn("SecurityException probing for " + name, se);
							}
						}
					}
				} else {
					// Any other resource type is logged and ignored, leaving the next steps to
					// try.
					oLog.error("Found spec for " + name + " using JNDI, but is neither a URL nor String: " + theResource.toString());
				}
			}
		}
		if (theFile == null) {
			path = SettingsUtil.normalizeKey(name);
			try {
				// Looks up a JVM property named exactly by the lower-cased key, e.g. database/x
				// for /Database/X.
				String fname = System.getProperty(path);
				fname = replaceProperties(fname, true);
				if ((fname != null) && (fname.length() > 0)) {

					File testFile = new File(fname);
					theFile = checkFile(testFile, aCheckIsDir, aCheckIsFile);
				}
			} catch (SecurityException se) {
				if (oLog.isWarnEnabled()) {
					oLog.warn("SecurityException probing for " + name, se);
				}
			}
		}
		if (theFile == null) {
			// getSetting returns null when absent, which replaceProperties passes through and the
			// null check rejects.
			String fname = getSetting(name);
			fname = replaceProperties(fname, true);
			if ((fname != null) && (fname.length() > 0)) {
				try {
					File testFile = new File(fname);
					theFile = checkFile(testFile, aCheckIsDir, aCheckIsFile);
				} catch (SecurityException se) {
					if (oLog.isWarnEnabled()) {
						oLog.warn("SecurityException probing for " + name, se);
					}
				}

			}
		}
		if (theFile == null) {
			return aDefault;
		}
		String result = ConfigFinder.normalizeFile(theFile);
		return result;
	}

	/**
	 * With neither check requested the spec is accepted without touching the disk. Otherwise it
	 * passes if a directory is wanted and it is one, or a file is wanted and it is a regular file
	 * that can be opened for reading; with both flags set, either match suffices.
	 */
	private File checkFile(File aSpec, boolean aNeedDir, boolean aNeedFile) {
		if (aSpec == null) {
			return null;
		}
		File theFile = null;
		theFile = aSpec;
		if (!(aNeedDir || aNeedFile)) {
			return theFile;
		} else {
			if (aNeedDir && theFile.isDirectory()) {
				return theFile;
			}
			if (aNeedFile && theFile.isFile()) {
				InputStream theStream = null;
				try {
					// Opening proves readability; an unreadable file throws an IOException and is
					// rejected.
					theStream = new FileInputStream(aSpec);
					if (theStream != null) {
						return theFile;
					} else {
						return null;
					}
				} catch (IOException e) {
					return null;
				} finally {
					// The probe stream is closed on every path, and a failing close is ignored
					// because the file has already been accepted or rejected.
					if (theStream != null) {
						try {
							theStream.close();
						} catch (IOException e) {
						}
					}
				}
			} else {
				return null;
			}
		}
	}

	public String getSetting(String aName) {
		return (String) legacySettings.get(aName, String.class, null);
	}

	public String getSetting(String aName, String aDefaultValue) {
		return (String) legacySettings.get(aName, String.class, aDefaultValue);
	}

	/**
	 * Matches by plain string prefix on the normalized path, so "data" also matches
	 * "database/..."; the TreeMap returns keys in sorted order.
	 */
	public final SortedMap getSettingsStartingWith(String aPath) {
		String checkPath = SettingsUtil.normalizeKey(aPath);
		SortedMap results = new TreeMap();

		for (Map.Entry<String, String> entry : legacySettings.getAll().entrySet()) {
			if (entry.getKey().startsWith(checkPath)) {
				results.put(entry.getKey(), entry.getValue());
			}
		}

		return results;
	}
	
	/**
	 * Returns the distinct path segment directly below aPath. For example, "database" becomes
	 * "database/", and the key "database/databases/belvarex/datasource" yields "databases". An
	 * empty path returns the top-level segments.
	 */
	public final SortedSet getNextLevelKeys(String aPath) {
		String checkPath = SettingsUtil.normalizeKey(aPath);
		// The trailing slash stops a sibling such as "databases" from matching "database" and
		// marks where the next segment starts.
		if ((checkPath.length() > 0) && !checkPath.endsWith("/")) {
			checkPath += "/";
		}
		// For "database/", epos is 9; the key "database/pool/size" becomes "pool/size" and then
		// "pool".
		int epos = checkPath.length();
		SortedMap dbInfo = getSettingsStartingWith(checkPath);

		SortedSet dbNames = new TreeSet();
		for (Iterator itr = dbInfo.keySet().iterator(); itr.hasNext();) {
			String key = (String) itr.next();
			key = key.substring(epos);
			int spos = key.indexOf("/");
			// A key with no further slash contributes its whole remainder as the segment; the
			// TreeSet drops duplicates.
			key = spos < 0 ? key : key.substring(0, spos);
			dbNames.add(key);
		}

		return dbNames;
	}


	/**
	 * Null arguments, or a name that normalizes to empty, are ignored without notice.
	 */
	public void setSetting(String aName, String aValue) {
		if ((aName == null) || (aValue == null)) {
			return;
		}
		String name = SettingsUtil.normalizeKey(aName);
		if (name.length() == 0) {
			return;
		}
		// The value is stored under the name as given, while both source maps use the normalized
		// name and tag it MEMORY.
		legacySettings.put(aName, aValue);

		// register setting source
		gConfigSource.put(name, SourceType.MEMORY.asString());
		gConfigSources.registerConfigSettingSource(SourceType.MEMORY, name, aValue);
	} // setSetting

	/**
	 * Synchronized so the lazy calls from getRootPath and getTempPath cannot interleave with each
	 * other or with startup. A null argument keeps a value already set, or else defaults under
	 * java.io.tmpdir; every call still resets pr_root and the service export path, recording each
	 * change through setSetting.
	 */
	public synchronized void setPaths(String aRootPath, String aTempPath, boolean aCreateTemp) {
		String rootPath = null;
		String tempPath = null;

		if (aRootPath == null) {
			if (gRealRootPath == null) {
				rootPath = System.getProperty("java.io.tmpdir");
				if (rootPath == null) {
					oLog.error("java.io.tmpdir not set -- using '/pr_bogus_root_directory/' as root directory");
					rootPath = "/pr_bogus_root_directory/";
				} else {
					rootPath = rootPath + "/pr_bogus_root_directory/";
				}
			}
		} else {
			// An explicit root is used as given, with no ${...} expansion, unlike the temp path.
			rootPath = aRootPath;
		}
		if (rootPath != null) {
			gRealRootPath = ConfigFinder.normalizeFileSpec(rootPath);
			setSetting("pr_real_root", gRealRootPath);
		}

		if (aTempPath == null) {
			if (gTempPath == null) {
				tempPath = System.getProperty("java.io.tmpdir");
				if (tempPath == null) {
					oLog.error("java.io.tmpdir not set -- using '/pr_temp' as temp directory");
					tempPath = "/pr_temp";
				} else {
					tempPath = tempPath + "/pr_temp";
				}
			}
		} else {
			tempPath = replaceProperties(aTempPath, true);
		}
		if (tempPath != null) {
			// A bare "/" becomes "/pr_temp" so the file system root itself is not used as the temp
			// directory; then a slash is appended, e.g. "/tmp/pr_temp" becomes "/tmp/pr_temp/"
			// before normalizing.
			if (tempPath.equals("/")) {
				tempPath = tempPath + "pr_temp";
			}
			tempPath = tempPath + '/';
			gTempPath = ConfigFinder.normalizeFileSpec(tempPath);
			setSetting("pr_temp", gTempPath);
		}

		gEffectiveRootPath = "file://default:/";
		setSetting("pr_root", gEffectiveRootPath);

		setSetting("initialization/pxserviceexportpath", "file://web:/StaticContent/global/ServiceExport/");

		if (aCreateTemp) {
			// Without a security manager the directory is created directly; otherwise the work is
			// handed to AccessController.doPrivileged.
			if (System.getSecurityManager() == null) {
				this._createTempPath_privact();
			} else {
				AccessController.doPrivileged(new SettingsImplClosure(this));
			}
		}

	}

	/**
	 * Creates gTempPath and any missing parent directories; an existing directory is left as is.
	 */
	protected void _createTempPath_privact() {
		File tempFile = new File(gTempPath);
		tempFile.mkdirs();
	}

	public String getRootPath() {
		// Fills in default paths on first use if setPaths has not yet set them.
		if (gEffectiveRootPath == null) {
			this.setPaths(null, null, false);
		}
		return gEffectiveRootPath;
	}

	public String getTempPath() {
		if (gTempPath == null) {
			this.setPaths(null, null, false);
		}
		return gTempPath;
	}

	public String getConfigurationPath() {
		return gConfigurationPath;
	}

	/**
	 * Only the configuration file path counts as a source; without it, a fatal message is logged
	 * and the database report is skipped.
	 */
	private void displayCurrentEnvironment() {
		boolean haveSource = false;
		StringBuilder status = StringBuilderFactory.acquire(512);

		status.append("Configuration sources:");

		if (gConfigurationPath != null) {
			haveSource = true;
			status.append("\n\tBelvaRex configuation file: ").append(gConfigurationPath);
		}

		if (haveSource) {
			oLog.info(StringBuilderFactory.exchangeForString(status));
			displayDatabaseInformation();
		} else {
			oLog.fatal("No configuration source found.");
		}
	}
	private void displayDatabaseInformation() {

		if (oLog.isInfoEnabled()) {
			oLog.info("Using BelvaRex configuation file to define " + "database connection information.");
		}

		// Plain prefix "database", so any key that starts with those letters is reported.
		Map dbInfo = new TreeMap(getSettingsStartingWith("database"));

		if (dbInfo.size() > 0) {
			if (oLog.isInfoEnabled()) {
				oLog.info("Database settings: " + dbInfo.toString());
			}
		} else {
			oLog.error("'database' node not defined in " + "preference file.");
		}
	}

	/**
	 * Replaces each ${key} with the JVM system property of that name; with aBlankDefault true,
	 * unresolved references are dropped, and with false they are kept as written. Null input
	 * returns null. E.g. with user.home=/home/u, "${user.home}/x" becomes "/home/u/x".
	 */
	private final String replaceProperties(String origString, boolean aBlankDefault) {

		String value = null;

		if (origString != null) {
			StringBuilder finalString = StringBuilderFactory.acquire(origString.length() * 2);

			int index = 0;
			int i = 0;
			String key = null;

			while ((index = origString.indexOf("${", i)) > -1) {
				key = origString.substring(index + 2, origString.indexOf("}", index + 3));
				finalString.append(origString.substring(i, index));

				String theValue = System.getProperty(key);
				if (theValue != null) {
					finalString.append(theValue);
				} else {
					if (!aBlankDefault) {
						finalString.append("${");
						finalString.append(key);
						finalString.append("}");
					}
					// otherwise, just disappear the ${key} element.
				}

				// Skips past the closing brace: for "${user.home}/x", index 0 and a 9-character
				// key give i = 12, the position of "/x".
				i = index + 3 + key.length();
			}
			finalString.append(origString.substring(i));

			// The result is copied out before the builder is released back to
			// StringBuilderFactory.
			value = finalString.substring(0, finalString.length());
			StringBuilderFactory.release(finalString);
		}
		return value;
	}

	/**
	 * Static accessors exposing the instance's legacy configuration and both source maps to other
	 * classes in the package.
	 */
	static LegacyConfiguration access$100(SettingsImpl instance) {
		return instance.legacySettings;
	}

	static Map access$200(SettingsImpl instance) {
		return instance.gConfigSource;
	}

	static SettingValuesFromSources access$300(SettingsImpl instance) {
		return instance.gConfigSources;
	}
	
	/**
	 * Per-name registry of competing values: each name holds an ordered list with at most one pair
	 * per source.
	 */
	private class SettingValuesFromSources {

		private Map<String, List<Pair<SourceType, String>>> valuesFromSources = Maps.newConcurrentMap();

		public void registerConfigSettingSource(SourceType source, String name, String value) {
			// Copy-on-write lists inside a concurrent map let readers stream a list while another
			// thread registers.
			List<Pair<SourceType, String>> sourcesList = valuesFromSources.computeIfAbsent(name, n -> Lists.newCopyOnWriteArrayList());
			// Removing the same source first keeps one entry per source; re-registering moves that
			// source to the end of the order.
			sourcesList.removeIf(p -> p.getLeft() == source);
			sourcesList.add(Pair.of(source, value));
		}

		public void registerConfigSettingSource(SourceType source, Map<String, String> settings) {
			settings.forEach((name, value) -> registerConfigSettingSource(source, name, value));
		}

		public Map<String, String> getConfigSettingSources(String name) {
			// Builds a source-name-to-value map in registration order; an unknown name gives an
			// empty map, and the merge function throws only if two pairs share a source string.
			return valuesFromSources
					.getOrDefault(name, Collections.emptyList())
					.stream()
					.collect(Collectors.toMap(p -> p.getLeft().asString(), Pair::getRight, (k, v) -> { throw new IllegalStateException(String.format("Duplicated source type: %s.", k)); }, LinkedHashMap::new));
		}

	}

}
