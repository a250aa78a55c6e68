/*
 * Maps the daily recurrence choices stored as text to constants, each of which builds a
 * RecurrencePattern through the factory. The every-N-days choice reads its interval from the
 * pattern page, while the every-weekday choice ignores the page. get() resolves the stored text
 * through a static map filled once from values(), and it returns null for unknown text.
 */
package com.lanritec.platform.executor.jobscheduler.internal.config;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.executor.jobscheduler.pattern.RecurrencePattern;
import com.lanritec.platform.executor.jobscheduler.pattern.RecurrencePatternFactory;
import com.lanritec.platform.executor.jobscheduler.util.TimeOfDay;

import java.util.HashMap;
import java.util.Map;

public enum DailyOptions {
  REGULAR_INTERVALS("Daily-EveryNDays") {
    @Override
    public RecurrencePattern getRecurrencePattern(ClipboardPage pattern, RecurrencePatternFactory factory, TimeOfDay startTime, String jobName) {
      // The interval is read as an integer from the pattern page and passed to the factory
      // unchanged, with no range check here.
      int dailyInterval = pattern.getInteger("pyDailyInterval");
      return factory.getDailyPattern(dailyInterval, startTime, jobName);
    }
  },

  EVERY_WEEKDAY("Daily-EveryWeekday") {
    @Override
    public RecurrencePattern getRecurrencePattern(ClipboardPage pattern, RecurrencePatternFactory factory,
                                                  TimeOfDay startTime, String jobName) {
      return factory.getWeekDayPattern(startTime, jobName);
    }

  };

  private String value;
  private static final Map<String, DailyOptions> lookup = new HashMap<>();

  static {
    // The static block runs after all constants are constructed, so values() is complete and each
    // stored text maps to exactly one constant.
    for (DailyOptions dType : DailyOptions.values()) {
      lookup.put(dType.getValue(), dType);
    }
  }

  DailyOptions(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  public static DailyOptions get(String dOption) {
    return lookup.get(dOption);
  }

  public abstract RecurrencePattern getRecurrencePattern(ClipboardPage pattern, RecurrencePatternFactory factory,
                                                         TimeOfDay startTimeOfDay, String jobName) throws JobSchedulerConfigException;
}
