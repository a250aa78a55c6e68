package com.lanritec.platform.pegasearch.searcher.internal.packaging;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.platform.search.saas.packaging.ResultFieldPostprocessor;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.function.Supplier;

import javax.inject.Inject;

/**
 * {@link ResultFieldPostprocessor} modifies date time properties value to Pega specific format.
 *
 * - lookup for {@link ImmutablePropertyInfo} to distinguish date time property
 * - modify date time property value from ISO 8601 format to the platform format {@code yyyyMMddHHmmssSSS}.
 */
public class DateTimeFieldPostprocessor
        implements ResultFieldPostprocessor {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    /**
     * Output has no separator and no zone, e.g. 2021-03-04T05:06:07.089Z becomes
     * 20210304050607089, written in the parsed value's own offset.
     */
    private static final DateTimeFormatter PLATFORM_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");

    private final Supplier<PRThread> threadSupplier;

    /**
     * Creates a new <code>DateTimeFieldPostprocessor</code> with a default {@link Supplier} of {@link PRThread}.
     */
    @Inject
    public DateTimeFieldPostprocessor() {
        // Resolves the current thread lazily on each lookup, so the dictionary used is the one of
        // the calling thread.
        this(ThreadContainer::get);
    }

    /**
     * Creates a new <code>DateTimeFieldPostprocessor</code>.
     *
     * @param threadSupplier the dependency
     */
    public DateTimeFieldPostprocessor(final Supplier<PRThread> threadSupplier) {
        this.threadSupplier = Objects.requireNonNull(threadSupplier);
    }

    @Override
    public boolean accepts(final String className, final String key) {
        return isDateTimeTypeProperty(className, key);
    }

    @Override
    public String postprocessValue(final String className, final String key, final String isoTime) {
        // Expects an ISO 8601 value with an offset or zone; a value not in that form makes parse
        // throw.
        final ZonedDateTime date = ZonedDateTime.parse(isoTime);
        return date.format(PLATFORM_TIME_FORMAT);
    }

    private boolean isDateTimeTypeProperty(final String className, final String propertyName) {

        final PRThread thread = threadSupplier.get();
        // Dictionary lookup per call; a missing property yields null and is treated as not date
        // time.
        final ImmutablePropertyInfo propertyInfo = thread.getDictionary().getImmutablePropertyInfo(className, propertyName);

        // Only properties of type 'M' get their values reformatted.
        return null != propertyInfo && 'M' == propertyInfo.getType();
    }
}
