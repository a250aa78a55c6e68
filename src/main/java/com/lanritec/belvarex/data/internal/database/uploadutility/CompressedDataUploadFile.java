/*
 * Describes an archive upload file that groups several DataUploadFile entries. The file name is
 * stored in the inherited field.
 */
package com.lanritec.belvarex.data.internal.database.uploadutility;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;

public class CompressedDataUploadFile extends UploadFile{
	private static final String VERSION = ModuleVersion.register("$Id: CompressedDataUploadFile.java 199574 2016-06-22 05:18:02Z DevUserTwo $");

	List<DataUploadFile> subFiles;

	public CompressedDataUploadFile(String fileName) {
		this.fileName = fileName;
		subFiles = new ArrayList<DataUploadFile>();
	}

	public void addFile(DataUploadFile subFile) {
		subFiles.add(subFile);
	}

	/**
	 * Returns the live list, so changes made by callers alter this object's entries.
	 */
	public List<DataUploadFile> getSubFiles() {
		return subFiles;
	}

}
