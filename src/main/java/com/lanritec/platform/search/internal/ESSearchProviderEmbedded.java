/*
 * Runs an Elasticsearch node inside this JVM and exposes it to the search layer. startSearch
 * validates the settings, sets a Netty system property, picks the plugin list and sets the
 * Elasticsearch log level. It then builds node Settings from SettingsConfiguration plus
 * SearchConfiguration, starts the node, waits for yellow cluster health and stores the three
 * scripts through executeScriptRequest. The started node is held in embeddedNode, which
 * getSearchNode and executeScriptRequest read and shutdownSearch closes and clears, so startSearch
 * must run before either of them.
 */
package com.lanritec.platform.search.internal;

import com.floragunn.searchguard.ssl.SearchGuardSSLPlugin;
import com.google.common.base.Stopwatch;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.FTSClusterRequestFailedException;
import com.lanritec.belvarex.priv.search.nextgen.FTSNotInitializedException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.search.SettingsConfiguration;
import com.lanritec.platform.search.searchmanager.FTSInitializationException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.apache.lucene.util.IOUtils;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.action.admin.cluster.storedscripts.GetStoredScriptResponse;
import org.elasticsearch.action.admin.cluster.storedscripts.PutStoredScriptResponse;
import org.elasticsearch.cluster.health.ClusterHealthStatus;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.discovery.MasterNotDiscoveredException;
import org.elasticsearch.env.Environment;
import org.elasticsearch.index.reindex.ReindexPlugin;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeValidationException;
import org.elasticsearch.painless.PainlessPlugin;
import org.elasticsearch.plugin.analysis.pega.PegaAnalyzerPlugin;
import org.elasticsearch.plugin.index.custommappings.CustomIndexPlugin;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.transport.Netty4Plugin;

public class ESSearchProviderEmbedded extends AbstractSearchProvider {
	static final String ES_SET_NETTY_RUNTIME_AVAILABLE_PROCESSORS = "es.set.netty.runtime.available.processors";
	private static final String VERSION = ModuleVersion.register ("$Id:$");
	private static final LogHelper oLog = new LogHelper("PegaSearch.SearchManager.ESSearchProvider");
	private static final LogHelper oLogCallStack = new LogHelper("PegaSearch.SearchManager.CallStack");
	/**
	 * Null until initializeElasticSearchNode stores a node, and set back to null by
	 * shutdownSearch. A node that starts but then fails the health wait or the script load stays
	 * assigned here.
	 */
	private Node embeddedNode = null;
	/**
	 * Supplies the network host, transport and HTTP ports, the HTTP flag and the logging switch;
	 * every other node setting comes from the SettingsConfiguration passed to startSearch.
	 */
	private SearchConfiguration searchConfig = null;
	
	@Inject
	public ESSearchProviderEmbedded(SearchConfiguration eSSearchConfiguration) {
		this.searchConfig = eSSearchConfiguration;
	}
	
	@Override
	public void startSearch(SettingsConfiguration settingsConfig) {

		
		if (oLogCallStack.isTraceEnabled()) {
			oLogCallStack.trace("CallStack: ESSearchProviderEmbedded.startSearch(settings) called");
		}

		
		// Throws NullPointerException on null settings before any system property or logger level
		// has been changed.
		validateSettings(settingsConfig);
		
		// Set before initializeElasticSearchNode constructs the node, so the property is already
		// present when the node is built.
		addSystemPropertyToDisableAvailableProcessors();
		
		List<Class<? extends Plugin>> list = new ArrayList<Class<? extends Plugin>> ();
		list.add(PegaAnalyzerPlugin.class);
		list.add(CustomIndexPlugin.class);
		list.add(Netty4Plugin.class);
		list.add(ReindexPlugin.class);
		list.add(PainlessPlugin.class);
		
		// The SSL plugin is added only when encryption is on, matching the keystore settings that
		// populateSettingsBuilder adds for the same flag; the two must stay in step.
		boolean enableEncryption = settingsConfig.isEncryptionEnabled();
		if (enableEncryption) {
			list.add(SearchGuardSSLPlugin.class);
		}
		
		handleLogging();
		Settings settings = populateSettingsBuilder(settingsConfig);
		initializeElasticSearchNode(settings, list);
	}
	
	private void addSystemPropertyToDisableAvailableProcessors() {
		System.setProperty(ES_SET_NETTY_RUNTIME_AVAILABLE_PROCESSORS, "false");
		if(oLog.isDebugEnabled()){
			oLog.debug("Added System Property " + ES_SET_NETTY_RUNTIME_AVAILABLE_PROCESSORS + " to false");
		}
	}

	/**
	 * Populate Settings.Builder to configure ES Node
	 */
	private Settings populateSettingsBuilder(SettingsConfiguration configuration) {
		Settings.Builder settingsBuilder = Settings.builder();
		// -1 means no timeout is configured, and discovery.initial_state_timeout is then left out.
		// Any other value is written in milliseconds, so 30000 becomes "30000ms".
		int masterNodeDiscTimeOut = configuration.getMasterNodeDiscoveryTimeout();
			
			oLog.infoForced("Creating embedded Elasticsearch node: name = '%s', is master = '%s', is data = '%s', master discovery timeout = %d ms",configuration.getNodeName(),
			Boolean.toString(configuration.isMasterNode()), Boolean.toString(configuration.isDataNode()),masterNodeDiscTimeOut);
			
			// With action.auto_create_index false, indices must be created explicitly; a write to
			// a missing index fails rather than creating it.
			settingsBuilder.put("cluster.name", configuration.getClusterName())
				.put("node.name", configuration.getNodeName())
				.put("node.master", configuration.isMasterNode())
				.put("node.data", configuration.isDataNode())
				.put("action.auto_create_index", false)
				.put("script.auto_reload_enabled", true)
				.put("path.data", configuration.getPathToDataDirectory())
				.put("path.home", configuration.getPathToHomeDirectory())
				.put("indices.query.bool.max_clause_count", configuration.getIndexQueryMaxClauseCount());

		if(masterNodeDiscTimeOut != -1){
			settingsBuilder.put("discovery.initial_state_timeout", String.valueOf(masterNodeDiscTimeOut)+"ms");
		}

		Collection<String> gossipNodes = configuration.getGossipNodes();
		if(oLog.isDebugEnabled()){
			oLog.debug("Gossip nodes: " + gossipNodes);
		}
		
		// Every gossip node becomes a unicast discovery host; an empty collection gives an empty
		// array.
		settingsBuilder.putArray("discovery.zen.ping.unicast.hosts", gossipNodes.toArray(new String[gossipNodes.size()]));
	

		// A non-blank configured network host wins; otherwise a local address is resolved, falling
		// back to the configured host name. The result then goes to Ec2NameResolver, and a
		// non-null answer replaces it with that address's textual IP.
		String networkHost = searchConfig.getNetworkHost();
		
		if (StringUtils.isBlank(networkHost)) {
			networkHost = resolveNetworkHostAddress(configuration.getHostName());
		}

		InetAddress ec2Address = Ec2NameResolver.resolve(networkHost);
		if (ec2Address != null){
			//use first ec2 address  
			networkHost = ec2Address.getHostAddress();
		}

		if(oLog.isDebugEnabled()){
			oLog.debug("Using network host address: " + networkHost);
		}
		
		settingsBuilder.put("network.host", networkHost);

		String transportPort = searchConfig.getTransportPort();

		// if there is no configured port, use defaults
		if (transportPort != null) {
			settingsBuilder.put("transport.tcp.port", transportPort);
		}

		// http.enabled is always written, true or false, but http.port is written only when HTTP
		// is on and a port is configured.
		boolean isHTTPEnabled= searchConfig.isHttpEnabled();
		settingsBuilder.put("http.enabled", isHTTPEnabled);

		if(isHTTPEnabled){
			String httpPort = searchConfig.getHttpPort();
			if (httpPort != null) {
				settingsBuilder.put("http.port", httpPort);
			}
		}
		// path.repo is set only for a data node with a non-blank repository path.
		String pathRepository = configuration.getPathToRepository();
		if(!StringUtils.isBlank(pathRepository)) {
			if(configuration.isDataNode()) {
				settingsBuilder.put("path.repo", pathRepository);
			}
		}
		// Fixed sizes: one get thread, two transport Netty workers and one HTTP Netty worker. Disk
		// threshold checks are turned off, so shard allocation ignores disk usage.
		settingsBuilder.put("cluster.routing.allocation.disk.threshold_enabled", false)
				.put("thread_pool.index.size", configuration.getIndexThreadPoolSize())
				.put("thread_pool.search.size", configuration.getSearchThreadPoolSize())
				.put("thread_pool.bulk.size", configuration.getBulkThreadPoolSize())
				.put("thread_pool.get.size", 1)
				.put("transport.netty.worker_count", 2)
				.put("http.netty.worker_count", 1);

		// -1 is the unset marker here, as it is for the discovery timeout.
		if (configuration.getForceMergeThreadPoolSize() != -1) {
			//optional dynamic force merge pool size config
			settingsBuilder.put("thread_pool.force_merge.size", configuration.getForceMergeThreadPoolSize());
		}
		if (configuration.getRefreshThreadPoolSize() != -1) {
			//optional dynamic refresh threads config
			settingsBuilder.put("thread_pool.refresh.max", configuration.getRefreshThreadPoolSize());
		}

		// The encryption settings are merged in last, so any key they share with an earlier put
		// overrides that value.
		if (configuration.isEncryptionEnabled()) {
			settingsBuilder.put(SearchGuardSSLSettings.getSettingsForEncryption(configuration.getKeyStoreFilePath(), configuration.getKeyStorePassword(), configuration.getTrustStoreFilePath(), configuration.gettrustStorePassword()));
		}
		Settings settings = settingsBuilder.build();
		
		if(oLog.isDebugEnabled()){
			oLog.debug("FTS node settings: " + formatNodeSettings(settings, '|'));
		}

		return settings;
	}
	
	private  void handleLogging() {
		// Elasticsearch's own loggers are fully off unless SearchConfiguration enables logging,
		// which sets them to INFO.
		String logLevel = "OFF";
		if (searchConfig.enableLogging()) {
			logLevel = "INFO";
		}
		LogHelper.setLoggerLevel("org.elasticsearch", logLevel);
	}

	private void initializeElasticSearchNode(Settings settings, List<Class<? extends Plugin>> list) {

		// RED is only a starting value; it is replaced by the health response's status before it
		// is logged.
		ClusterHealthStatus clusterStatus = ClusterHealthStatus.RED;
		
		
		try {
			// With a security manager present, the node is built inside doPrivileged through
			// ESSearchProviderEmbeddedClosure, which receives this provider, the settings and the
			// plugin list. Without one, invokeES is called directly.
			if (System.getSecurityManager() != null) {
				this.embeddedNode = AccessController.doPrivileged(new ESSearchProviderEmbeddedClosure(this, settings, list));
			} else {
				this.embeddedNode = invokeES(settings, list);
			}

			// Waits for yellow status before the scripts are loaded, so the scripts go in only
			// after the node answers health requests.
			clusterStatus = embeddedNode.client().admin().cluster()
					.prepareHealth().setWaitForYellowStatus().execute()
					.actionGet().getStatus();
			loadPainlessScriptsToCluster();
			oLog.infoForced("Full text search cluster status: " + clusterStatus); 
			
		} catch (MasterNotDiscoveredException mde) {
			oLog.warnForced("Failed to connect to the master node. Please contact your system administrator. Reason: " + mde.getMessage());
			// Ignore master not discovered exception
		} catch(ElasticsearchException ese) {
			// When the root cause is an IOException, it becomes the cause of
			// FTSInitializationException in place of the wrapping ElasticsearchException, while
			// the full exception is still logged.
			Throwable exeption = ese;
			Throwable cause = ese.getRootCause();
			if(cause instanceof IOException) {
				exeption = cause;
			}

			oLog.error("Exception occured while trying to initialize full-text search for this node.", ese);
			throw new FTSInitializationException("Failed to initialize full text search for this node.", exeption);
		} catch (Exception ex) {
			oLog.error("Exception occured while trying to initialize full text search for this node.", ex);
			throw new FTSInitializationException("Failed to initialize full text search for this node.", ex);
		}
	}
	/**
	 * Builds an Environment from the settings and passes the plugin classes straight to the
	 * protected Node constructor, so the plugins come from the classpath.
	 */
	private class ESNode extends org.elasticsearch.node.Node {
		public ESNode(final Settings settings, Collection<Class<? extends Plugin>> classpathPlugins){
			super(new Environment(settings), classpathPlugins);
		}
	}

	/**
	 * Validation and argument errors from start() are logged and rethrown after the node is closed,
	 * so the returned node is running.
	 */
	org.elasticsearch.node.Node  invokeES(Settings settings, List<Class<? extends Plugin>> list)   {

		oLog.infoForced("Initializing and starting ElastcSearch node");
		// getESNode is a separate package-visible step, so node construction can be overridden
		// without touching the start and error handling below.
		org.elasticsearch.node.Node embeddedESNode = getESNode(settings, list);
		try {
			embeddedESNode.start();
			oLog.infoForced("Successfully started ElastcSearch node");
		} catch (NodeValidationException e) {
			oLog.error("Caught exception while trying to initialize elasticsearch node", e);
			// The node is closed before rethrowing, so a failed start leaves no half-started node.
			// Errors during close are swallowed, so the start failure stays the reported cause.
			IOUtils.closeWhileHandlingException(embeddedESNode);
			throw new FTSInitializationException("Failed to initialize full text search for this node.", e);
		} catch (IllegalArgumentException iae) {
			oLog.warnForced("Caught IllegalArgumentException while trying to initialize elasticsearch Reason:" + iae.getMessage());
			IOUtils.closeWhileHandlingException(embeddedESNode);
			throw new FTSInitializationException("Failed to initialize full text search for this node.", iae);
		}
		return embeddedESNode;
	}

	org.elasticsearch.node.Node getESNode(Settings settings, List<Class<? extends Plugin>> list) {
		return new ESNode(settings, list);
	}

	
	/**
	 * @param hostName
	 * @return an internet host address 
	 */
	
	private String resolveNetworkHostAddress(String hostName) {
		InetAddress networkHostAddress = null;
		try {
			networkHostAddress = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {

			oLog.error("Failed to fetch the IP Address of this machine."+e);
		}
		if (!NetworkUtils.isValidNonLoopBackAddress(networkHostAddress)) {
			oLog.debug("IPaddress that was retrieved was a loopback address. Trying to get a valid IPv4/IPv6 address from the first Network Interface.");
			networkHostAddress = NetworkUtils.getFirstNonLoopBackAddress();
			if (NetworkUtils.isValidNonLoopBackAddress(networkHostAddress)) {
				return networkHostAddress.getHostAddress();
			}
		} else {
			if (networkHostAddress == null) {
				throw new FTSClusterRequestFailedException();
			}
			return networkHostAddress.getHostAddress();
		}
		//Default to hostName value from settings if rules cant resolve from available network interfaces
		return hostName;
	}

	@Override
	public void shutdownSearch() {

		if (oLogCallStack.isTraceEnabled()) {
			oLogCallStack.trace("CallStack: ESSearchProviderEmbedded.shutdownSearch() called");
		}

		
		// Timing covers only the close; the elapsed milliseconds go into either the success or the
		// error log line.
		Stopwatch watch = Stopwatch.createStarted();
		try {
			if (embeddedNode != null) {
				oLog.infoForced("Shutting down elasticsearch node.");

				embeddedNode.close();
				oLog.infoForced("Shutting down elasticsearch node completed. It took %d ms." , watch.elapsed(TimeUnit.MILLISECONDS));
			}
		} catch (IOException e) {
			oLog.error("Caught exception while shutting down elasicsearch node after " + watch.elapsed(TimeUnit.MILLISECONDS) + " ms" , e);
		}
		// Cleared even when close throws, so getSearchNode then reports search as not initialized
		// and a second shutdown does nothing.
		embeddedNode = null;
	}

	@Override
	public Node getSearchNode() {
		// returns node if it was started
		if (embeddedNode == null) {
			
			throw new FTSNotInitializedException("Initialization of full text search is either in progress or has failed on this node. Please check the logs if search initialization is complete.");
		}

		return embeddedNode;
	}

	@Override
	public boolean isEmbeddedMode() {
		return true;
	}
	
	@Override
	protected void executeScriptRequest(String scriptType, String scriptContent) {
		// A script already stored under this id is left alone: a non-null source returns early, so
		// an edited script file is not pushed to a cluster that already holds that id.
		String scriptLanguage = "painless";
		try {
			GetStoredScriptResponse requestGetResp = null; 
			// Called from loadPainlessScriptsToCluster only after embeddedNode is set; before
			// that, getSearchNode throws FTSNotInitializedException.
			requestGetResp = getSearchNode().client().admin().cluster().prepareGetStoredScript(scriptLanguage, scriptType).execute().get();
			if(requestGetResp.getSource()!=null){
				return;
			}
		}catch (InterruptedException | ExecutionException e)
		{
			// A failed lookup is only warned about, and the put below is still attempted.
			oLog.warn("Caught exception while determining if script exists", e);
		}
		
		try {
			// Builds {"script":{"source":...,"lang":"painless"}} and stores it with the script
			// name as its id.
			final XContentBuilder contentBuilder = XContentFactory.jsonBuilder()
					.startObject().startObject("script").field("source", scriptContent).field("lang", scriptLanguage).endObject().endObject();
			PutStoredScriptResponse requestPutResp = getSearchNode().client().admin().cluster().preparePutStoredScript()
										.setId(scriptType).setContent(contentBuilder.bytes(), XContentType.JSON).execute().get();
			// An unacknowledged put or any failure is only logged and nothing is thrown, so
			// startup goes on without that script.
			if(!requestPutResp.isAcknowledged()) {
				oLog.error("Encounterd an exception while loading painless scripts");
			}
		} catch (IOException | InterruptedException | ExecutionException e)
		{
			oLog.error("Caught exception while executing script", e);
		}
	}

	/**
	 * Writes each key=value followed by the delimiter, trailing one included; a key containing
	 * "password" (case-sensitive) has its value shown as ***. Example: a=1|key.password=***|.
	 */
	private String formatNodeSettings(Settings settings, char delimiter) {
		StringBuilder sb = new StringBuilder();
		for(Map.Entry<String, String> entry : settings.getAsMap().entrySet()) {
			if(entry.getKey().contains("password")) {
				sb.append(entry.getKey()).append("=***").append(delimiter);
			} else {
				sb.append(entry.getKey()).append("=").append(entry.getValue()).append(delimiter);
			}
		}
		return sb.toString();
	}
	
}
