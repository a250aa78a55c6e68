/*
 * A single shared factory that maps an importable type code, or the type detected for an archive
 * file, to the matching information object. Rule archive types read the serialized information
 * entry through a class filter, while bundle and code archive types read the jar manifest. Other
 * detected types are logged and yield null. Read failures are wrapped in an archive exception that
 * names the file.
 */
package com.lanritec.belvarex.deploy.internal.archive.info;

import com.lanritec.belvarex.deploy.external.util.IFileHolder;
import com.lanritec.belvarex.deploy.internal.archive.ParUtilsImpl;
import com.lanritec.belvarex.deploy.internal.util.PRFileHolder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.ImportableInfo;
import com.lanritec.belvarex.pub.clipboard.PegaArchiveException;
import com.lanritec.belvarex.pub.util.PRFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Creates the information object of an importable: a new one of a given importable type, or the
 * one an archive file carries (rule archives: META-INF/info.ser; bundles and code archives: their
 * manifest).
 */
public final class ImportableInformationFactory
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(ImportableInformationFactory.class);

    /** Entry holding a rule archive's serialized {@link ParInfo}. */
    public static final String INFO_ENTRY = "META-INF/info.ser";

    private static final ImportableInformationFactory oInstance = new ImportableInformationFactory();

    /** Classes an information entry may hold; any other class is rejected while reading it. */
    private static final ObjectInputFilter INFO_FILTER = ObjectInputFilter.Config.createFilter(
        "com.lanritec.belvarex.**;java.lang.*;java.util.*;java.math.*;java.time.*;!*");

    private ImportableInformationFactory()
    {
    }

    public static ImportableInformationFactory getInstance()
    {
        return oInstance;
    }

    /**
     * A new, empty information object of the importable type (ImportableInfo.ARCHIVE_TYPE_*);
     * null for a type that carries no information of its own.
     */
    public ImportableInfo createImportableInfo(int aImportableType)
    {
        // The two overloads use different codes: this one takes importable type codes, while the
        // file overload switches on the archive type the file is detected as.
        switch (aImportableType)
        {
            case ImportableInfo.ARCHIVE_TYPE_PAR:
                return new ParInfo();
            case ImportableInfo.ARCHIVE_TYPE_CAR:
                return new CarInfo();
            case ImportableInfo.ARCHIVE_TYPE_APP_BUNDLE:
                return new BundleInfo();
            case 4:
                return new SarInfo();
            default:
                return null;
        }
    }

    public ImportableInfo createImportableInfo(PRFile aFile) throws PegaArchiveException
    {
        return createImportableInfo(new PRFileHolder(aFile));
    }

    /**
     * The information the archive file carries, by its archive type; null when the file is no
     * archive of a known type.
     */
    public ImportableInfo createImportableInfo(IFileHolder aFile) throws PegaArchiveException
    {
        try
        {
            // Detects the type from the file itself; the codes grouped first below all read a
            // serialized information entry.
            int archiveType = ParUtilsImpl.getInstance().getArchiveType(aFile);
            switch (archiveType)
            {
                case 1: case 2: case 15: case 3: case 35: case 5:
                    return readParInfo(aFile);
                case 4:
                    // The jar is closed as soon as its manifest is read; the info objects keep
                    // only the copied values.
                    try (JarFile jar = aFile.getJarFile())
                    {
                        return new BundleInfo(jar.getManifest());
                    }
                case 8:
                    try (JarFile jar = aFile.getJarFile())
                    {
                        return new CarInfo(jar.getManifest());
                    }
                case 9:
                    return new SarInfo();
                default:
                    oLog.warn("No importable information for " + aFile.getName() + ": "
                        + ParUtilsImpl.getInstance().getArchiveTypeString(archiveType));
                    // Unknown types return null instead of throwing, so callers must check the
                    // result.
                    return null;
            }
        }
        catch (IOException | ClassNotFoundException e)
        {
            // Only I/O and class loading failures are wrapped; a ClassNotFoundException while
            // reading the entry is already handled in readParInfo.
            throw new PegaArchiveException("ImportableInformationFactory", "createImportableInfo",
                "Unable to read the information of " + aFile.getName() + ": " + e.getMessage(), e);
        }
    }

    /** A rule archive's serialized information; a new one when the archive has none or one of an older form. */
    private ParInfo readParInfo(IFileHolder aFile) throws IOException, ClassNotFoundException
    {
        try (JarFile jar = aFile.getJarFile())
        {
            ZipEntry entry = jar.getEntry(INFO_ENTRY);
            // An archive without the entry gets an empty ParInfo, whose instance count is 0.
            if (entry == null)
                return new ParInfo();
            try (InputStream in = jar.getInputStream(entry); ObjectInputStream ois = new ObjectInputStream(in))
            {
                // Set before readObject, because the filter must be in place before the first
                // object is read.
                ois.setObjectInputFilter(INFO_FILTER);
                return (ParInfo) ois.readObject();
            }
            catch (ClassNotFoundException | InvalidClassException | ClassCastException e)
            {
                // an information of an older form: its instance count is not known
                ParInfo info = new ParInfo();
                // Unlike an archive without the entry, an entry that cannot be read as a ParInfo
                // yields -1, the same value getInstanceCount returns for an unparsable count. A
                // class the filter rejects also arrives here, as InvalidClassException.
                info.setInstanceCount(-1);
                return info;
            }
        }
    }
}
