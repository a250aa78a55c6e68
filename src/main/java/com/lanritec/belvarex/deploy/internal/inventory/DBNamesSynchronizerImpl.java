/*
 * Builds one table of names from the schema archive's list and the configuration archive's
 * Data-Admin-DB-Name pages, keyed by upper-case name. For each name it opens the stored definition
 * and checks connections through DBNameValidator to pick a bucket. setForceOverride must be called
 * before synchronize() to take effect. Each run builds a new result and replaces the last one.
 */
package com.lanritec.belvarex.deploy.internal.inventory;

import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.deploy.internal.archive.validation.DBNameValidator;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.DBNamesSynchronizationResult;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.priv.rulemgmt.PegaArchive;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.Database;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Sorts the database names that an application bundle needs (those its schema archive names and
 * those its database configuration archive defines, as Data-Admin-DB-Name instances) by what the
 * import has to do with them:
 * <ul>
 * <li>defined by the archive, not in the database: to insert, when the archive's connection works;</li>
 * <li>defined by the archive and in the database: valid, or to update when the archive's
 * definition is to override the stored one and its connection works;</li>
 * <li>only in the database: valid when its connection works;</li>
 * <li>a definition whose connection fails is invalid; a name defined nowhere is missing.</li>
 * </ul>
 * Nothing is written: the import brings the definitions in.
 */
public class DBNamesSynchronizerImpl
{
    private static final String VERSION = ModuleVersion.register("$Id: DBNamesSynchronizerImpl.java $");
    private static final LogHelper oLog = new LogHelper(DBNamesSynchronizerImpl.class);

    static final String DB_NAME_CLASS = "Data-Admin-DB-Name";

    private final Database mDatabase;
    private final PegaArchive mConfigArchive;
    private final Set<String> mSchemaDBNames;
    private final DBNameValidator mValidator;
    /**
     * False unless set; while false, a name that is already stored keeps its stored definition and
     * the archive's definition is ignored.
     */
    private boolean mForceOverride;
    private DBNamesSynchronizationResult mResult;

    public DBNamesSynchronizerImpl(PRThread aThread, Database aDatabase, ConnectionManager aConnectionManager,
            PegaArchive aConfigArchive, Set<String> aSchemaDBNames)
    {
        mDatabase = aDatabase;
        mConfigArchive = aConfigArchive;
        mSchemaDBNames = aSchemaDBNames;
        mValidator = new DBNameValidator(aThread, aConnectionManager);
    }

    /** Whether the archive's definitions replace the stored ones of the same names. */
    public void setForceOverride(boolean aForceOverride)
    {
        mForceOverride = aForceOverride;
    }

    public void synchronize() throws PRException
    {
        // Keyed by upper-case name, so "pegadata" and "PegaData" are one entry; the value is the
        // spelling reported in the result.
        Map<String, String> names = new TreeMap<String, String>();
        for (String name : mSchemaDBNames)
        {
            names.put(name.toUpperCase(), name);
        }
        Map<String, ClipboardPage> archived = getArchivedDefinitions();
        for (Map.Entry<String, ClipboardPage> definition : archived.entrySet())
        {
            // Put after the schema names, so a name the archive defines is reported with its
            // pxInsName spelling: schema "extdb" and archive "ExtDB" give one entry, reported as
            // "ExtDB".
            names.put(definition.getKey(), definition.getValue().getString("pxInsName"));
        }

        Set<String> missing = new TreeSet<String>();
        Set<String> invalid = new TreeSet<String>();
        Set<String> toInsert = new TreeSet<String>();
        Set<String> toUpdate = new TreeSet<String>();
        Set<String> valid = new TreeSet<String>();
        for (Map.Entry<String, String> name : names.entrySet())
        {
            // Looks up the stored instance by class and upper-case name; null means the database
            // holds no definition of that name.
            ClipboardPage stored = mDatabase.open(DB_NAME_CLASS.toUpperCase() + " " + name.getKey(), false);
            ClipboardPage fromArchive = archived.get(name.getKey());
            // The archive's page is checked only when it will be imported: always for a new name,
            // and for a stored one only with force override. With override off, a name that is
            // both archived and stored falls to the next branch, where its stored definition is
            // validated.
            if (fromArchive != null && (stored == null || mForceOverride))
            {
                boolean works = mValidator.isValid(fromArchive, stored == null);
                (works ? (stored == null ? toInsert : toUpdate) : invalid).add(name.getValue());
            }
            else if (stored != null)
            {
                (mValidator.isValid(stored, false) ? valid : invalid).add(name.getValue());
            }
            else
            {
                // Named by the schema archive but defined neither in the configuration archive nor
                // in the database.
                missing.add(name.getValue());
            }
        }
        mResult = new DBNamesSynchronizationResult(missing, invalid, toInsert, toUpdate, valid);
    }

    /**
     * @return the result of the last {@link #synchronize()}, or null before it
     */
    public DBNamesSynchronizationResult getSynchronizationResult()
    {
        return mResult;
    }

    /** The database name definitions of the configuration archive, by upper-case name. */
    private Map<String, ClipboardPage> getArchivedDefinitions() throws PRException
    {
        Map<String, ClipboardPage> definitions = new TreeMap<String, ClipboardPage>();
        // Without a configuration archive every name is judged by the database alone.
        if (mConfigArchive == null)
        {
            return definitions;
        }
        for (Object instance : mConfigArchive.getInventory().getCollectionForClass(DB_NAME_CLASS))
        {
            ClipboardPage page = mConfigArchive.getPage((Inventory.InventoryInstance) instance);
            // A listed instance without a page is skipped, so its name is treated as not archived.
            if (page == null)
            {
                oLog.warn("No page for " + ((Inventory.InventoryInstance) instance).getKey() + " in the configuration archive");
                continue;
            }
            // Keyed the same way synchronize() keys names; of two pages whose names differ only in
            // case, the later one is kept.
            definitions.put(page.getString("pxInsName").toUpperCase(), page);
        }
        return definitions;
    }
}
