/*
 * Runs a usage request's SELECT against the request's database and streams the result one row at a
 * time to a processor, returning how many rows were handed over. The request supplies the SQL with
 * its date tokens already replaced by ? marks, plus the dates to bind in matching order. Each row
 * is turned into strings, with timestamps formatted in GMT, before the processor sees it. Progress
 * goes out at every interval and once more at the end, and the result set, statement and
 * connection are released in the finally block whatever happens.
 */
package com.lanritec.belvarex.data.internal.usagevalidation;

import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.access.SQLUtilityHelper;
import com.lanritec.belvarex.data.internal.store.rdbms.JdbcConnectionManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.usagevalidation.ProgressEmitter;
import com.lanritec.belvarex.priv.usagevalidation.UsageDataExtractor;
import com.lanritec.belvarex.priv.usagevalidation.UsageDataProcessor;
import com.lanritec.belvarex.priv.usagevalidation.UsageDataRequest;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * This class executes the usage trends query and allows all of the results to be processed as they are read from the database. This keeps memory usage down because the results are only 
 * kept <i>in-memory</i> for the duration of processing a single row.
 */
public class UsageDataExtractorImpl implements UsageDataExtractor
{
  private static final String VERSION = ModuleVersion.register("$Id: UsageDataExtractorImpl.java 127306 2015-03-09 18:47:14Z SamTaylor $");

  /** Logger for the class */
  protected static final LogHelper oLog = new LogHelper(UsageDataExtractorImpl.class);

  /**
   * Formats timestamp columns; the constructor sets the zone to GMT, so the output ends with the
   * zone name GMT whatever the server's own zone is.
   */
  private SimpleDateFormat mDateFormatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS z");

  public UsageDataExtractorImpl()
  {
    mDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
  }

  /**
   * @see com.lanritec.belvarex.priv.usagevalidation.UsageDataExtractor#extractData(com.lanritec.belvarex.pub.runtime.PublicAPI, com.lanritec.belvarex.priv.usagevalidation.UsageDataRequest, 
   *  com.lanritec.belvarex.priv.usagevalidation.UsageDataProcessor, com.lanritec.belvarex.priv.usagevalidation.ProgressEmitter, int)
   */
  @Override
  public int extractData(PublicAPI aTools, UsageDataRequest aRequest, UsageDataProcessor aUsageDataProcessor, ProgressEmitter aProgressEmitter, int aMaxRecs) throws DatabaseException, SQLException
  {
    // Without a processor or a request there is nothing to do, so 0 is returned before any
    // connection is taken.
    if( aUsageDataProcessor == null || aRequest == null )
      return 0;

    // The request must be a UsageDataRequestBase; any other implementation fails here with
    // ClassCastException.
    UsageDataRequestBase req = (UsageDataRequestBase)aRequest;

    if (!req.isValidRequest())
    {
      return 0;
    }

    String dbName = req.getDatabaseName();
    // getParsedRequestQuery refills the insert-value list, so it has to run before getInsertValues
    // is read.
    String query = req.getParsedRequestQuery();
    List<Date> inserts = req.getInsertValues();

    // Leading whitespace and case are ignored, so " select ..." passes while any other kind of
    // statement is refused.
    String uQuery = query.trim().toUpperCase();
    if (!uQuery.startsWith("SELECT"))
    {
      throw new IllegalArgumentException("This method may only be used usage validation reporting.");
    }

    int recsProcessed = 0;

    JdbcConnectionManager connMgr = (JdbcConnectionManager) DataProviderBridge.get().getConnectionManager(true, true, aTools.getThread());
    // The interval serves both as the JDBC fetch size and as the row step between progress
    // updates.
    int progInterval = 1000; //default 
    if (aProgressEmitter != null)
    {
      progInterval = aProgressEmitter.getProgressInterval();
    }

    SQLUtilityHelper suh = null;
    Connection conn = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    try
    {
      suh = SQLUtilityHelper.getDatabaseConnection(connMgr, dbName);
      conn = suh.getConnection();
      if (conn == null)
      {
        throw new PRRuntimeException("Unable to obtain connection for database '" + dbName + "'");
      }
      // A forward-only, read-only cursor lets the driver stream rows instead of holding the whole
      // result.
      ps = conn.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
      ps.setFetchSize(progInterval);
      // JDBC parameters are 1-based, so the first date goes to index 1; the list order matches the
      // order of the ? marks in the query.
      for (int i = 0; i < inserts.size(); i++)
      {
        Date aDate = inserts.get(i);
        ps.setTimestamp(i + 1, new Timestamp(aDate.getTime()));
      }

      rs = ps.executeQuery();
      ResultSetMetaData rsmd = rs.getMetaData();
      int colCount = rsmd.getColumnCount();

      // Column types are checked once here, so the row loop only reads a flag per column.
      boolean[] bIsDate = new boolean[colCount];
      for (int i = 0; i < colCount; i++)
      {
        int sqlType = rsmd.getColumnType(i + 1);
        bIsDate[i] = (sqlType == Types.TIMESTAMP);
      }

      List<String> rowData = new ArrayList<String>();
      while (rs.next())
      {
        ++recsProcessed;
        rowData.clear();

        String val = null;
        for (int i = 0; i < colCount; i++)
        {
          val = null;
          if (bIsDate[i])
          {
            Timestamp ts = rs.getTimestamp(i + 1);
            if (ts != null)
            {
              val = mDateFormatter.format(new Date(ts.getTime()));
            }
          }
          else
          {
            val = rs.getString(i + 1);
          }
          // SQL NULL values, including null timestamps, become empty strings, so the processor
          // never sees null entries.
          rowData.add( (val == null) ? "" : val);
        }

        // rowData is cleared and reused for the next row, so a processor that keeps rows has to
        // copy them.
        aUsageDataProcessor.processRow(rowData);

        // With the default interval of 1000, updates go out after rows 1000, 2000 and so on.
        if (aProgressEmitter != null && recsProcessed % progInterval == 0)
        {
          aProgressEmitter.updateProgress(recsProcessed);
        }

        // A limit of 0 or less means no limit; with 50 the loop stops right after the 50th row is
        // processed.
        if (aMaxRecs > 0 && recsProcessed >= aMaxRecs)
        {
          break;
        }
      }

      // final progress update
      if (aProgressEmitter != null)
      {
        // Reports the exact total, for example 2500 when the last periodic update said 2000.
        aProgressEmitter.updateProgress(recsProcessed);
      }
    }
    finally
    {
      // Each close has its own try, so a failure is logged and the later resources are still
      // released.
      if (rs != null)
      {
        try
        {
          rs.close();
        }
        catch (Exception e)
        {
          oLog.error("Unable to close ResultSet due to: ", e);
        }
      }
      if (ps != null)
      {
        try
        {
          ps.close();
        }
        catch (Exception e)
        {
          oLog.error("Unable to close prepared statement due to: ", e);
        }
      }
      // The connection goes back through the helper that issued it, and only when one was actually
      // obtained.
      if (conn != null)
      {
        try
        {
          suh.returnConnection();
        }
        catch (Exception e)
        {
          oLog.error("Unable to return connection due to: ", e);
        }
      }
    }
    // The count equals the rows passed to the processor, capped by aMaxRecs when that is positive.
    return recsProcessed;

  }

}
