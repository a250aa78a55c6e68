/*
 * Lists the failure reasons an extraction result can carry; BaseInfo.getErrorCode exposes the
 * constant name through toString, so renaming a constant changes the string callers see.
 */
package com.lanritec.belvarex.priv.mobile.certificate;

/**
 * Error code
 * 
 */
public enum ErrorCode {

    /**
     * Not tied to either file kind, unlike the P12_ and MP_ groups below.
     */
    INTERNAL_SERVER_ERROR,

	// P12 certificate error
	P12_INVALID_PASSWORD,
	P12_INVALID_CERTIFICATE,
	P12_SINGLE_ALIAS_EXPECTED,
	P12_WITHOUT_CERTIFICATE,
	P12_WITHOUT_PRIVATE_KEY,
	P12_INVALID_CERTIFICATE_TYPE,
	P12_INVALID_PRIVATE_KEY_TYPE,
	P12_NOT_CODE_SIGN_USAGE,
	P12_NOT_PUSH_NOTIFICATION_USAGE,
	P12_CERTIFICATE_EXPIRED,
	P12_PUBLICKEY_PRIVATEKEY_MISMATCH,

	// Mobile Provision certificate error
	MP_INVALID_FILE,
	MP_EXPIRED;
	
	/**
	 * Copyright Info
	 */
    public static final String COPYRIGHT    = "Copyright (c) 2015  Example Vendor Ltd.";
    
    /**
     * Version Info
     */
    public static final String VERSION      = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: ErrorCode.java 0 2019-10-10 14:59:47Z - $");

}
