/*
 * Declares the contract for archival strategies: one archive run with no arguments and one that
 * archives a given batch to a given location, both supplied by subclasses.
 */
package com.lanritec.platform.datastoreexecutor.copier.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.datastore.model.DataArchivalBatch;

public abstract class ArchivalStrategy
{
	private final static String VERSION = ModuleVersion.register("$Id:$");

	public ArchivalStrategy()
	{
		super();
	}

	/**
	 * Method that archives cases
	 */
	public abstract void doArchive();

	public abstract void doArchive(DataArchivalBatch batch, String location);

}
