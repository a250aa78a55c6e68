package com.lanritec.belvarex.priv.mobile.certificate;

/**
 * Extractor for .p12 file
 * 
 *
 */
public interface P12Extractor {
	
	/**
	 * Copyright Info
	 */
	public static final String COPYRIGHT = "Copyright (c) 2006 Example Vendor Ltd.";
	
	/**
	 * Version Info
	 */
	public static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: P12Extractor.java 0 2019-10-10 14:59:47Z - $");
	
	/**
	 * Extracts P12 certificate information. It contains only certificate information.
	 * Private key data never extracted and sent out.
	 * Method doesn't throw any exceptions. All extraction error will be properly reflected
	 * in return information object
	 * @param source
	 * @param password key store password
	 * @return
	 * <li>P12Info object is returned.</li>
	 * <li>
	 * If it is error during the process of parsing of source byte array error code
	 * will be set in corresponded field, BaseInfo::errorCode.
	 * </li>
	 */
	public P12Info extract(byte[] source, String password);

}
