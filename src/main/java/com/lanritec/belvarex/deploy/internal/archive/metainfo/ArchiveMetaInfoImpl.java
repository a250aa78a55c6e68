/*
 * Holds what was read from an archive as a serializable value object. Its maps and lists are
 * read-only wrappers around the collections it was given.
 */
package com.lanritec.belvarex.deploy.internal.archive.metainfo;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.ArchiveMetaInfo;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * What is read from an archive: its name and kind, the entries of its information (manifest) and,
 * when its contents were asked for, its instances (type and name).
 */
public class ArchiveMetaInfoImpl implements ArchiveMetaInfo, Serializable
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final long serialVersionUID = 1L;

    private final String mArchiveName;
    private final String mArchiveType;
    private final Map<String, String> mInfo;
    private final List<String> mInstanceKeys;

    public ArchiveMetaInfoImpl(String aArchiveName, String aArchiveType, Map<String, String> aInfo, List<String> aInstanceKeys)
    {
        mArchiveName = aArchiveName;
        mArchiveType = aArchiveType;
        // The information map is never null: null becomes an empty map. A non-null map is wrapped,
        // not copied, so later changes to the caller's map still show through.
        mInfo = aInfo == null ? Collections.<String, String>emptyMap() : Collections.unmodifiableMap(aInfo);
        // Unlike the information map, instance keys stay null when none were given; this marks
        // that the contents were not read.
        mInstanceKeys = aInstanceKeys == null ? null : Collections.unmodifiableList(aInstanceKeys);
    }

    public String getArchiveName() { return mArchiveName; }
    public String getArchiveType() { return mArchiveType; }
    public Map<String, String> getInfo() { return mInfo; }
    /** The instances, "type name"; null when the contents were not read. */
    public List<String> getInstanceKeys() { return mInstanceKeys; }
}
