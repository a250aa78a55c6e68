/*
 * Unless the import options set the update-dependent-applications flag to NONE, walks each
 * archive, builds a list of application name and version pairs, and queues them with the operation
 * scheduler as one update-dependent-applications job per archive. With flag ALL the list holds
 * every Rule-Application instance in the combined inventory, so each archive queues the same list.
 * Otherwise it holds this archive's metadata entries that are flagged for update and whose
 * application is present in that archive's inventory. Archives with no metadata or no resulting
 * applications are logged and skipped, scheduling failures are logged rather than thrown, and the
 * overall log is saved at the end of execute.
 */
package com.lanritec.belvarex.deploy.internal.importable;

import com.lanritec.belvarex.deploy.internal.log.LogManager;
import com.lanritec.belvarex.deploy.internal.postimport.OperationScheduler;
import com.lanritec.belvarex.deploy.internal.postimport.PostImportPopulationFactory;
import com.lanritec.belvarex.deploy.internal.query.revalidate.ApplicationNameAndVersion;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.deploy.importable.ImportOptions;
import com.lanritec.belvarex.priv.deploy.importable.ImportUpdateDependentApplicationsFlag;
import com.lanritec.belvarex.priv.rulemgmt.ArchiveMetadata;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.priv.rulemgmt.PegaArchive;
import com.lanritec.belvarex.priv.rulemgmt.UpdateDependentAppsMetadata;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.EmptyUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Extension that iterates through all PegaArchives.
 * The UpdateDependentApplications flag selects 'All' applications of the archive or individual applications.
 * For the case of individual applications, each application's UpdateDependentApplications flag value should be true/false
 */
public class UpdateDependentApplicationsImportExtension implements ImportExtension
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final long serialVersionUID = -1087488108111039922L;

    private final ArchiveMetadata archiveMetadata;

    /**
     * Used only to obtain a scheduler from the post-import factory when the scheduler field is
     * null.
     */
    private String importSyncKey;

    /**
     * Transient, so it is not serialized; getScheduler rebuilds it after deserialization or when
     * null was passed in.
     */
    private transient OperationScheduler scheduler;

    private final LogManager agentLogManager;

    /**
     * Its flag is read in execute to skip all work on NONE and again in fetchApplicationList to
     * choose between ALL and per-application selection.
     */
    private final ImportOptions importOptions;

    public UpdateDependentApplicationsImportExtension(String importSyncKey, OperationScheduler scheduler, LogManager agentLogManager,
            ArchiveMetadata archiveMetadata, ImportOptions importOptions)
    {
        this.scheduler = scheduler;
        this.importSyncKey = importSyncKey;
        this.archiveMetadata = archiveMetadata;
        this.agentLogManager = agentLogManager;
        this.importOptions = importOptions;
    }

    @Override
    public void execute() throws PRException
    {

        // With NONE no archive is examined, but control still reaches the log save after this
        // if/else.
        if (ImportUpdateDependentApplicationsFlag.NONE.equals(importOptions.getImportUpdateDependentApplicationFlag()))
        {
            agentLogManager.getOverallLog().logMessage(
                    "Update Dependent Applications is not being run for selected applications as 'ImportUpdateDependentApplicationsFlag' is set as "
                            + ImportUpdateDependentApplicationsFlag.NONE);
        }
        else
        {

            Map<String, Set<UpdateDependentAppsMetadata>> updateDependentApplicationsMetadata = archiveMetadata
                    .getUpdateDependentApplicationsMetadata();

            for (String jarName : archiveMetadata.getPegaArchives().keySet())
            {

                // Each archive maps to a set of per-application entries, each carrying its own
                // update flag.
                Set<UpdateDependentAppsMetadata> udaMetadata = updateDependentApplicationsMetadata.get(jarName);

                if (udaMetadata == null)
                {
                    agentLogManager.getOverallLog().logError(getDatabase(), "", "",
                            "Unable to find Update Dependent Applications Metadata for archive # " + jarName);
                }
                else
                {
                    // A DatabaseException from building the list is not caught here and leaves
                    // execute before the log save.
                    List<ApplicationNameAndVersion> applications = fetchApplicationList(udaMetadata, jarName);
                    // An empty list skips only this archive; later archives are still processed
                    // and the log is saved.
                    if (applications.isEmpty())
                    {
                        agentLogManager.getOverallLog().logMessage(
                                "List of applications on which Update Dependent Applications should be run is empty");
                        continue;
                    }

                    // All selected applications of one archive are queued together in a single
                    // scheduling call.
                    queueUpdateDependentApplicationItems(agentLogManager.getOverallLog().getLogPage(), applications);
                }
            }
        }
        agentLogManager.getOverallLog().save(getDatabase());
    }

    /**
     * The inventory collection is handled untyped in this method, so each item is cast to an
     * inventory instance and the collected list is cast back.
     */
    @SuppressWarnings("unchecked")
    private List<ApplicationNameAndVersion> fetchApplicationList(Set<UpdateDependentAppsMetadata> udaMetadata, String jarName)
            throws DatabaseException
    {
        List<ApplicationNameAndVersion> applications;
        // In the ALL branch the archive's metadata set is ignored and jarName only appears in the
        // log message.
        if (ImportUpdateDependentApplicationsFlag.ALL.equals(importOptions.getImportUpdateDependentApplicationFlag()))
        {
            applications = (List<ApplicationNameAndVersion>) archiveMetadata.getInventory()
                    .getCollectionForClass("Rule-Application").stream().map(item ->
            {
                // rule name holds "<application name> <version>"
                String[] appNameVersionSplit = ((Inventory.InventoryInstance) item).getRuleName().split(" ");
                // Only the first two space-separated parts are used, so rule name "Sales 01.01.01"
                // becomes name Sales and version 01.01.01.
                return new ApplicationNameAndVersion(appNameVersionSplit[0], appNameVersionSplit[1]);
            }).collect(Collectors.toList());
            agentLogManager.getOverallLog().logMessage("Update Dependent Applications is being run for all Rule-Application instances in the archive # "
                    + jarName + " as 'ImportUpdateDependentApplicationsFlag' is set as "
                    + ImportUpdateDependentApplicationsFlag.ALL);
        }
        else
        {
            // The update flag is tested first, so validateApplication and its log lines run only
            // for entries flagged true; list order follows the set's iteration order.
            applications = udaMetadata.stream()
                    .filter(app -> app.isUpdateDependentApps()
                            && validateApplication(jarName, app.getApplicationName(), app.getApplicationVersion()))
                    .map(item -> new ApplicationNameAndVersion(item.getApplicationName(), item.getApplicationVersion()))
                    .collect(Collectors.toList());
        }
        return applications;
    }

    /**
     * Protected so a subclass can supply another database; it is used both for error logging and
     * for saving the overall log.
     */
    protected Database getDatabase()
    {
        return ThreadContainer.get().getDatabase();
    }

    /**
     * The success message is logged only after scheduling returns, and a PRException is logged
     * instead of propagated so the remaining archives still run.
     */
    protected void queueUpdateDependentApplicationItems(ClipboardPage logPage, List<ApplicationNameAndVersion> applications)
    {
        try
        {
            getScheduler().scheduleUpdateDependentApplications(logPage, applications);
            agentLogManager.getOverallLog().logMessage("Update Dependent Applications job is queued for applications : " + applications);
        }
        catch (PRException ex)
        {
            agentLogManager.getOverallLog().logError(getDatabase(), "", "",
                    "Failed to queue post-import UpdateDependentApplications for {applications:" + applications, ex);
        }
    }

    private boolean validateApplication(String jarName, String applicationName, String applicationVersion)
    {

        // An empty or null collection of Rule-Application instances in the combined inventory
        // rejects every application before its name and version are checked.
        TreeSet applications = archiveMetadata.getInventory()
                .getCollectionForClass("Rule-Application");

        if (EmptyUtils.isNullOrEmpty(applications))
        {
            agentLogManager.getOverallLog().logMessage("Applications are not present in the archive.Skipping 'Update Dependent Application' ");
            return false;
        }
        else if (EmptyUtils.isNullOrEmpty(applicationName))
        {
            agentLogManager.getOverallLog().logMessage("Application name is empty.Skipping 'Update Dependent Application'");
            return false;
        }
        else if (EmptyUtils.isNullOrEmpty(applicationVersion))
        {
            agentLogManager.getOverallLog().logMessage("Application version is empty.Skipping 'Update Dependent Application'");
            return false;
        }

        // Only the application name is upper-cased, so name Sales with version 01.01.01 gives
        // "RULE-APPLICATION SALES 01.01.01".
        String key = "RULE-APPLICATION " + applicationName.toUpperCase() + " "
                + applicationVersion;

        // The lookup uses this archive's own inventory; jarName comes from the archive map's key
        // set in execute, so the archive entry exists.
        Inventory.InventoryInstance ii = archiveMetadata.getPegaArchives().get(jarName).getInventory().get(key);

        if (ii == null)
        {
            agentLogManager.getOverallLog()
                    .logMessage("Given application # " + applicationName + ":" + applicationVersion
                            + " is not present in the archive.Skipping 'Update Dependent Application' ");
            return false;
        }
        else
        {
            agentLogManager.getOverallLog()
                    .logMessage("Given application # " + applicationName + ":" + applicationVersion
                            + " is valid for 'Update Dependent Applications' operation");
            return true;
        }

    }

    /**
     * Creates the scheduler on first use from the import sync key and caches it for later calls.
     */
    private OperationScheduler getScheduler()
    {
        if (scheduler == null)
        {
            scheduler = PostImportPopulationFactory.getOperationScheduler(importSyncKey);
        }
        return scheduler;
    }

}
