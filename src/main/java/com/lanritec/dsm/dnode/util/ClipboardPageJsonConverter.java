/*
 * Serializes a page by taking its JSON text, passing it through withUpdateTimeAsConfigured and
 * encoding it as UTF-8; deserializing decodes the bytes and runs the same filter before the new
 * page adopts the text. Both directions share that filter and one static ObjectMapper, which
 * Jackson allows to be shared between threads once configured. Single properties are turned into
 * Jackson nodes recursively, reusing the page path for embedded pages.
 */
package com.lanritec.dsm.dnode.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Converts clipboard pages to and from their JSON form (UTF-8). With WRITE the page's update time
 * (pxUpdateDateTime) goes along; with IGNORE it is left out when writing and not taken when
 * reading, so the page gets its own.
 */
public class ClipboardPageJsonConverter implements ClipboardPageSerializer {

    static final String UPDATE_DATE_TIME = "pxUpdateDateTime";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public enum UpdateDateTimeStrategy {
        WRITE,
        IGNORE
    }

    private final UpdateDateTimeStrategy updateDateTimeStrategy;

    public ClipboardPageJsonConverter(UpdateDateTimeStrategy updateDateTimeStrategy) {
        this.updateDateTimeStrategy = updateDateTimeStrategy;
    }

    @Override
    public byte[] getPageBytes(ClipboardPageAPI pageAPI) throws SerializationException {
        // The cast requires the page API object to be a ClipboardPage; any other kind fails with
        // ClassCastException.
        return asJsonString((ClipboardPage) pageAPI).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public ClipboardPageAPI createPage(PublicAPI tools, byte[] pegaClipboardPage, String className) throws DeserializationException {
        // The page is created with the caller's class before the JSON is adopted, so the class
        // comes from the caller, not from the text.
        ClipboardPage page = tools.createPage(className, "");
        try {
            page.adoptJSONObject(withUpdateTimeAsConfigured(new String(pegaClipboardPage, StandardCharsets.UTF_8)));
        } catch (InvalidStreamError | IOException e) {
            throw new DeserializationException(e);
        }
        return (ClipboardPageAPI) page;
    }

    public String asJsonString(ClipboardPage page) {
        try {
            // SerializationException is thrown here without being declared, so it is unchecked and
            // passes through getPageBytes as well.
            return withUpdateTimeAsConfigured(page.getJSON(false));
        } catch (IOException e) {
            throw new SerializationException(e);
        }
    }

    /**
     * A page property as its page's JSON object, a list or group as an array of its elements, a
     * single value as a JSON string.
     */
    public String asJsonString(ClipboardProperty property) {
        try {
            return MAPPER.writeValueAsString(toNode(property));
        } catch (IOException e) {
            throw new SerializationException(e);
        }
    }

    private JsonNode toNode(ClipboardProperty property) throws IOException {
        if (property.isPage()) {
            // An embedded page goes through the page path, so under IGNORE it also loses its own
            // top-level update time before being parsed back into a node.
            return MAPPER.readTree(asJsonString(property.getPageValue()));
        }
        if (property.isList() || property.isGroup()) {
            ArrayNode elements = MAPPER.createArrayNode();
            // Recurses per element, so a list of pages becomes an array of objects and a list of
            // values an array of strings.
            for (ClipboardProperty element : property) {
                elements.add(toNode(element));
            }
            return elements;
        }
        // Every single value becomes a JSON string, e.g. 42 comes out as "42", not as a number.
        return MAPPER.getNodeFactory().textNode(property.getStringValue());
    }

    private String withUpdateTimeAsConfigured(String json) throws IOException {
        // WRITE returns the text untouched without parsing it; any other strategy, null included,
        // takes the stripping path.
        if (updateDateTimeStrategy == UpdateDateTimeStrategy.WRITE) {
            return json;
        }
        JsonNode node = MAPPER.readTree(json);
        // Only the top-level key is removed, so {"a":"1","pxUpdateDateTime":"x"} becomes
        // {"a":"1"}; JSON that is not an object is just written out again, and re-serializing may
        // change its whitespace.
        if (node instanceof ObjectNode) {
            ((ObjectNode) node).remove(UPDATE_DATE_TIME);
        }
        return MAPPER.writeValueAsString(node);
    }
}
