package com.lanritec.platform.search.infrastructure.srs;

/**
 * Interface for implementing query response transformers that take JSON data returned from SRS and converts to
 * object of given type.
 */
public interface QueryResponseBuilder<T> {

    /**
     * Convert the JSON data returned by SRS to object of given type.
     *
     * @param jsonResponsePayloadData data returned by SRS in the JSON format
     * @param classType class of the data object
     * @return deserialized object
     */
    T buildResponse(String jsonResponsePayloadData, Class<T> classType);

}
