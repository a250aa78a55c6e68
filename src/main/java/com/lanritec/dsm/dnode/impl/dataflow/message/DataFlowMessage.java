/*
 * Base for run messages that turn themselves into JSON and back through one shared Jackson mapper.
 * A type property, written first, carries the minimal class name, which lets fromJson rebuild the
 * concrete subclass. Null fields are left out of the output. Each instance draws a random message
 * id when it is built, and equality and hashing rest on that id alone. Subclasses supply their own
 * type label and may turn off logging through canLog.
 */
package com.lanritec.dsm.dnode.impl.dataflow.message;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.lanritec.dsm.dnode.impl.prpc.service.message.Message;

import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * Jackson puts the minimal class name in the type property and writes it first; without it
 * fromJson could not pick a concrete subclass of this abstract class.
 */
@JsonPropertyOrder("type")
@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, property = "type")
public abstract class DataFlowMessage extends Message {
    private static final long serialVersionUID = 7456502200896692973L;
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * A fresh random UUID per instance, so two messages with identical fields but built separately
     * are unequal.
     */
    private final String messageId = UUID.randomUUID().toString();

    static {
        // NON_NULL drops null fields from every JSON string this mapper writes.
        MAPPER.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    @JsonIgnore
    public String getMessageType() {
        return getClass().getSimpleName();
    }

    /**
     * Defaults to true; a subclass returns false to keep itself out of message logging.
     */
    public boolean canLog() {
        return true;
    }

    public String getMessageId() {
        return messageId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DataFlowMessage)) {
            return false;
        }
        DataFlowMessage that = (DataFlowMessage) o;
        return Objects.equal(messageId, that.messageId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(messageId);
    }

    public String asJson() {
        try {
            return MAPPER.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            // Wraps the checked Jackson error so callers need not declare it; the error text
            // includes toString of this message.
            throw new IllegalStateException("Cannot serialize to json: " + this, e);
        }
    }

    public static <T extends DataFlowRunMessage> T fromJson(final String json) {

        // A null, empty or whitespace-only string fails here with IllegalArgumentException before
        // the mapper runs.
        Preconditions.checkArgument(StringUtils.isNotBlank(json), "Json cannot be blank");

        try {
            //noinspection unchecked
            return MAPPER.readValue(json, new TypeReference<T>() {});
        } catch (Exception e) {
            // Any parse or mapping failure becomes an IllegalStateException carrying the whole
            // input text.
            throw new IllegalStateException("Could not deserialize from json: " + json, e);
        }
    }
}
