/*
 * Static helper that tries a text against a list of formatters in turn.
 */
package com.lanritec.platform.indexer.internal.engine.serializer;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.util.List;

/**
 * Reads a date, time or date-time value that may come in one of several formats.
 */
public final class DateTimeParser {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private DateTimeParser() {
    }

    /**
     * Tries the formatters in their order and returns the value as read by the first one that
     * reads all of it.
     *
     * @param value the text to read; null or blank reads as nothing
     * @param formatters the accepted formats
     * @return the parsed value, or null when no formatter reads the text
     */
    public static TemporalAccessor parse(String value, List<DateTimeFormatter> formatters) {
        // Text made only of whitespace also counts as blank.
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        // Order matters when several formats accept the same text, because the first success is
        // returned. An empty list always gives null. DateTimeFormatter.parse fails unless it reads
        // the whole text, so a format that matches only a prefix does not count.
        for (DateTimeFormatter formatter : formatters) {
            try {
                return formatter.parse(value);
            } catch (DateTimeParseException e) {
                // not this format, try the next one
            }
        }
        return null;
    }
}
