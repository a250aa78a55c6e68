/*
 * Checked exception for failures while turning driver JAR paths into URLs; each constructor hands
 * its message and cause to Exception unchanged.
 */
package com.lanritec.belvarex.cleanscript.exception;

public class JarLoaderException extends Exception {

	public static final String COPYRIGHT = "Copyright (c) 2016 Example Corp.";
	public static final String VERSION = "$Id: JarLoaderException.java 197706 2016-06-14 09:55:22Z ExampleUser $";

	private static final long serialVersionUID = -7221042765330064019L;

	/**
	 * @param ce
	 */
	public JarLoaderException(Exception ce) {
		super(ce);
	}

	/**
	 * Form used when a JAR file's URL is malformed.
	 */
	public JarLoaderException(String message, Exception ce) {
		super(message, ce);
	}

	/**
	 * @param message
	 */
	public JarLoaderException(String message) {
		super(message);
	}

}
