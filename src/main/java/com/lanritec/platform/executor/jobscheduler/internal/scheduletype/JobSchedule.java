/*
 * Common contract through which each schedule type exposes its computed recurrence pattern.
 */
package com.lanritec.platform.executor.jobscheduler.internal.scheduletype;

import com.lanritec.platform.executor.jobscheduler.pattern.RecurrencePattern;

public interface JobSchedule {

    RecurrencePattern getRecurrence();
}
