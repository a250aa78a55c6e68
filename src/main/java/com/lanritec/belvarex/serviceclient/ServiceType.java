/*
 * Two-value enum for the REST and SOAP service kinds; it holds only constants.
 */
package com.lanritec.belvarex.serviceclient;

public enum ServiceType {

	REST, SOAP;

	public static final String COPYRIGHT = "Copyright (c) 2015 Example Corp.";
	public static final String VERSION = "$Id: ServiceType.java 165291 2015-11-25 08:44:47Z SampleUser $";

}
