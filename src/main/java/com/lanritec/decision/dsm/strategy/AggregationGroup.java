/*
 * Holds the running state of one aggregation group: a count that starts at 1, a fixed-size array
 * of aggregate values addressed by a 1-based index, and a page with a double value used for
 * deduplication.
 */
package com.lanritec.decision.dsm.strategy;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public class AggregationGroup {

  /** The Constant COPYRIGHT. */
  public static final String COPYRIGHT = "Copyright (c) 2013  Example Software Ltd.";

  /** The Constant VERSION. */
  public static final String VERSION = ModuleVersion.register("$Id: AggregationGroup.java 0 2019-10-10 14:59:39Z - $");


  private ClipboardPage dedupPage;
  private double dedupValue;
  /**
   * Starts at 1, so a new group already counts one member before any increaseCount call.
   */
  private int count = 1;
  private Object[] values;

  public AggregationGroup(int size) {
    this.values = new Object[size];
    this.dedupPage = null;
  }
  
  public void increaseCount() {
    ++count;
  }
  public int getCount() {
    return count;
  }
  /**
   * The index is 1-based, so index 1 reads slot 0, and index 0 or one above the size throws
   * ArrayIndexOutOfBoundsException.
   */
  public Object getValue(int aggrIndex) {
    return values[aggrIndex-1];
  }
  public void setValue(int aggrIndex, Object value) {
    values[aggrIndex-1] = value;
  }
  public void setDedupPage(ClipboardPage page) {
    this.dedupPage = page;
  }
  public ClipboardPage getDedupPage() {
    return dedupPage;
  }
  public double getDedupValue() {
    return dedupValue;
  }
  public void setDedupValue(double value) {
    this.dedupValue = value;
  }
}
