/*
 * Holds the class name and property names of hotfix event records, shared by HotfixLogReaderImpl
 * and HotfixLoggerImpl so that both read and write the same properties.
 */
package com.lanritec.belvarex.deploy.internal.log;

import com.lanritec.belvarex.priv.ModuleVersion;

public abstract class HotfixLogBase {
	private static final String VERSION = ModuleVersion.register("$Id: HotfixLogBase.java 113678 2014-11-20 20:08:05Z devuser $");

	/**
	 * Data definitions
	 */
	public static final String LOGGING_CLASS = "System-Hotfix-Events";

	/**
	 * Creation properties: the logger fills these from the caller or the thread, and the reader
	 * reads the time and operator name back.
	 */
	public static final String CREATE_TIME = "pxCreateDateTime";
	public static final String CREATE_USER = "pxCreateOpName";
	public static final String CREATE_USER_ID = "pxCreateOperator";
	public static final String CREATE_SYSTEM = "pxCreateSystemID";

	/**
	 * Hotfix identity and action properties; the action holds the action value's toString form.
	 */
	public static final String HOTFIX_ID = "pyID";
	public static final String HOTFIX_DESCRIPTION = "pyLabel";
	public static final String HOTFIX_ACTION = "pyAction";
	public static final String SAVE_TIME = "pxSaveDateTime";

}
