/*
 * Declares a file-system contract with no implementation here, so all behaviour lives in
 * implementing classes. Most operations come in pairs, one taking PRFile and one taking
 * java.io.File. Results are a boolean, a created PRFile or File, a String, or a Writer. The
 * Writer-returning writeFile, the Writer-taking writeFile and closeFile form an open, append and
 * close sequence on a single Writer.
 */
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
  /**
   * Interface fields are implicitly public, static and final, so this value is fixed once the
   * register call returns during interface initialization.
   */
  static final String VERSION = ModuleVersion.register("$Id: OSFileUtils.java 121924 2015-01-27 06:43:39Z DevUserThree $");
  
  public abstract boolean deleteDirectory(PRFile aDirectory, String aMask, boolean aRecurse)
    throws IOException;
  
  public abstract boolean deleteDirectory(File aDirectory, String aMask, boolean aRecurse)
    throws IOException;
  
  /**
   * Unlike the masked overloads above, these declare no checked exception, so implementations
   * cannot throw IOException from them.
   */
  public abstract boolean deleteDirectory(PRFile aDirectory, boolean aRecurse);
  
  public abstract boolean deleteDirectory(File aDirectory, boolean aRecurse);
  
  public abstract boolean deleteSubDirectory(PRFile aDirectory, boolean aRecurse);
  
  public abstract boolean deleteSubDirectory(File aDirectory, boolean aRecurse);
  
  public abstract boolean deleteTempFiles(PRFile aDirectory, String aPrefix, String aSuffix);
  
  public abstract boolean deleteTempFiles(File aDirectory, String aPrefix, String aSuffix);
  
  /**
   * Only a PRFile overload exists for deleting with a name set.
   */
  public abstract boolean deleteDirectory(PRFile aDirectory, boolean aRecurse, Set<String> aNames);
  
  public abstract boolean copyDirectory(PRFile aSource, PRFile aTarget, boolean aRecurse)
    throws IOException;
  
  public abstract boolean copyDirectory(File aSource, File aTarget, boolean aRecurse)
    throws IOException;
  
  public abstract boolean copyFile(PRFile aSource, PRFile aTarget, boolean aForce)
    throws IOException;
  
  public abstract boolean copyFile(File aSource, File aTarget, boolean aForce)
    throws IOException;
  
  /**
   * Only the PRFile-returning variant takes aIsInternal; the File variant below has no such flag.
   */
  public abstract PRFile copyToPRFile(String aPathName, String aFileName, String aFileExtension, String aFileContent, String aEncoding, boolean aIsInternal)
    throws IOException;
  
  public abstract File copyToFile(String aPathName, String aFileName, String aFileExtension, String aFileContent, String aEncoding)
    throws IOException;
  
  /**
   * aWriteUTF8Sig is the only parameter separating this from copyToFile's signature.
   */
  public abstract File writeFile(String aPathName, String aFileName, String aFileExtension, String aFileContent, String aEncoding, boolean aWriteUTF8Sig)
    throws IOException;
  
  /**
   * Returns an open Writer rather than a File; the caller must release it, for example through
   * closeFile.
   */
  public abstract Writer writeFile(String aPathName, String aFileName, String aFileExtension, String aFileContent, String aEncoding, boolean aWriteUTF8Sig, boolean aClose)
    throws IOException;
  
  /**
   * Appends to a writer that is already open.
   */
  public abstract Writer writeFile(Writer aWriter, String aContent)
    throws IOException;
  
  public abstract void closeFile(Writer aWriter)
    throws IOException;
  
  /**
   * Neither copyToString overload declares IOException, so implementations must handle checked
   * read failures themselves.
   */
  public abstract String copyToString(PRFile aFile, String aEncoding);
  
  public abstract String copyToString(File aFile, String aEncoding);
  
  public abstract PRFile writePRJavaSource(String aPathName, String aFileName, String aFileExtension, String aFileContent, String aEncoding, boolean aIsInternal)
    throws IOException;
  
  public abstract File writeJavaSource(String aPathName, String aFileName, String aFileExtension, String aFileContent, String aEncoding)
    throws IOException;
}
