package com.lanritec.belvarex.pub.restorepoint;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Date;

/**
 * This class defines properties that apply to migration points.
 */
public class MigrationPoint extends HistoryPoint {

    public static final String   COPYRIGHT         =  "Copyright (c) 2019 Example Corp";
    public static final String   VERSION           = ModuleVersion.register("$Id: MigrationPoint.java 0 2019-10-10 14:59:55Z - $");

    private static final long serialVersionUID = 1L;

    /**
     * Memo msg prefix for history.
     */
    public static final String HISTORY_MEMO_PREFIX = "Replayed rule change for migration point ";

	private String schema;

	/**
	 * Construct a MigrationPoint object.
	 */
	public MigrationPoint(Date migrationTimestamp) {
		// The schema stays null until setSchema is called.
		this(migrationTimestamp, null);
	}
	/**
	 * Construct a MigrationPoint object.
	 */
	public MigrationPoint(Date timestamp, String schema) {
		// A null timestamp means "now", so getTimestamp never returns null for a migration point
		// built here.
		this.timestamp = (timestamp==null) ? new Date() : timestamp;
		this.schema = schema;
	}

	/**
	 * Get the schema where this migration point was created.
	 */
	public String getSchema() {
		return schema;
	}
	/**
	 * Set the schema where this migration point was created.
	 * @param aSchema
	 */
	public void setSchema(String aSchema) {
		schema = aSchema;
	}

    /**
     * History Memo string.
     */
    @Override
	public String getMemoMessage() {
        // Unlike RestorePoint, the memo does not append the schema or timestamp, so every
        // migration point yields the same text.
        return HISTORY_MEMO_PREFIX;
    }

	@Override
	public String toString() {
		return "MigrationPoint[schema="+schema+",timestamp="+timestamp+"]";
	}

}
