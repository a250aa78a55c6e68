/*
 * Hotfix sub-operation that checks that the catalogPath parameter names an existing .zip file,
 * then offers that file as its only attachment.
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
public class HotfixScanOperation extends AbstractHotfixOperation {

	private static final String VERSION="$Id: HotfixScanOperation.java 173494 2016-02-01 05:17:53Z DevUserB $";	

	public HotfixScanOperation(Map<String, String> hotfixParameters) {
		super(hotfixParameters);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void validateInputParameters() throws InvalidParametersException {
		// These are the same checks as the base class's validateDLFilePath, applied to the catalog
		// path key instead.
		String catalogPath = hotfixParameters.get(IHotfixOperation.CATALOG_PATH);

		// A null path and an empty path are rejected alike.
		if (catalogPath == null || catalogPath.length() == 0) {
			throw new InvalidParametersException("hotfix.catalogPath must be specified.");
		} else {
			File catalogFile = new File(catalogPath);
			
			if (!catalogFile.exists()) {
				throw new InvalidParametersException("File '" + catalogFile.getAbsolutePath() + "' not found");
			}
			// The name is lower-cased first, so catalog.ZIP passes while catalog.zip.old fails.
			if (!(catalogFile.getName().toLowerCase().endsWith(IHotfixOperation.ZIP))) {
				throw new InvalidParametersException("File '" + catalogFile.getName()
						+ "' should have valid extension i.e '" + IHotfixOperation.ZIP + "'");
			}
			// The file is appended only after both checks pass; validating twice would list it
			// twice.
			attachments.add(catalogFile);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<File> attachments() {
		// This view is empty until validateInputParameters has succeeded.
		return Collections.<File>unmodifiableList(attachments);
	}
}
