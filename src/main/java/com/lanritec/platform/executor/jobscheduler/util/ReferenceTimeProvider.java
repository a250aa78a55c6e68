/*
 * Single-method interface that returns the Calendar from which calendar-based recurrence periods
 * are counted. Unlike ReferenceTimeReader, it has no empty result.
 */
package com.lanritec.platform.executor.jobscheduler.util;

import java.util.Calendar;

/**
 * Gives the reference time of the cluster: the time from which the calendar-based recurrence
 * patterns (daily, weekly, monthly, yearly) count their periods, so that every node computes the
 * same run times.
 */
public interface ReferenceTimeProvider {

    Calendar getReferenceTime();
}
