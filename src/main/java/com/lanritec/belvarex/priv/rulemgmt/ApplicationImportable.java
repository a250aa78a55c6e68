package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;

import java.util.Map;

/**
 * Represents a ruleset archive, or PegaArchive. Contains all the inventory and
 * import functionality for the archive file and its components
 * 
 */
public interface ApplicationImportable extends ImportableBundle
{
  String VERSION = ModuleVersion.register("$Id: ApplicationImportable.java 155019 2015-09-23 13:50:11Z DevCharlie $");
  

  /**
   * This returns the archive that holds the schema changes that importSchema applies.
   */
  public Importable getSchemaArchive();
  
  /**
   * Gets configuration archive containing pega-DBStructure and pega-DBConfig folders
   * @return DB Config archive
   */
  public Importable getDBConfigArchive();
  
  /**
   * Performs rule import
   * 
   * @return true if done, false otherwise (will run in background)
   * @throws PRException 
   */
  public boolean importRules() throws PRException;
  
  /**
   * Performs codeset import
   * 
   * @return true if done, false otherwise (will run in background)
   * @throws PRException 
   */
  public boolean importCode() throws PRException;
  
  /**
   * Performs schema changes
   * 
   * @return true if done non-blocking, false otherwise (will run in background)
   * @throws PRException 
   */
  public boolean importSchema() throws PRException;
          
  /**
   * Performs populating new columns and starts data migration
   * 
   * @return true if done, false otherwise (will run in background)
   * @throws PRException 
   */
  public boolean populateColumns() throws PRException;
          
  /** Import all extracted files from a pega* archive zip file
   * @throws PRException 
   */
  public void importProductInfo() throws PRException; 
  
  /** Set import to override the current rules and code.
   */
  public void setOverride();
  
  /**
   * Set import to skip this archive.
   */
  public void setSkip();
  
  /**
   * Check uf current archive contains DB Structure
   * @return true if archive contains folder pega-DBStructure
   */
  public boolean hasDBConfigArchive();
  
  /**
   * This writes to the given MgmtLog, so callers can gather the DB config import messages next to
   * the other import steps.
   */
  public void importDBConfig(MgmtLog log) throws PRException;
  
  /**
   * When performUpdates is false, the name sets are still computed, which lets a caller preview
   * the result before anything is changed.
   */
  public DBNamesSynchronizationResult synchronizeDBNames(boolean performUpdates) throws PRException;
  
  /**
   * This returns the old-to-new table names that were set through Importable.setTableRenameMap.
   */
  public Map<String, String> getRenameTables();

  
}
