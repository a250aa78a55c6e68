package com.lanritec.belvarex.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Utilities to assist Ant tests
 */
public class DeployTestUtils {
	/** Copyright notice */
	public static final String COPYRIGHT = "Copyright (c) 2018  Example Corp.";

	/**
	 * Static helpers only, so the constructor is private and the class is never instantiated.
	 */
	private DeployTestUtils() {}

	/** Dumps a Properties object to a file - helper for handling IOExceptions */
	public static File generatePropertyFile(File baseDir, String propFileName, Properties props) {
		File configFile = new File(baseDir, propFileName);
		
		// write the properties to disk
		try (FileOutputStream fos = new FileOutputStream(configFile)) {
			props.store(fos, null);
		} catch (IOException ioe) {
			// Callers need not declare IOException; the checked failure is rethrown unchecked with
			// the file name and original cause.
			throw new IllegalStateException("Failed to write config file " + configFile.getName(), ioe);
		}
		return configFile;
	}


}
