/*
 * Reads and writes the engine's administrative settings. Rule settings are read from the database
 * at the node's production level. Dynamic data settings are looked up in three places in turn: a
 * map of prconfig and command-line overrides built in the constructor, then a shared
 * most-recently-used cache, then the database. Saves seen locally through noteChange, and changes
 * arriving through notePulseChange, evict the cached entry, run setting-specific side effects and
 * notify subscribed listeners. initializeProductionInformation must run before get returns
 * anything. getInstance must run before the static cache and multi-tenant flag are set.
 * Environment settings are resolved separately through a data page and a production level from 1
 * to 5.
 */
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
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;

/**
 * 
 * This class provides an API for DAS settings to be accessed natively by Java.
 * There are two types of DAS settings:
 * <li>System settings are retrieved from instances of Rule-Admin-System-Settings
 * <li>Dynamic settings are retrieved from instances of Data-Admin-System-Settings
 * Dynamic settings can be read or written to via the SystemSettings API and,
 * unless on a multi-tenant node, are kept in memory after they are first read.
 * 
 * 
 */
public class SystemSettingsImpl implements SystemSettings, PRSystemSettingsInternal
{
	private static final String VERSION = ModuleVersion.register("$Id: SystemSettingsImpl.java 207693 2016-08-11 23:17:59Z jdeveloper $");
 
	private static final LogHelper oLog = new LogHelper(SystemSettingsImpl.class);
	private static final String sKeyMessage       = "SystemSettings - Key must have a non-null, non zero length value";
	private static final String sORSMessage       = "SystemSettings - OwningRuleset must have a non-null, non zero length value";
	private static final String sRuleSettingsClass = "Rule-Admin-System-Settings";
	private static final String sDataSettingsClass = "Data-Admin-System-Settings";
	private static final String sUCaseDataSettingsClass = sDataSettingsClass.toUpperCase();

	// these are the 'dynamic' settings that can be overridden in the prconfig file like prconfig/....
	private static final String sDynamicOverride = "dynamicoverride/";
	private static String oSettingProperty;  // i.e. .pyProductionLevel(3).pySetting

	private static SystemSettingsImpl gInstance;
	/**
	 * Guards get and is set only by initializeProductionInformation; until then get returns null
	 * for every key.
	 */
	private static boolean oInitialized = false;
	/**
	 * Copied from the holder class by getInstance; when true, getDynamic bypasses the cache and
	 * setDynamic restricts prconfig/ keys.
	 */
	private static boolean sIsMTNode = false;
	/**
	 * Shared by every caller and keyed by concat(1, owner, key). The same key form is used for
	 * reads in getDynamic and getEngineDynamic and for eviction in noteChange and notePulseChange.
	 */
	private static ConcurrentMap<String, SequenceString> systemSettings = null;
	// Settings overridden via dynamicoverride/ in prconfig or on the command line; these are looked up before the database.
	private ConcurrentMap<String,SequenceString> mOverriddenSettings = null;

	/**
	 * Name of the data page that getEnvironmentSettingPage queries with Id and Category
	 * parameters.
	 */
	private static final String ENV_SETTINGS_DP = "D_pzSystemSettings";
	public static final String DELIMITER = ":";
	/**
	 * Holds listeners registered through subscribeForSettingChange; noteChange and notePulseChange
	 * publish to it after each eviction.
	 */
	private SystemSettingsChangeEventManager changeEventManager = new SystemSettingsChangeEventManagerImpl();


	/**
	 * Entries under dynamicoverride/ are taken only when the settings source is 3. Command-line
	 * settings are added in every case, and after them, so a command-line value whose generated
	 * key matches a prconfig one replaces it.
	 */
	SystemSettingsImpl(Settings staticSettings)
	{
		Map overriddenDynamicSettings = null;
		if (staticSettings.getSettingsSource() == 3)
		{
			overriddenDynamicSettings = staticSettings.getSettingsStartingWith(sDynamicOverride);
			if (!overriddenDynamicSettings.isEmpty())
				addOverriddenSettings(overriddenDynamicSettings, sDynamicOverride);
		} 

		// Now add the command line settings, if any
		addOverriddenSettings(staticSettings.getCommandLineSettings(), "");
	}

	/**
	 * Creates the override map lazily, on the first non-empty input, so it stays null when there
	 * are no overrides and readers must check for null. An entry whose generateSettingsKey result
	 * is null is skipped.
	 */
	private void addOverriddenSettings(Map overriddenSettings, String prefix)
	{
		// Create the map on the first non-empty set of overrides
		if (mOverriddenSettings == null && overriddenSettings != null && !overriddenSettings.isEmpty())
			mOverriddenSettings = new ConcurrentMostRecentlyUsedMap<String,SequenceString>(); 


		if (overriddenSettings != null)
		{
			Iterator iter = overriddenSettings.entrySet().iterator();
			
			// for each overridden setting
			while (iter.hasNext()) 
			{
				Map.Entry entry = (Map.Entry) iter.next();
				String key = (String) entry.getKey();
				String value = (String) entry.getValue();
				String settingsKey = SystemSettingsImplHelper.generateSettingsKey(key, value, prefix);
				if (settingsKey != null)
					mOverriddenSettings.put(settingsKey, new SequenceString(value));			
			}
		}
	}

	/**
	 * Runs once. It reads pyProductionLevel from the node's pxProcess/pxAdminSystem page and fixes
	 * the property path that get and getRuleAdminSytemSettings read from. A later change of level
	 * does not rebuild that path.
	 */
	@Override
	public void initializeProductionInformation() 
	{
		if (!oInitialized) 
		{
			ClipboardPage cpProcess = PREngineProvider.getSession().getNodeContainer().getPage("pxProcess");
			oSettingProperty = com.lanritec.belvarex.pub.util.StringUtils.concat(0, ".pyProductionLevel(", cpProcess.getPage("pxAdminSystem").getString("pyProductionLevel"), ").pySetting");
			oInitialized = true;
		}
	}

	/**
	 * The first call loads SystemSettingsInner, which builds the instance, the multi-tenant flag
	 * and the cache. Each call then copies the flag and the cache into the outer statics that the
	 * instance methods use.
	 */
	public static SystemSettings getInstance() 
	{
		sIsMTNode = SystemSettingsInner.isMTNode ;
		systemSettings = SystemSettingsInner.systemSettings ;
		return SystemSettingsInner.INSTANCE;
	}

	private static class SystemSettingsInner {
		static SystemSettings INSTANCE = new SystemSettingsImpl(PREngineProvider.getExec().getSettings());
		static boolean isMTNode = PREngineProvider.getData().isMultiTenantEnvironment();
		/**
		 * One cache shared by every caller of getInstance; setSystemSettings can replace it.
		 */
		static ConcurrentMap<String, SequenceString> systemSettings = new ConcurrentMostRecentlyUsedMap<>("initialization/systemsettings", oLog, 5000, 10, true);
	}

	/**
	 * Prefers the current thread's database. A new database is built only when
	 * createDatabaseIfMissing is true, and only getEngineDynamic passes true. With no database,
	 * the result is null rather than an error. A failure to build the database is logged and also
	 * yields null.
	 */
	@SuppressWarnings("resource")
	private ClipboardPage getSettingFromDB(String aSettingsClass, String aOwningRuleset, String aKey, boolean createDatabaseIfMissing)
	{
		Database db = null;
		PRThread thread = ThreadContainer.get();
		
		if (thread != null && thread.getDatabase() != null)
		{
			db = thread.getDatabase();
		}
		else if (createDatabaseIfMissing)
		{
			try
			{
				db = ctorDatabaseImpl();
			}
			catch (ConfigurationException e)
			{
				oLog.error("Failed to get database", e);
				return null;
			}
		}
		return getSettingPageFromDB(db, aSettingsClass, aOwningRuleset, aKey);
	}

	/**
	 * Opens the instance by class, ruleset name, owner and purpose, where owner and ruleset name
	 * are the same value. Any exception is wrapped in SettingReadFailure with an "owner:key"
	 * message. The pooled map is released in finally on every path.
	 */
	private ClipboardPage getSettingPageFromDB(Database aDatabase, String aSettingsClass, String aOwningRuleset, String aKey)
	{
		if (aDatabase == null)
			return null;

		StringMap openPage = HashStringMapFactory.acquire();
		try
		{
			openPage.putString("pxObjClass", aSettingsClass);
			openPage.putString("pxRuleSetName", aOwningRuleset);
			openPage.putString("pyOwner", aOwningRuleset);
			openPage.putString("pyPurpose", aKey);
				return aDatabase.open(openPage, false);
		}
		catch (Exception e)
		{
			throw new SettingReadFailure(String.format("Failed to read %s:%s setting.", aOwningRuleset, aKey), e);
		}
		finally
		{
			HashStringMapFactory.release(openPage);
		}
	}

	/**
	 * Never builds a database. A read failure is logged and turned into null, so a caller cannot
	 * tell a failed read from a missing setting.
	 */
	@Override
	public ClipboardPage getSettingPage(String aSettingsClass, String aOwningRuleset, String aKey)
	{
		try
		{
			return getSettingFromDB(aSettingsClass, aOwningRuleset, aKey, false);
		}
		catch (SettingReadFailure e)
		{
			return handleSettingReadFailure(e);
		}
	}

	/**
	 * Protected so the database source used by getSettingFromDB can be overridden.
	 */
	protected Database ctorDatabaseImpl() throws ConfigurationException {
		return PREngineProvider.getData().ctorDatabaseImpl(null);
	}
 
	/**
	 * This method retrieves a static DAS Rule-Admin-System-Settings setting
	 * and returns the value
	 */
	@Override
	public String get(String aOwningRuleset, String aKey) 
	{
		if (oInitialized == false)
			return null;

		// Throws InvalidParameterException for a null or empty key or owner; the key is checked
		// first.
		validateInputs(aOwningRuleset, aKey);

		ClipboardPage settingPage = getSettingPage(sRuleSettingsClass, aOwningRuleset, aKey);

		if (null == settingPage)
			return null;

		String settingsValue = settingPage.getString(oSettingProperty);
		
		// A value starting with "=" is resolved through getStringIndirect only when the page also
		// has a non-blank pySettingMetaData.pyValueType. Without that metadata, the literal text,
		// including the "=", is returned.
		if (settingsValue.startsWith("=") && StringUtils.isNotBlank(settingPage.getStringIfPresent(".pySettingMetaData.pyValueType"))) {
			settingsValue = ((ClipboardPageAPI)settingPage).getStringIndirect(oSettingProperty);
		}
		
		return settingsValue;
	}

	/**
	 * Retrieve a dynamic Data-Admin-System-Settings setting and return
	 * the value.
	 */
	@Override
	public String getDynamic(String aOwningRuleset, String aKey) 
	{
		return getDynamic(aOwningRuleset, aKey, true);
	}
	
	@Override
	public String getEngineDynamic(String aOwningRuleset, String aKey) {
		validateInputs(aOwningRuleset, aKey);
		String settingsKey = com.lanritec.belvarex.pub.util.StringUtils.concat(1, aOwningRuleset, aKey);
		// A non-null override wins over both the cache and the database. A null override string
		// falls through to the lookup below.
		if(mOverriddenSettings != null && mOverriddenSettings.containsKey(settingsKey)) {
			String pySetting = (mOverriddenSettings.get(settingsKey)).toString();
			if(pySetting!=null) return pySetting;
		}
		try{
			// Unlike getDynamic, this caches even on a multi-tenant node and builds a database if
			// the thread has none. It also rereads an entry whose cached value string is null,
			// instead of keeping a cached miss.
			return systemSettings.compute(settingsKey, ((k, v) -> null != v && v.toString() != null ? v : pageToSequenceString(getSettingFromDB(sDataSettingsClass, aOwningRuleset, aKey, true)))).toString();
		} catch(SettingReadFailure e) {
			return handleSettingReadFailure(e);
		}
		
	}

	/**
	 * Retrieve a dynamic Data-Admin-System-Settings setting and return
	 * the value, optionally caching it.
	 */
	@Override
	public String getDynamic(String aOwningRuleset, String aKey, boolean aEnableCache)
	{
		
		validateInputs(aOwningRuleset, aKey);

		String settingsKey = com.lanritec.belvarex.pub.util.StringUtils.concat(1, aOwningRuleset, aKey);
		// Overrides are checked before the cache in both modes.
		if (mOverriddenSettings != null && mOverriddenSettings.containsKey(settingsKey))
		{
			String pySetting = (mOverriddenSettings.get(settingsKey)).toString();
			if (pySetting != null)
				return pySetting;
		}

		try
		{
			Supplier<SequenceString> settingReader = () -> pageToSequenceString(getSettingFromDB(sDataSettingsClass, aOwningRuleset, aKey, false));
			// With caching on, the database is read only when no entry exists. A missing setting
			// is stored as a SequenceString wrapping null, so it keeps returning null until
			// noteChange or notePulseChange evicts it. With caching off, on a multi-tenant node or
			// when aEnableCache is false, the database is read on every call and the cache is left
			// alone.
			SequenceString systemSetting = isCacheEnabled(aEnableCache) ? systemSettings.compute(settingsKey, (k, v) -> null == v ? settingReader.get() : v) : settingReader.get();
			return systemSetting.toString();
		}
		catch(SettingReadFailure e)
		{
			return handleSettingReadFailure(e);
		}
	}

	/**
	 * The key is checked before the owner, so when both are empty the key message is thrown.
	 */
	private void validateInputs(String aOwningRuleset, String aKey) {
		if( (aKey==null) || (aKey.length() == 0) )
			throw new InvalidParameterException(sKeyMessage);
		
		if( (aOwningRuleset == null) || (aOwningRuleset.length() == 0) )
			throw new InvalidParameterException(sORSMessage);
	}

	@Override
	public void noteChange(PRThread aThread, ClipboardPage aPage, boolean isDelete) 
	{
		// The class name is compared case-sensitively here, while notePulseChange compares it
		// case-insensitively.
		if (aPage.getClassName().equals(sDataSettingsClass))
		{
			String owner = aPage.getString("pyOwner");
			String key = aPage.getString("pyPurpose");

			// getEngineDynamic fills the cache on a multi-tenant node too, so the entry is dropped
			// on every node.
			systemSettings.remove(com.lanritec.belvarex.pub.util.StringUtils.concat(1, owner, key));

			// Runs after the eviction, so the getDynamic calls inside processDynamicAppenders
			// reread fresh values from the database rather than stale cached ones.
			processDynamicAppenders(owner, key);
			insertPulseForSysLocksDaemon(owner, key, aThread);
			reinitializeSearchNode(owner, key, aThread); // should make changes to this method when new settings are used.
			processUseDataInstancesChange(owner, key);
			// Listeners are notified last, after every side effect above has run or logged its
			// failure.
			changeEventManager.publish(new SystemSettingsChangeEvent(owner, key));
		}
	}

	/**
	 * A trailing "+" marks a truncated value: "abc+" gives true, while "abc" and null give false.
	 */
	private boolean isColumnValueTruncated(String aPySetting) {
		if (aPySetting != null && aPySetting.endsWith("+")) return true;

		return false;
	}

	/**
	 * Set a dynamic setting without ACS/privilege checking, for interal use only.
	 */
	@Override
	public boolean setDynamicWithoutCheckingPermission(String aOwningRuleset, String aKey, String aValue)
	{
		return setDynamic(aOwningRuleset, aKey, aValue, false);
	}

	/**
	 * Set a dynamic setting with ACS/privilege checking.
	 */
	@Override
	public boolean setDynamic(String aOwningRuleset, String aKey, String aValue)
	{
		return setDynamic(aOwningRuleset, aKey, aValue, true);
	}

	/**
	 * Requires a current thread with a requestor and a database. The cache is not touched here;
	 * cached entries are dropped only in noteChange or notePulseChange.
	 */
	private boolean setDynamic(String aOwningRuleset, String aKey, String aValue, boolean aCheckSecurity) {
		validateInputs(aOwningRuleset, aKey);

		PRThread thread = ThreadContainer.get();

		// On a multi-tenant node, a key starting with prconfig/ in any letter case can be set only
		// by a multi-tenant admin or by a requestor in the tenant named "shared". Any other caller
		// gets false and nothing is saved.
		if (sIsMTNode && aKey.toLowerCase().startsWith("prconfig/") && (!PREngineProvider.getSession().getMultiTenantUtils().isMultiTenantAdmin(thread)))
			if(!"shared".equals(((IPRRequestor)thread.getRequestor()).getTenantName())) return false;
		
		
		ClipboardPage operator = thread.getRequestor().getRequestorPage();
		String userId = operator.getString("pyUserIdentifier");
		String userName = operator.getString("pyUserName");
		String timestamp = PREngineProvider.getExec().getDateTimeUtils().getCurrentTimeStamp();

		// When the read returns null, whether because the setting is absent or because the read
		// failed and was logged, a new page with creation audit fields is built.
		ClipboardPage settingPage = getSettingPage(sDataSettingsClass, aOwningRuleset, aKey);
		if (settingPage == null) {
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
		// Update audit fields and the value are written on both new and existing pages.
		settingPage.putString("pxUpdateDateTime", timestamp);
		settingPage.putString("pxUpdateOperator", userId);
		settingPage.putString("pxUpdateOpName", userName);

		settingPage.putString(".pySetting", aValue);
		try {
			// aCheckSecurity is passed through, so the public setDynamic enforces access checks
			// and setDynamicWithoutCheckingPermission skips them. A DatabaseException is reported
			// only as false.
			thread.getDatabase().save(settingPage, false, aCheckSecurity);
			return true;
		} catch (DatabaseException dbex) {
			return false;
		}
	}

	/**
	 * delete a dynamic DAS Data-Admin-System-Settings setting.
	 */
	@Override
	public boolean remove(String aOwningRuleset, String aKey) 
	{
		// Inputs are not validated here, and any exception, including a missing thread, becomes
		// false. The cache entry is not evicted here.
		ClipboardPage openPage = ClipboardPageFactory.acquire();
		try 
		{
			PRThread thread = ThreadContainer.get();

			openPage.putString("pxObjClass", sDataSettingsClass);
			openPage.putString("pyOwner", aOwningRuleset);
			openPage.putString("pyPurpose", aKey);
			thread.getDatabase().delete(openPage, false);
		} 
		catch (Exception e) 
		{
			return false;
		} 

		return true;
	}

	/**
	 * Lower-cases the prefix before the first "/" and the classification after the last "/", and
	 * keeps the middle unchanged unless the prefix is prconfig. For example,
	 * "Env/MySetting/Default" becomes "env/MySetting/default". Keys such as "/a/b" (empty prefix),
	 * "a/b" (only one slash), "a//b" (empty setting) and "a/b/" (empty classification) throw
	 * IllegalArgumentException.
	 */
	@Override
	public String normalizeDBSettingKey(String aDBSettingKey) throws IllegalArgumentException {
		if (aDBSettingKey == null)
			throw new IllegalArgumentException("Setting key cannot be null");
		int prefixEnd = aDBSettingKey.indexOf('/');
		if (prefixEnd > 0) {
			int classStart = aDBSettingKey.lastIndexOf('/');
			//prefixEnd+1 < classStart
			if (classStart > prefixEnd+1 && classStart+1 != aDBSettingKey.length()) {
				String clazz = aDBSettingKey.substring(classStart+1).toLowerCase();
				String prefix = aDBSettingKey.substring(0, prefixEnd).toLowerCase();
				String setting = aDBSettingKey.substring(prefixEnd+1,classStart);
				if (prefix.equals("prconfig"))
					setting = ConfigReader.normalizeName(setting);
				return prefix+'/'+setting+'/'+clazz;
			}
		}
		throw new IllegalArgumentException("Setting key must be of the form prefix/<setting>/classification");
	}
	
	@Override
	public Map getDynamicSystemSettings()
	{
		Map settingMap = new TreeMap();
		PRThread thread = ThreadContainer.get();
		ClipboardPage criteriaPg = thread.createPage("Code-Pega-List", null);
		criteriaPg.putString("pyObjClass", sDataSettingsClass);
		criteriaPg.putString("pyMaxRecords", "0");
	
		try 
		{
			// A list failure is only logged, so the method then returns whatever results are on
			// the page, possibly none.
			thread.getDatabase().list(criteriaPg, false);
		} 
		catch (DatabaseException e)
		{
			oLog.error("Error in retrieving Data-Admin-System-Settings from database", e);
		}

		ClipboardProperty results = criteriaPg.getProperty("pxResults");

		if (results != null) {
			Iterator itr = results.iterator();
			while (itr.hasNext()) {
				ClipboardProperty prop = (ClipboardProperty) itr.next();
				ClipboardPage page = prop.getPageValue();
				String purpose = page.getString("pyPurpose");
				String setting = page.getString("pySetting");
				// Keyed by purpose alone in a sorted map, so when two owners share a purpose the
				// later result overwrites the earlier one.
				settingMap.put(purpose, setting);
			}
		}
		return settingMap;
	}


	@Override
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
			oLog.error("Error in retrieving Rule-Admin-System-Settings from database", e);
		}

		ClipboardProperty results = criteriaPg.getProperty("pxResults");

		if (results != null) {
			Iterator itr = results.iterator();
			while (itr.hasNext()) {
				ClipboardProperty prop = (ClipboardProperty) itr.next();
				ClipboardPage page = prop.getPageValue();
				String purpose = page.getString("pyPurpose");
				// Values come from the production-level path fixed by
				// initializeProductionInformation, which must have run first.
				String setting = page.getString(oSettingProperty);
				settingMap.put(purpose, setting);
			}
		}
		return settingMap;
	}

	@Override
	public String getFSSetting(String aName, String aDefault, boolean aCheckIsDir, boolean aCheckIsFile) {
		return PREngineProvider.getExec().getSettings().getFSSetting(aName, aDefault, aCheckIsDir, aCheckIsFile);
	}
	@Override
	/**
	* Pulse callback; currently handles Data-Admin-System-Settings instances only.
	*/
	public void notePulseChange(String aInsKey) {
			
		if(aInsKey != null && !aInsKey.isEmpty()) {
			// A cheap case-insensitive prefix test on the instance key, made before parsing the
			// key to confirm its class.
			if (aInsKey.regionMatches(true, 0, sDataSettingsClass, 0, sDataSettingsClass.length()))
			{
				try {
					StringMap keysFromInsID = PREngineProvider.getData().getInstanceName().getKeysFromRuleInsKey(aInsKey);
					String owningClass = keysFromInsID.getString("pxObjClass");
					if(owningClass!=null && owningClass.equalsIgnoreCase(sDataSettingsClass))
					{
						String owner = keysFromInsID.getString("pyOwner");
						String key = keysFromInsID.getString("pyPurpose");
						// Mirrors noteChange in eviction, appender refresh, search model reload
						// and listener notification. It does not reinitialize the sys-locks daemon
						// or full text search and sends no pulses, so handling a pulse never
						// queues another one.
						systemSettings.remove(com.lanritec.belvarex.pub.util.StringUtils.concat(1, owner, key));
						processDynamicAppenders(owner, key);
						processUseDataInstancesChange(owner, key);
						changeEventManager.publish(new SystemSettingsChangeEvent(owner, key));
					}
				}
				catch (BadClassDefinitionException e) {
					// Parse failures are logged and the change is ignored; the cached value stays
					// until evicted another way.
					oLog.error(e);
				}
				catch (BadInputException e) {
					oLog.error(e);
				}

			}
		}
	}

	private void processUseDataInstancesChange(String aOwner, String aKey) {
		// Owner and key are matched case-insensitively, unlike the case-sensitive checks in
		// insertPulseForSysLocksDaemon and reinitializeSearchNode.
		if ("Pega-SearchEngine".equalsIgnoreCase(aOwner) && "indexing/useDataInstances".equalsIgnoreCase(aKey)) {
			PREngineProvider.getSearch().reloadDataModelCache();
		}
	}

	/**
	 * Rebuilds the log appenders from four prconfig/pdcconfig settings whenever the changed key
	 * contains PRCONFIG/PDCCONFIG in upper case. A timeout that is not an integer is logged and
	 * passed on as null. Every exception is logged and swallowed, so the caller's remaining steps
	 * still run.
	 */
	private void processDynamicAppenders(String owner, String key) {
		// only PDC configuration settings affect the appenders
		if (!StringUtils.toUpperCase(null, key).contains("PRCONFIG/PDCCONFIG")) return;

		try {
			String altSOAPURL = getDynamic("Pega-Engine", "prconfig/pdcconfig/altSOAPURL/default");
			String cookie = getDynamic("Pega-Engine", "prconfig/pdcconfig/cookie/default");

			Integer connectionTimeout = null;
			try {
				if (getDynamic("Pega-Engine", "prconfig/pdcconfig/connectionTimeout/default") != null) {
					connectionTimeout = IntegerPool.get(getDynamic("Pega-Engine", "prconfig/pdcconfig/connectionTimeout/default"));
				}
			} catch (NumberFormatException nfe) {
				oLog.warn("prconfig/pdcconfig/connectionTimeout/default should be integer");
			}

			Integer socketTimeout = null;
			try {
				if (getDynamic("Pega-Engine", "prconfig/pdcconfig/socketTimeout/default") != null) {
					socketTimeout = IntegerPool.get(getDynamic("Pega-Engine", "prconfig/pdcconfig/socketTimeout/default"));
				}
			} catch (NumberFormatException nfe) {
				oLog.warn("prconfig/pdcconfig/socketTimeout/default should be integer");
			}

			if (LogHelper.initializeAESAppenders(altSOAPURL, cookie, connectionTimeout, socketTimeout)) {
				oLog.infoForced("Initialized/Updated PDC Appenders succesfully with update of DSS setting " + key);
				// The management daemon is reinitialized only after the appenders report success.
				PREngineProvider.getMon().getManagementDaemon().initializeDynamic();
			} else {
				oLog.error("Could not initialize/update PDC Appenders");
			}
		} catch (Exception e) {
			oLog.error(e);
		}
	}

	/**
	 * Reinitializes the defrag daemon on this node and then queues an RSYSD update so that other
	 * nodes do the same. A failure to queue is logged, and the local reinitialization stays in
	 * effect.
	 */
	private void insertPulseForSysLocksDaemon(String owner, String key, PRThread aThread) {
		if ("Pega-RULES".equals(owner) && "syslocks/defragEnabled".equals(key)) {
			// update defragSysLocksDaemon on current node
			PREngineProvider.getSession().reInitializeDefragDaemon(aThread);
			// update defragSysLocksDaemon on the other nodes
			// add a rsysd pulse to re-initialize the daemon on other nodes
			try {
				aThread.getDatabase().addToUpdatesCache("RSYSD", "Data-Admin-System-Settings", "", "", false, true);
			} catch (DatabaseException dbe) {
				oLog.error(dbe, "Failed to submit pulse request to re-initialize DefragSysLocksDaemon. Please contact your system administrator.");
			}
		}
	}

	/**
	 * Only the search_maxclausecount key maps to an action; every other key from this owner leaves
	 * actionType blank and does nothing.
	 */
	private void reinitializeSearchNode(String owner, String key, PRThread aThread) {
		if (!"Pega-SearchEngine".equals(owner)) {
			return;
		}

		String actionType="";
		if ("indexing/distributed/search_maxclausecount".equals(key)) {
			// refresh the data nodes on this node and, via pulse, on the other nodes
			actionType = "refreshDataNodes";
		}

		if (!com.lanritec.belvarex.pub.util.StringUtils.isBlank(actionType)) {
			// The local reinitialization and the pulse sit in separate try blocks, so a local
			// failure still lets the other nodes be told.
			try {
				Options options = new Options.Builder().action(actionType).build();
				PREngineProvider.getSearch().reinitializeFTS( (IPRNode) aThread.getRequestor().getNode(),options);
			} catch (Exception e) {
				oLog.error(e, "Failed to re-intialize full text search on this node");
			}

			try {
				aThread.getDatabase().addToUpdatesCache("RRFTS", "", "", "action=" + actionType, false, true);
			} catch (DatabaseException dbe) {
				oLog.error(dbe, "Failed to submit pulse request to re-initialize full text search for "+actionType);
			}
		}
	}

	@Override
	public boolean junitContainsKey(String aKey) {
		// Expects the full cache key, owner and key joined by concat(1, ...), not the bare setting
		// key.
		return systemSettings.containsKey(aKey);
	}

	@Override
	public String generateSystemSettingID(StringMap aContextPage)
	{
		return SystemSettingsImplHelper.generateSettingsKey(aContextPage);
	}
	/**
	 * Checks if an environment setting exists
	 * @param settingName
	 *            : Name of the setting to lookup
	 * @param additionalMetadataForKey
	 *            : Metadata about the setting
	 * @return Setting ID for the setting lookedup, if found..empty string otherwise
	 */
	@Override
	public String lookupEnvironmentSetting(String settingName, String category,
			StringMap additionalMetadataForKey) {
		oLog.debug("settingName: %s,Category: %s, additionalMetadataForKey: %s",settingName, category,additionalMetadataForKey);
		// A blank name or category throws IllegalArgumentException before any lookup is made.
		validateEnvironmentSettingsAPIReqParams(settingName, category);
		String settingId = generateSettingId(settingName, additionalMetadataForKey);
		PublicAPI pegaApi = getPublicAPI();
		// Returns the generated ID only when the data page finds an instance with a non-blank
		// pzInsKey; otherwise it returns "".
		if (environmentSettingExists(settingId, category, pegaApi)) {
			return settingId;
		}
		return "";
	}

	String generateSettingId(String settingName, StringMap additionalMetadataForKey) {
		return SystemSettingsImplHelper.generateSettingId(settingName, additionalMetadataForKey);
	}

	PublicAPI getPublicAPI() {
		return ThreadContainer.get().getPublicAPI();
	}


	/**
	 *
	 * @param settingId : Setting ID
	 * @param category : Setting Type 
	 * @param level : Current Production Level  
	 * @return EnvironmentSetting for the current Production level.
	 */
	@Override
	public String getEnvironmentSetting(String settingId, String category, int level) {
		ParameterPage params = new ParameterPage();
		params.putString("Id", settingId);
		params.putString("Category", category);
		oLog.debug("settingId: %s, category: %s, level: %d",settingId, category, level);
		validateEnvironmentSettingsAPIReqParams(settingId, category);
		// Accepts levels 1 to 5 only.
		validateProdLevel(level);
		PublicAPI pegaApi = getPublicAPI();
		//Check if the setting Exists 
		ClipboardPage setting = getEnvironmentSettingPage(settingId, category, pegaApi);

		if (!pageExists(setting)) {
			throw new IllegalArgumentException("Environment setting does not exists");
		}
		String pyOwner = setting.getString("pyOwner");
		String pyPurpose = setting.getString("pyPurpose");
		String pyRuleSet = setting.getString("pyRuleSet");
		String pyRuleSetVersion = setting.getString("pyRuleSetVersion");
		String envLevel = "" + level;
		
		//first try fetching dass value from codeset if there
		String dassValue = ((PegaAPI) getPublicAPI()).getRuleMgmtUtils().fetchSettingValue(pyOwner, pyPurpose, pyRuleSet, pyRuleSetVersion, envLevel);
		
		//If not there fetch, data value 
		if (dassValue == null) {
			ClipboardPage cpProdLevelPg = setting.getProperty("pyProductionLevel").getPageValue(level);
			dassValue = cpProdLevelPg.getString("pySetting");
		}
		return dassValue;
	}

	/**
	 * A page counts as existing only when its pzInsKey is non-blank.
	 */
	private boolean pageExists(ClipboardPage settingsPage) {
		boolean exists = true;
		if(com.lanritec.belvarex.pub.util.StringUtils.isBlank(settingsPage.getString("pzInsKey"))) 
			exists = false;
		return exists;
	}
	
	boolean environmentSettingExists(String settingId, String category, PublicAPI pegaApi) {
		ClipboardPage setting = getEnvironmentSettingPage(settingId, category, pegaApi);
		return pageExists(setting);
	}
	
	private void validateProdLevel(int prodLevel) {
		if (prodLevel < 1 || prodLevel > 5)
			throw new IllegalArgumentException("Invalid environment production level.");
	}
	
	ClipboardPage getEnvironmentSettingPage(String settingId, String category,
			PublicAPI pegaApi) {
		ParameterPage params = new ParameterPage();
		params.put("Id", settingId);
		params.put("Category", category);
		return pegaApi.findPage(ENV_SETTINGS_DP, params);
	}

	private void validateEnvironmentSettingsAPIReqParams(String settingId, String category) {
		if (com.lanritec.belvarex.pub.util.StringUtils.isBlank(settingId) || com.lanritec.belvarex.pub.util.StringUtils.isBlank(category))
			throw new IllegalArgumentException("Missing mandatory parameters for API");
	}
	
	/**
	 * 
	 * @return supported environment levels 
	 * 
	 */
	@Override
	public StringMap getSupportedEnvironmentLevels() {
		ClipboardPage environmentLevelsPage = PREngineProvider.getSession().getNodeContainer().getPage("D_pzGetAvailableEnvironmentLevels");
		// Throws IllegalStateException when the data page is missing.
		if( environmentLevelsPage == null)
			throw new IllegalStateException("Couldn't load the data page to fetch the environment levels");
		ClipboardProperty list = environmentLevelsPage.getProperty("pxResults");
		StringMap envLevels = new HashStringMap(list.size());
		// Clipboard page lists are indexed from 1 to size, so the loop runs from 1 inclusive to
		// size inclusive.
		for(int index = 1; index <= list.size(); index++) {
			ClipboardPage env = list.getPageValue(index);
			String envLevelIndex = env.getString("pyEnvironmentLevel");
			String envLabel = env.getString("pyEnvironmentLabel");	
			envLevels.putString(envLevelIndex, envLabel);
		}
		return envLevels;
	}
	
	/**
	 * 
	 * @return the current environment production level
	 */
	@Override
	public int getCurrentEnvironmentLevel() {
		// Reads the level fresh on every call, unlike the property path that
		// initializeProductionInformation fixes once. A non-numeric value throws
		// NumberFormatException.
		int level = Integer.parseInt(PREngineProvider.getSession().getNodeContainer().getPage("pxProcess").getPage("pxAdminSystem").getString("pyProductionLevel"));
		return level;
	}


	@Deprecated //To be used only for junit
	void setSystemSettings(ConcurrentMap<String, SequenceString> aSystemSettings)
	{
		// Replaces the static cache for every caller, not just for this instance.
		systemSettings = aSystemSettings;
	}
	
	@Override
	public void subscribeForSettingChange(String aRuleSet, String aPurpose, SystemSettingsChangeEventListener aEventListener)
	{
		// Listeners are invoked when noteChange or notePulseChange publishes a change for the
		// setting.
		changeEventManager.subscribe(aRuleSet, aPurpose, aEventListener);
	}
	
	@Override
	public String lookupApplicationSetting(String settingName, String owner, String envLevel) {
		// Reads at the level passed in rather than the node's current level; for example, "4"
		// reads .pyProductionLevel(4).pySetting.
		return lookupApplicationSettingPage(settingName, owner).getString(".pyProductionLevel("+envLevel+").pySetting");

	}
	
	@Override
	public ClipboardPage lookupApplicationSettingPage(String settingName, String owner) {
		return getSettingPage(sRuleSettingsClass, owner, settingName);
	}

	/**
	 * Never returns null: a null page or a missing pySetting gives a SequenceString wrapping null.
	 * This is why the results of the compute calls can always be called with toString.
	 */
	private SequenceString pageToSequenceString(ClipboardPage settingPage)
	{
		return new SequenceString(Optional.ofNullable(settingPage).map(p -> p.getStringIfPresent(".pySetting")).orElse(null));
	}

	private boolean isCacheEnabled(boolean aEnableCache)
	{
		// On a multi-tenant node, getDynamic never caches, whatever the caller asks.
		return !sIsMTNode && aEnableCache;
	}

	/**
	 * Generic so that the same handler can return null as a ClipboardPage in getSettingPage and as
	 * a String in the dynamic getters.
	 */
	private static <T> T handleSettingReadFailure(SettingReadFailure e)
	{
		oLog.error("failed to get setting", e);
		return null;
	}

	/**
	 * Unchecked, so it can pass through the compute lambdas. It is thrown only by
	 * getSettingPageFromDB, and getSettingPage, getDynamic and getEngineDynamic catch it.
	 */
	private static class SettingReadFailure extends RuntimeException
	{
		private SettingReadFailure(String message)
		{
			super(message);
		}

		private SettingReadFailure(String message, Throwable t)
		{
			super(message, t);
		}
	}
}
