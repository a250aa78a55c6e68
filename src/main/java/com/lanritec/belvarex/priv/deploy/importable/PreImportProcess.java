package com.lanritec.belvarex.priv.deploy.importable;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;

import java.util.List;

/**
 * Represents a component which can be imported as part of an archive.
 * This component is a "pre-import check" -- it performs checks on the inventory
 * for conditions which should stop the import.
 */
public interface PreImportProcess extends ImportProcess {
	public static final String VERSION = ModuleVersion.register("$Id: PreImportProcess.java 0 2019-10-10 14:59:43Z - $");
    public static final String COPYRIGHT = "Copyright (c) 2017  Example Vendor";

    /**
     * The ForMT lists gather items that blocked or conflicted during validation;
     * hasMTValidationErrors summarises them.
     */
    public List<String> getBlockedCodeArchivesForMT();
    public List<String> getBlockedSchemaArchivesForMT();
    public List<Inventory.InventoryInstance> getBlockedRulesForMT();
    public List<Inventory.InventoryInstance> getRestrictedRulesForMT();
    public List<Inventory.InventoryInstance> getConflictingDuplicatesForMT();
    public List<Inventory.InventoryInstance> getConflictingWorkObjectsForMT();
    /**
     * This list carries no ForMT suffix, unlike the lists above it.
     */
    public List<Inventory.InventoryInstance> getRulesInConflictingRuleSets();
    public boolean hasMTValidationErrors();
}
