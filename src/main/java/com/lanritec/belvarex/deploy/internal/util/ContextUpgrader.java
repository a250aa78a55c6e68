/*
 * Holds the upgrade steps that bring stored settings and instances to the release, each working
 * through a DeployDataModel. Every step reads instances, changes the pages, saves them and commits
 * once. A DatabaseException rolls back that step's saves and is rethrown. Steps share nothing but
 * the model and a stateless version comparator. Each commits on its own, so a failing step leaves
 * earlier steps committed. Both updateApplications variants feed an upper-cased name-to-version
 * map to pointAccessGroupsAt, which does the saving for them.
 */
package com.lanritec.belvarex.deploy.internal.util;

import com.lanritec.belvarex.data.internal.clipboard.StorageStreamCommonImpl;
import com.lanritec.belvarex.deploy.external.util.ApplicationInfo;
import com.lanritec.belvarex.deploy.external.util.ApplicationInfoWithVersion;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.MgmtLog;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The settings and instances that an upgrade brings up to the release, on the deploy data model
 * (which saves through a restorable or a non-restorable context). Each operation commits its own
 * changes and rolls them back when one of its saves fails.
 */
public class ContextUpgrader
{
    private static final String VERSION = ModuleVersion.register("$Id: ContextUpgrader.java $");
    private static final LogHelper oLog = new LogHelper(ContextUpgrader.class);

    /** The update manager's setting of the last hotfix download. */
    static final String LAST_DOWNLOAD_OWNER = "Pega-UpdateManager";
    /**
     * The owner and purpose are looked up as an exact pair by getSystemSettingPageFromDB.
     */
    static final String LAST_DOWNLOAD_PURPOSE = "hotfixmanager/lastDownload";
    /** Auto-populate properties of rule bases from before 5.3 miss their definitions. */
    static final String AUTOPOPULATE_DEFINITIONS_VERSION = "05-03-01";

    private final DeployDataModel mModel;
    /**
     * The comparator holds no state, so one instance serves every call.
     */
    private final ApplicationVersionUtility mVersionUtility = new ApplicationVersionUtility();

    public ContextUpgrader(DeployDataModel aModel)
    {
        mModel = aModel;
    }

    /**
     * Empties the last-download setting, so that the update manager downloads again after the
     * upgrade; nothing is written when there is no such setting or it is empty.
     */
    public void clearLastDownloadSetting() throws PRException
    {
        ClipboardPage setting = mModel.getSystemSettingPageFromDB(LAST_DOWNLOAD_OWNER, LAST_DOWNLOAD_PURPOSE);
        // A missing or already empty setting returns early, which avoids a needless save and
        // commit.
        if (setting == null || setting.getString("pySetting").length() == 0)
        {
            return;
        }
        setting.putString("pySetting", "");
        saveAndCommit(setting);
    }

    /**
     * Points the product's access groups whose default application version is lower than the
     * highest stored version of that application at that version: the product's access groups
     * follow the release.
     *
     * @return the number of access groups updated
     */
    public int updateAccessGroups(String aUpgradeFromVersion) throws DatabaseException
    {
        // Only the product's own access groups are read here; the from-version is used only in
        // this message.
        oLog.info("Updating the access groups of the product (upgrade from " + aUpgradeFromVersion + ")");
        // This caches the highest version per application name as read from the access group. A
        // null result is cached as well, because containsKey is tested, so an application with no
        // stored version is queried only once.
        Map<String, String> highestVersions = new HashMap<String, String>();
        int count = 0;
        try
        {
            Iterator<ClipboardPage> accessGroups = mModel.getPegaAccessGroups();
            while (accessGroups.hasNext())
            {
                ClipboardPage accessGroup = accessGroups.next();
                String appName = accessGroup.getString("pyDefaultAppName");
                // Access groups without a default application are left alone.
                if (appName.length() == 0)
                {
                    continue;
                }
                if (!highestVersions.containsKey(appName))
                {
                    highestVersions.put(appName, mModel.getHighestAppVersion(new ApplicationInfo(appName)));
                }
                String highest = highestVersions.get(appName);
                String current = accessGroup.getString("pyDefaultAppVersion");
                // An empty current version is always filled in; otherwise only a lower one is
                // raised. For example, "01.01.01" against a highest of "01.02.01" compares below
                // zero and is updated, while an equal or higher version is kept.
                if (highest != null && (current.length() == 0 || mVersionUtility.compare(current, highest) < 0))
                {
                    accessGroup.putString("pyDefaultAppVersion", highest);
                    mModel.save(accessGroup);
                    count++;
                }
            }
            // A single commit covers every access group saved in the loop, and the catch rolls all
            // of them back together. Groups the iterator could not open are skipped, not failed.
            mModel.commit();
        }
        catch (DatabaseException e)
        {
            mModel.rollback();
            throw e;
        }
        return count;
    }

    /**
     * Brings each application up to the release: the access groups whose default application is
     * one of them are pointed at its highest stored version.
     */
    public void updateApplications(String aUpgradeFromVersion, List<ApplicationInfo> aApplications)
            throws DatabaseException
    {
        // Keys are upper-cased, and pointAccessGroupsAt upper-cases the default application name
        // too, so matching ignores case. Two applications differing only in case keep the later
        // one's version.
        Map<String, String> versions = new HashMap<String, String>();
        for (ApplicationInfo application : aApplications)
        {
            String highest = mModel.getHighestAppVersion(application);
            // An application with no stored version adds no entry, so its access groups keep their
            // current version.
            if (highest == null)
            {
                oLog.warn("No version of application " + application.getName() + " is stored; it is not upgraded");
                continue;
            }
            versions.put(application.getName().toUpperCase(), highest);
        }
        // A null log means no per-group messages. The access groups changed here are all of them,
        // not only the product's.
        int count = pointAccessGroupsAt(versions, null);
        oLog.info(count + " access groups updated to the applications' highest versions (upgrade from "
                + aUpgradeFromVersion + ")");
    }

    /**
     * As {@link #updateApplications(String, List)}, with the version named for each application;
     * each access group updated is logged.
     */
    public void updateApplications(String aUpgradeFromVersion, List<ApplicationInfoWithVersion> aApplications,
            MgmtLog aLog) throws DatabaseException
    {
        Map<String, String> versions = new HashMap<String, String>();
        for (ApplicationInfoWithVersion application : aApplications)
        {
            // The given version is used as it stands. Because pointAccessGroupsAt updates on any
            // difference, an access group can be moved to a lower version too.
            versions.put(application.getName().toUpperCase(), application.getVersion());
        }
        int count = pointAccessGroupsAt(versions, aLog);
        if (aLog != null)
        {
            aLog.logMessage(count + " access groups updated (upgrade from " + aUpgradeFromVersion + ")");
        }
    }

    /**
     * Drops from the administrator's access groups those that are no longer stored; when its
     * default access group is one of them, the first access group left becomes the default.
     * Nothing is saved when all its access groups are there.
     */
    public void updateAdminOperatorIfNeeded() throws DatabaseException
    {
        // Without an administrator operator there is nothing to check.
        ClipboardPage operator = mModel.getAdminOperator();
        if (operator == null)
        {
            return;
        }
        // Stored names are upper-cased so that the membership tests below ignore case.
        Set<String> stored = new HashSet<String>();
        Iterator<ClipboardPage> accessGroups = mModel.getAllAccessGroups();
        while (accessGroups.hasNext())
        {
            stored.add(accessGroups.next().getString("pyAccessGroup").toUpperCase());
        }
        boolean changed = false;
        String firstLeft = null;
        if (operator.containsKey("pyAccessGroups"))
        {
            ClipboardProperty list = operator.getProperty("pyAccessGroups");
            // The list is walked from its last index down to 1, so a removal never shifts an entry
            // still to be checked. With [A, B, C] and B missing: C is kept, B is removed, then A
            // is checked.
            for (int i = list.size(); i >= 1; i--)
            {
                String name = list.getStringValue(i);
                if (!stored.contains(name.toUpperCase()))
                {
                    list.remove(i);
                    changed = true;
                }
            }
            // The first entry is taken after the removals, so it is always a stored group.
            if (list.size() > 0)
            {
                firstLeft = list.getStringValue(1);
            }
        }
        String defaultGroup = operator.getString("pyAccessGroup");
        // The default is replaced only when it is missing and some group remains. With the default
        // "X" gone and [A] left, A becomes the default; with no group left, the default stays as
        // it was.
        if (!stored.contains(defaultGroup.toUpperCase()) && firstLeft != null)
        {
            operator.putString("pyAccessGroup", firstLeft);
            changed = true;
        }
        // The save and its commit happen only when the list or the default changed.
        if (changed)
        {
            saveAndCommit(operator);
        }
    }

    /**
     * Fills in the missing definitions of the customer's auto-populate properties when the rule
     * base comes from before 5.3: each is saved again, which completes its definition.
     *
     * @return the number of properties updated
     */
    public int upgradeAutopopulateProperties(String aUpgradeFromVersion) throws DatabaseException
    {
        // When VersionUtils does not report the from-version as lower than
        // AUTOPOPULATE_DEFINITIONS_VERSION, nothing is read or saved and 0 is returned.
        if (!VersionUtils.versionIsLessThan(aUpgradeFromVersion, AUTOPOPULATE_DEFINITIONS_VERSION))
        {
            return 0;
        }
        int count = 0;
        try
        {
            Iterator<ClipboardPage> properties = mModel.getCustomerAutoPopulateProperties();
            while (properties.hasNext())
            {
                // Every property the iterator yields is saved again and counted. Properties whose
                // open failed are skipped by the iterator and are not counted.
                mModel.updateAutoPopulateProperty(properties.next());
                count++;
            }
            // One commit covers every property, and a failing save rolls back all of them.
            mModel.commit();
        }
        catch (DatabaseException e)
        {
            mModel.rollback();
            throw e;
        }
        return count;
    }

    /**
     * Fills in the create operator and time of the customer's applications that lack them, from
     * their last update (or the current operator).
     *
     * @return the number of applications updated
     */
    public int upgradeCustomerApplications(String aUpgradeFromVersion) throws DatabaseException
    {
        int count = 0;
        try
        {
            Iterator<ClipboardPage> applications = mModel.getCustomerApplications();
            while (applications.hasNext())
            {
                ClipboardPage application = applications.next();
                // The |= operator does not short-circuit, so all three fields are filled even
                // after an earlier one has changed.
                boolean changed = fillIn(application, "pxCreateOperator", application.getString("pxUpdateOperator"));
                changed |= fillIn(application, "pxCreateOpName", application.getString("pxUpdateOpName"));
                changed |= fillIn(application, "pxCreateDateTime", application.getString("pxUpdateDateTime"));
                // Applications with nothing to fill in are neither saved nor counted.
                if (changed)
                {
                    mModel.save(application);
                    count++;
                }
            }
            mModel.commit();
        }
        catch (DatabaseException e)
        {
            mModel.rollback();
            throw e;
        }
        return count;
    }

    /**
     * The CORS settings of the older form are shown by no part, so there is nothing this can
     * convert them from: it fails naming them.
     */
    public void convertCORSSettings(String aUpgradeFromVersion) throws PRException
    {
        // This always throws and changes nothing, so any caller running it fails at this step.
        throw new PRException("Converting the CORS settings of a system upgraded from " + aUpgradeFromVersion
                + " needs the older CORS settings' form, which is not available");
    }

    /**
     * Writes the storage version setting, the given version or the engine's current one, unless it
     * is set.
     */
    public void setStorageVersionIfNotSet(String aProductVersion) throws PRException
    {
        // A null version falls back to the engine's default storage version, written as text.
        String version = aProductVersion != null ? aProductVersion
                : String.valueOf(StorageStreamCommonImpl.getDefaultStorageVersion());
        // The model leaves a non-empty setting as it is, creates the setting when there is none,
        // and commits on its own.
        mModel.setStorageVersionIfNotSet(version);
    }

    private boolean fillIn(ClipboardPage aPage, String aProperty, String aValue)
    {
        // A value already present is never overwritten.
        if (aPage.getString(aProperty).length() > 0)
        {
            return false;
        }
        // An empty operator ID or operator name falls back to the current thread's operator. The
        // date-time has no fallback, so with an empty pxUpdateDateTime it stays empty and fillIn
        // returns false.
        if (aValue.length() == 0 && aProperty.equals("pxCreateOperator"))
        {
            aValue = SystemManagementUtils.getOperatorID(ThreadContainer.get());
        }
        else if (aValue.length() == 0 && aProperty.equals("pxCreateOpName"))
        {
            aValue = SystemManagementUtils.getOperatorName(ThreadContainer.get());
        }
        if (aValue.length() == 0)
        {
            return false;
        }
        aPage.putString(aProperty, aValue);
        return true;
    }

    /**
     * Points every access group whose default application is a key of the map at the mapped
     * version; returns the number updated.
     */
    private int pointAccessGroupsAt(Map<String, String> aVersions, MgmtLog aLog) throws DatabaseException
    {
        // Every access group is considered, not just the product's. The mapped version is compared
        // as plain text, so "1.0" and "01.0" count as different and trigger a save.
        int count = 0;
        try
        {
            Iterator<ClipboardPage> accessGroups = mModel.getAllAccessGroups();
            while (accessGroups.hasNext())
            {
                ClipboardPage accessGroup = accessGroups.next();
                // A group with no default application looks up the empty string, which matches
                // only when a mapped application has an empty name.
                String version = aVersions.get(accessGroup.getString("pyDefaultAppName").toUpperCase());
                if (version != null && !version.equals(accessGroup.getString("pyDefaultAppVersion")))
                {
                    accessGroup.putString("pyDefaultAppVersion", version);
                    mModel.save(accessGroup);
                    count++;
                    // Messages are logged before the commit, so a later failure rolls back groups
                    // that were already logged.
                    if (aLog != null)
                    {
                        aLog.logMessage("Access group " + accessGroup.getString("pyAccessGroup") + " now uses "
                                + accessGroup.getString("pyDefaultAppName") + " " + version);
                    }
                }
            }
            // One commit covers every access group saved in the loop.
            mModel.commit();
        }
        catch (DatabaseException e)
        {
            mModel.rollback();
            throw e;
        }
        return count;
    }

    /**
     * This wraps a single save with its own commit, rolling back and rethrowing when either one
     * fails.
     */
    private void saveAndCommit(ClipboardPage aPage) throws DatabaseException
    {
        try
        {
            mModel.save(aPage);
            mModel.commit();
        }
        catch (DatabaseException e)
        {
            mModel.rollback();
            throw e;
        }
    }
}
