/*
 * Single-method interface for reading the reference time. It returns an Optional, so an unreadable
 * source gives empty rather than null.
 */
package com.lanritec.platform.executor.jobscheduler.util;

import java.util.Calendar;
import java.util.Optional;

/**
 * Reads the cluster's reference time, the time from which the calendar-based recurrence patterns
 * count their periods; empty when none can be read.
 */
public interface ReferenceTimeReader {

    Optional<Calendar> readReferenceTime();
}
