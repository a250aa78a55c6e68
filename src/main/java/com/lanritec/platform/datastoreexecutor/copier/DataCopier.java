package com.lanritec.platform.datastoreexecutor.copier;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.datastore.model.DataArchivalBatch;

/**
 * Contract for copying archival data to a remote location, either everything qualified or one
 * given batch.
 */
public interface DataCopier {

	static final String VERSION = ModuleVersion.register("$Id:DataCopier.java$");

	/**
	 * Method that copies all the qualified cases to remote location.
	 * @param location - Remote location for archiving cases
	 */
	public void doCopy(String location);

	/**
	 * Method that copies all the qualified cases to remote location.
	 * @param batch - batch that has to be copied to remote location
	 * @param location - Remote location for archiving cases
	 */
	public void doCopy(DataArchivalBatch batch, String location);
}
