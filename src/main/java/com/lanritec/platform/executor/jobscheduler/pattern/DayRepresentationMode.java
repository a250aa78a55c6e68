/*
 * Names the kind of day a monthly or yearly pattern counts, with a case-insensitive lookup from
 * its stored string.
 */
package com.lanritec.platform.executor.jobscheduler.pattern;

public enum DayRepresentationMode {

    DAY("DAY"),
    WEEKDAY("WEEKDAY"),
    WEEKEND_DAY("WEEKENDDAY");

    public String dayMode;

    private DayRepresentationMode(String name) {
        dayMode = name;
    }

    /**
     * Matches on the stored string, so WEEKEND_DAY is found by "weekendday" but not by
     * "WEEKEND_DAY"; no match, or null, gives null.
     */
    public static DayRepresentationMode getRepFromName(String alias) {
        for (final DayRepresentationMode dayRep : DayRepresentationMode.values()) {
            if (dayRep.dayMode.equalsIgnoreCase(alias)) {
                return dayRep;
            }
        }
        return null;
    }
}
