package com.lanritec.platform.search.infrastructure.srs;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;

/**
 * Representation of SRS service response, can be used to deserialize the JSON that SRS returns.
 */
public class QueryResponse<T> {
    // register version with Pega
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /** Data that SRS returned. */
    @JsonProperty
    private T data;

    /** List of errors that SRS returned. */
    @JsonProperty
    private List<QueryResponseError> errors = new ArrayList<>();

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    /**
     * Never null after construction or deserialization without an "errors" key, but setErrors can
     * still store null.
     */
    public List<QueryResponseError> getErrors() {
        return errors;
    }

    public void setErrors(List<QueryResponseError> errors) {
        this.errors = errors;
    }

    /**
     * Prints data and errors in full, so it may be large for big payloads.
     */
    @Override
    public String toString() {
        return "QueryResponse{" +
            "data=" + data +
            ", errors=" + errors +
            '}';
    }
}
