/*
 * Builds an IExport that writes into a new archive on the given PRFile. The four-argument form
 * wraps the file in a PRFileHolder and opens a PegaArchiveImpl on it with true as the second
 * argument. It turns inventory-map writing off in compatibility mode, then hands the archive, the
 * log and the exclusion list to ExportImpl.
 */
package com.lanritec.belvarex.deploy.internal.util;

import com.lanritec.belvarex.deploy.external.util.IExport;
import com.lanritec.belvarex.deploy.internal.archive.PegaArchiveImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.PegaArchiveException;
import com.lanritec.belvarex.pub.util.PRFile;

import java.util.List;

/**
 * Creates the export into a new rule archive file. In compatibility mode the archive is written
 * without its inventory map (the v5.5 form, whose readers list the instance entries).
 */
public final class ExportFactory
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Private, so the class is reached only through its static getExport methods.
     */
    private ExportFactory()
    {
    }

    public static IExport getExport(PRFile aFile, boolean aCompatMode, IMgmtLog aLog) throws PegaArchiveException
    {
        // Null exclusions leave ExportImpl with an empty exclusion set, so no page class is
        // skipped.
        return getExport(aFile, aCompatMode, aLog, null);
    }

    public static IExport getExport(PRFile aFile, boolean aCompatMode, IMgmtLog aLog, List<String> aExcludeClasses)
            throws PegaArchiveException
    {
        PegaArchiveImpl archive = new PegaArchiveImpl(new PRFileHolder(aFile), true);
        archive.setWriteMap(!aCompatMode);
        return new ExportImpl(archive, aLog, aExcludeClasses);
    }
}
