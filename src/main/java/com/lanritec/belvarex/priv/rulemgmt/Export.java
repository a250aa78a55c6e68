package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.PegaArchiveException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.NotSupportedException;

import java.util.Set;
import java.util.TreeSet;

/**
 * Export of product or rulesets in pega archive
 */
public interface Export
{
  /**
   * The export methods return false on failure, and most of them do not throw, so callers have to
   * check the returned boolean.
   */
  static final String VERSION = ModuleVersion.register("$Id: Export.java 189301 2016-04-26 08:54:52Z DevEcho $");
  /**
   * Helper routine to export a set of instances to a folder and add them to an existing archive Generally used for the
   * importable bundle
   * 
   * @param invExport The inventory object to export
   * @param bApplyLock Whether to apply locks on the rulesets
   * @return whether there were errors or not
   */
  boolean exportInventory( Inventory invExport, boolean bApplyLock );
  
  /**
   * Replacement for exportInventory for XML exports
   * 
   * @param headers the set of TreeSet<String> of kyes to export
   * @return True if successful, else false
   */
  boolean exportKeys( TreeSet headers );

  /**
   * Export a release directly (does not need inventory -- exports instances by glob pattern)
   * 
   * @param strProduct The product to export
   * @return True if successful, else false
   */
  public boolean exportProduct( String strProduct );

  /**
   * Export a release directly (does not need inventory -- exports instances by glob pattern)
   * 
   * @param strProduct The release to export
   * @param bExportAllInstances If true all versions of rules in the release Are Exported . If false only the valid
   *          rules
   * @param bExportDeclarativeIndices If true exports the declarative index data . If false not
   * @param bExportClasses If true exports all the classes used by the rules . If false not
   * @return True if successful, else false
   * @throws Exception
   */
  boolean exportProduct( String strProduct, boolean bExportAllInstances, boolean bExportDeclarativeIndices, boolean bExportClasses )
    throws Exception;

  /**
   * @return The pega archive object which is being exported to.
   */
  PegaArchive getArchive();

  /**
   * Traverses only Use Case links from source to destination. I.e for a rule X instance of property and that property
   * has display as Y, then the link X->Y is collected by this method
   * 
   * @param strKey The source rule
   * @param database The database to scan with
   * @return The set of links
   */
  Set getUseCaseLinks( String strKey, Database database );

  /**
   * Sets whether to clear locks on rulesets
   * 
   * @param bClearLocks Whether to clear locks
   */
  void setClearLocks( boolean bClearLocks );

  /**
   * Export work or assignment handles to a specified pega archive
   * 
   * @param oHandles The work handles to export to the archive
   */
  public boolean exportHandles( ClipboardPage oHandles ) throws NotSupportedException;

  /**
   * Export a clipboard page to the pega archive
   * 
   * @param oPage The page to export to the archive
   * @return true if the export was successful, false if an error occurred
   */
  public boolean exportPage( ClipboardPage oPage );
  
  /**
   * Deprecated: Please use close() method instead
   */
  @Deprecated
  public void finish() throws PegaArchiveException;
  
  /**
   * Associated closing the archive stream
   * 
   */
  public void close() throws PegaArchiveException;


}
