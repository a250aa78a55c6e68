/*
 * Exposes one report's recorded details alongside running totals for executions, rows retrieved,
 * execution time and errors. Each total has an add method that takes an increment of the matching
 * type.
 */
package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface ReportInfoEntry {
    static final String VERSION = ModuleVersion.register("$Id: ReportInfoEntry.java 16951 2011-11-10 09:59:03Z SamFarrow $");

    public String getPxCreateSystemID();

    public String getPxReportOperator();

    public String getPxReportInsKey();

    public String getPxSessionId();

    public String getPxObjClass();

    public double getPxExecutionTime();

    public int getPxReportExecutionCount();

    public int getPxErrorCount();

    public int getPxRowsRetrieved();

    public String getPxModeOfExecution();
    
    public String getPyClassName();
    
    public String getPyStreamName();
    
    public int addReportExecCount(final int incr);
    
    public int addRowCount(final int incr);
    
    /**
     * Execution time is the only total kept as a double, so its increment is fractional.
     */
    public double addExecTime(final double incr);

    public int addErrorCount(final int incr);
}
