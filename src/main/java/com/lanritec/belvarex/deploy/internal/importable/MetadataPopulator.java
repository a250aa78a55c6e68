/*
 * Declares a single operation that fills in an ArchiveMetadataImpl and may fail with PRException;
 * implementations must be serializable.
 */
package com.lanritec.belvarex.deploy.internal.importable;

import com.lanritec.belvarex.deploy.internal.archive.metadata.ArchiveMetadataImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;

import java.io.Serializable;

public interface MetadataPopulator extends Serializable {

	@SuppressWarnings("hiding")
	final String VERSION = ModuleVersion.register("$Id$");

	/**
	 * Populates the archives metadata
	 * 
	 * @param AMI
	 * @throws PRException 
	 */
	public void populateMetadata(ArchiveMetadataImpl AMI) throws PRException;
}
