package com.lanritec.platform.integrationengine.client.email.internal;

import com.lanritec.belvarex.integration.engine.internal.MiscServiceUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;

import java.util.Base64;
import java.util.Collection;
import java.util.Map;

/**
 * Helpers shared by the e-mail client's account and message utilities: reading the string
 * parameters of a send request, splitting comma-separated lists, decoding the base64 of a zipped
 * message body, and decoding and resolving a stored account password.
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
}
