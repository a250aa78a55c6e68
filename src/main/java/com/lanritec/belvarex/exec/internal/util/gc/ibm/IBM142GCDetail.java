/*
 * Holds the values of one IBM verbose GC event, filled in by the parser through setField with a
 * field number from IBM142GCData and the text of one token. setField converts values on the way
 * in: heap byte counts are divided by 1024 into kilobytes, and times are divided by 1000, which
 * toString then labels as seconds. cleanForReuse puts every value field back to its starting state
 * so the parser can return the object to its pool and fill it again for a later event. The getters
 * then report the stored values through the GCDetail methods.
 */
package com.lanritec.belvarex.exec.internal.util.gc.ibm;

import com.lanritec.belvarex.exec.internal.util.gc.GCDetail;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Mapping class from IBM JVM verbose gc output.
 * 
 */
public class IBM142GCDetail extends GCDetail implements IBM142GCData {

  public static final String COPYRIGHT = "Copyright (c) 2007  Example Software Ltd.";
  
  public static final String VERSION = ModuleVersion.register("$Id: IBM142GCDetail.java 0 2019-10-10 14:59:04Z - $");

  private String hlEventType = "GC";
  private long afAmount;
  private long afAction;
  private long afMainHeap;
  private long afMainHeapFree;
  private long afWilderness;
  private long afWildernessFree;
  private double hlDuration;
  private long gcBytesFreed;
  private long gcBytesCurrentlyFree;
  private long gcHeapSize;
  private double gcMSCMarkTime;
  private double gcMSCSweepTime;
  private double gcMSCCompactTime;
  private double gcDuration;
  private long gcState;
  private Date gcDate;
  /**
   * Counts calls to incrementLineSyntaxCount; cleanForReuse does not reset it.
   */
  private int mLineSyntaxCount;

  /**
   * Return the field number for a field description, or -1 if unknown.
   */
  public static int getFieldType(String aFieldName) {
    // Linear scan whose index is the field number, so "GC_DURATION" returns 16, equal to the
    // GC_DURATION constant; a null name throws NullPointerException.
    for (int i = 0; i < FIELD_DESCRS.length; i++) {
      if (aFieldName.equals(FIELD_DESCRS[i])) {
        return i;
      }
    }

    return -1;
  }

  /**
   * Return description of a given field.
   * 
   * @param i
   *        field number to query
   */
  private static String getFieldDesc(int i) {
    // Only the upper bound is checked: any i of 19 or more gives null.
    if (i < FIELD_DESCRS.length) {
      return FIELD_DESCRS[i];
    }

    return null;
  }

  /**
   * Parse a date in the verbose gc timestamp format.
   * 
   */
  private static Date parseDate(String aDateText) throws ParseException {
    // A new formatter is built per call because SimpleDateFormat is not thread-safe. It uses the
    // English locale, since the log prints English day and month names.
    SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.ENGLISH); // Wed Apr 19
                                                                             // 02:00:11 2006

    return sdf.parse(aDateText);
  }

  /**
   * Every value field goes back to its declared start, with hlEventType set to "GC" and gcDate to
   * null, so a pooled object does not carry data from its last event into the next.
   */
  protected void cleanForReuse() {
    hlEventType = "GC";
    afAmount = 0;
    afAction = 0;
    afMainHeap = 0;
    afMainHeapFree = 0;
    afWilderness = 0;
    afWildernessFree = 0;
    hlDuration = 0;
    gcBytesFreed = 0;
    gcBytesCurrentlyFree = 0;
    gcHeapSize = 0;
    gcMSCMarkTime = 0;
    gcMSCSweepTime = 0;
    gcMSCCompactTime = 0;
    gcDuration = 0;
    gcState = 0;
    gcDate = null;
  }

  /**
   * Set a field to a given value.
   */
  public void setField(int field, String text) throws NumberFormatException {
    // Field numbers not handled here, such as HL_ID and GC_ID, are ignored. Values other than the
    // heap byte counts go through Integer.parseInt, so numbers above Integer.MAX_VALUE throw
    // NumberFormatException.
    switch (field) {
      case HL_TYPE: { // gc or af
        hlEventType = text;

        break;
      }

      case AF_AMOUNT: {
        afAmount = Integer.parseInt(text);

        break;
      }

      case AF_ACTION: {
        afAction = Integer.parseInt(text);

        break;
      }

      case AF_MAINHEAP: {
        // Integer division truncates to whole kilobytes, so "1049600" gives 1025 and "1023" gives
        // 0.
        afMainHeap = Long.parseLong(text) / 1024;

        break;
      }

      case AF_MAINHEAPFREE: {
        afMainHeapFree = Long.parseLong(text) / 1024;

        break;
      }

      case AF_WILDERNESS: {
        afWilderness = Long.parseLong(text) / 1024;

        break;
      }

      case AF_WILDERNESS_FREE: {
        afWildernessFree = Long.parseLong(text) / 1024;

        break;
      }

      case HL_DURATION: {
        // Dividing by 1000 turns "12.5" into 0.0125, which toString prints with an s suffix.
        hlDuration = Double.parseDouble(text) / 1000;

        break;
      }

      case GC_BYTES_FREED: {
        gcBytesFreed = Long.parseLong(text) / 1024;

        break;
      }

      case GC_BYTES_CURRENTLY_FREE: {
        gcBytesCurrentlyFree = Long.parseLong(text) / 1024;

        break;
      }

      case GC_HEAP_TOTAL: {
        gcHeapSize = Long.parseLong(text) / 1024;

        break;
      }

      case GC_MARK_TIME: {
        gcMSCMarkTime = Double.parseDouble(text) / 1000;

        break;
      }

      case GC_SWEEP_TIME: {
        gcMSCSweepTime = Double.parseDouble(text) / 1000;

        break;
      }

      case GC_COMPACT_TIME: {
        gcMSCCompactTime = Double.parseDouble(text) / 1000;

        break;
      }

      case GC_DURATION: {
        gcDuration = Double.parseDouble(text) / 1000;

        break;
      }

      case GC_STATE: {
        gcState = Integer.parseInt(text);

        break;
      }

      // If parseDate throws, the exception is swallowed and gcDate keeps whatever it held; as the
      // last case, control then leaves the switch anyway.
      case GC_DATE: {
        try {
          gcDate = parseDate(text);

          break;
        } catch (Exception e) {
          // do nothing
        }
      }
    }
  }

  public String toString() {
    StringBuilder sb = StringBuilderFactory.acquire(256);

    // gcDate is appended as a Date, printing null when no date was parsed.
    sb.append(gcDate);
    sb.append(" - ");
    sb.append(hlEventType);
    sb.append(" - ");

    sb.append("garbage: ");
    sb.append(gcBytesFreed);
    sb.append("K duration: ");
    sb.append(gcDuration);
    sb.append(" s Heap (free/total): ");
    sb.append(gcBytesCurrentlyFree);
    sb.append("K/");
    sb.append(gcHeapSize);
    sb.append("K ");

    // Exact, case-sensitive comparison: only the text "AF" adds the allocation size.
    if (hlEventType.equals("AF")) {
      sb.append("allocation size: ");
      sb.append(afAmount);
      sb.append(" bytes");
    }

    sb.append("\n");
    sb.append("\tmark time: ");
    sb.append(gcMSCMarkTime);
    sb.append(" s, sweep time: ");
    sb.append(gcMSCSweepTime);
    sb.append(" s, compact time: ");
    sb.append(gcMSCCompactTime);
    sb.append(" s\n");

    return StringBuilderFactory.exchangeForString(sb);
  }

  public int getLineSyntaxCount() {
    return mLineSyntaxCount;
  }

  public void incrementLineSyntaxCount() {
    mLineSyntaxCount++;
  }

  public String getCollectionType() {
    return "major";
  }

  public double getCompactTime() {
    return gcMSCCompactTime;
  }

  public double getDuration() {
    // Returns the larger of the two parsed durations, so hlDuration 0.02 and gcDuration 0.015 give
    // 0.02; equal values return gcDuration.
    if (hlDuration > gcDuration) {
      return hlDuration;
    }

    return gcDuration;
  }

  public long getGarbageAmount() {
    return gcBytesFreed;
  }

  public double getMarkTime() {
    return gcMSCMarkTime;
  }

  public double getSweepTime() {
    return gcMSCSweepTime;
  }

  public String getVendor() {
    // jvmVendor is inherited from GCDetail; the IBM parser sets it to "IBM" when it completes an
    // event.
    return jvmVendor;
  }

  /**
   * aJVMStart is not used; the result stays null until a GC_DATE field parses, and the parser only
   * closes an event on a blank line once this is non-null.
   */
  public Date getEventTime(Date aJVMStart) {
    return gcDate;
  }

  public long getAFAction() {
    return afAction;
  }

  public long getAFBytesRequested() {
    return afAmount;
  }

  public String getCollectionEventType() {
    return hlEventType;
  }
}
