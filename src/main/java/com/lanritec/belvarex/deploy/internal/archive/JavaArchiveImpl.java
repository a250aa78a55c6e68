/*
 * Opens a code jar once, in the constructor, and keeps what the import needs from it: the
 * manifest's code-set info, the names of its class and resource entries, and an inventory that
 * lists the jar under that code set. No jar handle stays open afterwards, so close and
 * reactivation only toggle a flag. A jar that cannot be read makes construction fail with an
 * unchecked exception.
 */
package com.lanritec.belvarex.deploy.internal.archive;

import com.lanritec.belvarex.deploy.external.util.IFileHolder;
import com.lanritec.belvarex.deploy.internal.archive.info.CarInfo;
import com.lanritec.belvarex.deploy.internal.inventory.CarInventory;
import com.lanritec.belvarex.deploy.internal.util.NativeFileHolder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Importable;
import com.lanritec.belvarex.priv.rulemgmt.ImportableInfo;
import com.lanritec.belvarex.priv.rulemgmt.ImportableMessage;
import com.lanritec.belvarex.pub.PRRuntimeException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * A code archive: a jar of classes and resources imported into a code set of the engine's class
 * tables. Reading it takes the code set from the manifest ({@link CarInfo}) and lists the jar in
 * the inventory ({@link CarInventory}) under that code set; the loader then reads its entries
 * through {@link #getFile()}.
 */
public class JavaArchiveImpl extends ImportableAbstract implements Importable
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final long serialVersionUID = 4512295930375624817L;
    private static final LogHelper oLog = new LogHelper(JavaArchiveImpl.class);

    private final IFileHolder mFile;
    private CarInfo mInfo;
    private CarInventory mInventory;
    /** Class and resource entries of the jar, directories and the manifest left out. */
    private final List<String> mEntryNames = new ArrayList<String>();

    /**
     * Only a flag: close sets it and openResourcesAfterActivation clears it, and only isClosed
     * reads it.
     */
    private boolean mIsClosed = false;

    public JavaArchiveImpl(File aFile)
    {
        this(new NativeFileHolder(aFile));
    }

    public JavaArchiveImpl(IFileHolder aFile)
    {
        super();
        mFile = aFile;
        // Reading in the constructor means a constructed archive always has its info, entry names
        // and inventory.
        read();
    }

    private void read()
    {
        // The try-with-resources closes the jar before read returns, whether reading succeeds or
        // fails.
        try (JarFile jar = mFile.getJarFile())
        {
            mInfo = new CarInfo(jar.getManifest());
            // The file's modification time fills in the create time only where the manifest left
            // it unset.
            mInfo.setFileCreateTimeIfUnset(mFile.lastModified());
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements())
            {
                JarEntry entry = entries.nextElement();
                // Skips directory entries and the manifest, which is compared case-insensitively
                // so META-INF/manifest.mf is skipped too; other META-INF entries are listed.
                if (!entry.isDirectory() && !JarFile.MANIFEST_NAME.equalsIgnoreCase(entry.getName()))
                {
                    mEntryNames.add(entry.getName());
                }
            }
        }
        catch (IOException e)
        {
            oLog.error("Unable to read the code archive " + mFile.getName(), e);
            // Rethrown unchecked, so a constructor caller gets a PRRuntimeException and never a
            // half-read archive.
            throw new PRRuntimeException("Unable to read the code archive " + mFile.getName(), e);
        }
        // Built only after a successful read, from the code set name and version the manifest
        // gave.
        mInventory = new CarInventory(mInfo.getCodeSetName(), mInfo.getCodeSetVersion());
        mInventory.addJar(mFile.getName());
    }

    public IFileHolder getFile()
    {
        return mFile;
    }

    /**
     * The class and resource entries of the jar, in the jar's order.
     */
    public List<String> getEntryNames()
    {
        // A read-only view of the list that read filled; callers cannot add or remove names
        // through it.
        return Collections.unmodifiableList(mEntryNames);
    }

    @Override
    public String getFileName()
    {
        return mFile.getName();
    }

    @Override
    public long getLength()
    {
        return mFile.length();
    }

    @Override
    public ImportableInfo getImportableInfo()
    {
        return mInfo;
    }

    @Override
    public CarInventory getImportableInventory()
    {
        return mInventory;
    }

    /**
     * A code archive reports no messages of its own; the loader writes to the import's log.
     */
    @Override
    @Deprecated
    public List<ImportableMessage> getMessages()
    {
        return Collections.emptyList();
    }

    /**
     * A readable jar with at least one class or resource can be imported.
     */
    @Override
    @Deprecated
    public boolean isValidImport()
    {
        // A jar that holds only directories and its manifest counts as not importable.
        return !mEntryNames.isEmpty();
    }

    /**
     * The jar is read whole when the archive is made, so passivation has nothing to close and
     * activation nothing to reopen.
     */
    @Override
    protected void openResourcesAfterActivation()
    {
        mIsClosed = false;
    }

    public boolean isImportInProgress()
    {
        return mIsImportInProgress;
    }

    /**
     * The jar is read whole when the archive is made and holds nothing open afterwards.
     */
    @Override
    public void close() throws IOException
    {
        mIsClosed = true;
    }

    public boolean isClosed()
    {
        return mIsClosed;
    }
}
