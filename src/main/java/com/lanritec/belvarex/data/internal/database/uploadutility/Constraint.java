/*
 * Describes a table constraint that can be moved from an old table name to a new one, keeping both
 * old and new names.
 */
package com.lanritec.belvarex.data.internal.database.uploadutility;

public interface Constraint {

	public static final String VERSION = "$Id:$";

	public void replaceTable(String oldTableName, String newTableName);

	public String getTableName();

	public String getConstraintName();

	public String getConstraintNameOld();

	public String getOldTableName();

	public String getConstraintDef();

	public String getGenerated();

	public String getConstraintType();

	public String getIndexName();
}
