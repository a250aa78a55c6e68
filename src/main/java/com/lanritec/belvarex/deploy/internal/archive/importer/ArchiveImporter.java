package com.lanritec.belvarex.deploy.internal.archive.importer;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Importable;
import com.lanritec.belvarex.pub.PRException;

/**
 * This is the top level interface for an archive importer.
 *
 */
public interface ArchiveImporter<T extends Importable> {
    /**
     * Registers this file's revision string with ModuleVersion when the interface is first
     * initialized; the value itself is not used by importers.
     */
    public final static String VERSION = ModuleVersion.register("$Id: ArchiveImporter.java 201501 2016-06-30 17:12:20Z JordanReed $");
    
    /**
     * Import the archive.
     * 
     * @param archive - The archive to import.
     */
    public int importArchive(T archive)
        throws PRException;
}
