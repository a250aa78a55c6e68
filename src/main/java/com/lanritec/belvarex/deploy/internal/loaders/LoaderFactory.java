/*
 * Creates the archive loaders an import uses. There is one loader for code archives, built from
 * code options. The two rule-archive loaders differ only in the history memo they pass to
 * PegaArchiveLoader: none for a plain import, and one built from a migration point for a replay.
 * Each call returns a new loader, so loaders share no state.
 */
package com.lanritec.belvarex.deploy.internal.loaders;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.deploy.internal.util.IImportRuleOptions;
import com.lanritec.belvarex.priv.rulemgmt.PegaArchive;
import com.lanritec.belvarex.pub.restorepoint.MigrationPoint;

import com.lanritec.belvarex.deploy.internal.archive.JavaArchiveImpl;
import com.lanritec.belvarex.deploy.internal.util.IImportCodeOptions;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Makes the loaders of the archive kinds.
 */
public final class LoaderFactory
{
    private static final String VERSION = ModuleVersion.register("$Id: LoaderFactory.java $");

    private LoaderFactory()
    {
    }

    /** The loader of code archives with the code options of the import. */
    public static ArchiveLoader<JavaArchiveImpl> getJavaArchiveLoader(IImportCodeOptions aOptions)
    {
        return new JavaArchiveLoader(aOptions);
    }

    /** The loader of rule archives into the database with the rule options of the import. */
    public static ArchiveLoader<PegaArchive> getPegaArchiveLoader(IImportRuleOptions aOptions, EngineDatabase aDatabase)
    {
        // A null memo means this loader's history snapshots carry no migration-point memo.
        return new PegaArchiveLoader(aOptions, aDatabase, null);
    }

    /** The loader replaying the changes since a migration point; its history snapshots carry the point's memo. */
    public static ArchiveLoader<PegaArchive> getHistoryPointLoader(IImportRuleOptions aOptions, EngineDatabase aDatabase,
            MigrationPoint aMigrationPoint)
    {
        // The memo is the point's memo message followed directly by its timestamp, with no
        // separator; aMigrationPoint must not be null.
        return new PegaArchiveLoader(aOptions, aDatabase, aMigrationPoint.getMemoMessage() + aMigrationPoint.getTimestamp());
    }
}
