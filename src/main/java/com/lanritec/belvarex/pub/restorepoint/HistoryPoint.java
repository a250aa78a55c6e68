package com.lanritec.belvarex.pub.restorepoint;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.Date;

/**
 * Base class for restore points and migration points.
 * @see RestorePoint
 * @see MigrationPoint
 */
public abstract class HistoryPoint implements Serializable {

    public static final String   COPYRIGHT         =  "Copyright (c) 2019 Example Corp";
    public static final String   VERSION           = ModuleVersion.register("$Id: HistoryPoint.java 0 2019-10-10 14:59:55Z - $");

    /**
     * The serialized form depends on this value; change it only together with the three protected
     * fields, which subclasses set directly.
     */
    private static final long serialVersionUID = 1L;

	protected Date timestamp;

	/**
	 * HistoryPoint sets no value here and has no setter; RestorePoint stores an empty string for
	 * null, MigrationPoint leaves it null.
	 */
	protected String createOperator;

	/**
	 * Kept as a string rather than a Date, so no conversion or parsing happens here.
	 */
	protected String saveDateTime;

	/**
	 * Get the timestamp when this history point was created.
	 */
    public Date getTimestamp() {
        return timestamp;
    }

	/**
	 * Set the timestamp for this history point.
	 */
    public void setTimestamp (Date timestamp) {
        this.timestamp = timestamp;
    }

	/**
	 * Get the name of the operator who created this history point.
	 */
    public String getCreateOperator() {
        return createOperator;
    }

	/**
	 * Get the Memo string for Notes tab.
	 */
    public abstract String getMemoMessage();

	/**
	 * Timestamp when record was last saved.
	 */
    public String getSaveDateTime() {
        return saveDateTime;
    }

	/**
	 * Set the db timestamp for this record once it is saved
	 */
    public void setSaveDateTime(String aSaveDateTime) {
        saveDateTime = aSaveDateTime;
    }

}
