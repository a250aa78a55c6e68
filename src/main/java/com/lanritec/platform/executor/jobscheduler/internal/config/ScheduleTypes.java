/*
 * Maps the stored frequency text to a schedule type, and each type builds its own JobSchedule from
 * the job page and the recurrence pattern page. Daily, weekly, monthly and yearly types also pass
 * a start time parsed from the pattern. The start time is read as four HHmm characters together
 * with a required time zone. The job name comes from pyPurpose. get() resolves the text through a
 * static map filled once in the static block, and unknown text gives null.
 */
package com.lanritec.platform.executor.jobscheduler.internal.config;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.executor.internal.config.AsyncProcessorConfigException;
import com.lanritec.platform.executor.internal.util.ValidationUtils;
import com.lanritec.platform.executor.jobscheduler.internal.scheduletype.DailySchedule;
import com.lanritec.platform.executor.jobscheduler.internal.scheduletype.JobSchedule;
import com.lanritec.platform.executor.jobscheduler.internal.scheduletype.MonthlySchedule;
import com.lanritec.platform.executor.jobscheduler.internal.scheduletype.MultipleTimesDaySchedule;
import com.lanritec.platform.executor.jobscheduler.internal.scheduletype.WeeklySchedule;
import com.lanritec.platform.executor.jobscheduler.internal.scheduletype.YearlySchedule;
import com.lanritec.platform.executor.jobscheduler.pattern.RecurrencePatternFactory;
import com.lanritec.platform.executor.jobscheduler.util.TimeOfDay;

import java.util.HashMap;
import java.util.Map;

public enum ScheduleTypes {
  STARTUP("Startup") {
    public JobSchedule getJobSchedule(ClipboardPage aAsyncJobSchedule, ClipboardPage aSchedulePattern, RecurrencePatternFactory factory)
        throws JobSchedulerConfigException {
      // STARTUP builds no schedule. JobScheduleConfig never calls this for startup jobs and leaves
      // its schedule and recurrence null instead.
      return null;
    }
  },

  MULTIPLE_TIMES_A_DAY("Multiple times a day") {
    public JobSchedule getJobSchedule(ClipboardPage aAsyncJobSchedule, ClipboardPage aSchedulePattern, RecurrencePatternFactory factory)
        throws JobSchedulerConfigException {
      // Unlike the other recurring types, no start time is parsed here; the pattern page is handed
      // on whole.
      return new MultipleTimesDaySchedule(getJobName(aAsyncJobSchedule), aSchedulePattern, factory);
    }
  },

  DAILY("Daily") {
    public JobSchedule getJobSchedule(ClipboardPage aAsyncJobSchedule, ClipboardPage aSchedulePattern, RecurrencePatternFactory factory)
        throws JobSchedulerConfigException {
      return new DailySchedule(getJobName(aAsyncJobSchedule), getTimeOfDay(aSchedulePattern), aSchedulePattern, factory);
    }
  },

  WEEKLY("Weekly") {
    public JobSchedule getJobSchedule(ClipboardPage aAsyncJobSchedule, ClipboardPage aSchedulePattern, RecurrencePatternFactory factory)
        throws JobSchedulerConfigException {
      return new WeeklySchedule(getJobName(aAsyncJobSchedule), getTimeOfDay(aSchedulePattern), aSchedulePattern, factory);
    }
  },

  MONTHLY("Monthly") {
    public JobSchedule getJobSchedule(ClipboardPage aAsyncJobSchedule, ClipboardPage aSchedulePattern, RecurrencePatternFactory factory)
        throws JobSchedulerConfigException {
      return new MonthlySchedule(getJobName(aAsyncJobSchedule), getTimeOfDay(aSchedulePattern), aSchedulePattern, factory);
    }
  },

  YEARLY("Yearly") {
    public JobSchedule getJobSchedule(ClipboardPage aAsyncJobSchedule, ClipboardPage aSchedulePattern, RecurrencePatternFactory factory)
        throws JobSchedulerConfigException {
      return new YearlySchedule(getJobName(aAsyncJobSchedule), getTimeOfDay(aSchedulePattern), aSchedulePattern, factory);
    }
  };

  private static final Map<String, ScheduleTypes> lookup = new HashMap<>();
  private String value;

  static {
    // The static block runs after every constant is constructed, so each frequency text maps to
    // exactly one constant.
    for (ScheduleTypes scheduleType : ScheduleTypes.values()) {
      lookup.put(scheduleType.getValue(), scheduleType);
    }
  }

  ScheduleTypes(String value) {
    this.value = value;
  }

  public abstract JobSchedule getJobSchedule(ClipboardPage aAsyncJobSchedule, ClipboardPage aSchedulePattern, RecurrencePatternFactory factory)
      throws JobSchedulerConfigException;

  public String getValue() {
    return value;
  }

  public static ScheduleTypes get(String scheduleType) {
    return lookup.get(scheduleType);
  }

  /**
   * Both pyStartTime and pyUseTimeZone must be non-empty, and each failure has its own message.
   * For example, "0930" with a zone gives TimeOfDay(9, 30, zone).
   */
  static TimeOfDay getTimeOfDay(ClipboardPage pattern) throws JobSchedulerConfigException {
    String startTime = null;
    try {
      startTime =
          ValidationUtils.notNullOrEmpty(pattern.getString("pyStartTime"), "pyStartTime");
    } catch (AsyncProcessorConfigException e) {
      throw new JobSchedulerConfigException(
          "value is invalid: pyStartTime must not be null or empty.");
    }

    String timeZone = null;
    try {
      timeZone =
          ValidationUtils.notNullOrEmpty(pattern.getString("pyUseTimeZone"), "pyUseTimeZone");
    } catch (AsyncProcessorConfigException e) {
      throw new JobSchedulerConfigException(
          "value is invalid: pyUseTimeZone must not be null or empty.");
    }

    // A start time shorter than four characters throws StringIndexOutOfBoundsException, and
    // non-digit characters throw NumberFormatException. Neither is turned into a
    // JobSchedulerConfigException.
    return new TimeOfDay(getHours(startTime), getMinutes(startTime), timeZone);
  }

  private static String getJobName(ClipboardPage aAsyncJobSchedule) throws JobSchedulerConfigException {
    try {
      // This reads the same pyPurpose property that JobScheduleConfig validates as its name.
      return ValidationUtils.notNullOrEmpty(aAsyncJobSchedule.getString("pyPurpose"), "pyPurpose");
    } catch (AsyncProcessorConfigException e) {
      throw new JobSchedulerConfigException(
          "value is invalid: pyPurpose must not be null or empty.");
    }
  }

  // Start time is read as HHmm: minutes are characters 2-3
  private static int getMinutes(String startTime) {
    // For example, "1745" gives 45, and any characters after the fourth are ignored. There is no 0
    // to 59 check here.
    return Integer.parseInt(startTime.substring(2, 4));
  }

  // Start time is read as HHmm: hours are characters 0-1
  private static int getHours(String startTime) {
    // For example, "1745" gives 17, with no 0 to 23 check here.
    return Integer.parseInt(startTime.substring(0, 2));
  }
}
