/*
 * Manages the connection to a remote search cluster for AbstractSearchProvider. startSearch
 * validates the settings and builds a RestClient for the data source's end point, adding request
 * signing when an AWS region is set. It then waits for the cluster to reach at least yellow and
 * loads the painless scripts. getSearchNode hands that client to the other search classes, and
 * shutdownSearch closes it. The client sits in a volatile field, so other threads see a start or a
 * stop at once, and null there means search is not ready.
 */
package com.lanritec.platform.search.internal;

import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.FTSNotInitializedException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.datastore.connection.SearchDataSourceIdentity;
import com.lanritec.platform.datastore.connection.internal.config.search.SearchConfigurationImpl;
import com.lanritec.platform.search.SettingsConfiguration;
import com.lanritec.platform.search.searchmanager.FTSInitializationException;
import com.lanritec.platform.securitycore.SecurityCore;

import java.io.IOException;
import java.util.Collections;

import org.apache.http.HttpHost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Search provider for a search cluster that runs outside this node and is reached over HTTP at the
 * end point of the data source identity. The handle it gives out is the low-level REST client.
 */
public class ESSearchProviderHTTP extends AbstractSearchProvider {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final LogHelper oLog = new LogHelper("PegaSearch.SearchManager.ESSearchProviderHTTP");
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final SearchConfigurationImpl searchConfig;
	private final SecurityCore securityCore;
	/**
	 * Set before the health check, so the script loading that follows can already reach the
	 * cluster through getSearchNode.
	 */
	private volatile RestClient restClient;

	public ESSearchProviderHTTP(SearchConfigurationImpl searchConfig, SecurityCore securityCore) {
		this.searchConfig = searchConfig;
		this.securityCore = securityCore;
	}

	/**
	 * Connects to the remote cluster. Node settings (roles, paths, thread pools) belong to the remote
	 * cluster, so only the end point of the data source is used here.
	 */
	@Override
	public void startSearch(SettingsConfiguration settingsConfig) {
		validateSettings(settingsConfig);
		// The cast holds only when the configuration's identity is a SearchDataSourceIdentity;
		// otherwise ClassCastException is thrown before the try and is not turned into
		// FTSInitializationException.
		SearchDataSourceIdentity identity = (SearchDataSourceIdentity) searchConfig.identity();
		String endPoint = identity.searchEndPoint();
		try {
			// HttpHost.create reads scheme, host and port from the end point string and uses http
			// when the string names no scheme.
			RestClientBuilder builder = RestClient.builder(HttpHost.create(endPoint));
			// A data source with an AWS region is a domain of the AWS search service, which takes
			// only signed requests.
			if (!StringUtils.isBlank(identity.awsRegion())) {
				AwsRequestSigningInterceptor signing = new AwsRequestSigningInterceptor(identity.awsRegion(),
						DefaultAWSCredentialsProviderChain.getInstance());
				// Added last in the client's interceptor chain, so the signature covers the
				// headers that the interceptors before it have set.
				builder.setHttpClientConfigCallback(httpClient -> httpClient.addInterceptorLast(signing));
			}
			RestClient client = builder.build();
			this.restClient = client;
			// Waits until the cluster reports yellow or better; an error answer throws
			// ResponseException, which fails the start.
			client.performRequest("GET", "/_cluster/health", Collections.singletonMap("wait_for_status", "yellow"));
			oLog.infoForced("Connected to full text search cluster at " + endPoint);
			// Runs only after the health check passed, so the scripts are sent to a cluster that
			// answered.
			loadPainlessScriptsToCluster();
		} catch (IOException | RuntimeException e) {
			// RuntimeException is caught too, so a bad end point string or a failure while setting
			// up signing is also reported as FTSInitializationException.
			oLog.error("Exception occured while trying to connect to full text search at " + endPoint, e);
			throw new FTSInitializationException("Failed to initialize full text search for this node.", e);
		}
	}

	@Override
	public void shutdownSearch() {
		// The field is cleared before close, so new callers of getSearchNode fail at once instead
		// of getting a closing client; a second shutdown finds null and does nothing.
		RestClient client = restClient;
		restClient = null;
		if (client != null) {
			try {
				client.close();
			} catch (IOException e) {
				oLog.error("Caught exception while closing the connection to the search cluster", e);
			}
		}
	}

	@Override
	public RestClient getSearchNode() {
		RestClient client = restClient;
		if (client == null) {
			throw new FTSNotInitializedException("Initialization of full text search is either in progress or has failed on this node. Please check the logs if search initialization is complete.");
		}
		return client;
	}

	@Override
	public boolean isEmbeddedMode() {
		return false;
	}

	/**
	 * Stores the script under its id unless a script of that id is already stored, as the embedded
	 * provider does.
	 */
	@Override
	protected void executeScriptRequest(String scriptType, String scriptContent) {
		try {
			// Any successful GET means a script with this id is already stored, so it is left
			// untouched; its content is not compared with scriptContent.
			getSearchNode().performRequest("GET", "/_scripts/" + scriptType);
			return;
		} catch (ResponseException e) {
			// 404 is the normal answer for a missing script and goes unlogged; other failures are
			// logged, and storing is still attempted.
			if (e.getResponse().getStatusLine().getStatusCode() != 404) {
				oLog.warn("Caught exception while determining if script exists", e);
			}
		} catch (IOException e) {
			oLog.warn("Caught exception while determining if script exists", e);
		}
		try {
			ObjectNode body = MAPPER.createObjectNode();
			// Builds {"script":{"lang":"painless","source":...}}, with Jackson escaping the script
			// text.
			body.putObject("script").put("lang", "painless").put("source", scriptContent);
			String answer = EntityUtils.toString(getSearchNode().performRequest("POST", "/_scripts/" + scriptType,
					Collections.<String, String>emptyMap(),
					new StringEntity(MAPPER.writeValueAsString(body), ContentType.APPLICATION_JSON)).getEntity());
			// A stored script is answered with "acknowledged": true; any other answer, including
			// one without the field, is only logged, because asBoolean gives false.
			if (!MAPPER.readTree(answer).path("acknowledged").asBoolean()) {
				oLog.error("Encounterd an exception while loading painless scripts");
			}
		} catch (IOException e) {
			// Storing failures are logged and not thrown, so this method never fails its caller.
			oLog.error("Caught exception while executing script", e);
		}
	}
}
