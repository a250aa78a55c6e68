package com.lanritec.belvarex.engine.context.agent;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.util.PRDateTimeUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class YearlyPattern extends ExecutionPattern {

	public final static String COPYRIGHT = "Copyright (c) 2004  Example Corp.";

	public final static String VERSION = ModuleVersion
			.register("$Id: YearlyPattern.java,v 1.17 2006/04/26 21:11:01 devuser Exp $");

	private final static LogHelper oLog = new LogHelper(YearlyPattern.class);

    /**
     * Constructor distinguisher.  If true, use month and day, otherwise use week,
     * day, and month selection.
     */
    private boolean mUseMonthAndDay;

	/**
	 * The month in which the rule should be executed.
	 */
	private int mYearlyMonth;

	/** The date on which the rule should be run */
	private int mYearlyDay;

	/** The eligible week for this rule */
	private int mYearlyWeekSelection;

	/** the eligible week day for this rule */
	private int mYearlyDaySelection;

	/** the eligible month for this rule */
	private int mYearlyMonthSelection;

	/**
	 * Readable description of the yearly schedule
	 */
	private final String mStringRepresentation;

	/**
	 * mType "YEARLY-EVERYDAYOFMONTH" selects a fixed month and day; any other type uses the week,
	 * week day and month selections.
	 */
	protected YearlyPattern(String aLocale,
								ClipboardPage aPatternPage) {
		super(aPatternPage);
		StringBuffer sb = StringBufferFactory.acquire(128);

		mUseMonthAndDay = mType.equals("YEARLY-EVERYDAYOFMONTH");

		if (mUseMonthAndDay) {
			mYearlyMonth = PRDateTimeUtils.stringMonthToConstant(aLocale, aPatternPage.getString(
					".pyPattern.pyYearlyMonth"));
			mYearlyDay = aPatternPage.getProperty(".pyPattern.pyYearlyDay").toInteger();

			sb.append("Every ").append(aPatternPage.getString(".pyPattern.pyYearlyMonth")).append(" ").append(
					mYearlyDay);
		} else {
			mYearlyWeekSelection = processWeekSelection(aPatternPage.getProperty(
					".pyPattern.pyYearlyWeekSelection"));

			mYearlyDaySelection = processDaySelection(aLocale, aPatternPage.getProperty(
					".pyPattern.pyYearlyDaySelection"));

			mYearlyMonthSelection = PRDateTimeUtils.stringMonthToConstant(aLocale, aPatternPage.getString(
					".pyPattern.pyYearlyMonthSelection"));

			sb.append("The ").append(aPatternPage.getProperty(".pyPattern.pyYearlyWeekSelection")).append(" ").append(
					aPatternPage.getProperty(".pyPattern.pyYearlyDaySelection")).append(" of ").append(aPatternPage.getString(
					".pyPattern.pyYearlyMonthSelection"));
		}

		mStringRepresentation = StringBufferFactory.exchangeForString(sb);
	}

	public String toString() {
		return mStringRepresentation;
	}

    /**
     * Set the yearly calendar to the next valid execution time.
     * @param aThread PRThread
     **/
	public Calendar getNextExecutionTime(PRThread aThread) {
		Calendar currentCal = GregorianCalendar.getInstance(gmtZone);

		final int hourToRun = mStartDateTime.get(Calendar.HOUR_OF_DAY);
		final int minuteToRun = mStartDateTime.get(Calendar.MINUTE);

		// Calendar to run
		Calendar calToRun = GregorianCalendar.getInstance(gmtZone);

		// With no previous run the date is set in the current year, moving to next year once that
		// date and start time have passed.
		if (mLastExecutionTime == null) {
			// First time execution.
			if (mUseMonthAndDay) {
				calToRun.set(Calendar.MONTH, mYearlyMonth);
				calToRun.set(Calendar.DAY_OF_MONTH, mYearlyDay);
				// The getTime() calls make the calendar recompute its fields before the next
				// set(), so earlier changes are not lost or merged.
				calToRun.getTime();
				calToRun.set(Calendar.HOUR_OF_DAY, hourToRun);
				calToRun.set(Calendar.MINUTE, minuteToRun);
				calToRun.set(Calendar.SECOND, 0);
				calToRun.set(Calendar.MILLISECOND, 0);

				int compareTimes = currentCal.getTime().compareTo(
						calToRun.getTime());
				if (compareTimes > 0) {
					calToRun.set(Calendar.MONTH, mYearlyMonth);
					calToRun.set(Calendar.DAY_OF_MONTH, mYearlyDay);
					calToRun.set(Calendar.HOUR_OF_DAY, hourToRun);
					calToRun.set(Calendar.MINUTE, minuteToRun);
					calToRun.set(Calendar.SECOND, 0);
					calToRun.set(Calendar.MILLISECOND, 0);
					calToRun.add(Calendar.YEAR, 1);
				}
				calToRun.set(Calendar.HOUR_OF_DAY, hourToRun);
				calToRun.set(Calendar.MINUTE, minuteToRun);
				calToRun.set(Calendar.SECOND, 0);
				calToRun.set(Calendar.MILLISECOND, 0);
                calToRun.getTime();

                return calToRun;
			}
			else {
				calToRun.set(Calendar.MONTH, mYearlyMonthSelection);
                calToRun.getTime();

                // move to the selected week day of the selected week of that month
				setFirstDayToRun(calToRun, mYearlyDaySelection, mYearlyWeekSelection);
				calToRun.getTime();
				calToRun.set(Calendar.HOUR_OF_DAY, hourToRun);
				calToRun.set(Calendar.MINUTE, minuteToRun);
				calToRun.set(Calendar.SECOND, 0);
				calToRun.set(Calendar.MILLISECOND, 0);

				int compareTimes = currentCal.getTime().compareTo(
						calToRun.getTime());
				if (compareTimes > 0) {
					calToRun.add(Calendar.YEAR, 1);
					calToRun.getTime();
					calToRun.set(Calendar.MONTH, mYearlyMonthSelection);
					setFirstDayToRun(calToRun, mYearlyDaySelection, mYearlyWeekSelection);
				}

                calToRun.getTime();
				calToRun.set(Calendar.HOUR_OF_DAY, hourToRun);
				calToRun.set(Calendar.MINUTE, minuteToRun);
				calToRun.set(Calendar.SECOND, 0);
				calToRun.set(Calendar.MILLISECOND, 0);

				return calToRun;
			}
		} else {
			// We have run at least once before.
			calToRun.setTime(mLastExecutionTime.getTime());
            calToRun.getTime();
			calToRun.set(Calendar.HOUR_OF_DAY, hourToRun);
			calToRun.set(Calendar.MINUTE, minuteToRun);
			calToRun.set(Calendar.SECOND, 0);
			calToRun.set(Calendar.MILLISECOND, 0);
            calToRun.getTime();
			// A later run goes 12 months from the last run at the start time, then is pinned to
			// the configured day, reduced to the month's last day when shorter, for example day 31
			// in a 30-day month becomes 30.
			DateTimeUtils dtu = aThread.getDateTimeUtils();
			calToRun.setTime(dtu.parseDateTimeStamp(dtu.addMonthsToSameDay(
					dtu.formatDateTimeStamp(calToRun.getTime()), 12)));


			if (mUseMonthAndDay) {
				int actualMaxDay = calToRun
						.getActualMaximum(Calendar.DAY_OF_MONTH);
				if (mYearlyDay > actualMaxDay) {
					calToRun.set(Calendar.DAY_OF_MONTH, actualMaxDay);
				} else {
					calToRun.set(Calendar.DAY_OF_MONTH, mYearlyDay);
				}
                calToRun.getTime();
                return calToRun;
			} else {
                setFirstDayToRun(calToRun, mYearlyDaySelection, mYearlyWeekSelection);
                calToRun.getTime();
				return calToRun;
            }
		}
    }
}
