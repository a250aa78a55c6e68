/*
 * Builds an Apache HttpClient for one REST request, with a pool capped at a single connection.
 * When the request has a non-empty user name, one credentials provider gets basic credentials for
 * the target host and, if a proxy host is set, credentials for the proxy, and is then attached to
 * the builder. Otherwise the client is built with no credentials or proxy.
 */
package com.lanritec.belvarex.serviceclient.rest;

import com.lanritec.belvarex.serviceclient.LogHelper;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * <b><font size=+3>Features of HttpClientFactory</font></b><br>
 * Factory class to create REST client for RESTful service.
 * <p>
 * Work with getHttpClient with Basic/Proxy authentication headers 
 */
public class HttpClientFactory implements IHttpClientFactory {

	public static final String COPYRIGHT = "Copyright (c) 2015 Example Corp.";
	public static final String VERSION = "$Id: HttpClientFactory.java 165291 2015-11-25 08:44:47Z jdoe $";

	private static final LogHelper oLog = new LogHelper(HttpClientFactory.class);
	/**
	 * Method getHttpClient.
	 * @return CloseableHttpClient
	 */ 
	@Override
	public CloseableHttpClient getHttpClient(AbstractRestRequest request) {
		oLog.debug("Creating client for system {}", request.operation().systemName());
		System.out.println(" ");
		//Basic/Proxy authentication
		HttpClientBuilder b = HttpClientBuilder.create();
		// Caps the pool at one connection in total, so calls through this client share that one
		// connection.
		b.setMaxConnTotal(1);
		if (notNull(request.userName()))
		{
			CredentialsProvider credsProvider = new BasicCredentialsProvider();
			String uname=request.userName();

			oLog.debug("Using credentials {}", uname);

			// Target and proxy credentials go into the same provider and are kept apart by their
			// AuthScope.
			setCredentials(request, credsProvider);
			setWithProxyCredentials(request, credsProvider, b);
			b.setDefaultCredentialsProvider(credsProvider);
		} else {
			oLog.debug("UserName is null, No credentials set.");
		}
		return b.build();
	}


	private void setCredentials(AbstractRestRequest request,
			CredentialsProvider credsProvider) {
		// AuthScope(targetHost) limits these credentials to this exact host and port.
		HttpHost targetHost = new HttpHost(request.targetHost(), request.targetPort());
		credsProvider.setCredentials(
				new AuthScope(targetHost),
				new UsernamePasswordCredentials(request.userName(), request.password()));
	}

	private void setWithProxyCredentials(AbstractRestRequest request,
			CredentialsProvider credsProvider, HttpClientBuilder b) {
		// The proxy is set up only here, so a request without a user name never uses a proxy.
		if (notNull(request.proxyHost()))
		{
			HttpHost proxy = new HttpHost(request.proxyHost(),request.proxyPort());
			// A non-empty proxy domain selects NTLM credentials with workstation and domain.
			// Otherwise plain user and password credentials are used.
			if (notNull(request.proxyDomain())) {
				credsProvider.setCredentials(
						new AuthScope(proxy),
						new NTCredentials(request.proxyUserName(),request.proxyPassword(),request.proxyWorkStation(),request.proxyDomain()));
			} else {
				credsProvider.setCredentials(
						new AuthScope(proxy), 
						new UsernamePasswordCredentials(request.proxyUserName(),request.proxyPassword()));
			}
			b.setProxy(proxy);
		}
	}

	/**
	 * Method notNull.
	 * @return boolean
	 */
	private boolean notNull(String object){
		// Null and "" both count as absent. A string of spaces counts as present.
		if(object != null && object.length() > 0){
			return true;
		}else {
			return false;
		}
	}
}
