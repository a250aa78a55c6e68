package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;

import java.io.IOException;

public interface Import {

	public static final String VERSION = ModuleVersion.register ("$Id: Import.java 0 2019-10-10 14:59:48Z - $");

	/**
	 * Imports an archive.
	 * 
	 * @param archive - the archive to be imported
	 * @throws IOException if reading from the import archive fails.
	 * @throws PRException if anything goes wrong...
	 * @deprecated
	 */
	@Deprecated
	void importPegaArchive(PegaArchive archive) throws IOException, PRException;

	/**
	 * Get the mgmt log associated with this import.
	 * @return - the mgmt log.
	 */
	MgmtLog getLog();

}
