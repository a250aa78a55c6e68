/*
 * Manages an embedded Elasticsearch cluster through the Node held by the search provider. It
 * covers readiness checks, shard allocation, health and diagnostic info, the minimum master node
 * setting, transport addresses and node listing. Every cluster call runs inside the shared timeout
 * handler. The handler supplies the TimeValue that the call uses both as the request's own timeout
 * and as the wait limit in actionGet. Reads pass a default value to withTimeoutHandling, while
 * settings changes and the transport lookup use withTimeoutPropagation, which takes no default.
 */
package com.lanritec.platform.search.searchmanager.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.ESClusterInfo;
import com.lanritec.belvarex.priv.search.nextgen.FTSIllegalStateException;
import com.lanritec.belvarex.priv.search.nextgen.FTSNotInitializedException;
import com.lanritec.platform.search.ConnectorOptionProvider;
import com.lanritec.platform.search.SearchProvider;
import com.lanritec.platform.search.infrastructure.es.ESTimeouts;
import com.lanritec.platform.search.infrastructure.es.TimeoutHandler;
import com.lanritec.platform.search.searchmanager.SearchConfig;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthRequestBuilder;
import org.elasticsearch.action.admin.cluster.node.info.NodeInfo;
import org.elasticsearch.action.admin.cluster.node.info.NodesInfoResponse;
import org.elasticsearch.action.admin.cluster.settings.ClusterUpdateSettingsRequestBuilder;
import org.elasticsearch.action.admin.cluster.state.ClusterStateRequestBuilder;
import org.elasticsearch.action.admin.cluster.state.ClusterStateResponse;
import org.elasticsearch.action.admin.cluster.stats.ClusterStatsResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.Requests;
import org.elasticsearch.cluster.health.ClusterHealthStatus;
import org.elasticsearch.cluster.routing.allocation.decider.EnableAllocationDecider;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.common.transport.TransportAddress;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.node.Node;

public class ESSearchManagerEmbedded extends AbstractSearchManager
{

  private static final String VERSION = ModuleVersion.register( "$Id:$" );
  private static final LogHelper oLog = new LogHelper( "PegaSearch.SearchManager.ESSearchManager" );

  /**
   * Operation labels, each passed to the timeout handler together with the call it names.
   */
  private static final String IS_READY_OPERATION = "Checking cluster readiness";
  private static final String GETTING_NODE_ID_OPERATION = "Getting node ID-s";
  private static final String GET_TRANSPORT_ADDRESS_OPERATION = "Getting ES transport address";
  private static final String UPDATE_MASTER_NODE_COUNT_OPERATION = "Updating count of master-eligible nodes";

  private static final String TOGGLE_ALLOCATION_OPERATION = "Toggle allocation in the cluster";
  private static final String CLUSTER_HEALTH_OPERATION = "Checking cluster health";
  private static final String CLUSTER_INFO_OPERATION = "Getting cluster info";
  private static final String CLUSTER_SHARDS_INFO_OPERATION = "Getting shards info";

  /**
   * Built once with the cluster management timeout and shared by every cluster request in this
   * class.
   */
  private final TimeoutHandler timeoutHandler;

  public ESSearchManagerEmbedded( SearchProvider searchProvider, ConnectorOptionProvider connectorOptionProvider, SearchConfig searchConfig )
  {
    super( searchProvider, searchConfig );
    timeoutHandler = new TimeoutHandler( connectorOptionProvider, oLog, ESTimeouts.ES_CLUSTER_MANAGEMENT_TIMEOUT );
  }

  /**
   * The provider must hold an Elasticsearch Node here; any other node type fails this cast with
   * ClassCastException.
   */
  private Node getSearchNode()
  {
    return (Node) searchProvider.getSearchNode();
  }

  @Override
  public boolean isReady( boolean localReadyCheck )
  {
    try
    {
      // The cluster counts as ready only when its state names a master node ID. A state with no
      // elected master yields false.
      return timeoutHandler.withTimeoutHandling( IS_READY_OPERATION, false, (timeValue) ->
      {
        // With localReadyCheck true, the local node serves the state instead of the master. The
        // same TimeValue then bounds both the master-node timeout and the client-side wait.
        ClusterStateRequestBuilder clusterState = getClusterState( localReadyCheck );
        ClusterStateRequestBuilder updatedValue = clusterState.setMasterNodeTimeout( timeValue );
        ClusterStateResponse clusterStateResponse = updatedValue.execute().actionGet( timeValue );
        return clusterStateResponse.getState().nodes().getMasterNodeId() != null;
      } );
    }
    catch ( FTSNotInitializedException ex )
    {
      // A search that is not initialized simply reports not ready, without logging.
      return false;
    }
    catch ( ElasticsearchException ee )
    {
      // Elasticsearch failures are logged only at debug level and other exceptions as errors. Each
      // failure path ends in false.
      if ( oLog.isDebugEnabled() )
      {
        oLog.debug( "Checking cluster state failed. Reason: " + ee.toString(), ee );
      }
    }
    catch ( Exception e )
    {
      oLog.error( "Unexpected exception when checking cluster state.", e );
    }
    return false;
  }

  @Override
  public void toggleAllocation( boolean toggleOn )
  {
    timeoutHandler.withTimeoutPropagation( TOGGLE_ALLOCATION_OPERATION, (timeValue) -> {
      // Transient settings are not kept across a full cluster restart. ALL lets shards be
      // allocated to any node, and NONE stops shard allocation.
      Settings clusterSettings = Settings.builder()
          .put( "cluster.routing.allocation.enable", ( toggleOn ? EnableAllocationDecider.Allocation.ALL : EnableAllocationDecider
              .Allocation.NONE ) )
          .build();
      ClusterUpdateSettingsRequestBuilder settingsRequestBuilder = getSearchNode().client().admin().cluster().prepareUpdateSettings().setTransientSettings( clusterSettings );
      settingsRequestBuilder.setTimeout( timeValue )
        .execute().actionGet( timeValue );
    });
  }

  @Override
  public String getClusterStatus()
  {
    // Returns the health status name, such as GREEN, YELLOW or RED; RED's name is the default
    // given to the handler.
    return timeoutHandler.withTimeoutHandling( CLUSTER_HEALTH_OPERATION, ClusterHealthStatus.RED.name(), (timeValue) -> {
      Client client = getSearchNode().client();
      ClusterHealthRequestBuilder healthRequest = client.admin().cluster().prepareHealth();
      return healthRequest.setTimeout( timeValue )
        .execute().actionGet( timeValue )
        .getStatus().name();
    });
  }

  /**
   * Cluster stats rendered as text for diagnostics; the message string is the default given to the
   * handler.
   */
  private String retrieveESClusterInfo()
  {
    return timeoutHandler.withTimeoutHandling(
      CLUSTER_INFO_OPERATION,
      "Can't retrieve Cluster Info",
      timeValue ->
        getSearchNode().client().admin().cluster().prepareClusterStats().setTimeout(timeValue).get(timeValue).toString());
  }

  /**
   * Full cluster state with nodes, metadata and routing table, rendered as text for the cluster
   * info.
   */
  private String retrieveESShardsInfo()
  {
    return timeoutHandler.withTimeoutHandling(
      CLUSTER_SHARDS_INFO_OPERATION,
      "Can't retrieve Cluster Shards Info",
      timeValue ->
        getSearchNode().client().admin().cluster().prepareState().setMasterNodeTimeout(timeValue)
          .all()
          .setNodes(true).setMetaData(true).setRoutingTable(true)
          .get(timeValue)
          .getState().toString());
  }

  @Override
  public ESClusterInfo getClusterInfo() {
    // Makes two independent timed requests, one for stats and one for shard state, each under its
    // own timeout.
    return new ESClusterInfo(
      retrieveESClusterInfo(),
      retrieveESShardsInfo()
    );
  }

  @Override
  public void updateCountOfMasterEligibleNodes( int previousDifference, int minimumMasterNodes )
  {
    try
    {
      timeoutHandler.withTimeoutPropagation( UPDATE_MASTER_NODE_COUNT_OPERATION, (timeValue) -> {
        // Counts master-eligible nodes from cluster stats at the moment of the call, under the
        // same timeout.
        int currentMasterNodes = getCountOfMasterEligibleNodes( getSearchNode().client(), timeValue );
        // -1 means no explicit override: use a majority of the expected master-eligible nodes
        int minMasterNodes = minimumMasterNodes != -1 ? minimumMasterNodes : ( currentMasterNodes + previousDifference ) / 2 + 1;
        // For example, 3 current masters and a previousDifference of 2 give (3 + 2) / 2 + 1 = 3.
        Settings settings = Settings.builder().put( "discovery.zen.minimum_master_nodes", minMasterNodes ).build();
        // The setting is still applied when it exceeds the masters present, with only a warning
        // logged. For example, 2 masters and a difference of 3 give 3.
        if( minMasterNodes > currentMasterNodes )
        {
          oLog.warnForced( "Detected updating master eligible nodes to [%s] while having only [%s] masters.", minMasterNodes, currentMasterNodes );
        }
        // Persistent settings survive a full cluster restart, unlike the transient allocation
        // setting.
        getSearchNode().client().admin().cluster().prepareUpdateSettings().setPersistentSettings( settings ).setTimeout( timeValue )
          .execute().actionGet( timeValue );
        if( oLog.isDebugEnabled() )
        {
          oLog.debug( "Updating minimum master eligible nodes to [%s].", minMasterNodes );
        }
      });
    }
    catch( ElasticsearchException ex )
    {
      // Elasticsearch failures escaping the timed call are rethrown as the search's illegal-state
      // exception, with the original kept as the cause.
      throw new FTSIllegalStateException( "Full text search cluster is not in a ready state. Possible reason(s): Initialization failed / master node not reachable.", ex );
    }
  }


  @Override
  public String getTransportAddress( String actualNodeId, String networkHost )
  {
    return timeoutHandler.withTimeoutPropagation( GET_TRANSPORT_ADDRESS_OPERATION, timeValue -> {
      // Fallback when no node is found: the given host with port 9300, so host-a becomes
      // host-a:9300.
      String transportAddress = networkHost + ":" + 9300;
      // The node ID is upper-cased before the lookup, and only transport info is requested.
      NodesInfoResponse nodesInfoResponse = getSearchNode().client().admin().cluster()
            .nodesInfo( Requests.nodesInfoRequest( actualNodeId.toUpperCase() )
                        .transport( true ) )
            .actionGet( timeValue );
      if ( !nodesInfoResponse.getNodes().isEmpty() )
      {
        // Only the first returned node is used; a non-socket address keeps the fallback.
        TransportAddress address = nodesInfoResponse.getNodes().get( 0 ).getNode().getAddress();
        if( address instanceof InetSocketTransportAddress )
        {
          InetSocketAddress inetSocketAddress = ( (InetSocketTransportAddress) address ).address();
          // Uses the resolved IP text rather than the host name, together with the node's actual
          // transport port.
          transportAddress = inetSocketAddress.getAddress().getHostAddress() + ":" + inetSocketAddress.getPort();
        }
      }
      return transportAddress;
    });
  }

  @Override
  public List<String> getNodeIdsFromSearchCluster()
  {
      // The empty immutable list is the handler's default. A null ID list in nodesInfoRequest asks
      // for every node.
      return timeoutHandler.withTimeoutHandling( GETTING_NODE_ID_OPERATION, ImmutableList.of(), (timeValue) -> {
          List<String> nodeIDList = new ArrayList<>();
          NodesInfoResponse nodesInfoRespons = getSearchNode().client().admin().cluster().nodesInfo( Requests.nodesInfoRequest( null ) ).actionGet();
          for ( NodeInfo ni : nodesInfoRespons.getNodes() ) {
              // Each node's name, as reported by the cluster, is what goes into the list.
              nodeIDList.add(ni.getNode().getName());
          }
          return nodeIDList;
      });
  }

  @VisibleForTesting
  ClusterStateRequestBuilder getClusterState( boolean localReadyCheck )
  {
    // Package-visible so tests can replace the request. Node info is included because readiness
    // reads the master node ID from it.
    return getSearchNode().client().admin().cluster().prepareState().setNodes( true ).setLocal( localReadyCheck );
  }

  private int getCountOfMasterEligibleNodes( Client client, TimeValue timeValue )
  {
    // The master entry of the role counts is the number of master-eligible nodes.
    ClusterStatsResponse response = client.admin().cluster().prepareClusterStats().setTimeout( timeValue ).execute().actionGet( timeValue );
    return response.getNodesStats().getCounts().getRoles().get( "master" );
  }
}
