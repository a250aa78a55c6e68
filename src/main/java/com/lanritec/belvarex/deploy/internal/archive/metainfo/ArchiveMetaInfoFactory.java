/*
 * Reads what an archive is and holds without importing it. The file entry point finds the archive
 * type through ParUtilsImpl and the information map through PRRuleMgmtUtilsImpl. When contents are
 * asked for, it also opens the archive to list its inventory. The stream entry point copies the
 * stream to a temporary file, runs the file entry point on it and deletes the file afterwards.
 * Both return an immutable ArchiveMetaInfoImpl.
 */
package com.lanritec.belvarex.deploy.internal.archive.metainfo;

import com.lanritec.belvarex.deploy.internal.PRRuleMgmtUtilsImpl;
import com.lanritec.belvarex.deploy.internal.archive.ParUtilsImpl;
import com.lanritec.belvarex.deploy.internal.util.PRFileHolder;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.ArchiveMetaInfo;
import com.lanritec.belvarex.priv.rulemgmt.Importable;
import com.lanritec.belvarex.priv.rulemgmt.ImportableInfo;
import com.lanritec.belvarex.priv.rulemgmt.ImportableInventory;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.util.PRFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Reads the meta information of an archive file or stream (a stream is first written to a
 * temporary file): its kind and information, with the instance keys when contents are asked for.
 */
public final class ArchiveMetaInfoFactory
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    /**
     * The single instance; it holds no state, so one instance can serve every caller.
     */
    private static final ArchiveMetaInfoFactory oInstance = new ArchiveMetaInfoFactory();

    private ArchiveMetaInfoFactory()
    {
    }

    public static ArchiveMetaInfoFactory getInstance()
    {
        return oInstance;
    }

    public ArchiveMetaInfo fetchArchiveInfo(InputStream aIn, String aArchiveName, boolean aWithContents) throws PRException
    {
        File temp = null;
        try
        {
            // The temporary name keeps only the last part of the given name, so "dir/app.jar"
            // gives a file named like "archive12345-app.jar"; with no name the suffix is ".zip".
            temp = File.createTempFile("archive", aArchiveName == null ? ".zip" : "-" + new File(aArchiveName).getName());
            Files.copy(aIn, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // The cast holds because the file entry point always returns an ArchiveMetaInfoImpl.
            ArchiveMetaInfoImpl read = (ArchiveMetaInfoImpl) fetchArchiveInfo(new PRFile(temp.getAbsolutePath()), aWithContents);
            // Rebuilt so that the result carries the caller's archive name rather than the
            // temporary file's name.
            return new ArchiveMetaInfoImpl(aArchiveName, read.getArchiveType(), read.getInfo(), read.getInstanceKeys());
        }
        catch (IOException e)
        {
            // A failed temporary file or copy is reported as a PRException that keeps the
            // IOException as its cause.
            throw new PRException("Unable to read the archive " + aArchiveName + ": " + e.getMessage(), e);
        }
        finally
        {
            // A temporary file that cannot be deleted now is left to be deleted when the JVM
            // exits.
            if (temp != null && !temp.delete())
                temp.deleteOnExit();
        }
    }

    public ArchiveMetaInfo fetchArchiveInfo(PRFile aArchive, boolean aWithContents) throws PRException
    {
        String type;
        try
        {
            // The archive type is read first, so an unreadable archive fails before its
            // information or contents are read.
            type = ParUtilsImpl.getInstance().getArchiveTypeString(ParUtilsImpl.getInstance().getArchiveType(new PRFileHolder(aArchive)));
        }
        catch (IOException e)
        {
            throw new PRException("Unable to read the archive " + aArchive.getName() + ": " + e.getMessage(), e);
        }
        ImportableInfo info = PRRuleMgmtUtilsImpl.getInstance().readArchiveInfo(aArchive.getAbsolutePath());
        // Null unless contents are asked for. A caller can then tell "not read" (null) apart from
        // "read, no instances" (empty list).
        List<String> keys = null;
        if (aWithContents)
        {
            keys = new ArrayList<String>();
            // The archive is opened with a null second argument and closed by try-with-resources.
            // An IOException from closing it is reported as a PRException.
            try (Importable archive = PRRuleMgmtUtilsImpl.getInstance().readArchive(aArchive, null))
            {
                ImportableInventory inventory = archive.getImportableInventory();
                // An archive with no inventory adds no keys, so the list stays empty.
                if (inventory != null)
                {
                    Iterator iter = inventory.iterator();
                    while (iter.hasNext())
                        { ImportableInventory.ImportableInventoryInstance instance = (ImportableInventory.ImportableInventoryInstance) iter.next(); keys.add(instance.getInstanceType() + " " + instance.getInstanceName()); }
                }
            }
            catch (IOException e)
            {
                throw new PRException("Unable to close the archive " + aArchive.getName() + ": " + e.getMessage(), e);
            }
        }
        // The information map is copied into a new HashMap. A missing info object or a missing map
        // gives null here, which ArchiveMetaInfoImpl turns into an empty map.
        return new ArchiveMetaInfoImpl(aArchive.getName(), type,
                info == null || info.getInfoMap() == null ? null : new HashMap<String, String>(info.getInfoMap()), keys);
    }
}
