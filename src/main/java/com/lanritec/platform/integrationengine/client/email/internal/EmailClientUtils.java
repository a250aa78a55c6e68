/*
 * Small static helpers for the e-mail client: a default for missing parameters, splitting comma
 * lists, base64 decoding, password decoding and resolving handed to MiscServiceUtils, HTML
 * wrapping, and a Message-ID scheme whose two halves, prepareMessageID and extractCorrelationData,
 * share the CORRELATED_MESSAGE_ID format. Only checkEncodeEolStrict is an instance method, and it
 * changes a JVM-wide system property, not any state of this class.
 */
package com.lanritec.platform.integrationengine.client.email.internal;

import com.lanritec.belvarex.integration.engine.internal.MiscServiceUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.integrationengine.IntegDssCatalogue;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Helpers shared by the e-mail client's account and message utilities: reading the string
 * parameters of a send request, splitting comma-separated lists, decoding the base64 of a zipped
 * message body, decoding and resolving a stored account password, wrapping a body as an HTML
 * document, and carrying a message's correlation data in its Message-ID.
 */
public class EmailClientUtils {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * The value of the named parameter, or an empty string when the map holds none, so callers can
     * test and trim it without a null check.
     */
    public static String getStringFromMap(Map<String, String> params, String name) {
        String value = params.get(name);
        return value == null ? "" : value;
    }

    /**
     * Adds each non-blank comma-separated entry of the list, trimmed, to the collection; a null or
     * blank list adds nothing.
     */
    public static void csvToCollection(String csv, Collection<String> target) {
        if (csv == null) {
            return;
        }
        // Example: "a, ,b" adds a and b, since the middle entry trims to empty and is skipped;
        // entries already in the collection are added again if the collection allows duplicates.
        for (String entry : csv.split(",")) {
            String trimmed = entry.trim();
            if (!trimmed.isEmpty()) {
                target.add(trimmed);
            }
        }
    }

    /**
     * The bytes of a base64 encoded value (such as a zipped message body); line breaks in the
     * encoded text are allowed.
     */
    public static byte[] base64Decode(String encoded) {
        // The MIME decoder ignores line breaks and other characters outside the base64 alphabet,
        // which the basic decoder would reject; bad padding still throws IllegalArgumentException,
        // and a null argument throws as well.
        return Base64.getMimeDecoder().decode(encoded);
    }

    /**
     * Decrypts a password stored encrypted on an account record.
     */
    public static String decodePassword(String password) {
        return MiscServiceUtils.decodePassword(password);
    }

    /**
     * Resolves a password that names a setting or a property of the account page into its value.
     */
    public static String resolvePassword(PRThread thread, String password, ClipboardPage accountPage) {
        return MiscServiceUtils.resolvePassword(thread, password, accountPage);
    }

    /**
     * JavaMail's switch that makes a body with line ends be sent base64 encoded when the setting
     * asks for it.
     */
    static final String MAIL_MIME_ENCODEEOL_STRICT = "mail.mime.encodeeol.strict";

    /**
     * Sets JavaMail's strict end-of-line encoding from the dynamic setting
     * (IntegDssCatalogue.EMAIL_ENCODE_EOL_STRICT) before a message is sent; a blank setting leaves
     * JavaMail's own choice.
     */
    public void checkEncodeEolStrict(PublicAPI tools) {
        String encodeEolStrict = tools.getSystemSettings().getDynamic(IntegDssCatalogue.EMAIL_ENCODE_EOL_STRICT.getRuleSet(),
                IntegDssCatalogue.EMAIL_ENCODE_EOL_STRICT.getPurpose());
        // Example: " TRUE " sets the property to true, while any other text, such as yes, sets it
        // to false. The property is JVM-wide and stays until changed, so a later blank setting
        // keeps whatever an earlier call set.
        if (encodeEolStrict != null && !encodeEolStrict.trim().isEmpty()) {
            System.setProperty(MAIL_MIME_ENCODEEOL_STRICT, String.valueOf(Boolean.parseBoolean(encodeEolStrict.trim())));
        }
    }

    /**
     * Matches only at the start, after optional whitespace: "<!doctype html>" and "<HTML lang=en>"
     * match, but "<htmlx>" and "<p>Hi</p>" do not.
     */
    private static final Pattern HTML_DOCUMENT = Pattern.compile("^\\s*(<!DOCTYPE\\s+html|<html[\\s>])", Pattern.CASE_INSENSITIVE);

    /**
     * The body as an HTML document: a body that is already one (starts with a doctype or an html
     * tag) is returned as it is; otherwise it is put in the body of a document whose title is the
     * subject. A null body stays null.
     */
    public static String prepareContentAsHtml(String subject, String body) {
        if (body == null || HTML_DOCUMENT.matcher(body).find()) {
            return body;
        }
        // Only the subject is escaped, so "A & B" becomes A &amp; B in the title; the body goes in
        // as markup, unescaped.
        String title = subject == null ? "" : StringEscapeUtils.escapeHtml4(subject);
        return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head><body>" + body
                + "</body></html>";
    }

    /**
     * Group 1 is the base64url text before the dot; a lower-case hexadecimal UUID and an @ must
     * follow it, and the angle brackets are optional.
     */
    private static final Pattern CORRELATED_MESSAGE_ID = Pattern.compile("<?([A-Za-z0-9_-]+)\\.[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}@[^>]*>?");

    /**
     * A Message-ID that carries the correlation data (such as the key of the case the message is
     * about), so that a reply's In-Reply-To or References header leads back to it: the data
     * base64url encoded, a random part that keeps each ID unique, and this host's name.
     */
    public static String prepareMessageID(String correlationData) {
        // Example: "ab" encodes to YWI, without the = padding; a null correlationData throws
        // NullPointerException here.
        String encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(correlationData.getBytes(StandardCharsets.UTF_8));
        // UUID.toString gives the lower-case hexadecimal form that CORRELATED_MESSAGE_ID expects,
        // so extractCorrelationData can read this ID back.
        return "<" + encoded + "." + UUID.randomUUID() + "@" + localHostName() + ">";
    }

    /**
     * The correlation data that prepareMessageID put into the Message-ID, or null when the ID was
     * not made by it.
     */
    public static String extractCorrelationData(String messageId) {
        if (messageId == null) {
            return null;
        }
        // matches needs the whole trimmed text to be one ID, so a References header that holds
        // several IDs gives null unless the caller splits it first.
        Matcher m = CORRELATED_MESSAGE_ID.matcher(messageId.trim());
        if (!m.matches()) {
            return null;
        }
        try {
            return new String(Base64.getUrlDecoder().decode(m.group(1)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ex) {
            // Group 1 can still be invalid base64, such as a length that leaves one spare
            // character, and the decoder rejects it.
            return null;
        }
    }

    private static String localHostName() {
        try {
            // Falls back to localhost when the local name cannot be resolved, so prepareMessageID
            // does not fail for that reason.
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException ex) {
            return "localhost";
        }
    }
}
