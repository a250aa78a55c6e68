/*
 * Turns a property's string value into a reformatted date-time string: the injected parser reads
 * the text into a TemporalAccessor, and the injected formatter writes it out in the target form.
 */
package com.lanritec.platform.indexer.internal.engine.serializer;

import com.google.inject.assistedinject.Assisted;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.platform.indexer.engine.serializer.PropertyValueProvider;

import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Optional;
import java.util.function.Function;

import javax.inject.Inject;

/**
 * {@link PropertyValueProvider} implementation that converts any date-time format string value to specific format.
 */
public class DateTimePropertyValueProvider implements PropertyValueProvider {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final Function<String, TemporalAccessor> dateTimeParser;
    private final DateTimeFormatter formatter;

    @Inject
    public DateTimePropertyValueProvider(@Assisted final Function<String, TemporalAccessor> dateTimeParser,
                                         @Assisted final DateTimeFormatter formatter) {
        this.dateTimeParser = dateTimeParser;
        this.formatter = formatter;
    }

    @Override
    public Object valueOf(ClipboardProperty clipboardProperty) {
        // A null string value, or a parser that returns null, yields null without formatting.
        // Exceptions from the parser or the formatter, such as a DateTimeException for a missing
        // field, propagate to the caller.
        return Optional
                .ofNullable(clipboardProperty.getStringValue())
                .map(dateTimeParser)
                .map(formatter::format)
                .orElse(null);
    }
}
