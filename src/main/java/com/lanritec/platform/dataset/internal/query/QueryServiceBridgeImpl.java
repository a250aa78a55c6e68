/*
 * Implements QueryServiceBridge over a ListQueryDefinition and a QueryService. Per list field it
 * offers value-and-count pages, null and total counts, ordered dates, date, date-time, time and
 * number ranges, and minimum, maximum and mean, as ClipboardPage results or long counts. Each of
 * these methods throws UnsupportedOperationException whatever its arguments.
 */
package com.lanritec.platform.dataset.internal.query;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.dataset.query.QueryServiceBridge;
import com.lanritec.platform.datastore.query.ListQueryDefinition;
import com.lanritec.platform.datastore.query.model.SortType;
import com.lanritec.platform.logicalqueryservice.QueryService;

import java.util.Date;

/**
 * The statistics queries of the data set exploration over the query service were not shipped.
 */
public class QueryServiceBridgeImpl implements QueryServiceBridge
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  public QueryServiceBridgeImpl(ListQueryDefinition queryDefinition, QueryService service)
  {
  }

  @Override
  public ClipboardPage getUniqueValuesWithCountsPage(String listFieldName, SortType sortType)
  {
    throw new UnsupportedOperationException("QueryServiceBridgeImpl.getUniqueValuesWithCountsPage: not shipped");
  }

  /**
   * getDistinctAndNonNullCounts and getNonNullAndTotalCounts return their counts together in one
   * ClipboardPage, while getNonNullCount, getUniqueCount and getTotalCount return single longs.
   */
  @Override
  public ClipboardPage getDistinctAndNonNullCounts(String listFieldName)
  {
    throw new UnsupportedOperationException("QueryServiceBridgeImpl.getDistinctAndNonNullCounts: not shipped");
  }

  @Override
  public ClipboardPage getNonNullAndTotalCounts(String listFieldName)
  {
    throw new UnsupportedOperationException("QueryServiceBridgeImpl.getNonNullAndTotalCounts: not shipped");
  }

  /**
   * getTotalCount is the only query here that takes no field name.
   */
  @Override
  public long getTotalCount()
  {
    throw new UnsupportedOperationException("QueryServiceBridgeImpl.getTotalCount: not shipped");
  }

  @Override
  public long getNonNullCount(String listFieldName)
  {
    throw new UnsupportedOperationException("QueryServiceBridgeImpl.getNonNullCount: not shipped");
  }

  @Override
  public ClipboardPage getNonNullDatesInOrderPage(String listFieldName, SortType sortType)
  {
    throw new UnsupportedOperationException("QueryServiceBridgeImpl.getNonNullDatesInOrderPage: not shipped");
  }

  /**
   * getDatesBetween and getDateTimesBetween take java.util.Date bounds, while getTimesBetween
   * takes its startTime and endTime as strings.
   */
  @Override
  public ClipboardPage getDatesBetween(String listFieldName, Date startDate, Date endDate)
  {
    throw new UnsupportedOperationException("QueryServiceBridgeImpl.getDatesBetween: not shipped");
  }

  @Override
  public ClipboardPage getDateTimesBetween(String listFieldName, Date startDate, Date endDate)
  {
    throw new UnsupportedOperationException("QueryServiceBridgeImpl.getDateTimesBetween: not shipped");
  }

  @Override
  public ClipboardPage getTimesBetween(String listFieldName, String startTime, String endTime)
  {
    throw new UnsupportedOperationException("QueryServiceBridgeImpl.getTimesBetween: not shipped");
  }

  @Override
  public long getUniqueCount(String listFieldName)
  {
    throw new UnsupportedOperationException("QueryServiceBridgeImpl.getUniqueCount: not shipped");
  }

  /**
   * getMax, getMin and getMean each return a ClipboardPage rather than a number.
   */
  @Override
  public ClipboardPage getMax(String listFieldName)
  {
    throw new UnsupportedOperationException("QueryServiceBridgeImpl.getMax: not shipped");
  }

  @Override
  public ClipboardPage getMin(String listFieldName)
  {
    throw new UnsupportedOperationException("QueryServiceBridgeImpl.getMin: not shipped");
  }

  @Override
  public ClipboardPage getMean(String listFieldName)
  {
    throw new UnsupportedOperationException("QueryServiceBridgeImpl.getMean: not shipped");
  }

  /**
   * startingGap and endingGap are the numeric bounds, as doubles, for the field named by
   * listFieldName.
   */
  @Override
  public ClipboardPage getNumberBetween(String listFieldName, double startingGap, double endingGap)
  {
    throw new UnsupportedOperationException("QueryServiceBridgeImpl.getNumberBetween: not shipped");
  }
}
