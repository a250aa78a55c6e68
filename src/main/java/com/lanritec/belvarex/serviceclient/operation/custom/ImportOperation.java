package com.lanritec.belvarex.serviceclient.operation.custom;

import com.google.common.base.Strings;
import com.lanritec.belvarex.serviceclient.HttpMethod;
import com.lanritec.belvarex.serviceclient.LogHelper;
import com.lanritec.belvarex.serviceclient.PRPCOperation;
import com.lanritec.belvarex.serviceclient.RequestParameters;
import com.lanritec.belvarex.serviceclient.exception.InvalidParametersException;
import com.lanritec.belvarex.serviceclient.exception.PRPCServiceRunTimeException;
import com.lanritec.belvarex.serviceclient.operation.AbstractOperation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 
 * This class extends {@link AbstractOperation} to provide an {@link Operation}
 * which is to import the provided archives.
 *
 */
public class ImportOperation extends AbstractOperation {

	private static final String PREFERENCESPATH = "import.preferencespath";
	private static final String INVALIDARCHIVETYPE = "Please provide valid archive path with extension in the import.archivePath. Supported archive types are .zip/.jar files";

	/* Import from repository constants */
	private static final String IMPORT_REPOSITORY_NAME = "import.repositoryName";
	private static final String IMPORT_ARTIFACT_TYPE = "import.artifactType";
	private static final String IMPORT_REPOARCHIVE_PATH = "import.archivePath";

	private static final String IMPORT_PRESERVE_ORDER = "import.preserveOrder";
	private static final String IMPORT_ARCHIVE_PATH = "import.archive.path";
	private static final String IMPORT_FROM_REPOSITORY = "import.importFromRepository";
	private static final String EXCEPTION_NOTE_MUST_BE_SPECIFIED = " must be specified.";
	private static final String EXTENSION_JAR = ".jar";
	private static final String EXTENSION_ZIP = ".zip";
	private static final String PARAMETER_PATH = "path";
	/* Version details. */
	private static final String VERSION = "$Id: ImportOperation.java 165291 2015-11-25 08:44:47Z AlexMorgan $";

	private final static LogHelper oLog = new LogHelper(ImportOperation.class);

	/* List of archive files which need to be imported */
	private final List<File> attachmentsList = new ArrayList<>();

	/**
	 * Instantiate an instance of this with the provided
	 * {@link RequestParameters}
	 * 
	 * @param requestParameters
	 *            The {@link RequestParameters} to use.
	 */
	public ImportOperation(RequestParameters requestParameters) {
		super(requestParameters);
	}

	/**
	 * @see com.lanritec.belvarex.serviceclient.operation.AbstractOperation#getOperation()
	 */
	@Override
	public PRPCOperation getOperation() {
		return PRPCOperation.IMPORT;
	}

	/**
	 * @see com.lanritec.belvarex.serviceclient.operation.AbstractOperation#httpMethodType()
	 */
	@Override
	public HttpMethod httpMethodType() {
		return HttpMethod.POST;
	}

	/**
	 * @see com.lanritec.belvarex.serviceclient.operation.AbstractOperation#validateInputParameters()
	 */
	@Override
	public void validateInputParameters() throws InvalidParametersException {
		super.validateInputParameters();

		oLog.debug("{}:Validating Paramaters for ", systemName());

		// The key is built from the operation name, giving "import.archive" for this class.
		Map<String, String> fileMap = requestParameters.getPropertiesWithIndex(getArchivePathProperty());
		String importFromRepository = requestParameters.getValue(IMPORT_FROM_REPOSITORY);
		if (Strings.isNullOrEmpty(importFromRepository))
			importFromRepository = "false";
		oLog.debug("importFromRepository flag set to " + importFromRepository);
		// Any value other than "true" in any case, including a missing one, selects the local
		// archive path branch.
		if (!"true".equalsIgnoreCase(importFromRepository)) {
			// validate import.archive.path if importFromRepository flag is set
			// to
			// false
			String filePath = fileMap.get(PARAMETER_PATH);
			oLog.debug("{}:Validating Archive Path {}", systemName(), filePath);

			if (Strings.isNullOrEmpty(filePath))
				throw new InvalidParametersException(IMPORT_ARCHIVE_PATH + EXCEPTION_NOTE_MUST_BE_SPECIFIED);

			// Tokens are not trimmed here, so a space after a comma becomes part of the file name.
			StringTokenizer fileNames = new StringTokenizer(filePath, ",");
			while (fileNames.hasMoreTokens())
				validateFiles(fileNames);
			// if all files are invalid(could be all folders or all are files
			// other than archive/jar files), throw exception, as there is no
			// items to import
			if (attachmentsList.isEmpty())
				throw new InvalidParametersException("No valid (zip/jar) files found in path " + filePath);

			// get the preserveOrder flag
			String preserveOrder = requestParameters.getValue(IMPORT_PRESERVE_ORDER);
			// Only the exact lowercase "true" keeps the given order; anything else sorts the
			// archives by entry timestamps.
			if (!"true".equals(preserveOrder)) {
				// call this function to sort archive files according to its
				// timestamp
				sortArchiveFiles(attachmentsList);
			}

		} else {
			// validate import.repositoryName, import.artifactType,
			// import.archivePath if importFromRepository flag is set to true
			validateRepositoryParameters();
		}

		// Validate and obtain property
		String preferences = requestParameters.getValue(PREFERENCESPATH);

		// Preferences are optional; when given they are checked in both the local and the
		// repository branch.
		if (preferences != null && preferences.length() != 0) {
			String[] preferencesList = preferences.split(",");

			// More than one comma separated preferences entry is rejected; the whole value must
			// name one JSON file.
			if (preferencesList.length > 1)
				throw new InvalidParametersException(
						"Invalid application preferences. Please provide only single JSON file. ");

			// check for validity.
			if (preferencesList.length > 0) {
				if (!new File(preferences).exists() || new File(preferences).isDirectory()) {
					throw new InvalidParametersException("Invalid application preferences " + preferences);
				}
			}

			// A preferences file may be sent with at most one archive, which is why this check
			// runs before the JSON is added to the list.
			if (preferencesList.length > 0 && attachmentsList.size() > 1) {
				throw new InvalidParametersException("Please provide only single archive and single JSON file at once.");
			}

			// The extension check ignores case, so ".JSON" and ".json" are both accepted.
			if ((preferencesList.length > 0) && (!preferences.toUpperCase().endsWith(".JSON"))) {
				throw new InvalidParametersException("Invalid file extension. Valid extension is .json.");
			}

			// add preferences to attachmentList
			if (preferencesList.length > 0) {
				// Appended after sorting, so the preferences file is always the last attachment.
				attachmentsList.add(new File(preferences));
			}
		}

	}

	/**
	 * Validate the fileNames. Validate each file against given parameters, and
	 * create attachmentsList.
	 * 
	 * @param fileNames
	 *            file names how passed as comma saperated.
	 * @throws InvalidParametersException
	 *             Exception thrown upon parameter error.
	 */
	private void validateFiles(StringTokenizer fileNames) throws InvalidParametersException {
		// Reads exactly one token per call; the caller's loop drives the tokenizer.
		String fileName = fileNames.nextToken();
		File file = new File(fileName);
		if (!file.exists()) {
			String msg = "File '" + file.getAbsolutePath() + "' not found";
			throw new InvalidParametersException(msg);
		}

		// A directory is scanned recursively and non-archives are skipped, but a named non-archive
		// file fails validation.
		if (file.isDirectory()) {
			listFilesForFolder(file, attachmentsList);
		} else {
			if (isValidArchive(file)) {
				attachmentsList.add(file);
			} else {
				String msg = "File '" + file.getAbsolutePath() + "' should have .zip or .jar extension";
				throw new InvalidParametersException(msg);
			}
		}
	}

	/**
	 * When importing from repository, will validate the repository parameters.
	 * 
	 * @throws InvalidParametersException
	 *             Exception upon parameter error.
	 */
	private void validateRepositoryParameters() throws InvalidParametersException {
		if (Strings.isNullOrEmpty(requestParameters.getValue(IMPORT_REPOSITORY_NAME)))
			throw new InvalidParametersException(IMPORT_REPOSITORY_NAME + EXCEPTION_NOTE_MUST_BE_SPECIFIED);

		if (Strings.isNullOrEmpty(requestParameters.getValue(IMPORT_ARTIFACT_TYPE)))
			throw new InvalidParametersException(IMPORT_ARTIFACT_TYPE + EXCEPTION_NOTE_MUST_BE_SPECIFIED);

		if (Strings.isNullOrEmpty(requestParameters.getValue(IMPORT_REPOARCHIVE_PATH)))
			throw new InvalidParametersException(IMPORT_REPOARCHIVE_PATH + EXCEPTION_NOTE_MUST_BE_SPECIFIED);

		// import.archivePath should end with either .zip/.jar extensions
		String archivePath = requestParameters.getValue(IMPORT_REPOARCHIVE_PATH);
		// Unlike isValidArchive, this suffix check is case-sensitive, so "a.ZIP" is rejected here.
		if (!(archivePath.endsWith(EXTENSION_ZIP) || archivePath.endsWith(EXTENSION_JAR)))
			throw new InvalidParametersException(INVALIDARCHIVETYPE);
	}

	/**
	 * Sorts the given list of archive files according to the oldest or earliest
	 * findings of timestamps of their entries. This sorting route is followed
	 * so as to replicate the same order of the uploaded archive files as they
	 * were originally exported.
	 * 
	 * @param archiveFiles
	 */
	private void sortArchiveFiles(final List<File> archiveFiles) {

		// Sorts ascending by the earliest entry time in each archive; every comparison reopens
		// both zip files.
		Collections.sort(archiveFiles, new Comparator<File>() {
			@Override
			public int compare(File o1, File o2) {
				long lEarliesto1 = getEarliest(o1);
				long lEarliesto2 = getEarliest(o2);

				if (lEarliesto1 > lEarliesto2)
					return 1;
				else if (lEarliesto1 < lEarliesto2)
					return -1;
				else
					return 0;
			}

			public boolean equals(File o1, File o2) {
				return o1 == o2;
			}

			private long getEarliest(File aFile) {
				try (ZipFile oZipFile = new ZipFile(aFile)) {
					Enumeration<? extends ZipEntry> oEntries = oZipFile.entries();
					// -1 is the "no entry seen yet" marker; an archive with no entries sorts first
					// with -1.
					long lEarliest = -1;
					while (oEntries.hasMoreElements()) {
						ZipEntry oEntry = oEntries.nextElement();
						if (oEntry.getTime() < lEarliest || lEarliest == -1L)
							lEarliest = oEntry.getTime();
					}
					return lEarliest;
				} catch (IOException ioEx) {
					// An unreadable archive aborts the sort with a runtime exception, not an
					// InvalidParametersException.
					throw new PRPCServiceRunTimeException(
							"Bad archive encountered during import: failed to create zip file from file "
									+ aFile.getName(),
							ioEx);
				}
			}
		});
	}

	/**
	 * @see com.lanritec.belvarex.serviceclient.operation.AbstractOperation#attachments()
	 */
	@Override
	public List<File> attachments() {
		return Collections.unmodifiableList(attachmentsList);
	}

	/**
	 * Will return the all archive file from given directory.
	 * 
	 * @param folder
	 *            Given parent folder.
	 * @param files
	 *            Response list, will contain all the files.
	 * @throws InvalidParametersException
	 *             Bad parameter exception.
	 */
	void listFilesForFolder(final File folder, List<File> files) throws InvalidParametersException {
		// Recurses into subdirectories, logging and skipping files that are not .zip or .jar.
		for (final File fileEntry : folder.listFiles()) {
			if (fileEntry.isDirectory()) {
				listFilesForFolder(fileEntry, files);
			} else {
				if (isValidArchive(fileEntry)) {
					files.add(fileEntry);
				} else {
					String msg = "Not a valid archive (zip/jar), hence excluding '" + fileEntry.getName();
					oLog.info("{}:{}", systemName(), msg);
				}

			}
		}
	}

	/**
	 * Is given file archived (.zip/.jar) or not.
	 * 
	 * @param file
	 *            Given file.
	 * @return true if given file is archived file, or return false.
	 */
	private boolean isValidArchive(File file) {
		// A null or directory argument returns false; the name match ignores case, so "A.JAR"
		// counts as an archive.
		if (file == null || file.isDirectory())
			return false;
		String fileNameInLowerCase = file.getName().toLowerCase();
		return fileNameInLowerCase.endsWith(EXTENSION_ZIP) || fileNameInLowerCase.endsWith(EXTENSION_JAR);
	}

	/**
	 * Get the property for the archive's path.
	 * 
	 * @return Full string key value to get the property.
	 */
	private String getArchivePathProperty() {
		return new StringBuilder().append(getOperation().name().toLowerCase()).append(".").append("archive")
				.toString();
	}

}
