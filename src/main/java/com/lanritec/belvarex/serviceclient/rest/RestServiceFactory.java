/*
 * Entry point for REST calls: createRequest resolves a PRPCOperation and its parameters into an
 * IOperation through OperationFactory and wraps it in a RestRequest. Passing this factory into the
 * request lets the request's constructor call back createClient. As a result each request gets its
 * own RestClient, and all of them share the single IHttpClientFactory held here.
 */
package com.lanritec.belvarex.serviceclient.rest;

import com.lanritec.belvarex.serviceclient.AbstractServiceFactory;
import com.lanritec.belvarex.serviceclient.LogHelper;
import com.lanritec.belvarex.serviceclient.OperationFactory;
import com.lanritec.belvarex.serviceclient.PRPCOperation;
import com.lanritec.belvarex.serviceclient.RequestParameters;
import com.lanritec.belvarex.serviceclient.Validate;
import com.lanritec.belvarex.serviceclient.client.IClient;
import com.lanritec.belvarex.serviceclient.operation.IOperation;

import org.apache.http.HttpResponse;

public class RestServiceFactory extends AbstractServiceFactory<HttpResponse, AbstractRestRequest, RestResponse> {
	
	private static final String VERSION = "$Id: RestServiceFactory.java 165291 2015-11-25 08:44:47Z DeveloperOne $";
	private static final LogHelper oLog = new LogHelper(RestServiceFactory.class);
	
	private final IHttpClientFactory clientFactory;

	public RestServiceFactory(IHttpClientFactory clientFactory)	{
		// A null factory is rejected here, when the factory is constructed, rather than on the
		// first send.
		Validate.notNull(clientFactory, "Http Client factory cannot be null");
		this.clientFactory = clientFactory;
	}

	@Override
	public IClient<HttpResponse, AbstractRestRequest, RestResponse> createClient() {
		return new RestClient(this.clientFactory);
	}

	@Override
	public AbstractRestRequest createRequest(PRPCOperation operation, RequestParameters parameters, String tempDirPath) {
		
		oLog.debug("Request to perform {} using parameters {}", operation.name(), parameters);
		
		IOperation oper = OperationFactory.getOperation(operation, parameters);
		return new RestRequest(oper, this, tempDirPath);
	}
}
