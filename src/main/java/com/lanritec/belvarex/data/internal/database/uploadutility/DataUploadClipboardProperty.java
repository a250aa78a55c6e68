/*
 * Gathers the property names under which upload details are stored and read, visible only within
 * this package.
 */
package com.lanritec.belvarex.data.internal.database.uploadutility;

import com.lanritec.belvarex.priv.ModuleVersion;

public class DataUploadClipboardProperty {
	private static final String VERSION = ModuleVersion
			.register("$Id: DataUploadClipboardProperty.java 176247 2016-02-16 05:29:16Z DevUserThree $");
	/**
	 * Root entry, then the overall process option, upload date and list of upload files.
	 */
	static final String xs_root = "pyUploadfiledetails";
	static final String xs_processOption = "pyProcess_option";
	static final String xs_uploadDate = "pyUpload_date";
	static final String xs_uploadFileList = "pyUploadfiles";
	static final String xs_uploadFile = "pyUploadfile";
	/**
	 * Entries inside an archive's sub-file list, followed by per-file settings such as class,
	 * delimiter, mode and formats.
	 */
	static final String xs_zipFileList = "pySubfiles";
	static final String xs_zipFile = "pySubfile";
	static final String xs_className = "pyUploadClassName";
	static final String xs_fileName = "pyUploadFileName";
	static final String xs_compressed = "pycompressed";
	static final String xs_delimiter = "pydelimiter";
	static final String xs_mode = "pymode";
	static final String xs_dateFormat = "pydateFormat";
	static final String xs_dateTimeFormat = "pydateTimeFormat";
}
