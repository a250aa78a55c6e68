/*
 * Wraps a page keeper and a ready inventory so an in-memory set of instances can go through the
 * import as an archive. Reads are delegated to the keeper by key. The class itself stores only the
 * import settings the caller hands in (log, parameters, table rename map, synchronized and
 * in-progress flags) and returns them unchanged. There is no file, detail log or message list, so
 * those methods return empty values, and closing leaves the keeper to its owner.
 */
package com.lanritec.belvarex.deploy.internal.archive;

import com.lanritec.belvarex.deploy.internal.archive.info.PageKeeperInfo;
import com.lanritec.belvarex.deploy.internal.util.IMgmtLog;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Importable;
import com.lanritec.belvarex.priv.rulemgmt.ImportableInfo;
import com.lanritec.belvarex.priv.rulemgmt.ImportableMessage;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.priv.rulemgmt.MgmtLog;
import com.lanritec.belvarex.priv.rulemgmt.PageKeeper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.PegaArchiveException;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An archive whose instances a page keeper already holds (rules read and synchronized before the
 * import, say), imported through the same processes as an archive file. The inventory given is
 * the synchronized one, so the archive counts as synchronized; each instance is read from the page
 * keeper by its key.
 */
public class PageKeeperArchive implements Importable, PageKeeper
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final long serialVersionUID = -2284640279155398911L;
    private static final LogHelper oLog = new LogHelper(PageKeeperArchive.class);

    /**
     * Transient, so it is not part of the serialized form; getPage and getFileName both delegate
     * to it.
     */
    private final transient PageKeeper mPageKeeper;
    private final Inventory mInventory;
    private final PageKeeperInfo mInfo;
    private transient IMgmtLog mMoveLog;
    private final Map<String, String> mParameterMap = new HashMap<String, String>();
    private Map<String, String> mTablesRenameMap = Collections.emptyMap();
    /**
     * True by default because the inventory given is already synchronized; MigrationPointArchive
     * sets it to false.
     */
    private boolean mSynchronized = true;
    /**
     * Transient, so a deserialized archive starts as not in progress.
     */
    private transient boolean mIsImportInProgress = false;

    public PageKeeperArchive(PageKeeper aPageKeeper, Inventory aPreSynchronizedInventory)
    {
        mPageKeeper = aPageKeeper;
        mInventory = aPreSynchronizedInventory;
        // The info's name is taken once here, so a later change in the keeper's file name is not
        // reflected in it.
        mInfo = new PageKeeperInfo(aPageKeeper.getFileName());
    }

    @Override
    public ClipboardPage getPage(String aInsKey) throws PegaArchiveException
    {
        return mPageKeeper.getPage(aInsKey);
    }

    @Override
    public String getFileName()
    {
        return mPageKeeper.getFileName();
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
    @Deprecated
    public List<ImportableMessage> getMessages()
    {
        return Collections.emptyList();
    }

    @Override
    @Deprecated
    public boolean isValidImport()
    {
        // A null or empty inventory makes the archive not importable.
        return mInventory != null && !mInventory.isEmpty();
    }

    @Override
    public void setLog(MgmtLog aLog)
    {
        // A null log is ignored and the previous log is kept. Any other log must be an IMgmtLog,
        // or the cast throws ClassCastException.
        if (aLog != null)
        {
            mMoveLog = (IMgmtLog) aLog;
        }
    }

    public IMgmtLog getLog()
    {
        return mMoveLog;
    }

    /**
     * The pages are in memory: there is no archive file whose import could be logged in detail.
     */
    @Override
    public boolean isDetailLogEnabled()
    {
        return false;
    }

    @Override
    public void disableDetailLog()
    {
    }

    @Override
    public void enableDetailLog(String aLogName)
    {
        oLog.debug("No detail log for the in-memory archive " + getFileName());
    }

    @Override
    public String getLogFileContentAsString()
    {
        // Empty because no detail log is ever written for this archive.
        return "";
    }

    @Override
    public void setImportParameter(String aKey, String aValue)
    {
        // A later value for the same key replaces the earlier one.
        mParameterMap.put(aKey, aValue);
    }

    public Map<String, String> getParameterMap()
    {
        // Returns the map itself, not a copy, so changes made through it change this archive's
        // parameters.
        return mParameterMap;
    }

    @Override
    public void setTableRenameMap(Map<String, String> aTablesRenameMap)
    {
        // Stores the caller's map itself; until this is called, the map is empty and immutable.
        mTablesRenameMap = aTablesRenameMap;
    }

    public Map<String, String> getTableRenameMap()
    {
        return mTablesRenameMap;
    }

    @Override
    public boolean isSynchronized()
    {
        return mSynchronized;
    }

    @Override
    public void setSynchronized(boolean aSynchronized)
    {
        mSynchronized = aSynchronized;
    }

    @Override
    public void setImportInProgress(boolean aImportInProgress)
    {
        mIsImportInProgress = aImportInProgress;
    }

    public boolean isImportInProgress()
    {
        return mIsImportInProgress;
    }

    /**
     * The length in bytes of the archive's file: the instances are in memory, there is no file.
     */
    @Override
    public long getLength()
    {
        return 0L;
    }

    /**
     * The page keeper belongs to the caller, which closes it; nothing is held here.
     */
    @Override
    public void close()
    {
    }
}
