/*
 * Base for REST calls: each request gets its own client from the service factory when it is built,
 * and on execute it validates and then hands itself to that client. Through the abstract
 * accessors, subclasses supply everything the client needs to build the HTTP call: method, URL,
 * parameters, attachments, target, credentials and proxy settings.
 */
package com.lanritec.belvarex.serviceclient.rest;

import com.lanritec.belvarex.serviceclient.AbstractServiceFactory;
import com.lanritec.belvarex.serviceclient.HttpMethod;
import com.lanritec.belvarex.serviceclient.client.IClient;
import com.lanritec.belvarex.serviceclient.exception.InvalidParametersException;
import com.lanritec.belvarex.serviceclient.exception.PRPCServiceException;
import com.lanritec.belvarex.serviceclient.operation.IOperation;
import com.lanritec.belvarex.serviceclient.request.AbstractRequest;

import java.io.File;
import java.util.List;
import java.util.Map;

public abstract class AbstractRestRequest extends AbstractRequest<RestResponse> {

	private static final String VERSION = "$Id: AbstractRestRequest.java 204035 2016-07-19 04:42:06Z DeveloperTwo $";
	private final IClient<?, AbstractRestRequest, RestResponse> client;

	public AbstractRestRequest(AbstractServiceFactory<?, AbstractRestRequest, RestResponse> serviceFactory, String tempDirPath, IOperation operation) {
		super(tempDirPath, operation);
		// The client is created once per request, so closing this request releases only its own
		// client.
		client = serviceFactory.createClient();
	}

	@Override
	public final RestResponse execute() throws PRPCServiceException, InvalidParametersException {
		// Validation runs first, so invalid input ends in InvalidParametersException before any
		// connection is attempted.
		validateInputParameters();
		return client.sendRequest(this);
	}

	@Override
	public void close() {
		client.close();
	}

	public abstract HttpMethod httpMethodType();

	public abstract String url();

	public abstract Map<String, String> requestParameters();

	public abstract List<File> attachments();

	public abstract String targetHost();

	public abstract int targetPort();

	public abstract String userName();

	public abstract String password();

	public abstract String proxyHost();

	public abstract int proxyPort();

	public abstract String proxyUserName();
	
	public abstract String proxyPassword();
	
	public abstract String proxyDomain();
	
	public abstract String proxyWorkStation();
}
