/*
 * Holds one Oracle constraint's metadata as plain strings and lets it be moved to another table.
 * Getters for schema, table, constraint names and the generated flag return upper-cased values, so
 * they throw NullPointerException if the field was never set. Type, index name and definition come
 * back exactly as stored. replaceTable keeps the current table and constraint names in the
 * old-name fields before taking the new ones.
 */
package com.lanritec.belvarex.data.internal.database.uploadutility;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Purpose: A class representing  the constraint replace the old table  with staging table
 */

public class OracleConstraint implements Constraint{
	private static final String VERSION = ModuleVersion
	.register("$Id:$");
	private static final LogHelper oLog = new LogHelper(DataUploader.class.getSimpleName());
	
	/**
	 * Current table name; after replaceTable it holds the new table, and oldTableName holds the
	 * previous one.
	 */
	private String tableName;
	private String oldTableName;
	private String constraintName;
	private String constraintNameOld;
	/**
	 * The definition text is never rewritten here, not even by replaceTable.
	 */
	private String constraintDef;
	private String schemaName;
	/**
	 * Stored as set; the getter upper-cases it, so 'Yes' comes back as 'YES'.
	 */
	private String generated;
	private String constraintType;
	private String indexName;

	public String getConstraintType() {
		return constraintType;
	}

	public void setConstraintType(String constraintType) {
		this.constraintType = constraintType;
	}

	public String getIndexName() {
		return indexName;
	}

	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}

	public String getSchemaName() {

		return schemaName.toUpperCase();
	}

	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}

	public String getTableName() {
		return tableName.toUpperCase();
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getConstraintName() {
		return constraintName.toUpperCase();
	}

	public void setConstraintName(String constraintName) {
		this.constraintName = constraintName;
	}

	public String getConstraintDef() {
		return constraintDef;
	}

	public void setConstraintDef(String constraintDef) {
		this.constraintDef = constraintDef;
	}

	public String getConstraintNameOld() {
		return constraintNameOld.toUpperCase();
	}

	public void setConstraintNameOld(String constraintNameOld) {
		this.constraintNameOld = constraintNameOld;
	}


	/**
	 * Null until replaceTable or setOldTableName runs; reading it earlier throws
	 * NullPointerException.
	 */
	public String getOldTableName() {
		return oldTableName.toUpperCase();
	}

	public void setOldTableName(String oldTableName) {
		this.oldTableName = oldTableName;
	}

	public String getGenerated() {
		return generated.toUpperCase();
	}

	/**
	 * This method calls the setter method to store the generated information
	 * like 'Yes' or 'No'
	 * 
	 * @param generated
	 */
	public void setGenerated(String generated) {
		this.generated = generated;
	}

	/**
	 * Replace the old table with new table and constraint name
	 *
	 * @param newTable
	 *            the new table name
	 * @param aConstraint
	 *            the new constraint name
	 */
	@Override
	public  void replaceTable(String newTable,String aConstraint) {
		// The current names must be saved first: swapping the order would lose them, leaving both
		// fields equal to the new values.
		constraintNameOld = constraintName;
		constraintName = aConstraint;
		oldTableName = tableName;
		tableName = newTable;
	}
	

	@Override
	public String toString() {
		return "OracleConstraint [tableName=" + tableName + ", oldTableName=" + oldTableName + ", constraintName="
				+ constraintName + ", constraintNameOld=" + constraintNameOld + ", constraintDef=" + constraintDef
				+ ", schemaName=" + schemaName + ", generated=" + generated + ", constraintType=" + constraintType
				+ ", indexName=" + indexName + "]";
	}


}
