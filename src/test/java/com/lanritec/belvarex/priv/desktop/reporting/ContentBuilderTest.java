/*
 * Checks how ContentBuilder handles symbolic date ranges: it recognises them, computes the start
 * of the period from a fixed "today" in a time zone and locale, and leaves literal dates alone. It
 * also checks removeQuotes and ReportColumn's test for aggregates that can be plotted. Pinning
 * today keeps every expected value fixed.
 */
package com.lanritec.belvarex.priv.desktop.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanritec.belvarex.priv.desktop.reporting.addhoc.ReportColumn;

import org.junit.Test;

public class ContentBuilderTest {

    // a Wednesday afternoon
    private static final String TODAY = "20260218T153000.000 GMT";

    /**
     * With dateOnly true the result is the bare yyyyMMdd date. With dateOnly false it is a full
     * timestamp for midnight in the zone, written in GMT.
     */
    private static String start(String value, String zone, String locale, boolean includeToday, boolean dateOnly) {
        return ContentBuilder.getStartDate(value, zone, locale, TODAY, includeToday, dateOnly);
    }

    @Test
    public void symbolicDatesAreToldFromLiteralOnes() {
        assertTrue(ContentBuilder.isSymbolic("Last 7 days"));
        assertTrue(ContentBuilder.isSymbolic("currentandpreviousmonth"));
        // Case, inner spaces and surrounding quotes are all ignored when recognising a symbolic
        // value.
        assertTrue(ContentBuilder.isSymbolic("\"Current Quarter\""));
        // Only some day counts are recognised, so "Last 8 days" is treated as literal; an empty
        // value is never symbolic.
        assertFalse(ContentBuilder.isSymbolic("Last 8 days"));
        assertFalse(ContentBuilder.isSymbolic("20161231T000000.000 GMT"));
        assertFalse(ContentBuilder.isSymbolic(""));
    }

    @Test
    public void startDateIsTheFirstDayOfTheSymbolicPeriod() {
        // Today falls in the first quarter, so the current quarter starts with the year and the
        // previous quarter starts in the last quarter of the year before. "Current and previous
        // month" also starts at the year's first day, and "Previous 2 years" starts two years
        // before the current year.
        assertEquals("20260101T000000.000 GMT", start("Current quarter", "GMT", "en_US", false, false));
        assertEquals("20251001T000000.000 GMT", start("Previous quarter", "GMT", "en_US", false, false));
        assertEquals("20260101T000000.000 GMT", start("Current and previous month", "GMT", "en_US", false, false));
        assertEquals("20240101T000000.000 GMT", start("Previous 2 years", "GMT", "en_US", false, false));
        // Tomorrow is one day after today.
        assertEquals("20260219", start("Tomorrow", "GMT", "en_US", false, true));
        // the week starts on Sunday in the US and on Monday in Germany
        assertEquals("20260215", start("Current week", "GMT", "en_US", false, true));
        // Today is a Wednesday, so a US week started three days earlier, on Sunday. A German week
        // starts on Monday, and the previous week starts nine days before today.
        assertEquals("20260209", start("Previous week", "GMT", "de_DE", false, true));
    }

    @Test
    public void rollingDaysCountTodayOnlyWhenAsked() {
        // Without today, the last 7 days end yesterday. Counting today moves the window one day
        // later. Likewise the next 30 days start tomorrow, or today when today counts.
        assertEquals("20260211", start("Last 7 days", "GMT", "en_US", false, true));
        assertEquals("20260212", start("Last 7 days", "GMT", "en_US", true, true));
        assertEquals("20260219", start("Next 30 days", "GMT", "en_US", false, true));
        assertEquals("20260218", start("Next 30 days", "GMT", "en_US", true, true));
    }

    @Test
    public void startDateIsMidnightInTheGivenTimeZone() {
        // 03:00 GMT on 1 January is still the last evening of the old year in New York
        String start = ContentBuilder.getStartDate("Current year", "America/New_York", "en_US",
                "20260101T030000.000 GMT", false, false);
        // New York is five hours behind GMT in winter, so at that moment the current year there is
        // still the old one. Its first midnight is 05:00 GMT.
        assertEquals("20250101T050000.000 GMT", start);
        // the form chart callers pass "today" in
        assertEquals("20260301T050000.000 GMT", ContentBuilder.getStartDate("Next month",
                "America/New_York", "en_US", "20260215T101500.000 EST", false, false));
    }

    @Test
    public void literalDatesAreNotChanged() {
        // A literal value comes back unchanged, even though dateOnly is false.
        assertEquals("20161231", start("20161231", "GMT", "en_US", false, false));
    }

    @Test
    public void removeQuotesDropsOnlyTheSurroundingPair() {
        assertEquals("MyMessage", ContentBuilder.removeQuotes("\"MyMessage\""));
        assertEquals("MyMessage", ContentBuilder.removeQuotes("MyMessage"));
        // Only the outer pair goes; quotes inside the text are kept.
        assertEquals("say \"hi\"", ContentBuilder.removeQuotes("\"say \"hi\"\""));
        // A lone quote cannot be both ends of a pair, so it is returned as it is.
        assertEquals("\"", ContentBuilder.removeQuotes("\""));
    }

    @Test
    public void onlyNumericAggregatesCanBePlotted() {
        // COUNT and COUNTDISTINCT give numbers for any column type, and SUM and AVG count for
        // numeric types. MAX of a Date, MIN of Text and an empty aggregate do not. Aggregate names
        // match in any case.
        assertTrue(ReportColumn.isNumericAndAggregated("Text", "COUNT"));
        assertTrue(ReportColumn.isNumericAndAggregated("Date", "countdistinct"));
        assertTrue(ReportColumn.isNumericAndAggregated("Decimal", "SUM"));
        assertTrue(ReportColumn.isNumericAndAggregated("Integer", "avg"));
        assertFalse(ReportColumn.isNumericAndAggregated("Date", "MAX"));
        assertFalse(ReportColumn.isNumericAndAggregated("Text", "MIN"));
        assertFalse(ReportColumn.isNumericAndAggregated("Integer", ""));
    }
}
