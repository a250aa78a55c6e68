package com.lanritec.belvarex.priv.deploy.importable;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;

import java.util.List;

/**
 * This is to preview the information about what artifacts will be impacted in 
 * source and target machine if this import is successful
 */
public interface PreImportProcess extends ImportProcess{

	/** Current Source Version **/
	public static final String VERSION = ModuleVersion.register("$Id$");	
	
	/**
	 * Lists of code and schema archives in the import that are blocked; each list may be empty,
	 * and hasMTValidationErrors reports whether any MT validation failed.
	 */
	List<String> getBlockedCodeArchivesForMT();
	List<String> getBlockedSchemaArchivesForMT();
	/**
	 * Instance lists from the inventory that the MT checks flagged as blocked, restricted or
	 * conflicting.
	 */
	List<Inventory.InventoryInstance> getBlockedRulesForMT();
	List<Inventory.InventoryInstance> getRestrictedRulesForMT();
	List<Inventory.InventoryInstance> getConflictingDuplicatesForMT();
	List<Inventory.InventoryInstance> getConflictingWorkObjectsForMT();
	List<Inventory.InventoryInstance> getRulesInConflictingRuleSets();
	boolean hasMTValidationErrors();	
}
