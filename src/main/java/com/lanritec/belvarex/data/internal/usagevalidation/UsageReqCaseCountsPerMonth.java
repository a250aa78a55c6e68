package com.lanritec.belvarex.data.internal.usagevalidation;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.usagevalidation.UsageDataRequest;
import com.lanritec.belvarex.priv.usagevalidation.UsageDataRequestType;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.List;

/**
 * <p>
 * Data requests (queries) for counting the number of cases created per month.
 * </p>
 *
 */
public class UsageReqCaseCountsPerMonth
  extends DateBasedUsageRequest
  implements UsageDataRequest
{
  private static final String VERSION = ModuleVersion.register("$Id: UsageReqCaseCountsPerMonth.java 131147 2015-04-08 19:54:54Z DevUserB $");

  /**
   * <p>
   * Constructs the request object with its type.
   * </p>
   * 
   * @param aType
   *          - The request type
   */

  public UsageReqCaseCountsPerMonth(UsageDataRequestType aType)
  {
    super(aType);
  }

  /**
   * <p>
   * Sets the select fields: determines if we have a valid usage request
   * </p>
   * 
   * @param aTools
   *          - The public api object
   * @param aCols
   *          - The column list that will be used in the select clause
   * @param aColDescs
   *          - The column description list that will be used in the select clause
   */
  @Override
  public void setSelectFields(PublicAPI aTools, List<String> aCols, List<String> aColDescs)
  {
    // The request stays invalid unless the probe query below runs without a DatabaseException.
    mValidRequest = false;

    try
    {
      if (mReportClass.equals("Work-Nefarious-Nonexistant-Class2"))
        oLog.infoForced("startdebugging");

      mSelectCols = aCols;
      mSelectColDescs = aColDescs;
      // Probe query that only checks the report class can be queried; its count result is not
      // used.
      String sQuery = "select count(pxObjClass) as \"pyLabel\" from {Class:" + mReportClass + "}";
      aTools.getDatabase().executeRDB(sQuery, ClipboardPageFactory.acquire());
      mValidRequest = true;
    }
    catch (DatabaseException de)
    {
      oLog.warnForced("Unable to generate a valid usage data request for class: " + mReportClass);
    }
  }

  /**
   * <p>
   * Constructs the appropriate db month-of-date-time (ie. to_char(<DateCol>,'YYYY-MM')) column
   * </p>
   * 
   * @return
   */
  private String getMonthFunction()
  {
    StringBuilder sb = StringBuilderFactory.acquire(200);
    // the month expression depends on the database vendor type
    switch (mDBType)
    {
      // The month expression is chosen by mDBType; each branch yields a 'YYYY-MM' string, e.g.
      // 2015-04.
      case 1:
        sb.append("SUBSTRING(CONVERT(VARCHAR(30),");
        sb.append(mReqType.getDateCol());
        // Style 126 gives an ISO text form, so its first 7 characters are the year and month.
        sb.append(",126),1,7)");
        break;

      case 3:
        sb.append("TO_CHAR(");
        sb.append(mReqType.getDateCol());
        sb.append(", 'YYYY-MM')");
        break;

      case 6:
        sb.append("to_char(date_trunc('month',");
        sb.append(mReqType.getDateCol());
        sb.append("::TIMESTAMP),'YYYY-MM')");
        break;

      // Any other database type uses TRUNC to the month before formatting.
      default:
        sb.append("TO_CHAR(TRUNC(");
        sb.append(mReqType.getDateCol());
        sb.append(", 'MONTH'),'YYYY-MM')");
        break;
    }

    return StringBuilderFactory.exchangeForString(sb);
  }

  /**
   * Generate the select clause for the request's query: class, year-month, case count, database name and table name,
   * followed by any additional select columns that do not clash with these.
   * 
   * @return String
   */
  @Override
  protected String generateSelectClause()
  {
    StringBuilder sb = StringBuilderFactory.acquire(400);

    // Columns 1 and 2 here must stay pxObjClass and the month expression, because the ORDER BY
    // clause refers to them by position.
    sb.append("SELECT pxObjClass as \"pxObjClass\", ");
    sb.append(getMonthFunction());
    sb.append(" AS \"YearMonth\", COUNT(pzInsKey) AS \"CaseCount\", ");
    sb.append("'"); sb.append(mDatabaseName); sb.append("' AS \"DatabaseName\", ");
    sb.append("'"); sb.append(mTableName) ; sb.append("' as \"TableName\"");

    // mSelectCols and mSelectColDescs are read by the same index, so the two lists must be the
    // same length and aligned.
    for (int i = 0; i < mSelectColDescs.size(); i++)
    {
      String c = mSelectColDescs.get(i);

      // skip the field if it matches one of our default columns
      if (c.equals("CaseType") || c.equals("YearMonth") || c.equals("CaseCount") || c.equals("DatabaseName") || c.equals("TableName"))
        continue;

      sb.append(", ");
      sb.append(mSelectCols.get(i));
      sb.append(" as \"");
      sb.append(c);
      sb.append("\"");
    }

    sb.append(" FROM {Class:");
    sb.append(this.mReportClass);
    sb.append("} ");

    return StringBuilderFactory.exchangeForString(sb);
  }

  /**
   * <p>
   * Generates a group by clause for queries
   * </p>
   * 
   * @return String
   * @see #generateSelectClause()
   */
  @Override
  protected String generateGroupByClause()
  {
    StringBuilder sb = StringBuilderFactory.acquire(200);

    // - pxObjClass, year-month
    sb.append(" GROUP BY pxObjClass, ");
    // The grouping expression must match the month expression in the select clause exactly for the
    // GROUP BY to be accepted.
    sb.append(getMonthFunction());

    return StringBuilderFactory.exchangeForString(sb);
  }

  /**
   * Generates an order by clause:
   * <ul>
   * <li>(1) ascending pxObjClass, (2) ascending YearMonth
   * </ul>
   */
  @Override
  protected String generateOrderByClause()
  {
      // Positional ordering: 1 is pxObjClass and 2 is YearMonth from the select clause.
      return " ORDER BY 1 ASC, 2 ASC "; // pxObjClass (Asc), YearMonth (Asc)
  }

}
