/*
 * Collects the regular files whose extension is in a given list, optionally descending into
 * subdirectories by calling listFiles again for each one. Files are checked through
 * allowableExtensions, and the results are returned in listing order.
 */
package com.lanritec.belvarex.util;

import com.lanritec.belvarex.serviceclient.LogHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class FileUtils {

	private static final String VERSION = "$Id:$";

	private static final LogHelper oLog = new LogHelper(FileUtils.class);
	
	private FileUtils(){}
	
	/**
	 * List files present in a directory.
	 * 
	 * @param directory
	 * @param extensions
	 * @param recursively
	 * @return List<File>
	 */
	public static List<File> listFiles(final File directory, final String[] extensions, final boolean recursively) {
		// A null or non-directory argument fails fast; recursive calls pass only directories, so
		// they never reach this.
		if (directory == null || !directory.isDirectory()) {
			throw new IllegalArgumentException(directory + " is not a directory.");
		}

		List<File> files = new ArrayList<File>();
		// This can still be null on an I/O error; the unreadable directory is then skipped.
		final File[] listFiles = directory.listFiles();
		if (listFiles == null) {
			oLog.info(directory + " could not be read.");
			return files;
		}
		for (File file : listFiles) {
			// Without recursion, subdirectories fail isFile and are skipped silently.
			if (recursively && file.isDirectory()) {
				files.addAll(listFiles(file, extensions, recursively));
			} else if (file.isFile() && allowableExtensions(file, extensions)) {
				files.add(file);
			}
		}
		return files;
	}

	private static boolean allowableExtensions(final File file, final String[] extensions) {
		// Matching ignores case and uses only the text after the last dot, so a.TAR.GZ matches gz;
		// a null extensions array throws NullPointerException, and an empty one excludes every
		// file.
		final String extension = FilenameUtils.getExtension(file.getName());
		for (final String eachExtension : extensions) {
			if(eachExtension.equalsIgnoreCase(extension)){
				return true;
			}
		}
		oLog.info(file.getName() + " is excluded as its extension is not among " + Arrays.asList(extensions)		);
		return false;
	}
}
