/*
 * Base for metrics that convert themselves to and from JSON with Jackson. Each asJson call builds
 * a new ObjectMapper that reads fields of any visibility, optionally pretty-prints, and wraps
 * write failures in DNodeException. fromJson returns null for blank input, skips unknown
 * properties, and can register a custom deserializer for the target class. The JsonGenerator
 * arguments are passed along but not used when writing.
 */
package com.lanritec.dsm.dnode.api.metrics;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.lanritec.dsm.dnode.api.DNodeException;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public abstract class JsonSerializableMetric<T extends Metric> implements Metric<T> {

    public String asJson() {
        return asJson(true, null);
    }

    public String asJson(boolean withPrettyPrinting, JsonGenerator jgen) {
        ObjectWriter jsonWriter = new ObjectMapper()
                .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
                .writer();
        if (withPrettyPrinting) {
            jsonWriter = jsonWriter.withDefaultPrettyPrinter();
        }
        try {
            return jsonWriter.writeValueAsString(this);
        } catch (IOException e) {
            // The message uses the metric's toString, because the JSON could not be produced.
            throw new DNodeException(e, "Could not convert [%s] to json", toString());
        }

    }

    public String asJson(boolean withPrettyPrinting) {
        return asJson(withPrettyPrinting, null);
    }

    public String asJson(JsonGenerator jgen) {
        return asJson(true, jgen);
    }

    public static <T extends JsonSerializableMetric> T fromJson(String json, Class<T> clazz) {
        return fromJson(json, clazz, null);
    }

    public static <T extends JsonSerializableMetric> T fromJson(String json, Class<T> clazz, JsonDeserializer<T> customDeserializer) {
        if (StringUtils.isBlank(json)) {
            // Null, empty and whitespace-only input all give null rather than an exception.
            return null;
        } else {
            ObjectMapper mapper = new ObjectMapper()
                    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            if (customDeserializer != null) {
                SimpleModule module = new SimpleModule();
                // Registered only for clazz itself, so nested types still use Jackson's default
                // handling.
                module.addDeserializer(clazz, customDeserializer);
                mapper.registerModule(module);
            }
            try {
                return mapper.readValue(json, clazz);
            } catch (Exception e) {
                // Any failure, including a bad type, is wrapped, and the offending JSON text is
                // put in the message.
                throw new DNodeException(e, "Could not deserialize from json [%s]", json);
            }
        }
    }

}
