/*
 * Builds and takes apart work-file names that carry a unique id as an extra dot-separated segment
 * placed before the file's last extension.
 */
package com.lanritec.belvarex.services.file;

import com.lanritec.belvarex.pub.PRException;

class WorkFileName {
	//Public Constants
	public static final String COPYRIGHT =
		"Copyright (c) 2003 Example Corp.";
	/**
	 * Inserts the id before the last extension, e.g. "data.txt" with "42" gives "data.42.txt";
	 * "data" gives "data.42"; a non-null extension "tmp" is then appended, as "data.42.txt.tmp".
	 */
	public static String buildWorkFileName(
		String fileName,
		String uniqueId,
		String optionalExtension) {
		String name = null;
		String namePrefix = null;
		String nameSuffix = null;
		int pos = fileName.lastIndexOf('.');
		if (pos == -1)
			name = fileName + "." + uniqueId;
		else {
			namePrefix = fileName.substring(0, pos);
			nameSuffix = fileName.substring(pos + 1);
			name = namePrefix + "." + uniqueId + "." + nameSuffix;
		}
		if (optionalExtension != null)
			name = name + "." + optionalExtension;
		return name;
	}
	/**
	 * Takes the segment between the last two dots, e.g. "data.42.txt" gives "42"; with one dot, as
	 * in "data.42", the text after it; with none, null.
	 */
	public static String uniqueIdFromName(String fileName) {
		int pos1 = fileName.lastIndexOf('.');
		if (pos1 == -1)
			return null;
		int pos2 = fileName.lastIndexOf('.', pos1 - 1);
		if (pos2 == -1)
			return fileName.substring(pos1 + 1);
		return fileName.substring(pos2 + 1, pos1);
	}
	public static String stripUniqueIdFromName(String fileName)
		throws PRException {
		String uniqueId = uniqueIdFromName(fileName);
		return stripUniqueIdFromName(fileName, uniqueId);
	}
	/**
	 * Removes the first occurrence of "." plus the id and keeps any last extension, e.g.
	 * "data.42.txt" with "42" gives "data.txt"; throws if the id is not found.
	 */
	public static String stripUniqueIdFromName(
		String fileName,
		String uniqueId)
		throws PRException {
		String newName = null;
		int pos1 = fileName.indexOf("." + uniqueId);
		if (pos1 == -1)
			throw new PRException(
				"Expecting unique id like ["
					+ "."
					+ uniqueId
					+ "] in file named ["
					+ fileName
					+ "].");
		newName = fileName.substring(0, pos1);
		int pos2 = fileName.lastIndexOf('.');
		if (pos2 == pos1) //there is no suffix in filename.
			return newName;
		return newName + fileName.substring(pos2); //append suffix.
	}
}
