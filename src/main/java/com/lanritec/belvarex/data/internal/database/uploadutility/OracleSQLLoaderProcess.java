package com.lanritec.belvarex.data.internal.database.uploadutility;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.Column;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * <p>
 * The purpose of this class is to invoke sql loader and get the process status
 * </p>
 */

public class OracleSQLLoaderProcess {
	private static final String VERSION = ModuleVersion
			.register("$Id:$");
	private static final LogHelper oLog = new LogHelper(DataUploader.class.getSimpleName());
	
	private CommandExecutor executor;
	private FileUtil fileUtil;

	public OracleSQLLoaderProcess(CommandExecutor aExecutor, FileUtil inputFileUtil) {
		executor = aExecutor;
		fileUtil = inputFileUtil;

	}

	public static OracleSQLLoaderProcess getInstance() {
		FileUtil fileUtil = new FileUtil();
		CommandExecutor executor = new CommandExecutor(fileUtil);
		return new OracleSQLLoaderProcess(executor, fileUtil);

	}

	/**
	 * The purpose of this method is to invoke the sql loader command and return
	 * the status to the caller
	 * 
	 * @param stagingTableName
	 * @param delimiter
	 * @param uploadFileName
	 * @param columnLIst
	 * @param schema
	 * @param dbConfig
	 * @param columnFormatter
	 * @return CommandExecutor.ExitCode
	 * @throws CommandExecutionException
	 */

	public CommandExecutor.ExitCode invokeSQLLoaderProcess(String stagingTableName, String delimiter,
			String uploadFileName, List<Column> columnLIst, String schema, DataUploaderDBConfiguration dbConfig,
			ColumnFormatter columnFormatter) throws CommandExecutionException {

		// The control file is written next to the upload data file, as the base name with a .ctl
		// extension.
		File controlFile = createAndWriteControlFile(stagingTableName, delimiter, columnLIst, uploadFileName, schema,
				columnFormatter);
		try {
			CommandExecutor.ExitCode exitCode = callSQLLoaderCommand(controlFile, dbConfig);
			return exitCode;
		} finally {
			// The control file is deleted whether the command returns or throws, so the CREATE_NEW
			// write of the next run with the same data file name is not blocked.
			fileUtil.deleteFile(controlFile);
		}
	}

	private CommandExecutor.ExitCode callSQLLoaderCommand(File controlFile, DataUploaderDBConfiguration dbConfig)
			throws CommandExecutionException {

		SQLLoaderCommandBuilder sqlldrCommandBuilder = getSqlCommandBuilder(controlFile, dbConfig);
		return executor.execute(sqlldrCommandBuilder);
	}

	/**
	 * Protected so that subclasses can supply another command builder.
	 */
	protected SQLLoaderCommandBuilder getSqlCommandBuilder(File controlFile, DataUploaderDBConfiguration dbConfig) {
		SQLLoaderCommandBuilder sqlldrCommand = new SQLLoaderCommandBuilder();
		return sqlldrCommand.setcontrolFile(controlFile).setDbUserId(dbConfig.getUsername())
				.setDbPassword(dbConfig.getPassword()).setDbUrl(dbConfig.getUrl());
	}

	/**
	 * The upload file name and schema are not checked here. A null upload file name fails in the
	 * File constructor inside build().
	 */
	protected File createAndWriteControlFile(String aStagingTableName, String aDelimiter, List<Column> columnLIst,
			String uploadFileName, String schema, ColumnFormatter columnFormatter) throws CommandExecutionException {
		checkNotNullOrEmpty(aStagingTableName, "Staging TableName");
		checkNotNull(aDelimiter, "Delimiter");
		checkNotNull(columnLIst, "Column LIst");
		SQLLoaderControlFileBuilder controlFileBuilder = new SQLLoaderControlFileBuilder();
		controlFileBuilder.setStagingTableName(aStagingTableName).setDelimiter(aDelimiter).setColumnLIst(columnLIst)
				.setUploadFileName(uploadFileName).setSchema(schema).setColumnFormatter(columnFormatter);
		String fileContents = controlFileBuilder.build();
		try {
			writeContentFile(controlFileBuilder.controlFile, fileContents);
		} catch (IOException e) {
			oLog.error("Exception occured while saving control file " + e);
			throw new CommandExecutionException(e);
		}

		return controlFileBuilder.controlFile;

	}

	private void writeContentFile(File aControlFile, String aFileContents) throws IOException {
		checkNotNull(aControlFile, "controlFile");
		checkNotNull(aFileContents, "control File Contents");
		fileUtil.write(aControlFile, aFileContents);

	}

	public static <E> E checkNotNull(E argument, String argName) {
		if (argument == null) {
			throw new IllegalArgumentException(String.format("Value of '%s' cannot  be null", argName));
		}
		return argument;
	}

	public static String checkNotNullOrEmpty(String value, String name) {
		checkNotNull(value, name);
		// A value made only of whitespace is rejected as well as an empty one.
		if (value.trim().length() == 0) {
			throw new IllegalArgumentException("value is invalid: " + name + "must not be null or empty.");
		}

		return value;
	}
}
