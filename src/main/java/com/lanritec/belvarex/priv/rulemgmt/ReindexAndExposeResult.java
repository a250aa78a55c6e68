/*
 * Reports the outcome of a reindex and expose run: a success flag, CPU time, row counts and error
 * messages grouped by key, all stored through the inherited ResponseOUT setters.
 */
package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.reqres.ResponseOUT;

import java.util.ArrayList;
import java.util.Map;

public class ReindexAndExposeResult extends ResponseOUT
{
	private static final long serialVersionUID = 1L;

	public static final String COPYRIGHT = "Copyright (c) 2015 Example Software Inc.";
	  
	public static final String VERSION = ModuleVersion.register("$Id: ReindexAndExposeResult.java 0 2019-10-10 14:59:48Z - $");

	/**
	 * Each argument is passed straight to the matching inherited setter, and there are no checks
	 * on the counts or on the map.
	 */
	public ReindexAndExposeResult(boolean success, double cpuTime, int rowsUpdated, int rowsError, int rowsSkipped, Map<String, ArrayList<String>> errorMessages) {
		super();
		this.setCpuTime(cpuTime);
		this.setSuccess(success);
		this.setRowsError(rowsError);
		this.setRowsUpdated(rowsUpdated);
		this.setRowsSkipped(rowsSkipped);
		this.setErrorMessages(errorMessages);
	}
	
	/**
	 * Writes success, rowsError, rowsSkipped, cpuTime and errorMessages as name=value pairs
	 * separated by semicolons. rowsUpdated is not part of this string.
	 */
	@Override
	public String toString() {

		StringBuilder sb = new StringBuilder();
		sb.append("success=");
		sb.append(this.isSuccess());
		sb.append(";rowsError=");
		sb.append(this.getRowsError());
		sb.append(";rowsSkipped=");
		sb.append(this.getRowsSkipped());
		sb.append(";cpuTime=");
		sb.append(this.getCpuTime());
		sb.append(";errorMessages=");
		sb.append(this.getErrorMessages());
		
		return sb.toString();
	}
}
