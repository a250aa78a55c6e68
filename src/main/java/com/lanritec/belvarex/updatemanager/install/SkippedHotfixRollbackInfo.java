/*
 * Records rollback information for a hotfix that was skipped during install. Collection is turned
 * off, and save only delegates to the inherited save when the database has no installed-hotfix
 * record for this ID whose status is anything but rolled back; otherwise it returns null. The
 * check runs a query built once at class load and feeds the hotfix ID to it through a temporary
 * named clipboard page.
 */
package com.lanritec.belvarex.updatemanager.install;

import com.lanritec.belvarex.deploy.external.archive.IInstalledProdsMgmtConstants;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.updatemanager.common.Catalog;
import com.lanritec.belvarex.updatemanager.scan.ScannerService;

import java.util.Date;

public class SkippedHotfixRollbackInfo extends HotfixRollbackInfo
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(SkippedHotfixRollbackInfo.class);
    
    private static final String PAGE_NAME = "SkippedHotfixRollbackInfoQuery";
    private static final String EXISTING_INSTANCE_SELECT;
    
    static {
        StringBuilder existingInstanceQuery = StringBuilderFactory.acquire();
        // Selects installed-hotfix instances of that exact class whose status is not ROLLEDBACK
        // and whose product ID equals the first prepared value on the page named PAGE_NAME, which
        // is where the ID is placed at run time.
        existingInstanceQuery.append("SELECT ").
            append("pzInsKey").
            append(" FROM {class:").
            append("Data-Admin-Products-Installed-HFix").
            append("} WHERE ").
            append("pxObjClass").
            append(" = '").
            append("Data-Admin-Products-Installed-HFix").
            append("' AND NOT ").
            append("pyStatus").
            append(" = '").
            append(IInstalledProdsMgmtConstants.ProductStatus.ROLLEDBACK.getValue()).
            append("' AND ").
            append("pyProductId").
            append(" = {").
            append(PAGE_NAME).
            append(".").
            append("pyPreparedValues").
            append("(1)}");
        
        EXISTING_INSTANCE_SELECT = StringBuilderFactory.exchangeForString(existingInstanceQuery);
    }
    
    /**
     * Kept here for the duplicate check in save.
     */
    private final PRThread thread;
    private final String id;
    
    public SkippedHotfixRollbackInfo(String id, Date currentDate, ScannerService aScanner, Catalog aCatalog, PRThread thread, String userID, String userName) {
        super(id, currentDate, aScanner, aCatalog, thread, userID, userName);
        
        this.thread = thread;
        this.id = id;
    }

    /**
     * Overridden to skip collection of rollback information for skipped hotfixes.
     */
    @Override
    public void collect() throws DatabaseException
    {
    }
    
    @Override
    public String save() throws PRException {
        if (dontAlreadyHaveInstanceForHotfix()) {
            return super.save();
        }
    	      
        // Null signals that an instance already exists and nothing was saved.
        return null;
    }

    private boolean dontAlreadyHaveInstanceForHotfix() throws DatabaseException {
        Database db = thread.getDatabase();
        ClipboardPage listPage = null;
        try {
            listPage = thread.createPage("Code-Pega-List", PAGE_NAME);
            // Becomes the value read by pyPreparedValues(1) in the query.
            listPage.getProperty("pyPreparedValues").add(id);
            
            // True only when the query reports zero, meaning there is no existing instance that is
            // not rolled back.
            return db.executeRDB(EXISTING_INSTANCE_SELECT, listPage) == 0;
        } finally {
            // The page is removed by name only if it was created, so a failure in createPage
            // leaves nothing to clean up, while a thrown query error still removes it.
            if (listPage != null) {
                thread.removePage(PAGE_NAME);
            }
        }
    }
}
