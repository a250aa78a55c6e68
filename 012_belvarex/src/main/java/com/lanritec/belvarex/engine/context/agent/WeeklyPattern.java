/*
 * Computes the next run time for a weekly schedule read from a clipboard page: a weekly interval,
 * a seven-flag comma list of selected week days starting with Sunday, and the start time of day
 * taken from the inherited mStartDateTime. The constructor parses and checks the day flags,
 * records the first and last selected day, and builds the readable description.
 * getNextExecutionTime either keeps today at the start time, if today is selected and allowed, or
 * steps forward one day at a time, jumping ahead by the interval after the last selected day of a
 * week.
 */
package com.lanritec.belvarex.engine.context.agent;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.PRDateTimeUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

public class WeeklyPattern extends ExecutionPattern {

	public final static String COPYRIGHT = "Copyright (c) 2004  Example Corp.";

	public final static String VERSION = ModuleVersion
			.register("$Id: WeeklyPattern.java,v 1.17 2006/04/26 21:11:01 devuser Exp $");

	private final static LogHelper oLog = new LogHelper(WeeklyPattern.class);

	private final static DateTimeUtils gDTU = PRDateTimeUtils.getInstance();

	/**
	 * Number of weeks to wait after executing for the week on which we execute
	 * again.
	 */
	private int mWeeklyInterval;

	/**
	 * Day selection array: 0-where day 0 means Sunday.
	 */
	private boolean mDaySelection[];

	/**
	 * First day of week to run (0 = Sunday, 6 = Saturday).
	 */
	private int mFirstDayOfWeekToRun;

	/**
	 * Last day of week to run (0 = Sunday, 6 = Saturday).
	 */
	private int mLastDayOfWeekToRun;

	/**
	 * Readable description of the interval and the selected week days
	 */
	private final String mStringRepresentation;

	protected WeeklyPattern(String aLocale, ClipboardPage aPatternPage) {
		super(aPatternPage);

        if ( oLog.isInfoEnabled() )
            oLog.info("Start date/time as configured: "
                      + gDTU.formatDateTimeStamp(mStartDateTime.getTime()));

		mDaySelection = new boolean[7];
		// The -1 sentinel means no selected day has been seen yet; the check after the loop relies
		// on it.
		mFirstDayOfWeekToRun = -1;

		mWeeklyInterval = aPatternPage.getProperty(".pyPattern.pyWeeklyInterval")
				.toInteger();
		String daySelectionDelimited = aPatternPage
				.getString(".pyPattern.pyDaySelection");
		StringTokenizer st = new StringTokenizer(daySelectionDelimited, ",");
		// Exactly seven comma-separated values are required, which keeps every index from 0 to 6
		// inside mDaySelection.
		if (st.countTokens() != 7)
			throw new InvalidParameterException(".pyPattern.pyDaySelection",
					"WeeklyPattern", "initialization",
					"must have 7 values");
		int i = 0;
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			mDaySelection[i] = StringUtils.interpretBoolean(token);
			if (mDaySelection[i]) {
				// Because the tokens are read in order, the last selected index wins here while
				// the first one is kept, e.g. flags for Monday and Friday give first 1 and last 5.
				mLastDayOfWeekToRun = i;
				if (mFirstDayOfWeekToRun < 0)
					mFirstDayOfWeekToRun = i;
			}
			i++;
		}
		if (mFirstDayOfWeekToRun < 0)
			throw new InvalidParameterException(".pyPattern.pyDaySelection",
					"WeeklyPattern", "initialization",
					"must select at least one day");

		StringBuffer sb = StringBufferFactory.acquire(128);
		// The interval goes in as a plain number, so an interval of 1 reads "Every 1 weeks on".
		sb.append("Every ").append(mWeeklyInterval).append(" weeks on ");
		boolean havePrevious = false;

        // get the week day names from the PRDateFormat class for the aLocale
        String[] weekDayNames = PRDateFormat.getWeekdays(aLocale);
        
		// Day index i is printed with weekDayNames[i + 1], so slot 0 of that array is never used.
		if (mDaySelection[0]) {
			sb.append(weekDayNames[1]);
			havePrevious = true;
		}

		if (mDaySelection[1]) {
			if (havePrevious)
				sb.append(", ");
			sb.append(weekDayNames[2]);
			havePrevious = true;
		}

		if (mDaySelection[2]) {
			if (havePrevious)
				sb.append(", ");
			sb.append(weekDayNames[3]);
			havePrevious = true;
		}

		if (mDaySelection[3]) {
			if (havePrevious)
				sb.append(", ");
			sb.append(weekDayNames[4]);
			havePrevious = true;
		}

		if (mDaySelection[4]) {
			if (havePrevious)
				sb.append(", ");
			sb.append(weekDayNames[5]);
			havePrevious = true;
		}

		if (mDaySelection[5]) {
			if (havePrevious)
				sb.append(", ");
			sb.append(weekDayNames[6]);
			havePrevious = true;
		}

		if (mDaySelection[6]) {
			if (havePrevious)
				sb.append(", ");
			sb.append(weekDayNames[7]);
			havePrevious = true;
		}

		mStringRepresentation = StringBufferFactory.exchangeForString(sb);

	} // WeeklyPattern(..)

	public String toString() {
		return mStringRepresentation;
	}

    /**
     * Set the weekly calendar to the next valid execution time.
     * @param aThread PRThread
     **/
	public Calendar getNextExecutionTime(PRThread aThread) {
		// Uses a fresh calendar in the gmtZone time zone for the current moment.
		return getNextExecutionTime(aThread, GregorianCalendar.getInstance(gmtZone));
    }

	public Calendar getNextExecutionTime(PRThread aThread, Calendar aCurrentCalendar) {
		Calendar currentCal = aCurrentCalendar;
		// Both names point to the same object, so the caller's calendar is changed in place and
		// returned.
		Calendar calToRun = aCurrentCalendar;
		final int hourToRun = mStartDateTime.get(Calendar.HOUR_OF_DAY);
		final int minuteToRun = mStartDateTime.get(Calendar.MINUTE);
        
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting one matches the 0-to-6 indexes of
		// mDaySelection.
		int todayIdx = currentCal.get(Calendar.DAY_OF_WEEK) - 1; 

        if ( oLog.isInfoEnabled() )
            oLog.info("Scheduling " + toString());

		if (mDaySelection[todayIdx]) {
            if ( oLog.isInfoEnabled() )
                oLog.info("Check today to see if valid");
			int compareTimes = compareTimes(currentCal, mStartDateTime);
            
			// With a result of zero or less, today can still be used unless the last run compares
			// equal to the current time.
			if (compareTimes <= 0) {
				boolean useToday = true;
				if (mLastExecutionTime != null) {
                    if ( oLog.isInfoEnabled() )
                        oLog.info("Previously ran at " + gDTU.formatTimeStamp ( mLastExecutionTime.getTime() ) );

                    compareTimes = compareTimes(currentCal, mLastExecutionTime );

					// An equal comparison with the last run marks today as used, so the search
					// below moves on to a later day.
					if (compareTimes == 0) {
                        if ( oLog.isInfoEnabled() )
                            oLog.info("Today not valid: "
                                      + "Already ran");
						useToday = false;
					}
				}
				if (useToday) {
					calToRun.set(Calendar.HOUR_OF_DAY, hourToRun);
					calToRun.set(Calendar.MINUTE, minuteToRun);
					calToRun.set(Calendar.SECOND, 0);
					calToRun.set(Calendar.MILLISECOND, 0);
                    if ( oLog.isInfoEnabled() )
                        oLog.info("Will run today at "
                                  + gDTU.formatTimeStamp ( calToRun.getTime() ) );
					return calToRun;
				}
			}
		}

        if ( oLog.isInfoEnabled() )
            oLog.info("Choosing new day");

		// Today is not usable: advance to the next selected day,
		// jumping ahead by the weekly interval after the last selected day.
		int day = todayIdx; 
		// The constructor requires at least one selected day, so this loop always finds one
		// within a bounded number of steps.
		while (true) {
			if (day == mLastDayOfWeekToRun) {
                if ( oLog.isInfoEnabled() )
                    oLog.info("Today is last day to run this week.  Jumping "
                              + mWeeklyInterval
                              + " weeks ahead.");
				// After the last selected day the search skips ahead by whole weeks and then moves
				// within that calendar week to the first selected day, e.g. interval 2, Monday and
				// Friday selected: from a Friday it adds 14 days, then moves back to the Monday of
				// that week, 10 days after the start.
				calToRun.add(Calendar.DAY_OF_MONTH, 7*mWeeklyInterval);
                // without this getTime() our jump is lost
				calToRun.getTime();
				calToRun.set(Calendar.DAY_OF_WEEK,
						mFirstDayOfWeekToRun+1);
			}
			else {
                if ( oLog.isInfoEnabled() )
                    oLog.info("Jumping one day");

                // jump a day
				calToRun.add(Calendar.DAY_OF_MONTH, 1);
			}
			// The day index is read from the calendar again, because the week jump can land on a
			// different weekday than a simple day count.
			day = calToRun.get(Calendar.DAY_OF_WEEK) - 1;
			if (mDaySelection[day]) {
                if ( oLog.isInfoEnabled() )
                    oLog.info("Found valid future day");
				break;
			}
		}


		// The chosen day keeps its date but takes the configured hour and minute, with seconds and
		// milliseconds set to zero.
		calToRun.set(Calendar.HOUR_OF_DAY, hourToRun);
		calToRun.set(Calendar.MINUTE, minuteToRun);
		calToRun.set(Calendar.SECOND, 0);
		calToRun.set(Calendar.MILLISECOND, 0);

        if ( oLog.isInfoEnabled() )
            oLog.info("Will run next at "
                      + gDTU.formatDateTimeStamp(calToRun.getTime()));

		return calToRun;
	}
}
