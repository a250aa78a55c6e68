/*
 * Turns requestor ids into opaque client ids and back, and reads single values from a query
 * string. Encoding puts a random five-character key and '!' in front of the id, encrypts it with
 * the crypto object's system-data method, then Base64-encodes and URL-encodes it. Decoding undoes
 * the URL and Base64 steps, decrypts, and drops everything up to the first '!'.
 */
package com.lanritec.belvarex.session.internal.serverpush;

import org.apache.commons.lang.RandomStringUtils;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.crypto.PegaCrypto;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.web.HTTPOperationException;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * Used by PegaRest to process usual (non long polling) PushClient requests
 *
 */
//Requestor ids are exchanged with clients in encrypted form:
//a random alphanumeric key and the requestor id joined by '!',
//encrypted, Base64 encoded and URL encoded.
public class PushRequestProcessor {

    private static final String VERSION = ModuleVersion.register("$Id$");
    private static final LogHelper oLog = new LogHelper(PushRequestProcessor.class);
    private PegaCrypto crypto;

    public PushRequestProcessor(IPRCrypto crypto) {
        // The cast fails with ClassCastException for any IPRCrypto that is not a PegaCrypto.
        this.crypto = (PegaCrypto)crypto;
    }

    public PushRequestProcessor() {
        this(PREngineProvider.getExec().getCrypto());
    }

    public String encryptRequestorId(String requestorId)
    {
        // The random prefix makes the encrypted text for the same requestor differ from call to
        // call, unless the same key is drawn again.
        String key = getKey();
        String augmentedRequestorId = key + "!" + requestorId;
        String ret = encrypt(augmentedRequestorId);
        oLog.debug("Augmented requestor Id after encryption " + ret);
        // getBytes uses the platform default charset here, while the URL step uses UTF-8.
        ret = Base64.getEncoder().encodeToString(ret.getBytes());
        try
        {
            ret = URLEncoder.encode(ret, StandardCharsets.UTF_8.name());
        }
        catch (UnsupportedEncodingException e)
        {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new HTTPOperationException(HttpServletResponse.SC_FORBIDDEN);
        }
        return ret;
    }
    private String getKey(){
        return RandomStringUtils.randomAlphanumeric(5).toUpperCase();
    }
    private String encrypt(String augmentedRequestorId) {
        return crypto.encryptSystemData(augmentedRequestorId);
    }
    private String decrypt(String augmentedRequestorId) {
        oLog.debug("Augmented Requestor Id before decryption " + augmentedRequestorId);
        String ret =  crypto.decryptSystemData(augmentedRequestorId);
        int splitIndex = ret.indexOf('!');
        // The key is alphanumeric, so the first '!' is always the separator: "K3T9Q!R!1" gives
        // "R!1". With no '!', indexOf gives -1 and the whole decrypted text is returned.
        return ret.substring(splitIndex+1);
    }

    public String decryptRequestorId(String clientId) {
        oLog.debug("Client ID from query string " + clientId);
        String decrypted = clientId;
            try
            {
                // The id is URL-decoded twice before Base64 decoding.
                decrypted = URLDecoder.decode(clientId, StandardCharsets.UTF_8.name());
                decrypted = URLDecoder.decode(decrypted, StandardCharsets.UTF_8.name());
            }
            catch (UnsupportedEncodingException e)
            {
                throw new HTTPOperationException(HttpServletResponse.SC_FORBIDDEN, "Could not retrive requestor ID");
            }

        decrypted = new String(Base64.getDecoder().decode(decrypted));
        return decrypt(decrypted);
    }
    public String getFromQueryString(String key, String queryString){
        // parse the query params into a map object
        Map queryEntries = StringUtils.parseQueryString(queryString);

        String encryptedReqID = (String)queryEntries.get(key);
        if(encryptedReqID != null)
        {
            return encryptedReqID;
        }
        // A missing key gives an empty string, not null.
        return "";
    }
}
