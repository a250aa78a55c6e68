package com.lanritec.belvarex.priv.mobile.certificate;

import java.util.Date;

/**
 * Base info class
 * 
 */
public class BaseInfo {
	/**
	 * Copyright Info
	 */
	public static final String COPYRIGHT    = "Copyright (c) 2015  Example Vendor Ltd.";
	
	/**
	 * Version Info
	 */
	public static final String VERSION      = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: BaseInfo.java 0 2019-10-10 14:59:47Z - $");
	
	
	private Date expirationDate;

	ErrorCode errorCode;

    /**
     * Gets certificate expiration date
     *
     * @return expiration date
     */
    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    /**
     * Gets error code
     *
     * @return error code
     */
	public String getErrorCode() {
		// The enum constant name is returned, so renaming an ErrorCode constant changes the string
		// callers see; null means no error.
		return errorCode != null ? errorCode.toString() : null;
	}

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Return boolean status of extraction operation
     * false - successful operation, true failure
     * @return
     */
	public boolean isError() {
		// Error state is derived only from errorCode; any non-null code marks the extraction as
		// failed, whatever other fields hold.
		return errorCode != null;
	}
}
