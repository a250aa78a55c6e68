package com.lanritec.platform.executor.jobscheduler.pattern;

/**
 * Ordinal prefixes used by monthly and yearly patterns, each tied to an integer alias where LAST
 * uses 0 and the others 1 to 4.
 */
public enum DayPrefix {
    FIRST(1),
    SECOND(2),
    THIRD(3),
    FOURTH(4),
    LAST(0);

    private int alias;

    DayPrefix(final int alias) {
        this.alias = alias;
    }

    public int getAlias() {
        return alias;
    }

    /**
     * Linear reverse lookup; an unmatched alias such as 5 returns null.
     */
    public static DayPrefix getNameFromAlias(int alias) {
        for (final DayPrefix dayPrefix : DayPrefix.values()) {
            if (dayPrefix.getAlias() == alias) {
                return dayPrefix;
            }
        }
        return null;
    }
}
