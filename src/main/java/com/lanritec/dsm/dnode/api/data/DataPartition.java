/*
 * Immutable partition key that maps partition property names to values and round-trips through
 * JSON text: asString writes the map and fromString reads it back. Equality and hashing go by the
 * map alone, so partitions read from equal text compare equal.
 */
package com.lanritec.dsm.dnode.api.data;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;
import com.lanritec.dsm.dnode.api.dataset.operation.features.PartitioningFeature.Partition;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * A partition of a data set's records, named by the values its partition properties take; no
 * values stand for all records. Written as a JSON object, e.g. {"pyRegion":"North"}.
 */
public class DataPartition implements Partition, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * One shared mapper, whose reader and writer are built once; Jackson's ObjectReader and
     * ObjectWriter are immutable, so all instances share them.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final ObjectReader READER = MAPPER.readerFor(Map.class);
    private static final ObjectWriter WRITER = MAPPER.writerFor(Map.class);

    private final ImmutableMap<String, String> values;

    public DataPartition(ImmutableMap<String, String> values) {
        this.values = values;
    }

    /**
     * The partition written by {@link #asString()}; blank text is the partition of all records.
     */
    public static DataPartition fromString(String partition) {
        // Null, empty and whitespace-only text all give the empty map, which is the partition of
        // all records.
        if (StringUtils.isBlank(partition)) {
            return new DataPartition(ImmutableMap.of());
        }
        try {
            Map<String, String> values = READER.readValue(partition);
            return new DataPartition(ImmutableMap.copyOf(values));
        } catch (IOException e) {
            // Text that is not a JSON object fails as an IllegalArgumentException that carries the
            // parser's error.
            throw new IllegalArgumentException("Not a data partition: " + partition, e);
        }
    }

    public ImmutableMap<String, String> getValues() {
        return values;
    }

    @Override
    public String asString() {
        try {
            // The empty partition writes as "{}", which fromString reads back to an empty map.
            return WRITER.writeValueAsString(values);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write data partition " + values, e);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Map equality ignores entry order, so {a:1,b:2} equals {b:2,a:1}.
        return o instanceof DataPartition && values.equals(((DataPartition) o).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("values", values).toString();
    }
}
