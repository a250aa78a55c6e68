package com.lanritec.belvarex.deploy.internal.importable;

import com.lanritec.belvarex.deploy.external.util.IFileHolder;
import com.lanritec.belvarex.priv.rulemgmt.Importable;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;

import java.io.Serializable;
import java.util.Properties;

public interface ImportableStrategyDataModel<T extends Importable> extends Serializable {

	@SuppressWarnings("hiding")
	final String VERSION = "$Id:$";
	
	/**
	 * Creates a T and opens it using the given archive file and properties
	 * 
	 * @param archiveFile
	 * @param propFile
	 * @throws InvalidStreamError
	 */
	public T getArchiveImportable(IFileHolder archiveFile, Properties propFile) throws InvalidStreamError;

}
