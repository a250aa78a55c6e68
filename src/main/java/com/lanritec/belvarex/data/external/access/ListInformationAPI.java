package com.lanritec.belvarex.data.external.access;

/**
 * Holds the list information contract, which list specifications and result packagers take as
 * ListInformationAPI.I; ListInformation implements it.
 */
public interface ListInformationAPI
{
    /**
     * This object is a data object that contains all the variable information of
     * a list execution. It is used by either the 'real' listers (PageListExecutionThread,
     * ReportExecutionThread) or a cursor list (PageListCursor, ReportCursor).
     */
    interface I {
        
    }
}
