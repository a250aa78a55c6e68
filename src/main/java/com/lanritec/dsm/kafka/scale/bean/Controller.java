/*
 * Immutable value that Jackson builds through the annotated constructor from the controller
 * record, keeping the version, the broker id and the timestamp as text.
 */
package com.lanritec.dsm.kafka.scale.bean;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The controller node the brokers write: which broker is the cluster's controller.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Controller {

    private final int version;
    /**
     * Boxed, so a record without brokerid leaves it null; fields the constructor does not name are
     * skipped because of the class annotation.
     */
    private final Integer brokerid;
    private final String timestamp;

    @JsonCreator
    public Controller(@JsonProperty("version") int version,
                      @JsonProperty("brokerid") Integer brokerid,
                      @JsonProperty("timestamp") String timestamp) {
        this.version = version;
        this.brokerid = brokerid;
        this.timestamp = timestamp;
    }

    public int getVersion() {
        return version;
    }

    public Integer getBrokerid() {
        return brokerid;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
