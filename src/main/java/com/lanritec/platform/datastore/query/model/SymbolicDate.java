/*
 * Pairs each relative-date constant with a lowercase keyword and looks constants up by that
 * keyword. tryFromKeyword scans the values in declaration order and returns the first exact match,
 * or an empty Optional when nothing matches.
 */
package com.lanritec.platform.datastore.query.model;

import java.util.Optional;
import java.util.stream.Stream;

/**
 * Symbolic date restrictions with their keywords
 */
public enum SymbolicDate {
    YESTERDAY("yesterday"),
    TODAY("today"),
    TOMORROW("tomorrow"),
    PREVIOUS_YEAR("previousyear"),
    CURRENT_YEAR("currentyear"),
    NEXT_YEAR("nextyear"),
    CURRENT_AND_NEXT_YEAR("currentandnextyear"),
    CURRENT_AND_PREVIOUS_YEAR("currentandpreviousyear"),
    /**
     * These keywords spell the number as a digit, so a lookup must use "previous2years" rather
     * than a spelled-out form.
     */
    CURRENT_AND_PREVIOUS_TWO_YEARS("currentandprevious2years"),
    PREVIOUS_TWO_YEARS("previous2years"),
    TWO_YEARS_AGO("2yearsago"),
    PREVIOUS_WEEK("previousweek"),
    CURRENT_AND_PREVIOUS_WEEK("currentandpreviousweek"),
    CURRENT_WEEK("currentweek"),
    NEXT_WEEK("nextweek"),
    CURRENT_AND_NEXT_WEEK("currentandnextweek"),
    TODAY_AND_TOMORROW("todayandtomorrow"),
    TODAY_AND_YESTERDAY("todayandyesterday"),
    LAST_120_DAYS("last120days"),
    LAST_90_DAYS("last90days"),
    LAST_60_DAYS("last60days"),
    LAST_30_DAYS("last30days"),
    LAST_7_DAYS("last7days"),
    NEXT_120_DAYS("next120days"),
    NEXT_90_DAYS("next90days"),
    NEXT_60_DAYS("next60days"),
    NEXT_30_DAYS("next30days"),
    NEXT_7_DAYS("next7days"),
    PREVIOUS_MONTH("previousmonth"),
    CURRENT_MONTH("currentmonth"),
    NEXT_MONTH("nextmonth"),
    CURRENT_AND_NEXT_MONTH("currentandnextmonth"),
    CURRENT_AND_PREVIOUS_MONTH("currentandpreviousmonth"),
    PREVIOUS_QUARTER("previousquarter"),
    CURRENT_QUARTER("currentquarter"),
    NEXT_QUARTER("nextquarter"),
    CURRENT_AND_NEXT_QUARTER("currentandnextquarter"),
    CURRENT_AND_PREVIOUS_QUARTER("currentandpreviousquarter");

    private final String keyword;

    SymbolicDate(String keyword) {
        this.keyword = keyword;
    }

    public String getKeyword() {
        return this.keyword;
    }

    /**
     * Matching is exact and case-sensitive, so "Today" or " today" yields empty. A null keyword
     * also yields empty instead of throwing, because equals(null) is false. In the worst case a
     * call walks all 38 constants.
     */
    public static Optional<SymbolicDate> tryFromKeyword(String keyword){
        return Stream.of(SymbolicDate.values())
          .filter(v -> v.keyword.equals(keyword))
          .findFirst();
    }
}
