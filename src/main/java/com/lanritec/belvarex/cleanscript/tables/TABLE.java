/*
 * Base for per-table cleanup: each subclass names its version and name columns and builds the
 * WHERE clauses. This class holds the schema, primary table, summary table and version, each set
 * through a setter. build() checks these fields and joins the subclass clauses into two DELETE
 * statements, so every setter, including setPegaVersion for the clauses, must be called before
 * build().
 */
package com.lanritec.belvarex.cleanscript.tables;

import com.lanritec.belvarex.util.NullUtils;

public abstract class TABLE {

	public static final String VERSION = "$Id$";
	protected static final String EMPTYSTRING = "";
	
	private String name;
	private String pegaVersion;
	private String schemaName;
	private String summaryTable;

	public abstract String getVersionField();

	public abstract String getNameField();

	/**
	 * Implementations return a clause that begins with a space and WHERE, because build() appends
	 * it right after the table name.
	 */
	public abstract String getFilteredCondition();
	
	public abstract String getSummaryTableFilteredCondition();
	
	public String getPegaVersion() {
		return pegaVersion;
	}

	public void setPegaVersion(String aPegaVersion) {
		this.pegaVersion = aPegaVersion;
	}

	public String getSchemaName() {
		return schemaName;
	}

	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}


	public String getSummaryTable() {
		return summaryTable;
	}

	public void setSummaryTable(String aSummaryTable) {
		this.summaryTable = aSummaryTable;
	}

	public String getName() {
		return name;
	}
	public void setName(String aPrimaryTable) {
		this.name = aPrimaryTable;
	}


	public String build() {
		NullUtils.notEmpty(getSchemaName(), "SchemaName cannot be null or empty");
		NullUtils.notEmpty(getName(), "TableName cannot be null or empty");
		NullUtils.notEmpty(getSummaryTable(), "SummaryTable cannot be null or empty");
		StringBuilder query = new StringBuilder();
		// The summary delete runs first because its subquery reads PZINSKEY from the primary
		// table, and the second statement removes those rows. With schema S, table T and summary U
		// it yields "DELETE FROM S.U WHERE PZINSKEY IN (SELECT PZINSKEY FROM S.T WHERE ...);".
		query.append(new StringBuilder("DELETE FROM ").append(getSchemaName()).append(".").append(getSummaryTable())
				.append(" WHERE PZINSKEY IN (").append("SELECT PZINSKEY FROM ").append(getSchemaName()).append(".").append(getName())
				.append(this.getSummaryTableFilteredCondition()).append(");\n").toString());
		// Each statement ends in a semicolon and a newline, which keeps the two statements apart
		// in the returned text.
		query.append(new StringBuilder("DELETE FROM ").append(getSchemaName()).append(".").append(getName())
				.append(this.getFilteredCondition()).append(";\n").toString());

		return query.toString();
	}

}
