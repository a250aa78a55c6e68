package com.lanritec.dsm.dnode.impl.prpc;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import org.apache.commons.lang.StringUtils;
import com.lanritec.decision.annotations.BackwardCompatibility;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.exec.external.PRExecProvider;
import com.lanritec.belvarex.exec.external.basic.SystemSettings;
import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.factory.HashStringMapFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.authorization.RequestDescriptor;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes settings from three sources: prconfig through Settings, dynamic system settings
 * through SystemSettings, and Data-Admin-System-Settings pages stored in the database. The
 * suppliers can be replaced, for example in tests.
 */
public class PrpcSettingsProvider {

	/* Null-safe accessors used as the default suppliers */
	private static Settings getSettings() {
		// The engine may not be started yet, so this returns null rather than failing. Callers of
		// settingsSupplier must handle a null result.
		final PRExecProvider execProvider = PREngineProvider.getExec();
		if (execProvider != null) {
			return execProvider.getSettings();
		} else {
			return null;
		}
	}
	/**
	 * Like getSettings, this yields null when no exec provider is available.
	 */
	private static SystemSettings getSystemSettings() {
		final PRExecProvider execProvider = PREngineProvider.getExec();

		if (execProvider != null) {
			return execProvider.getSystemSettings();
		} else {
			return null;
		}
	}

	private static final Logger log = LoggerFactory.getLogger(PrpcSettingsProvider.class);
	final static String SETTING_PROPERTY_KEY      = ".pySetting";
	private final static String DYNAMIC_SYSTEM_CLASS      = "Data-Admin-System-Settings";
	private final static String RULESET = "Pega-DecisionEngine";
	private final static String EMPTY_STRING = "";
	/**
	 * Cached suppliers re-read the database at most once per 60000 ms, which is one minute.
	 */
	private final static long DEFAULT_DSS_CACHE_TIME = 60000L;

	private final Supplier<PRExecProvider> execSupplier;
	private final Supplier<SystemSettings> systemSettingsSupplier;
	private final Supplier<Settings> settingsSupplier;

	/**
	 * execSupplier is not null-guarded here. Methods that dereference it fail when the engine is
	 * not started.
	 */
	public PrpcSettingsProvider() {
		this(PREngineProvider::getExec,
				PrpcSettingsProvider::getSystemSettings,
				PrpcSettingsProvider::getSettings);
	}

	public PrpcSettingsProvider(Supplier<PRExecProvider> execSupplier, Supplier<SystemSettings> systemSettingsSupplier, Supplier<Settings> settingsSupplier) {
		this.execSupplier = execSupplier;
		this.systemSettingsSupplier = systemSettingsSupplier;
		this.settingsSupplier = settingsSupplier;
	}

	/**
	 * Saves a dynamic system setting.
	 *
	 * @param name Purpose of the setting
	 * @param value Value of the setting
	 * @return True if the setting has been saved
	 */
	public boolean saveDynamicSystemSetting(String name, String value){

		// The database is resolved first because the same instance is used both to look up the
		// existing page and to save it.
		final Database database = getDatabase();
		final String timestamp = execSupplier.get().getDateTimeUtils().getCurrentTimeStamp();
		ClipboardPage settingPage = getDynamicSystemPage(name, database);

		// A missing page and a failed read both return null, so a read error also leads to
		// creating a fresh page.
		if (settingPage == null){
			// Creating a new setting
			settingPage = createNewDynamicSystemPage(name, timestamp);
		}

		// Updating last operator information
		settingPage.putString("pxUpdateDateTime", timestamp);
		// Every save records "system" as the updater, whatever user the current thread has.
		settingPage.putString("pxUpdateOperator", "system");
		settingPage.putString("pxUpdateOpName", "System");

		settingPage.putString(SETTING_PROPERTY_KEY, value);

		try {
			// doLock is false, so concurrent saves of the same setting are not serialized here.
			// Failures are logged and reported as false, not thrown.
			database.save(settingPage, false /* doLock */, false /* doPersist */);
			return true;
		} catch (DatabaseException e) {
			log.error("Dynamic setting [{} = {}] could not be saved", name, value, e);
			return false;
		}
	}

	/**
	 * Overloads method for saving a Date system setting
	 * @param name Purpose of the setting
	 * @param value Value of the setting
	 * @return True if the setting has been saved
	 */
	public boolean saveDynamicSystemSetting(String name, Date value){
		// The date is stored as a formatted timestamp string, which
		// getDynamicSystemSetting(String, Date) reads back with getDate.
		return saveDynamicSystemSetting(name, execSupplier.get().getDateTimeUtils().formatDateTimeStamp(value));
	}

	/**
	 * Reads a boolean setting that was stored as a dynamic system setting.
	 * If the setting is not found, false is returned.
	 *
	 * @param name
	 * @return Value of system setting, or false if the
	 *         setting is not found
	 */
	public boolean getDynamicSystemSetting(String name){
		return getDynamicSystemSetting(name, false);
	}

	/**
	 * Reads a boolean setting that was stored as a dynamic system setting.
	 * This methods will return a cache entry for the given setting, so the value of setting should be evaluated once
	 * per pradiance request or model train request. In case you want to get the value between to cache events use
	 * PrpcSettingsProvider.getDynamicSystemSetting.
	 * If the setting is not found, the defaultValue is returned.
	 *
	 * @param name The name of the dynamic setting
	 * @param defaultValue The default values of the dynamic setting
	 * @return Supplier that provides cached evaluated dynamic setting.
	 */
	public Supplier<Boolean> getCachedDynamicSystemSetting(final String name, final boolean defaultValue) {
		// Each cached supplier reads through this provider on every expiry, so it depends on a
		// database being reachable from the calling thread at that time.
		Supplier<Boolean> booleanSupplier = new Supplier<Boolean>() {
			@Override
			public Boolean get() {
				return getDynamicSystemSetting(name, defaultValue);
			}
		};
		// Memoization is per returned supplier. Two calls with the same name cache separately and
		// can briefly disagree.
		return Suppliers.memoizeWithExpiration(booleanSupplier, DEFAULT_DSS_CACHE_TIME, TimeUnit.MILLISECONDS);
	}

	/**
	 * Reads a boolean setting that was stored as a dynamic system setting.
	 * If the setting is not found, the defaultValue is returned.
	 *
	 * @param name
	 * @param defaultValue
	 * @return Value of system setting, or the defaultValue if the
	 *         setting is not found
	 */
	public boolean getDynamicSystemSetting(String name, boolean defaultValue){
		ClipboardPage settingPage = getDynamicSystemPage(name, getDatabase());
		if (settingPage == null) {
			return defaultValue;
		}
		// Any value other than a case-insensitive "true" yields false, not defaultValue. For
		// example, "yes" gives false.
		return Boolean.parseBoolean(settingPage.getString(SETTING_PROPERTY_KEY));
	}

	/**
	 * Reads a integer setting that was stored as a dynamic setting.
	 * If the setting is not found, the defaultValue is returned.
	 * This methods will return a cache entry for the given setting, so the value of setting should be evaluated once
	 * per pradiance request or model train request. In case you want to get the value between to cache events use
	 * PrpcSettingsProvider.getDynamicSystemSetting.
	 */
	public Supplier<Integer> getCachedDynamicSystemSetting(final String name, final int defaultValue) {
		Supplier<Integer> intSupplier = new Supplier<Integer>() {
			@Override
			public Integer get() {
				return getDynamicSystemSetting(name, defaultValue);
			}
		};
		return Suppliers.memoizeWithExpiration(intSupplier, DEFAULT_DSS_CACHE_TIME, TimeUnit.MILLISECONDS);
	}

	/**
	 * Reads a integer setting that was stored as a dynamic system setting.
	 * If the setting is not found, the defaultValue is returned.
	 * @param name
	 * @param defaultValue
	 * @return Value of system setting, or the defaultValue if the
	 *         setting is not found
	 */
	public int getDynamicSystemSetting(String name, int defaultValue){
		ClipboardPage settingPage = getDynamicSystemPage(name, getDatabase());
		if (settingPage == null) {
			return defaultValue;
		}
		// A stored value that is not an integer throws NumberFormatException. The default is used
		// only when the page is absent.
		return Integer.parseInt(settingPage.getString(SETTING_PROPERTY_KEY));
	}

	/**
	 * Reads a String setting that was stored as a dynamic system setting.
	 * This method will return a cache entry for the given setting.
	 * If the setting is not found, the defaultValue is returned.
	 * @param name
	 * @param defaultValue
	 */
	public Supplier<String> getCachedDynamicSystemSetting(String name, String defaultValue) {
		// The closure is expected to delegate to getDynamicSystemSetting(name, defaultValue). Its
		// code is not part of this class.
		Supplier<String> stringSupplier = new PrpcSettingsProviderClosure3(this, name, defaultValue);
		return Suppliers.memoizeWithExpiration(stringSupplier, DEFAULT_DSS_CACHE_TIME, TimeUnit.MILLISECONDS);
	}

	/**
	 * Reads a String setting that was stored as a dynamic system setting.
	 * If the setting is not found, the defaultValue is returned.
	 * @param name
	 * @param defaultValue
	 * @return Value of system setting, or the defaultValue if the
	 *         setting is not found
	 */
	public String getDynamicSystemSetting(String name, String defaultValue){
		ClipboardPage settingPage = getDynamicSystemPage(name, getDatabase());
		if (settingPage == null) {
			return defaultValue;
		}
		// When the page exists but has no pySetting value, whatever getString returns is passed
		// through, not defaultValue.
		return settingPage.getString(SETTING_PROPERTY_KEY);
	}

	/**
	 * Reads a date setting that was stored as a dynamic setting.
	 * This methods will return a cache entry for the given setting, so the value of setting
	 * would not be valid beyond the cache time.
	 *
	 * @param name The name of the dynamic setting
	 * @param defaultValue The default value of the dynamic setting
	 * @return Supplier that provides cached evaluated dynamic system setting.
	 */
	public Supplier<Date> getCachedDynamicSystemSetting(final String name, final Date defaultValue) {
		Supplier<Date> stringSupplier = new PrpcSettingsProviderClosure4(this, name, defaultValue);
		return Suppliers.memoizeWithExpiration(stringSupplier, DEFAULT_DSS_CACHE_TIME, TimeUnit.MILLISECONDS);
	}

	/**
	 * Reads a date setting that was stored as a dynamic setting.
	 *
	 * @param name The name of the dynamic setting
	 * @param defaultValue The default value of the dynamic setting
	 * @return The value of the dynamic setting or a the default value in case the setting is not found.
	 */
	public Date getDynamicSystemSetting(String name, Date defaultValue){
		ClipboardPage settingPage = getDynamicSystemPage(name, getDatabase());
		if (settingPage == null) {
			return defaultValue;
		}
		// When the page exists, the default is not used, even if the stored value cannot be read
		// as a date.
		return settingPage.getDate(SETTING_PROPERTY_KEY);
	}

	/**
	 * Returns a supplier to retrieve an Enum setting that was stored as a dynamic system setting.
	 * If the setting is not found, the defaultValue is returned.
	 *
	 * This method will return a cache entry for the given setting, so the value of setting should
	 * be evaluated once per Pradiance request or model train request.
	 * In case you want to get the value between to cache events use PrpcSettingsProvider.getDynamicSystemSetting.
	 *
	 * @param name the name of the dynamic setting.
	 * @param enumClass class of enum type
	 * @param defaultValue
	 *
	 * @return the supplier of the enum dynamic setting
	 */
	public <T extends Enum<T>> Supplier<T> getCachedDynamicSystemSetting(final String name, final Class<T> enumClass, final T defaultValue) {
		Supplier<T> enumSupplier = new PrpcSettingsProviderClosure5(this, name, enumClass, defaultValue);


		return Suppliers.memoizeWithExpiration(enumSupplier, DEFAULT_DSS_CACHE_TIME, TimeUnit.MILLISECONDS);
	}

	/**
	 * Returns an Enum value based off a dynamic system setting value.
	 * If the value isn't found in the candidates Enum list, the default value is returned.
	 *
	 * @param name the name of the setting
	 * @param enumClass class of the enum type
	 * @param defaultValue the default enum
	 *
	 * @return the enum setting if found, or defaultValue if not found
	 */
	public <T extends Enum<T>>  T getDynamicSystemSetting(String name, Class<T> enumClass, T defaultValue) {
		ClipboardPage settingPage = getDynamicSystemPage(name, getDatabase());
		if (settingPage == null) {
			return defaultValue;
		}
		final String resultString = settingPage.getString(SETTING_PROPERTY_KEY);

		// A blank or unknown stored name falls back to defaultValue, and the unknown-name case is
		// logged as a "system" setting.
		return getEnumSetting(name, resultString, enumClass, defaultValue, "system");
	}

	/**
	 * prconfig takes precedence: the dynamic system setting is consulted only when Settings is
	 * missing or returns null for the key.
	 */
	public String getSystemSetting(String owningRuleset, String key, String defaultValue, boolean enableCache) {
		String settingValue = null;

		Settings settings = settingsSupplier.get();
		if(settings != null) {
			settingValue = settings.getSetting(key);
		}

		if(settingValue == null) {
			final SystemSettings systemSettings = systemSettingsSupplier.get();
			if (systemSettings != null) {
				// enableCache is passed through to SystemSettings, so uncached callers see changes
				// right away at the cost of a lookup.
				settingValue = systemSettings.getDynamic(owningRuleset, key, enableCache);
			}
		}

		if (settingValue == null) {
			return defaultValue;
		}
		return settingValue;
	}

	public String getCachedSystemSetting(String owningRuleset, String key, String defaultValue) {
		return getSystemSetting(owningRuleset, key, defaultValue, true);
	}

	public String getDecisionEngineSystemSetting(String key, String defaultValue) {
		return getSystemSetting(RULESET, key, defaultValue, false);
	}

	public String getCachedDecisionEngineSystemSetting(String key, String defaultValue) {
		return getCachedSystemSetting(RULESET, key, defaultValue);
	}

	/**
	 * The lookup key combines class, ruleset, owner and purpose. All exceptions are swallowed and
	 * become a null page.
	 */
	private ClipboardPage getDynamicSystemPage(String name, Database database) {
		ClipboardPage settingPage = null;
		try {
			StringMap openPage = HashStringMapFactory.acquire();
			openPage.putString("pxObjClass", DYNAMIC_SYSTEM_CLASS);
			// The lookup uses pxRuleSetName, while createNewDynamicSystemPage writes
			// pyRuleSetName. Keep the keys unchanged unless both places are reconciled
			// deliberately.
			openPage.putString("pxRuleSetName", RULESET /* "Pega-DecisionEngine"  */);
			openPage.putString("pyOwner", RULESET /* "Pega-DecisionEngine"  */);
			openPage.putString("pyPurpose", name);


			// Searching the page for given ruleset
			settingPage = database.open(openPage, false /* doLock */);
		} catch (Exception e) {
			log.error("Dynamic setting [{}] could not be read", name, e);
		}
		return settingPage;
	}

	/**
	 * Returns the update time of a dynamic system setting. If the setting does not exist, null is returned.
	 *
	 * @param name the name of the dynamic setting
	 */
	public Date getDynamicSystemSettingUpdateTime(String name) {

		final Database database = getDatabase();
		ClipboardPage settingPage = getDynamicSystemPage(name, database);
		if (settingPage == null){
			return null;
		}
		// The value is read from the stored pxUpdateDateTime, which saveDynamicSystemSetting sets
		// on every save.
		return settingPage.getDate("pxUpdateDateTime");
	}

	private ClipboardPage createNewDynamicSystemPage(String pageName, String timestamp) {
		ClipboardPage settingPage;
		settingPage = ClipboardPageFactory.acquire();
		settingPage.putString("pxObjClass", DYNAMIC_SYSTEM_CLASS);
		settingPage.putString("pyOwner", RULESET /*  "Pega-DecisionEngine"  */);
		settingPage.putString("pyRuleSetName", RULESET /*  "Pega-DecisionEngine"  */);
		settingPage.putString("pyPurpose", pageName);

		// Getting system name from the process page to save in the setting page.
		ClipboardPage process = PREngineProvider.getSession().getNodeContainer().getPage("pxProcess");
		String systemName = process.getString("pxSystemName");
		settingPage.putString("pxCreateDateTime", timestamp);
		settingPage.putString("pxCreateSystemID", systemName);
		settingPage.putString("pxCreateOperator", "system");
		settingPage.putString("pxCreateOpName", "System");
		settingPage.putString("pxUpdateSystemID", systemName);
		settingPage.putString("pyLabel", EMPTY_STRING);
		settingPage.putString("pyDescription", EMPTY_STRING);
		settingPage.putString("pyUsage", EMPTY_STRING);
		return settingPage;
	}

	protected Database getDatabase() {
		Database database;
		try {
			// Any failure here, not only a missing thread context, triggers the fallback below.
			database = ThreadContainer.get().getDatabase();
		} catch (Exception e) {
			// No database bound to the current thread: fall back to a new prpc thread
			log.debug("Could not get Database from thread. Will create a new prpc thread instead", e);
			// Each fallback borrows a new batch requestor on the default shared tenant and never
			// returns it in this method. A delete timeout of 0 is set on it.
			RequestDescriptor requestDescriptor = new RequestDescriptor(PRRequestor.RequestorType.BATCH, TenantIdentifier.oDefaultShared);
			IPRRequestor requestor = (IPRRequestor) PREngineProvider.getSession().borrowRequestor(requestDescriptor);
			requestor.setDeleteTimeout(0);
			IPRThread thread = (IPRThread) requestor.getOrCreateThread("STANDARD", false, true);
			database = thread.getDatabase();
		}
		return database;
	}

	/**
	 * return the prconfig's setting as string for the given key
	 *
	 * @param key          the key of the settings as defined in prconfig
	 * @param defaultValue return default value if the key is not predefined in prconfig
	 *
	 * @return the value of prconfig parameter
	 */
	public String getPrConfigSetting(String key, String defaultValue) {

		PRExecProvider provider = execSupplier.get();
		// A null provider falls back to the default. If the provider exists but its Settings is
		// null, this throws.
		return provider == null ? defaultValue : provider.getSettings().getSetting(key, defaultValue);
	}

	/**
	 * return the prconfig's setting as int
	 *
	 * @param key          the key of the settings as defined in prconfig
	 * @param defaultValue return default value if the key is not predefined in prconfig
	 *
	 * @return the value of prconfig parameter
	 */
	public int getIntPrConfigSetting(String key, int defaultValue) {
		// This has no null guard: it throws NullPointerException when settingsSupplier yields
		// null, for example before the engine starts.
		return settingsSupplier.get().getAsInt(key, defaultValue);
	}

	/**
	 * return the prconfig's setting as boolean
	 *
	 * @param key          the key of the settings as defined in prconfig
	 * @param defaultValue return default value if the key is not predefined in prconfig
	 *
	 * @return the value of prconfig parameter
	 */
	public boolean getBoolPrConfigSetting(String key, boolean defaultValue) {
		return settingsSupplier.get().getAsBoolean(key, defaultValue);
	}

	/**
	 * Extract an double prconfig parameter. If the parameter is not set or has an
	 * invalid value, it returns the default value
	 *
	 * @param key          the key of the prconfig parameter to return
	 * @param defaultValue the default value in case the parameter doesn't exist or
	 *                     has an invalid format
	 *
	 * @return the parameter's value if it exists and it is well formatted,
	 *         defaultValue otherwise
	 */
	public double getDoublePrConfigSetting(String key, double defaultValue) {

		// The "" default makes a missing key and a blank value behave the same, so both return
		// defaultValue.
		final String valueString = settingsSupplier.get().getSetting(key, "");
		if (StringUtils.isBlank(valueString)) {
			return defaultValue;
		} else {
			double valueDouble = defaultValue;
			try {
				// Parsing is lenient in the Double.valueOf sense. For example, "1e3" gives 1000.0,
				// and padded whitespace is accepted.
				valueDouble = Double.valueOf(valueString);
			} catch (NumberFormatException nfe) {
				log.error("Double prconfig parameter [{}] has invalid format [{}]. Using default [{}]", key,
						valueString, defaultValue);
			}
			return valueDouble;
		}
	}

	/**
	 * Extract an long prconfig parameter. If the parameter is not set or has an
	 * invalid value, it returns the default value
	 *
	 * @param key          the key of the prconfig parameter to return
	 * @param defaultValue the default value in case the parameter doesn't exist or
	 *                     has an invalid format
	 *
	 * @return the parameter's value if it exists and it is well formatted,
	 *         defaultValue otherwise
	 */
	public long getLongPrConfigSetting(String key, long defaultValue) {
		
		final String valueString = settingsSupplier.get().getSetting(key, "");
		if (StringUtils.isBlank(valueString)) {
			return defaultValue;
		} else {
			long valueLong = defaultValue;
			try {
				// Values beyond the long range, such as "9223372036854775808", throw
				// NumberFormatException and fall back to the default.
				valueLong = Long.valueOf(valueString);
			} catch (NumberFormatException nfe) {
				log.error("Long prconfig parameter [{}] has invalid format [{}]. Using default [{}]", key,
						valueString, defaultValue);
			}
			return valueLong;
		}
	}

	/**
	 * Extract an Enum prconfig setting. If the setting is not found or if the value is invalid returns the default value
	 *
	 * @param name ame of the setting
	 * @param enumClass class of the enum type
	 * @param defaultValue the default value of the prconfig setting.
	 * Note that the default value must also be set in the prconfig file.
	 *
	 * @return the setting or the default value if the setting is not found or the value is an invalid enum value
	 */
	public <T extends Enum<T>>  T getEnumPrConfigSetting(String name, Class<T> enumClass, T defaultValue) {
		// A null default from prconfig means the key is absent and becomes blank, which selects
		// defaultValue.
		final String resultString = settingsSupplier.get().getSetting(name, null);

		return getEnumSetting(name, resultString, enumClass, defaultValue, "prconfig");
	}

	/**
	 * Extract a Enum based setting.
	 *
	 * @param name the name of the setting
	 * @param value the value of the setting
	 * @param enumClass the class of the Enum class
	 * @param defaultValue the default value of the setting in case it isn't found
	 * @param settingType the data source. This is only for reporting purposes, so we can know if the setting value is loaded from
	 * the dynamic system setting or the prconfig file.
	 * @return the value if it is valid enum name. Otherwise, the default value.
	 */
	@VisibleForTesting
	public <T extends Enum<T>>  T getEnumSetting(String name, String value, Class<T> enumClass, T defaultValue, String settingType){
		if (StringUtils.isBlank(value)) {
			return defaultValue;
		} else {

			try {
				// Matching is exact and case-sensitive against constant names. For example, "foo"
				// does not match FOO.
				return Enum.valueOf(enumClass, value);
			} catch(IllegalArgumentException e){
				log.warn("Invalid {} value {} for setting {}. Possible values = {}. Using default value {}",
						settingType, value, name, Arrays.toString(enumClass.getEnumConstants()), defaultValue);
				return defaultValue;
			}

		}
	}

	/**
	 * return dnode/time_window_precision parameter from prconfig, if its not set, it returns 1000 milli seconds by default
	 * for time expired method
	 *
     */
	@Deprecated
	@BackwardCompatibility(release = BackwardCompatibility.RELEASE.PRPC_8_2)
	public int getDefaultTimeWindowPrecision() {

        return this.getIntPrConfigSetting("dnode/time_window_precision", 1000);
	}

	/**
	 * return dnode/use_landmark_window parameter from prconfig, if its not set, it returns false by default
	 * for accumulated methods like accumulated mean
	 *
	 */
	@Deprecated
	@BackwardCompatibility(release = BackwardCompatibility.RELEASE.PRPC_8_2)
	public boolean getDefaultLandmarkWindowAvailability() {

        // The parse is case-insensitive, and anything other than "true" is false.
        return new Boolean(this.getPrConfigSetting("dnode/use_landmark_window", "false"));
	}

}
