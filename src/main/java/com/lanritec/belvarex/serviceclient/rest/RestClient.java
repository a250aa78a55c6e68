/*
 * Sends one AbstractRestRequest over Apache HttpClient and wraps the reply in a RestResponse.
 * sendRequest fetches a fresh CloseableHttpClient from the factory and dispatches on the request's
 * HTTP method to a POST, GET or DELETE helper. It then closes that client in a finally block. POST
 * sends parameters and attachments as a multipart body, while GET and DELETE put the parameters
 * into the URL query.
 */
package com.lanritec.belvarex.serviceclient.rest;

import com.lanritec.belvarex.serviceclient.LogHelper;
import com.lanritec.belvarex.serviceclient.ServiceClientConstants;
import com.lanritec.belvarex.serviceclient.client.IClient;
import com.lanritec.belvarex.serviceclient.exception.PRPCServiceException;
import com.lanritec.belvarex.serviceclient.operation.AbstractOperation;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;

class RestClient implements IClient<HttpResponse, AbstractRestRequest, RestResponse> {

	private static final String VERSION = "$Id: RestClient.java 204035 2016-07-19 04:42:06Z DeveloperTwo $";
	private static final LogHelper oLog = new LogHelper(RestClient.class);
	private final IHttpClientFactory clientFactory;

	/**
	 * Holds the client of the call in progress; being volatile, a close() from another thread sees
	 * the client most recently assigned by sendRequest.
	 */
	private volatile CloseableHttpClient currentClient;

	public RestClient( IHttpClientFactory clientFactory) {
		this.clientFactory = clientFactory;
	}

	@Override
	public final RestResponse sendRequest(AbstractRestRequest request) throws PRPCServiceException {

		String systemName = request.operation().systemName();
		oLog.debug("{}: Start execution of request", systemName);

		this.currentClient = clientFactory.getHttpClient(request);

		RestResponse response;
		boolean error = false;
		try {
			oLog.debug("{}: Calling {} ", systemName, request.httpMethodType().name());
			switch (request.httpMethodType()) {
			case POST:
				response = doPost(request, this.currentClient);
				break;
			case GET:
				response = doGet(request, this.currentClient);
				break;
			case DELETE:
				response = doDelete(request, this.currentClient);
				break;
			// Any other method value throws here; that exception is not wrapped, but the finally
			// block still closes the client.
			default:
				throw new UnsupportedOperationException("Unsupported Operation");
			}
		} catch (IOException | URISyntaxException ex) {
			error = true;
			throw new PRPCServiceException(ex);
		} finally {
			close();
			oLog.debug("End execution of request on system {}. Status: {}", request.operation().systemName(), (error)? "Failed":"Success");
		}
		
		return response;

	}

	private RestResponse doPost(AbstractRestRequest request, CloseableHttpClient httpClient) throws IOException {

		HttpPost post = new HttpPost(request.url());

		setHeaders(post, request);
		setEntities(post, request);

		// If the calling thread is interrupted, this returns null without sending the request;
		// sendRequest still closes the client.
		if (isInterrupted()) {
			return null;
		}

		// The RestResponse is built before try-with-resources closes the HTTP response, because
		// parsing reads the entity stream.
		try (CloseableHttpResponse response = httpClient.execute(post);) {
			return parseReponse(response, request);
		} 
	}

	private boolean isInterrupted() {
		return Thread.currentThread().isInterrupted();
	}

	private void setEntities(HttpPost post, AbstractRestRequest request) {
		String systemName = request.operation().systemName();
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		ContentType contentType = ContentType.create("text/plain", ServiceClientConstants.DEFAULT_CHARSET);

		oLog.info("{}: Attaching files {}", systemName, request.attachments());
		// Each file becomes a part named after the file, so two attachments with the same file
		// name produce two parts with that name.
		for (File file : request.attachments()) {
			builder.addPart(file.getName(), new FileBody(file));
		}

		Map<String, String> requestParams = request.requestParameters();
		oLog.info("{}: Adding parameters {}", systemName, requestParams);
		for (String key : requestParams.keySet()) {
			// Every parameter goes out as its own text/plain part in the default charset. For
			// non-GET, non-xml requests, RestRequest has already folded the parameters into one
			// jsonBody entry.
			builder.addPart(key, new StringBody(requestParams.get(key), contentType));
		}

		post.setEntity(builder.build());
	}

	private void setHeaders(HttpPost post, AbstractRestRequest request) {
		oLog.debug("Nothing set in headers.");
	}

	private RestResponse doGet(AbstractRestRequest request, CloseableHttpClient client) throws IOException, URISyntaxException {

		String systemName = request.operation().systemName();
		String encodedURL = appendParametersToURL(request);
		oLog.debug("{}: Encoded URL {}", systemName, encodedURL);

		HttpGet get = new HttpGet(encodedURL);

		try (CloseableHttpResponse response = client.execute(get);) {
			return parseReponse(response, request);
		}
	}

	private RestResponse doDelete(AbstractRestRequest request, CloseableHttpClient client) throws IOException, URISyntaxException {

		String systemName = request.operation().systemName();
		String encodedURL = appendParametersToURL(request);
		oLog.debug("{}: Encoded URL {}", systemName, encodedURL);

		HttpDelete get = new HttpDelete(encodedURL);

		try (CloseableHttpResponse response = client.execute(get);) {
			return parseReponse(response, request);
		}
	}

	private String appendParametersToURL(AbstractRestRequest request) throws MalformedURLException, URISyntaxException, UnsupportedEncodingException {
		String systemName = request.operation().systemName();
		Map<String, String> requestParams = request.requestParameters();

		if (oLog.isDebugEnabled()) {
			oLog.debug("{}: Appending request parameters to URL {}", systemName, requestParams);
		}
		// setParameter replaces a parameter of the same name that the builder already holds
		// instead of adding a second one, and build() percent-encodes the values.
		URIBuilder builder = AbstractOperation.createURIBuilder(request.url());

		for (String key : requestParams.keySet()) {
			builder.setParameter(key, requestParams.get(key));
		}
		return builder.build().toString();
	}

	@Override
	public RestResponse parseReponse(HttpResponse response, AbstractRestRequest request) throws IOException {
		// Parsing happens eagerly in the RestResponse constructor, which reads the status, the
		// headers and the whole entity.
		return new RestResponse(response, request);
	}

	@Override
	public void close() {
		// currentClient is null before the first send. Close failures are logged, not thrown, so
		// the finally in sendRequest cannot replace the call's own outcome.
		if (this.currentClient != null) {
			try {
			this.currentClient.close();
			} catch (IOException e) {
				oLog.error("Error closing client ", e);
			}
		}
	}
}
