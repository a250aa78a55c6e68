/*
 * Holds the settings of one usage report request and builds its SQL from them. setSelectFields
 * picks the columns and decides whether the request is valid; initializeUsageReq fills in
 * database, class and table from a class definition; the date setters bound the range.
 * getRequestQuery joins the select, where, group-by and order-by parts, subclasses supplying the
 * last three, and getParsedRequestQuery turns the class token into the table name and the date
 * tokens into ? marks while recording the dates to bind in the same order.
 */
package com.lanritec.belvarex.data.internal.usagevalidation;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.usagevalidation.UsageDataRequest;
import com.lanritec.belvarex.priv.usagevalidation.UsageDataRequestType;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseInformation;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This class represents a usage data reporting request.
 */
public class UsageDataRequestBase implements UsageDataRequest
{
  private static final String VERSION = ModuleVersion.register("$Id: UsageDataRequestBase.java 131147 2015-04-08 19:54:54Z SamTaylor $");

  protected static final LogHelper oLog = new LogHelper(UsageDataRequestBase.class);

  /**
   * A null date leaves that side of the range open; the date-based where clauses add a bound only
   * for a non-null date.
   */
  protected Date mStartDate;
  protected Date mEndDate;
  protected UsageDataRequestType mReqType;
  protected List<String> mSelectCols;
  protected List<String> mSelectColDescs;
  protected String mUsageQuery;
  protected String mCountQuery;
  protected String mWhere = "";
  protected String mOrderBy = "";
  protected String mGroupBy = "";
  protected String mEnv;
  protected String mReportName;
  protected String mReportClass;
  protected String mDatabaseName;
  protected String mTableName;
  protected boolean mRequireBlobFiltering = false;
  protected int mDBType;
  /**
   * Dates to bind to the ? marks, refilled on every getParsedRequestQuery call and read back
   * through getInsertValues.
   */
  private List<Date> mInsertValues = new ArrayList<Date>();

  /**
   * Becomes true only when setSelectFields finishes; until then getRequestQuery yields a message
   * instead of SQL.
   */
  protected boolean mValidRequest = false;


  public UsageDataRequestBase(UsageDataRequestType aType)
  {
    // Class and report name start from the request type's values; initializeUsageReq and the
    // setters can replace them.
    mReqType = aType;
    mReportClass = mReqType.getReportClass();
    mReportName = mReqType.getReportName();
  }

  /**
   * Each extending class will be responsible for determining which column name is needed as a filter in the string query.
   * @return the where clause
   */
  protected String generateWhereClause()
  {
    return "";
  }

  /**
   * Generates the group by clause if any. Override as needed
   * @return the group by clause
   */
  protected String generateGroupByClause()
  {
    return "";
  }

  /**
   * Generates the order by clause if any. Override as needed
   * @return the order by clause
   */
  protected String generateOrderByClause()
  {
    return "";
  }

  /**
   * Each column is aliased with the description at the same index, so columns [a, b] with
   * descriptions [A, B] give SELECT a AS "A", b AS "B" FROM {Class:X}; the description list needs
   * at least as many entries as the column list.
   */
  protected String generateSelectClause()
  {
    StringBuilder sb = StringBuilderFactory.acquire(400);
    sb.append("SELECT ");
    for (int i = 0; i < mSelectCols.size(); i++)
    {
      if (i > 0)
      {
        sb.append(", ");
      }      
      sb.append(mSelectCols.get(i).trim());
      sb.append(" AS \"");
      sb.append(mSelectColDescs.get(i).trim());
      sb.append("\"");
    }
    sb.append(" FROM {Class:");
    sb.append(mReportClass);
    sb.append("}");

    return StringBuilderFactory.exchangeForString(sb);
  }

  /**
   * Returns true at the first column the class definition does not expose; names starting with a
   * quote are literal expressions and are skipped.
   */
  private boolean checkForBlobFiltering(PublicAPI aTools, ClassDefinition aCD, List<String> aCols) throws DatabaseException
  {
    // check for columns that are not exposed
    for (int i = 0; i < aCols.size(); i++ ) 
    {
      String cn = aCols.get(i);
      /** Don't want to filter on expressions */ 
      if (cn.startsWith("'")) 
      {
        continue; 
      }
      if (!aCD.isPropertyExposed(cn, aTools)) 
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public void setSelectFields(PublicAPI aTools, List<String> aCols, List<String> aColDescs)
  {
    try
    {
      // Cleared first so an early return or a DatabaseException leaves the request invalid.
      mValidRequest = false;
      // When the type does not consider blob filtering, the flag keeps its earlier value, which is
      // false for a new request.
      if (mReqType.considerBlobFiltering())
      {
        Database db = aTools.getDatabase();
        ClassDefinition cd = db.getClassDef(mReportClass);
        if (cd == null)
        {
          oLog.warnForced("Unable to generate a valid usage data request for class: " + mReportClass);
          return;
        }
        mRequireBlobFiltering = checkForBlobFiltering(aTools, cd, aCols);
      }
  
      // When filtering is needed only pzInsKey is selected, aliased as itself, giving SELECT
      // pzInsKey AS "pzInsKey".
      if (mRequireBlobFiltering)
      {
        List<String> cols = new ArrayList<String>();
        cols.add("pzInsKey");
        mSelectCols = cols;
        mSelectColDescs = cols;
      }
      else
      {
        mSelectCols = aCols;
        mSelectColDescs = aColDescs;
      }
      mValidRequest = true;
    }
    catch(DatabaseException de)
    {
      oLog.warnForced("Unable to generate a valid usage data request for class: " + mReportClass);
    }
  }

  /**
   * @see com.lanritec.belvarex.priv.usagevalidation.UsageDataRequest#getRequestQuery()
   */
  @Override
  public String getRequestQuery()
  {
    StringBuilder sb = StringBuilderFactory.acquire(200);
    if (isValidRequest())
    {
      // Clause order is fixed as select, where, group by, order by; in this base class the three
      // parts after select are empty strings.
      sb.append(generateSelectClause());
      sb.append(generateWhereClause());
      sb.append(generateGroupByClause());
      sb.append(generateOrderByClause());
    }
    else
    {
      sb.append("[not a valid usage data request]");
    }
    return StringBuilderFactory.exchangeForString(sb);
  }

  /**
   * @see com.lanritec.belvarex.priv.usagevalidation.UsageDataRequest#getCountQuery()
   */
  @Override
  public String getCountQuery()
  {
    StringBuilder sb = StringBuilderFactory.acquire(200);
    // Reuses only the where clause, without the grouping or ordering parts of the full request.
    sb.append("SELECT COUNT(*) AS \"COUNT\" FROM {Class:");
    sb.append(mReportClass);
    sb.append("}");
    sb.append(generateWhereClause());

    return StringBuilderFactory.exchangeForString(sb);
  }
  
  public String getParsedRequestQuery()
  {
    final String START_DATE_TOKEN = "{priPage.StartDate DateTime}";
    final String END_DATE_TOKEN = "{priPage.EndDate DateTime}";
    
    // Cleared so repeated calls do not pile up dates from earlier runs.
    mInsertValues.clear();

    String query = getRequestQuery();

    String classToken = "{Class:" + mReportClass + "}";
    // The table name set by setTableName or initializeUsageReq takes the place of the {Class:...}
    // token.
    query = query.replace(classToken, mTableName);
    
    // Start is checked before end, matching the order both date-based where clauses write them, so
    // a query with both binds start to ? 1 and end to ? 2; with only an end date, that date is the
    // single value.
    if (query.contains(START_DATE_TOKEN))
    {
      query = query.replace(START_DATE_TOKEN, "?");
      mInsertValues.add(mStartDate);
    }
    if (query.contains(END_DATE_TOKEN))
    {
      query = query.replace(END_DATE_TOKEN, "?");
      mInsertValues.add(mEndDate);
    }
    
    return query;
  }
  
  public List<Date> getInsertValues() 
  {
    return mInsertValues;
  }

  public void initializeUsageReq(Database aDB, ClassDefinition aCD) throws DatabaseException
  {
    // Database name, class and table come from the class definition, and the database type from
    // that database's info.
    setDatabaseName(aCD.getDatabase());
    setReportClass(aCD.getName());
    setTableName(aCD.getTable().getFullyQualifiedTableName());
    DatabaseInformation dbInfo = aDB.getDBInfo(aCD.getDatabase());
    mDBType = dbInfo.getDatabaseType();
  }

  /**
   * @see com.lanritec.belvarex.priv.usagevalidation.UsageDataRequest#setStartDate(java.util.Date)
   */
  @Override
  public void setStartDate(Date aStartDate)
  {
    mStartDate = aStartDate;
  }

  /**
   * @see com.lanritec.belvarex.priv.usagevalidation.UsageDataRequest#setEndDate(java.util.Date)
   */
  @Override
  public void setEndDate(Date aEndDate)
  {
    mEndDate = aEndDate;
  }
  
  public void setDatabaseName(String aDatabaseName)
  {
    mDatabaseName = aDatabaseName;
  }

  /**
   * @see com.lanritec.belvarex.priv.usagevalidation.UsageDataRequest#getDatabaseName()
   */
  @Override
  public String getDatabaseName()
  {
    return mDatabaseName;
  }

  public void setTableName(String aTableName)
  {
    mTableName = aTableName;
  }

  /**
   * @see com.lanritec.belvarex.priv.usagevalidation.UsageDataRequest#getTableName()
   */
  @Override
  public String getTableName()
  {
    return mTableName;
  }

  public void setReportClass(String aReportClass)
  {
    mReportClass = aReportClass;
  }

  /**
   * @see com.lanritec.belvarex.priv.usagevalidation.UsageDataRequest#getReportName()
   */
  @Override
  public String getReportName()
  {
    return mReportName;
  }

  /**
   * @see com.lanritec.belvarex.priv.usagevalidation.UsageDataRequest#setReportName(java.lang.String)
   */
  @Override
  public void setReportName(String aReportName)
  {
    mReportName = aReportName;
  }

  /**
   * @see com.lanritec.belvarex.priv.usagevalidation.UsageDataRequest#getReportClass()
   */
  @Override
  public String getReportClass()
  {
    return mReportClass;
  }

  /**
   * @see com.lanritec.belvarex.priv.usagevalidation.UsageDataRequest#requiresBlobFiltering()
   */
  @Override
  public boolean requiresBlobFiltering()
  {
    return mRequireBlobFiltering;
  }

  /**
   * False until setSelectFields succeeds; the extractor returns 0 rows for an invalid request.
   */
  public boolean isValidRequest()
  {
    return mValidRequest;
  }
}
