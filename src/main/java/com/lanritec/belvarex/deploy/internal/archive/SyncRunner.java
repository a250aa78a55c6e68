/*
 * Runs the import synchronization for one archive of an application bundle. doSync checks that the
 * archive's inventory can be synchronized, finds the archive's bundle step by file name to choose
 * hotfix mode, and hands the inventory to an ImportSynchronizer.
 */
package com.lanritec.belvarex.deploy.internal.archive;

import com.lanritec.belvarex.deploy.external.inventory.IParInventory;
import com.lanritec.belvarex.deploy.internal.inventory.ImportSynchronizer;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.PegaArchive;
import com.lanritec.belvarex.pub.PRException;

import java.util.HashSet;
import java.util.Properties;

/**
 * Compares a PAR of an application bundle with the database, setting each instance's save mode
 * (insert, update, unchanged, bypass). The bundle step of the archive decides whether more recent
 * database instances are kept (its hotfix mode). No class is bypassed here.
 */
public class SyncRunner
{
    private static final String VERSION = ModuleVersion.register("$Id: SyncRunner.java $");

    private final ApplicationBundle mBundle;

    /**
     * The bundle's application properties hold nothing the comparison reads.
     */
    public SyncRunner(ApplicationBundle aBundle, Properties aApplicationProperties)
    {
        mBundle = aBundle;
    }

    public void doSync(PegaArchive aArchive) throws PRException
    {
        // Only an IParInventory can be synchronized; any other inventory fails with a PRException
        // that names the file.
        if (!(aArchive.getInventory() instanceof IParInventory))
        {
            throw new PRException("The inventory of " + aArchive.getFileName() + " cannot be synchronized");
        }
        ImportSynchronizer synchronizer = new ImportSynchronizer(new HashSet<String>(), new HashSet<String>(),
                isHotfixStep(aArchive.getFileName()));
        synchronizer.performSynchronization((IParInventory) aArchive.getInventory());
    }

    /** Whether the bundle step of the archive file is in hotfix mode. */
    private boolean isHotfixStep(String aFileName)
    {
        // The first step whose name matches wins. With no match, or with a null file name, the
        // archive is not treated as hotfix.
        for (ApplicationStep step : mBundle.getApplicationSteps())
        {
            // The name matches as a whole or as the last path segment after either separator. For
            // example, "/tmp/b/core.jar" matches the step "core.jar", but "mycore.jar" does not.
            if (aFileName != null && (aFileName.equals(step.getName()) || aFileName.endsWith("/" + step.getName())
                    || aFileName.endsWith("\\" + step.getName())))
            {
                return step.isHotfix();
            }
        }
        return false;
    }
}
