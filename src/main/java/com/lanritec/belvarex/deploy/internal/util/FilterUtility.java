/*
 * Filters a rule archive in place to the instances of one class. The file is read through
 * PRRuleMgmtUtilsImpl and must come back as a PegaArchive. Each inventory instance whose class
 * matches is copied page by page into a new archive beside it. Only after that archive and the
 * source are closed is the original deleted and the new file renamed onto its path. An IOException
 * while copying stops before the original is touched.
 */
package com.lanritec.belvarex.deploy.internal.util;

import com.lanritec.belvarex.deploy.external.util.IFilterUtility;
import com.lanritec.belvarex.deploy.internal.PRRuleMgmtUtilsImpl;
import com.lanritec.belvarex.deploy.internal.archive.PegaArchiveImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Importable;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.priv.rulemgmt.PegaArchive;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.PegaArchiveException;
import com.lanritec.belvarex.pub.util.PRFile;

import java.io.IOException;
import java.util.Iterator;

/**
 * Filters a rule archive down to the instances of one class: the instances of the class are
 * written to a new archive, which then takes the place of the file.
 */
public class FilterUtility implements IFilterUtility
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(FilterUtility.class);

    @Override
    public void filter(PRFile prFile, String className) throws PRException
    {
        Importable importable = PRRuleMgmtUtilsImpl.getInstance().readArchive(prFile, null);
        if (!(importable instanceof PegaArchive))
            throw new PegaArchiveException("FilterUtility", "filter", prFile.getName() + " is not a rule archive");
        PegaArchive source = (PegaArchive) importable;
        // The new archive sits next to the original, so /tmp/rules.zip gives
        // /tmp/rules.zip.filtered and the later rename stays in the same directory.
        PRFile filtered = new PRFile(prFile.getAbsolutePath() + ".filtered");
        int kept = 0;
        try
        {
            PegaArchiveImpl target = new PegaArchiveImpl(new PRFileHolder(filtered), true);
            try
            {
                Iterator iter = source.getInventory().iterator();
                while (iter.hasNext())
                {
                    Inventory.InventoryInstance instance = (Inventory.InventoryInstance) iter.next();
                    // Class names match ignoring case, so a className of rule-obj-when keeps the
                    // instances of Rule-Obj-When.
                    if (instance.getClassName().equalsIgnoreCase(className))
                    {
                        target.putPage(source.getPage(instance));
                        kept++;
                    }
                }
            }
            finally
            {
                // Closed in finally so the target is released whether or not a page fails to copy.
                target.close();
            }
            source.close();
        }
        catch (IOException e)
        {
            throw new PegaArchiveException("FilterUtility", "filter", "Unable to filter " + prFile.getName() + ": " + e.getMessage(), e);
        }
        // The original is deleted before the rename. If the delete fails the rename is never
        // tried, and one exception covers both failures.
        if (!prFile.delete() || !filtered.renameTo(prFile))
            throw new PegaArchiveException("FilterUtility", "filter", "Unable to replace " + prFile.getName() + " with its filtered instances");
        oLog.infoForced("Filtered " + prFile.getName() + " to " + kept + " instances of " + className);
    }
}
