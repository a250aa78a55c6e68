/*
 * Writes the WHERE clause for usage requests filtered by date alone, adding a lower bound on the
 * request type's date column for a start date and an upper bound for an end date; each bound is a
 * placeholder token that the base class later turns into a JDBC parameter.
 */
package com.lanritec.belvarex.data.internal.usagevalidation;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.usagevalidation.UsageDataRequestType;

public class DateBasedExtClassUsageRequest extends UsageDataRequestBase
{
  private static final String VERSION = ModuleVersion.register("$Id: DateBasedExtClassUsageRequest.java 123860 2015-02-10 17:58:25Z ChrisParker $");

  public DateBasedExtClassUsageRequest(UsageDataRequestType aType)
  {
    super(aType);
  }

  @Override
  protected String generateWhereClause()
  {
    StringBuilder sb = StringBuilderFactory.acquire(200);

    // The WHERE keyword is written only when at least one date condition follows it.
    if (mStartDate != null || mEndDate != null)
    {
      sb.append(" WHERE ");
    }

    if (mStartDate != null)
    {
      sb.append(mReqType.getDateCol());
      sb.append(" >= {priPage.StartDate DateTime}");
    }
    if (mEndDate != null)
    {
      // AND joins the two bounds only when both dates are set; with only an end date the clause
      // starts straight with the date column.
      if (mStartDate != null)
      {
        sb.append(" AND ");
      }
      sb.append(mReqType.getDateCol());
      sb.append(" <= {priPage.EndDate DateTime}");
    }
    
    return StringBuilderFactory.exchangeForString(sb);

  }
}
