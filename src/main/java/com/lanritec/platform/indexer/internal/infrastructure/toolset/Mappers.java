package com.lanritec.platform.indexer.internal.infrastructure.toolset;

import com.google.common.collect.ClassToInstanceMap;
import com.google.common.collect.ImmutableClassToInstanceMap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Provide util methods for cases with conversion of List to Map
 *
 */
public final class Mappers
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private Mappers()
    {
    }

    /**
     * Map a list of instances into a map of class to instance
     *
     * @param instances list of instances to be converted
     * @return a map of class to instance
     */
    @SuppressWarnings("unchecked")
    public static <T> ClassToInstanceMap<T> mapInstances(
            final Collection<T> instances)
    {
        // Keys are each instance's runtime class, not T. Two instances of the same concrete class
        // make build() throw IllegalArgumentException for a duplicate key.
        ImmutableClassToInstanceMap.Builder<T> builder = ImmutableClassToInstanceMap.builder();
        for (T instance : instances)
        {
            builder.put((Class<T>) instance.getClass(), instance);
        }
        return builder.build();
    }

    /**
     * Map a list of objects of one structure to an object of other structure
     *
     * @param input     the input list
     * @param mapper    function to get index from object
     * @param valueMapper   function to get expected object
     * @return  an immutable map
     */
    public static <K, V1, V2> Map<K, V2> mapRepacked(
            final Collection<V1> input,
            final Function<V1, K> mapper,
            final Function<V1, V2> valueMapper)
    {
        // A key produced twice makes build() throw IllegalArgumentException; entries keep the
        // iteration order of input. Guava immutable maps reject null keys and values.
        ImmutableMap.Builder<K, V2> builder = ImmutableMap.builder();
        for (V1 item : input)
        {
            builder.put(mapper.apply(item), valueMapper.apply(item));
        }
        return builder.build();
    }

    /**
     *  Map a list of objects to map, using function to find index from given object
     *
     * @param input     the input list
     * @param mapper    function to get index from object
     * @return      an immutable map
     */
    public static <K, V> Map<K, V> map(
            final Collection<V> input, final Function<V, K> mapper)
    {
        // Same rules as mapRepacked: duplicate keys fail at build(), null keys or values are
        // rejected, and order follows input.
        ImmutableMap.Builder<K, V> builder = ImmutableMap.builder();
        for (V item : input)
        {
            builder.put(mapper.apply(item), item);
        }
        return builder.build();
    }

    /**
     * Map a list of objects to map, using function to find index from given object. Call onDuplicate to generate an
     * exception in case of duplicated.
     *
     * @param input             the input list
     * @param mapper            function to get index from object
     * @param onDuplicate       a function to generate exception
     * @return                  an immutable map
     * @throws E                exception thrown by method onDuplicate
     */
    public static <K, V, E extends Exception> Map<K, V> map(
            final Collection<V> input,
            final Function<V, K> mapper,
            final Function<K, E> onDuplicate) throws E
    {
        // A LinkedHashMap is used so duplicates can be caught per key and reported through
        // onDuplicate instead of Guava's generic error; insertion order is carried into the copy.
        Map<K, V> builder = new LinkedHashMap<>(input.size());
        for (V item : input)
        {
            K key = mapper.apply(item);
            if (builder.containsKey(key))
            {
                // The exception is thrown at the first repeated key, so no partial map is
                // returned.
                throw onDuplicate.apply(key);
            }
            builder.put(key, item);
        }
        return ImmutableMap.copyOf(builder);
    }

    /**
     * Unlike map, repeated keys are allowed here; each key collects every item mapping to it, in
     * input order.
     */
    public static <K, V> Multimap<K, V> mapMany(
            final Collection<V> input, final Function<V, K> mapper)
    {
        ImmutableMultimap.Builder<K, V> builder = ImmutableMultimap.builder();
        for (V item : input)
        {
            builder.put(mapper.apply(item), item);
        }
        return builder.build();
    }
}
