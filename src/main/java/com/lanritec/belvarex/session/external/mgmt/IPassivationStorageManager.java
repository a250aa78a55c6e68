package com.lanritec.belvarex.session.external.mgmt;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This interface defines the externally visible methods for the passivation storage manager.
 *
 */
public interface IPassivationStorageManager {
  /**
   * Registers this interface's revision string.
   */
  public static final String VERSION = ModuleVersion.register("$Id: IPassivationStorageManager.java 143960 2015-07-13 14:58:03Z SamPoe $");
  
  /**
   * enum to indicate the source of persistent Requestor storage
   */
  public enum PassivationStorageOption {
    /**
     * Keeps passivated requestors in the database.
     */
    DATABASE,
    /**
     * Keeps passivated requestors on the file system.
     */
    FILESYSTEM,
    /**
     * Uses the embedded store.
     */
    EMBEDDED,
    /**
     * Uses a store supplied by configuration.
     */
    CUSTOM
  }
  
  /**
   * Name of the setting that selects the persistent requestor storage
   */
  public static final String PERSIST_REQUESTOR_STORAGE_SETTING = "initialization/persistrequestor/storage"; //NON-NLS-1$
  
  /**
   * Get the passivation storage instance.
   */
  public PassivationStorage getPassivationStorage();

  /**
   * Write startup message.
   */
  public void writeStartupMessage();
  
  /**
   * Sets the passivation storage option for JUnit only.
   * 
   * @param passivationStorageOption passivation storage option
   */
  public void setPassivationStorageOptionForJUnitOnly(PassivationStorageOption passivationStorageOption);
  
  /**
   * Gets the passivation storage option.
   *
   * @return passivation storage option enum
   */
  public PassivationStorageOption getPassivationStorageOption();
}
