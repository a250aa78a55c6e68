/*
 * Hotfix sub-operation that requires the dlFilePath parameter to name an existing .zip file and
 * sends that file as its attachment.
 */
package com.lanritec.belvarex.serviceclient.operation.custom.hotfix;

import com.lanritec.belvarex.serviceclient.exception.InvalidParametersException;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 *  Custom Hot-Fix Operation
 *
 */
public class HotfixGenerateDDLOperation extends AbstractHotfixOperation {

	private static final String VERSION="$Id: HotfixGenerateDDLOperation.java 173494 2016-02-01 05:17:53Z DevUserB $";	

	public HotfixGenerateDDLOperation(Map<String, String> hotfixParameters) {
		super(hotfixParameters);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void validateInputParameters() throws InvalidParametersException {
		// On success this fills the inherited list. It throws InvalidParametersException for a
		// missing path, an absent file or a wrong extension.
		validateDLFilePath();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<File> attachments() {
		// This is a read-only view of the inherited list, so it stays empty until validation has
		// run.
		return Collections.<File>unmodifiableList(attachments);
	}

}
