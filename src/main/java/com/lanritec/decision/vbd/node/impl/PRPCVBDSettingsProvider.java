/*
 * Reads VBD settings from three sources: the configuration clipboard page, prconfig, and
 * Data-Admin-System-Settings records owned by RULESET in the database; it also saves and removes
 * those records. Cluster port, autoincrement and memory try the page first, then prconfig with a
 * fixed default. getPRConfigOrDynamicSystemSetting tries prconfig, then the database record, then
 * the caller's default. Every database access goes through getDatabase, which uses the current
 * thread's database or else one from a single borrowed batch requestor. Read and save errors are
 * caught and logged, showing up as null or false.
 */
package com.lanritec.decision.vbd.node.impl;

import org.apache.commons.lang.StringUtils;
import com.lanritec.decision.vbd.node.VBDSettingsProvider;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.factory.HashStringMapFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.authorization.RequestDescriptor;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.cluster.Cluster;
import com.lanritec.platform.modules.PRModulesProvider;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads various configuration values from prpc-config and database (dynamic system settings)
 *
 */
public class PRPCVBDSettingsProvider implements VBDSettingsProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(PRPCVBDSettingsProvider.class);

    /**
     * Property holding the value on each dynamic setting page; it is written on save and read by
     * both single-name and prefix lookups.
     */
    final static String SETTING_PROPERTY_KEY = ".pySetting";

    private static final String DYNAMIC_SYSTEM_CLASS = "Data-Admin-System-Settings";

    private static final String RULESET = "Pega-DecisionEngine";

    private static final String ERROR_MSG_FORMAT = "Could not save Dynamic System setting [%s] as [%s]";

    private static final String EMPTY_STRING = "";

    /**
     * Swapped by updateConfiguration and read afresh by each getter, so a new page applies on the
     * next call; a null page sends getters straight to prconfig.
     */
    private ClipboardPage configuration;

    /**
     * Created by the first getDatabase call that cannot get a thread database, under the instance
     * lock, then reused by every later fallback.
     */
    private IPRRequestor fallbackRequestor;


    public PRPCVBDSettingsProvider(ClipboardPage configurationSettings) {
        this.configuration = configurationSettings;
    }


    /**
     * Configuration page when configuration is updated. Changes will be detected automatically.
     * @param configuration the new configuration page
     */
    public void updateConfiguration(ClipboardPage configuration) {
        this.configuration = configuration;
    }


    @Override
    public int getClusterPort() {
        // A blank or absent page value falls back to prconfig vbd/clusterPort, then 5751; e.g.
        // page value "" with no prconfig entry gives 5751.
        String val = configuration != null ? configuration.getString("pyClusterPort") : null;
        if (StringUtils.isBlank(val)) {
            val = this.getPRConfigSetting("vbd/clusterPort", "5751");
        }
        // Non-numeric text from either source throws NumberFormatException; the default only
        // applies when the value is blank.
        return Integer.parseInt(val);
    }


    @Override
    public boolean isClusterPortAutoincrement() {
        String val = configuration != null ? configuration.getString("pyClusterPortAutoincrement") : null;
        if (StringUtils.isBlank(val)) {
            val = this.getPRConfigSetting("vbd/clusterPortAutoincrement", "true");
        }
        // Boolean.parseBoolean returns true only for "true", ignoring case, so a value such as
        // "yes" reads as false.
        return Boolean.parseBoolean(val);
    }


    @Override
    public int getAllocatedMemory() {
        String val = configuration != null ? configuration.getString("pyAllocatedMemory") : null;
        if (StringUtils.isBlank(val)) {
            val = this.getPRConfigSetting("vbd/allocatedMemory", "1000");
        }
        return Integer.parseInt(val);
    }


    @Override
    public String getClusterLicenseKey() {
        String val = null;
        try {
            Cluster cluster = PRModulesProvider.get().getCluster();
            // Looked up by reflection; a config class without getClusterLicenseKey raises
            // NoSuchMethodException, which is caught below and leads to null.
            Method getClusterLicenseKeyMethod = cluster.getClusterManager().getClusterConfig().getClass().getMethod("getClusterLicenseKey");
            val = (String) getClusterLicenseKeyMethod.invoke(cluster.getClusterManager().getClusterConfig());
            if (!StringUtils.isBlank(val)) {
                return val;
            }
        } catch (NoSuchMethodException
                | SecurityException
                | IllegalAccessException
                | IllegalArgumentException
                | InvocationTargetException e) {
            // cluster config offers no license key
        }
        // Also reached when the key is blank, so callers get null rather than an empty string.
        return null;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean saveDynamicSetting(String name, String value) {
        return saveDynamicSystemSetting(name, value);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean removeDynamicSetting(String name) {
        Database database = getDatabase();
        // A failed lookup also yields null, so a read error and an absent setting both make this
        // return false.
        ClipboardPage settingPage = getDynamicSystemPage(name, database);

        if (settingPage != null) {
            try {
                database.delete(settingPage, true);
                return true;
            } catch (DatabaseException e) {
                LOGGER.error("Dynamic setting [{}] could not be removed", name, e);
                return false;
            }
        }
        return false;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String getDynamicSetting(String name) {
        return getDynamicSystemSetting(name);
    }


    private String getPRConfigSetting(String name) {
        return PREngineProvider.getExec().getSettings().getSetting(name, null);
    }


    private boolean saveDynamicSystemSetting(String name, String value) {

        Database database = getDatabase();

        // The same timestamp is used as the update time and, for a new page, as the creation time.
        String timestamp = PREngineProvider.getExec().getDateTimeUtils().getCurrentTimeStamp();

        ClipboardPage settingPage = getDynamicSystemPage(name, database);

        // No stored page, whether absent or because the read failed, leads to building a new page
        // with the create fields filled in.
        if (settingPage == null) {
            settingPage = createNewDynamicSystemPage(name, timestamp);
        }

        settingPage.putString("pxUpdateDateTime", timestamp);
        settingPage.putString("pxUpdateOperator", "system");
        settingPage.putString("pxUpdateOpName", "System");
        settingPage.putString(SETTING_PROPERTY_KEY, value);

        try {
            database.save(settingPage, false, false);
        } catch (DatabaseException e) {
            LOGGER.error("Dynamic setting [{} = {}] could not be saved", name, value, e);
            return false;
        }
        return true;
    }


    private String getDynamicSystemSetting(String name) {
        ClipboardPage settingPage = getDynamicSystemPage(name, getDatabase());

        if (settingPage == null) {
            return null;
        } else {
            return settingPage.getString(SETTING_PROPERTY_KEY);
        }
    }


    private ClipboardPage getDynamicSystemPage(String name, Database database) {
        ClipboardPage settingPage = null;

        try {
            // Key fields that identify one setting record: class, ruleset, owner and pyPurpose
            // carrying the setting name.
            StringMap openPage = HashStringMapFactory.acquire();
            openPage.putString("pxObjClass", DYNAMIC_SYSTEM_CLASS);
            openPage.putString("pxRuleSetName", RULESET);
            openPage.putString("pyOwner", RULESET);
            openPage.putString("pyPurpose", name);
            settingPage = database.open(openPage, false);
        } catch (Exception e) {
            LOGGER.error("Dynamic setting [{}] could not be read", name, e);
        }
        return settingPage;
    }


    private ClipboardPage createNewDynamicSystemPage(String pageName, String timestamp) {

        ClipboardPage settingPage = ClipboardPageFactory.acquire();

        settingPage.putString("pxObjClass", DYNAMIC_SYSTEM_CLASS);
        settingPage.putString("pyOwner", RULESET);
        settingPage.putString("pyRuleSetName", RULESET);
        settingPage.putString("pyPurpose", pageName);

        // The system name comes from the node's pxProcess page and is stamped as both the create
        // and the update system ID.
        ClipboardPage process = PREngineProvider.getSession().getNodeContainer().getPage("pxProcess");
        String systemName = process.getString("pxSystemName");

        settingPage.putString("pxCreateDateTime", timestamp);
        settingPage.putString("pxCreateSystemID", systemName);
        settingPage.putString("pxCreateOperator", "system");
        settingPage.putString("pxCreateOpName", "System");
        settingPage.putString("pxUpdateSystemID", systemName);
        settingPage.putString("pyLabel", "");
        settingPage.putString("pyDescription", "");
        settingPage.putString("pyUsage", "");

        return settingPage;
    }


    private Database getDatabase() {

        Database database;

        // When the thread has no usable context, this throws and the fallback supplies the
        // database of the shared requestor's STANDARD thread.
        try {
            database = ThreadContainer.get().getDatabase();
        } catch (Exception e) {
            LOGGER.debug("Could not get Database from thread. Will create a new prpc thread instead [{}]", e.getMessage());

            // Synchronized so that concurrent fallbacks borrow only one requestor and share it.
            synchronized (this) {
                if (fallbackRequestor == null) {
                    RequestDescriptor requestDescriptor = new RequestDescriptor(PRRequestor.RequestorType.BATCH, TenantIdentifier.oDefaultShared);
                    IPRRequestor requestor = (IPRRequestor) PREngineProvider.getSession().borrowRequestor(requestDescriptor);
                    requestor.setDeleteTimeout(0);
                    fallbackRequestor = requestor;
                }
                IPRThread thread = (IPRThread) fallbackRequestor.getOrCreateThread("STANDARD", false, true);

                database = thread.getDatabase();
            }
        }
        return database;
    }


    @Override
    public String getPRConfigSetting(String name, String defaultValue) {
        return PREngineProvider.getExec().getSettings().getSetting(name, defaultValue);
    }


    @Override
    public String getPRConfigOrDynamicSystemSetting(String name, String defaultValue) {
        // Unlike getPRConfigSetting, a blank prconfig value counts as missing; e.g. prconfig ""
        // and database "5" for one name gives "5", and both blank give defaultValue.
        String value = PREngineProvider.getExec().getSettings().getSetting(name);
        if (StringUtils.isNotBlank(value)) {
            return value;
        }

        value = getDynamicSystemSetting(name);
        if (StringUtils.isNotBlank(value)) {
            return value;
        }

        return defaultValue;
    }


    @Override
    public Map<String, String> getDynamicSettingsStartsWith(String name) {
        return getDynamicSystemSettingsStartsWith(name);
    }


    private Map<String, String> getDynamicSystemSettingsStartsWith(String name) {

        // The listing returns every record for the ruleset; filtering by prefix happens in the
        // loop below.
        ClipboardPage results = getAllDSMDynamicSystemPages(name, getDatabase());
        Map<String, String> settings = new LinkedHashMap<String, String>();

        if (results == null) {
            return settings;
        } else {
            ClipboardProperty pxResults = results.getProperty("pxResults");
            int count = pxResults.size();
            // Indexes run from 1 to count inclusive, matching one-based page list access.
            for (int i = 1; i <= count; i++) {
                ClipboardPage settingPage = pxResults.getPageValue(i);
                // startsWith is case-sensitive; the LinkedHashMap keeps list order, and a repeated
                // pyPurpose keeps its first position with the last value seen.
                if (settingPage.getProperty("pyPurpose").getStringValue().startsWith(name)) {
                    settings.put(settingPage.getProperty("pyPurpose").getStringValue(), settingPage.getProperty(SETTING_PROPERTY_KEY).getStringValue());
                }
            }
        }

        return settings;
    }


    private ClipboardPage getAllDSMDynamicSystemPages(String name, Database database) {

        ClipboardPage results = ClipboardPageFactory.acquire();

        try {
            results.putString("pyMaxRecords", "0");
            results.putString("pyObjClass", DYNAMIC_SYSTEM_CLASS);
            results.putString("pxRuleSetName", RULESET);
            results.putString("pyOwner", RULESET);
            database.list(results, false);
        } catch (Exception e) {
            // The page is returned even after an error, so callers get whatever results it holds
            // instead of null.
            LOGGER.error("Dynamic setting [{}] could not be read", name, e);
        }

        return results;
    }

}
