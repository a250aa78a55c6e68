/*
 * Holds an ordered map of named string keys and their values, filled through LookupKeysBuilder,
 * which converts booleans, numbers, dates and UUIDs to strings before storing them. Instances
 * convert to and from JSON through a shared Jackson reader and writer, and Java serialization
 * writes only the map. Equality, hashing and iteration all delegate to that map, so two instances
 * with the same entries are equal whatever their insertion order.
 */
package com.lanritec.dsm.dnode.api.data;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * Lookup keys contain named keys along with their values
 */
public class LookupKeys implements Serializable, Iterable<String> {

    private static final long serialVersionUID = -8146544937445135247L;
    /**
     * One ObjectMapper, with its reader and writer, is shared by all instances; Jackson readers
     * and writers are immutable and thread-safe.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final ObjectReader READER = MAPPER.readerFor(Map.class);
    private static final ObjectWriter WRITER = MAPPER.writerFor(Map.class);

    /**
     * A key not containing any values
     */
    public static final LookupKeys NO_KEYS = newBuilder().build();

    /**
     * Not final because readObject assigns it during deserialization; builder-made maps are
     * LinkedHashMaps, so keys keep insertion order.
     */
    private Map<String, String> data;

    LookupKeys(Map<String, String> values){
        this.data = values;
    }

    /**
     * Constructs a new builder for lookup key instances
     *
     * @return a new builder for lookup key instances
     */
    public static LookupKeysBuilder newBuilder(){
        return new LookupKeysBuilder();
    }

    /**
     * Returns null both for an absent column and for one stored with withNullValue; containsKey
     * tells the two apart.
     */
    public String get(String column){
        return data.get(column);
    }

    public boolean containsKey(String column){
        return data.containsKey(column);
    }

    public String[] keys(){
        return data.keySet().toArray(new String[data.size()]);
    }

    public int size(){
        return data.size();
    }

    public boolean isEmpty(){
        return data.isEmpty();
    }

    /**
     * For a LinkedHashMap the order matches keys(), so keys()[i] pairs with values()[i].
     */
    public String[] values() {
        return data.values().toArray(new String[data.size()]);
    }

    public LookupKeysDefinition keysDefinition(){
        return LookupKeysDefinition.keys(keys());
    }

    public String asJson(){
        try {
            return WRITER.writeValueAsString(data);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Cannot serialize to json", e);
        }
    }

    public static LookupKeys fromJson(String json){
        // Null, empty or whitespace-only input yields the shared NO_KEYS instance rather than a
        // new one.
        if(StringUtils.isBlank(json)){
            return NO_KEYS;
        }
        Map<String, String> data = null;
        try{
            data = READER.readValue(json);
        }catch (Exception e){
            // Throwables.propagate always throws, rethrowing runtime exceptions as they are and
            // wrapping checked ones, so the return below is reached only on success.
            Throwables.propagate(e);
        }
        return new LookupKeys(data);
    }

    public static class LookupKeysBuilder{

        private final Map<String, String> values;
        
        public LookupKeysBuilder(){
            this.values = new LinkedHashMap<>();
        }

        public LookupKeysBuilder with(Map<String, String> data){
            // putAll overwrites the values of keys already present while keeping their original
            // position in the LinkedHashMap.
            this.values.putAll(data);
            return this;
        }

        public LookupKeysBuilder with(LookupKeys lookupKeys){
            this.values.putAll(lookupKeys.data);
            return this;
        }

        public LookupKeys build(){
            return new LookupKeys(values);
        }

        public LookupKeysBuilder with(String key, String value){
            this.values.put(key, value);
            return this;
        }

        public LookupKeysBuilder with(String key, boolean value){
            return with(key, Boolean.toString(value));
        }

        public LookupKeysBuilder with(String key, int value){
            return with(key, Integer.toString(value));
        }

        public LookupKeysBuilder with(String key, BigDecimal value){
            // Uses BigDecimal.toString, so new BigDecimal("1E+3") is stored as "1E+3" rather than
            // "1000".
            return with(key, value.toString());
        }

        public LookupKeysBuilder with(String key, double value){
            return with(key, Double.toString(value));
        }

        public LookupKeysBuilder with(String key, long value){
            return with(key, Long.toString(value));
        }

        public LookupKeysBuilder with(String key, Date value){
            // Stored as epoch milliseconds; for example, new Date(0) becomes "0".
            return with(key, Long.toString(value.getTime()));
        }

        public LookupKeysBuilder with(String key, UUID value){
            return with(key, value.toString());
        }

        public LookupKeysBuilder withNullValue(String key){
            this.values.put(key, null);
            return this;
        }

    }

    private void writeObject(java.io.ObjectOutputStream out) throws IOException {
        out.writeObject(data);
    }

    private void readObject(java.io.ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        // The cast assumes the written map was a LinkedHashMap, which holds for builder-made
        // instances and for Jackson's default Map type used by fromJson.
        data = (LinkedHashMap<String, String>) in.readObject();
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(data);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        LookupKeys other = (LookupKeys) obj;
        // Map equality ignores order, so {a=1,b=2} equals {b=2,a=1}.
        return Objects.equal(this.data, other.data);
    }

    @Override
    public String toString() {
        // Example: entries a=1 and b=2 give "{a=1,b=2}", wrapped as LookupKeys{values={a=1,b=2}};
        // with no entries the builder holds only "{", so nothing is deleted and the result is {}.
        StringBuilder builder = new StringBuilder("{");
        for(String key : keys()){
            builder.append(key).append("=").append(get(key)).append(",");
        }
        //remove last comma
        if (builder.length() > 1) {
            builder.delete(builder.length()-1,builder.length());
        }
        builder.append("}");
        return MoreObjects.toStringHelper(this).add("values", builder).toString();
    }

    @Override
    public Iterator<String> iterator() {
        return data.keySet().iterator();
    }
}
