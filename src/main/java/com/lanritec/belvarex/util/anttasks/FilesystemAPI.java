/*
 * Instance wrapper over Commons IO FileSystemUtils.freeSpaceKb that returns the free space, in
 * kilobytes, of the given partition path.
 */
package com.lanritec.belvarex.util.anttasks;

import java.io.IOException;

import org.apache.commons.io.FileSystemUtils;

/**
 * FilesystemAPI implementation to get information from filesystem
 */
public class FilesystemAPI {

	private static final String VERSION = "$Id: FilesystemAPI.java 152874 2015-09-09 13:23:12Z SamKeen $";

	public long getFreeSpace(String partition) throws IOException {
		return FileSystemUtils.freeSpaceKb(partition);
	}

}
