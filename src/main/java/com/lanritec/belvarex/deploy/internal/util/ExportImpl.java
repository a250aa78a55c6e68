package com.lanritec.belvarex.deploy.internal.util;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.deploy.external.util.IExport;
import com.lanritec.belvarex.deploy.internal.archive.PegaArchiveImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.priv.rulemgmt.PegaArchive;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.PegaArchiveException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.NotSupportedException;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Exports database instances into a rule archive: by inventory, by keys, by handles, a page or a
 * product's contents (collected by {@link CollectorImpl}). Locks held in exported instances are
 * cleared or kept as asked; instances of excluded classes are left out. Every exported page is
 * counted in the move log, which is saved every 100 instances.
 */
public class ExportImpl implements IExport
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(ExportImpl.class);

    private static final String PRODUCT_CLASS = "DATA-ADMIN-PRODUCT";

    private final PegaArchiveImpl mArchive;
    private final IMgmtLog mMoveLog;
    private final Set<String> mExcludeClasses;
    private boolean mClearLocks = false;

    public ExportImpl(PegaArchiveImpl aArchive, IMgmtLog aLog, Collection<String> aExcludeClasses)
    {
        mArchive = aArchive;
        mMoveLog = aLog != null ? aLog : new MoveLog(null);
        mExcludeClasses = new HashSet<String>();
        if (aExcludeClasses != null)
            for (String className : aExcludeClasses)
                mExcludeClasses.add(className.toUpperCase());
    }

    private Database getDatabase()
    {
        return ThreadContainer.get().getDatabase();
    }

    @Override
    public PegaArchive getArchive()
    {
        return mArchive;
    }

    @Override
    public void setClearLocks(boolean bClearLocks)
    {
        mClearLocks = bClearLocks;
    }

    /** Opens each instance of the inventory (with a lock when asked) and exports it. */
    @Override
    public boolean exportInventory(Inventory invExport, boolean bApplyLock)
    {
        Database db = getDatabase();
        boolean hasErrors = false;
        mMoveLog.setOperationalStatus("Exporting inventory");
        if (invExport == null)
        {
            mMoveLog.logError(db, "Export Inventory", "", "No instances exported: no inventory");
            return false;
        }
        Iterator iter = invExport.iterator();
        while (iter.hasNext())
        {
            String key = ((Inventory.InventoryInstance) iter.next()).getKey();
            if (!exportKey(db, key, bApplyLock))
                hasErrors = true;
        }
        finishStep(db, "instances of the inventory");
        return !hasErrors;
    }

    @Override
    public boolean exportKeys(TreeSet headers)
    {
        Database db = getDatabase();
        mMoveLog.setOperationalStatus("Exporting key collection");
        if (headers == null)
        {
            mMoveLog.logError(db, "Export Keys", "", "No keys exported: Invalid key collection");
            return false;
        }
        boolean hasErrors = false;
        for (Object key : headers)
            if (!exportKey(db, (String) key, false))
                hasErrors = true;
        finishStep(db, "keys");
        return !hasErrors;
    }

    /** A key that finds no page is logged and not counted as an error; a failed write is. */
    private boolean exportKey(Database db, String aKey, boolean aLock)
    {
        try
        {
            ClipboardPage page = db.open(aKey, aLock);
            if (page == null)
            {
                mMoveLog.logError(db, "Export Keys", aKey, "Page not found");
                return true;
            }
            return exportPage(page);
        }
        catch (DatabaseException e)
        {
            mMoveLog.logError(db, "Export Keys", aKey, e.getMessage());
            return true;
        }
    }

    private void finishStep(Database db, String aWhat)
    {
        mMoveLog.setOperationalStatus("Export Complete");
        mMoveLog.logMessage("Exported " + mMoveLog.getRecordsMovedCount() + " " + aWhat);
        mMoveLog.save(db);
    }

    @Override
    public boolean exportProduct(String strProduct)
    {
        try
        {
            return exportProduct(strProduct, false, false, false);
        }
        catch (Exception e)
        {
            mMoveLog.logError(getDatabase(), "Export Product", strProduct, e.getMessage());
            return false;
        }
    }

    /**
     * Exports what the product instance names (its applications, rulesets, classes, instances and
     * code). bExportAllInstances takes the ruleset versions outside the product's ranges as well,
     * bExportDeclarativeIndices the data associated with the rules (their index instances), and
     * bExportClasses the work-related classes of its applications.
     */
    @Override
    public boolean exportProduct(String strProduct, boolean bExportAllInstances, boolean bExportDeclarativeIndices,
            boolean bExportClasses) throws Exception
    {
        EngineDatabase db = (EngineDatabase) getDatabase();
        String key = strProduct.toUpperCase().startsWith(PRODUCT_CLASS + " ") ? strProduct : PRODUCT_CLASS + " " + strProduct;
        ClipboardPage product = db.open(key, false);
        if (product == null)
        {
            mMoveLog.logError(db, "Export Product", strProduct, "Product not found");
            return false;
        }
        CollectorImpl collector = new CollectorImpl(db);
        collector.setIncludeVersionsOutsideRange(bExportAllInstances);
        collector.setIncludeAssociatedData(bExportDeclarativeIndices);
        collector.setIncludeWorkRelatedClasses(bExportClasses);
        boolean collected = collector.addProduct(product);
        mArchive.getArchiveInfo().setExportMetadata(collector.getExportMetadata());
        mArchive.getArchiveInfo().setProductKey(product.getString("pzInsKey"));
        mArchive.getArchiveInfo().setProductName(product.getString("pyInsName"));
        mArchive.getArchiveInfo().setProductVersion(product.getString("pyVersion"));
        return exportInventory(collector.getInventory(), false) && collected;
    }

    @Override
    public Set getUseCaseLinks(String strKey, Database database)
    {
        return new CollectorImpl((EngineDatabase) database).getUseCaseLinks(strKey);
    }

    /** The page's .pyHandles are exported as keys. */
    @Override
    public boolean exportHandles(ClipboardPage oHandles) throws NotSupportedException
    {
        ClipboardProperty handles = oHandles == null ? null : oHandles.getIfPresent("pyHandles");
        if (handles == null)
        {
            mMoveLog.logError(getDatabase(), "Export Handles", "", "Page does not contain .pyHandles Property");
            return false;
        }
        TreeSet<String> keys = new TreeSet<String>();
        Iterator iter = handles.iterator();
        while (iter.hasNext())
            keys.add(((ClipboardProperty) iter.next()).getStringValue());
        return exportKeys(keys);
    }

    /** Writes one page to the archive, clearing its lock when asked. */
    @Override
    public boolean exportPage(ClipboardPage aPage)
    {
        Database db = getDatabase();
        if (aPage == null)
        {
            mMoveLog.logError(db, "Export Page", "", "Page is Null");
            return false;
        }
        String pageKey = aPage.getString("pzInsKey");
        if (pageKey == null || pageKey.length() == 0)
        {
            mMoveLog.logError(db, "Export Page", "", "Key for Page is Null");
            return false;
        }
        if (mExcludeClasses.contains(aPage.getClassName().toUpperCase()))
        {
            mMoveLog.logSkip("Excluded class: " + pageKey);
            return true;
        }
        ClipboardProperty lockedBy = aPage.getIfPresent("pxInstanceLockedBy");
        if (lockedBy != null && lockedBy.getStringValue().length() != 0)
        {
            if (mClearLocks)
            {
                mMoveLog.logMessage("Lock reset in: " + pageKey + " (Owner: " + lockedBy.getStringValue() + ")");
                lockedBy.setValue("");
                if (aPage.getIfPresent("pxInstanceLockedDateTime") != null)
                    aPage.putString("pxInstanceLockedDateTime", "");
                if (aPage.getIfPresent("pxInstanceLockedKey") != null)
                    aPage.putString("pxInstanceLockedKey", "");
            }
            else
            {
                mMoveLog.logMessage("Lock preserved for: " + pageKey + " (Owner: " + lockedBy.getStringValue() + ")");
            }
        }
        try
        {
            mArchive.putPage(aPage);
        }
        catch (PegaArchiveException e)
        {
            mMoveLog.logError(db, "Export Page", pageKey, e.getMessage());
            return false;
        }
        mMoveLog.incrementRecordsMovedCount(db, pageKey);
        if (mMoveLog.getRecordsMovedCount() % 100 == 0)
        {
            mMoveLog.logMessage("Saved " + mMoveLog.getRecordsMovedCount() + " instances in total");
            mMoveLog.save(db);
        }
        return true;
    }

    @Override
    @Deprecated
    public void finish() throws PegaArchiveException
    {
        close();
    }

    @Override
    public void close() throws PegaArchiveException
    {
        try
        {
            mArchive.close();
        }
        catch (IOException e)
        {
            throw new PegaArchiveException("ExportImpl", "close", "Unable to close " + mArchive.getFileName(), e);
        }
        mMoveLog.save(getDatabase());
    }

    /**
     * Class names as a sorted set, with the descendants of each when the flag is set (classes
     * without a definition are then refused).
     */
    public static final class ClassListHelper implements IExport.IClassListHelper
    {
        private static final ClassListHelper oInstance = new ClassListHelper();

        private ClassListHelper()
        {
        }

        public static ClassListHelper getInstance()
        {
            return oInstance;
        }

        @Override
        public SortedSet getAllClasses(SortedSet possibleClasses, boolean bRestrictToPrDef) throws BadInputException
        {
            if (possibleClasses == null)
                throw new BadInputException("List is null");
            SortedSet<String> classes = new TreeSet<String>(possibleClasses);
            if (!bRestrictToPrDef)
                return classes;
            Database db = ThreadContainer.get().getDatabase();
            for (Object name : possibleClasses)
            {
                ClassDefinition classDef = db.getClassDef((String) name);
                if (classDef == null)
                    throw new BadInputException("Failed to expand class list descendants: no class " + name);
                Iterator descendants = classDef.getDescendantIter();
                while (descendants.hasNext())
                    classes.add(((ClassDefinition) descendants.next()).getName());
            }
            return classes;
        }

        @Override
        public SortedSet getAllClasses(String sPossibleClasses, boolean bRestrictToPrDef) throws BadInputException
        {
            return getAllClasses(new TreeSet<String>(Collections.singleton(sPossibleClasses)), bRestrictToPrDef);
        }
    }
}
