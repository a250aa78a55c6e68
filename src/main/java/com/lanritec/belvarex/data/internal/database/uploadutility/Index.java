/*
 * Describes a table index whose definition text and name can be rewritten for another table,
 * keeping the prior name through getOldIndexName.
 */
package com.lanritec.belvarex.data.internal.database.uploadutility;

/**
 * Purpose: An index definition of a table
 */
public interface Index {
	String VERSION = "$Id:$";

	public void replaceTable(String newTable);
	public String getIndexDef();
	public  String getOldIndexName();
	public String getIndexName();
	public boolean isUnique();
	public boolean isGeneratedIndex();
	public void replaceIndexAndTableName(String stageTable, String aSchema);
}
