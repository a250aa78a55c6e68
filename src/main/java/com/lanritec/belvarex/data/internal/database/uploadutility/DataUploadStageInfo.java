/*
 * Holds, without setters, the class name, target table, staging table, schema and database name
 * for one staged upload.
 */
package com.lanritec.belvarex.data.internal.database.uploadutility;

public class DataUploadStageInfo {
	private String className;
	private String aTableName;
	private String aStagingTableName;
	private String aSchema;
	private String dbName;

	public DataUploadStageInfo(String className, String aTableName, String aStagingTableName, String aSchema,
			String dbName) {
		this.className = className;
		this.aTableName = aTableName;
		this.aStagingTableName = aStagingTableName;
		this.aSchema = aSchema;
		this.dbName = dbName;
	}

	public String getClassName() {
		return className;
	}

	public String getTableName() {
		return aTableName;
	}

	public String getStagingTableName() {
		return aStagingTableName;
	}

	public String getDbName() {
		return dbName;
	}

	public String getSchema() {
		return aSchema;
	}
}
