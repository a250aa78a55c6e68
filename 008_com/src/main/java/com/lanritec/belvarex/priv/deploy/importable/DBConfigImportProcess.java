package com.lanritec.belvarex.priv.deploy.importable;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Set;

public interface DBConfigImportProcess extends ImportProcess {

  public final static String VERSION = ModuleVersion.register(
          "$Id$");

  /**
   * Must run before the name sets below are read, so that they match the target system.
   */
  public void synchronizeDBNames();

  /**
   * 
   * @return Database config instances that are invalid
   */
  public Set<String> getInvalidDbNames();

  /**
   * 
   * @return Database config instances that are available in the source system, but missing in the target system
   */
  public Set<String> getMissingDbNames();

  /**
   * 
   * @return Database config instances that need to be inserted
   */
  public Set<String> getDbNamesToInsert();

  /**
   * 
   * @return Database config instances that need to be updated
   */
  public Set<String> getDbNamesToUpdate();

  public Set<String> getValidDbNames();
}
