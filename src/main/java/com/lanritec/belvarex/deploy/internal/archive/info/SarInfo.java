/*
 * Describes a schema archive by its type alone: the constructor gives it a new property map, sets
 * the importable type to ARCHIVE_TYPE_SAR and stores that type's description in the map under the
 * archive type key.
 */
package com.lanritec.belvarex.deploy.internal.archive.info;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashMap;

/**
 * Information of a schema archive (SAR): its type only; the schema archive keeps what it holds
 * in its inventory.
 */
public class SarInfo extends ImportableInfoAbstract
{
    private static final String VERSION = ModuleVersion.register("$Id: SarInfo.java $");

    /** The type of a schema archive, which ImportableInfoAbstract names "SchemaArchive". */
    static final int ARCHIVE_TYPE_SAR = 4;

    public SarInfo()
    {
        mArchiveProperties = new HashMap<String, String>();
        mImportableType = ARCHIVE_TYPE_SAR;
        mArchiveProperties.put("Pega-Archive-Type", getImportableTypeDesc());
    }
}
