/*
 * Holds the process-wide settings facade: one instance, built when the class loads, reads values
 * from the platform's legacy configuration and records which source (database, file, JNDI, JVM
 * argument or memory) supplied each name. initialize fills two source trackers, a flat
 * name-to-source map and a per-name list of source/value pairs, then derives root and temp paths
 * through setPaths, which stores them back as settings through setSetting. Most lookups delegate
 * to the legacy configuration; the bounded integer read uses the typed configuration instead.
 * getFSSetting probes JNDI, system properties and settings in turn for a usable path. Writers
 * update the configuration and both trackers together.
 */
package com.lanritec.belvarex.exec.internal.basic.config;

import com.google.common.base.Function;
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

public class SettingsImpl implements Settings {
    private static final String VERSION = ModuleVersion.register("$Id: SettingsImpl.java 182112 2016-03-16 14:15:05Z JaneDoe $");
    static final LogHelper oLog = new LogHelper(SettingsImpl.class);
    /**
     * Order matters: initialize walks these types in this order, and later types overwrite earlier
     * ones in gConfigSource.
     */
    private static final List<SourceType> SOURCE_TYPES = ImmutableList.of(SourceType.DATABASE, SourceType.FILE, SourceType.JNDI, SourceType.JVM_ARG);
    private static final EnvironmentSetting.Metadata ANONYMOUS = EnvironmentSettings.describe("anonymous setting");
    /**
     * Set once by initialize from the legacy configuration file; while it is still null, a call to
     * initialize repeats the whole load.
     */
    String gConfigurationPath = null;
    String gTempPath = null;
    /**
     * Root path as normalized by setPaths; once set, a later setPaths call with a null root keeps
     * it.
     */
    private String gRealRootPath = null;
    /**
     * Always reset to the same fixed value by setPaths; getRootPath treats null as "paths not yet
     * set".
     */
    String gEffectiveRootPath = null;
    /**
     * Maps each setting name to the string form of the last source recorded for it, so a repeat
     * put replaces the earlier source.
     */
    private Map gConfigSource = new ConcurrentHashMap();
    /**
     * Keeps every source's value per name, unlike gConfigSource, which keeps only the latest
     * source.
     */
    private final SettingValuesFromSources gConfigSources = new SettingValuesFromSources();
    /**
     * Instance fields are assigned before the constructor body runs, so both configurations exist
     * when initialize runs.
     */
    private Configuration settings = PRModulesProvider.get().getEnvironment().getConfiguration();
    private LegacyConfiguration legacySettings = PRModulesProvider.get().getEnvironment().getLegacyConfiguration();
    /**
     * Declared after the other static fields on purpose: static initializers run in text order, so
     * oLog and SOURCE_TYPES are already set when this constructor calls initialize; moving this
     * line above them would leave them null there.
     */
    private static final Settings gInstance = new SettingsImpl();

    private SettingsImpl() {
        initialize();
    }

    public static final Settings getInstance() {
        return gInstance;
    }

    @Override // com.lanritec.belvarex.exec.external.basic.config.Settings
    public void initialize() {
        oLog.info("\n****************** Start BelvaRex resource manager initialization ******************");
        // Acts as a once-only guard: the rest runs only while no configuration path has been
        // recorded.
        if (this.gConfigurationPath == null) {
            this.gConfigurationPath = this.legacySettings.getConfigurationFile();
            // For each name a source supplies, gConfigSource is overwritten per type, so if both
            // FILE and JVM_ARG define "x", the entry ends as JVM_ARG's string, the later one in
            // SOURCE_TYPES.
            SOURCE_TYPES.forEach(sourceType -> {
                Map<String, String> settingsFromSource = this.legacySettings.getAll(sourceType);
                settingsFromSource.forEach((name, value) -> {
                    this.gConfigSource.put(name, sourceType.asString());
                });
                this.gConfigSources.registerConfigSettingSource(sourceType, settingsFromSource);
            });
            // Null arguments pick the default root and temp paths, and passing false skips
            // creating the temp directory here.
            setPaths(null, null, false);
            displayCurrentEnvironment();
            // Dumping both property sets is skipped unless debug logging is on, since it walks
            // every entry.
            if (oLog.isDebugEnabled()) {
                oLog.debug("Bootstrap settings: ");
                Properties prbootstrap = PRBootstrapDataSource.getBootstrapProperties();
                for (Map.Entry entry : prbootstrap.entrySet()) {
                    oLog.debug("    " + entry.getKey() + "=" + entry.getValue());
                }
                oLog.debug("PRConfig settings: ");
                for (Map.Entry entry : this.legacySettings.getAll().entrySet()) {
                    oLog.debug("    " + entry.getKey() + "=" + entry.getValue());
                }
            }
            oLog.info("\n******************* End BelvaRex resource manager initialization *******************");
        }
    }

    @Override // com.lanritec.belvarex.exec.external.basic.config.Settings
    public Map getAllSettingsFromDB() {
        return this.legacySettings.getAll(SourceType.DATABASE);
    }

    @Override // com.lanritec.belvarex.exec.external.basic.config.Settings
    public Map getConfigSettingsSource() {
        return Collections.unmodifiableMap(this.gConfigSource);
    }

    @Override // com.lanritec.belvarex.exec.external.basic.config.Settings
    public Map<String, String> getConfigSettingSources(String name) {
        return this.gConfigSources.getConfigSettingSources(name);
    }

    @Override // com.lanritec.belvarex.exec.external.basic.config.Settings
    public Map getAllSettings() {
        return this.legacySettings.getAll();
    }

    @Override // com.lanritec.belvarex.exec.external.basic.config.Settings
    public Map getCommandLineSettings() {
        return this.legacySettings.getAll(SourceType.JVM_ARG);
    }

    @Override // com.lanritec.belvarex.exec.external.basic.config.Settings
    public int getSettingsSource() {
        // Maps the stored mode to a code: unset reads as "defaulted" and gives 0; "file", "merged"
        // and "override" give 1, 2 and 3; any other text gives -1.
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
        // The text "null" doubles as the default, so a setting whose value is literally "null"
        // also counts as not defined.
        String jndi = getSetting("database/databases/BelvaRex/dataSource", "null");
        return !jndi.equals("null");
    }

    @Override // com.lanritec.belvarex.exec.external.basic.config.Settings
    public void setIndexingSettings() {
        PRSystemSettings systemSettings = PREngineProvider.getExec().getSystemSettings();
        String[] indexSettings = {"indexing/enabled", "indexing/hostname", "indexing/hostid", "indexing/ruleenabled", "indexing/workenabled", "indexing/dataenabled", "indexing/explicitindexdir", "indexing/attachmentenabled", "SearchSoapURI", "indexing/attachmentsizethreshold"};
        // Each of the ten keys is read from dynamic system settings and written into the legacy
        // configuration as coming from the database. The flat source map stores the key
        // lowercased, while the per-source tracker stores it as written.
        for (String indexSettingKey : indexSettings) {
            String settingValue = systemSettings.getDynamic("Pega-RULES", indexSettingKey);
            this.legacySettings.put(indexSettingKey, settingValue);
            this.gConfigSource.put(indexSettingKey.toLowerCase(), SourceType.DATABASE.asString());
            this.gConfigSources.registerConfigSettingSource(SourceType.DATABASE, indexSettingKey, settingValue);
        }
    }

    @Override // com.lanritec.belvarex.exec.external.basic.config.Settings
    public boolean getAsBoolean(String aName, boolean aDefaultValue) {
        return this.legacySettings.get(aName, Boolean.class, Boolean.valueOf(aDefaultValue)).booleanValue();
    }

    @Override // com.lanritec.belvarex.exec.external.basic.config.Settings
    public int getAsInt(String aName, int aDefaultValue) {
        return this.legacySettings.get(aName, Integer.class, Integer.valueOf(aDefaultValue)).intValue();
    }

    @Override // com.lanritec.belvarex.exec.external.basic.config.Settings
    public int getAsInt(String aName, int aDefaultValue, String aMessage, int aMinVal, int aMaxVal) {
        // The upper bound passed on is aMaxVal plus one, for example 1..10 becomes bounded(1, 11);
        // Integer.MAX_VALUE is passed unchanged because adding one would wrap to
        // Integer.MIN_VALUE.
        return ((Integer) this.settings.get(EnvironmentSettings.env(aName, Integer.valueOf(aDefaultValue), EnvironmentSettings.describe(aMessage),
                new Function[]{EnvironmentSettings.bounded(Integer.valueOf(aMinVal),
                        Integer.valueOf(aMaxVal != Integer.MAX_VALUE ? aMaxVal + 1 : Integer.MAX_VALUE))}))).intValue();
    }

    @Override // com.lanritec.belvarex.exec.external.basic.config.Settings
    public Object getResource(String aName) {
        return this.legacySettings.getResource(aName);
    }

    @Override // com.lanritec.belvarex.exec.external.basic.config.Settings
    public String getFSSetting(String aName, String aDefault, boolean aCheckIsDir, boolean aCheckIsFile) {
        // Probes three places in turn and stops at the first candidate that checkFile accepts: the
        // local JNDI context under java:comp/env/url/<name>, then a JVM system property named by
        // the normalized key, then the configured setting. Each candidate gets ${...} expansion
        // first.
        String name = SettingsUtil.normalizeKey(aName);
        JNDIEnvironment env = (JNDIEnvironment) PREngineProvider.getSession().getEtierEnvironment();
        File theFile = null;
        if (env != null) {
            String useName = StringUtils.concat(0, "java:comp/env/url/", name);
            Object theResource = env.lookupInLocalContext(useName);
            if (theResource != null) {
                String path = null;
                // A URL contributes only its path part; a String is used as the path directly.
                if (theResource instanceof URL) {
                    URL fileResource = (URL) theResource;
                    path = fileResource.getPath();
                    path = replaceProperties(path, true);
                    // Paths naming the null device ("/dev/null" or ending in "/nul") are skipped,
                    // so the lookup falls through to the next source.
                    if (!path.endsWith("/nul") && !path.equals("/dev/null")) {
                        try {
                            File testFile = new File(path);
                            theFile = checkFile(testFile, aCheckIsDir, aCheckIsFile);
                        } catch (SecurityException se) {
                            if (oLog.isWarnEnabled()) {
                                oLog.warn("SecurityException probing for " + name, se);
                            }
                        }
                    } else {
                        fileResource = null;
                    }
                } else if (theResource instanceof String) {
                    path = (String) theResource;
                    path = replaceProperties(path, true);
                    if (!path.endsWith("/nul") && !path.equals("/dev/null")) {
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
                    // Any other bound type is logged and ignored, and the search continues with
                    // system properties.
                    oLog.error("Found spec for " + name + " using JNDI, but is neither a URL nor String: " + theResource.toString());
                }
            }
        }
        if (theFile == null) {
            String propertyName = SettingsUtil.normalizeKey(name);
            try {
                String fname = System.getProperty(propertyName);
                fname = replaceProperties(fname, true);
                // The length check rejects both an unset property and one that expanded to
                // nothing, for example "${missing}" with blank defaults.
                if (fname != null && fname.length() > 0) {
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
            }
        }
        // None of the sources produced an accepted file, so the caller's default is returned as
        // is, without normalizing.
        if (theFile == null) {
            return aDefault;
        }
        String result = ConfigFinder.normalizeFile(theFile);
        return result;
    }

    // Returns the spec if it satisfies the requested kind; a required file must also be readable.
    private File checkFile(File aSpec, boolean aNeedDir, boolean aNeedFile) {
        if (aSpec == null) {
            return null;
        }
        File theFile = aSpec;
        // With neither flag set, the spec is returned without checking that it exists.
        if (!aNeedDir && !aNeedFile) {
            return theFile;
        }
        // When both flags are set, a directory is enough; otherwise the spec must be a regular
        // file.
        if (aNeedDir && theFile.isDirectory()) {
            return theFile;
        }
        if (!aNeedFile || !theFile.isFile()) {
            return null;
        }
        InputStream theStream = null;
        try {
            try {
                // Opening the stream is the readability test; it is closed again straight away,
                // and a failure to open returns null.
                theStream = new FileInputStream(aSpec);
                if (theStream == null) {
                    if (theStream != null) {
                        try {
                            theStream.close();
                        } catch (IOException e) {
                        }
                    }
                    return null;
                }
                File file = theFile;
                if (theStream != null) {
                    try {
                        theStream.close();
                    } catch (IOException e) {
                    }
                }
                return file;
            } catch (IOException openError) {
                if (theStream != null) {
                    try {
                        theStream.close();
                    } catch (IOException closeError) {
                        return null;
                    }
                }
                return null;
            }
        } catch (Throwable t) {
            if (theStream != null) {
                try {
                    theStream.close();
                } catch (IOException closeError) {
                }
            }
            throw t;
        }
    }

    @Override // com.lanritec.belvarex.exec.external.basic.config.Settings
    public String getSetting(String aName) {
        // Returns null when no source defines the name.
        return this.legacySettings.get(aName, String.class, null);
    }

    @Override // com.lanritec.belvarex.exec.external.basic.config.Settings
    public String getSetting(String aName, String aDefaultValue) {
        return this.legacySettings.get(aName, String.class, aDefaultValue);
    }

    @Override // com.lanritec.belvarex.exec.external.basic.config.Settings
    public final SortedMap getSettingsStartingWith(String aPath) {
        // Matching is a plain prefix test on the normalized key, so "database" also matches a key
        // such as "databasex/..."; the TreeMap returns the hits in key order.
        String checkPath = SettingsUtil.normalizeKey(aPath);
        SortedMap results = new TreeMap();
        for (Map.Entry<String, String> entry : this.legacySettings.getAll().entrySet()) {
            if (entry.getKey().startsWith(checkPath)) {
                results.put(entry.getKey(), entry.getValue());
            }
        }
        return results;
    }

    @Override // com.lanritec.belvarex.exec.external.basic.config.Settings
    public final SortedSet getNextLevelKeys(String aPath) {
        String checkPath = SettingsUtil.normalizeKey(aPath);
        // A trailing slash is added so only children match; an empty path stays empty and matches
        // every key.
        if (checkPath.length() > 0 && !checkPath.endsWith("/")) {
            checkPath = checkPath + "/";
        }
        int epos = checkPath.length();
        SortedMap dbInfo = getSettingsStartingWith(checkPath);
        SortedSet dbNames = new TreeSet();
        Iterator itr = dbInfo.keySet().iterator();
        while (itr.hasNext()) {
            // Example: path "database" becomes "database/" (epos 9); key
            // "database/databases/BelvaRex/dataSource" becomes "databases/BelvaRex/dataSource",
            // and the segment up to the first slash, "databases", is kept. Repeats collapse in the
            // set.
            String key = ((String) itr.next()).substring(epos);
            int spos = key.indexOf("/");
            dbNames.add(spos < 0 ? key : key.substring(0, spos));
        }
        return dbNames;
    }

    @Override // com.lanritec.belvarex.exec.external.basic.config.Settings
    public void setSetting(String aName, String aValue) {
        // Null names, null values and names that normalize to empty are ignored silently.
        if (aName == null || aValue == null) {
            return;
        }
        String name = SettingsUtil.normalizeKey(aName);
        if (name.length() == 0) {
            return;
        }
        // The configuration receives the name as given, while both trackers use the normalized
        // form and mark the value as set in memory.
        this.legacySettings.put(aName, aValue);
        this.gConfigSource.put(name, SourceType.MEMORY.asString());
        this.gConfigSources.registerConfigSettingSource(SourceType.MEMORY, name, aValue);
    }

    @Override // com.lanritec.belvarex.exec.external.basic.config.Settings
    public synchronized void setPaths(String aRootPath, String aTempPath, boolean aCreateTemp) {
        String rootPath = null;
        String tempPath = null;
        // A null root keeps the current root once one exists; only the first call falls back to a
        // folder under java.io.tmpdir.
        if (aRootPath == null) {
            if (this.gRealRootPath == null) {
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
            this.gRealRootPath = ConfigFinder.normalizeFileSpec(rootPath);
            setSetting("pr_real_root", this.gRealRootPath);
        }
        if (aTempPath == null) {
            if (this.gTempPath == null) {
                tempPath = System.getProperty("java.io.tmpdir");
                if (tempPath == null) {
                    oLog.error("java.io.tmpdir not set -- using '/pr_temp' as temp directory");
                    tempPath = "/pr_temp";
                } else {
                    tempPath = tempPath + "/pr_temp";
                }
            }
        } else {
            // An explicit temp path gets ${...} expansion, with unknown properties dropped.
            tempPath = replaceProperties(aTempPath, true);
        }
        if (tempPath != null) {
            // A bare "/" is turned into "/pr_temp" so the temp directory is never the filesystem
            // root.
            if (tempPath.equals("/")) {
                tempPath = tempPath + "pr_temp";
            }
            // A trailing slash is added before normalizing, so the stored temp path names a
            // directory.
            this.gTempPath = ConfigFinder.normalizeFileSpec(tempPath + '/');
            setSetting("pr_temp", this.gTempPath);
        }
        // The effective root and service export path are reset on every call, regardless of the
        // arguments.
        this.gEffectiveRootPath = "file://default:/";
        setSetting("pr_root", this.gEffectiveRootPath);
        setSetting("initialization/pxserviceexportpath", "file://web:/StaticContent/global/ServiceExport/");
        if (aCreateTemp) {
            // Without a security manager the directories are created directly; otherwise this
            // instance is handed to SettingsImplClosure and run through
            // AccessController.doPrivileged.
            if (System.getSecurityManager() == null) {
                _createTempPath_privact();
            } else {
                AccessController.doPrivileged(new SettingsImplClosure(this));
            }
        }
    }

    protected void _createTempPath_privact() {
        File tempFile = new File(this.gTempPath);
        // Creates any missing parent directories too; the boolean result is ignored, so a failure
        // is not reported.
        tempFile.mkdirs();
    }

    @Override // com.lanritec.belvarex.exec.external.basic.config.Settings
    public String getRootPath() {
        // Lazily sets the default paths if initialize has not already done so.
        if (this.gEffectiveRootPath == null) {
            setPaths(null, null, false);
        }
        return this.gEffectiveRootPath;
    }

    @Override // com.lanritec.belvarex.exec.external.basic.config.Settings
    public String getTempPath() {
        if (this.gTempPath == null) {
            setPaths(null, null, false);
        }
        return this.gTempPath;
    }

    @Override // com.lanritec.belvarex.exec.external.basic.config.Settings
    public String getConfigurationPath() {
        return this.gConfigurationPath;
    }

    private void displayCurrentEnvironment() {
        boolean haveSource = false;
        StringBuilder status = StringBuilderFactory.acquire(512);
        status.append("Configuration sources:");
        // Only the configuration file path counts as a source; without it a fatal message is
        // logged and the database summary is skipped.
        if (this.gConfigurationPath != null) {
            haveSource = true;
            status.append("\n\tBelvaRex configuation file: ").append(this.gConfigurationPath);
        }
        if (haveSource) {
            oLog.info(StringBuilderFactory.exchangeForString(status));
            displayDatabaseInformation();
            return;
        }
        oLog.fatal("No configuration source found.");
    }

    private void displayDatabaseInformation() {
        if (oLog.isInfoEnabled()) {
            oLog.info("Using BelvaRex configuation file to define database connection information.");
        }
        // Copied into a new TreeMap, so the logged text lists the database keys in sorted order.
        Map dbInfo = new TreeMap(getSettingsStartingWith("database"));
        if (dbInfo.size() > 0) {
            if (oLog.isInfoEnabled()) {
                oLog.info("Database settings: " + dbInfo.toString());
            }
        } else {
            oLog.error("'database' node not defined in preference file.");
        }
    }

    // Expands ${name} references with system property values; unknown ones are dropped when aBlankDefault is set.
    private final String replaceProperties(String origString, boolean aBlankDefault) {
        String value = null;
        if (origString != null) {
            // Example with aBlankDefault true and user.home set to "/h": "${user.home}/x" finds
            // "${" at 0, key "user.home", appends "/h", then resumes at 0+3+9=12, just past the
            // brace, giving "/h/x". An unset key adds nothing; with aBlankDefault false the
            // "${key}" text is kept instead.
            StringBuilder finalString = StringBuilderFactory.acquire(origString.length() * 2);
            int index = 0;
            int i = 0;
            String key = null;
            while (index > -1) {
                index = origString.indexOf("${", i);
                if (index > -1) {
                    key = origString.substring(index + 2, origString.indexOf("}", index + 3));
                    finalString.append(origString.substring(i, index));
                    String theValue = System.getProperty(key);
                    if (theValue != null) {
                        finalString.append(theValue);
                    } else if (!aBlankDefault) {
                        finalString.append("${");
                        finalString.append(key);
                        finalString.append("}");
                    }
                    i = index + 3 + key.length();
                }
            }
            // After the last match, the rest of the input after the last closing brace is
            // appended; a null input returns null.
            finalString.append(origString.substring(i));
            value = finalString.substring(0, finalString.length());
            StringBuilderFactory.release(finalString);
        }
        return value;
    }

    /**
     * Package-level static accessors that return this instance's private fields.
     */
    static LegacyConfiguration access$100(SettingsImpl x0) {
        return x0.legacySettings;
    }

    static Map access$200(SettingsImpl x0) {
        return x0.gConfigSource;
    }

    static SettingValuesFromSources access$300(SettingsImpl x0) {
        return x0.gConfigSources;
    }

    /**
     * Keeps, per setting name, an ordered list of source/value pairs with at most one pair per
     * source type when registration is not concurrent.
     */
    private class SettingValuesFromSources {
        private Map<String, List<Pair<SourceType, String>>> valuesFromSources;

        private SettingValuesFromSources() {
            this.valuesFromSources = Maps.newConcurrentMap();
        }

        public void registerConfigSettingSource(SourceType source, String name, String value) {
            List<Pair<SourceType, String>> sourcesList = this.valuesFromSources.computeIfAbsent(name, n -> {
                return Lists.newCopyOnWriteArrayList();
            });
            // Drops any earlier pair from the same source before adding, so re-registering
            // replaces the value and moves that source to the end of the list.
            sourcesList.removeIf(p -> {
                return p.getLeft() == source;
            });
            sourcesList.add(Pair.of(source, value));
        }

        public void registerConfigSettingSource(SourceType source, Map<String, String> settings) {
            settings.forEach((name, value) -> {
                registerConfigSettingSource(source, name, value);
            });
        }

        public Map<String, String> getConfigSettingSources(String name) {
            // Converts the list into an insertion-ordered map from source name to value; an
            // unknown name yields an empty map, and two pairs with the same source string raise
            // IllegalStateException.
            return (Map) this.valuesFromSources.getOrDefault(name, Collections.emptyList()).stream().collect(Collectors.toMap(p -> {
                return p.getLeft().asString();
            }, Pair::getRight, (k, v) -> {
                throw new IllegalStateException(String.format("Duplicated source type: %s.", k));
            }, LinkedHashMap::new));
        }
    }
}
