package com.lanritec.belvarex.deploy.internal.util;

import com.lanritec.belvarex.deploy.external.util.ApplicationInfo;
import com.lanritec.belvarex.deploy.internal.util.upgrade.ApplicationDefinition;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.Iterator;
import java.util.List;

/**
 * Passive datamodel for the Pega DeployEngine.  Nothing in here should have any sort of business logic.
 */
public interface DeployDataModel {
    /**
     * Database access for the deploy engine. It holds data retrieval and persistence only, with no
     * business logic.
     */
    public static final String VERSION = ModuleVersion.register("$Id: DeployDataModel.java 188890 2016-04-22 12:09:46Z SamBrooks $");
    public Iterator<ClipboardPage> getPegaAccessGroups() throws DatabaseException;

    public Iterator<ClipboardPage> getAllAccessGroups() throws DatabaseException;

    /**
     * Returns the applications that the named application depends on.
     */
    public List<ApplicationDefinition> getApplicationDependencies(String appName) throws DatabaseException;

    /**
     * Returns the MBO dependencies of the named application, as a separate query from
     * getApplicationDependencies.
     */
    public List<ApplicationDefinition> getMBOApplicationDependencies(String appName) throws DatabaseException;

    /**
     * Returns the highest stored version of the application described by info.
     */
    public String getHighestAppVersion(ApplicationInfo info) throws DatabaseException;

    public ClipboardPage getAdminOperator() throws DatabaseException;

    /**
     * Saves the page, using instance as the previous stored instance.
     */
    public void save(ClipboardPage dataTransform, ClipboardPage instance) throws DatabaseException;

    public void save(ClipboardPage dataTransform) throws DatabaseException;

    /**
     * Queues the save to run when the transaction is committed, instead of writing it right away.
     */
    public void saveDeferred(ClipboardPage dataTransform) throws DatabaseException;

    /** Calls the property exposer **/
    public void callPropertyExposer() throws DatabaseException;


    /**
     * Updates the auto populate property
     *
     * @param aClp - the clipboard page associated with the property
     * @throws DatabaseException
     *             if cannot save the property
     */
    public void updateAutoPopulateProperty(ClipboardPage aClp) throws DatabaseException;


    /**
     * Get the properties active in the system
     * @return the customer auto populate properties
     * @throws DatabaseException
     */
    public Iterator<ClipboardPage> getCustomerAutoPopulateProperties() throws DatabaseException;


    /**
     * Get the customer loaded applications
     *
     * @return the customer applications
     *
     * @throws DatabaseException
     */
    public Iterator<ClipboardPage> getCustomerApplications() throws DatabaseException;

    /** Commits the current transaction **/
    public void commit() throws DatabaseException;

    /** Rolls back the current transaction **/
    public void rollback() throws DatabaseException;

    /** Invokes the specified activity. **/
    public void invokeActivity(String activityName, String addOnName) throws PRException;

    /** Sets the storage version if it is not already set **/
    public void setStorageVersionIfNotSet(String newStorageVersion) throws PRException;

    /** Consults the system settings table to determine if a system setting is already present **/
    public ClipboardPage getSystemSettingPage(
            String importApplicationVersion, String pxAddOnName, String ruleType, String moduleVersion) throws DatabaseException;

    /** Gets the requested system setting page using the properties and values provided. **/
    public ClipboardPage getSystemSettingPageFromDB(String ownerName, String settingName) throws DatabaseException;
}
