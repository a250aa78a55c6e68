/*
 * Static helpers for talking to the cluster through the low-level Elasticsearch RestClient that a
 * search provider exposes. call turns the body into a JSON entity, sends it and parses the answer
 * with read. status and statusOf pull HTTP codes out of answers or out of ResponseException, and
 * errorType reads the error type from the body of a failed answer. All of them share the one
 * static ObjectMapper.
 */
package com.lanritec.platform.search.internal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.SearchProvider;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.client.RestClient;

/**
 * Requests of the HTTP search classes against the REST client that {@link ESSearchProviderHTTP}
 * hands out: bodies go out as JSON (a String is sent as it is, anything else is written by
 * Jackson) and answers come back as a JSON tree.
 */
public final class ESRestCalls {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * One mapper serves every thread and every caller, so changing its configuration changes how
	 * all bodies here are written and read.
	 */
	public static final ObjectMapper MAPPER = new ObjectMapper();

	private ESRestCalls() {
	}

	public static RestClient client(SearchProvider searchProvider) {
		// The cast holds only for a provider whose search node is a RestClient, such as
		// ESSearchProviderHTTP; any other provider throws ClassCastException.
		return (RestClient) searchProvider.getSearchNode();
	}

	/**
	 * Sends the request and parses the answer; a status of 300 and above throws
	 * {@link ResponseException}.
	 */
	public static JsonNode call(SearchProvider searchProvider, String method, String endpoint,
			Map<String, String> params, Object body) throws IOException {
		HttpEntity entity = null;
		if (body != null) {
			// A String is taken as finished JSON and is not quoted again: the String {"size":0}
			// goes out unchanged, and a Map holding size 0 is written to the same text.
			String json = body instanceof String ? (String) body : MAPPER.writeValueAsString(body);
			entity = new StringEntity(json, ContentType.APPLICATION_JSON);
		}
		// Null params are sent as no query parameters, and a null body as no entity.
		Response response = client(searchProvider).performRequest(method, endpoint,
				params == null ? Collections.<String, String>emptyMap() : params, entity);
		return read(response);
	}

	public static JsonNode call(SearchProvider searchProvider, String method, String endpoint) throws IOException {
		return call(searchProvider, method, endpoint, null, null);
	}

	/**
	 * Sends a HEAD request and gives its status; 404 is an answer here, not an error.
	 */
	public static int status(SearchProvider searchProvider, String endpoint) throws IOException {
		try {
			// Any status the client reports through ResponseException is returned like a normal
			// one, so the caller sees 404 or 500 as a plain number; other IOExceptions still
			// propagate.
			return client(searchProvider).performRequest("HEAD", endpoint).getStatusLine().getStatusCode();
		} catch (ResponseException e) {
			return e.getResponse().getStatusLine().getStatusCode();
		}
	}

	public static int statusOf(IOException e) {
		// -1 marks an IOException that carried no answer, such as a connection failure, so callers
		// can tell it apart from every HTTP status.
		return e instanceof ResponseException ? ((ResponseException) e).getResponse().getStatusLine().getStatusCode() : -1;
	}

	/**
	 * The "type" of the error in an error answer (index_not_found_exception, say), or null.
	 */
	public static String errorType(IOException e) {
		if (!(e instanceof ResponseException)) {
			return null;
		}
		try {
			JsonNode error = read(((ResponseException) e).getResponse()).path("error");
			// Handles both shapes of "error": a plain string, or an object whose "type" is read.
			// {"error":{"type":"index_not_found_exception"}} gives index_not_found_exception; a
			// missing "error" gives null through asText(null).
			return error.isTextual() ? error.asText() : error.path("type").asText(null);
		} catch (IOException | RuntimeException unreadable) {
			// An unreadable body counts as having no type, so inspecting an error never raises a
			// second exception.
			return null;
		}
	}

	private static JsonNode read(Response response) throws IOException {
		HttpEntity entity = response.getEntity();
		if (entity == null) {
			// An empty object instead of null, so callers can call path() on any answer without a
			// null check.
			return MAPPER.createObjectNode();
		}
		String text = EntityUtils.toString(entity);
		return text.isEmpty() ? MAPPER.createObjectNode() : MAPPER.readTree(text);
	}
}
