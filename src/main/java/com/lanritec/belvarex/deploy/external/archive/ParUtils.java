package com.lanritec.belvarex.deploy.external.archive;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.util.PRFileInternal;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
* The ParUtils interface provides methods and constants which are
* used to determine the file type and perform other utils. This is the 
* deploy version, as distinct from the kernel version.
*/
public interface ParUtils
{
    /**
     * Registers this file's revision string with ModuleVersion once, on interface initialization.
     */
    String VERSION = ModuleVersion.register("$Id: ParUtils.java 205861 2016-07-28 21:21:07Z DeveloperSeven $");

    /** Unknown file type */
    public static final int FILETYPE_UNKNOWN = 0;

    /** Importable file type */
    public static final int FILETYPE_EXPORT_V1 = 1;

    /**
     * Export format codes are not in version order, for example V2 is 15 and V3 is 2, so compare
     * them only for equality.
     */
    public static final int FILETYPE_EXPORT_V2 = 15;

    /**
     * Codes 4 to 10 belong to other file types, so a new export version needs an unused code.
     */
    public static final int FILETYPE_EXPORT_V3 = 2;

    /**
     * Same numbering rule as the other export versions: treat the code as an identifier, not a
     * rank.
     */
    public static final int FILETYPE_EXPORT_V4 = 3;

    /**
     * Kept apart from codes 0 to 10 so it never collides with the other file types.
     */
    public static final int FILETYPE_EXPORT_V5 = 35;

    /** It's an application bundle (PAR file) */
    public static final int FILETYPE_APPBUNDLE = 4;

    /** It's a rules move file */
    public static final int FILETYPE_RULESMOVE = 5;

    /** It's a non-zip invalid file type */
    public static final int FILETYPE_INVALIDZIP = 6;

    /** This is the response for the original schema archive jar file */
    public static final int FILETYPE_JAR = 8;

    /** This is the response for a schema archive file (daylight) */
    public static final int FILETYPE_SCHEMA_ARCHIVE = 9;

    /** This is the response for a dynamic layer archive */
    public static final int FILETYPE_DL = 10;

    /**
     * Converts a key /dir/dir/key.ext to dir/dir/key.ext This allows a key to be
     * used directly for a zip entry
     */
    public String cleanKeyForEntry(String key);

    /**
    * Copy a PRFile to a java.io.File
    */
    public void copyPRFileToFile(PRFile source, File target) throws java.io.IOException;
    /**
     * Copies a local file into the virtual file system root and returns the copy as a PRFile.
     */
    public PRFile copyFileToVfsRoot(File source) throws java.io.IOException;
  
    /** 
     * For the case where the installer wants to do something explicitly before
     * a pega engine is running, this will attempt to start the pega engine, and
     * result in true if it started.
     */
    public boolean ensureEngineStarted();

    /**
    * Discover the type of a PRFile 
    */
    public int getArchiveType(PRFile inputFile) throws java.io.IOException;

    /**
    * Return a String describing the archive type. Return "unknown" if not
    * valid.
    */
    public String getArchiveTypeString(int type);

    /**
    * Compute the checksum of the input stream
    */
    public long getChecksum(BufferedInputStream bs) throws java.io.IOException;

    /**
    * Get a properties object to hold function/code from the command line
    * Commands are of the form: -key value
    * A value of "" or null is also inserted if only the key is specified
    * Commands are terminated or a value and the next command: -key value -key2
    * Pass the arguments list
    * Pass the initial key value (e.g., "-function")
    * Returns a hashtable of the values
    */
    public Properties getCommandLineHash(String[] args, String initialKey);

    /**
    * Inflate a compressed stream stored in a file to an output stream
    */
    public void inflate(PRFile source, PRFile target) throws java.io.IOException;
    /**
     * Retained only for existing callers; it is deprecated.
     */
    @Deprecated
    public void initEngineForVfs();
    
    /**
     * Returns whether an archive of this type code can be treated like a PAR.
     */
    public boolean isArchiveParLike(int archiveType);

    /**@deprecated this UNZIP_OPTS for setting staging directories are no longer needed*/
    @Deprecated
    public void setStageDirectory(String directory, boolean init);
    /**
     * Sets the staging directory without the deprecated init flag.
     */
    public void setStageDirectory(String directory);
    
    /**
     * Reports the engine state without trying to start the engine, unlike ensureEngineStarted.
     */
    public boolean isEngineStarted(); 
  
    /**
     * Substitute values in parText with values in props.
     */
    public String parseSubstitutions(String parText, Properties props);

    /**
     * Same as copyFileToVfsRoot, but returns the internal PRFile type.
     */
    PRFileInternal copyFileToVfsRootInternal(File file) throws IOException;
}
