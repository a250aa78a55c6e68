/*
 * Shared base for the hotfix sub-operations. It holds the parameter map given at construction and
 * an attachment list that only validation fills. Subclasses look up values by the IHotfixOperation
 * key constants and return a read-only view of the list.
 */
package com.lanritec.belvarex.serviceclient.operation.custom.hotfix;

import com.lanritec.belvarex.serviceclient.exception.InvalidParametersException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *  Abstract Custom Hot-Fix Operation
 *
 */
public abstract class AbstractHotfixOperation implements IHotfixOperation {

	private static final String VERSION="$Id: AbstractHotfixOperation.java 173494 2016-02-01 05:17:53Z DevUserB $";	

	/**
	 * The map is stored as passed in, not copied.
	 */
	protected final Map<String, String> hotfixParameters;
	
	/**
	 * The list starts empty; each successful validateDLFilePath call appends one file, so a second
	 * call adds the same file again.
	 */
	protected final List<File> attachments = new ArrayList<>();
	
	public AbstractHotfixOperation(Map<String, String> hotfixParameters) {
		this.hotfixParameters = hotfixParameters;
	}

	/**
	 * validates the DL file path input parameter for all the required ZIP attachments
	 * 
	 * @throws InvalidParametersException
	 */
	protected void validateDLFilePath() throws InvalidParametersException {
		String dlFilePath = hotfixParameters.get(IHotfixOperation.DL_FILE_PATH);

		// A null path and an empty path are both treated as missing.
		if (dlFilePath == null || dlFilePath.length() == 0) {
			throw new InvalidParametersException("hotfix.dlFilePath must be specified.");
		} else {
			File dlFile = new File(dlFilePath);
			if (!dlFile.exists()) {
				throw new InvalidParametersException("File '" + dlFile.getAbsolutePath() + "' not found");
			}
			// The extension check runs on the lower-cased file name, so report.ZIP passes and
			// report.zip.bak fails.
			if (!(dlFile.getName().toLowerCase().endsWith(IHotfixOperation.ZIP))) {
				throw new InvalidParametersException("File '" + dlFile.getName()
						+ "' should have valid extension i.e '" + IHotfixOperation.ZIP + "'");
			}
			// The file is added only after both the existence check and the extension check pass.
			attachments.add(dlFile);
		}
	}
	
}
