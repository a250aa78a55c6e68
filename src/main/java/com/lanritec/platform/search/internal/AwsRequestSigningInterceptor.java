/*
 * Adds AWS Signature Version 4 headers to each outgoing Apache HTTP request. process rebuilds the
 * request as an AWS SDK DefaultRequest, with target host, method, path, query parameters, body and
 * headers. The AWS4Signer then signs that copy, and every header of the signed copy is written
 * back onto the HTTP request. The signer and the credentials provider are set once in the
 * constructor and shared by all requests the interceptor sees.
 */
package com.lanritec.platform.search.internal;

import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.http.HttpMethodName;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;
import org.apache.http.util.EntityUtils;

/**
 * Signs every request to a search domain of the AWS Elasticsearch service (Signature Version 4,
 * service "es") in the region of the data source, with the credentials of the default AWS
 * credentials chain.
 */
class AwsRequestSigningInterceptor implements HttpRequestInterceptor {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final AWS4Signer signer = new AWS4Signer();
	private final AWSCredentialsProvider credentials;

	AwsRequestSigningInterceptor(String region, AWSCredentialsProvider credentials) {
		// Service name and region are part of the signing scope, so they must match the domain
		// being called for its signatures to be accepted.
		signer.setServiceName("es");
		signer.setRegionName(region);
		this.credentials = credentials;
	}

	@Override
	public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
		URIBuilder uri;
		try {
			// The request line may hold a path together with a query; URIBuilder splits them so
			// that path and parameters are signed separately.
			uri = new URIBuilder(request.getRequestLine().getUri());
		} catch (URISyntaxException e) {
			throw new IOException("Invalid request URI: " + request.getRequestLine().getUri(), e);
		}
		DefaultRequest<Void> signable = new DefaultRequest<>("es");
		HttpHost host = (HttpHost) context.getAttribute(HttpCoreContext.HTTP_TARGET_HOST);
		if (host != null) {
			signable.setEndpoint(URI.create(host.toURI()));
		}
		signable.setHttpMethod(HttpMethodName.fromValue(request.getRequestLine().getMethod()));
		signable.setResourcePath(uri.getPath());
		// A TreeMap sorts the names, and a repeated name keeps all its values in order:
		// ?a=2&b=1&a=3 gives {a=[2,3], b=[1]}.
		Map<String, List<String>> parameters = new TreeMap<>();
		for (NameValuePair parameter : uri.getQueryParams()) {
			parameters.computeIfAbsent(parameter.getName(), name -> new ArrayList<>()).add(parameter.getValue());
		}
		signable.setParameters(parameters);
		// The body is read fully into memory to be hashed for the signature. A streamed entity may
		// not be readable twice, so it is replaced by a copy over the same bytes, which the client
		// can still send.
		if (request instanceof HttpEntityEnclosingRequest && ((HttpEntityEnclosingRequest) request).getEntity() != null) {
			HttpEntityEnclosingRequest withBody = (HttpEntityEnclosingRequest) request;
			byte[] body = EntityUtils.toByteArray(withBody.getEntity());
			signable.setContent(new ByteArrayInputStream(body));
			BasicHttpEntity copy = new BasicHttpEntity();
			copy.setContent(new ByteArrayInputStream(body));
			copy.setContentLength(body.length);
			copy.setContentType(withBody.getEntity().getContentType());
			withBody.setEntity(copy);
		}
		// Case-insensitive keys give the signer one entry per header name; for a repeated header,
		// the last value read wins.
		Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (Header header : request.getAllHeaders()) {
			// The length may change with the copied entity, so it is left out of the signature.
			if (!"content-length".equalsIgnoreCase(header.getName())) {
				headers.put(header.getName(), header.getValue());
			}
		}
		signable.setHeaders(headers);
		// Credentials are asked of the provider on every request, not cached by the interceptor.
		signer.sign(signable, credentials.getCredentials());
		// The signed copy holds the headers passed in plus those the signer adds, such as the date
		// and Authorization. Apache's setHeader replaces any header of the same name.
		for (Map.Entry<String, String> header : signable.getHeaders().entrySet()) {
			request.setHeader(header.getKey(), header.getValue());
		}
	}
}
