/*
 * Hotfix sub-operation that checks the dlFilePath parameter for an existing .zip file and attaches
 * it.
 */
package com.lanritec.belvarex.serviceclient.operation.custom.hotfix;

import com.lanritec.belvarex.serviceclient.exception.InvalidParametersException;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Custom Hot-Fix Operation
 *
 */
public class HotfixInstallOperation extends AbstractHotfixOperation {

	private static final String VERSION = "$Id: HotfixInstallOperation.java 173494 2016-02-01 05:17:53Z DevUserB $";
	
	public HotfixInstallOperation(Map<String, String> hotfixParameters) {
		super(hotfixParameters);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void validateInputParameters() throws InvalidParametersException {	
		// All checks and the attachment step come from the shared base method, so any change there
		// applies here too.
		validateDLFilePath();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<File> attachments() {
		// The caller gets a read-only view; the file appears only after validateInputParameters
		// has succeeded.
		return Collections.<File> unmodifiableList(attachments);
	}
}
