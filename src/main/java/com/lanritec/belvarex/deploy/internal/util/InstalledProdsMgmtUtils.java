/*
 * Static helpers over the installed-product and restore-record tables. Every query is a
 * Code-Pega-List page from newQuery whose properties feed the {.name} placeholders of an
 * executeRDB statement, and its rows are read back through PXResultsIterator. rollbackArchive
 * first refuses any product that has engine-class restore records. It then passes each key from
 * instanceRestoreKeys through undo and saves the product. The undo deletes and saves are deferred,
 * so they reach the database with the status change in one commit, or are discarded by the
 * rollback on a DatabaseException.
 */
package com.lanritec.belvarex.deploy.internal.util;

import com.google.common.base.Optional;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.deploy.external.archive.IInstalledProdsMgmtConstants;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reads installed products (hotfixes and MLs) and rolls an archive back from the restore records
 * saved with it (pyParentReference = the product's pyUniqueID): in the reverse of their install
 * order, a rule or staged instance that the archive changed gets its stored former content back
 * (and a renamed one loses its new key), and one that the archive brought in new is deleted. The
 * product is then marked rolled back, all in one transaction.
 */
public final class InstalledProdsMgmtUtils
{
    private static final String VERSION = ModuleVersion.register("$Id: InstalledProdsMgmtUtils.java $");
    private static final LogHelper oLog = new LogHelper(InstalledProdsMgmtUtils.class);

    /**
     * Hotfix products are opened by key: this class name and the unique ID, both upper-cased and
     * joined by a space.
     */
    static final String HFIX_CLASS = "Data-Admin-Products-Installed-HFix";
    static final String ML_CLASS = "Data-Admin-Products-Installed-ML";
    /** The restore records of instances, in the order they are undone within the same install order. */
    static final String[] INSTANCE_RESTORE_CLASSES = { "Data-Admin-Products-Restore-Rule", "Data-Admin-Products-Restore-Staged" };
    /** The restore records of engine classes. */
    static final String[] CODE_RESTORE_CLASSES = { "Data-Admin-Products-Restore-Code", "Data-Admin-Products-Restore-Code-Removed" };

    private InstalledProdsMgmtUtils()
    {
    }

    /**
     * @return the create time of the hotfix product of the unique ID, absent when there is no such
     *         product or it has no create time
     */
    public static Optional<Date> getCreateTimeForHotfixProduct(String aUniqueId, Database aDB) throws DatabaseException
    {
        // For ID hf-12 the key is DATA-ADMIN-PRODUCTS-INSTALLED-HFIX HF-12.
        ClipboardPage product = aDB.open(HFIX_CLASS.toUpperCase() + " " + aUniqueId.toUpperCase(), false);
        // An empty create time is returned as absent without converting it; fromNullable below
        // covers a value that does not convert to a date.
        if (product == null || product.getString("pxCreateDateTime").length() == 0)
        {
            return Optional.absent();
        }
        return Optional.fromNullable(product.getProperty("pxCreateDateTime").toDate());
    }

    /**
     * @return the most recent ML product still open to rollback (status Applied), or null
     */
    public static ClipboardPage getLatestMLProduct(Database aDB) throws DatabaseException
    {
        ClipboardPage query = newQuery();
        query.putString("pyStatus", IInstalledProdsMgmtConstants.ProductStatus.APPLIED.getValue());
        // Only Applied products qualify, newest created first; just the first row is used, and its
        // key is opened as the returned page.
        aDB.executeRDB("SELECT pzInsKey AS \"pzInsKey\" FROM {Class:" + ML_CLASS + "} WHERE pyStatus = {.pyStatus}"
                + " ORDER BY pxCreateDateTime DESC", query);
        PXResultsIterator results = new PXResultsIterator(query);
        return results.hasNext() ? aDB.open(results.next().getString("pzInsKey"), false) : null;
    }

    public static void rollbackArchive(ClipboardPage aProduct, PRThread aThread) throws DatabaseException
    {
        // Without a management log, messages go to the class logger at forced info level.
        rollbackArchive(aProduct, aThread, null);
    }

    public static void rollbackArchive(ClipboardPage aProduct, PRThread aThread, IMgmtLog aLog) throws DatabaseException
    {
        Database db = aThread.getDatabase();
        String productId = aProduct.getString("pyUniqueID");
        log(aLog, "Rolling back archive " + aProduct.getString("pyProductID"));
        try
        {
            // Engine-class records are checked before any instance is touched, so such an archive
            // is refused with nothing undone.
            for (String codeClass : CODE_RESTORE_CLASSES)
            {
                if (!restoreKeys(db, codeClass, productId).isEmpty())
                {
                    throw new DatabaseException("Archive " + aProduct.getString("pyProductID")
                            + " changed engine classes (" + codeClass + "); restoring engine classes is not available");
                }
            }
            int count = 0;
            // Keys arrive last installed first; count tallies the undone records for the closing
            // log message.
            for (String key : instanceRestoreKeys(db, productId))
            {
                undo(db, db.open(key, false));
                count++;
            }
            // The product is marked rolled back with the requestor's user name and the current
            // time, then saved deferred so it joins the same commit as the undo steps.
            aProduct.putString("pyStatus", IInstalledProdsMgmtConstants.ProductStatus.ROLLEDBACK.getValue());
            aProduct.putString("pxUpdateOpName", aThread.getRequestorPage().getString("pxUserName"));
            aProduct.getProperty("pxUpdateDateTime").setValue(new Date());
            db.saveDeferred(aProduct, false, false);
            db.commit();
            log(aLog, "Rolled back " + count + " instances of archive " + aProduct.getString("pyProductID"));
        }
        catch (DatabaseException e)
        {
            // Discards the deferred deletes and saves queued so far, so a failure part way through
            // commits none of the rollback.
            db.rollback();
            throw e;
        }
    }

    /** Undoes one restore record. */
    private static void undo(Database aDB, ClipboardPage aRestore) throws DatabaseException
    {
        String ruleKey = aRestore.getString("pyRuleKey");
        String content = aRestore.getString("pyRuleContent");
        // No stored content means the archive brought the instance in new, so it is deleted.
        if (content.length() == 0)
        {
            aDB.delete(ruleKey, false, false, false, null);
            return;
        }
        ClipboardPage former = ClipboardPageFactory.acquire();
        try
        {
            former.adoptXMLForm(content);
        }
        catch (InvalidStreamError e)
        {
            // Unreadable content fails the whole rollback, since rollbackArchive rolls back on
            // this exception.
            throw new DatabaseException(e, "The stored content of " + ruleKey + " cannot be read");
        }
        String formerKey = former.getString("pzInsKey");
        // This is a renamed instance. With former key RULE-X A and current key RULE-X B, B is
        // deleted and the former page is saved under A. An empty or equal former key deletes
        // nothing, and only the save runs.
        if (formerKey.length() > 0 && !formerKey.equalsIgnoreCase(ruleKey))
        {
            aDB.delete(ruleKey, false, false, false, null);
        }
        aDB.saveDeferred(former, false, false);
    }

    /** The keys of the restore records of the class for the product, the last installed first (the restore classes share a table). */
    private static List<String> restoreKeys(Database aDB, String aRestoreClass, String aProductId) throws DatabaseException
    {
        ClipboardPage query = newQuery();
        query.putString("pyParentReference", aProductId);
        // The class must also be matched on pxObjClass; the parent reference alone would return
        // the rows of the other restore classes.
        query.putString("pyObjClass", aRestoreClass);
        aDB.executeRDB("SELECT pzInsKey AS \"pzInsKey\" FROM {Class:" + aRestoreClass + "} WHERE pyParentReference = {.pyParentReference}"
                + " AND pxObjClass = {.pyObjClass} ORDER BY pyInstallOrder DESC", query);
        List<String> keys = new ArrayList<String>();
        PXResultsIterator results = new PXResultsIterator(query);
        while (results.hasNext())
        {
            keys.add(results.next().getString("pzInsKey"));
        }
        return keys;
    }

    /** The keys of the instance restore records for the product, the last installed first across all instance restore classes. */
    private static List<String> instanceRestoreKeys(Database aDB, String aProductId) throws DatabaseException
    {
        ClipboardPage query = newQuery();
        query.putString("pyParentReference", aProductId);
        // Both instance restore classes come from one query on the first class's table. Within an
        // equal install order, Rule records sort before Staged ones, so orders 5 Staged, 5 Rule
        // and 3 Rule come back as 5 Rule, 5 Staged, 3 Rule.
        query.putString("pyObjClass", INSTANCE_RESTORE_CLASSES[0]);
        query.putString("pyStagedClass", INSTANCE_RESTORE_CLASSES[1]);
        aDB.executeRDB("SELECT pzInsKey AS \"pzInsKey\" FROM {Class:" + INSTANCE_RESTORE_CLASSES[0] + "} WHERE pyParentReference = {.pyParentReference}"
                + " AND pxObjClass IN ({.pyObjClass}, {.pyStagedClass})"
                + " ORDER BY pyInstallOrder DESC, CASE WHEN pxObjClass = {.pyObjClass} THEN 0 ELSE 1 END", query);
        List<String> keys = new ArrayList<String>();
        PXResultsIterator results = new PXResultsIterator(query);
        while (results.hasNext())
        {
            keys.add(results.next().getString("pzInsKey"));
        }
        return keys;
    }

    private static ClipboardPage newQuery()
    {
        // Each query gets a fresh page, so the parameters a caller adds never carry over to
        // another query.
        ClipboardPage query = ClipboardPageFactory.acquire();
        query.putString("pxObjClass", "Code-Pega-List");
        query.putString("pyMaxRecords", "0");
        return query;
    }

    private static void log(IMgmtLog aLog, String aMessage)
    {
        if (aLog != null)
        {
            aLog.logMessage(aMessage);
        }
        else
        {
            oLog.infoForced(aMessage);
        }
    }
}
