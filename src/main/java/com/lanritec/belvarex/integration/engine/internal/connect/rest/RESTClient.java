/*
 * Builds and sends one HTTP request from the entries of a shared parameter map, then writes the
 * response and a Good or Fail status back into that same map. execute reads its inputs through
 * getString and toStringMap and reports every outcome through setStatus. A missing path, an
 * unfilled placeholder or a body on a request type that cannot carry one ends the call with Fail
 * before anything is sent.
 */
package com.lanritec.belvarex.integration.engine.internal.connect.rest;

import com.lanritec.belvarex.integration.engine.internal.connect.http.HTTPClientUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Sends the HTTP request of a REST connector (ServiceUtils.executeRESTRequest) and puts the
 * response and the status back into the service definition map.
 * <p>
 * Read from the map: pyResourcePath (the URL, "{name}" placeholders filled from the
 * pyPathParameters map), pyHTTPMethod (default GET), pyQueryParameters and pyRequestHeaders (maps
 * of names to values), pyRequestBody with pyContentType, and pyTimeout (milliseconds). Written to
 * the map: pyHTTPResponseCode, pyResponseHeaders (map), pyResponseBody with pyResponseContentType,
 * and the status under HTTPClientUtils.STATUSKEY_VALUE ("Good" or "Fail") and
 * HTTPClientUtils.STATUSKEY_MESSAGE.
 */
public class RESTClient
{
  private static final String VERSION = ModuleVersion.register("$Id: RESTClient.java 0 2019-10-10 14:59:55Z - $");

  private static final LogHelper oLog = new LogHelper(RESTClient.class);

  private final IExecutable mTools;
  /**
   * Shared input and output map; execute both reads from it and writes results into it, so callers
   * see the results only in this map.
   */
  private final Map mParams;

  public RESTClient(IExecutable aTools, Map aCommonParamsMap)
  {
    mTools = aTools;
    mParams = aCommonParamsMap;
  }

  public void execute()
  {
    String resourcePath = getString("pyResourcePath");
    if (resourcePath.length() == 0)
    {
      setStatus(false, "No resource path (pyResourcePath) given");
      return;
    }

    StringBuilder uri = new StringBuilder(resourcePath);
    Map pathParams = (Map)mParams.get("pyPathParameters");
    // A null path-parameter map becomes an empty map, so any placeholder in the path is counted as
    // unresolved.
    int unresolved = HTTPClientUtils.resolvePlaceHolders(uri, toStringMap(pathParams));
    if (unresolved > 0)
    {
      setStatus(false, unresolved + " placeholder(s) of " + resourcePath + " have no value");
      return;
    }
    Map queryParams = (Map)mParams.get("pyQueryParameters");
    // The query string is added only when there are query parameters, so the URL is otherwise used
    // exactly as resolved.
    String url = queryParams == null || queryParams.isEmpty() ? uri.toString() : HTTPClientUtils.setHTTPQueryString(uri.toString(), queryParams);

    String method = getString("pyHTTPMethod");
    // The method name is upper-cased, so "post" becomes "POST"; an empty value falls back to GET.
    RequestBuilder builder = RequestBuilder.create(method.length() == 0 ? "GET" : method.toUpperCase()).setUri(url);
    Map headers = (Map)mParams.get("pyRequestHeaders");
    if (headers != null)
    {
      for (Iterator it = headers.entrySet().iterator(); it.hasNext();)
      {
        Map.Entry header = (Map.Entry)it.next();
        // String.valueOf turns a null header value into the text "null", unlike the path
        // parameters.
        builder.addHeader(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
      }
    }
    String timeout = getString("pyTimeout");
    if (timeout.length() > 0)
    {
      // A non-numeric timeout throws NumberFormatException here, before the try block, so it
      // reaches the caller rather than becoming a Fail status.
      int millis = Integer.parseInt(timeout.trim());
      builder.setConfig(RequestConfig.custom().setConnectTimeout(millis).setSocketTimeout(millis).build());
    }
    String body = getString("pyRequestBody");
    if (body.length() > 0)
    {
      String contentType = getString("pyContentType");
      // Without a content type the body goes out as text/plain in UTF-8.
      builder.setEntity(new StringEntity(body, contentType.length() == 0 ? ContentType.create("text/plain", StandardCharsets.UTF_8) : ContentType.parse(contentType)));
    }
    HttpUriRequest request = builder.build();
    // A body is sent only on a request type that can carry an entity; otherwise Fail is set and
    // nothing is sent.
    if (body.length() > 0 && !(request instanceof HttpEntityEnclosingRequestBase))
    {
      setStatus(false, "HTTP method " + request.getMethod() + " takes no request body");
      return;
    }
    if (body.length() > 0)
    {
      // The request volume is counted in UTF-8 bytes before sending, so "é" counts 2, and it is
      // counted even if the send then fails.
      mTools.getServiceUtils().incrementConnectRequestDataVolume(body.getBytes(StandardCharsets.UTF_8).length);
    }

    // A new client built from system properties is opened for each call and closed when the block
    // ends.
    try (CloseableHttpClient client = HttpClients.createSystem())
    {
      HttpResponse response = client.execute(request);
      int statusCode = response.getStatusLine().getStatusCode();
      mParams.put("pyHTTPResponseCode", String.valueOf(statusCode));

      Map responseHeaders = new HashMap();
      Header[] allHeaders = response.getAllHeaders();
      for (int i = 0; i < allHeaders.length; i++)
      {
        // With repeated header names only the last value is kept, because put overwrites.
        responseHeaders.put(allHeaders[i].getName(), allHeaders[i].getValue());
      }
      mParams.put("pyResponseHeaders", responseHeaders);

      // The body is read by the shared HTTP utilities, as text or bytes as its content type tells.
      Map responseData = HTTPClientUtils.getResponseData(response, null, null);
      mParams.put("pyResponseBody", responseData.get(HTTPClientUtils.RESPONSEKEY_BODY));
      mParams.put("pyResponseContentType", responseData.get(HTTPClientUtils.RESPONSEKEY_CONTENTTYPE));
      Object size = responseData.get(HTTPClientUtils.RESPONSEKEY_SIZE);
      // The response volume is counted only when the size entry is an Integer.
      if (size instanceof Integer)
      {
        mTools.getServiceUtils().incrementConnectResponseDataVolume(((Integer)size).intValue());
      }

      // The status code, headers and body are stored first, so a 302 or 404 response is still
      // readable although the status is Fail, while 204 gives Good.
      if (statusCode >= 300)
      {
        setStatus(false, "HTTP status " + statusCode + " " + response.getStatusLine().getReasonPhrase());
      }
      else
      {
        setStatus(true, "");
      }
    }
    catch (Exception e)
    {
      oLog.error("REST request to " + url + " failed", e);
      setStatus(false, "REST request to " + url + " failed: " + e);
    }
  }

  private static StringMap toStringMap(Map aMap)
  {
    StringMap result = new HashStringMap();
    if (aMap != null)
    {
      for (Iterator it = aMap.entrySet().iterator(); it.hasNext();)
      {
        Map.Entry entry = (Map.Entry)it.next();
        // Null values stay null rather than becoming "null".
        result.putString(String.valueOf(entry.getKey()), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
      }
    }
    return result;
  }

  private String getString(String aKey)
  {
    Object value = mParams.get(aKey);
    // Missing keys read as an empty string, which the callers treat as not given.
    return value == null ? "" : value.toString();
  }

  private void setStatus(boolean aGood, String aMessage)
  {
    // Each call overwrites the previous status and message.
    mParams.put(HTTPClientUtils.STATUSKEY_VALUE, aGood ? "Good" : "Fail");
    mParams.put(HTTPClientUtils.STATUSKEY_MESSAGE, aMessage);
  }
}
