/*
 * Information object for a page keeper archive, built from a source name alone with no manifest,
 * and marked synchronizable from the start.
 */
package com.lanritec.belvarex.deploy.internal.archive.info;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.ImportableInfo;

import java.util.HashMap;

/**
 * Information of a page keeper archive: instances already held in memory by a page keeper, with
 * an inventory synchronized before the import. It has no manifest; its properties name the type
 * and the page keeper's source.
 */
public class PageKeeperInfo extends ImportableInfoAbstract
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    public PageKeeperInfo(String aSourceName)
    {
        mArchiveProperties = new HashMap<String, String>();
        mImportableType = ImportableInfo.ARCHIVE_TYPE_PAGE_KEEPER;
        // Already synchronized by the caller, which is what a page keeper archive is made for.
        mIsSynchronizable = true;
        mArchiveProperties.put("Pega-Archive-Type", getImportableTypeDesc());
        // The source name is the only value the caller supplies; it is kept under the manifest
        // entry name key.
        mArchiveProperties.put(ImportableInfo.MANIFEST_ENTRY_NAME, aSourceName);
    }
}
