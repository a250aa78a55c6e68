package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.PegaArchiveException;

/**
 * This is an archive whose instances are listed by its Inventory and read back as pages.
 */
public abstract interface PegaArchive extends Importable
{
	static final String VERSION = ModuleVersion.register("$Id: PegaArchive.java 85673 2014-03-31 18:42:29Z JohnDoe $");

	/**
	 * This is deprecated. Use the information the Inventory provides instead.
	 */
	@Deprecated
	ArchiveInfo getArchiveInfo();

	/**
	 * This is the inventory of every instance in the archive.
	 */
	Inventory  getInventory();
	/**
	 * Obtains the instance whose key matches.
	 *
	 * @param key - key of the format className:ruleSet!ruleName
	 * @return rule page, or null if no rule matches the key.
	 * @exception none.
	 */

	ClipboardPage      getPage(String key) 
	throws PegaArchiveException;

	/**
	 * Obtains the instance whose key matches.
	 *
	 * @param inventoryInstance - inventory instance used to determine if there are multiple instances for key
	 * @return rule page, or null if no rule matches the key.
	 * @exception none.
	 */

	ClipboardPage      getPage(Inventory.InventoryInstance inventoryInstance)
	throws PegaArchiveException; 

	/**
			 * Adds an existing persisted archive.  Needs to handle smarts about locked updates and/or aged.
			 * @param inventoryItem - instance to add.
			 * @exception none.
			 */
	void putPage(ClipboardPage inventoryItem)
	throws PegaArchiveException; 

	/**
				 * Adds an existing persisted archive.  Needs to handle smarts about locked updates and/or aged.
				 * @param instanceItem - instance to add.
				 * @exception none.
				 */
	void putTemplate(ClipboardPage instanceItem)
	throws PegaArchiveException; 

	/**
	 * This is the size of the instance most recently read by getPage.
	 */
	int getSizeOfLastInstanceRead();

	/**
	 * This is deprecated. Use getInventory().size().
	 */
	@Deprecated
	int size();
}
