/*
 * RestClient asks this for a fresh CloseableHttpClient on every send and closes that client when
 * the call ends.
 */
package com.lanritec.belvarex.serviceclient.rest;

import org.apache.http.impl.client.CloseableHttpClient;

public interface IHttpClientFactory {

	public static final String VERSION = "$Id: IHttpClientFactory.java 165291 2015-11-25 08:44:47Z DeveloperOne $";

	public CloseableHttpClient getHttpClient(AbstractRestRequest request);
}
