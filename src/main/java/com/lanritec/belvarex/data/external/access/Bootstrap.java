package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * This interface defines the mechanism for saving the initial set of rules when creating a new db.<br>
 * (Also implement the reverse: updating rules from files)<br>
 */
public interface Bootstrap {
	
  /**
   * Registers this interface's version tag with ModuleVersion when the class loads.
   */
  public static final String VERSION = ModuleVersion.register("$Id: Bootstrap.java 148554 2015-08-12 16:03:40Z FrankLowe $");
	
  /**
   * Save final-state rule (thus the creation date and available date will be the same)
   * @param instances the rule instance
   */
  public void save( ClipboardPage instances)
			throws DatabaseException;

  /**
   * Update an existing final-state rule (don't change the creation date)
   * @param instances the rule instance
   */
  public void update( ClipboardPage instances )
      throws DatabaseException;

  /**
   * Delete an existing final-state rule (instance no longer available)
   * @param instances the rule instance
   */
  public void delete( Inventory.InventoryInstance instances )
			throws DatabaseException;

  /**
   * after all rules have been saved, call this to commit them and update the rulebase
   */
  public void commit()
			throws DatabaseException;

  /**
   * if an error occurs, call this to make sure all rules are removed
   */
  public void destroy()
			throws DatabaseException;
}
