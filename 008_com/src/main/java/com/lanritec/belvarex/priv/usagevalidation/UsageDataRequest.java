/*
 * Describes one usage data request. It carries selected fields with labels, query text for the
 * data and for a count, report class and name, a start and end date, a database and table name,
 * and a blob-filtering flag.
 */
package com.lanritec.belvarex.priv.usagevalidation;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Date;
import java.util.List;

public interface UsageDataRequest
{
    public static final String VERSION = ModuleVersion.register("$Id: UsageDataRequest.java 127306 2015-03-09 18:47:14Z AlexMoor $");

    public void setSelectFields(PublicAPI pub, List<String> fields, List<String> fieldLabels);

    public String getRequestQuery();

    public String getReportClass();

    public String getReportName();

    public void setReportName(String reportName);

    public String getCountQuery();

    public void setStartDate(Date d);

    public void setEndDate(Date d);
    
    public String getDatabaseName();

    public String getTableName();

    /**
     * Tells the caller whether rows from this request need blob filtering.
     */
    public boolean requiresBlobFiltering();
}
