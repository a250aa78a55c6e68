/*
 * Helpers that an OAuth 2.0 client uses around a requestor. They parse a token endpoint's answer,
 * as JSON or as form text, into a flat map of strings, and turn expires_in seconds into an expiry
 * date. They also test a token page's pyExpiresAt against the current time, and decrypt the stored
 * access and refresh tokens through the engine on the requestor's thread. The instance methods all
 * go through mTools, the PegaAPI cast from the constructor's PublicAPI, while getInstanceList is
 * static and uses the tools it is given. A fresh random UUID serves as the key for kept
 * authorization state.
 */
package com.lanritec.belvarex.integration.engine.internal.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * What an OAuth 2.0 client of a requestor shares while it asks a token endpoint for tokens and
 * keeps them: the requestor's tools, the token endpoint's answer read as a map, the expiry of a
 * token, its stored (encrypted) access and refresh tokens, and the registered instances that the
 * client cache looks up.
 */
public class OAuth2Utils {

    private static final LogHelper oLog = new LogHelper(OAuth2Utils.class);

    /** Tools of the requestor the client works for. */
    public final PegaAPI mTools;

    public OAuth2Utils(PublicAPI aTools) {
        // The cast makes the constructor throw ClassCastException for a PublicAPI that is not a
        // PegaAPI.
        mTools = (PegaAPI) aTools;
    }

    /**
     * Lists the instances of a class whose properties have the values of the filter (pxObjClass
     * names the class and is no condition). The page's pxResults holds the instances, with the
     * named properties among their values.
     */
    public static ClipboardPage getInstanceList(PublicAPI aTools, String aClassName, List<String> aProperties, Map aFilter) {
        ClipboardPage listPage = aTools.createPage("Code-Pega-List", "");
        listPage.putString("pyObjClass", aClassName);
        listPage.putString("pyMaxRecords", "0");
        // Each filter entry adds one equality condition to pyCondition. Keys and values are turned
        // into text with String.valueOf, so a null value becomes the text "null".
        for (Iterator iter = aFilter.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            String property = String.valueOf(entry.getKey());
            if ("pxObjClass".equals(property)) {
                continue;
            }
            // Each remaining entry gets its own condition page of pyCondition, fetched with index
            // -1, and its field name, operation and value are filled in.
            ClipboardPage condition = listPage.getProperty("pyCondition").getPageValue(-1);
            condition.putString("pyConditionFieldName", property);
            condition.putString("pyConditionOperation", "=");
            condition.putString("pyConditionValue1", String.valueOf(entry.getValue()));
        }
        try {
            // A DatabaseException is rethrown unchecked as a PRRuntimeException naming the class.
            aTools.getDatabase().list(listPage, false);
        } catch (DatabaseException e) {
            throw new PRRuntimeException("Unable to list the instances of " + aClassName + " with the properties "
                    + aProperties, e);
        }
        return listPage;
    }

    /** The name of the requestor's tenant. */
    public String getTenantID() {
        // The requestor must be an IPRRequestor for this cast to succeed.
        return ((IPRRequestor) mTools.getRequestor()).getTenantName();
    }

    public ClipboardPage createPage(String aClassName, String aPageName) {
        return mTools.createPage(aClassName, aPageName);
    }

    /**
     * The fields of a token endpoint's JSON answer, each as text (a nested value as its JSON).
     */
    public Map<String, String> parseJSON(String aResponse) throws IOException {
        Map<String, String> values = new HashMap<String, String>();
        // Only a JSON object at the top level is accepted; empty input, an array or a scalar ends
        // in an IOException.
        JsonNode root = new ObjectMapper().readTree(aResponse);
        if (root == null || !root.isObject()) {
            throw new IOException("Token endpoint response is not a JSON object");
        }
        for (Iterator<Map.Entry<String, JsonNode>> fields = root.fields(); fields.hasNext();) {
            Map.Entry<String, JsonNode> field = fields.next();
            JsonNode value = field.getValue();
            // Scalars give their plain text, so a number 3600 gives "3600" and a string loses its
            // quotes; objects and arrays keep their JSON text, such as {"a":1}.
            values.put(field.getKey(), value.isValueNode() ? value.asText() : value.toString());
        }
        return values;
    }

    /**
     * The fields of a form-encoded answer (name=value&amp;name=value).
     */
    public Map<String, String> parseText(String aResponse) throws UnsupportedEncodingException {
        Map<String, String> values = new HashMap<String, String>();
        // The answer is trimmed and split on '&', and empty pieces from "&&" or a trailing '&' are
        // skipped. A pair without '=' maps its name to an empty string, and a repeated name keeps
        // its last value. Unlike OAuth.decodePercent, URLDecoder here turns '+' into a space, so
        // "access_token=ab%2Bc&expires_in=60" gives access_token "ab+c" and expires_in "60".
        for (String pair : aResponse.trim().split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int pos = pair.indexOf('=');
            String name = pos == -1 ? pair : pair.substring(0, pos);
            String value = pos == -1 ? "" : pair.substring(pos + 1);
            values.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return values;
    }

    /** When a token that expires in the given number of seconds from now expires. */
    public Date getTokenExpiration(String aExpiresIn) {
        // expires_in is trimmed and read as whole seconds, so "3600" gives now plus 3,600,000 ms.
        // Text that is not a whole number throws NumberFormatException, and null throws
        // NullPointerException.
        return new Date(System.currentTimeMillis() + Long.parseLong(aExpiresIn.trim()) * 1000L);
    }

    /** A token page whose pyExpiresAt has passed; one without an expiry does not expire. */
    public boolean isTokenExpired(ClipboardPage aTokenPage) {
        ClipboardProperty expiresAt = aTokenPage.getIfPresent("pyExpiresAt");
        // A missing or empty pyExpiresAt counts as not expired.
        if (expiresAt == null || expiresAt.isEmpty()) {
            return false;
        }
        Date expiry = expiresAt.toDate();
        // Only an expiry strictly after now passes, so a token expiring at this very moment counts
        // as expired. A null date from toDate counts as not expired.
        return expiry != null && !expiry.after(new Date());
    }

    public String decryptAccessToken(ClipboardPage aTokenPage) {
        return decrypt(aTokenPage.getString("pyAccessToken"));
    }

    public String decryptRefreshToken(ClipboardPage aTokenPage) {
        return decrypt(aTokenPage.getString("pzRefreshToken"));
    }

    private String decrypt(String aEncrypted) {
        // Null and empty text are returned as they are, without calling the engine.
        if (aEncrypted == null || aEncrypted.length() == 0) {
            return aEncrypted;
        }
        // Decryption runs on the requestor's thread, which must be an IPRThread for the cast to
        // succeed.
        return PREngineProvider.getExec().decryptInternal(aEncrypted, (IPRThread) mTools.getThread());
    }

    /** A key, unique to this request, under which the state of an authorization is kept. */
    public String generateStateParamKey() {
        // This is a random UUID in its 36-character text form. The debug check means the log
        // string is only built when debug logging is on.
        String key = UUID.randomUUID().toString();
        if (oLog.isDebugEnabled()) {
            oLog.debug("Generated state parameter key " + key);
        }
        return key;
    }
}
