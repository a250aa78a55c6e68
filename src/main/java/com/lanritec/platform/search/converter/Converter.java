package com.lanritec.platform.search.converter;

/**
 * Converts items from one type to another.
 * @param <F> The type to convert from.
 * @param <T> The type to convert to.
 */
@FunctionalInterface
public interface Converter<F, T> {

    /**
     * Convert the given item to another representation.
     * @param item The item to be converted.
     * @return The converted representation.
     */
    T convert(final F item);
}
