/*
 * Encrypts and decrypts data keys through the Google Cloud KMS REST API. Every encrypt or decrypt
 * call parses the credential JSON into a GoogleCredential, signs an RS256 JWT with the service
 * account key, and exchanges it at the token server for an access token. It then POSTs to the KMS
 * encrypt or decrypt endpoint with that token and reads one field from the JSON reply. No token is
 * cached and no state is kept between calls, so each operation makes two HTTP round trips.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption.googlecloud;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.KMSKeyMetadata;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.KeyManagementService;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.CryptographicException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.securitycore.encryption.KMSConstants;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;

/**
 * Google service provider for encrypting and decrypting keys using a CMK stored within KMS.
 */

public class GoogleCloudManagementService implements KeyManagementService {

  public static final String COPYRIGHT = "Copyright (c) 2019  Example Vendor";

  public static final String VERSION = ModuleVersion.register("$Id: GoogleCloudManagementService.java 0 2019-10-10 14:58:59Z - $");

  private static final LogHelper oLog = new LogHelper(GoogleCloudManagementService.class);

  /**
   * The %s is filled with the serialized signed JWT, and this body is posted without an
   * Authorization header.
   */
  private static final String TOKEN_ENDPOINT_BODY = "{grant_type:\"urn:ietf:params:oauth:grant-type:jwt-bearer\",assertion:\"%s\"}";

  /**
   * The first %s takes the master key ID verbatim and the second the operation, so key ID K with
   * "encrypt" gives a path ending in K:encrypt?alt=json.
   */
  private static final String KMS_ENDPOINT = "https://cloudkms.googleapis.com/v1/%s:%s?alt=json";
  private static final String KMS_BODY_ENCRYPT = "{ \"plaintext\": \"%s\"}";
  private static final String KMS_BODY_DECRYPT = "{ \"ciphertext\": \"%s\"}";

  /**
   * Returns the KMS type for GoogleCloud
   *
   * @see com.lanritec.belvarex.exec.internal.crypto.dataencryption.KeyManagementService#getKMSType()
   */
  @Override
  public KMSConstants.KMSType getKMSType() {
    return KMSConstants.KMSType.GCP;
  }

  /**
   * This method first fetches an access token using OAuth2.0 authentication flow and then calls the Google Cloud KMS API to encrypt the symmetric key
   * that will be used for data encryption
   * 
   * @param plainTextKey The plain text key that will be used to encrypt User data in Pega
   * @param kmsKeyMetadata The metadata for the key + GoogleCloud KMS service to use to encrypt the plain text key
   * @return the encrypted data key from KMS
   *
   */
  @Override
  public ByteBuffer encrypt(ByteBuffer plainTextKey, KMSKeyMetadata kmsKeyMetadata) {

    try {
      // A metadata object of any other type fails this cast with ClassCastException, which the
      // catch below does not wrap.
      String bearerToken = performAuthenticationAndFetchBearerToken((GoogleCloudMetadata) kmsKeyMetadata);
      String encryptionEndPoint = String.format(KMS_ENDPOINT, ((GoogleCloudMetadata) kmsKeyMetadata).getMasterKeyID(), "encrypt");
      // Base64-encodes the whole backing array of the buffer, ignoring its position and limit.
      String postBody = String.format(KMS_BODY_ENCRYPT, Base64.getEncoder().encodeToString(plainTextKey.array()));
      String response = performRESTCall(encryptionEndPoint, postBody, bearerToken);
      JsonObject responseObj = (JsonObject) new JsonParser().parse(response);

      // Returns the UTF-8 bytes of the Base64 ciphertext text rather than decoded bytes, and
      // decrypt relies on this by turning the bytes straight back into a string.
      return ByteBuffer.wrap(responseObj.get("ciphertext").getAsString().getBytes(StandardCharsets.UTF_8));
    } catch (IOException | JOSEException | CryptographicException ex) {
      throw new PRRuntimeException("Exception encrypting data with Google KMS", ex);
    }
  }

  /**
   * This method decrypts a data key specified in a cipher text blob
   * 
   * @param encryptedKey The cipher text blob to decrypt
   * @param kmsKeyMetadata The metadata for the key to use to perform the decryption
   * @return the decrypted data key
   * @throws PRRuntimeException
   */
  @Override
  public ByteBuffer decrypt(ByteBuffer encryptedKey, KMSKeyMetadata kmsKeyMetadata) {
    try {
      String bearerToken = performAuthenticationAndFetchBearerToken((GoogleCloudMetadata) kmsKeyMetadata);
      String encryptionEndPoint = String.format(KMS_ENDPOINT, ((GoogleCloudMetadata) kmsKeyMetadata).getMasterKeyID(), "decrypt");
      // The bytes are the Base64 text produced by encrypt, which is ASCII, so the default charset
      // used here yields the same string.
      String postBody = String.format(KMS_BODY_DECRYPT, new String(encryptedKey.array()));
      String response = performRESTCall(encryptionEndPoint, postBody, bearerToken);
      JsonObject responseObj = (JsonObject) new JsonParser().parse(response);
      String encodedString = responseObj.get("plaintext").getAsString();

      // KMS returns the plaintext Base64-encoded, and decoding it restores the raw key bytes sent
      // by encrypt.
      return ByteBuffer.wrap(Base64.getDecoder().decode(encodedString));
    } catch (IOException | JOSEException | CryptographicException ex) {
      throw new PRRuntimeException("Exception decrypting data with Google KMS", ex);
    }
  }

  /**
   * The JWT needs the parsed credential and the token exchange needs the JWT, so the steps must
   * run in this order.
   */
  private String performAuthenticationAndFetchBearerToken(GoogleCloudMetadata kmsKeyMetadata) throws IOException, JOSEException {
    GoogleCredential credential = getGoogleCredential(kmsKeyMetadata);
    String jwtToken = getJWTToken(credential);
    oLog.debug("Successfully fetched jwt token");
    String accessToken = getAccessToken(credential, jwtToken);
    oLog.debug("Successfully fetched access token");
    return accessToken;
  }

  /*
   * Builds a signed JWT assertion for the OAuth 2.0 service account flow
   *
   */
  private String getJWTToken(GoogleCredential credential) throws JOSEException {
    JWSSigner signer = new RSASSASigner(credential.getServiceAccountPrivateKey());
    long curTime = new Date().getTime();

    // Subject and issuer are both the service account ID, and the audience is the token server
    // URL. Expiry is 3600 * 1000 ms, one hour after the issue time, and the scope claim limits the
    // token to Cloud KMS.
    JWTClaimsSet claimsSet = new JWTClaimsSet.Builder().subject(credential.getServiceAccountId())
        .issuer(credential.getServiceAccountId())
        .issueTime(new Date(curTime))
        .expirationTime(new Date(curTime + 3600 * 1000))
        .audience(credential.getTokenServerEncodedUrl())
        .claim("scope", "https://www.googleapis.com/auth/cloudkms")
        .build();

    // The key ID header names the service account key that signed the JWT.
    SignedJWT signedJWT = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(credential.getServiceAccountPrivateKeyId()).build(), claimsSet);
    signedJWT.sign(signer);
    return signedJWT.serialize();
  }

  private GoogleCredential getGoogleCredential(GoogleCloudMetadata kmsKeyMetadata) throws IOException {
    // The credential string is turned into bytes with the platform default charset before parsing.
    return GoogleCredential.fromStream(new ByteArrayInputStream(((GoogleCloudCredential) kmsKeyMetadata.getKMSCredentials()).getCredentials().getBytes()))
        .createScoped(Collections.singleton("https://www.googleapis.com/auth/cloudkms"));
  }

  private String getAccessToken(GoogleCredential credential, String jwtToken) throws IOException {
    // Passing null leaves out the Authorization header, because performRESTCall only adds it for a
    // non-blank token.
    String response = performRESTCall(credential.getTokenServerEncodedUrl(),
        String.format(TOKEN_ENDPOINT_BODY, jwtToken),
        null);
    JsonObject responseObj = (JsonObject) new JsonParser().parse(response);

    return responseObj.get("access_token").getAsString();
  }

  /*
   * A generic rest POST client
   *
   */
  private String performRESTCall(String endPoint, String postBody, String bearerToken) throws IOException {
    // Content-Length is the UTF-8 byte count, which matches the character count only for ASCII
    // bodies.
    byte[] postData = postBody.getBytes(StandardCharsets.UTF_8);
    int postDataLength = postData.length;
    URL url = new URL(endPoint);
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    conn.setDoOutput(true);
    // Redirects are not followed, so a 3xx reply fails the HTTP_OK check and throws.
    conn.setInstanceFollowRedirects(false);
    conn.setRequestMethod("POST");
    conn.setRequestProperty("Content-Type", "application/json; utf-8");
    conn.setRequestProperty("charset", "utf-8");
    conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
    conn.setUseCaches(false);

    if (StringUtils.isNotBlank(bearerToken)) {
      conn.setRequestProperty("Authorization", "Bearer " + bearerToken);
    }

    // The body is written and the stream closed before the response code is read, which is what
    // sends the request.
    try (DataOutputStream wr = new DataOutputStream(conn.getOutputStream())) {
      wr.write(postData);
    }

    // Only status 200 is accepted, so any other 2xx code also throws.
    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
      BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
      StringBuilder response = new StringBuilder();
      // Lines are joined without separators, which leaves the JSON parseable.
      for (String line = reader.readLine(); line != null; line = reader.readLine()) {
        response.append(line);
      }
      return response.toString();
    } else {
      // The message names the endpoint and the HTTP reason phrase, and encrypt and decrypt wrap
      // this exception in a PRRuntimeException.
      throw new CryptographicException("Error fetching response for " + endPoint + ". " + conn.getResponseMessage());
    }
  }
}
