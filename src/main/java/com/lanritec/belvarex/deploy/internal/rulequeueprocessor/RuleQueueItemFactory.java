/*
 * Turns a persisted queue page back into the matching RuleQueueItem subclass by comparing the
 * page's pxObjClass with the class names the item types store, as
 * ImportPropertyOptimizationItem.getPxObjClass does. The strings here must therefore match those.
 * Each branch hands the whole page to the item's page constructor.
 */
package com.lanritec.belvarex.deploy.internal.rulequeueprocessor;

import com.lanritec.belvarex.deploy.internal.rulequeueprocessor.itemtypes.ImportPropertyOptimizationItem;
import com.lanritec.belvarex.deploy.internal.rulequeueprocessor.itemtypes.ImportRevalidateAndSaveItem;
import com.lanritec.belvarex.deploy.internal.rulequeueprocessor.itemtypes.ImportUpdateDependentApplicationsItem;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * Makes the queue item of a stored System-Import-Queue- page, by its class.
 */
public class RuleQueueItemFactory
{
    private static final String VERSION = ModuleVersion.register("$Id: RuleQueueItemFactory.java $");

    private RuleQueueItemFactory()
    {
    }

    public static RuleQueueItem createItemFromPage(ClipboardPage page) throws DatabaseException
    {
        String pageClass = page.getString("pxObjClass");
        // Matching ignores case, so a page class stored as system-import-queue-revalidateandsave
        // is still recognized.
        if ("System-Import-Queue-RevalidateAndSave".equalsIgnoreCase(pageClass))
        {
            return new ImportRevalidateAndSaveItem(page);
        }
        if ("System-Import-Queue-UpdateDependentApplications".equalsIgnoreCase(pageClass))
        {
            return new ImportUpdateDependentApplicationsItem(page);
        }
        if ("System-Import-Queue-PropertyOptimization".equalsIgnoreCase(pageClass))
        {
            return new ImportPropertyOptimizationItem(page);
        }
        // Any other class, including a missing or empty pxObjClass, fails with a DatabaseException
        // rather than yielding null.
        throw new DatabaseException("No rule queue item of class " + pageClass);
    }
}
