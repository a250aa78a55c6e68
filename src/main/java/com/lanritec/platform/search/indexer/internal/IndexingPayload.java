/*
 * Serializes a request object to JSON once, in the constructor, and keeps the string, so getJson
 * and getSizeInBytes always describe the same body. A serialization failure surfaces from the
 * constructor as an UncheckedIOException, not at send time.
 */
package com.lanritec.platform.search.indexer.internal;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * The body of a request to the indexing service: a request object written as JSON, once, when
 * the payload is made.
 */
final class IndexingPayload {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final String json;

    IndexingPayload(Object request, ObjectMapper objectMapper) {
        try {
            this.json = objectMapper.writeValueAsString(request);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException("Cannot write the indexing request as JSON", e);
        }
    }

    String getJson() {
        return json;
    }

    /**
     * @return the size of the body in UTF-8, to compare with the largest request the service takes
     */
    int getSizeInBytes() {
        // Counts encoded bytes, not characters: ten ASCII characters plus one é make 12 bytes. The
        // string is encoded again on every call.
        return json.getBytes(StandardCharsets.UTF_8).length;
    }
}
