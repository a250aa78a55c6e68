/*
 * Holds the outcome of an indexing call as a succeeded count, a failed count and the property
 * names that raised parse exceptions. The counts live in one two-slot array. The per-count setters
 * write into whatever array is current, so after setCount they also change the caller's array. A
 * freshly built instance is empty, which isEmptyResponse checks, and equality compares the
 * property set and the array contents.
 */
package com.lanritec.platform.search.indexer;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Bulk indexer response to deal with shard fail and other operation failures
 * This object will be used to discard malfunctioned documents
 */
public class IndexResponse {

    private static final String VERSION = ModuleVersion.register("$Id: $");

    private Set<String> parseExceptionProperties = new HashSet<>();

    /**
     * Slot 0 is succeeded and slot 1 is failed; an array given to setCount must have at least two
     * slots, or the count getters and setters throw ArrayIndexOutOfBoundsException.
     */
    private int[] count = new int[2]; //count[0]-> succeeded count, count[1] -> fail count

    public Set<String> getParseExceptionProperties() {
        return parseExceptionProperties;
    }

    public void setParseExceptionProperties(Set<String> parseExceptionProperties) {
        // Null becomes a new empty set, so getParseExceptionProperties and isEmptyResponse never
        // see null.
        this.parseExceptionProperties = (parseExceptionProperties == null
                ? new HashSet<>()
                : parseExceptionProperties);
    }

    public int[] getCount() {
        return count;
    }

    public void setCount(int[] count) {
        this.count = count;
    }

    public int getSucceededCount() {
        return count[0];
    }

    public void setSucceededCount(int succeded) {
        count[0] = succeded;
    }

    public int getFailedCount() {
        return count[1];
    }

    public void setFailedCount(int failed) {
        count[1] = failed;
    }

    public static IndexResponse getEmptyResponse() {
        return new IndexResponse();
    }

    public boolean hasAnyFailures() {
        return getFailedCount() > 0;
    }

    public boolean isEmptyResponse() {
        // Example: succeeded 0 and failed 0 with one parse-exception property still counts as not
        // empty.
        return getSucceededCount() == 0 && getFailedCount() == 0 && getParseExceptionProperties().isEmpty();
    }

    @Override
    public String toString() {
        return "IndexResponse{"
                + "count=[succeeded=" + getSucceededCount() + ", failed=" + getFailedCount() + "]"
                + ", parseExceptionProperties="
                + parseExceptionProperties
                + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        IndexResponse response = (IndexResponse) o;
        return Objects.equals(parseExceptionProperties, response.parseExceptionProperties) && Arrays.equals(
                count,
                response.count);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(parseExceptionProperties);
        result = 31 * result + Arrays.hashCode(count);
        return result;
    }
}
