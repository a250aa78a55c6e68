package com.lanritec.belvarex.deploy.internal.importable;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Importable;

import java.io.IOException;
import java.io.Serializable;

/**
 * The source for an Importable for the ImportProcess. This separates the creation of the Importable from the process that operates on it.
 */
public interface ImportableSource extends Serializable {
	@SuppressWarnings("hiding")
	final String VERSION = ModuleVersion.register("$Id$");

	/**
	 * Called to open any necessary resources in preparation for the Import Process
	 * 
	 * @throws IOException
	 */
	public void open() throws IOException;

	/**
	 * Returns the Importable prepared by open(); call open() first.
	 */
	public Importable getImportable();

}
