package com.lanritec.belvarex.deploy.external.util;

import com.lanritec.belvarex.priv.deploy.FileHolder;

import java.io.IOException;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

/**
 * An interface for access to a FileHolder instance. The goal of this
 * interface is to expose just those methods and fields visible through the
 * file system.
 */
public interface IFileHolder extends FileHolder
{
    /** Version information */
    static final String VERSION = "$Id:$";
    
    /**
     * Gets the current jar file
     * 
     * @return          the current jar file, which may be null
     */
    JarFile getJarFile() throws IOException;
    
    /**
     * Gets the current zip file
     * 
     * @return          the current zip file, which may be null
     */
    ZipFile getZipFile() throws IOException;
    
    /**
     * Determines if the current IFileHolder is a VFS file
     * 
     * @return          true if the current IFileHolder is in VFS, false otherwise
     */
    boolean isVFS();
    
    /**
     * Gets the parent file
     * 
     * @return          the parent file, as an IFileHolder
     */
    @Override
    IFileHolder getParentFile();
    
    /**
     * Gets the specified resolution for the file by the given relative path
     * 
     * @param sFileName The relative path of the file
     * @return          the resolved file
     */
    IFileHolder resolve(String sFileName);
    
    /**
     * Streams out all of the children of the FileHolder instance
     * 
     * @return          the children of this FileHolder
     */
    Stream<IFileHolder> children() throws IOException;
    
    /**
     * Gets the separator character for the current FileHolder instance
     * 
     * @return          the separator character
     */
    char getSeparatorChar();
}
