/*
 * Wraps and unwraps data keys by posting JSON to a Vault server over HttpURLConnection. encrypt
 * and decrypt each take a VaultMetadata and use its token. When that token is blank they first log
 * in through generateToken with the VaultCredential the metadata holds. They then send one request
 * to the metadata's encryption or decryption endpoint. performRESTCall is the single HTTP path: it
 * posts the body, reads the whole reply and picks the result field by request type. A token from
 * login is not stored back, so every call without a preset token logs in again.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption.hashicorp;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.KMSKeyMetadata;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.KeyManagementService;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.securitycore.encryption.KMSConstants;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Base64;

public class VaultManagementService implements KeyManagementService {

    /* ================================ Module Version ================================= */
    public static final String COPYRIGHT =
            "Copyright (c) 2019  Example Corp.";
    public static final String VERSION =
            ModuleVersion.register("$Id: VaultManagementService.java 0 2019-10-10 14:58:59Z - $");
    private static final LogHelper oLog = new LogHelper(VaultManagementService.class);

    /**
     * These request-type keys are what performRESTCall switches on to choose the header and the
     * JSON path it reads from the reply.
     */
    private static final String TOKENREQUEST = "tokenrequest";
    private static final String ENCRYPTIONREQUEST = "encryptionrequest";
    private static final String DECRYPTIONREQUEST = "decryptionrequest";
    private static final String PLAINTEXT = "plaintext";
    private static final String CIPHERTEXT = "ciphertext";

    @Override
    public KMSConstants.KMSType getKMSType() {
        return KMSConstants.KMSType.HASHICORP;
    }

    @Override
    public ByteBuffer encrypt(ByteBuffer plainTextKey, KMSKeyMetadata kmsKeyMetadata) {
        // The casts require metadata of type VaultMetadata carrying a VaultCredential; any other
        // type fails with ClassCastException.
        VaultMetadata metadata = (VaultMetadata) kmsKeyMetadata;
        VaultCredential credential = (VaultCredential) metadata.getKMSCredentials();
        String token = metadata.getToken();
        if (StringUtils.isBlank(token)) {
            token = generateToken(credential);
        }
        // The whole backing array is encoded, whatever the buffer's position and limit. A 16-byte
        // key, for example, becomes 24 Base64 characters, which contain no quotes and so can sit
        // in the hand-built JSON.
        String encodedVal = new String(Base64.getEncoder().encode(plainTextKey.array()));
        String input = "{\"plaintext\": \"" + encodedVal + "\"}";
        String encryptedVal = performRESTCall(input, metadata.getEncryptionEndPoint(), ENCRYPTIONREQUEST, token);
        // The returned bytes are the server's ciphertext string in the platform default charset,
        // which is the form decrypt expects to get back.
        return ByteBuffer.wrap(encryptedVal.getBytes());
    }

    @Override
    public ByteBuffer decrypt(ByteBuffer byteBuffer, KMSKeyMetadata kmsKeyMetadata) {
        VaultMetadata metadata = (VaultMetadata) kmsKeyMetadata;
        VaultCredential credential = (VaultCredential) metadata.getKMSCredentials();
        String token = metadata.getToken();
        if (StringUtils.isBlank(token)) {
            token = generateToken(credential);
        }
        // This turns the buffer from encrypt back into the ciphertext string. The reply's
        // plaintext field is Base64 and is decoded below into the raw key bytes.
        String input = "{\"ciphertext\": \"" + new String(byteBuffer.array()) + "\"}";
        String decryptedVal = performRESTCall(input, metadata.getDecryptionEndPoint(), DECRYPTIONREQUEST, token);
        byte[] decodedVal = Base64.getDecoder().decode(decryptedVal);
        return ByteBuffer.wrap(decodedVal);
    }

    protected String generateToken(VaultCredential credential) {
        // Built with Gson so that quotes or backslashes in the credentials are escaped
        JsonObject request = new JsonObject();
        request.addProperty("role_id", credential.getRoleID());
        request.addProperty("secret_id", credential.getSecretID());
        String input = request.toString();
        // No token is passed because token requests skip the X-Vault-Token header. The result is
        // the auth.client_token field of the reply.
        String token = performRESTCall(input, credential.getAuthServiceEndPoint(), TOKENREQUEST, null);
        return token;
    }

    protected String performRESTCall(String inputval, String endPoint, String requestType, String token) {
        String output = "";
        try {
            URL url = new URL(endPoint);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            if (!requestType.equals(TOKENREQUEST)) {
                conn.setRequestProperty("X-Vault-Token", token);
            }
            OutputStream os = conn.getOutputStream();
            os.write(inputval.getBytes());
            os.flush();
            // A non-200 status is only logged here. For error statuses getInputStream below
            // throws, and the catch turns that into a PRRuntimeException.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                oLog.error("failed with error code : " + conn.getResponseCode() + ". " + conn.getResponseMessage());
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader((conn.getInputStream())));
            StringBuilder response = new StringBuilder();
            // Lines are joined without separators, which leaves the JSON text intact for parsing.
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                response.append(line);
            }
            JsonObject responseObj = (JsonObject) new JsonParser().parse(response.toString());
            // Token replies hold the value under auth.client_token, and the other two replies
            // under data.plaintext or data.ciphertext. An unknown request type returns the empty
            // string.
            switch (requestType) {
                case VaultManagementService.TOKENREQUEST:
                    output = responseObj.getAsJsonObject().get("auth").getAsJsonObject().get("client_token").getAsString();
                    break;
                case VaultManagementService.DECRYPTIONREQUEST:
                    output = responseObj.getAsJsonObject().get("data").getAsJsonObject().get(PLAINTEXT).getAsString();
                    break;
                case VaultManagementService.ENCRYPTIONREQUEST:
                    output = responseObj.getAsJsonObject().get("data").getAsJsonObject().get(CIPHERTEXT).getAsString();
                    break;
                default:
                    break;
            }
            return output;
        } catch (Exception ex) {
            oLog.error(ex);
            throw new PRRuntimeException(ex.getMessage());
        }
    }
}
