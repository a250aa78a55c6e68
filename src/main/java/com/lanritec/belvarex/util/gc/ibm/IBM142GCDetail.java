/*
 * Holds the values of one garbage-collection event as the parser finds them. Byte counts are
 * stored in kilobytes, and times are divided by 1000, which toString reports as seconds. The
 * parser sets each value through setField by field number and reads results through the getters.
 * Before a pooled object is filled again, cleanForReuse must be called. Values never set stay
 * zero, or null for the date.
 */
package com.lanritec.belvarex.util.gc.ibm;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.util.gc.GCDetail;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class IBM142GCDetail extends GCDetail implements IBM142GCData
{
    public static final String COPYRIGHT = "Copyright (c) 2007  Example Vendor";
    public static final String VERSION = ModuleVersion.register("$Id: IBM142GCDetail.java,v 1.1 2007/02/05 16:41:41 jsmith Exp $");

    /**
     * Event kind taken from the HL_TYPE token; it defaults to 'GC', and the value 'AF' makes
     * toString add the allocation size.
     */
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
     * Returns the number whose name equals fieldName, e.g. 'GC_DURATION' gives 16, or -1 when no
     * name matches; fieldName must not be null.
     */
    public static int getFieldType(String fieldName)
    {
        for (int i=0;i<FIELD_DESCRS.length;i++)
        {
            if (fieldName.equals(FIELD_DESCRS[i]))
                return i;
        }
       
        return -1;
    }
   
    /**
     * An index at or past the end of FIELD_DESCRS gives null.
     */
    private static String getFieldDesc(int index)
    {
        if (index < FIELD_DESCRS.length)
            return FIELD_DESCRS[index];
        else
            return null;
    }


    private static Date parseDate( String aDateText ) throws ParseException
    {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe;
        // parsing uses the English locale of the log's day and month names and the default time
        // zone.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.ENGLISH);
       
        return sdf.parse( aDateText );
    }

    /**
     * Counter touched only by getLineSyntaxCount and incrementLineSyntaxCount; cleanForReuse
     * leaves it unchanged.
     */
    private int mLineSyntaxCount;
   
    /**
     * Called when GCDetail objects are recycled; resets the event values to zero/null.
     * The jvm vendor string is not reset.
     */
   
    protected void cleanForReuse()
    {
        hlEventType = "GC";
        afAmount = 0;
        afAction = 0;
        afMainHeap = 0;
        afMainHeapFree = 0;
        afWilderness = 0;
        afWildernessFree = 0;
        hlDuration = 0.0;
        gcBytesFreed = 0;
        gcBytesCurrentlyFree = 0;
        gcHeapSize = 0;
        gcMSCMarkTime = 0.0;
        gcMSCSweepTime = 0.0;
        gcMSCCompactTime = 0.0;
        gcDuration = 0.0;
        gcState = 0;
        gcDate = null;
    }
   
    /**
     * Called by the parser as fields are found to set the values of this class
     * accordingly.  The field type should be one of the constants defined in the
     * IBM142GCData interface class.
     */
   
    public void setField( int field, String text ) throws NumberFormatException
    {
        // HL_ID, GC_ID and any number without a case leave the detail unchanged.
        switch (field)
        {
            case HL_TYPE:
                hlEventType = text;
                break;

            case AF_AMOUNT:
                // Values other than the heap byte counts are parsed as int, so text beyond the int
                // range throws NumberFormatException even though the fields are long.
                afAmount = Integer.parseInt(text);
                break;
               
            case AF_ACTION:
                afAction = Integer.parseInt(text);
                break;
               
            case AF_MAINHEAP:
                // Byte counts are kept in whole kilobytes by integer division, so '1536' becomes 1
                // and anything below 1024 becomes 0.
                afMainHeap = Long.parseLong(text)/1024;
                break;
            case AF_MAINHEAPFREE:
                afMainHeapFree = Long.parseLong(text)/1024;
                break;
               
            case AF_WILDERNESS:
                afWilderness = Long.parseLong(text)/1024;
                break;
               
            case AF_WILDERNESS_FREE:
                afWildernessFree = Long.parseLong(text)/1024;
                break;
           
            case HL_DURATION:
                // Times are divided by 1000, so '250' becomes 0.25, which toString prints in
                // seconds.
                hlDuration = Double.parseDouble(text)/1000d;
                break;
               
            case GC_BYTES_FREED:
                gcBytesFreed = Long.parseLong(text)/1024;
                break;
                               
            case GC_BYTES_CURRENTLY_FREE:
                gcBytesCurrentlyFree = Long.parseLong(text)/1024;
                break;
               
            case GC_HEAP_TOTAL:
                gcHeapSize = Long.parseLong(text)/1024;
                break;
           
            case GC_MARK_TIME:
                gcMSCMarkTime = Double.parseDouble(text)/1000d;
                break;
               
            case GC_SWEEP_TIME:
                gcMSCSweepTime = Double.parseDouble(text)/1000d;
                break;
               
            case GC_COMPACT_TIME:
                gcMSCCompactTime = Double.parseDouble(text)/1000d;
                break;
           
            case GC_DURATION:
                gcDuration = Double.parseDouble(text)/1000d;
                break;
           
            case GC_STATE:
                gcState = Integer.parseInt(text);
                break;
           
            case GC_DATE:
                // A date that does not parse is ignored, and gcDate keeps its previous value,
                // which is null after a reset.
                try {
                    gcDate = parseDate(text);
                } catch (Exception e) {}
                break;
               
           
        }
    }
    /**
     * Builds a two-line summary; gcDate prints as 'null' when no date was parsed, and sizes carry
     * a K suffix because setField stored kilobytes.
     */
    public String toString()
    {
        StringBuffer sb = StringBufferFactory.acquire(256);
       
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
       
        // Only when the type text is exactly 'AF'; afAmount is stored without division, hence the
        // 'bytes' unit.
        if (hlEventType.equals("AF"))
        {
            sb.append("allocation size: ");
            sb.append(afAmount);
            sb.append(" bytes");
        }
       
        sb.append("\n\tmark time: ");
        sb.append(gcMSCMarkTime);
        sb.append(" s, sweep time: ");
        sb.append(gcMSCSweepTime);
        sb.append(" s, compact time: ");
        sb.append(gcMSCCompactTime);
        sb.append(" s");
        sb.append("\n");
       
        return StringBufferFactory.exchangeForString(sb);
    }
   
    public int getLineSyntaxCount()
    {
        return mLineSyntaxCount;
    }

    public void incrementLineSyntaxCount()
    {
        mLineSyntaxCount++ ;
    }
   
    /**
     * Every event of this class reports 'major'.
     */
    public String getCollectionType()
    {
        return "major";
    }
   
    public double getCompactTime()
    {
        return gcMSCCompactTime;
    }

    /**
     * Returns the larger of the two durations, e.g. 0.03 and 0.025 give 0.03, so an event with
     * only one of them recorded still gets a duration.
     */
    public double getDuration()
    {
        if (hlDuration > gcDuration)
            return hlDuration;
        else
            return gcDuration;
    }
   
    public long getGarbageAmount()
    {
        return gcBytesFreed;
    }
   
    public double getMarkTime()
    {
        return gcMSCMarkTime;
    }
   
    public double getSweepTime()
    {
        return gcMSCSweepTime;
    }
   
    /**
     * jvmVendor is inherited and is set by the parser when it completes the event.
     */
    public String getVendor()
    {
        return jvmVendor;
    }

    /**
     * aJVMStart is not used; the time comes only from the parsed GC_DATE, and it is null when none
     * was parsed.
     */
    public Date getEventTime(Date aJVMStart)
    {
        return gcDate;
    }
   
    public long getAFAction()
    {
        return afAction;
    }
   
    public long getAFBytesRequested()
    {
        return afAmount;
    }
   
    public String getCollectionEventType()
    {
        return hlEventType;
    }
}
