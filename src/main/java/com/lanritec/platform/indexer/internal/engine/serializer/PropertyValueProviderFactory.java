/*
 * Assisted-injection factory for PropertyValueProvider instances, with one create overload per
 * provider kind. Each overload is marked by its own qualifier so that each method can be bound to
 * a different implementation.
 */
package com.lanritec.platform.indexer.internal.engine.serializer;

import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.platform.indexer.engine.serializer.PropertyValueProvider;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.function.Function;

import javax.inject.Qualifier;

public interface PropertyValueProviderFactory {

    @SimpleProperty
    PropertyValueProvider create(final Function<ClipboardProperty, Object> clipboardPropertyMethod);

    @DateTimeProperty
    PropertyValueProvider create(final Function<String, TemporalAccessor> dateTimeParser,
                              final DateTimeFormatter formatter);

    @DescriptionProperty
    PropertyValueProvider create();

    /**
     * The qualifiers are retained at runtime because the injector reads them by reflection.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.PARAMETER, ElementType.METHOD})
    @Qualifier
    @interface SimpleProperty {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.PARAMETER, ElementType.METHOD})
    @Qualifier
    @interface DateTimeProperty {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.PARAMETER, ElementType.METHOD})
    @Qualifier
    @interface DescriptionProperty {
    }
}
