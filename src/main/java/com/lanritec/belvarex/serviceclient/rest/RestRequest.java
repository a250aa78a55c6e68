/*
 * Concrete REST request that takes every setting and its validation from its IOperation. It adds
 * one change: for non-GET calls whose response type is not xml, the operation's parameters are
 * packed into a single JSON string.
 */
package com.lanritec.belvarex.serviceclient.rest;

import com.lanritec.belvarex.serviceclient.AbstractServiceFactory;
import com.lanritec.belvarex.serviceclient.HttpMethod;
import com.lanritec.belvarex.serviceclient.exception.InvalidParametersException;
import com.lanritec.belvarex.serviceclient.operation.IOperation;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

class RestRequest extends AbstractRestRequest {

	private static final String VERSION = "$Id: RestRequest.java 204035 2016-07-19 04:42:06Z DeveloperTwo $";
	public RestRequest(IOperation operation, AbstractServiceFactory<HttpResponse, AbstractRestRequest, RestResponse> serviceFactory, String tempDirPath) {
		super(serviceFactory, tempDirPath, operation);
	}

	@Override
	protected void validateInputParameters() throws InvalidParametersException {
		operation.validateInputParameters();
	}	

	@Override
	public HttpMethod httpMethodType() {
		return operation.httpMethodType();
	}

	@Override
	public String url() {
		return operation.url();
	}

	// For non-XML, non-GET requests the parameters (except keys containing ".")
	// are sent as a single "jsonBody" entry

	@Override
	public Map<String, String> requestParameters() {
		// The check ignores case, so xml and XML both keep the flat parameter map. GET also keeps
		// it, since RestClient puts GET parameters in the query.
		if (operation.responseType().equalsIgnoreCase("xml") || httpMethodType() == HttpMethod.GET) {
			return operation.requestParameters();
		} else {
			Map<String,String> requestParams = operation.requestParameters();
			JSONObject json = new JSONObject();
			for (String key : requestParams.keySet()) {
				// Keys containing a dot are left out of the JSON. For example, {name=x, a.b=y} on
				// a POST with a json response type becomes {jsonBody={"name":"x"}}, which
				// RestClient sends as one text part named jsonBody.
				if (!key.contains(".")) {
					json.put(key, requestParams.get(key));
				}
			}

			// The operation's map is left untouched and a new map is returned. For DELETE, this
			// single entry ends up URL-encoded in the query string.
			Map<String, String> jsonRequestParameters = new HashMap<>();
			jsonRequestParameters.put("jsonBody", json.toString());
			return jsonRequestParameters;
		}
	}

	@Override
	public List<File> attachments() {
		return operation.attachments();
	}

	@Override
	public String targetHost() {
		return operation.host();
	}

	@Override
	public int targetPort() {
		return operation.port();
	}

	@Override
	public String userName() {
		return operation.userName();
	}

	@Override
	public String password() {
		return operation.password();
	}

	@Override
	public final String proxyHost() {
		return this.operation.proxyHost();
	}

	@Override
	public final int proxyPort() {
		return this.operation.proxyPort();
	}

	@Override
	public final String proxyUserName() {
		return this.operation.proxyUserName();
	}

	@Override
	public final String proxyPassword() {
		return this.operation.proxyPassword();
	}

	@Override
	public final String proxyDomain() {
		return this.operation.proxyDomain();
	}

	@Override
	public final String proxyWorkStation() {
		return this.operation.proxyWorkStation();
	}

}
