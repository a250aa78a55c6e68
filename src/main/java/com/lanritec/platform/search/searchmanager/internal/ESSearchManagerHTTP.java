/*
 * Manages a search cluster through its REST API: every public operation builds requests with
 * ESRestCalls through the shared get and putClusterSettings helpers, runs them inside the timeout
 * handler, and reads fields from the returned JSON. The handler hands each lambda the timeout to
 * use, which goes out as a timeout or master_timeout query parameter. IO failures are rethrown
 * unchecked; readiness, health, info and node ids then fall back to a fixed value, while
 * allocation, master count and transport address let the failure reach the caller.
 */
package com.lanritec.platform.search.searchmanager.internal;

import com.fasterxml.jackson.databind.JsonNode;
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
import com.lanritec.platform.search.internal.ESRestCalls;
import com.lanritec.platform.search.searchmanager.SearchConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.elasticsearch.common.unit.TimeValue;

/**
 * Cluster management of a search cluster reached over HTTP; the same operations as
 * {@link ESSearchManagerEmbedded}, sent as REST requests.
 */
public class ESSearchManagerHTTP extends AbstractSearchManager
{

  private static final String VERSION = ModuleVersion.register( "$Id:$" );
  private static final LogHelper oLog = new LogHelper( "PegaSearch.SearchManager.ESSearchManagerHTTP" );

  private static final String IS_READY_OPERATION = "Checking cluster readiness";
  private static final String GETTING_NODE_ID_OPERATION = "Getting node ID-s";
  private static final String GET_TRANSPORT_ADDRESS_OPERATION = "Getting ES transport address";
  private static final String UPDATE_MASTER_NODE_COUNT_OPERATION = "Updating count of master-eligible nodes";
  private static final String TOGGLE_ALLOCATION_OPERATION = "Toggle allocation in the cluster";
  private static final String CLUSTER_HEALTH_OPERATION = "Checking cluster health";
  private static final String CLUSTER_INFO_OPERATION = "Getting cluster info";
  private static final String CLUSTER_SHARDS_INFO_OPERATION = "Getting shards info";

  /**
   * Built once per manager from the cluster-management timeout option; every operation shares it.
   */
  private final TimeoutHandler timeoutHandler;

  public ESSearchManagerHTTP( SearchProvider searchProvider, ConnectorOptionProvider connectorOptionProvider, SearchConfig searchConfig )
  {
    super( searchProvider, searchConfig );
    timeoutHandler = new TimeoutHandler( connectorOptionProvider, oLog, ESTimeouts.ES_CLUSTER_MANAGEMENT_TIMEOUT );
  }

  private JsonNode get( String endpoint, Map<String, String> params )
  {
    try
    {
      return ESRestCalls.call( searchProvider, "GET", endpoint, params, null );
    }
    catch ( IOException e )
    {
      // Turned unchecked; the operations below catch UncheckedIOException to choose between a
      // fallback value and propagation.
      throw new UncheckedIOException( e );
    }
  }

  private JsonNode putClusterSettings( String kind, String setting, Object value, TimeValue timeValue )
  {
    // A two-level body: kind "transient", setting "cluster.routing.allocation.enable" and value
    // "none" give {"transient": {"cluster.routing.allocation.enable": "none"}}.
    Map<String, Object> settings = Collections.<String, Object>singletonMap( kind, Collections.singletonMap( setting, value ) );
    try
    {
      return ESRestCalls.call( searchProvider, "PUT", "/_cluster/settings", timeoutParams( "timeout", timeValue ), settings );
    }
    catch ( IOException e )
    {
      throw new UncheckedIOException( e );
    }
  }

  private static Map<String, String> timeoutParams( String name, TimeValue timeValue )
  {
    Map<String, String> params = new HashMap<>();
    // A fresh mutable map, so callers such as isReady can add more parameters to it.
    params.put( name, timeValue.getStringRep() );
    return params;
  }

  @Override
  public boolean isReady( boolean localReadyCheck )
  {
    try
    {
      // Ready means the cluster state names a master node.
      return timeoutHandler.withTimeoutHandling( IS_READY_OPERATION, false, (timeValue) -> {
        Map<String, String> params = timeoutParams( "master_timeout", timeValue );
        // local=true asks the contacted node for its own view of the cluster state instead of the
        // master's.
        params.put( "local", Boolean.toString( localReadyCheck ) );
        JsonNode master = get( "/_cluster/state/master_node", params ).path( "master_node" );
        // A missing or JSON null master_node field means no master is known, so the cluster is not
        // ready.
        return !master.isMissingNode() && !master.isNull();
      } );
    }
    catch ( FTSNotInitializedException ex )
    {
      // An uninitialized search setup is an expected state and answers false without logging.
      return false;
    }
    catch ( UncheckedIOException ee )
    {
      if ( oLog.isDebugEnabled() )
      {
        // IO failures are logged at debug level only and fall through to the false below.
        oLog.debug( "Checking cluster state failed. Reason: " + ee.getCause(), ee );
      }
    }
    catch ( Exception e )
    {
      // Anything else is logged as an error but still answers false, so no Exception leaves this
      // method.
      oLog.error( "Unexpected exception when checking cluster state.", e );
    }
    return false;
  }

  @Override
  public void toggleAllocation( boolean toggleOn )
  {
    timeoutHandler.withTimeoutPropagation( TOGGLE_ALLOCATION_OPERATION, (timeValue) -> {
      // Transient settings do not survive a full cluster restart; "all" re-enables shard
      // allocation and "none" stops it. Nothing is caught here, so failures reach the caller.
      putClusterSettings( "transient", "cluster.routing.allocation.enable", toggleOn ? "all" : "none", timeValue );
    } );
  }

  @Override
  public String getClusterStatus()
  {
    // A failure is reported as RED, the worst status, in the names the embedded manager gives.
    try
    {
      return timeoutHandler.withTimeoutHandling( CLUSTER_HEALTH_OPERATION, "RED", (timeValue) ->
        get( "/_cluster/health", timeoutParams( "timeout", timeValue ) ).path( "status" ).asText( "red" ).toUpperCase() );
    }
    catch ( UncheckedIOException e )
    {
      oLog.warn( CLUSTER_HEALTH_OPERATION + " failed", e );
      return "RED";
    }
  }

  private String retrieve( String operation, String failureText, String endpoint, Map<String, String> params )
  {
    try
    {
      // The whole response JSON is returned as text, not one parsed field.
      return timeoutHandler.withTimeoutHandling( operation, failureText, timeValue -> get( endpoint, params ).toString() );
    }
    catch ( UncheckedIOException e )
    {
      oLog.warn( operation + " failed", e );
      // The failure text takes the place of the JSON, so callers get a plain message instead.
      return failureText;
    }
  }

  @Override
  public ESClusterInfo getClusterInfo()
  {
    // Two independent calls; one failing does not stop the other, as each falls back to its own
    // message.
    return new ESClusterInfo(
      retrieve( CLUSTER_INFO_OPERATION, "Can't retrieve Cluster Info", "/_cluster/stats", null ),
      retrieve( CLUSTER_SHARDS_INFO_OPERATION, "Can't retrieve Cluster Shards Info", "/_cluster/state/nodes,metadata,routing_table", null ) );
  }

  @Override
  public void updateCountOfMasterEligibleNodes( int previousDifference, int minimumMasterNodes )
  {
    try
    {
      timeoutHandler.withTimeoutPropagation( UPDATE_MASTER_NODE_COUNT_OPERATION, (timeValue) -> {
        // Master-eligible nodes now in the cluster; a missing path reads as 0.
        int currentMasterNodes = get( "/_cluster/stats", timeoutParams( "timeout", timeValue ) ).path( "nodes" ).path( "count" ).path( "master" ).asInt();
        // -1 means no explicit override: use a majority of the expected master-eligible nodes
        int minMasterNodes = minimumMasterNodes != -1 ? minimumMasterNodes : ( currentMasterNodes + previousDifference ) / 2 + 1;
        // Example: 3 masters now and previousDifference 2 give (3 + 2) / 2 + 1 = 3, which passes;
        // 2 masters and difference 3 give 3 > 2, which is warned about but still written.
        if( minMasterNodes > currentMasterNodes )
        {
          oLog.warnForced( "Detected updating master eligible nodes to [%s] while having only [%s] masters.", minMasterNodes, currentMasterNodes );
        }
        // Persistent, so the value stays after a full cluster restart.
        putClusterSettings( "persistent", "discovery.zen.minimum_master_nodes", minMasterNodes, timeValue );
        if( oLog.isDebugEnabled() )
        {
          oLog.debug( "Updating minimum master eligible nodes to [%s].", minMasterNodes );
        }
      } );
    }
    catch( UncheckedIOException ex )
    {
      // An IO failure in either the read or the write surfaces as an illegal state, not as IO.
      throw new FTSIllegalStateException( "Full text search cluster is not in a ready state. Possible reason(s): Initialization failed / master node not reachable.", ex );
    }
  }

  @Override
  public String getTransportAddress( String actualNodeId, String networkHost )
  {
    return timeoutHandler.withTimeoutPropagation( GET_TRANSPORT_ADDRESS_OPERATION, timeValue -> {
      // Falls back to the network host with port 9300 when the node is not found.
      String transportAddress = networkHost + ":" + 9300;
      // The node id is uppercased before it goes into the path, and only the transport section is
      // requested.
      JsonNode nodes = get( "/_nodes/" + actualNodeId.toUpperCase() + "/transport", timeoutParams( "timeout", timeValue ) ).path( "nodes" );
      Iterator<JsonNode> found = nodes.elements();
      if ( found.hasNext() )
      {
        // Only the first returned node is used.
        String address = found.next().path( "transport_address" ).asText( null );
        // A node without a transport_address, or with JSON null there, keeps the fallback.
        if ( address != null )
        {
          transportAddress = address;
        }
      }
      return transportAddress;
    } );
  }

  @Override
  public List<String> getNodeIdsFromSearchCluster()
  {
    try
    {
      // An empty immutable list is handed to the handler as the failure value and is also returned
      // on IO failure; on success the result is a fresh ArrayList.
      return timeoutHandler.withTimeoutHandling( GETTING_NODE_ID_OPERATION, ImmutableList.of(), (timeValue) -> {
        List<String> nodeIDList = new ArrayList<>();
        // Iterating the nodes object visits its values, one per node, keyed by node id.
        for ( JsonNode node : get( "/_nodes", timeoutParams( "timeout", timeValue ) ).path( "nodes" ) )
        {
          // The node's name is collected, not its id key; a node without a name adds an empty
          // string.
          nodeIDList.add( node.path( "name" ).asText() );
        }
        return nodeIDList;
      } );
    }
    catch ( UncheckedIOException e )
    {
      oLog.warn( GETTING_NODE_ID_OPERATION + " failed", e );
      return ImmutableList.of();
    }
  }
}
