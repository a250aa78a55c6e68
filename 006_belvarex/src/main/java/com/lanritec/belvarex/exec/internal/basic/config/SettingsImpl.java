package com.lanritec.belvarex.exec.internal.basic.config;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.SystemSettings;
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
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

/**
 * The implementation of the Settings interface
 */
public class SettingsImpl implements Settings {

  /** copyright info */
  public static final String COPYRIGHT = "Copyright (c) 2003-2005  Example Vendor Ltd.";

  /** module version */
  public static final String VERSION =
    ModuleVersion.register("$Id: SettingsImpl.java 0 2019-10-10 14:58:58Z - $");

  static final LogHelper oLog = new LogHelper(SettingsImpl.class);

  private static final EnvironmentSetting.Metadata ANONYMOUS = EnvironmentSettings.describe("anonymous setting");

  String gConfigurationPath = null;

  String gTempPath = null;

  private String gRealRootPath = null;

  String gEffectiveRootPath = null;

  private Map gConfigSource = new ConcurrentHashMap();

  private Configuration settings;

  private LegacyConfiguration legacySettings;

  private SettingsImpl() {
    this.settings = PRModulesProvider.get().getEnvironment().getConfiguration();
    this.legacySettings = PRModulesProvider.get().getEnvironment().getLegacyConfiguration();
    initialize();
  }

  /**
   * The constructor runs initialize(), so a single eager instance means the sources are read once
   * when the class loads.
   */
  private static final Settings gInstance = new SettingsImpl();

  public static final Settings getInstance() {
    return gInstance;
  }

  /**
   * Initialize the settings manager -- look for the config file, find preferences
   */
  @SuppressWarnings("unchecked")
  public void initialize() {
    oLog.info("\n" +
              "****************** Start BelvaRex resource manager initialization ******************");

    // Only the first call does any work, because gConfigurationPath is set right away.
    // resetSettings clears it so that the next call runs again.
    if (gConfigurationPath == null) {
      // Start with PRConfig parameters
      this.gConfigurationPath = this.legacySettings.getConfigurationFile();

      // Later putAll calls replace earlier entries. For a key defined in several sources, the
      // recorded source is the last of DATABASE, FILE, JNDI and JVM_ARG that holds it.
      this.gConfigSource.putAll(getConfigSettingsForSource(SourceType.DATABASE));
      this.gConfigSource.putAll(getConfigSettingsForSource(SourceType.FILE));
      this.gConfigSource.putAll(getConfigSettingsForSource(SourceType.JNDI));
      this.gConfigSource.putAll(getConfigSettingsForSource(SourceType.JVM_ARG));

      // Records the path of PR temp directory
      setPaths(null, null, false);

      // Report configuration sources
      displayCurrentEnvironment();

      // Report all bootstrap and PRConfig settings
      if (oLog.isDebugEnabled()) {
        oLog.debug("Bootstrap settings: ");
        Properties prbootstrap = PRBootstrapDataSource.getBootstrapProperties();
        Map.Entry entry;
        for (Iterator<Map.Entry<Object, Object>> it = prbootstrap.entrySet().iterator(); it.hasNext(); ) {
          entry = (Map.Entry) it.next();
          oLog.debug(
            "    " + entry.getKey() + "=" + entry.getValue());
        }

        oLog.debug("PRConfig settings: ");
        for (Iterator<Map.Entry<String, String>> it = this.legacySettings.getAll().entrySet().iterator(); it.hasNext(); ) {
          entry = (Map.Entry) it.next();
          oLog.debug(
            "    " + entry.getKey() + "=" + entry.getValue());
        }

      }

      oLog.info("\n" +
                "******************* End BelvaRex resource manager initialization *******************");
    }
  }

  public Map getAllSettingsFromDB() {
    return this.legacySettings.getAll(new SourceType[] { SourceType.DATABASE });
  }

  public Map getConfigSettingsSource() {
    return Collections.unmodifiableMap(gConfigSource);
  }

  // Maps each key defined in the given source to the name of that source
  private Map getConfigSettingsForSource(SourceType sourceType) {
    Map settings = new HashMap();
    for (Iterator<String> it = this.legacySettings.getAll(new SourceType[] { sourceType }).keySet().iterator(); it.hasNext(); ) {
      String key = it.next();
      // The value is the source's string form rather than the setting's value, so a key maps to
      // where it came from.
      settings.put(key, sourceType.asString());
    }
    return settings;
  }

  public Map getAllSettings() {
    return this.legacySettings.getAll();
  }

  public Map getCommandLineSettings() {
    return this.legacySettings.getAll(new SourceType[] { SourceType.JVM_ARG });
  }

  public int getSettingsSource() {
    // The string values map to 0 through 3. Any other text gives -1, and a missing setting counts
    // as "defaulted".
    String settingsInDB = getSetting("initialization/settingsource", "defaulted");
    if (settingsInDB.equals("defaulted")) {
      return 0;
    }
    if (settingsInDB.equals("file")) {
      return 1;
    }
    if (settingsInDB.equals("merged")) {
      return 2;
    }
    if (settingsInDB.equals("override")) {
      return 3;
    }
    return -1;
  }

  public boolean isJNDIDatasourceDefined() {
    // The literal "null" is used as the default, so a setting whose text is exactly "null" also
    // counts as undefined.
    String jndi = getSetting("database/databases/BelvaRex/dataSource", "null");

    return !jndi.equals("null");
  }

  // Copies the indexing dynamic system settings into the configuration, marked as coming from the database
  public void setIndexingSettings() {
    SystemSettings systemSettings = PREngineProvider.getExec().getSystemSettings();
    String[] indexSettings = {
      "indexing/enabled", "indexing/hostname", "indexing/hostid", "indexing/ruleenabled",
      "indexing/workenabled", "indexing/dataenabled", "indexing/explicitindexdir", "indexing/attachmentenabled",
      "SearchSoapURI", "indexing/attachmentsizethreshold"
    };
    for (String indexSettingKey : indexSettings) {
      // The value is stored under the key as written, but the source is recorded under the
      // lower-cased key, matching the form normalizeKey produces.
      this.legacySettings.put(indexSettingKey, ((PRSystemSettings) systemSettings).getDynamic("Pega-RULES", indexSettingKey));
      gConfigSource.put(indexSettingKey.toLowerCase(), SourceType.DATABASE.asString());
    }
  }

  public boolean getAsBoolean(String aName, boolean aDefaultValue) {
    return ((Boolean) this.legacySettings.get(aName, Boolean.class, aDefaultValue)).booleanValue();
  }

  public int getAsInt(String aName, int aDefaultValue) {
    return ((Integer) this.legacySettings.get(aName, Integer.class, aDefaultValue)).intValue();
  }

  public int getAsInt(String aName,
                      int aDefaultValue,
                      String aMessage,
                      int aMinVal,
                      int aMaxVal) {
    // The maximum is passed as aMaxVal + 1, which suggests the bound's upper end is exclusive
    // while aMaxVal is meant to be inclusive. Integer.MAX_VALUE is passed through unchanged so
    // that adding one cannot overflow. For example, with min 1 and max 10 the bound becomes (1,
    // 11).
    return ((Integer) this.settings.get(EnvironmentSettings.env(aName, aDefaultValue,
                                         EnvironmentSettings.describe(aMessage), EnvironmentSettings.bounded(aMinVal, aMaxVal != Integer.MAX_VALUE? (aMaxVal + 1) : Integer.MAX_VALUE)))).intValue();
  }

  /**
   * Get a resource setting
   *
   * @param aName The name of the resource
   * @return The resource value
   */
  public Object getResource(String aName) {
    return this.legacySettings.getResource(aName);
  }

  /**
   * Method to find a file system setting
   * The order of lookups is: JNDI, Java system properties, then pega preferences
   * For each of these, we get a string (or a URL from JNDI) that is treated as a file spec.
   * The first source that yields a usable file wins.
   *
   * @param aName Name of property or preference that holds the URL or file spec
   * @param aDefault Returned if no spec is found
   * @param aCheckIsDir True to require that the target of spec be a directory
   * @param aCheckIsFile True to require that the target of spec be a file
   * @return value as string of the thing we found, or default
   */
  public String getFSSetting(String aName, String aDefault, boolean aCheckIsDir, boolean aCheckIsFile) {

    // The name of the revised use, if okay
    String name = SettingsUtil.normalizeKey(aName);

    JNDIEnvironment env =
      (JNDIEnvironment) PREngineProvider.getSession().getEtierEnvironment();

    File theFile = null;
    String path = null;

    // First try jndi
    if (env != null) {
      String useName = StringUtils.concat(0, "java:comp/env/url/", name);
      Object theResource = env.lookupInLocalContext(useName);
      if (theResource != null) {
        if (theResource instanceof URL) {
          URL fileResource = (URL) theResource;
          path = fileResource.getPath();
          path = replaceProperties(path, true);

          // Quit if dev null -- treat as bogus result for JNDI
          if (path.endsWith("/nul") || path.equals("/dev/null")) {
            fileResource = null;
          } else {
            // Great, the JNDI has a spec that looks okay
            try {
              File testFile = new File(path);
              theFile = checkFile(testFile, aCheckIsDir, aCheckIsFile);
            } catch (SecurityException se) {
              if (oLog.isWarnEnabled()) {
                oLog.warn("SecurityException probing for " + name, se);
              }
            }
          } // We decided the url was not /dev/nul
        } // We found a URL in the JNDI
        else if (theResource instanceof String) {
          path = (String) theResource;
          path = replaceProperties(path, true);
          if (path.endsWith("/nul") || path.equals("/dev/null")) {
            // Null device -- ignore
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
          oLog.error("Found spec for " + name + " using JNDI, but is neither a URL nor String: " + theResource.toString());
        }
      } // If theResource
    } // if env

    // Now try java system property if nothing usable was found yet
    if (theFile == null) {
      // name is already normalized, so this gives the same key and uses the lower-cased name as
      // the system property name.
      path = SettingsUtil.normalizeKey(name);
      try {
        String fname = System.getProperty(path);
        // replaceProperties returns null for null input, and the length check below then skips the
        // lookup.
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

    // Now try any settings source if nothing usable was found yet
    if (theFile == null) {
      String fname = getSetting(name);
      fname = replaceProperties(fname, true);
      if (fname != null && fname.length() > 0) {
        try {
          File testFile = new File(fname);
          theFile = checkFile(testFile, aCheckIsDir, aCheckIsFile);
        } catch (SecurityException se) {
          if (oLog.isWarnEnabled()) {
            oLog.warn("SecurityException probing for " + name, se);
          }
        }
      } // found a setting
    } // try setting

    // Each source that was tried yet failed checkFile leaves theFile null, so the default is
    // returned only when every source is exhausted.
    if (theFile == null)
      return aDefault;

    String result = ConfigFinder.normalizeFile(theFile);
    return result;
  }

  /**
   * Check an object getting from jndi, System.find or preference settings,
   * and return a File if it exists and is of correct type.  Types can
   * be checked to be either file or directory, but not both.
   * If the check fails or the path is null, returns null
   *
   * If we require the named path to be a file then we try to open it.
   *
   * @param aSpec File spec to check
   * @param aNeedDir True if path must be to a dir
   * @param aNeedFile True if path must be to a file
   * @return Result that meets requirements, or null if fails or is really bogus
   */
  private File checkFile(File aSpec, boolean aNeedDir, boolean aNeedFile) {
    if (aSpec == null) {
      return null;
    }

    File theFile = aSpec;

    // See if we need to try to open the file -- if so, check as requested
    if (!aNeedDir && !aNeedFile) {
      return theFile;
    }

    // When both flags are set, a directory passes the first test. Otherwise the file has to pass
    // the readable-file test.
    if (aNeedDir && theFile.isDirectory()) {
      return theFile;
    }

    // We are looking for a file
    if (aNeedFile && theFile.isFile()) {
      // try to open a stream
      InputStream theStream = null;
      try {
        // The file must not only exist but also be openable for reading. The stream is closed at
        // once in finally.
        theStream = new FileInputStream(aSpec);
        if (theStream == null)
          return null;
        return theFile;
      } catch (java.io.IOException e) {
        return null;
      } finally {
        if (theStream != null)
          try {
            theStream.close();
          } catch (IOException e) {
          }
      }
    }

    return null;
  }

  public String getSetting(String aName) {
    return this.legacySettings.get(aName, String.class, null);
  }

  public String getSetting(String aName, String aDefaultValue) {
    return this.legacySettings.get(aName, String.class, aDefaultValue);
  }

  /**
   * Get a set of settings whose path starts with the given path
   *
   * @param aPath Path to match
   * @return Map of full key to value for keys that start with the given path, or empty
   */
  public final SortedMap getSettingsStartingWith(String aPath) {
    String checkPath = SettingsUtil.normalizeKey(aPath);

    SortedMap results = new TreeMap();
    for (Iterator<Map.Entry<String, String>> it = this.legacySettings.getAll().entrySet().iterator(); it.hasNext(); ) {
      Map.Entry entry = (Map.Entry) it.next();
      // Matching is by plain prefix, so "database" also matches keys such as "databasex/...".
      if (((String)entry.getKey()).startsWith(checkPath))
      {
        results.put(entry.getKey(), entry.getValue());
      }
    }
    return results;
  }

  /**
   * Get a set of names at the next level for the given path.
   * Iterate over the keys that exactly match and those that have additional path after the specified path.
   *
   * @param aPath Path whose child names are wanted
   * @return Set of names found at the next level
   */
  @SuppressWarnings("unchecked")
  public final SortedSet getNextLevelKeys(String aPath) {
    String checkPath = SettingsUtil.normalizeKey(aPath);
    // The trailing slash keeps a sibling such as "ab/..." from matching a path of "a". An empty
    // path stays empty so that every key is taken and top-level names come back.
    if ((checkPath.length() > 0) && !checkPath.endsWith("/")) {
      checkPath = checkPath + "/";
    }
    int epos = checkPath.length();

    Map dbInfo = getSettingsStartingWith(checkPath);

    // Now comb out the names at the next level
    SortedSet dbNames = new TreeSet();
    String key;
    int spos;

    for (Iterator itr = dbInfo.keySet().iterator(); itr.hasNext(); ) {
      // epos is the length of the prefix, so substring(epos) leaves only the part after it. For
      // example, with path "a/", the key "a/b/c" gives "b/c", which gives "b".
      key = ((String) itr.next()).substring(epos);
      spos = key.indexOf("/");
      // We want to break on a key that exactly matches the path or
      // the first substrings that match up and then differ by slash
      key = (spos < 0) ? key : key.substring(0, spos);
      dbNames.add(key);
    }

    return dbNames;
  }

  /**
   * Set a single setting -- not persistent
   *
   * @param aName New setting
   * @param aValue Value of setting
   */
  public void setSetting(String aName, String aValue) {
    if (aName != null && aValue != null) {
      String name = SettingsUtil.normalizeKey(aName);
      // A key that is empty after normalizing, such as "/" or "", is ignored and not stored.
      if (name.length() == 0)
        return;
      // The raw name is stored while the source map uses the normalized name, in the same way as
      // setIndexingSettings.
      this.legacySettings.put(aName, aValue);
      gConfigSource.put(name, SourceType.MEMORY.asString());
    }
  }

  /**
   * Sets the real root path and the temp path.  Can be called only to set the real root
   * path or only to set the temp path or both.  When a path is not given and has not been
   * set before, a default under java.io.tmpdir is used.
   *
   * @param aRootPath   Real root path to set, or null if only temp path is set
   * @param aTempPath   Replaces real temp path in preferences, or null if not
   * @param aCreateTemp True if we need to create the temp path, false otherwise
   * @see #setSetting(String, String)
   */
  public synchronized void setPaths(String aRootPath, String aTempPath, boolean aCreateTemp) {
    String rootPath = null;
    String tempPath = null;

    if (aRootPath == null) {
      // The default root is applied only on the first call. Later calls with a null root leave the
      // existing value alone, because rootPath stays null.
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
      // Check for a rogue path that is only slash
      if (tempPath.equals("/"))
        tempPath = tempPath + "pr_temp";

      // make sure ends with forward slash
      tempPath = tempPath + '/';
      gTempPath = ConfigFinder.normalizeFileSpec(tempPath);
      setSetting("pr_temp", gTempPath);
    }

    // The effective root is always the default file root
    gEffectiveRootPath = "file://default:/";
    setSetting("pr_root", gEffectiveRootPath);
    setSetting("initialization/pxserviceexportpath", "file://web:/StaticContent/global/ServiceExport/");

    if (aCreateTemp) {
      // Under a security manager, directory creation runs in a privileged block so that the
      // callers' permissions do not limit it.
      if (System.getSecurityManager() == null)
        _createTempPath_privact();
      else {
        AccessController.doPrivileged(new PrivilegedAction() {
          public Object run() {
            _createTempPath_privact();
            return null;
          }
        });
      }
    }
  }

  /**
   * gTempPath must already be set, so this has to follow the temp-path step in setPaths. mkdirs is
   * harmless if the directory already exists.
   */
  protected void _createTempPath_privact() {
    // Make sure the temp path is a directory (this may be called multiple times).
    File tempFile = new File(gTempPath);
    tempFile.mkdirs();
  }

  /**
   * Get the effective root path, setting up the paths first if needed.
   *
   * @return The effective root
   */
  public String getRootPath() {
    if (gEffectiveRootPath == null)
      setPaths(null, null, false);
    return gEffectiveRootPath;
  }

  /**
   * Get the fully-qualified path to temp dir. This will end in a
   * forward slash.
   *
   * @return Fully-qualified temp path
   */
  public String getTempPath() {
    if (gTempPath == null)
      setPaths(null, null, false);
    return gTempPath;
  }

  public String getConfigurationPath() {
    return this.gConfigurationPath;
  }

  /**
   * Log a summary of the configuration sources that we use
   */
  private void displayCurrentEnvironment() {
    boolean haveSource = false;
    StringBuilder status = StringBuilderFactory.acquire(512);
    status.append("Configuration sources:");

    // The configuration file is the only source checked here. Without it, the log says that no
    // source was found, even if other sources supplied settings.
    if ((this.gConfigurationPath != null)) {
      haveSource = true;
      status.append("\n\tBelvaRex configuation file: ").append(this.gConfigurationPath);
    }

    if (haveSource) {
      oLog.info(StringBuilderFactory.exchangeForString(status));
      displayDatabaseInformation();
    } else {
      oLog.fatal("No configuration source found.");
    }
  }

  /**
   * Display the database parameters that we will use, to make sure they are reasonable.
   */
  private void displayDatabaseInformation() {

    if (oLog.isInfoEnabled()) {
      oLog.info("Using BelvaRex configuation file to define database connection information.");
    }
    Map dbInfo = new TreeMap(getSettingsStartingWith("database"));

    // Make sure there are database definitions
    if (dbInfo == null || dbInfo.size() <= 0) {
      oLog.error("'database' node not defined in preference file.");
      return;
    } else if (oLog.isInfoEnabled()) {
      oLog.info("Database settings: " + dbInfo.toString());
    }
  }

  /**
   * Replace any symbolic of the form ${prop} by looking in the system properties.  If the
   * property is not found, it is either dropped or left unchanged, depending on aBlankDefault
   *
   * @param origString Input string with property symbolic names
   * @param aBlankDefault True if should substitute empty for no-def, False to leave as is
   * @return String value of the replaced value
   */
  private final String replaceProperties(String origString, boolean aBlankDefault) {
    String value = null;
    if (origString != null) {
      final StringBuilder finalString =
        StringBuilderFactory.acquire(origString.length() * 2);
      int index = 0;
      int i = 0;
      String key = null;
      // Each pass copies the text before "${", then the property value. An unset property is
      // dropped when aBlankDefault is true, or else the original "${key}" is kept.
      while ((index = origString.indexOf("${", i)) > -1) {
        // The search for "}" starts one character after the "{" character, so "${}" pairs with a
        // later "}". If there is no "}", substring throws StringIndexOutOfBoundsException.
        key = origString.substring(index + 2, origString.indexOf("}", index + 3));
        finalString.append(origString.substring(i, index));
        String theValue = null;

        // Look in system settings
        theValue = System.getProperty(key);

        if (theValue != null) {
          finalString.append(theValue);
        } else if (!aBlankDefault) {
          finalString.append("${").append(key).append("}");
        }
        // This moves past "${", the key and "}". For example, with "a${x}b", index is 1, key is
        // "x", and i becomes 5.
        i = index + 3 + key.length();
      }
      finalString.append(origString.substring(i));
      // The text is copied out before release, because the builder returns to the factory.
      value = finalString.substring(0, finalString.length());
      StringBuilderFactory.release(finalString);
    }
    return value;
  }

  public class JUnitImpl
    implements Settings.JUnit {

    public void setDataSource(String aName, DataSource aDataSource) {
      String name = SettingsUtil.normalizeKey(aName);
      // A blank name would collide with every lookup of the empty key, so it is rejected rather
      // than ignored as in setSetting.
      if (name.length() == 0)
        throw new IllegalArgumentException("DataSource name cannot be blank");
      SettingsImpl.this.legacySettings.putResource(name, aDataSource);
      SettingsImpl.this.gConfigSource.put(name, SourceType.MEMORY.asString());
    }

    public void resetSettings() {
      SettingsImpl.this.gConfigurationPath = null;

      initialize();
    }
  } // end public class JUnitImpl
}
