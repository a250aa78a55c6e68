/*
 * Static checks that a path string names an existing directory or an existing regular file;
 * Validate.notZeroLength is applied to the path before the filesystem is consulted.
 */
package com.lanritec.belvarex.util.anttasks;

import com.lanritec.belvarex.serviceclient.Validate;

import java.io.File;

public class FileUtils {

	private static final String VERSION = "$Id: FileUtils.java 156914 2015-10-06 05:33:50Z AlexPoe $";

	public static boolean validateDirectory(String directoryPath) {
		Validate.notZeroLength(directoryPath, "Invalid Directory Path " + directoryPath);
		boolean validDir = false;

		// Check if given path is a valid directory
		File dir = new File(directoryPath);
		// A path that exists but is a regular file yields false here, and validateFile likewise
		// rejects directories.
		if (dir.exists() && dir.isDirectory()) {
			validDir = true;
		}

		return validDir;
	}

	public static boolean validateFile(String filePath) {
		Validate.notZeroLength(filePath, "Invalid File  Path " + filePath);
		boolean isValidFile = false;

		File basePropertyFile = new File(filePath);
		if (basePropertyFile.exists() && basePropertyFile.isFile()) {
			isValidFile = true;
		}

		return isValidFile;
	}
}
