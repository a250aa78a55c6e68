/*
 * Groups a table's non-referential constraints, referential constraints and indexes as three
 * lists.
 */
package com.lanritec.belvarex.data.internal.database.uploadutility;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

/**
 * Purpose: This class represents a table 
 */
public class Table {
	private static final String VERSION = ModuleVersion
	.register("$Id:$");
	private static final LogHelper oLog = new LogHelper(DataUploader.class.getSimpleName());

	/**
	 * Setters keep the caller's list reference and getters hand back that same list, so changes
	 * made through either side are shared. Each getter returns null until its setter runs.
	 */
	public void setNonReferencial(List<Constraint> aNonReferencial) {
		this.nonReferencial = aNonReferencial;
	}

	public void setReferencial(List<Constraint> aReferencial) {
		this.referencial = aReferencial;
	}

	public void setIndexes(List<Index> aIndexes) {
		this.indexes = aIndexes;
	}

	List<Constraint> nonReferencial;
	List<Constraint> referencial;
	List<Index> indexes;

	public List<Constraint> getNonReferencial() {
		return nonReferencial;
	}

	public List<Constraint> getReferencial() {
		return referencial;
	}

	public List<Index> getIndexes() {
		return indexes;
	}
}
