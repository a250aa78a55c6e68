/*
 * Builds the POST request for the UPDATEDASS operation, which uploads JSON files as attachments.
 * validateInputParameters splits the comma-separated filePath parameter and requires every entry
 * to exist. It gathers .json files named directly or found under named directories, and it fails
 * if none were gathered. attachments() exposes the result read-only once validation has filled it.
 */
package com.lanritec.belvarex.serviceclient.operation.custom;

import com.lanritec.belvarex.serviceclient.HttpMethod;
import com.lanritec.belvarex.serviceclient.LogHelper;
import com.lanritec.belvarex.serviceclient.PRPCOperation;
import com.lanritec.belvarex.serviceclient.RequestParameters;
import com.lanritec.belvarex.serviceclient.exception.InvalidParametersException;
import com.lanritec.belvarex.serviceclient.operation.AbstractOperation;
import com.lanritec.belvarex.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * 
 * This class extends {@link AbstractOperation} to provide an {@link Operation}
 * which is to update DASS
 * 
 * 
 */
public class ApplyDassOperation extends AbstractOperation {

	@SuppressWarnings("unused")
	private static final String VERSION = "$Id:$";

	private final static LogHelper oLog = new LogHelper(ApplyDassOperation.class);

	/**
	 * Request parameter key whose value is one path or a comma-separated list of paths.
	 */
	private final static String FILE_PATH = "filePath";

	/* List of JSON files which need to be attached */
	private List<File> attachments = new ArrayList<>();

	/**
	 * 
	 * @param aRequestParameters
	 *            The {@link RequestParameters} to use.
	 */
	public ApplyDassOperation(RequestParameters aRequestParameters) {
		super(aRequestParameters);
	}

	@Override
	public PRPCOperation getOperation() {
		return PRPCOperation.UPDATEDASS;
	}

	@Override
	public HttpMethod httpMethodType() {
		return HttpMethod.POST;
	}

	@Override
	public void validateInputParameters() throws InvalidParametersException {
		// Base validation runs before any file-system check, so its errors come first.
		super.validateInputParameters();

		oLog.debug("{}:Validating Paramaters for ", systemName());

		String filePath = requestParameters().get(FILE_PATH);

		// Both an absent key and an empty string end validation here.
		if (filePath == null || filePath.isEmpty()) {
			throw new InvalidParametersException("Please provide a valid value to updateDASS file path");
		}

		// For example, "x.json, dir" yields "x.json" and " dir"; each piece is trimmed below.
		String[] listoffiles = filePath.split(",");

		for (String path : listoffiles) {
			File file = new File(path.trim());
			if (!file.exists()) {
				// The message shows the trimmed path held by the File.
				throw new InvalidParametersException("Invalid path " + file);
			}
			if (file.isFile()) {
				validateFile(file);
			}
			if (file.isDirectory()) {
				validateDirectory(file);
			}
		}
		// Fails when every entry was skipped, for example a single text file or a directory with
		// no json files.
		if (attachments.isEmpty()) {
			throw new InvalidParametersException(
					"Input files/directories are not valid. Please provide a valid json file or a directory that contains json files.");
		}
	}

	private void validateFile(File file) {
		String extension = FilenameUtils.getExtension(file.getName());
		// The comparison ignores case, so "data.JSON" is kept, while "data" has an empty extension
		// and is only logged.
		if (!"json".equalsIgnoreCase(extension)) {
			oLog.warn("Ignoring " + file.getPath() + " as it is not a JSON file.");
		} else {
			attachments.add(file);
		}
	}

	private void validateDirectory(File file) {
		// An empty result from the project FileUtils is a warning, not an error; the final
		// emptiness check decides.
		Collection<File> allFiles = FileUtils.listFiles(file, new String[] { "json" }, true);
		if (allFiles.isEmpty()) {
			oLog.warn(file.getPath() + " doesn't contain json files.");
		} else {
			attachments.addAll(allFiles);
		}
	}

	@Override
	public List<File> attachments() {
		// Callers get a view they cannot modify, backed by the list filled during validation.
		return Collections.unmodifiableList(attachments);
	}

	@Override
	public String responseType() {
		return "json";
	}

}
