/*
 * Normalises date-time strings. The input is parsed against a list of candidate formatters and,
 * when parsing succeeds, rewritten with one output formatter; input that cannot be parsed comes
 * back unchanged. Formatters built from patterns are given the GMT zone, and the candidate list is
 * held as an immutable copy.
 */
package com.lanritec.platform.pegasearch.searcher.internal.format;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.internal.engine.serializer.DateTimeParser;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.List;

/**
 * The default date time formatter that could have different formatters to be used for input strings and always provides a single output format.
 */
public class DefaultDateTimeFormatter implements TemporalValueFormatter {

  private static final String VERSION = ModuleVersion.register("$Id:$");


  private final List<DateTimeFormatter> availableFormatters;

  private final DateTimeFormatter outputFormatter;


  public DefaultDateTimeFormatter(List<String> inputPatterns, String outputPattern) {

    ImmutableList.Builder<DateTimeFormatter> listBuilder = ImmutableList.builder();
    // Pattern order is kept, and that is the order in which the candidates are handed to
    // DateTimeParser.
    inputPatterns.forEach(format -> listBuilder.add(initializeFormatter(format)));
    this.availableFormatters = listBuilder.build();
    this.outputFormatter = initializeFormatter(outputPattern);
  }

  public DefaultDateTimeFormatter(List<DateTimeFormatter> inputFormatters, DateTimeFormatter outputFormatter) {
    // Unlike the pattern constructor, this one keeps the formatters as given, with no zone added.
    this.availableFormatters = ImmutableList.copyOf(inputFormatters);
    this.outputFormatter = outputFormatter;
  }


  @Override
  public String format(String value) {

    TemporalAccessor temporalAccessor = DateTimeParser.parse(value, availableFormatters);
    // A null parse result returns the raw value instead of raising an error.
    if (null != temporalAccessor) {
      return format(temporalAccessor);
    }

    return value;
  }

  @Override
  public String format(TemporalAccessor temporalAccessor) {
    return outputFormatter.format(temporalAccessor);
  }


  private static DateTimeFormatter initializeFormatter(String pattern) {
    // A fixed zone lets zone-less values such as an Instant be formatted with date fields; without
    // one, java.time throws when formatting them.
    return DateTimeFormatter.ofPattern(pattern).withZone(ZoneId.of("GMT"));
  }

}
