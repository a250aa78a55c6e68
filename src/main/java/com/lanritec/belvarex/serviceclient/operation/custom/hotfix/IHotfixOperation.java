/*
 * Contract each hotfix sub-operation meets: validate its parameters, then report the files to
 * send. It also holds the shared parameter key names and the zip suffix.
 */
package com.lanritec.belvarex.serviceclient.operation.custom.hotfix;

import com.lanritec.belvarex.serviceclient.exception.InvalidParametersException;

import java.io.File;
import java.util.List;

/**
 *  Custom Hot-Fix Operation contract
 *
 */
public interface IHotfixOperation {

	String VERSION = "$Id: IHotfixOperation.java 173494 2016-02-01 05:17:53Z DevUserB $";

	/**
	 * Callers compare this against lower-cased file names, so it must stay lower-case.
	 */
	String ZIP = ".zip";

	String DL_FILE_PATH = "dlFilePath";
	
	String CATALOG_PATH = "catalogPath";

	String OUTPUT_FILENAME = "outputFileName";

	void validateInputParameters() throws InvalidParametersException;

	List<File> attachments();
	
}
