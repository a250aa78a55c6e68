package com.lanritec.belvarex.updatemanager.install;

import com.google.common.collect.ImmutableMap;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.deploy.internal.archive.ISchemaArchive;
import com.lanritec.belvarex.deploy.internal.archive.SchemaArchiveImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.schema.SchemaArchive;
import com.lanritec.belvarex.priv.rulemgmt.schema.SchemaInventory;
import com.lanritec.belvarex.priv.rulemgmt.schema.SchemaInventoryInstance;
import com.lanritec.belvarex.priv.updatemanager.InstallException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.PegaArchiveException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.updatemanager.schema.HotfixSchemaImporterTool;
import com.lanritec.belvarex.updatemanager.util.MiscUtils;
import com.lanritec.belvarex.util.PRFileInternal;
import com.lanritec.platform.schemageneration.ddl.IDDLExecutionWrapper;
import com.lanritec.platform.schemageneration.table.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Contains the logic for collecting all schema changes for a hotfix or staged hotfix.
 *
 */
public class HotfixSchemaCollector {

    private static final String VERSION = ModuleVersion.register("$Id: HotfixSchemaCollector.java 178003 2016-02-24 12:14:18Z builduser $");

    private static final LogHelper oLog = new LogHelper(HotfixSchemaCollector.class);

    /*
     * Maps each schema key to the hotfix that supplied it and its table definition. A schema added later
     * for the same key replaces the earlier one.
     */
    private Map<String, CollectorObject> hotfixSchemasChanges = new HashMap<>();

    /**
     * Adds schemas found in the provided SchemaArchive to the collector.
     *
     * @param aSchemaArchive the archive to read schemas from
     * @param aHotfixID the hotfix ID to be associated to the schemas being added to the collector
     */
    public void addArchive(SchemaArchive aSchemaArchive, String aHotfixID) throws PegaArchiveException {
        // Map the hotfixes and their corresponding schema changes to each other while we have the archive
        // open for reading
        SchemaInventory inventory = aSchemaArchive.getImportableInventory();
        // Nothing is copied out of the archive beyond the inventory entry and table object, so
        // this must run while the archive is still open for reading.
        Iterator<SchemaInventoryInstance> iter = inventory.iterator();
        while(iter.hasNext()) {
            SchemaInventoryInstance schemaInventoryInstance = iter.next();
            String newDDLKey = schemaInventoryInstance.getKey();

            oLog.debug("Schema Instance Key: " + newDDLKey);

            // Keys are matched exactly, so the last archive added wins for a shared key. For
            // example, adding hotfix A then hotfix B that both define one key keeps only B's table
            // and logs the replacement.
            if (hotfixSchemasChanges.containsKey(newDDLKey)) {
                oLog.info("Replacing Schema from " + hotfixSchemasChanges.get(newDDLKey).getHotfixID() + " with schema from " + aHotfixID + " for " + newDDLKey);
            }

            // The table definition is read from the same archive as the inventory entry, so a key
            // listed in the inventory with no table definition aborts the whole add with
            // IllegalStateException; entries added before it for this archive stay in the
            // collector.
            hotfixSchemasChanges.put(newDDLKey, new CollectorObject(aHotfixID, schemaInventoryInstance, ((ISchemaArchive) aSchemaArchive).getTableDefForKey(newDDLKey).orElseThrow(() -> new IllegalStateException("Could not find schema for " + schemaInventoryInstance.getKey()))));

            oLog.debug("Adding Schema Instance Key: " + newDDLKey + " to collector");
        }
    }

    /**
     * @return an immutable copy of the collected schema changes
     */
    Map<String,CollectorObject> getSchemaChanges() {
        // The copy is taken at call time, so archives added afterwards do not show up in a map
        // already returned.
        return ImmutableMap.copyOf(this.hotfixSchemasChanges);
    }

    /**
     * Create a temp SchemaArchive with only the Direct Hotfix Schema changes
     * then call the getHotfixDDL method of the HotfixSchemaImporterTool to get the
     * IDDLExecutionWrappers of the schema changes the import is going to make.
     *
     * @param aDB a reference to the database to generate DDL against
     * @return a list of wrappers that encompass all the DDL statements that are created from changes caused by hotfixes
     */
    public List<IDDLExecutionWrapper> collect(Database aDB) throws InstallException {
        // One page is reused for every schema and cleared each time, so no property from the
        // previous schema leaks into the next addSchema call.
        ClipboardPage cbPage = ClipboardPageFactory.acquire();
        // Create a Tempfile for the TempSchemaArchive
        // Use try with resources to create the temp schema archive
        // guaranteeing that it will be closed
        // and surround so that we can catch any exceptions from the close method
        PRFile tempCollectorDir;
        try {
            tempCollectorDir = PRFileInternal.createTempDir("tempSchemaArchive", null);
        } catch (IOException e) {
            throw new InstallException("Failed to create temporary schema collection directory", e);
        }

        final PRFile tempSchemaArchiveFile = new PRFileInternal(tempCollectorDir, "TempCollectorArchive_schema.jar");
        // The archive is closed explicitly below before it is read, and again by
        // try-with-resources on exit. The second close must tolerate an already-closed archive.
        try (SchemaArchiveImpl tempSchemaArchive = new SchemaArchiveImpl(tempSchemaArchiveFile)) {
            // Iterate through the Schema Changes map collecting all schemas
            // so that we can add them to the temp schema archive file
            Collection<CollectorObject> collectorSet = this.hotfixSchemasChanges.values();
            for (CollectorObject collectorObj : collectorSet) {
                // Clear the Clipboard Page
                cbPage.clear();
                // Put the values onto the Clipboard page for the addSchema call
                cbPage.putString("pyClassName", collectorObj.getSchemaInventoryInstance().getClassName());
                cbPage.putString("pyTableName", collectorObj.getSchemaInventoryInstance().getDBObjectName());
                cbPage.putString("pyCatalogName", collectorObj.getSchemaInventoryInstance().getCatalogName());
                cbPage.putString("pySchemaName", collectorObj.getSchemaInventoryInstance().getSchemaName());
                cbPage.putString("pyDatabaseName", collectorObj.getSchemaInventoryInstance().getDatabaseName());
                tempSchemaArchive.addSchema(cbPage, collectorObj.getTableDef());
            }

            // Closing finishes writing the jar; the importer tool must only see the archive after
            // this point or it reads an incomplete file.
            try {
                // close the temp schema archive
                tempSchemaArchive.close();
            } catch (Exception e) {
                throw new InstallException("An error occurred while trying to finish the internal SchemaArchive", e);
            }

            // Use the temp schema archive to get the HotfixSchemaImporter and create DDL
            HotfixSchemaImporterTool hfSchemaImporterTool = getHotfixSchemaImporterTool(tempSchemaArchive);
            // Any database name the target system lacks stops the whole collection before any DDL
            // is produced, so one bad hotfix blocks every other collected schema too.
            Collection<String> dbNames = null;
            dbNames = hfSchemaImporterTool.getUndefinedDatabaseNames();
            if (!dbNames.isEmpty()) // If there are any database names which are not defined in the target system
            {
                StringBuilder strb = new StringBuilder();
                // Each name gets a leading space, so two names "A" and "B" render as " A B".
                for (Iterator itr = dbNames.iterator(); itr.hasNext();) {
                    strb.append(" " + itr.next());
                }

                oLog.error("The following database names are present in the package to import but they are not defined in the target system.");
                oLog.error("Please make sure that the respective Data-Admin-DB-Name instances exists in the target system and then import again.");
                oLog.error("DB name(s) : " + strb);
                // Abort the collection with an InstallException
                throw new InstallException("Import failed due to unavailable database(s): " + strb);
            }

            List<IDDLExecutionWrapper> lHotfixSchemaWrapperList = new ArrayList<>();
            List<IDDLExecutionWrapper> hotfixDDLExecutionWrapperList = null;
            // The same values view is walked again, so wrappers come out in the map's iteration
            // order, which is not the order archives were added.
            for (CollectorObject collectorObj : collectorSet) {
                hotfixDDLExecutionWrapperList = hfSchemaImporterTool.getHotfixDDL(aDB, collectorObj.getSchemaInventoryInstance(), collectorObj.getHotfixID());
                lHotfixSchemaWrapperList.addAll(hotfixDDLExecutionWrapperList);
            }

            return lHotfixSchemaWrapperList;

        } catch (IOException e) {
            // The finally block deletes the temp directory on success and on every failure,
            // including the undefined database case.
            throw new InstallException("An error occurred while trying to close the internal SchemaArchive", e);
        } finally {
            // Remove the temporary collector directory
            MiscUtils.delete(tempCollectorDir);
        }
    }

    /**
     * Creates the hotfix schema importer tool
     *
     * @param archive
     * @return hotfix schema importer tool
     */
    @SuppressWarnings("unchecked")
    HotfixSchemaImporterTool getHotfixSchemaImporterTool(SchemaArchive archive) {
        // Kept package-visible and separate so a subclass can supply a different tool for the
        // temporary archive.
        return new HotfixSchemaImporterTool(archive, null);
    }

}
