/*
 * Writes a WHERE clause that always limits rows to the report class through pxObjClass, then adds
 * optional start and end bounds on the request type's date column as placeholder tokens.
 */
package com.lanritec.belvarex.data.internal.usagevalidation;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.usagevalidation.UsageDataRequestType;

public class DateBasedUsageRequest extends UsageDataRequestBase
{
  private static final String VERSION = ModuleVersion.register("$Id: DateBasedUsageRequest.java 123860 2015-02-10 17:58:25Z ChrisParker $");

  /** Logger for the class */
  protected static final LogHelper oLog = new LogHelper(DateBasedUsageRequest.class);

  public DateBasedUsageRequest(UsageDataRequestType aType)
  {
    super(aType);
  }

  @Override
  protected String generateWhereClause()
  {
    StringBuilder sb = StringBuilderFactory.acquire(200);

    // The class name sits inside a quoted literal, so a name such as O'X is written as 'O''X' and
    // the literal still ends at its closing quote.
    sb.append(" WHERE pxObjClass='"); 
    // escape quotes so the class name stays inside the SQL literal
    sb.append(mReportClass == null ? null : mReportClass.replace("'", "''")); 
    sb.append("' ");
   
    if (mStartDate != null)
    {
      // The class condition always comes first, so each date bound is joined with AND rather than
      // opening the clause.
      sb.append(" AND ");
      sb.append(mReqType.getDateCol());
      sb.append(" >= {priPage.StartDate DateTime}");
    }
    if (mEndDate != null)
    {
      sb.append(" AND ");
      sb.append(mReqType.getDateCol());
      sb.append(" <= {priPage.EndDate DateTime}");
    }
    
    return StringBuilderFactory.exchangeForString(sb);
  }
}
