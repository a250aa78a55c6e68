/*
 * Hotfix sub-operation with no parameter checks and no attachments.
 */
package com.lanritec.belvarex.serviceclient.operation.custom.hotfix;

import com.lanritec.belvarex.serviceclient.exception.InvalidParametersException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 *  Custom Hot-Fix Operation
 *
 */
public class HotfixRollbackOperation extends AbstractHotfixOperation {

	private static final String VERSION="$Id: HotfixRollbackOperation.java 173494 2016-02-01 05:17:53Z DevUserB $";	
	
	public HotfixRollbackOperation(Map<String, String> hotfixParameters) {
		// The parameter map is kept by the base but is never read in this class.
		super(hotfixParameters);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void validateInputParameters() throws InvalidParametersException {
		//intentionally left blank
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<File> attachments() {
		// Each call returns a new empty read-only list and never consults the inherited
		// attachments field.
		return Collections.<File>unmodifiableList(new ArrayList<File>());
	}

}
