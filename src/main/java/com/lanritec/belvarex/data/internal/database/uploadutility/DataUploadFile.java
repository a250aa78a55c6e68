/*
 * Describes one data file to load, with its target class name, upload mode, delimiter, staging
 * location and optional date formats. The file name and staging location are stored in inherited
 * fields, and the rest are final.
 */
package com.lanritec.belvarex.data.internal.database.uploadutility;

import com.lanritec.belvarex.priv.ModuleVersion;

public class DataUploadFile extends UploadFile {
	private static final String VERSION = ModuleVersion.register("$Id: DataUploadFile.java 199574 2016-06-22 05:18:02Z DevUserTwo $");
	private final String className;
	private final String uploadMode;
	private final String delimiter ;
	private final String dateFormat;
	private final String dateTimeFormat;

	public DataUploadFile(String fileName,String className,String uploadMode, String delimiter,String stagingLoc, String dateFormat, String dateTimeFormat) {
		this.fileName = fileName;
		this.className = className;
		this.uploadMode = uploadMode;
		this.delimiter = delimiter;
		this.stagingLoc = stagingLoc;
		this.dateFormat = dateFormat;
		this.dateTimeFormat = dateTimeFormat;
	}

	public String getFileName() {
		return fileName;
	}

	public String getClassName() {
		return className;
	}

	public String getUploadMode() {
		return uploadMode;
	}

	public String getDelimiter() {
		return delimiter;
	}

	public String getStagingLoc() {
		return stagingLoc;
	}

	public DataUploader.UploadMode getUploadModeType() {
		// The mode string is resolved again on each call through DataUploader.UploadMode.getMode.
		return DataUploader.UploadMode.getMode(uploadMode);
	}

	public ColumnFormatter getColumnFormatter() {
		// A new formatter is built on each call, so a null or empty format here falls back to the
		// formatter's defaults.
		return new ColumnFormatter(dateFormat,dateTimeFormat);
	}

}
