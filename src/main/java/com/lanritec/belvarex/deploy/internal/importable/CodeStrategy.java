package com.lanritec.belvarex.deploy.internal.importable;

import com.lanritec.belvarex.deploy.internal.archive.JavaArchiveImpl;

/**
 * Imports contained by a jar file
 *
 */
public interface CodeStrategy extends FileStrategy<JavaArchiveImpl> {

    public final static String VERSION = "$Id:$";
    
    /**
     * True when the source is a directory of code instead of one jar archive; codeset name,
     * existence checks and import path all branch on it.
     */
    boolean isDir();
    
}
