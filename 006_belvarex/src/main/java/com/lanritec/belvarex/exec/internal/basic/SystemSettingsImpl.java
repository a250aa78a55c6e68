package com.lanritec.belvarex.exec.internal.basic;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.exec.external.basic.SystemSettings;
import com.lanritec.belvarex.exec.external.basic.SystemSettingsChangeEvent;
import com.lanritec.belvarex.exec.external.basic.SystemSettingsChangeEventListener;
import com.lanritec.belvarex.exec.external.basic.SystemSettingsChangeEventManager;
import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.exec.internal.basic.config.ConfigReader;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.collections.map.ConcurrentMostRecentlyUsedMap;
import com.lanritec.belvarex.priv.factory.HashStringMapFactory;
import com.lanritec.belvarex.priv.search.nextgen.Options;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.priv.util.PRSystemSettingsInternal;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class SystemSettingsImpl implements SystemSettings, PRSystemSettingsInternal
{
  public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: SystemSettingsImpl.java 0 2019-10-10 14:58:58Z - $");

  // CONSTANTS

  private static final LogHelper oLog = new LogHelper(SystemSettingsImpl.class);
  private static final String sKeyMessage = "SystemSettings - Key must have a non-null, non zero length value";
  private static final String sORSMessage = "SystemSettings - OwningRuleset must have a non-null, non zero length value";
  private static final String sRuleSettingsClass = "Rule-Admin-System-Settings";
  private static final String sDataSettingsClass = "Data-Admin-System-Settings";
  private static final String sUCaseDataSettingsClass = "Data-Admin-System-Settings".toUpperCase();
  private static final String sDynamicOverride = "dynamicoverride/";

  private static String     oSettingProperty;
  private static SystemSettingsImpl gInstance;

  private static boolean oInitialized = false;
  private static boolean sIsMTNode = false;

  /**
   * Cache of dynamic settings shared by all threads.
   */
  private static ConcurrentMostRecentlyUsedMap<String, SequenceString> systemSettings = null;

  /**
   * Settings overridden by the static configuration; these are checked before the cache and the database.
   */
  private ConcurrentMostRecentlyUsedMap<String, SequenceString> mOverriddenSettings = null;

  private static final String ENV_SETTINGS_DP = "D_pzSystemSettings";
  public static final String DELIMITER = ":";

  /**
   * Inner class for thread-safe initialization
   */
  private static class SystemSettingsInner
  {
    /**
     * The holder class is loaded on first use, so the instance, the tenant flag and the 5000-entry
     * cache are built once, lazily, under the JVM class-initialization lock.
     */
    static SystemSettings INSTANCE    = new SystemSettingsImpl(PREngineProvider.getExec().getSettings());
    static boolean isMTNode = PREngineProvider.getData().isMultiTenantEnvironment();
    static ConcurrentMostRecentlyUsedMap<String, SequenceString> systemSettings = new ConcurrentMostRecentlyUsedMap<>("initialization/systemsettings", oLog, 5000,
                                                                                                                                                                                                                                                10, true);
  }
  
  /**
   * Dynamic overrides with the dynamicoverride/ prefix are read only when the settings source is
   * 3; command-line settings are always added afterwards, so they replace an earlier override with
   * the same generated key.
   */
  SystemSettingsImpl(Settings staticSettings)
  {
    Map overriddenDynamicSettings = null;
    if (staticSettings.getSettingsSource() == 3) {
        overriddenDynamicSettings = staticSettings.getSettingsStartingWith(sDynamicOverride);
        if(!overriddenDynamicSettings.isEmpty()) {
            addOverriddenSettings(overriddenDynamicSettings, sDynamicOverride);
        }
    }
    addOverriddenSettings(staticSettings.getCommandLineSettings(), "");
  }
  
  /**
   * Utility method to add to override settings.
   * @param overriddenSettings
   * @param prefix
   */
  private void addOverriddenSettings(Map overriddenSettings, String prefix) {
      // The override map is created lazily, so it stays null when nothing is overridden and
      // lookups skip it entirely.
      if (mOverriddenSettings == null && overriddenSettings != null && !overriddenSettings.isEmpty())
        mOverriddenSettings = new ConcurrentMostRecentlyUsedMap<>();
      
      if (overriddenSettings != null)
      {
        for (Iterator iter = overriddenSettings.entrySet().iterator(); iter.hasNext();)
        {
          Map.Entry entry = (Map.Entry)iter.next();
          String key = (String)entry.getKey();
          String value = (String)entry.getValue();

          // did we get what we expected ?  
          String settingsKey = SystemSettingsImplHelper.generateSettingsKey(key, value, prefix);
          // Entries whose key cannot be turned into a settings key are dropped without notice.
          if (settingsKey != null)
              mOverriddenSettings.put(settingsKey, new SequenceString(value));
        }
      }
  }
  
  /**
   * Production level is read once; a later change of pyProductionLevel is not picked up. Example:
   * level 4 gives the property .pyProductionLevel(4).pySetting.
   */
  public void initializeProductionInformation() {
    if (!oInitialized) {
        ClipboardPage cpProcess = PREngineProvider.getSession().getNodeContainer().getPage("pxProcess");
        oSettingProperty = StringUtils.concat(0, ".pyProductionLevel(", cpProcess.getPage("pxAdminSystem").getString("pyProductionLevel"), ").pySetting");
        oInitialized = true;
    }
  }

  /**
   * Method for consumers to use to get the shared system settings instance.
   * 
   * @return the shared instance
   */
  public static SystemSettings getInstance()
  {
    // getInstance is the only place the static mode flag and shared cache are copied from the
    // holder class, so getDynamic, noteChange and notePulseChange see a null cache and a false
    // multi-tenant flag until it has been called once.
    sIsMTNode = SystemSettingsImpl.SystemSettingsInner.isMTNode;
    systemSettings = SystemSettingsInner.systemSettings;

    return SystemSettingsImpl.SystemSettingsInner.INSTANCE;
  }

  private ClipboardPage getSettingPageFromDB(Database db, String aSettingsClass, String aOwningRuleset, String aKey)
  {
    if (db == null)
      return null;

    ClipboardPage settingPage = null;

    try
    {
        // The pooled map is released in finally so it goes back to the factory even when open
        // throws.
        StringMap openPage = HashStringMapFactory.acquire();

        openPage.putString("pxObjClass", aSettingsClass);
        openPage.putString("pxRuleSetName", aOwningRuleset);
        openPage.putString("pyOwner", aOwningRuleset);
        openPage.putString("pyPurpose", aKey);

        try
        {
          settingPage = db.open(openPage, false);
        }
        catch (Exception e)
        {
          oLog.error("failed to get setting", e);
        }
        finally
        {
          HashStringMapFactory.release(openPage);
        }
    }
    catch (Exception e)
    {
      // Any failure outside the open call yields null, the same result as a missing setting.
      return null;
    }

    return settingPage;
  }

  private ClipboardPage getSettingPage(String aSettingsClass, String aOwningRuleset, String aKey)
  {
    ClipboardPage settingPage = null;
    Database db = null;
    PRThread thread = ThreadContainer.get();

    if (thread != null && thread.getDatabase() != null)
    {
      db = thread.getDatabase();
    }

    settingPage = getSettingPageFromDB(db, aSettingsClass, aOwningRuleset, aKey);

    return settingPage;
  }

  private ClipboardPage getEngineSettingPage(String aSettingsClass, String aOwningRuleset, String aKey)
  {
    ClipboardPage settingPage = null;
    Database db = null;
    PRThread thread = ThreadContainer.get();

    if (thread != null && thread.getDatabase() != null)
    {
      db = thread.getDatabase();
    }
    else
    {
      try
      {
        // With no database on the current thread, a fresh instance is built so engine settings can
        // still be read outside a requestor; if that fails, db stays null and the lookup returns
        // null.
        db = ctorDatabaseImpl();
      }
      catch (ConfigurationException e)
      {
        oLog.error("Failed to get database", e);
      }
    }

    settingPage = getSettingPageFromDB(db, aSettingsClass, aOwningRuleset, aKey);

    return settingPage;
  }

  /**
   * Creates a database instance. Pulled out as a protected routine to enable unit testing without depending upon DB connection.
   * 
   * @throws ConfigurationException
   */
  protected Database ctorDatabaseImpl() throws ConfigurationException
  {
    return PREngineProvider.getData().ctorDatabaseImpl((PRThread)null);
  }

  /**
   * Retrieve a system setting.
   * 
   * @param aOwningRuleset used for the search in database
   * @param aKey used for the search in database
   * 
   * @return the setting value for the current production level, or null
   */
  public String get(String aOwningRuleset, String aKey)
  {
    // If we do not yet treat our class as initialized,
    // short circuit and return immediately
    if (!oInitialized)
    {
      return null;
    }

    // validate inputs
    validateInputs(aOwningRuleset, aKey);

    String settingsValue = "";
    ClipboardPage settingPage = getSettingPage(sRuleSettingsClass, aOwningRuleset, aKey);

    if (settingPage == null)
      return null;

    settingsValue = settingPage.getString(SystemSettingsImpl.oSettingProperty);

    // check if oSettingsProperty starts with = ,if it does and if .pySettingMetaData.pyValueType is not blank , then do indirect string
    if (settingsValue.startsWith("=") && StringUtils.isNotBlank(settingPage.getStringIfPresent(".pySettingMetaData.pyValueType")))
    {
      settingsValue = ((ClipboardPageAPI) settingPage).getStringIndirect(SystemSettingsImpl.oSettingProperty);
    }

    return settingsValue;
  }

  /**
   * Retrieve a dynamic system setting, using the cache.
   * 
   * @param aOwningRuleset used for both the search in database and as prefix for in memory settings
   * @param aKey used for both the search in database & prefix for in memory settings
   * 
   * @return the setting value, or null
   */
  @Override
  public String getDynamic(String aOwningRuleset, String aKey)
  {
    return getDynamic(aOwningRuleset, aKey, true /* enable settings caching */);
  }
  /**
   * Retrieve a dynamic system setting, using the cache.
   * Since this uses a static cache, this should be used only in cases where the setting is used by all thread
   *iff this is used for thread specific stuff, this can return incorrect value 
   * 
   * @param aOwningRuleset used for both the search in database and as prefix for in memory settings
   * @param aKey used for both the search in database & prefix for in memory settings
   * 
   * @return the setting value, or null
   */
  public String getEngineDynamic(String aOwningRuleset, String aKey)
  {
    // validate inputs
    validateInputs(aOwningRuleset, aKey);

    String pySetting = null;
    String settingsKey = StringUtils.concat(1, aOwningRuleset, aKey);

    // only if user has set some overridden settings, check those first  
    if (mOverriddenSettings != null && mOverriddenSettings.containsKey(settingsKey)) {
        pySetting = mOverriddenSettings.get(settingsKey).toString();
        if (pySetting != null)  { 
            return pySetting;
        }
    }
    // The shared cache is keyed by the concatenated owner and key, and unlike getDynamic this path
    // ignores the multi-tenant flag, so one value is served to every thread and tenant.
    if (systemSettings.containsKey(settingsKey))
    {
      pySetting = systemSettings.get(settingsKey).toString();
    }
    else
    {
      ClipboardPage settingPage = getEngineSettingPage(sDataSettingsClass, aOwningRuleset, aKey);
      
      if (settingPage != null) {
          pySetting = settingPage.getString(".pySetting");
          // A found page is cached even when its .pySetting is empty, so later calls skip the
          // database until noteChange or notePulseChange removes the entry.
          systemSettings.put(settingsKey, new SequenceString(pySetting));
      }
    }

    return pySetting;
  }

  /**
   * Retrieve a dynamic system setting.
   * 
   * @param aOwningRuleset used for both the search in database and as prefix for in memory settings
   * @param aKey used for both the search in database & prefix for in memory settings
   * @param aEnableCache optionally disable a cache
   * 
   * @return the setting value, or null
   */
  public String getDynamic(String aOwningRuleset, String aKey, boolean aEnableCache)
  {
    // validate inputs
    validateInputs(aOwningRuleset, aKey);

    String pySetting = null;
    String settingsKey = StringUtils.concat(1, aOwningRuleset, aKey);

    // only if user has set some overridden settings, check those first  
    if (mOverriddenSettings != null && mOverriddenSettings.containsKey(settingsKey)) {
        pySetting = mOverriddenSettings.get(settingsKey).toString();
        if (pySetting != null)  { 
            return pySetting;
        }
    }
    
    // multi-tenant nodes never use the shared cache
    aEnableCache = sIsMTNode ? false : aEnableCache;
    if(aEnableCache) {
      if (systemSettings.containsKey(settingsKey))
      {
        pySetting = systemSettings.get(settingsKey).toString();
      }
      else
      {
        ClipboardPage settingPage = getSettingPage(sDataSettingsClass, aOwningRuleset, aKey);
        if (settingPage != null) {
          pySetting = settingPage.getString(".pySetting");
          systemSettings.put(settingsKey,new SequenceString(pySetting));
        }
      }
          
      return pySetting;
    }

    ClipboardPage settingPage = getSettingPage(sDataSettingsClass, aOwningRuleset, aKey);
    if (settingPage != null)
      pySetting = settingPage.getString(".pySetting");

    return pySetting;
  }

  /**
   * Key is checked before the owning ruleset, so a call with both empty reports the key message.
   */
  private void validateInputs(String aOwningRuleset, String aKey)
  {
    // Ensure this setting will be conforming, correct & complete
    if ((aKey == null) || (aKey.length() == 0))
      throw new InvalidParameterException(sKeyMessage);
    if ((aOwningRuleset == null) || (aOwningRuleset.length() == 0))
      throw new InvalidParameterException(sORSMessage);
  }

  private void processDynamicAppenders(String owner, String key)
  {
    String keyUppercase = StringUtils.toUpperCase(null, key);
    // Only keys containing PRCONFIG/PDCCONFIG, in any case, re-initialize the appenders.
    if (!keyUppercase.contains("PRCONFIG/PDCCONFIG")) {
       return;
    }
    try {
      String altSOAPURL = getDynamic("Pega-Engine", "prconfig/pdcconfig/altSOAPURL/default");
      String cookie = getDynamic("Pega-Engine", "prconfig/pdcconfig/cookie/default");
      Integer connectionTimeout = null;
     
      try {
        // A timeout that is not an integer is logged and left null rather than stopping the
        // appender update.
        if (getDynamic("Pega-Engine", "prconfig/pdcconfig/connectionTimeout/default") != null) {
          connectionTimeout = IntegerPool.get(getDynamic("Pega-Engine", "prconfig/pdcconfig/connectionTimeout/default"));
         }  
       } catch (NumberFormatException nfe) {
        oLog.warn("prconfig/pdcconfig/".concat("connectionTimeout").concat("/").concat("default should be integer"));
      }
      
      Integer socketTimeout = null;
      try {
        if (getDynamic("Pega-Engine", "prconfig/pdcconfig/socketTimeout/default") != null) {
          socketTimeout = IntegerPool.get(getDynamic("Pega-Engine", "prconfig/pdcconfig/socketTimeout/default"));
        }        
      } catch (NumberFormatException nfe) {
        oLog.warn("prconfig/pdcconfig/".concat("socketTimeout").concat("/").concat("default should be integer"));
      }
      
      if (LogHelper.initializeAESAppenders(altSOAPURL, cookie, connectionTimeout, socketTimeout))
      {
        oLog.infoForced("Initialized/Updated PDC Appenders succesfully with update of DSS setting " + key);
        PREngineProvider.getMon().getManagementDaemon().initializeDynamic();
      }
      else
      {
        oLog.error("Could not initialize/update PDC Appenders");
      }
    }
    catch (Exception e)
    {
      oLog.error(e);
    }
  }

  public void noteChange(PRThread aThread, ClipboardPage aPage, boolean isDelete)
  {
    if (!aPage.getClassName().equals(SystemSettingsImpl.sDataSettingsClass))
      return;

    String owner = aPage.getString("pyOwner");
    String key = aPage.getString("pyPurpose");
    // invalidate cache before calling any listener , so that listeners read the latest value.
    // cache invalidation has to be within class
    systemSettings.remove(StringUtils.concat(1, owner, key));

    processDynamicAppenders(owner, key);
    insertPulseForSysLocksDaemon(owner, key, aThread);
    reinitializeSearchNode(owner, key, aThread);
    processUseDataInstancesChange(owner, key);
    changeEventManager.publish(new SystemSettingsChangeEvent(owner, key));
  }

  private boolean isColumnValueTruncated(String aPySetting)
  {
    // If page contains truncated Value, value of .pySetting ends with +
    if (aPySetting != null && aPySetting.endsWith("+"))
      return true;
    else
      return false;
  }

  /**
   * Set a system setting without the security check on save.
   * 
   * @param aOwningRuleset used for both the search in database and as prefix for in memory settings
   * @param aKey used for both the search in database & prefix for in memory settings
   * @param aValue used for the value of the setting or the DB column
   * 
   * @return true if the setting was saved
   */
  public boolean setDynamicWithoutCheckingPermission(String aOwningRuleset, String aKey, String aValue)
  {
    return setDynamic(aOwningRuleset, aKey, aValue, false);
  }

  @Override
  public boolean setDynamic(String aOwningRuleset, String aKey, String aValue)
  {
    return setDynamic(aOwningRuleset, aKey, aValue, true);
  }
  
  private boolean setDynamic(String aOwningRuleset, String aKey, String aValue, boolean aCheckSecurity)
  {
    // validate inputs
    validateInputs(aOwningRuleset, aKey);
    PRThread thread = ThreadContainer.get();
    
    // On a multi-tenant node, prconfig/ keys may be written only by a multi-tenant admin or by the
    // shared tenant; other callers get false without a save.
    if (sIsMTNode && aKey.toLowerCase().startsWith("prconfig/")) {
      if ((!PREngineProvider.getSession().getMultiTenantUtils().isMultiTenantAdmin(thread)) && (!"shared".equals(((IPRRequestor) thread.getRequestor()).getTenantName())))
      {
        return false;
      }
    }
    
    ClipboardPage operator = thread.getRequestor().getRequestorPage();
    String userId = operator.getString("pyUserIdentifier");
    String userName = operator.getString("pyUserName");
    String timestamp = PREngineProvider.getExec().getDateTimeUtils().getCurrentTimeStamp();

    // Will save create or update
    ClipboardPage settingPage = getSettingPage(sDataSettingsClass, aOwningRuleset, aKey);
    if (settingPage == null)
    {
      settingPage = ClipboardPageFactory.acquire();
      settingPage.putString("pxObjClass", sDataSettingsClass);

      settingPage.putString("pyOwner", aOwningRuleset);
      settingPage.putString("pyPurpose", aKey);
      settingPage.putString("pyPurpose", aKey);
      settingPage.putString("pyPurpose", aKey);

      ClipboardPage process = PREngineProvider.getSession().getNodeContainer().getPage("pxProcess");
      String sSystemName = process.getString("pxSystemName");

      settingPage.putString("pxCreateDateTime", timestamp);
      settingPage.putString("pxCreateSystemID", sSystemName);
      settingPage.putString("pxCreateOperator", userId);
      settingPage.putString("pxCreateOpName", userName);
      settingPage.putString("pxUpdateSystemID", sSystemName);

      settingPage.putString("pyLabel", "");
      settingPage.putString("pyDescription", "");
      settingPage.putString("pyUsage", "");
    }
    
    settingPage.putString("pxUpdateDateTime", timestamp);
    settingPage.putString("pxUpdateOperator", userId);
    settingPage.putString("pxUpdateOpName", userName);
    settingPage.putString(".pySetting", aValue);

    try
    {
      // A database error on save is reported as false; nothing here clears the cache, which is
      // left to noteChange.
      thread.getDatabase().save(settingPage, false, aCheckSecurity);
      return true;
    }
    catch (DatabaseException dbex)
    {
      return false;
    }
  }

  /**
   * Remove a system setting.
   * 
   * @param aOwningRuleset used for both the search in database and as prefix for in memory settings
   * @param aKey used for both the search in database & prefix for in memory settings
   * 
   * @return the status of the deletion.
   */
  public boolean remove(String aOwningRuleset, String aKey)
  {
    ClipboardPage openPage = ClipboardPageFactory.acquire();

    try
    {
      PRThread thread = ThreadContainer.get();

      openPage.putString("pxObjClass", sDataSettingsClass);
      openPage.putString("pyOwner", aOwningRuleset);
      openPage.putString("pyPurpose", aKey);

      // Any failure, including a missing thread database, is reported as false.
      thread.getDatabase().delete(openPage, false);
      return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /**
   * Normalizes a setting key of the form prefix/setting/classification. The prefix and classification are lower-cased and, for the prconfig prefix, the setting name is normalized.
   * 
   * @param aDBSettingKey the key to normalize
   * 
   * @return the normalized key
   * 
   * @throws IllegalArgumentException if the key is null or not of the expected form
   */
  @Override
  public String normalizeDBSettingKey(String aDBSettingKey) throws IllegalArgumentException
  {
    if (aDBSettingKey == null)
    {
        throw new IllegalArgumentException("Setting key cannot be null");
    }

    // The prefix must be non-empty and the setting part non-empty, and the key must not end with a
    // slash. Example: PRConfig/Foo/Default becomes prconfig/<normalized Foo>/default.
    int prefixEnd = aDBSettingKey.indexOf('/');
    if (prefixEnd > 0)
    {
        int classStart = aDBSettingKey.lastIndexOf('/');

        // Requiring the last slash past prefixEnd + 1 rejects keys with a single slash or an empty
        // middle part such as a//b.
        if (classStart > prefixEnd + 1 && classStart + 1 != aDBSettingKey.length())
        {
            String clazz = aDBSettingKey.substring(classStart + 1).toLowerCase();
            String prefix = aDBSettingKey.substring(0, prefixEnd).toLowerCase();
            String setting = aDBSettingKey.substring(prefixEnd + 1, classStart);

            if (prefix.equals("prconfig"))
            {
                setting = ConfigReader.normalizeName(setting);
            }

            return prefix + '/' + setting + '/' + clazz;
        }
    }

    throw new IllegalArgumentException("Setting key must be of the form prefix/<setting>/classification");
  }

  /**
   * Method to retrieve all System Setting From Database.
   * 
   * @return Map which consists of all System Settings
   */
  public Map getDynamicSystemSettings()
  {
    Map settingMap = new TreeMap();
    PRThread thread = ThreadContainer.get();
    ClipboardPage criteriaPg = thread.createPage("Code-Pega-List", null);

    criteriaPg.putString("pyObjClass", sDataSettingsClass);
    // pyMaxRecords 0 is passed to list to request every record; a failed list is logged and
    // whatever results exist are still read.
    criteriaPg.putString("pyMaxRecords", "0");

    try
    {
      thread.getDatabase().list(criteriaPg, false);
    }
    catch (DatabaseException e)
    {
      oLog.error("Error in retrieving " + sDataSettingsClass + " from database", e);
    }
    ClipboardProperty results = criteriaPg.getProperty("pxResults");

    if (results != null)
    {
      Iterator itr = results.iterator();

      while (itr.hasNext())
      {
        ClipboardProperty prop = (ClipboardProperty)itr.next();
        ClipboardPage page = prop.getPageValue();
        String purpose = page.getString("pyPurpose");
        String setting = page.getString("pySetting");
        // The TreeMap orders entries by purpose, and a repeated purpose keeps the last value read.
        settingMap.put(purpose, setting);
      }
    }
    return settingMap;
  }

  /**
   * Method to retrieve all Rule-Admin-System-Settings from the database.
   * 
   * @return Map of purpose to the value for the current production level
   */
  public Map getRuleAdminSytemSettings()
  {
    Map settingMap = new TreeMap();
    PRThread gThread = ThreadContainer.get();
    ClipboardPage criteriaPg = gThread.createPage("Code-Pega-List", null);

    criteriaPg.putString("pyObjClass", sRuleSettingsClass);
    criteriaPg.putString("pyMaxRecords", "0");

    try
    {
      gThread.getDatabase().list(criteriaPg, false);
    }
    catch (DatabaseException e)
    {
      oLog.error("Error in retrieving " + sRuleSettingsClass + " from database", e);
    }
    ClipboardProperty results = criteriaPg.getProperty("pxResults");

    if (results != null)
    {
      Iterator itr = results.iterator();

      while (itr.hasNext())
      {
        ClipboardProperty prop = (ClipboardProperty)itr.next();
        ClipboardPage page = prop.getPageValue();
        String purpose = page.getString("pyPurpose");
        // Values are read for the production level fixed by initializeProductionInformation;
        // before that call the property path is null.
        String setting = page.getString(SystemSettingsImpl.oSettingProperty);
        settingMap.put(purpose, setting);
      }
    }
    return settingMap;

  }

  /**
   * Get a system setting for a file system object.
   * 
   * @param aName
   * @param aDefault
   * @param aCheckIsDir
   * @param aCheckIsFile
   * @return the setting value
   */
  public String getFSSetting(String aName, String aDefault, boolean aCheckIsDir, boolean aCheckIsFile)
  {
    return PREngineProvider.getExec().getSettings().getFSSetting(aName, aDefault, aCheckIsDir, aCheckIsFile);
  }

  public void notePulseChange(String aInsKey)
  {
    // The cheap case-insensitive prefix test filters most instance keys before the more expensive
    // key parsing below.
    if (aInsKey != null && !aInsKey.isEmpty() && aInsKey.regionMatches(true, 0, SystemSettingsImpl.sDataSettingsClass, 0, SystemSettingsImpl.sDataSettingsClass.length()))
    {
      try
      {
        StringMap keysFromInsID = PREngineProvider.getData().getInstanceName().getKeysFromRuleInsKey(aInsKey);

        String className = keysFromInsID.getString("pxObjClass");
        if (className != null && className.equalsIgnoreCase(SystemSettingsImpl.sDataSettingsClass))
        {
          String owner = keysFromInsID.getString("pyOwner");
          String key = keysFromInsID.getString("pyPurpose");

          // invalidate cache before calling any listener , so that listeners read the latest value.
          // cache invalidation has to be within class
          systemSettings.remove(StringUtils.concat(1, owner, key));

          processDynamicAppenders(owner, key);
          processUseDataInstancesChange(owner, key);
          changeEventManager.publish(new SystemSettingsChangeEvent(owner, key));
        }
      }
      catch (BadClassDefinitionException e)
      {
        oLog.error(e);
      }
      catch (BadInputException e)
      {
        oLog.error(e);
      }
    }
  }

  private void processUseDataInstancesChange(String aOwner, String aKey)
  {
    if ("Pega-SearchEngine".equalsIgnoreCase(aOwner) && "indexing/useDataInstances".equalsIgnoreCase(aKey))
    {
      PREngineProvider.getSearch().reloadDataModelCache();
    }
  }

  private void insertPulseForSysLocksDaemon(String owner, String key, PRThread aThread)
  {
    if ("Pega-RULES".equals(owner) && "syslocks/defragEnabled".equals(key))
    {
      PREngineProvider.getSession().reInitializeDefragDaemon(aThread);   

      //To start the DefragLocks daemon in other nodes
      // emitting a pulse to start/stop DefragLockService in all other nodes
      //based on the system settings
      try
      {
        // The pulse asks other nodes to restart the lock defragmentation daemon after this node
        // has restarted its own.
        aThread.getDatabase().addToUpdatesCache("RSYSD", sDataSettingsClass, "", "", false, true);
      }
      catch (DatabaseException dbe)
      {
        oLog.error(dbe, "Failed to submit pulse request to re-initialize DefragSysLocksDaemon." + " Please contact your system administrator.");
      }
    }
  }

  private void reinitializeSearchNode(String owner, String key, PRThread aThread)
  {
    if (!"Pega-SearchEngine".equals(owner))
    {
      return;
    }

    String actionType = "";

    // Only the maximum clause count setting currently triggers a search reinitialization; other
    // search keys leave actionType blank and do nothing.
    if ("indexing/distributed/search_maxclausecount".equals(key))
    {
      actionType = "refreshDataNodes";
    }

    // add more checks as needed...
    if (!StringUtils.isBlank(actionType))
    {
      try
      {
        Options options = new Options.Builder().action(actionType).build();
        PREngineProvider.getSearch().reinitializeFTS((IPRNode)aThread.getRequestor().getNode(), options);
      }
      catch (Exception e)
      {
        oLog.error(e, "Failed to re-intialize full text search on this node");
      }

      try
      {
        // The pulse is sent even if the local reinitialization failed, so other nodes still
        // refresh.
        aThread.getDatabase().addToUpdatesCache("RRFTS", "", "", "action=" + actionType, false, true);
      }
      catch (DatabaseException dbe)
      {
        oLog.error(dbe, "Failed to submit pulse request to re-initialize full text search for " + actionType);
      }
    }
  }

  public boolean junitContainsKey(String aKey)
  {
    return systemSettings.containsKey(aKey);
  }

  public String generateSystemSettingID(StringMap aContextPage)
  {
    return SystemSettingsImplHelper.generateSettingsKey(aContextPage);
  }

  public String lookupEnvironmentSetting(String settingName, String category, StringMap additionalMetadataForKey)
  {
    oLog.debug("settingName: %s,Category: %s, additionalMetadataForKey: ", settingName, category, additionalMetadataForKey);

    // Validating inputs
    validateEnvironmentSettingsAPIReqParams(settingName, category);

    // Generate ID and check if entry already exists in the system
    // Generate ID for Environment Setting
    String settingId = generateSettingId(settingName, additionalMetadataForKey);

    // if environment setting does not exists returns blank
    PublicAPI pegaApi = getPublicAPI();
    // The generated ID is returned only if the setting exists; otherwise the result is an empty
    // string, not null.
    if (environmentSettingExists(settingId, category, pegaApi))
    {
      return settingId;
    }

    return "";
  }

  String generateSettingId(String settingName, StringMap additionalMetadataForKey)
  {
    return SystemSettingsImplHelper.generateSettingId(settingName, additionalMetadataForKey);
  }

  PublicAPI getPublicAPI()
  {
    return ThreadContainer.get().getPublicAPI();
  }

  public String getEnvironmentSetting(String settingId, String category, int level)
  {
    ParameterPage params = new ParameterPage();
    params.putString("Id", settingId);
    params.putString("Category", category);

    oLog.debug("settingId: %s, category: %s, level: %d", settingId, category, level);

    // Validating inputs
    validateEnvironmentSettingsAPIReqParams(settingId, category);

    // Validate production level
    validateProdLevel(level);

    // DASS service for  pyOwner, pyPurpose, pyRuleSet, pyRuleSetVersion, pyEnvironmentLevel
    PublicAPI pegaApi = getPublicAPI();
    ClipboardPage setting = getEnvironmentSettingPage(settingId, category, pegaApi);
    // A page without pzInsKey counts as missing.
    if (!pageExists(setting))
    {
      throw new IllegalArgumentException("Environment setting does not exists");
    }
    
    String pyOwner = setting.getString("pyOwner");
    String pyPurpose = setting.getString("pyPurpose");
    String pyRuleSet = setting.getString("pyRuleSet");
    String pyRuleSetVersion = setting.getString("pyRuleSetVersion");
    String envLevel = "" + level;
    
    // Calling fetchSettingValue service
    String dassValue = ((PegaAPI)getPublicAPI()).getRuleMgmtUtils().fetchSettingValue(pyOwner, pyPurpose, pyRuleSet, pyRuleSetVersion, envLevel);

    // When the service returns null, the value falls back to the page's own entry for the
    // requested production level.
    if (dassValue == null)
    {
     dassValue =  setting.getProperty("pyProductionLevel").getPageValue(level).getString("pySetting");
    } 
  
    return dassValue;
  }

  private boolean pageExists(ClipboardPage settingsPage)
  {
    boolean exists = true;
    if (StringUtils.isBlank(settingsPage.getString("pzInsKey")))
    {
      exists = false;
    }
    return exists;
  }

  boolean environmentSettingExists(String settingId, String category, PublicAPI pegaApi)
  {
    ClipboardPage setting = getEnvironmentSettingPage(settingId, category, pegaApi);

    return pageExists(setting);
  }

  private void validateProdLevel(int prodLevel)
  {
    // Accepted levels are 1 through 5 inclusive.
    if (prodLevel < 1 || prodLevel > 5)
    {
      throw new IllegalArgumentException("Invalid environment production level.");
    }
  }

  ClipboardPage getEnvironmentSettingPage(String settingId, String category, PublicAPI pegaApi)
  {
    ParameterPage params = new ParameterPage();
    params.put("Id", settingId);
    params.put("Category", category);

    return pegaApi.findPage(ENV_SETTINGS_DP, params);
  }

  private void validateEnvironmentSettingsAPIReqParams(String settingId, String category)
  {
    if (StringUtils.isBlank(settingId) || StringUtils.isBlank(category))
    {
      throw new IllegalArgumentException("Missing mandatory parameters for API");
    }
  }

  public StringMap getSupportedEnvironmentLevels()
  {
    ClipboardPage environmentLevelsPage = PREngineProvider.getSession().getNodeContainer().getPage("D_pzGetAvailableEnvironmentLevels");
    if (environmentLevelsPage == null)
    {
        throw new IllegalStateException("Couldn't load the data page to fetch the environment levels");
    }
    ClipboardProperty list = environmentLevelsPage.getProperty("pxResults");
    StringMap envLevels = new HashStringMap(list.size());
    int index = 1;
    // Clipboard page lists are 1-based, so the loop runs from 1 through size inclusive.
    while(index <= list.size())
    {
      ClipboardPage env = list.getPageValue(index);
      String envLevelIndex = env.getString("pyEnvironmentLevel");
      String envLabel = env.getString("pyEnvironmentLabel");
      envLevels.putString(envLevelIndex, envLabel);
      index = index+1;
    }
    
    return envLevels;
  }


  public int getCurrentEnvironmentLevel()
  {
    // Throws NumberFormatException if pyProductionLevel is not an integer.
    int level = Integer.parseInt(PREngineProvider.getSession().getNodeContainer().getPage("pxProcess").getPage("pxAdminSystem").getString("pyProductionLevel"));
    return level;
  }
  
  @Deprecated
  /** Replaces the shared settings cache. Used by tests. */
  void setSystemSettings(ConcurrentMostRecentlyUsedMap<String, SequenceString> aSystemSettings) {
    systemSettings = aSystemSettings;
  }
  
  private SystemSettingsChangeEventManager changeEventManager = new SystemSettingsChangeEventManagerImpl();
	public void subscribeForSettingChange(String aRuleSet, String aPurpose, SystemSettingsChangeEventListener aEventListener) {
		changeEventManager.subscribe(aRuleSet, aPurpose, aEventListener);
	}
	
    public String lookupApplicationSetting(String settingName, String owner, String envLevel)
    {
	    // Throws NullPointerException if the setting page is not found, since the lookup can
	    // return null.
	    return lookupApplicationSettingPage(settingName, owner).getString(".pyProductionLevel("+envLevel+").pySetting");        
    }

	/**
	 * Looks up an application setting (Rule-Admin-System-Settings) page in the database.
	 */
	public ClipboardPage lookupApplicationSettingPage(String settingName, String owner) {
		return getSettingPage(SystemSettingsImpl.sRuleSettingsClass, owner, settingName);
	}
	
}
