package com.lanritec.belvarex.priv.management;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A filter passed to system management reports: the kind of filter and the value to filter on.
 */
public class SysManagementReportFilter
{
    public         final static String                  COPYRIGHT    = "Copyright (c) 2017  Pegasystems Inc.";
    public         final static String                  VERSION      = ModuleVersion.register("$Id: SysManagementReportFilter.java 0 2019-10-10 14:59:46Z - $");
    private static final LogHelper      oLog  = new LogHelper(SysManagementReportFilter.class);

    /**
     * Each constant names the kind of object that a report filter matches on.
     */
    public enum SysMgmtReportFilterName
    {
        RULESET_NAME, DATABASE_NAME, SCHEMA_NAME, TABLE_NAME;
    }

    private SysMgmtReportFilterName filterName;
    private String filterValue;

    /**
     * Constructor with parameters
     * @param filterName - one of possible types of filter names
     * @param filterValue - the value that should be used in filtering
     */
    public SysManagementReportFilter(SysMgmtReportFilterName filterName, String filterValue)
    {
        this.filterName = filterName;
        this.filterValue = filterValue;
    }

    /**
     * @return the filterName
     */
    public SysMgmtReportFilterName getFilterName()
    {
        return filterName;
    }

    /**
     * @return the filterValue
     */
    public String getFilterValue()
    {
        return filterValue;
    }
}
