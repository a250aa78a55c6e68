package com.lanritec.belvarex.data.internal.database.uploadutility;

import org.apache.commons.lang.StringUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;

import java.io.File;

/**
 * <p>
 * The purpose of this class is to form the sql loader command that need to be
 * executed
 * </p>
 */
public class SQLLoaderCommandBuilder {
	private static final String VERSION = ModuleVersion
			.register("$Id:$");
	private static final LogHelper oLog = new LogHelper(DataUploader.class.getSimpleName());
	
	private static final String ERROR_MSG = "Unable to parse url : ";
	private static final String slash = "/";
	private static final String UNIX_CONNECTION_SEPARATOR = "@";
	private static final String WINDOWS_CONNECTION_SEPARATOR = "@\\";
	private File controlFile;
	private String dbUserId;
	private String dbPassword;
	private String dbInstance;
	private String dbPort;
	private String dbHost;

	public SQLLoaderCommandBuilder setcontrolFile(File controlFile) {
		this.controlFile = controlFile;
		return this;
	}

	public SQLLoaderCommandBuilder setDbUserId(String aDbUserId) {
		this.dbUserId = aDbUserId;
		return this;
	}

	public SQLLoaderCommandBuilder setDbPassword(String dbPassword) {
		this.dbPassword = dbPassword;
		return this;
	}

	/**
	 * Parses and validates the URL straight away, so a malformed URL fails at configuration rather
	 * than at build time. The cause is logged but not passed on in the thrown exception.
	 */
	public SQLLoaderCommandBuilder setDbUrl(String dbUrl) {
		try {
			parseURL(dbUrl);
			validateDbConfigProperties();
		} catch (Exception e) {
			oLog.error(ERROR_MSG + dbUrl, e);
			throw new IllegalArgumentException(ERROR_MSG);

		}

		return this;
	}

	/**
	 * The purpose of this method is to get the log file name/standard oracle
	 * log (.log). This is a result of the command
	 * 
	 * @return File
	 */
	public File getLogFile() {
		String fileFullPathName = controlFile.getName();
		// Uses the name up to the first dot, so "a.b.dat" gives "a.log". A name with no dot throws
		// StringIndexOutOfBoundsException.
		String controlFileName = fileFullPathName.substring(0, fileFullPathName.indexOf('.')) + ".log";
		return new File(controlFile.getParentFile(), controlFileName);
	}

	/**
	 * The purpose of this method is to get the name of the out log file
	 * 
	 * @return String
	 */
	public String getOutPutFileName() {

		String fileFullPathName = controlFile.getName();
		return fileFullPathName.substring(0, fileFullPathName.indexOf('.')) + "stdoutLog.log";
	}

	/**
	 * The purpose of this method is to get the name of the error log
	 * 
	 * @return String
	 */
	public String getErrorLogFileName() {

		String fileFullPathName = controlFile.getName();
		return fileFullPathName.substring(0, fileFullPathName.indexOf('.')) + "stderrLog.log";
	}

	public ProcessBuilder build() {
		// On Windows the separator is "@\", which is put before the quoted connect descriptor.
		String connectionSeparator = (isWindows() == true) ? WINDOWS_CONNECTION_SEPARATOR
				: UNIX_CONNECTION_SEPARATOR;
		// ERRORS=0 and DISCARDMAX=0 stop the load at the first rejected or discarded row. The
		// credentials appear in the process arguments.
		ProcessBuilder pb = new ProcessBuilder("sqlldr",
				"userid=" + dbUserId + slash + dbPassword + connectionSeparator + getDbUrlString(),
				"control=" + controlFile.getName(), "skip=0", "ERRORS=0", "DISCARDMAX=0");
		// Runs in the control file's directory, because only the bare control file name is passed.
		pb.directory(controlFile.getParentFile());
		return pb;
	}

	private void parseURL(String aDbUrl) {
		int begin = 0;
		int end = aDbUrl.length();

		/*
		 * Obtain the description portion from the url
		 */
		int startIndex = getIndexAfter('@', begin, aDbUrl);
		String description = aDbUrl.substring(startIndex, end);

		/*
		 * Obtain the host
		 */
		int endIndexForHost = getIndexBefore(':', begin, description);
		dbHost = description.substring(begin, endIndexForHost);

		/*
		 * Obtain the port
		 */
		int startIndexOfPort = getIndexAfter(':', endIndexForHost, description);
		int endIndexOfPort = getIndexBefore(':', '/', startIndexOfPort, description);
		dbPort = description.substring(startIndexOfPort, endIndexOfPort);

		/*
		 * Obtain the database instance
		 */
		int endIndexOfDBInstance = lastIndexOf(':', '/', endIndexOfPort, description);
		dbInstance = description.substring(endIndexOfDBInstance + 1);

	}

	private boolean isWindows() {
		return System.getProperty("os.name").toLowerCase().contains("win");
	}

	private int getIndexBefore(char ch, int begin, String input) {

		int index = input.indexOf(ch, begin);
		// in case, the search character is not present return the beginning
		// index.
		return (index < begin ? begin : index);
	}

	private int getIndexAfter(char ch, int begin, String input) {

		int index = input.indexOf(ch, begin);
		// return the next index but within the string
		return (((index + 1) > input.length()) ? input.length() : index + 1);
	}

	private int getIndexBefore(char ch1, char ch2, int begin, String input) {

		int index = indexOf(ch1, ch2, begin, input);
		// in case, the search character is not present return the beginning
		// index.
		return (index < begin ? begin : index);
	}

	private int indexOf(char ch1, char ch2, int begin, String input) {

		for (int i = begin; i < input.length(); i++) {
			char c = input.charAt(i);
			if (c == ch1 || c == ch2)
				return i;

		}
		// the search character is not present
		return -1;
	}

	private int lastIndexOf(char ch1, char ch2, int begin, String input) {
		// Starts at length and reads charAt(i - 1). If begin is 0, the last pass reads index -1
		// and throws.
		for (int i = input.length(); i >= begin; i--) {
			char c = input.charAt(i - 1);
			if ((ch1 == c) || (ch2 == c)) {
				return (i - 1);
			}
		}
		// the search character is not present
		return -1;
	}

	private void validateDbConfigProperties() {
		// Any empty part rejects the URL, which setDbUrl turns into an IllegalArgumentException.
		if (StringUtils.isEmpty(dbHost) || StringUtils.isEmpty(dbPort) || StringUtils.isEmpty(dbInstance)) {
			throw new IllegalArgumentException();
		}
	}

	private String getDbUrlString() {
		// The pooled builder is handed back by exchangeForString, so it must not be used after
		// that call.
		StringBuilder urlString = StringBuilderFactory.acquire();

		urlString.append("\"(DESCRIPTION=(ADDRESS_LIST=(ADDRESS=(PROTOCOL=TCP) (HOST=").append(dbHost).append(")(PORT=")
				.append(dbPort).append(")))(CONNECT_DATA=(SERVER=DEDICATED)(SID=").append(dbInstance).append(")))\"");
		return StringBuilderFactory.exchangeForString(urlString);
	}

}
