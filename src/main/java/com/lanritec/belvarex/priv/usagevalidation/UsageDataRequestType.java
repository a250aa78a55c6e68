package com.lanritec.belvarex.priv.usagevalidation;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Enumeration providing a list of the report types.  The class maps the name of the report
 * section to the class/table used for the select statement, and also the name of the datetime
 * column applied when sorting the results, calculating hours-since-midnight.
 */
public enum UsageDataRequestType
{
    /* Name              Class/Table                   Datetime Column          uses inheritance, consider blob filtering */
    REQUEST_HOURLY_USAGE      ("Log-License-Usage-Hourly",      "Log-License-Usage-Hourly",       "pzPeriodEnding",         false, false),
    /**
     * Only hourly, daily, work, history and case-count types carry a date column; the others are
     * not filtered or sorted by time.
     */
    REQUEST_DAILY_USAGE       ("Log-License-Usage-Daily",       "Log-License-Usage-Daily",        "pzUsageDay",             false, false),
    /**
     * A null date column means the request has no datetime column to sort on or compute hours
     * from.
     */
    REQUEST_SUMMARY_USAGE     ("Log-License-Usage-Summary",     "Log-License-Usage-Summary",      null,                     false, false),
    REQUEST_RULESET_VERSION   ("Rule-RuleSet-Version",          "Rule-RuleSet-Version",           null,                     false, false),
    REQUEST_OPERATOR          ("Data-Admin-Operator-ID",        "Data-Admin-Operator-ID",         null,                     false, true),
    /**
     * NOTE: The RULE-SERVICE and RULE-CONNECT will not work given default handling. This is because the usageData
     * will still have the inherited classes followed by the remainder of the class name. Since these are separated by
     * a hyphen, and the table name will be left with hyphens, unless the service class wildcard name is registered
     * on a unique column (versus the pxClass column), the tables which do exist, such as RULE-SERVICE-SOAP-HTTP
     * will not be able to be presented if the given select pulls a null column, the case when using a wildcard in
     * the external commit table/class name (seperate from Rule-Service-Soap-HTTP).  To provide for the full future
     * separation this same rule will be applied to the connectors report as it may use the same separation of
     * inherited classes, for example Rule-Connect-XML-SOAP-HTTP.
     */
    REQUEST_SERVICES          ("Rule-Service-",                 "Rule-Service-",                  null,                     false, true ),
    /**
     * A trailing hyphen marks a class prefix, so subclasses such as SOAP connectors share this
     * entry.
     */
    REQUEST_CONNECTORS        ("Rule-Connect-",                 "Rule-Connect-",                  null,                     false, true),
    /**
     * Report names differ while the class is the same; the three Index-Reference entries are told
     * apart only by report name.
     */
    REQUEST_DIRECTED_WEB_ACCESS("DirectedWebAccesUsage",        "Index-Reference",                null,                     false, false),
    REQUEST_PDF_SERVICES      ("AdobePDFServiceUsage",          "Index-Reference",                null,                     false, false),
    REQUEST_PDF_CONNECTORS    ("AdobePDFConnectorUsage",        "Index-Reference",                null,                     false, false),
    REQUEST_WORK              ("Work-",                         "Work-",                          "pxCreateDateTime",       true,  true ),
    REQUEST_HISTORY_WORK      ("History-Work-",                 "History-Work-",                  "pxTimeCreated",          true,  true),
    /**
     * Shares the Work- class and date column with REQUEST_WORK but does not consider blob
     * filtering.
     */
    REQUEST_CASE_COUNTS_PER_MTH("CaseCountsPerMonth",           "Work-",                          "pxCreateDateTime",       true,  false )
    ;

    public static final String COPYRIGHT = "Copyright (c) 2015  Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: UsageDataRequestType.java 0 2019-10-10 14:59:52Z - $");

    /**
     * Logger for this enum.
     */
    private static final LogHelper oLog = new LogHelper(UsageDataRequestType.class);

    private String mReportName;
    private String mReportClass;
    private String mDateCol;
    private boolean mUseInheritance;
    private boolean mConsiderBlobFiltering;

    /**
     * Argument order follows the column comment above the constants: name, class, date column,
     * inheritance, blob filtering.
     */
    private UsageDataRequestType(String aReportName,
                                 String aReportClass,
                                 String aDateCol,
                                 boolean aUseInheritance,
                                 boolean aConsiderBlobFiltering)
    {
        mReportName = aReportName;
        mReportClass = aReportClass;
        mDateCol = aDateCol;
        mUseInheritance = aUseInheritance;
        mConsiderBlobFiltering = aConsiderBlobFiltering;
    }

    /**
     * Accessor looping over the enum to find the match for the provided name.
     * @param aReportName Name of individual report to locate
     * @return ReportType object with the parameters of the report, or null if name not found.
     */
    public static UsageDataRequestType getRequestTypeByReportName(String aReportName)
    {
        // Linear scan over a small fixed set; first exact, case-sensitive match wins, and report
        // names are unique.
        for (UsageDataRequestType type : UsageDataRequestType.values())
        {
            // A null argument never matches, so the result is null rather than an exception.
            if (type.getReportName().equals(aReportName))
            {
                return type;
            }
        }
        // Callers must handle null for an unknown report name.
        return null;
    }

    /*** Accessors ***/
    public String getReportName()   { return mReportName;   }
    public String getReportClass()  { return mReportClass;  }
    public String getDateCol()      { return mDateCol;      }
    public boolean usesInheritance(){ return mUseInheritance;}
    public boolean considerBlobFiltering(){return mConsiderBlobFiltering;}

}
