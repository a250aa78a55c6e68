/*
 * Reads and writes rule archives made of one XML page per instance entry, plus serialized
 * inventory and info entries. For read, load takes info and inventory from the staged info and map
 * entries, falling back to a new ParInfo and to a scan of the instance entries. getPage then reads
 * each instance from the staging directory by the entry name its inventory record carries. For
 * write, the constructor opens a jar stream, put appends one numbered entry per new instance and
 * lists it, and close appends the map and info and ends the jar, so the written file is complete
 * only after close. Read and write modes are fixed at construction, and each mode refuses the
 * other's calls.
 */
package com.lanritec.belvarex.deploy.internal.archive;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.deploy.external.archive.IPegaArchive;
import com.lanritec.belvarex.deploy.external.util.IFileHolder;
import com.lanritec.belvarex.deploy.internal.archive.info.ImportableInformationFactory;
import com.lanritec.belvarex.deploy.internal.archive.info.ParInfo;
import com.lanritec.belvarex.deploy.internal.inventory.ParInventory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.ArchiveInfo;
import com.lanritec.belvarex.priv.rulemgmt.ImportableInfo;
import com.lanritec.belvarex.priv.rulemgmt.ImportableMessage;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.clipboard.PegaArchiveException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * A rule archive (v5.5/v6 PAR): every instance is the XML form of its page in an entry
 * instances_NNNNN.bin; META-INF/map.ser holds the inventory (Java serialization of the
 * {@link ParInventory}, with each instance's entry name) and META-INF/info.ser the
 * {@link ParInfo}. An archive without map.ser (v5.5) gets its inventory from its instance entries.
 * Read archives are staged (inflated into a staging directory) and their pages read from there;
 * an archive opened for write is written as a jar when it is closed.
 */
public class PegaArchiveImpl extends ImportableAbstract implements IPegaArchive
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final long serialVersionUID = 1L;
    private static final LogHelper oLog = new LogHelper(PegaArchiveImpl.class);

    public static final String INSTANCE_ENTRY_PREFIX = "instances_";
    public static final String INSTANCE_ENTRY_SUFFIX = ".bin";
    public static final String MAP_ENTRY = "META-INF/map.ser";

    /**
     * Null for archives opened through the write-mode constructor. When it is null, templates are
     * read unchanged and ParFile skips the template jars.
     */
    protected final Properties mTemplateSubstitutions;
    protected ParInventory mInventory;
    protected ArchiveInfo mInfo;
    protected final boolean mWriteMode;
    /**
     * newInventory maps the default 0 to Inventory.MAPORDER_NATURAL.
     */
    protected final int mSortOrder;
    /**
     * Length in bytes of the last entry that readPage read, whether for the inventory scan or for
     * getPage.
     */
    private int mSizeOfLastInstanceRead = 0;
    /**
     * Open only in write mode, between construction and close; close sets it back to null.
     */
    private transient JarOutputStream mOut;
    private boolean mClosed = false;
    /**
     * Read only at close, so setWriteMap must be called before closing to have an effect.
     */
    private boolean mWriteMap = true;

    /** Opens the archive for read. */
    public PegaArchiveImpl(IFileHolder aFile, Properties aPropSubs) throws PegaArchiveException
    {
        this(aFile, aPropSubs, 0);
    }

    /** Opens the archive for read; an inventory built from its entries takes the sort order (Inventory.MAPORDER_*, 0 the default). */
    protected PegaArchiveImpl(IFileHolder aFile, Properties aPropSubs, int aSortOrder) throws PegaArchiveException
    {
        super(aFile);
        // Assigned before load so that an overriding buildInventoryFromEntries can already see it.
        mTemplateSubstitutions = aPropSubs;
        mSortOrder = aSortOrder;
        mWriteMode = false;
        load();
    }

    /** Opens a new archive for write (aWriteMode true) or an existing one for read. */
    public PegaArchiveImpl(IFileHolder aFile, boolean aWriteMode) throws PegaArchiveException
    {
        super(aFile, aWriteMode);
        mTemplateSubstitutions = null;
        mSortOrder = 0;
        mWriteMode = aWriteMode;
        if (aWriteMode)
        {
            mInventory = newInventory();
            // A new info starts from the factory's PAR type; put increments its instance count
            // once per written instance.
            mInfo = (ArchiveInfo) ImportableInformationFactory.getInstance().createImportableInfo(ImportableInfo.ARCHIVE_TYPE_PAR);
            try
            {
                // An IOException here becomes a PegaArchiveException, so the constructor fails and
                // no half-open archive is returned.
                mOut = new JarOutputStream(aFile.getOutputStreamToFile());
            }
            catch (IOException e)
            {
                throw new PegaArchiveException("PegaArchiveImpl", "PegaArchiveImpl", "Unable to open " + aFile.getName() + " for write", e);
            }
        }
        else
        {
            load();
        }
    }

    /** Reads info and inventory of a staged archive. */
    protected void load() throws PegaArchiveException
    {
        try
        {
            Object info = readSerialized(ImportableInformationFactory.INFO_ENTRY);
            // A missing info entry, one of an older form, or an object that is not an ArchiveInfo
            // all give a fresh ParInfo.
            mInfo = info instanceof ArchiveInfo ? (ArchiveInfo) info : new ParInfo();
            Object map = readSerialized(MAP_ENTRY);
            // The same holds for the map: anything but a readable ParInventory leads to rebuilding
            // the inventory from the entries.
            mInventory = map instanceof ParInventory ? (ParInventory) map : null;
            if (mInventory == null)
                mInventory = buildInventoryFromEntries();
            // A negative instance count in the info is replaced by the inventory's size; a count
            // of zero or more is kept as read.
            if (mInfo.getInstanceCount() < 0)
                mInfo.setInstanceCount(mInventory.size());
        }
        catch (IOException | ClassNotFoundException | InvalidStreamError e)
        {
            // All read failures surface as one PegaArchiveException that names the archive and
            // keeps the cause.
            throw new PegaArchiveException("PegaArchiveImpl", "load", "Unable to read archive " + getFileName() + ": " + e.getMessage(), e);
        }
    }

    /** The object serialized in the entry; null when there is none or it is of an older form. */
    private Object readSerialized(String aEntry) throws IOException, ClassNotFoundException
    {
        Path path = getStagingDir().resolve(aEntry);
        // A missing entry is not an error: null tells load to fall back.
        if (!Files.exists(path))
            return null;
        try (InputStream in = Files.newInputStream(path); ObjectInputStream ois = new ObjectInputStream(in))
        {
            // The filter admits only classes under com.lanritec.belvarex and classes directly in
            // java.lang, java.util, java.math and java.time. The trailing !* rejects all others,
            // which makes readObject throw InvalidClassException, caught below as an older form.
            ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("com.lanritec.belvarex.**;java.lang.*;java.util.*;java.math.*;java.time.*;!*"));
            return ois.readObject();
        }
        catch (ClassNotFoundException | InvalidClassException | ClassCastException e)
        {
            // Returning null here, rather than failing, lets load rebuild the info or inventory;
            // other IOExceptions still propagate.
            oLog.infoForced(aEntry + " of " + getFileName() + " is of an older form and is not read: " + e.getMessage());
            return null;
        }
    }

    /** The inventory of an archive without a map: each instance entry read once. */
    protected ParInventory buildInventoryFromEntries() throws IOException, InvalidStreamError
    {
        ParInventory inventory = newInventory();
        List<Path> entries = new ArrayList<Path>();
        try (DirectoryStream<Path> dir = Files.newDirectoryStream(getStagingDir(), INSTANCE_ENTRY_PREFIX + "*" + INSTANCE_ENTRY_SUFFIX))
        {
            for (Path entry : dir)
                entries.add(entry);
        }
        // Entries are sorted by name, so instances_00000.bin is added before instances_00001.bin
        // whatever the listing order.
        Collections.sort(entries);
        for (Path entry : entries)
            addEntry(inventory, entry, false);
        return inventory;
    }

    protected ParInventory newInventory()
    {
        // For example, the read constructor with sort order 0 gets MAPORDER_NATURAL; any other
        // value is passed through unchanged.
        return new ParInventory(mSortOrder == 0 ? Inventory.MAPORDER_NATURAL : mSortOrder);
    }

    /** Lists the page of a staged entry in the inventory under its entry name (relative path). */
    protected void addEntry(ParInventory aInventory, Path aEntry, boolean aIsTemplate) throws IOException, InvalidStreamError
    {
        // Empty entries are skipped. close writes an empty instances_00000.bin into an archive
        // with no instances, so reading that archive back gives an empty inventory.
        if (Files.size(aEntry) == 0)
            return;
        // The whole page is parsed just to build the inventory record, so a scan reads every
        // instance once.
        ClipboardPage page = readPage(aEntry, aIsTemplate);
        ParInventory.InstanceInfo info = new ParInventory.InstanceInfo(page, aIsTemplate);
        // The entry name is the path relative to the staging directory with forward slashes, so
        // getPage can resolve it there again on any platform.
        info.setEntryName(getStagingDir().relativize(aEntry).toString().replace('\\', '/'));
        aInventory.add(info);
    }

    protected ClipboardPage readPage(Path aEntry, boolean aIsTemplate) throws IOException, InvalidStreamError
    {
        byte[] bytes = Files.readAllBytes(aEntry);
        mSizeOfLastInstanceRead = bytes.length;
        ClipboardPage page = ClipboardPageFactory.acquire();
        // Template text is decoded as UTF-8 and substituted before parsing. Pages, and templates
        // when no substitutions are given, are adopted as raw bytes.
        if (aIsTemplate && mTemplateSubstitutions != null)
            page.adoptXMLForm(ParUtilsImpl.getInstance().parseSubstitutions(new String(bytes, StandardCharsets.UTF_8), mTemplateSubstitutions));
        else
            page.adoptXMLForm(bytes);
        return page;
    }

    @Override
    @Deprecated
    public ArchiveInfo getArchiveInfo()
    {
        return mInfo;
    }

    @Override
    public Inventory getInventory()
    {
        return mInventory;
    }

    @Override
    public ImportableInfo getImportableInfo()
    {
        return mInfo;
    }

    @Override
    public Inventory getImportableInventory()
    {
        return mInventory;
    }

    @Override
    public ClipboardPage getPage(String aKey) throws PegaArchiveException
    {
        // A key not in the inventory gives null rather than an exception.
        Inventory.InventoryInstance instance = mInventory.get(aKey);
        return instance == null ? null : getPage(instance);
    }

    @Override
    public ClipboardPage getPage(Inventory.InventoryInstance aInstance) throws PegaArchiveException
    {
        // In write mode, pages go only into the jar stream and are never staged, so they cannot be
        // read back.
        if (mWriteMode)
            throw new PegaArchiveException("PegaArchiveImpl", "getPage", "Archive " + getFileName() + " is open for write");
        try
        {
            Path entry = getStagingDir().resolve(aInstance.getEntryName());
            // An inventory record whose entry is absent from the staging directory is reported as
            // an error, unlike an unknown key.
            if (!Files.exists(entry))
                throw new PegaArchiveException("PegaArchiveImpl", "getPage", "No entry " + aInstance.getEntryName() + " for " + aInstance.getKey() + " in " + getFileName());
            return readPage(entry, aInstance.isTemplate());
        }
        catch (IOException | InvalidStreamError e)
        {
            throw new PegaArchiveException("PegaArchiveImpl", "getPage", "Unable to read " + aInstance.getKey() + ": " + e.getMessage(), e);
        }
    }

    @Override
    public void putPage(ClipboardPage aPage) throws PegaArchiveException
    {
        put(aPage, false);
    }

    @Override
    public void putTemplate(ClipboardPage aPage) throws PegaArchiveException
    {
        put(aPage, true);
    }

    /** Writes the page into the next instance entry and lists it in the inventory; an instance listed already is written once. */
    protected void put(ClipboardPage aPage, boolean aIsTemplate) throws PegaArchiveException
    {
        // Refused both in read mode and after close, since the jar stream is gone by then.
        if (!mWriteMode || mClosed)
            throw new PegaArchiveException("PegaArchiveImpl", "putPage", "Archive " + getFileName() + " is not open for write");
        try
        {
            ParInventory.InstanceInfo info = new ParInventory.InstanceInfo(aPage, aIsTemplate);
            // Duplicates are detected by key before anything is written, so a second put of the
            // same instance leaves the stream, inventory and count unchanged.
            if (mInventory.contains(info.getKey()))
                return;
            // The entry index is the inventory size before adding: the first page goes to
            // instances_00000.bin, the second to instances_00001.bin.
            String entryName = instanceEntryName(mInventory.size());
            info.setEntryName(entryName);
            mOut.putNextEntry(new JarEntry(entryName));
            mOut.write(aPage.getXML().getBytes(StandardCharsets.UTF_8));
            mOut.closeEntry();
            // The record is added only after the entry is fully written, so a failed write leaves
            // the inventory without it.
            mInventory.add(info);
            mInfo.incrementInstanceCount();
        }
        catch (IOException | InvalidStreamError e)
        {
            throw new PegaArchiveException("PegaArchiveImpl", "putPage", "Unable to write " + aPage.getString("pzInsKey") + ": " + e.getMessage(), e);
        }
    }

    /** The substitution values of the templates; null when templates are not read. */
    public Properties getTemplateSubstitutions()
    {
        return mTemplateSubstitutions;
    }

    /** Whether a written archive gets its inventory map (the v6 form) or not (the v5.5 form). */
    public void setWriteMap(boolean aWriteMap)
    {
        mWriteMap = aWriteMap;
    }

    static String instanceEntryName(int aIndex)
    {
        // Zero-padded to at least five digits: 7 gives instances_00007.bin.
        return String.format("%s%05d%s", INSTANCE_ENTRY_PREFIX, aIndex, INSTANCE_ENTRY_SUFFIX);
    }

    @Override
    public int getSizeOfLastInstanceRead()
    {
        return mSizeOfLastInstanceRead;
    }

    @Override
    @Deprecated
    public int size()
    {
        return mInventory.size();
    }

    @Override
    @Deprecated
    public List<ImportableMessage> getMessages()
    {
        if (mImportMessages == null)
            mImportMessages = new ArrayList<ImportableMessage>();
        // Created on the first call and returned itself, so callers add their messages to this
        // list.
        return mImportMessages;
    }

    @Override
    public String getFileName()
    {
        return archiveFile == null ? "" : archiveFile.getName();
    }

    @Override
    public long getLength()
    {
        return archiveFile == null ? 0 : archiveFile.length();
    }

    @Override
    public boolean isImportInProgress()
    {
        return mIsImportInProgress;
    }

    @Override
    protected void openResourcesAfterActivation() throws IOException
    {
        mClosed = false;
    }

    /** A written archive gets its first instance entry (even when empty), map and info here. */
    @Override
    public void close() throws IOException
    {
        // A second close does nothing.
        if (mClosed)
            return;
        mClosed = true;
        if (mWriteMode && mOut != null)
        {
            // A written archive always holds at least one instance entry; load's scan skips it
            // again because it is empty.
            if (mInventory.size() == 0)
            {
                mOut.putNextEntry(new JarEntry(instanceEntryName(0)));
                mOut.closeEntry();
            }
            if (mWriteMap)
                writeSerialized(MAP_ENTRY, mInventory);
            // The info entry is always written; only the map depends on setWriteMap.
            writeSerialized(ImportableInformationFactory.INFO_ENTRY, mInfo);
            mOut.close();
            mOut = null;
            // The staging directory is cleaned in both modes; for a written archive, this happens
            // after the jar stream is closed.
            cleanUpStagingDir();
            oLog.info("Wrote " + mInventory.size() + " instances to " + getFileName());
        }
        else
        {
            cleanUpStagingDir();
        }
    }

    private void writeSerialized(String aEntry, Object aObject) throws IOException
    {
        mOut.putNextEntry(new JarEntry(aEntry));
        // The object stream is flushed but not closed, because closing it would close the jar
        // stream before the remaining entries are written.
        ObjectOutputStream oos = new ObjectOutputStream(mOut);
        oos.writeObject(aObject);
        oos.flush();
        mOut.closeEntry();
    }

    /** The instances of the inventory, in its order. */
    public Iterator iterator()
    {
        // A raw Iterator over the inventory's instances, as the inventory itself returns them.
        return mInventory.iterator();
    }
}
