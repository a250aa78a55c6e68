package com.lanritec.decision.dsm.batch;

import org.apache.commons.lang.StringUtils;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The statistics of a Batch running. 
 */
public final class BatchStatistics 
{
  public static final String COPYRIGHT = "Copyright (c) 2013  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: BatchStatistics.java 0 2019-10-10 14:59:39Z - $");
  
  /**
   * Accumulated milliseconds per statistic name, summed across repeated start/finish pairs.
   */
  private final Map<String, Long> totalTimes = new HashMap<>();
  private final Map<String, Long> startTimes = new HashMap<>();
  private final Map<String, String> customStatistics = new HashMap<>();
  
  /**
   * Start the clock for a statistic. When finished, call the corresponding {@link #finishTiming(String)} 
   * method. For example:
   * <pre>
   * batchStatistics.startTiming("myFunction");<br>
   * timeConsumingFunction(null);<br> 
   * batchStatistics.finishTiming("myFunction");
   * </pre>
   * @param statistic The statistic
   */
  public void startTiming(String statistic)
  {
    // Calling this again before finishTiming overwrites the earlier start time.
    this.startTimes.put(statistic, System.currentTimeMillis());
  }
  
  /**
   * Finish the timing for a statistic. 
   * @param statistic The statistic to finish timing for
   */
  public void finishTiming(String statistic)
  {
    // If startTiming was never called for this name, get() returns null and unboxing it throws a
    // NullPointerException.
    long value = System.currentTimeMillis() - this.startTimes.get(statistic);
    Long oldValue = this.totalTimes.get(statistic);
    // Durations add up. For example, 30 ms and then 20 ms give 50.
    this.totalTimes.put(statistic, oldValue == null ? value : value + oldValue);
  }
  
  /**
   * Set a statistic on the object 
   * @param name The name of the statistic
   * @param value The value of the statistic
   */
  public void setStatistic(String name, String value)
  {
    this.customStatistics.put(name, value);
  }
  
  /**
   * Get the statistic value
   * @param name The name of the statistic
   * @return The value of the statistic 
   */
  public long getStatistic(String name)
  {
    // This reads only the timing totals; values set with setStatistic are not returned here and
    // read as 0.
    Long time = this.totalTimes.get(name);
    return time == null ? 0 : time;
  }
  
  /**
   * Print the statistics as a table. 
   * @return Object that is string formattable
   */
  public String getStatisticsAsTable()
  {
    List<List<String>> table = new LinkedList<>();
    List<String> header = new LinkedList<>();
    List<String> values = new LinkedList<>();
    table.add(header);
    table.add(values);
    
    // Timings come first, then custom values. Order within each group follows the HashMap, so it
    // is not stable.
    for (Map.Entry<String, Long> entry : this.totalTimes.entrySet())
    {
      header.add(entry.getKey());
      values.add(Long.toString(entry.getValue()));
    }
    for (Map.Entry<String, String> entry : this.customStatistics.entrySet())
    {
      header.add(entry.getKey());
      values.add(entry.getValue());
    }
    return print(table).toString();
  }
  
  private StringBuilder print(List<List<String>> table)
  {
    StringBuilder result = new StringBuilder();
    if (table.size() > 0)
    {
      // Column count comes from the header row; every row is assumed to have the same length.
      int[] sizes = new int[table.get(0).size()];
      // find max size of columns
      for (int i = 0; i < table.size(); i++)
      {
        List<String> row = table.get(i);
        for (int j = 0; j < row.size(); j++)
        {
          String cell = row.get(j);
          if (cell.length() > sizes[j])
            sizes[j] = cell.length();
        }
      }
      int padding = 1;
      int width = 0;
      for (int i = 0; i < table.size(); i++)
      {
        List<String> row = table.get(i);
        
        for (int j = 0; j < row.size(); j++)
        {
          String cell = row.get(j);
          // Each cell is centred in its column width plus one space on each side.
          result.append('|').append(StringUtils.center(cell, sizes[j] + (2 * padding)));              
        }
        result.append('|');
        char separator = '-'; 
        if (i == 0)
        {
          // The width of the header line, including the borders, sets the length of every rule
          // line.
          width = result.length();
          separator = '='; 
        }
        result.append('\n');
        // A '=' rule goes under the header and a '-' rule under each later row.
        result.append(StringUtils.center("", width, separator));
        result.append('\n');
      }
      // The top border is added last, because its width is only known after the header has been
      // rendered.
      result.insert(0, StringUtils.center("", width, '-') + "\n");
    }
    return result;
  }
}
