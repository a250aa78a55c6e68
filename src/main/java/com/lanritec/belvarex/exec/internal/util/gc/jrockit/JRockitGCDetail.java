package com.lanritec.belvarex.exec.internal.util.gc.jrockit;

import com.lanritec.belvarex.exec.internal.util.gc.GCDetail;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One parsed GC event. Fields are filled one at a time by setField as the parser walks a matched
 * pattern, so any field never mapped keeps its reset value (0 or null).
 */
public class JRockitGCDetail extends GCDetail implements JRockitGCData
{
	public static final String COPYRIGHT =	"Copyright (c) 2008  Example Software Corp." ;

	public static final String VERSION = ModuleVersion.register("$Id: JRockitGCDetail.java 0 2019-10-10 14:59:04Z - $");

	private static final LogHelper oLog = new LogHelper(JRockitGCDetail.class);

	
	private String  mCollectionType;
	private double  mDuration;
	private double  mEventStart;
	private double  mEventEnd;
	private long	mTotalMem;
	private long	mPreCollectionMem;
	private long	mPostCollectionMem;
	private Date    mEventTime;

	/**
	 *  Returns a description of the type of garbage collection (Major or Minor).
	 *
	 *@return    The "collectionType" value
	 */
	@Override
	public String getCollectionType()
	{
		return mCollectionType;
	}


	/**
	 *  Returns the amount of time spent compacting the heap; always 0 for this detail type.
	 *
	 *@return    The "compactTime" value
	 */
	@Override
	public double getCompactTime()
	{
		return 0;
	}


	/**
	 *  Returns duration of this garbage collection, in seconds.
	 *
	 *@return    The "duration" value
	 */
	@Override
	public double getDuration()
	{
		return mDuration;
	}


	/**
	 *  Returns the start time of this garbage collection.
	 *
	 *@param aJVMStart the time the JVM started
	 *@return            The "eventTime" value
	 */
	@Override
	public Date getEventTime(Date aJVMStart)
	{
		return mEventTime;
	}


	/**
	 *  Returns heap size at beginning of garbage collection minus heap size at end of
	 *  garbage collection.
	 *
	 *@return    The "garbageAmount" value
	 */
	@Override
	public long getGarbageAmount()
	{
		// Both values come straight from the log text with no unit conversion; if only one was
		// mapped the result is the other value or its negation.
		return mPreCollectionMem - mPostCollectionMem;
	}


	/**
	 *  Returns the mark phase time; always 0 for this detail type.
	 *
	 *@return    The "markTime" value
	 */
	@Override
	public double getMarkTime()
	{
		return 0;
	}


	/**
	 *  Returns the sweep phase time; always 0 for this detail type.
	 *
	 *@return    The "sweepTime" value
	 */
	@Override
	public double getSweepTime()
	{
		return 0;
	}


	/**
	 *  Returns vendor of JVM that created this log detail.
	 *
	 *@return    The "vendor" value
	 */
	@Override
	public String getVendor()
	{
		// Matches the jvmVendor the parser sets on each detail it fills.
		return "BEA";
	}

	/**
	 *  Gets the index of the named field, or -1 if unknown.
	 *
	 *@param  s  the field name
	 *@return    The field type value
	 */
	public static int getFieldType(String s)
	{
		// Linear scan; a null name throws NullPointerException because s is the receiver of
		// equals.
		int i;
		for (i = 0; i < FIELD_DESCRS.length; i++)
		{
			if (s.equals(FIELD_DESCRS[i]))
			{
				return i;
			}
		}
		return -1;
	}
	
	/**
	 *  Sets the given field from its text in the log.
	 *
	 *@param  field     The field index
	 *@param  text  the text of the field
	 *@throws  NumberFormatException  if a numeric field cannot be parsed
	 */
	public void setField(int field, String text) throws NumberFormatException
	{
		switch (field)
		{
			// A parse failure is only logged, leaving mEventTime as it was (null after a reset),
			// so getEventTime may return null.
			case EVENT_TIME:
				// Same 24-character layout the tokenizer uses to recognise LOCAL_DATE tokens, e.g.
				// "Thu Oct 10 14:59:04 2019".
				DateFormat df  = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.ENGLISH);
				try{
					mEventTime = df.parse(text);
				}
				catch(ParseException pe){
					oLog.error("Unable to parse date: " + text);
				}
				break;
			case EVENT_START:
				mEventStart = Double.parseDouble(text);
				break;
			case EVENT_END:
				mEventEnd = Double.parseDouble(text);
				break;
			case COLLECTION_TYPE:
				// Only the exact text "GC" (any case) counts as major; anything else, including
				// "nursery GC", is minor.
				if(text.equalsIgnoreCase("GC")){
					mCollectionType = "major";
				}
				else{
					mCollectionType = "minor";
				}
				break;
			case PRE_COLLECTION_USED_MEM:
				mPreCollectionMem = Long.parseLong(text);
				break;
			case POST_COLLECTION_USED_MEM:
				mPostCollectionMem = Long.parseLong(text);
				break;
			case TOTAL_MEM:
				mTotalMem = Long.parseLong(text);
				break;
			case DURATION:
				// Log value is in milliseconds; 250 becomes 0.25 seconds.
				mDuration = Double.parseDouble(text) / 1000.0; // convert to seconds
				break;
		}
	}

	
	public double getEventStart(){
		return mEventStart;
	}
	
	public double getEventEnd(){
		return mEventEnd;
	}
	
	public long getTotalMem(){
		return mTotalMem;
	}
	
	public long getPreCollectionMem(){
		return mPreCollectionMem;
	}
	
	public long getPostCollectionMem(){
		return mPostCollectionMem;
	}
	
	/**
	 * Resets every field so a pooled detail carries nothing from its previous event; a new field
	 * must be reset here too.
	 */
	protected void cleanForReuse(){
		mCollectionType = null;
		mDuration = 0;
		mEventStart = 0;
		mEventEnd = 0;
		mTotalMem = 0;
		mPreCollectionMem = 0;
		mPostCollectionMem = 0;
		mEventTime = null;
	}
}
