package com.lanritec.belvarex.exec.external.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.PRFile;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Set;

/**
 * Each operation has overloads for both PRFile and java.io.File, and they should be kept in step.
 */
public abstract interface OSFileUtils
{
  static final String VERSION = ModuleVersion.register("$Id: OSFileUtils.java 121924 2015-01-27 06:43:39Z DevUserThree $");
  
  public abstract boolean deleteDirectory(PRFile aDirectory, String aName, boolean aFlag)
    throws IOException;
  
  public abstract boolean deleteDirectory(File aDirectory, String aName, boolean aFlag)
    throws IOException;
  
  public abstract boolean deleteDirectory(PRFile aDirectory, boolean aFlag);
  
  public abstract boolean deleteDirectory(File aDirectory, boolean aFlag);
  
  public abstract boolean deleteSubDirectory(PRFile aDirectory, boolean aFlag);
  
  public abstract boolean deleteSubDirectory(File aDirectory, boolean aFlag);
  
  public abstract boolean deleteTempFiles(PRFile aDirectory, String aPrefix, String aSuffix);
  
  public abstract boolean deleteTempFiles(File aDirectory, String aPrefix, String aSuffix);
  
  /**
   * Only a PRFile overload exists for deleting with a name set.
   */
  public abstract boolean deleteDirectory(PRFile aDirectory, boolean aFlag, Set<String> aNames);
  
  public abstract boolean copyDirectory(PRFile aSource, PRFile aTarget, boolean aFlag)
    throws IOException;
  
  public abstract boolean copyDirectory(File aSource, File aTarget, boolean aFlag)
    throws IOException;
  
  public abstract boolean copyFile(PRFile aSource, PRFile aTarget, boolean aFlag)
    throws IOException;
  
  public abstract boolean copyFile(File aSource, File aTarget, boolean aFlag)
    throws IOException;
  
  public abstract PRFile copyToPRFile(String aContent, String aDirectory, String aFileName, String aExtension, String aEncoding, boolean aFlag)
    throws IOException;
  
  public abstract File copyToFile(String aContent, String aDirectory, String aFileName, String aExtension, String aEncoding)
    throws IOException;
  
  public abstract File writeFile(String aContent, String aDirectory, String aFileName, String aExtension, String aEncoding, boolean aFlag)
    throws IOException;
  
  /**
   * Returns an open Writer rather than a File; the caller must release it, for example through
   * closeFile.
   */
  public abstract Writer writeFile(String aContent, String aDirectory, String aFileName, String aExtension, String aEncoding, boolean aFirstFlag, boolean aSecondFlag)
    throws IOException;
  
  /**
   * Appends to a writer that is already open.
   */
  public abstract Writer writeFile(Writer aWriter, String aContent)
    throws IOException;
  
  public abstract void closeFile(Writer aWriter)
    throws IOException;
  
  public abstract String copyToString(PRFile aFile, String aEncoding);
  
  public abstract String copyToString(File aFile, String aEncoding);
  
  public abstract PRFile writePRJavaSource(String aContent, String aDirectory, String aFileName, String aExtension, String aEncoding, boolean aFlag)
    throws IOException;
  
  public abstract File writeJavaSource(String aContent, String aDirectory, String aFileName, String aExtension, String aEncoding)
    throws IOException;
}
