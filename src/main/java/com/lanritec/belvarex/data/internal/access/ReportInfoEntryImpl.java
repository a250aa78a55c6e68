/*
 * Holds the statistics of one report run: text identifiers fixed at construction plus four running
 * totals for execution time, execution count, error count and rows retrieved. The add methods fold
 * a further run's figures into those totals and return the new value, so a caller can merge
 * repeated runs into one entry without a separate read.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.ReportInfoEntry;
import com.lanritec.belvarex.priv.ModuleVersion;

public class ReportInfoEntryImpl implements ReportInfoEntry {
	private static final String VERSION = ModuleVersion.register("$Id: ReportInfoEntryImpl.java 16952 2011-11-10 09:59:12Z DevUserBeta $");

	private String pxCreateSystemID;
	private String pxReportOperator;
	private String pxReportInsKey;
	private String pxSessionId;
	private String pxObjClass;
	private double pxExecutionTime = 0.0;
	private int pxReportExecutionCount = 0;
	private int pxErrorCount = 0;
	private int pxRowsRetrieved = 0;
	private String pxModeOfExecution;
	private String pyClassName;
	private String pyStreamName;

	/**
	 * The arguments replace the zero defaults of the numeric fields, so an entry can start from
	 * totals already counted elsewhere.
	 */
	public ReportInfoEntryImpl(String pxCreateSystemID,
			String pxReportOperator, String pxReportInsKey,
			String pxSessionId, String pxObjClass, double pxExecutionTime,
			int pxReportExecutionCount, int pxErrorCount, int pxRowsRetrieved,
			String pxModeOfExecution, String pyClassName, String pyStreamName) {
		this.pxCreateSystemID = pxCreateSystemID;
		this.pxReportOperator = pxReportOperator;
		this.pxReportInsKey = pxReportInsKey;
		this.pxSessionId = pxSessionId;
		this.pxObjClass = pxObjClass;
		this.pxExecutionTime = pxExecutionTime;
		this.pxReportExecutionCount = pxReportExecutionCount;
		this.pxErrorCount = pxErrorCount;
		this.pxRowsRetrieved = pxRowsRetrieved;
		this.pxModeOfExecution = pxModeOfExecution;
		this.pyClassName = pyClassName;
		this.pyStreamName = pyStreamName;
	}

	public String getPxCreateSystemID() {
		return this.pxCreateSystemID;
	}

	public String getPxReportOperator() {
		return this.pxReportOperator;
	}

	public String getPxReportInsKey() {
		return this.pxReportInsKey;
	}

	public String getPxSessionId() {
		return this.pxSessionId;
	}

	public String getPxObjClass() {
		return this.pxObjClass;
	}

	public double getPxExecutionTime() {
		return this.pxExecutionTime;
	}

	public int getPxReportExecutionCount() {
		return this.pxReportExecutionCount;
	}

	public int getPxErrorCount() {
		return this.pxErrorCount;
	}

	public int getPxRowsRetrieved() {
		return this.pxRowsRetrieved;
	}

	public String getPxModeOfExecution() {
		return this.pxModeOfExecution;
	}

	public String getPyClassName() {
		return this.pyClassName;
	}

	public String getPyStreamName() {
		return this.pyStreamName;
	}

	/**
	 * Returns the sum after adding, e.g. a count of 3 plus 2 returns 5; a negative argument lowers
	 * the total, and int overflow wraps as Java arithmetic does.
	 */
	public int addReportExecCount(int execCount) {
		return (this.pxReportExecutionCount += execCount);
	}

	public int addRowCount(int rowCount) {
		return (this.pxRowsRetrieved += rowCount);
	}

	/**
	 * Same pattern in double arithmetic: 1.5 plus 0.25 returns 1.75.
	 */
	public double addExecTime(double execTime) {
		return (this.pxExecutionTime += execTime);
	}

	public int addErrorCount(int errorCount) {
		return (this.pxErrorCount += errorCount);
	}

}
