package com.lanritec.belvarex.internal.bootstrap.phase2.util;

import com.lanritec.belvarex.internal.bootstrap.phase2.ResourceEntry;
import com.lanritec.belvarex.internal.bootstrap.phase2.jdbc.JarWriterConnection;
import com.lanritec.belvarex.internal.bootstrap.phase2.jdbc.JdbcJarWriter;
import com.lanritec.belvarex.pub.PRBootstrapIOException;

import java.net.URL;
import java.util.Date;
import java.util.List;

/**
 * Access to the code-set jars held in the database, for loading them and reading them back.
 */
public interface JarLoaderDataSource
{
  public static final String VERSION = "$Id: JarLoaderDataSource.java 148554 2015-08-12 16:03:40Z devuser1 $";
  
  /**
   * Checking if a jar from a codeset with the specified name version can be successfully loaded into the database 
   * @param aCodeSet code set name specified by the user
   * @param aCodeSetVersion jar files version
   * @param aPatchDate patch date of the code set to load
   * @return 0 - if the patch does not exist in the table , 1 - if the patch exists in the table , 2 - if a later patch exists in table
   **/
  public int validatePatch(String aCodeSet, String aCodeSetVersion, Date aPatchDate);

  /**
   * True when any jar of the given code set name and version is already stored.
   */
  public boolean isCodeSetLoaded(String aCodeSet, String aCodeSetVersion);

  /**
   * Returns the _pegainf_/jar.signature entry of a jar in the code set version, or null when none
   * is stored.
   */
  public JdbcJarWriter.ResourceEntry readSignature(String aJar, String aCodeSet, String aCodeSetVersion);

  public List<URL> listEntries(String jar) throws PRBootstrapIOException;

  /**
   * Picks the best stored entry for the name and usage.
   */
  public ResourceEntry readBestEntry(int aUsage, String aName) throws PRBootstrapIOException;

  /**
   * Connection used to write jar entries into the table.
   */
  public JarWriterConnection getWriteConnection();

  public void shutdown();
}
