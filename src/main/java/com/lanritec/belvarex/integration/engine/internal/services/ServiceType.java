package com.lanritec.belvarex.integration.engine.internal.services;

/**
 * enumeration to represent if a service is HTTP,REST or SOAP
 *
 */
public enum ServiceType {
	/**
	 * Order matters for ordinal() and compareTo; append new kinds at the end.
	 */
	HTTP,REST,SOAP;
	
}
