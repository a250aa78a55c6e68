/*
 * Header values live on the clipboard page, not in this class: setHeaderValue and
 * addCustomMessageHeaders write entries through setHeaderValues, and getHeadersFromProp reads such
 * entries back into a map from name to values. Writes replace a header's values; reads drop blank
 * values and any header left with none.
 */
package com.lanritec.platform.integrationengine.client.email.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes the headers of a message part page (Embed-MessagePart): pyHeaders is a page
 * group keyed by header name, each entry holding the header's name as sent (pyHeaderActualName)
 * and its values (pyValues(n).pyValue), the form that PegaEmailClientImpl's header references
 * (".pyHeaders(Subject).pyValues(1).pyValue") read.
 */
public class EmailHeaderUtility {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Sets the header to the one value given, replacing the values it had.
     */
    public static void setHeaderValue(ClipboardPage messagePart, String headerName, String value) {
        List<String> values = new ArrayList<String>();
        values.add(value);
        setHeaderValues(messagePart, headerName, values);
    }

    /**
     * Shared writer for both public setters; the entry is looked up by the header name as given,
     * so the case of the key follows the caller.
     */
    private static void setHeaderValues(ClipboardPage messagePart, String headerName, Collection<String> values) {
        ClipboardPage header = messagePart.getProperty("pyHeaders").getPageValue(headerName);
        // Stored so that getHeadersFromProp reports this spelling rather than the group key.
        header.putString("pyHeaderActualName", headerName);
        ClipboardProperty valuesProp = header.getProperty("pyValues");
        // Clearing first makes each call replace the header's values instead of adding to them.
        valuesProp.clearValue();
        // Values are written as given, blanks included; getHeadersFromProp later drops the blank
        // ones.
        for (String value : values) {
            valuesProp.getPropertyValue(-1).getPageValue().putString("pyValue", value);
        }
    }

    /**
     * The headers held in a pyHeaders-like page group (the pyEmailHeaders of a correspondence or of
     * an attachment page), by the name they are sent under, with their non-blank values; headers
     * without a value are left out. A null property gives an empty map.
     */
    public static Map<String, Collection<String>> getHeadersFromProp(ClipboardProperty headersProp) {
        Map<String, Collection<String>> headers = new HashMap<String, Collection<String>>();
        if (headersProp == null) {
            return headers;
        }
        for (Iterator iterator = headersProp.iterator(); iterator.hasNext(); ) {
            ClipboardProperty headerProp = (ClipboardProperty) iterator.next();
            ClipboardPage header = headerProp.getPageValue();
            String headerName = header.getString("pyHeaderActualName");
            // Example: an entry keyed subject with a blank pyHeaderActualName is reported as
            // subject.
            if (StringUtils.isBlank(headerName)) {
                headerName = headerProp.getName();
            }
            List<String> values = new ArrayList<String>();
            for (Iterator valueIter = header.getProperty("pyValues").iterator(); valueIter.hasNext(); ) {
                String value = ((ClipboardProperty) valueIter.next()).getPageValue().getString("pyValue");
                // Example: the values "" and x give the list [x].
                if (!StringUtils.isBlank(value)) {
                    values.add(value);
                }
            }
            // A header whose values are all blank is left out; when two entries resolve to the
            // same name, the one iterated later replaces the earlier one.
            if (!values.isEmpty()) {
                headers.put(headerName, values);
            }
        }
        return headers;
    }

    /**
     * Sets the caller's custom headers on the message. What the message was built with stays as
     * it is: content headers (ContentType and the like, as EmailMessageUtility.getHeaders skips
     * them too) are left out, a custom Subject header does not replace a non-blank subject, nor a
     * custom X-PegaAttachmentID header the IDs of the attachments attached.
     */
    public static void addCustomMessageHeaders(String subject, ClipboardPage emailMessage, String attachmentIds,
            Map<String, Collection<String>> customHeaders) {
        if (customHeaders == null) {
            return;
        }
        for (Map.Entry<String, Collection<String>> header : customHeaders.entrySet()) {
            String name = header.getKey();
            // Entries with a blank name or no values are skipped, so they never clear a header.
            if (StringUtils.isBlank(name) || header.getValue() == null || header.getValue().isEmpty()) {
                continue;
            }
            // Any name that contains content in any case is skipped, so both Content-Type and
            // X-Content-Id are; toLowerCase uses the default locale.
            if (name.toLowerCase().contains("content")) {
                continue;
            }
            // With a blank subject the custom Subject header is written, so it can supply the
            // subject.
            if ("Subject".equalsIgnoreCase(name) && !StringUtils.isBlank(subject)) {
                continue;
            }
            // Likewise, the custom attachment-ID header is used only when no attachment IDs were
            // given.
            if ("X-PegaAttachmentID".equalsIgnoreCase(name) && !StringUtils.isBlank(attachmentIds)) {
                continue;
            }
            setHeaderValues(emailMessage, name, header.getValue());
        }
    }
}
