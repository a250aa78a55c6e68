package com.lanritec.platform.search.searcher.saas.internal.query.converter;

/**
 * Simple, functional interface for converters used for mapping from one object type to another.
 *
 */
@FunctionalInterface
public interface Converter<T, R> {

    /**
     * Converts object {@param input} of type T to type R.
     *
     */
    R convert(T input);
}
