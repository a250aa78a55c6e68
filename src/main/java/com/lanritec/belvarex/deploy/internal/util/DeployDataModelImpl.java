/*
 * Implements DeployDataModel over a DataContextSaver. Every query goes through keysOf: a fresh
 * Code-Pega-List page carries the parameters, executeRDB runs the query, and all pzInsKey values
 * are collected before any instance is opened. openAll turns those keys into an iterator that
 * opens each instance only when it is reached and skips the ones that fail to open. Saves, commit
 * and rollback all pass straight to the saver, so callers set the transaction borders.
 * setStorageVersionIfNotSet is the exception: it commits itself. Application versions come from
 * instance keys, ranked by the replaceable ApplicationVersionUtility.
 */
package com.lanritec.belvarex.deploy.internal.util;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.deploy.external.util.ApplicationInfo;
import com.lanritec.belvarex.deploy.internal.util.upgrade.ApplicationDefinition;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * The deploy engine's data model on the engine database: the queries select instance keys, and
 * each instance is opened through the context saver when it is reached; writes, commit and
 * rollback go to the context saver, which keeps restore information or not.
 */
public class DeployDataModelImpl implements DeployDataModel
{
    private static final String VERSION = ModuleVersion.register("$Id: DeployDataModelImpl.java $");
    private static final LogHelper oLog = new LogHelper(DeployDataModelImpl.class);

    /** The access groups the product ships are named PRPC:... */
    static final String PEGA_ACCESS_GROUP_KEYS = "DATA-ADMIN-OPERATOR-ACCESSGROUP PRPC:%";
    /**
     * Application keys are this prefix, the upper-cased name, a space and the version, which
     * getHighestAppVersion parses and openHighestApplication rebuilds.
     */
    static final String APPLICATION_KEY_PREFIX = "RULE-APPLICATION ";
    /**
     * The administrator is opened by this exact key.
     */
    static final String ADMIN_OPERATOR_KEY = "DATA-ADMIN-OPERATOR-ID ADMINISTRATOR@LANRITEC.COM";
    /** The dynamic setting of the default storage version, read by the clipboard streams. */
    static final String STORAGE_VERSION_OWNER = "PEGA-ENGINE";
    static final String STORAGE_VERSION_PURPOSE = "prconfig/database/storageversion/default";

    private final DataContextSaver mSaver;
    /**
     * Not final, so withApplicationVersionUtility can swap it. That changes getHighestAppVersion
     * and every method built on it.
     */
    private ApplicationVersionUtility mVersionUtility = new ApplicationVersionUtility();

    public DeployDataModelImpl(DataContextSaver aSaver)
    {
        mSaver = aSaver;
    }

    /**
     * It returns this so the call can be chained onto the constructor.
     */
    public DeployDataModelImpl withApplicationVersionUtility(ApplicationVersionUtility aVersionUtility)
    {
        mVersionUtility = aVersionUtility;
        return this;
    }

    @Override
    public Iterator<ClipboardPage> getPegaAccessGroups() throws DatabaseException
    {
        // All keys are selected at once, and the instances are opened only as the caller iterates.
        return openAll(selectKeys("Data-Admin-Operator-AccessGroup", PEGA_ACCESS_GROUP_KEYS));
    }

    @Override
    public Iterator<ClipboardPage> getAllAccessGroups() throws DatabaseException
    {
        // A null pattern leaves out the WHERE clause, so every access group is returned.
        return openAll(selectKeys("Data-Admin-Operator-AccessGroup", null));
    }

    /**
     * The application the highest version of the named application is built on (pyDependsOnName,
     * pyDependsOnVersion); an empty list when the application or its built-on application is not
     * there.
     */
    @Override
    public List<ApplicationDefinition> getApplicationDependencies(String appName) throws DatabaseException
    {
        List<ApplicationDefinition> dependencies = new ArrayList<ApplicationDefinition>();
        // Only the highest stored version is opened, so older versions' dependencies are never
        // looked at.
        ClipboardPage application = openHighestApplication(appName);
        // An empty pyDependsOnName counts as no dependency, and the list stays empty.
        if (application != null && application.getString("pyDependsOnName").length() > 0)
        {
            dependencies.add(new ApplicationDefinition(application.getString("pyDependsOnName"),
                    application.getString("pyDependsOnVersion")));
        }
        return dependencies;
    }

    /**
     * The applications of the built-on list (pyDependsOnList) of the highest version of the named
     * application, in list order.
     */
    @Override
    public List<ApplicationDefinition> getMBOApplicationDependencies(String appName) throws DatabaseException
    {
        List<ApplicationDefinition> dependencies = new ArrayList<ApplicationDefinition>();
        ClipboardPage application = openHighestApplication(appName);
        // An application without a pyDependsOnList yields an empty list.
        if (application != null && application.containsKey("pyDependsOnList"))
        {
            ClipboardProperty builtOnList = application.getProperty("pyDependsOnList");
            // Clipboard lists are indexed from 1.
            for (int i = 1; i <= builtOnList.size(); i++)
            {
                ClipboardPage builtOn = builtOnList.getPageValue(i);
                dependencies.add(new ApplicationDefinition(builtOn.getString("pyDependsOnName"),
                        builtOn.getString("pyDependsOnVersion")));
            }
        }
        return dependencies;
    }

    /**
     * The highest version among the keys "RULE-APPLICATION NAME VERSION" of the application, or
     * null when none is stored.
     */
    @Override
    public String getHighestAppVersion(ApplicationInfo info) throws DatabaseException
    {
        // The trailing space keeps "CRM " from matching "CRMX ..." keys. The name "crm" gives
        // "RULE-APPLICATION CRM ".
        String prefix = APPLICATION_KEY_PREFIX + info.getName().toUpperCase() + " ";
        List<String> versions = new ArrayList<String>();
        for (String key : selectKeys("Rule-Application", prefix + "%"))
        {
            // An underscore in the name is a one-character wildcard in LIKE, so the query can
            // return keys of other applications. This upper-cased prefix test drops them.
            if (key.toUpperCase().startsWith(prefix))
            {
                // Everything after the prefix is the version: "RULE-APPLICATION CRM 01.02.03"
                // gives "01.02.03".
                versions.add(key.substring(prefix.length()).trim());
            }
        }
        // An empty list gives null.
        return mVersionUtility.getHighestVersion(versions);
    }

    @Override
    public ClipboardPage getAdminOperator() throws DatabaseException
    {
        return mSaver.open(ADMIN_OPERATOR_KEY, false);
    }

    @Override
    public void save(ClipboardPage dataTransform, ClipboardPage instance) throws DatabaseException
    {
        mSaver.save(dataTransform, instance, false, false);
    }

    @Override
    public void save(ClipboardPage dataTransform) throws DatabaseException
    {
        mSaver.save(dataTransform, null, false, false);
    }

    @Override
    public void saveDeferred(ClipboardPage dataTransform) throws DatabaseException
    {
        mSaver.saveDeferred(dataTransform, false, false);
    }

    /**
     * Exposes the columns of the properties of the rule base (the instances of Rule-Obj-Property
     * and its descendants).
     */
    @Override
    public void callPropertyExposer() throws DatabaseException
    {
        // A false result becomes a DatabaseException, so it goes through the callers'
        // DatabaseException handling, including their rollbacks.
        if (!PREngineProvider.getDeploy().getRuleMgmtUtils().runPropertyExposer("Rule-Obj-Property", true, null))
        {
            throw new DatabaseException("The property exposer reported errors; see the log");
        }
    }

    @Override
    public void updateAutoPopulateProperty(ClipboardPage aClp) throws DatabaseException
    {
        // This differs from save only in the third flag being true.
        mSaver.save(aClp, null, true, false);
    }

    /**
     * The auto-populate properties (pyMode "AutoPopulate") that are not in a product ruleset
     * (Pega-...).
     */
    @Override
    public Iterator<ClipboardPage> getCustomerAutoPopulateProperties() throws DatabaseException
    {
        ClipboardPage query = newQueryPage();
        // Each {.name} refers to a property of the query page; those properties are set on the
        // next lines, before keysOf runs the query.
        String sql = "SELECT pzInsKey AS \"pzInsKey\" FROM {Class:Rule-Obj-Property} WHERE pyMode = {.pyMode}"
                + " AND pyRuleSet NOT LIKE {.pyRuleSetPattern}";
        query.putString("pyMode", "AutoPopulate");
        // Combined with NOT LIKE, this pattern excludes every ruleset starting with "Pega-".
        query.putString("pyRuleSetPattern", "Pega-%");
        return openAll(keysOf(query, sql));
    }

    /**
     * The applications that are not in a product ruleset (Pega-...).
     */
    @Override
    public Iterator<ClipboardPage> getCustomerApplications() throws DatabaseException
    {
        ClipboardPage query = newQueryPage();
        // The same ruleset exclusion as for the auto-populate properties.
        String sql = "SELECT pzInsKey AS \"pzInsKey\" FROM {Class:Rule-Application} WHERE pyRuleSet NOT LIKE {.pyRuleSetPattern}";
        query.putString("pyRuleSetPattern", "Pega-%");
        return openAll(keysOf(query, sql));
    }

    @Override
    public void commit() throws DatabaseException
    {
        mSaver.commit();
    }

    @Override
    public void rollback() throws DatabaseException
    {
        mSaver.rollback();
    }

    /**
     * Runs the activity of the add-on's class on a new page of that class.
     */
    @Override
    public void invokeActivity(String activityName, String addOnName) throws PRException
    {
        // The activity runs in the calling thread's context.
        PRThread thread = ThreadContainer.get();
        StringMap keys = new HashStringMap();
        keys.putString("pxObjClass", "Rule-Obj-Activity");
        keys.putString("pyClassName", addOnName);
        keys.putString("pyActivityName", activityName);
        // The new page of the add-on's class is the activity's step page, and the add-on name is
        // also passed as pxAddOnName.
        ClipboardPage stepPage = thread.createPage(addOnName, "pyDeployActivityPage");
        ParameterPage params = new ParameterPage();
        params.putString("pxAddOnName", addOnName);
        // Whatever doActivity throws propagates to the caller.
        thread.getPublicAPI().doActivity(keys, stepPage, params);
    }

    /**
     * Writes the storage version setting unless the setting already holds a value.
     */
    @Override
    public void setStorageVersionIfNotSet(String newStorageVersion) throws PRException
    {
        ClipboardPage setting = getSystemSettingPageFromDB(STORAGE_VERSION_OWNER, STORAGE_VERSION_PURPOSE);
        // A non-empty existing value is only logged, and nothing is written.
        if (setting != null && setting.getString("pySetting").length() > 0)
        {
            oLog.info("Storage version is already set to " + setting.getString("pySetting"));
            return;
        }
        // With no setting stored, a new page with the owner and purpose keys is built. An existing
        // empty setting is reused and only its value is filled in.
        if (setting == null)
        {
            setting = ClipboardPageFactory.acquire();
            setting.putString("pxObjClass", "Data-Admin-System-Settings");
            setting.putString("pyOwner", STORAGE_VERSION_OWNER);
            setting.putString("pyPurpose", STORAGE_VERSION_PURPOSE);
        }
        setting.putString("pySetting", newStorageVersion);
        mSaver.save(setting, null, false, false);
        // The commit happens here, rather than being left to the caller.
        mSaver.commit();
    }

    /**
     * The setting that records the upgrade of an add-on's rule type to a module version: owner
     * the add-on, purpose "ruleType/moduleVersion/applicationVersion".
     */
    @Override
    public ClipboardPage getSystemSettingPage(String importApplicationVersion, String pxAddOnName, String ruleType,
            String moduleVersion) throws DatabaseException
    {
        // For example, rule type "R", module version "2" and application version "01.01" give the
        // purpose "R/2/01.01".
        return getSystemSettingPageFromDB(pxAddOnName, ruleType + "/" + moduleVersion + "/" + importApplicationVersion);
    }

    /**
     * The stored Data-Admin-System-Settings instance of the owner and name, or null when there is
     * none.
     */
    @Override
    public ClipboardPage getSystemSettingPageFromDB(String ownerName, String settingName) throws DatabaseException
    {
        ClipboardPage query = newQueryPage();
        query.putString("pyOwner", ownerName);
        query.putString("pyPurpose", settingName);
        List<String> keys = keysOf(query, "SELECT pzInsKey AS \"pzInsKey\" FROM {Class:Data-Admin-System-Settings}"
                + " WHERE pyOwner = {.pyOwner} AND pyPurpose = {.pyPurpose}");
        // With several matches, the first key in result order is opened.
        return keys.isEmpty() ? null : mSaver.open(keys.get(0), false);
    }

    /** The stored highest version of the application, or null. */
    private ClipboardPage openHighestApplication(String appName) throws DatabaseException
    {
        String version = getHighestAppVersion(new ApplicationInfo(appName));
        // The key is rebuilt in the same form getHighestAppVersion parsed, with the upper-cased
        // name.
        return version == null ? null : mSaver.open(APPLICATION_KEY_PREFIX + appName.toUpperCase() + " " + version, false);
    }

    /** The keys of the instances of the class, all of them or those whose key is like the pattern. */
    private List<String> selectKeys(String aClassName, String aKeyPattern) throws DatabaseException
    {
        ClipboardPage query = newQueryPage();
        // The class name is written into the SQL text, while the pattern is bound through the
        // page.
        String sql = "SELECT pzInsKey AS \"pzInsKey\" FROM {Class:" + aClassName + "}";
        if (aKeyPattern != null)
        {
            query.putString("pyKeyPattern", aKeyPattern);
            sql += " WHERE pzInsKey LIKE {.pyKeyPattern}";
        }
        return keysOf(query, sql);
    }

    private ClipboardPage newQueryPage()
    {
        // A new page for each query keeps parameters and results from carrying over between
        // queries.
        ClipboardPage query = ClipboardPageFactory.acquire();
        query.putString("pxObjClass", "Code-Pega-List");
        return query;
    }

    private List<String> keysOf(ClipboardPage aQueryPage, String aSQL) throws DatabaseException
    {
        // The results land on the query page, and every key is copied out before any instance is
        // opened.
        mSaver.executeRDB(aSQL, aQueryPage, false, false);
        List<String> keys = new ArrayList<String>();
        PXResultsIterator results = new PXResultsIterator(aQueryPage);
        while (results.hasNext())
        {
            keys.add(results.next().getString("pzInsKey"));
        }
        return keys;
    }

    /** Opens each instance when the iteration reaches it; instances gone since are passed over. */
    private Iterator<ClipboardPage> openAll(final List<String> aKeys)
    {
        return new Iterator<ClipboardPage>()
        {
            private int mIndex = 0;
            private ClipboardPage mNext = null;

            @Override
            public boolean hasNext()
            {
                // Keys whose open throws, or returns null, are passed over: with keys [A, B, C]
                // and B failing, the iterator yields A and then C.
                while (mNext == null && mIndex < aKeys.size())
                {
                    String key = aKeys.get(mIndex++);
                    try
                    {
                        mNext = mSaver.open(key, false);
                    }
                    catch (DatabaseException e)
                    {
                        oLog.warn("Could not open " + key + ": " + e.getMessage());
                    }
                }
                // The loaded page is kept until next takes it, so repeated hasNext calls consume
                // nothing.
                return mNext != null;
            }

            @Override
            public ClipboardPage next()
            {
                // next relies on hasNext to load the next page.
                if (!hasNext())
                {
                    throw new NoSuchElementException();
                }
                ClipboardPage page = mNext;
                // Clearing the page lets the following hasNext load the next key.
                mNext = null;
                return page;
            }
        };
    }
}
