package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.ModuleVersion;

// Checked exception carrying a fault code and a fault string
// (see toString & getXXX)
public class RDBSchemaGeneratorException extends Exception {

	public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";

	public final static String VERSION = ModuleVersion.register("$Id: RDBSchemaGeneratorException.java 0 2019-10-10 14:59:57Z - $");

	/**
	 * Fixed so that serialized instances remain compatible.
	 */
	static final long serialVersionUID = 1605070119251920000L;

	// fault code supplied by the caller
	private String mFaultCode  = null;
	
	// fault string, also used as the message
	private String mFaultString = null; 
	
	public RDBSchemaGeneratorException(String aFaultCode, String aFaultString) {
		mFaultCode = aFaultCode;
		mFaultString = aFaultString;
	}
	
	/**
	 * The fault code stays null.
	 */
	public RDBSchemaGeneratorException(String aFaultString) {
		mFaultString = aFaultString;
	}
	
	public RDBSchemaGeneratorException() {
	}
	
	public String getFaultCode() {
		return mFaultCode;
	}
	
	public String getFaultString() {
		return mFaultString;
	}

	// Returns the fault string as the message
	public String getMessage() {
		return mFaultString;
	}
	
	public String toString() {
		return mFaultString;
	}

	

}
