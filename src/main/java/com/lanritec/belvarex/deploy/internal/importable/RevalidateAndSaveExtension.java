/*
 * For each archive in the import's metadata, looks up its revalidate-and-save entry and checks
 * that the named application is present in that archive's inventory. It then narrows the listed
 * classes to those that have a class definition in the database and are not newly inserted by the
 * archive, and queues the result with the operation scheduler as a post-import revalidate-and-save
 * job. Every skip, acceptance and failure goes to the overall log from the log manager, which is
 * saved to the thread's database once all archives are done. The scheduler is transient, so it is
 * rebuilt lazily from the import sync key when the field is null.
 */
package com.lanritec.belvarex.deploy.internal.importable;

import com.lanritec.belvarex.deploy.internal.log.LogManager;
import com.lanritec.belvarex.deploy.internal.postimport.OperationScheduler;
import com.lanritec.belvarex.deploy.internal.postimport.PostImportPopulationFactory;
import com.lanritec.belvarex.deploy.internal.query.revalidate.DependentAppFinder;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.ArchiveMetadata;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.priv.rulemgmt.PegaArchive;
import com.lanritec.belvarex.priv.rulemgmt.RevalidateAndSaveMetadata;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.util.EmptyUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class RevalidateAndSaveExtension implements ImportExtension
{
    /** The Constant VERSION. */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final long serialVersionUID = -2974101445469690796L;

    private final LogManager agentLogManager;

    private final ArchiveMetadata archiveMetadata;

    /**
     * Used only to obtain a scheduler from the post-import factory when the scheduler field is
     * null.
     */
    private String importSyncKey;

    /**
     * Transient, so it is not serialized with the extension; getScheduler rebuilds it after
     * deserialization or when null was passed in.
     */
    private transient OperationScheduler scheduler;

    private transient DependentAppFinder finder;

    public RevalidateAndSaveExtension(String importSyncKey, OperationScheduler scheduler, LogManager agentLogManager,
            ArchiveMetadata archiveMetadata, DependentAppFinder finder)
    {
        this.scheduler = scheduler;
        this.importSyncKey = importSyncKey;
        this.archiveMetadata = archiveMetadata;
        this.agentLogManager = agentLogManager;
        this.finder = finder;
    }

    @Override
    public void execute() throws PRException
    {

        // Archives are visited in the key order of the archive map, and each is matched to its
        // metadata by the same jar name.
        Map<String, RevalidateAndSaveMetadata> revalidateAndSaveMetadata = archiveMetadata.getRevalidateAndSaveMetadata();

        for (String jarName : archiveMetadata.getPegaArchives().keySet())
        {
            // A missing entry is logged as an error and the loop moves on, so one archive without
            // metadata does not stop the others.
            RevalidateAndSaveMetadata rsMetadata = revalidateAndSaveMetadata.get(jarName);
            if (rsMetadata == null)
            {
                agentLogManager.getOverallLog().logError(ThreadContainer.get().getDatabase(), "", "",
                        "Unable to find Revalidate and Save Metadata for archive # " + jarName);
            }
            else
            {
                // validateApplication writes its own log line for each rejection, so a false
                // result needs no further message here.
                if (validateApplication(jarName, rsMetadata.getApplicationName(), rsMetadata.getApplicationVersion()))
                {
                    // The returned list keeps the metadata's order and may be empty, in which case
                    // nothing is scheduled for this archive.
                    List<String> inputClasses = validateClasses(jarName, rsMetadata.getClasses());

                    // An empty class list skips only this archive; later archives are still
                    // processed and the overall log is still saved.
                    if (inputClasses.isEmpty())
                    {
                        agentLogManager.getOverallLog().logMessage("List of classes to revalidate and save are empty");
                        continue;
                    }
                    // The overall log's page goes to the scheduler along with the application
                    // name, version and filtered classes.
                    queueRevalidateAndSaveItems(agentLogManager.getOverallLog().getLogPage(), rsMetadata.getApplicationName(),
                            rsMetadata.getApplicationVersion(), inputClasses);
                }
            }
        }
        // Reached once every archive has been processed.
        agentLogManager.getOverallLog().save(ThreadContainer.get().getDatabase());
    }

    private void queueRevalidateAndSaveItems(ClipboardPage logPage, String applicationName, String applicationVersion,
            List<String> inputClasses) throws PRException
    {
        queueToScheduler(logPage, applicationName, applicationVersion, inputClasses);
    }

    /**
     * The PRException is caught and logged here, so a failure to schedule one archive's job does
     * not abort execute or skip the final log save.
     */
    private void queueToScheduler(ClipboardPage logPage, String applicationName, String applicationVersion, List<String> inputClasses)
    {
        try
        {
            getScheduler().scheduleRevalidateAndSave(logPage, applicationName, applicationVersion, inputClasses);
        }
        catch (PRException ex)
        {
            agentLogManager.getOverallLog().logError(ThreadContainer.get().getDatabase(), "", "",
                    "Failed to queue post-import Rule- RevalidateAndSave for {ApplicationName:" + applicationName
                            + " ApplicationVersion:" + applicationVersion + "InputClasses:" + inputClasses, ex);
        }
    }

    /**
     *
     * Validate Classes.
     * 
     * @param jarName The archive file name
     * 
     * @param classes : the list of input classes.
     *
     */
    private List<String> validateClasses(String jarName, List<String> classes)
    {
        // A null or empty class list produces an empty result plus a log message, which makes
        // execute skip the archive; duplicate input names are not removed.
        List<String> finalClasses = new LinkedList<>();

        if (classes != null && !classes.isEmpty())
        {
            for (String inputClass : classes)
            {
                validateEachClass(jarName, finalClasses, inputClass);
            }
        }
        else
        {
            agentLogManager.getOverallLog().logMessage("List of input classes in revalidate and save metadata are empty");
        }

        return finalClasses;
    }

    private void validateEachClass(String jarName, List<String> finalClasses, String inputClass)
    {
        // The class is looked up in the thread's database by the name given in the metadata; an
        // unknown class is logged and dropped.
        ClassDefinition classDef = ThreadContainer.get().getDatabase().getClassDef(inputClass);

        if (classDef != null)
        {
            // The name taken from the class definition, not the raw input string, is used for the
            // inventory key and for the queued list.
            addClassIfExistsInDB(jarName, finalClasses, classDef.getName());
        }
        else
        {
            agentLogManager.getOverallLog().logMessage("Skipped the class '" + inputClass + "' as its class defintion does not exists.");

        }
    }

    private void addClassIfExistsInDB(String jarName, List<String> finalClasses, String inputClass)
    {
        // jarName always comes from this same map's key set in execute, so the archive lookup
        // finds an entry.
        Inventory inventory = archiveMetadata.getPegaArchives().get(jarName).getInventory();
        // Inventory keys are the upper-cased rule class and class name, for example class
        // MyOrg-Work gives "RULE-OBJ-CLASS MYORG-WORK".
        Inventory.InventoryInstance ii = inventory.get("RULE-OBJ-CLASS " + inputClass.toUpperCase());

        if (ii != null)
        {
            // isInsert marks a class the archive creates rather than updates; only existing
            // classes are kept for revalidation.
            if (!ii.isInsert())
            {
                finalClasses.add(inputClass);
                agentLogManager.getOverallLog().logMessage(inputClass + " is added to list of classes to be revalidate and save");
            }
            else
            {
                agentLogManager.getOverallLog().logMessage("Skipped the class '" + inputClass + "' as this is a new class definition");
            }

        }
        else
        {
            // A class that the archive does not carry at all is still kept, since it already
            // exists in the database.
            finalClasses.add(inputClass);
            agentLogManager.getOverallLog().logMessage(inputClass
                    + " is added to list of classes to be revalidate and save as class is not present in the inventory");

        }
    }

    private boolean validateApplication(String jarName, String applicationName, String applicationVersion)
    {
        // This check uses the combined inventory of all archives, while the key lookup below uses
        // only this archive's inventory.
        TreeSet<Inventory.InventoryInstance> applications = archiveMetadata.getInventory()
                .getCollectionForClass("Rule-Application");

        if (EmptyUtils.isNullOrEmpty(applications))
        {
            agentLogManager.getOverallLog().logMessage("Applications are not present in the archive.Skipping revalidate and save");
            return false;
        }
        else if (EmptyUtils.isNullOrEmpty(applicationName))
        {
            agentLogManager.getOverallLog().logMessage("Application name is empty.Skipping revalidate and save");
            return false;
        }
        else if (EmptyUtils.isNullOrEmpty(applicationVersion))
        {
            agentLogManager.getOverallLog().logMessage("Application version is empty.Skipping revalidate and save");
            return false;
        }
        else
        {
            // Only the name is upper-cased and the version is kept as given, so name Sales with
            // version 01.01.01 gives "RULE-APPLICATION SALES 01.01.01".
            String key = "RULE-APPLICATION " + applicationName.toUpperCase() + " "
                    + applicationVersion;

            Inventory.InventoryInstance ii = archiveMetadata.getPegaArchives().get(jarName).getInventory().get(key);

            if (ii == null)
            {
                agentLogManager.getOverallLog().logMessage("Given application # " + applicationName + ":" + applicationVersion
                        + " is not present in the archive.Skipping revalidate and save");
                return false;
            }
            else
            {
                agentLogManager.getOverallLog().logMessage("Given application # " + applicationName + ":" + applicationVersion
                        + " is valid for revalidate and save operation");
            }
        }
        return true;

    }

    /**
     * Creates the scheduler on first use from the import sync key and caches it in the field for
     * later calls.
     */
    private OperationScheduler getScheduler()
    {
        if (scheduler == null)
        {
            scheduler = PostImportPopulationFactory.getOperationScheduler(importSyncKey);
        }
        return scheduler;
    }

    private DependentAppFinder getDependentAppFinder()
    {
        if (finder == null)
        {
            finder = new DependentAppFinder();
        }
        return finder;
    }

}
