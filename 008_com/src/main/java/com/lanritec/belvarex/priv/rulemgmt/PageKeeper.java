package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.PegaArchiveException;

/**
 * This provides saved pages by key from a dumped file.
 */
public interface PageKeeper {

	static final String VERSION = ModuleVersion.register("$Id: PageKeeper.java 198769 2016-06-17 16:11:12Z JohnDoe $");
	// Return the page version of the component referred by key.
	ClipboardPage getPage(String key) throws PegaArchiveException;

	// Returns the file name from which pages are dumped.
	public String getFileName();

}
