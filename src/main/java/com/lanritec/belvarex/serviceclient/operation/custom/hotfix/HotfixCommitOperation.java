/*
 * Hotfix sub-operation that needs no input checks and sends no files.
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
public class HotfixCommitOperation extends AbstractHotfixOperation {

	private static final String VERSION="$Id: HotfixCommitOperation.java 173494 2016-02-01 05:17:53Z DevUserB $";	
	
	public HotfixCommitOperation(Map<String, String> hotfixParameters) {
		// The base stores the map, but nothing in this class reads it.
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
		// A fresh empty list is built on every call, and the inherited attachments field is
		// ignored.
		return Collections.<File>unmodifiableList(new ArrayList<File>());
	}

}
