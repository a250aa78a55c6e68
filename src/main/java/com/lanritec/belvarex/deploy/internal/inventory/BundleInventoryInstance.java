/*
 * Extends importable inventory entries so each entry also exposes its backing archive file.
 */
package com.lanritec.belvarex.deploy.internal.inventory;

import com.lanritec.belvarex.deploy.external.util.IFileHolder;
import com.lanritec.belvarex.priv.rulemgmt.ImportableInventory;

public interface BundleInventoryInstance extends ImportableInventory.ImportableInventoryInstance
{

    IFileHolder getFile();
}
