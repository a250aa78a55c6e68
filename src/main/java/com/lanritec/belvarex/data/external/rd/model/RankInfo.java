/*
 * Settings for a ranking step in a generated query: the rank field, a row count held as an int, a
 * parameter name or a runtime Value, a late-resolve flag, and rank and partition types. The copy
 * constructor carries over only rows, the field name, rankType and partitionType; rowsParam,
 * lateResolve and runtimeRows return to their defaults.
 */
package com.lanritec.belvarex.data.external.rd.model;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PartitionType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.RankType;
import com.lanritec.belvarex.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;

public class RankInfo {

	private static final String VERSION = ModuleVersion
			.register("$Id: RankInfo.java 184134 2016-03-29 04:58:01Z AlexSample $");

	private ProjectionField field;

	private int rows;
	
	private String rowsParam;
	
	private boolean lateResolve;

	/**
	 * Package-private, so classes in this package can read and set these directly as well as
	 * through the accessors.
	 */
	RankType rankType;
	PartitionType partitionType;
	
	private Value runtimeRows;

	/**
	 * Starts with a RankField built from an empty name, so getField is non-null on a new instance.
	 */
	public RankInfo() {
		this.field = new RankField("");
	}
	
	public RankInfo(RankInfo rInfo){
		this.rows = rInfo.getRows();
		// Only the name survives: any ProjectionField subclass in the source becomes a new
		// RankField, and a null field stays null.
		this.field = rInfo.getField() == null ? null : new RankField(rInfo.getField().getName());
		this.rankType = rInfo.getRankType();
		this.partitionType = rInfo.getPartitionType();
	}

	/**
	 * @return the rows
	 */
	public int getRows() {
		return rows;
	}

	/**
	 * @param rows
	 *            the rows to set
	 */
	public void setRows(int rows) {
		this.rows = rows;
	}

	/**
	 * @return the lateResolve
	 */
	public boolean isLateResolve() {
		return lateResolve;
	}

	/**
	 * @param lateResolve the lateResolve to set
	 */
	public void setLateResolve(boolean lateResolve) {
		this.lateResolve = lateResolve;
	}

	/**
	 * @return the rowsParam
	 */
	public String getRowsParam() {
		return rowsParam;
	}

	/**
	 * @param rowsParam the rowsParam to set
	 */
	public void setRowsParam(String rowsParam) {
		this.rowsParam = rowsParam;
	}

	/**
	 * @return the field
	 */
	public ProjectionField getField() {
		return field;
	}

	/**
	 * @param field
	 *            the field to set
	 */
	public void setField(ProjectionField field) {
		this.field = field;
	}

	public RankType getRankType(){
		return rankType;
	}

	public void setRankType(RankType rankType){
		this.rankType = rankType;
	}

	public PartitionType getPartitionType(){
		return partitionType;
	}

	public void setPartitionType(PartitionType partitionType){
		this.partitionType = partitionType;
	}

	public Value getRuntimeRows() {
		return runtimeRows;
	}

	public void setRuntimeRows(Value runtimeRows) {
		this.runtimeRows = runtimeRows;
	}
}
