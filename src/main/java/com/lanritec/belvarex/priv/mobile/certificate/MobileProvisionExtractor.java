package com.lanritec.belvarex.priv.mobile.certificate;

/**
 * Extractor for mobile provision file
 * 
 *
 */
public interface MobileProvisionExtractor {
	
	/**
	 * Copyright Info
	 */
	public static final String COPYRIGHT = "Copyright (c) 2006 Example Vendor Ltd.";
	
	/**
	 * Version Info
	 */
	public static final String VERSION   = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: MobileProvisionExtractor.java 0 2019-10-10 14:59:47Z - $");

	/**
	 * Extracts mobile provision file information
	 * Method doesn't throw any exceptions. All extraction error will be properly reflected
	 * in return information object
	 * @param source byte content of source file
	 * @return
	 * <li>ProvisioningInfo object is returned.</li>
	 * <li>
	 * If it is error during the process of parsing of source byte array error code
	 * will be set in corresponded field, BaseInfo::getErrorCode().
	 * </li>
	 */
	public ProvisioningInfo extract(byte[] source);

}
