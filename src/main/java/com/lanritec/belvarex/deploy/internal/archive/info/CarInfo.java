/*
 * Builds the information of a code archive from its manifest's main attributes, then fills in
 * defaults for the code set name, version and patch. The name is checked before its default is
 * filled in, so the recorded default flag reflects the manifest itself. Without a manifest, every
 * value comes from the defaults.
 */
package com.lanritec.belvarex.deploy.internal.archive.info;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.ImportableInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Information of a code archive (a jar of engine or customer classes): the code set it belongs to,
 * read from the main attributes of its manifest. A jar that names no code set goes into the
 * Customer code set at the bootstrap's default version, and "CodeSet-Default" records that the
 * code set was absent from the archive.
 */
public class CarInfo extends ImportableInfoAbstract
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    public CarInfo()
    {
        this(null);
    }

    public CarInfo(Manifest aManifest)
    {
        mArchiveProperties = new HashMap<String, String>();
        mImportableType = 1; // code archive
        if (aManifest != null)
        {
            for (Map.Entry<Object, Object> attribute : aManifest.getMainAttributes().entrySet())
            {
                // Manifest main attribute keys are Attributes.Name objects and their values are
                // strings; each is copied under the attribute's name text.
                mArchiveProperties.put(((Attributes.Name) attribute.getKey()).toString(), (String) attribute.getValue());
            }
        }
        // A missing or whitespace-only name counts as absent; for example, a manifest line with an
        // empty code set name is replaced by the default and flagged true.
        boolean codeSetAbsent = isBlank(mArchiveProperties.get(ImportableInfo.CODESET_NAME));
        if (codeSetAbsent)
        {
            mArchiveProperties.put(ImportableInfo.CODESET_NAME, CODESET_NAME_DEFAULT);
        }
        if (isBlank(mArchiveProperties.get(ImportableInfo.CODESET_VERSION)))
        {
            mArchiveProperties.put(ImportableInfo.CODESET_VERSION, getDefaultCustomerCodeSetVersion());
        }
        // Unlike name and version, the patch is defaulted only when the key is missing, so an
        // empty patch value from the manifest is kept.
        if (!mArchiveProperties.containsKey(ImportableInfo.CODESET_PATCH))
        {
            mArchiveProperties.put(ImportableInfo.CODESET_PATCH, CODESET_PATCH_DEFAULT);
        }
        mArchiveProperties.put(ImportableInfo.CODESET_DEFAULT, Boolean.toString(codeSetAbsent));
        mArchiveProperties.put("Pega-Archive-Type", getImportableTypeDesc());
    }

    private static boolean isBlank(String aValue)
    {
        return aValue == null || aValue.trim().length() == 0;
    }

    public String getCodeSetName()
    {
        return mArchiveProperties.get(ImportableInfo.CODESET_NAME);
    }

    public String getCodeSetVersion()
    {
        return mArchiveProperties.get(ImportableInfo.CODESET_VERSION);
    }

    public String getCodeSetPatch()
    {
        return mArchiveProperties.get(ImportableInfo.CODESET_PATCH);
    }

    /**
     * A patch jar carries "Pega-Codeset-IsPatch: true" in its manifest.
     */
    public boolean isPatch()
    {
        // False when the entry is missing or holds anything other than "true", ignoring case.
        return Boolean.parseBoolean(mArchiveProperties.get(ImportableInfo.CODESET_ISPATCH));
    }
}
