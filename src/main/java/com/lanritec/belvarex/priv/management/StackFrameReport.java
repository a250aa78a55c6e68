/*
 * Summary of one named report: totals stored as Strings plus an optional list of
 * StackFrameSubFactoryReport sub-reports. JsonInclude NON_EMPTY drops null or empty strings, and a
 * null or empty sub-report list, from the JSON. All data comes in through setters. Nothing
 * computes the totals from the sub-reports or checks that the two agree.
 */
package com.lanritec.belvarex.priv.management;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.List;

@SuppressWarnings("nls")
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class StackFrameReport implements Serializable {

	private static final long serialVersionUID = 4217598826098658555L;

	public static final String COPYRIGHT = "Copyright (c) 2017  Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: StackFrameReport.java 0 2019-10-10 14:59:46Z - $");

  
	private String reportName;
	private String totalRequests;
	private String totalCreated;
	private String totalReused;
	private String totalPools;
	private String totalHWM;
	private String totalPruned;
	private String totalTarget;
	/**
	 * Starts as null, unlike the list in SimplePoolReport. The getter returns null until
	 * setStackFrameSubFactoryReport is called, so callers must check before iterating.
	 */
	private List<StackFrameSubFactoryReport> subReportList;

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public String getTotalRequests() {
		return totalRequests;
	}

	public void setTotalRequests(String totalRequests) {
		this.totalRequests = totalRequests;
	}

	public String getTotalCreated() {
		return totalCreated;
	}

	public void setTotalCreated(String totalCreated) {
		this.totalCreated = totalCreated;
	}

	public String getTotalReused() {
		return totalReused;
	}

	public void setTotalReused(String totalReused) {
		this.totalReused = totalReused;
	}

	public String getTotalPools() {
		return totalPools;
	}

	public void setTotalPools(String totalPools) {
		this.totalPools = totalPools;
	}

	public String getTotalHWM() {
		return totalHWM;
	}

	public void setTotalHWM(String totalHWM) {
		this.totalHWM = totalHWM;
	}

	public String getTotalPruned() {
		return totalPruned;
	}

	public void setTotalPruned(String totalPruned) {
		this.totalPruned = totalPruned;
	}

	public String getTotalTarget() {
		return totalTarget;
	}

	public void setTotalTarget(String totalTarget) {
		this.totalTarget = totalTarget;
	}

	/**
	 * The accessor names differ from the field name. Jackson takes the property name from the
	 * getter, so the list appears in JSON as "stackFrameSubFactoryReport", not "subReportList".
	 */
	public List<StackFrameSubFactoryReport> getStackFrameSubFactoryReport() {
		return subReportList;
	}

	/**
	 * Keeps the caller's list object itself, so later changes the caller makes to it show up in
	 * this report.
	 */
	public void setStackFrameSubFactoryReport(List<StackFrameSubFactoryReport> subReportList) {
		this.subReportList = subReportList;
	}

}
