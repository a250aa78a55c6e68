package com.lanritec.platform.dataset.query;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.datastore.query.model.SortType;

import java.util.Date;

/**
 * The bridging interface between the dataset exploration and the query service.
 */
public interface QueryServiceBridge
{
  /**
   * Returns total no of unique values of a list field of type double, string or date time
   * and total number of occurrences in a clip board single page.
   *
   * The page contains a property {@code pyCountsPerValue} which is a list of clip board properties
   * having property names as unique values and properties values as number of occurrences
   * of the corresponding values.
   *
   * The sort order is determined by sortType. A null sortType value results in dataset
   * returned being sorted by the order of occurrences of values.
   *
   * @param listFieldName The name of the list field
   * @param sortType The type of order(asc/desc) to used while sorting.
   * @return Single page {@link ClipboardPage} containing values distribution
   */
  public ClipboardPage getUniqueValuesWithCountsPage(String listFieldName, SortType sortType);

  /**
   * Returns count of unique values of a list field along with it's total number of occurrences of for all
   * unique values
   *
   * @param listFieldName The name of the list field
   * @return Single {@link ClipboardPage} containing {@link DataConstants#UNIQUE_COUNT} and {@link DataConstants#TOTAL_COUNT}
   */
  public ClipboardPage getDistinctAndNonNullCounts(String listFieldName);

  /**
   * Returns count of non null values of a list field along with it's total
   * number of occurrences of all values
   *
   * @param listFieldName The name of the list field
   * @return Single {@link ClipboardPage} containing {@link DataConstants#NON_NULL_VALUE_COUNT} and {@link DataConstants#TOTAL_COUNT}
   */
  public ClipboardPage getNonNullAndTotalCounts(String listFieldName);

  /**
   * Returns total count of values.
   */
  public long getTotalCount();

  /**
   * Returns the count of non null values of the {@code listFieldName}.
   * @param listFieldName The name of the field to work upon
   * @return returns the count of non null values
   */
  public long getNonNullCount(String listFieldName);

  /**
   * Returns a page containing sorted(based on count) values and the number of
   * occurrences of those corresponding values of a list field of type date.
   *
   * The sort order can be specified by passing the appropriate sortType value. A null
   * sortType value would result in values being sorted by order of occurrences/count
   * of unique values
   *
   * @param listFieldName The name of the field to operate on
   * @param sortType The type of order(asc/desc) to be used for sorting
   * @return Single page {@link ClipboardPage}
   */
  public ClipboardPage getNonNullDatesInOrderPage(String listFieldName, SortType sortType);

  /**
   * Returns a page containing count of unique values between the given list of values
   * contained belongs to list field of type date.
   *
   * @param listFieldName The name of the field
   * @param startDate The start range of date for which the
   *  count is to be calculated.
   * @param endDate The end range of date for which the
   * count is to be calculated
   * @return Single page {@link ClipboardPage} containing datewise counts of data
   */
  public ClipboardPage getDatesBetween(String listFieldName, Date startDate, Date endDate);

  /**
   * Returns a page containing count of unique values between the given list of values
   * contained belongs to list field of type date time.
   *
   * @param listFieldName The name of the field
   * @param startDate The start range of dateTime for which the
   *  count is to be calculated.
   * @param endDate The end range of dateTime for which the
   * count is to be calculated
   * @return Single page {@link ClipboardPage} containing hourWise counts of data
   */
  public ClipboardPage getDateTimesBetween(String listFieldName, Date startDate, Date endDate);

  /**
   * Returns a page containing count of unique values between the given list of values
   * contained belongs to list field of type time.
   *
   * @param listFieldName The name of the field
   * @param startTime The start range of time for which the
   *  count is to be calculated.
   * @param endTime The end range of time for which the
   * count is to be calculated
   * @return Single page {@link ClipboardPage} containing hourWise counts of data
   */
  public ClipboardPage getTimesBetween(String listFieldName, String startTime, String endTime);

  /**
   * Returns count of unique values of a list field of type double, string or date time
   *
   * @param listFieldName The name of the list field
   * @return count of unique values
   *
   */
  public long getUniqueCount(String listFieldName);

  /**
   * Returns the max value of a list field of type double or date
   *
   * @param listFieldName The name of the list field
   * @return {@link ClipboardPage} single page  containing {@link DataConstants#MAXIMUM} as a property
   */
  public ClipboardPage getMax(String listFieldName);

  /**
   * Returns the min value of a list field of type double or date
   *
   * @param listFieldName The name of the list field
   * @return {@link ClipboardPage} single page containing {@link DataConstants#MINIMUM} as property
   */
  public ClipboardPage getMin(String listFieldName);

  /**
   * Returns the mean value of a list field of type double or date
   *
   * @param listFieldName The name of the list field
   * @return {@link ClipboardPage} single page containing {@link DataConstants#MEAN} as a property
   *
   */
  public ClipboardPage getMean(String listFieldName);

  /**
   * This method can be used to return the count of the values which lies between the
   * specified start and end range , it returns count for double.
   *
   * @param listFieldName Name of the list field of type double
   * @param startingGap Starting of the range From where you want to count frequency.
   * @param endingGap End of the range from where you want to count frequency.
   * @return {@link ClipboardPage} single page containing a property {@link DataConstants#TOTAL_COUNT}
   */
  public ClipboardPage getNumberBetween(String listFieldName, double startingGap, double endingGap);

}
