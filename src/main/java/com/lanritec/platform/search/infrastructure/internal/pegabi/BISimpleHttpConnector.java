/*
 * Posts indexing JSON to the remote service with Apache HttpClient. For each request, the settings
 * build an endpoint from appId and teamId. A POST to that endpoint's indexing URI, carrying
 * Authorization and Accept headers, is sent to the endpoint's host. The status code and the
 * UTF-8-decoded body come back as a BIHttpResponse. Because isActive() is always false,
 * BIHttpConnectorProvider returns it only when id 1 is enforced or as its fallback.
 */
package com.lanritec.platform.search.infrastructure.internal.pegabi;

import com.google.common.io.CharStreams;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.search.external.bi.BIHttpConnector;
import com.lanritec.platform.search.infrastructure.pegabi.PegaBIConnectionSettings;
import com.lanritec.platform.search.infrastructure.pegabi.PegaBIEndpoint;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Objects;

import javax.inject.Inject;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class BISimpleHttpConnector implements BIHttpConnector {

  private static final String VERSION = ModuleVersion.register("$Id:" + "$");

  private final CloseableHttpClient httpClient;

  private final PegaBIConnectionSettings connection;

  @Inject
  public BISimpleHttpConnector(PegaBIConnectionSettings connection) {
    // The default client comes from HttpClients.createDefault(); the package-private constructor
    // accepts any other client, for example a test double.
    this(connection, HttpClients.createDefault());
  }

  BISimpleHttpConnector(PegaBIConnectionSettings connection, CloseableHttpClient httpClient) {
    this.httpClient = httpClient;
    this.connection = Objects.requireNonNull(connection);
  }

  @Override
  public int id() {
    return 1;
  }

  @Override
  public boolean isActive() {
    return false;
  }

  @Override
  public BIHttpResponse sendIndexingRequest(String appId, String teamId, String jsonPayload) throws IOException {
    PegaBIEndpoint endpoint = connection.createPegaBIEndpoint(appId, teamId);

    HttpPost postRequest = createPostRequest(endpoint, jsonPayload);

    HttpHost httpHost = endpoint.getHttpHost();

    // Try-with-resources closes the response and releases its connection even when reading the
    // body fails; IOExceptions propagate to the caller.
    try (CloseableHttpResponse bIResponse = httpClient.execute(httpHost, postRequest)) {
      int statusCode = bIResponse.getStatusLine().getStatusCode();
      // The whole body is read into memory and decoded as UTF-8, whatever charset the response
      // declares.
      String responseText = CharStreams.toString(new InputStreamReader(bIResponse.getEntity().getContent(), "UTF-8"));

      return new BIHttpResponse(statusCode, responseText);
    }
  }

  private HttpPost createPostRequest(PegaBIEndpoint endpoint, String jsonPayload) {
    HttpPost postRequest = new HttpPost(endpoint.getIndexingURI());
    // The header value is used verbatim from the endpoint, so it must already contain both the
    // scheme and the token.
    postRequest.addHeader("Authorization", endpoint.getAuthorizationMethodAndToken());
    postRequest.addHeader("Accept", "application/json");
    // ContentType.APPLICATION_JSON sends Content-Type application/json with a UTF-8 charset.
    postRequest.setEntity(new StringEntity(jsonPayload, ContentType.APPLICATION_JSON));
    return postRequest;
  }
}
