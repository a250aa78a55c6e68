/*
 * Runs the stream service on a node. It starts an embedded Kafka broker together with a
 * coordination server whose nodes, sessions and watches are stored through DAOs, and it publishes
 * the active broker list and replication factor to Stream API clients as system properties. The
 * constructor builds a map of named operations. Each operation returns a DataObservable whose
 * emitter does the work when it runs. Start picks the broker id this node takes, bootstraps Kafka
 * and rebalances partitions. Pulse runs every 60 seconds: it refreshes broker sessions,
 * re-announces settings and restarts a broker it finds stopped or unhealthy. Stop, pulse,
 * configuration changes and local decommission hold the shared operationLock. Replication-factor
 * changes and both decommission paths also run under the named lock STREAM_SERVICE_OPERATION_LOCK.
 */
package com.lanritec.dsm.dnode.api.server;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.lanritec.charlatan.server.CharlatanNettyServer;
import com.lanritec.charlatan.server.CharlatanServerBuilder;
import com.lanritec.charlatan.watches.service.WatchServiceImpl;
import com.lanritec.dsm.dnode.api.StreamServiceException;
import com.lanritec.dsm.dnode.api.prpc.service.AbstractDsmService;
import com.lanritec.dsm.dnode.api.prpc.service.MemberInfo;
import com.lanritec.dsm.dnode.api.prpc.service.ServiceDeployment;
import com.lanritec.dsm.dnode.api.prpc.service.ServiceManager;
import com.lanritec.dsm.dnode.api.prpc.service.monitoring.Monitoring;
import com.lanritec.dsm.dnode.api.prpc.service.operation.DecommissionOperation;
import com.lanritec.dsm.dnode.api.prpc.service.operation.GetAdvancedDiagnosticsOperation;
import com.lanritec.dsm.dnode.api.prpc.service.operation.GetMonitoringOperation;
import com.lanritec.dsm.dnode.api.prpc.service.operation.NodeAwareServiceOperation;
import com.lanritec.dsm.dnode.api.prpc.service.operation.PulseOperation;
import com.lanritec.dsm.dnode.api.prpc.service.operation.ServiceOperation;
import com.lanritec.dsm.dnode.api.prpc.service.operation.StartOperation;
import com.lanritec.dsm.dnode.api.prpc.service.operation.StopOperation;
import com.lanritec.dsm.dnode.api.stream.DataEmitter;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.api.stream.DataObservables;
import com.lanritec.dsm.dnode.api.stream.DataSubscriber;
import com.lanritec.dsm.dnode.impl.dataset.stream.StreamAcknowledgmentService;
import com.lanritec.dsm.dnode.impl.prpc.PrpcExecutors;
import com.lanritec.dsm.dnode.impl.prpc.PrpcThreadFactory;
import com.lanritec.dsm.dnode.impl.prpc.service.RegistryBasedDeployment;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.dsm.dnode.impl.server.DataFolderMetaInfo;
import com.lanritec.dsm.dnode.impl.server.DelayedDeploymentTopicProvider;
import com.lanritec.dsm.dnode.impl.server.StreamServiceConfiguration;
import com.lanritec.dsm.dnode.impl.server.StreamServiceDeployment;
import com.lanritec.dsm.dnode.impl.server.StreamServiceExternalDeployment;
import com.lanritec.dsm.dnode.impl.server.web.KafkaSessionMonitor;
import com.lanritec.dsm.dnode.impl.server.web.StreamDataSetWebService;
import com.lanritec.dsm.dnode.impl.server.web.StreamWebServiceConfiguration;
import com.lanritec.dsm.dnode.metric.Metric;
import com.lanritec.dsm.dnode.metric.MetricGroup;
import com.lanritec.dsm.dnode.metric.MetricUtils;
import com.lanritec.dsm.dnode.metric.healthcheck.disk.DiskSpaceHealthCheck;
import com.lanritec.dsm.dnode.stream.healthmonitor.HealthMonitorStreamServiceCheck;
import com.lanritec.dsm.dnode.util.OperationWithLock;
import com.lanritec.dsm.dnode.util.PrpcRunnable;
import com.lanritec.dsm.kafka.Kafka;
import com.lanritec.dsm.kafka.State;
import com.lanritec.dsm.kafka.api.KafkaInstanceCache;
import com.lanritec.dsm.kafka.api.KafkaSecurity;
import com.lanritec.dsm.kafka.diagnostics.service.DiagnosticsService;
import com.lanritec.dsm.kafka.diagnostics.service.DiagnosticsServiceImpl;
import com.lanritec.dsm.kafka.healthycheck.NetworkProcessorIdleHealthCheck;
import com.lanritec.dsm.kafka.healthycheck.OfflinePartitionsHealthCheck;
import com.lanritec.dsm.kafka.healthycheck.RequestThreadsIdleHealthCheck;
import com.lanritec.dsm.kafka.healthycheck.StreamServerDiskSpaceStrategy;
import com.lanritec.dsm.kafka.healthycheck.UnderReplicatedPartitionsHealthCheck;
import com.lanritec.dsm.kafka.impl.bean.StreamServiceCluster;
import com.lanritec.dsm.kafka.impl.bean.TopicDescription;
import com.lanritec.dsm.kafka.impl.server.dao.PegaNodeDao;
import com.lanritec.dsm.kafka.impl.server.dao.PegaNodeUpdateDao;
import com.lanritec.dsm.kafka.impl.server.dao.PegaSessionDao;
import com.lanritec.dsm.kafka.scale.dao.PegaStreamUtilsDao;
import com.lanritec.dsm.kafka.scale.service.KafkaCharlatanService;
import com.lanritec.dsm.kafka.scale.service.KafkaSyncMonitor;
import com.lanritec.dsm.kafka.scale.service.StreamUtilService;
import com.lanritec.dsm.kafka.scale.service.StreamUtilServiceImpl;
import com.lanritec.fnx.stream.api.StreamAPI;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.management.healthmonitor.HealthCheck;
import com.lanritec.belvarex.priv.logging.SLF4JLog;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.internal.ClusterConfiguration;
import com.lanritec.platform.modules.PRModulesProvider;

import java.io.Serializable;
import java.nio.file.Path;
import java.time.Clock;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered with ServiceManager under SERVICE_NAME, which getDefaultInstance uses to look it up.
 */
public class StreamServerService extends AbstractDsmService {
  public static final String SERVICE_NAME = "StreamServer";
  private static Logger log = LoggerFactory.getLogger( StreamServerService.class );
  /**
   * Lock name passed to executeWithLock for replication-factor changes and both decommission
   * paths. The decommission closures treat a false result as the lock not being obtained and
   * throw.
   */
  private static final String STREAM_SERVICE_OPERATION_LOCK = "ss:operation";
  /**
   * Returned both by getNodeClassificationType and by getNodeClassificationTypeFromConfiguration,
   * so the configuration page never changes the classification.
   */
  private static final String NODE_CLASSIFICATION_TYPE = "Stream";

  /**
   * This lock controls all operations performed by service to prevent un-syncronized requests and to avoid
   * re-entrant problems when signals coming as force to start or stop
   */
  private final ReentrantLock operationLock = new ReentrantLock();
  /**
   * Service configuration is immutable object
   */
  private StreamServiceConfiguration serviceConfiguration;
  /**
   * Coordination server created on the first startServer and reused on later starts.
   * stopStreamProvider stops it and sets it back to null, but only while it is running. Pulse
   * treats a null or non-running server as a stopped broker.
   */
  private CharlatanNettyServer server;
  /**
   * Created lazily by getKafka. Pulse, diagnostics and the alert call read this field directly, so
   * there it may still be null.
   */
  private Kafka kafka;
  private final StreamUtilService streamUtilService;
  private final DiagnosticsService diagnosticsService;
  /**
   * Cache for getClusterId. stopStreamProvider clears it, so the next start fetches it again.
   */
  private String clusterId;
  /**
   * Replaced by startWebService and set to null by stopWebService, so getStreamDataSetWebService
   * may return null.
   */
  private volatile StreamDataSetWebService streamDataSetWebService = null;
  private StreamAlertService alertService;

  /**
   * false if Stream API is served by an external provider instead of the internal kafka;
   * kafka brokers are not announced then
   */
  private final boolean exposeKafkaForStreamAPI;

  /**
   * Created on the first getDeployment call when the Stream API provider is external, then
   * returned by every later call.
   */
  private StreamServiceExternalDeployment streamServiceExternalDeployment;
  /**
   * Holds at most one acknowledgment service; compareAndSet in the getter decides which instance
   * is kept and started.
   */
  private final AtomicReference<StreamAcknowledgmentService> streamAcknowledgmentService;
  /**
   * Keeps broker-session state between pulses. It is reset after a failed pulse and before an
   * unhealthy-broker restart, so the next pulse starts from a fresh view.
   */
  private final KafkaSessionMonitor kafkaSessionMonitor;

  /**
   * Builds the configuration first, because later members read it (SSL flag, replication factor).
   * exposeKafkaForStreamAPI is read once here, while getDeployment and getActiveBrokers read the
   * provider setting again on every call.
   */
  public StreamServerService( ClipboardPage configurationPage ) {
    super( configurationPage );
    this.serviceConfiguration = StreamServiceConfiguration.newBuilder()
        .withMemberInfo( getDeployment().getThisNode() )
        .withServiceConfiguration( configurationPage )
        .withGlobalSettings( PREngineProvider.getExec().getSettings() )
        .withSecuritySettings( (ClusterConfiguration) PRModulesProvider.get().getCluster().getClusterManager().getClusterConfig() )
        .build();
    // Both DAOs give streamUtilService access to broker ids, node associations and partition
    // metadata for all the cluster-wide decisions in this class.
    this.streamUtilService = new StreamUtilServiceImpl( new KafkaCharlatanService( new PegaStreamUtilsDao() ), new PegaNodeUpdateDao() );
    this.diagnosticsService = new DiagnosticsServiceImpl( new PegaStreamUtilsDao() );
    this.exposeKafkaForStreamAPI = shouldExposeKafkaForStreamAPI();
    final ImmutableMap.Builder<String, ServiceOperation<?>> builder = ImmutableMap.builder();
    builder.put( "Start", new StreamServiceStartOperation( this ) );
    builder.put( "Stop", new StreamServiceStopOperation( this ) );
    // A null member here, and in Monitoring and AdvancedDiagnostics, means this node.
    // newUnreachableInstance builds copies that carry the member they act on.
    builder.put( "Decommission", new StreamServiceDecommissionOperation( this, null ) );
    builder.put( "Pulse", new StreamServicePulseOperation() );
    builder.put( "Monitoring", new StreamServiceGetMonitoringOperation( null ) );
    builder.put( "AdvancedDiagnostics", new StreamServiceGetDiagnosticsOperation( null ) );
    supportedOperations = builder.build();
    // Built from the health checks registered at this point; getKafka adds the Kafka checks later.
    this.alertService = new StreamAlertService( getHealthChecks(), streamUtilService );
    this.streamAcknowledgmentService = new AtomicReference<>();
    this.kafkaSessionMonitor = new KafkaSessionMonitor( serviceConfiguration.getSslConfiguration().isPresent() );
    // Any change of a member's state re-announces the bootstrap servers and replication factor, so
    // clients on this node see brokers join or leave without waiting for a pulse.
    addMemberChangedListener( new MemberChangedListener() {
      @Override
      public void memberChanged( MemberInfo member, MemberInfo.MemberState oldState ) {
        announceKafkaSettings();
      }
    } );
  }

  @Override
  protected RegistryBasedDeployment createDeployment() {
    // The cluster member provider looks up the service-discovery members of the fixed service name
    // and returns any whose NAME attribute equals the requested name. It is empty when none
    // matches.
    return RegistryBasedDeployment.builder()
        .address( getNetworkInterface() )
        .nodeId( ServiceHelper.getPrpcNodeId() )
        .clock( Clock.systemUTC() )
        .service( this )
        .serviceRegistry( PRModulesProvider.get().getServiceRegistry() )
        .memberChangedListenerSupplier( this::getMemberChangedListeners )
        .localExecutor( PrpcExecutors.newSingleThreadExecutor( "Deployment-" + toString() ) )
        .clusterExecutor( ServiceHelper.getExecutor() )
        .clusterMemberProvider( s -> ServiceHelper.getServiceDiscovery().getMembersByServiceName( "pega" ).stream()
            .filter( member -> ( (ClusterMember) member ).getAttribute( ClusterMember.Attribute.NAME ).equals( s ) )
            .findAny() )
        .topicProvider( DelayedDeploymentTopicProvider.getInstance() )
        .build();
  }

  public static StreamServerService getDefaultInstance() {
    // The cast fails if a service of another class is registered under SERVICE_NAME.
    return (StreamServerService) ServiceManager.getInstance().getService( SERVICE_NAME );
  }

  public StreamAcknowledgmentService getStreamAcknowledgmentService() {
    // The new instance, and the getStreamAPI call that announces settings, run before
    // compareAndSet. Only the caller whose compareAndSet succeeds starts its instance; an instance
    // built by a losing caller is dropped without being started. A concurrent caller can receive
    // the kept instance before start() has returned.
    if ( streamAcknowledgmentService.get() == null && streamAcknowledgmentService.compareAndSet( null, new StreamAcknowledgmentService( getStreamAPI() ) ) ) {
      streamAcknowledgmentService.get().start();
    }
    return streamAcknowledgmentService.get();
  }

  public StreamAPI getStreamAPI() {
    // Announcing first means the system properties hold the current brokers before the caller uses
    // the Stream API.
    announceKafkaSettings();
    return PRModulesProvider.get().getStreamAPI();
  }

  /**
   * DO NOT USE method outside service unless it is painful. Consider getStreamAPI() provider as entry point for
   * interactions
   *
   * @return StreamServiceConfiguration configration
   */
  public StreamServiceConfiguration getServiceConfiguration() {
    return serviceConfiguration;
  }

  @Override
  public Optional<String> getNodeClassificationType() {
    return Optional.of( NODE_CLASSIFICATION_TYPE );
  }

  @Override
  public ServiceDeployment getDeployment() {
    // With the internal provider, every call wraps the base deployment in a new
    // StreamServiceDeployment with its own sync monitor. With an external provider, one
    // StreamServiceExternalDeployment is cached and reused.
    if ( shouldExposeKafkaForStreamAPI() ) {
      KafkaSyncMonitor kafkaSyncMonitor = new KafkaSyncMonitor( new KafkaCharlatanService( new PegaStreamUtilsDao() ) );
      return new StreamServiceDeployment( super.getDeployment(), kafkaSyncMonitor );
    } else {
      if ( streamServiceExternalDeployment == null ) {
        streamServiceExternalDeployment = new StreamServiceExternalDeployment( super.getDeployment() );
      }
      return streamServiceExternalDeployment;
    }
  }

  private Kafka getKafka() {
    // Double-checked creation, so the Kafka health checks are registered only once. The disk check
    // uses the data paths and threshold known when Kafka is created.
    if ( kafka == null ) {
      synchronized ( this ) {
        if ( kafka == null ) {
          kafka = new Kafka( serviceConfiguration );
          addHealthCheck( new DiskSpaceHealthCheck( new StreamServerDiskSpaceStrategy( kafka.getDataPaths(), serviceConfiguration.getDiskUsagePercentThreshold() ) ) );
          addHealthCheck( new OfflinePartitionsHealthCheck() );
          addHealthCheck( new UnderReplicatedPartitionsHealthCheck() );
          addHealthCheck( new NetworkProcessorIdleHealthCheck() );
          addHealthCheck( new RequestThreadsIdleHealthCheck() );
        }
      }
    }
    return kafka;
  }

  private String getClusterId() {
    // Filled from streamUtilService, which returns the stored cluster id or creates one, and kept
    // until stopStreamProvider clears it.
    if ( clusterId == null ) {
      clusterId = streamUtilService.getOrCreateClusterId();
    }
    return clusterId;
  }

  /**
   * Get broker Id for prpc node instance: the broker id stored for the node, otherwise the broker id
   * from the configuration page if no node is associated with it.
   *
   * @param prpcId - prpc node id
   * @return broker id.
   */
  private int getBrokerId( String prpcId ) {
    // broker Id stored for the node
    int nodeBrokerId = streamUtilService.getBrokerIdFromPrpcId( prpcId );
    // A stored id of 0 or less means no broker is associated with this node. The configuration
    // page is then consulted. Example: stored 0, page 3, broker 3 has no node, so the result is 3.
    // If broker 3 already belongs to a node, the non-positive stored value is returned instead.
    if ( nodeBrokerId <= 0 ) {
      int oldConfigBrokerId = serviceConfiguration.getBrokerId( openConfigurationPage(), prpcId );
      // broker Id for the node from the configuration page, used only when no node is associated with it
      if ( oldConfigBrokerId > 0 && streamUtilService.getPrpcId( oldConfigBrokerId ) == null ) {
        nodeBrokerId = oldConfigBrokerId;
      }
    }
    // Callers treat any value of 0 or less as "no broker".
    return nodeBrokerId;
  }

  public boolean isPartOfKafkaCluster( String prpcId ) {
    int brokerId = getBrokerId( prpcId );
    // Requires both a positive broker id and replicas placed on that broker. A node whose broker
    // holds no partitions counts as outside the cluster.
    return brokerId > 0 && streamUtilService.existReplicasOnBroker( brokerId );
  }

  /**
   * Checks if configuration is valid.
   * - A replication factor can't be reduced to 0 value.
   * - If a replication factor is changed, all existing nodes should be in NORMAL state
   *
   * @param configuration - current configuration
   */
  @Override
  public void validateConfiguration( ClipboardPage configuration ) {
    super.validateConfiguration( configuration );
    // Built only from the page, without member info or global settings. That is enough for the
    // replication-factor checks below.
    StreamServiceConfiguration newStreamConfiguration = StreamServiceConfiguration.newBuilder()
        .withServiceConfiguration( configuration )
        .build();

    // Rejects 0 and negative factors, which would leave topics with no replicas.
    if ( newStreamConfiguration.getPreferableReplicationFactor() <= 0 ) {
      throw new StreamServiceException( "Replication factor can't be 0" );
    }
    // The node-state check applies only when the factor actually changes. Example: 2 to 3 with one
    // node JOINING is rejected; 2 to 2 is accepted in any state.
    if ( serviceConfiguration.getPreferableReplicationFactor() !=
        newStreamConfiguration.getPreferableReplicationFactor() ) {
      // all server nodes has to be in normal mode
      Set<MemberInfo> serverNodes = new HashSet<>( getDeployment().getServerNodes() );
      for ( MemberInfo serverNode : serverNodes ) {
        if ( serverNode.getState() != MemberInfo.MemberState.NORMAL ) {
          throw new StreamServiceException( "Cannot change replication factor. Make sure all existing nodes are in NORMAL state" );
        }
      }
    }
  }

  /**
   * What to do when configuration changed
   */
  @Override
  protected void postNoteConfigurationChanged() {
    try {
      // Holding operationLock keeps pulse (tryLock) and stop from running while the configuration
      // is swapped and the factor change is applied.
      operationLock.lock();

      //There is only one supported setting which may be applied on the fly.
      int oldPreferableReplicationFactor = serviceConfiguration.getPreferableReplicationFactor();
      // The whole configuration object is replaced. Of its settings, only a changed replication
      // factor is acted on here; other values are used wherever they are read next.
      ClipboardPage newConfiguration = openConfigurationPage();
      // update configuration if configuration changed
      StreamServiceConfiguration newStreamConfiguration = StreamServiceConfiguration.newBuilder()
          .withMemberInfo( getDeployment().getThisNode() )
          .withServiceConfiguration( newConfiguration )
          .withGlobalSettings( PREngineProvider.getExec().getSettings() )
          .withSecuritySettings( (ClusterConfiguration) PRModulesProvider.get().getCluster().getClusterManager().getClusterConfig() )
          .build();

      serviceConfiguration = newStreamConfiguration;

      // Example: old factor 2, new factor 3. The closure then calls changeReplicationFactor(3)
      // under the named lock.
      if ( oldPreferableReplicationFactor != serviceConfiguration.getPreferableReplicationFactor() ) {
        // executeInPrpcContext provides the PublicAPI needed by executeWithLock.
        executeInPrpcContext( new PrpcRunnable<Object>() {
          @Override
          public Object run( PublicAPI tools ) throws Exception {
            executeWithLock( tools, new StreamServerServiceClosure2x1( this ), STREAM_SERVICE_OPERATION_LOCK );
            return null;
          }
        } );

      }
    } finally {
      operationLock.unlock();
    }
  }

  private boolean isDataLossAllowed() {
    // Levels below 4 permit the start paths that delete foreign data or replace a node with data
    // loss. From 4 up, those paths throw instead.
    return ServiceHelper.getSystemProductionLevel() < 4;
  }

  private void stopWebService() {
    // The field becomes null even when the service was not running, so startWebService will build
    // a fresh instance.
    if ( streamDataSetWebService != null && streamDataSetWebService.isRunning() ) {
      streamDataSetWebService.stop();
    }
    streamDataSetWebService = null;
  }

  private void startWebService( StreamServiceConfiguration configuration ) {
    // Startup disabled stops any running web service. Enabled and already running reuses it.
    // Otherwise a new one is built on this node's address, with an SSL context when SSL is
    // configured.
    if ( configuration.getWebServiceStartup() ) {
      if ( streamDataSetWebService == null || !streamDataSetWebService.isRunning() ) {
        StreamWebServiceConfiguration.Builder configBuilder = StreamWebServiceConfiguration.builder()
            .withHost( getDeployment().getThisNode().getAddress() )
            .withGlobalSettings( PREngineProvider.getExec().getSettings() );

        Optional<KafkaSecurity> security = configuration.getSslConfiguration();
        if ( security.isPresent() ) {
          configBuilder.withSSL( security.get().createSslContext() );
        }
        streamDataSetWebService = StreamDataSetWebService.instantiate( configBuilder.build() );
        streamDataSetWebService.run();
      }
    } else {
      stopWebService();
    }
  }

  private void stopStreamProvider( boolean force ) {
    // Uses getKafka, so stopping before Kafka was ever created still creates it and registers its
    // health checks. force is true only when pulse found an unhealthy broker session.
    Kafka kafka = getKafka();
    kafka.stopKafka( force );
    // A server that is not running stays non-null and is started again by the next startServer.
    if ( server != null && server.isRunning() ) {
      server.stop();
      server = null;
    }
    clusterId = null;
  }

  @Override
  public java.util.Optional<Object> getClusterConfig() {
    // Each call builds a new sync monitor and returns its current cluster status.
    return java.util.Optional.of( new KafkaSyncMonitor( new KafkaCharlatanService( new PegaStreamUtilsDao() ) ).getClusterStatus() );
  }

  private boolean shouldExposeKafkaForStreamAPI() {
    final String internalProvider = "Internal";
    final Settings settings = PREngineProvider.getExec().getSettings();
    // Example: "internal" or "INTERNAL" returns true; any other provider value returns false. A
    // missing setting defaults to Internal.
    String streamAPIProvider = settings.getSetting( "services/stream/provider", internalProvider );
    return streamAPIProvider.equalsIgnoreCase( internalProvider );
  }

  /**
   * Announces kafka bootstrap servers and replication factor in system properties
   */
  private void announceKafkaSettings() {
    // getActiveBrokers ignores its PublicAPI argument, so null is passed.
    Collection<String> bootstrapServers = getActiveBrokers( null );
    announceKafkaSettings( bootstrapServers );
  }

  /**
   * Announces kafka bootstrap servers and replication factor in system properties
   */
  private void announceKafkaSettings( Collection<String> bootstrapServers ) {
    // Does nothing with an external provider or a null list. An empty list, which getActiveBrokers
    // returns on error, sets an empty URL and the factor for 0 brokers. Example: two addresses are
    // joined as "first,second", and the factor is computed for 2 active brokers.
    if ( exposeKafkaForStreamAPI && bootstrapServers != null ) {
      String serversList = Joiner.on( ',' ).join( bootstrapServers );
      System.setProperty( "stream.broker.url", serversList );
      int replicationFactor = getReplicationFactor( null, bootstrapServers.size() );
      System.setProperty( "stream.replication.factor", String.valueOf( replicationFactor ) );
    }
  }

  public void topicConfigurationChanged( String topicName ) {
    getDeployment().broadcastToAll( TopicConfigurationChanged._access$2900( topicName ) );
  }

  public boolean isInMaintenance( PublicAPI tools ) {
    // tools is not used. Maintenance means a partition reassignment is still running.
    return streamUtilService.hasRunningReassignment();
  }

  public int getReplicationFactor( PublicAPI tools, int nrActiveBrokers ) {
    // The preferred factor and the number of active brokers both feed the result, so the announced
    // factor follows the cluster size.
    return streamUtilService.getReplicationFactor( nrActiveBrokers, serviceConfiguration.getPreferableReplicationFactor() );
  }


  public int getTopicPartitionsCount( PublicAPI tools ) {
    return serviceConfiguration.getTopicPartitionsCount();
  }

  public java.util.Optional<TopicDescription> getTopicDescription( String topicName ) {
    return streamUtilService.getTopicDescription( topicName );
  }

  public boolean isDataAccessible( PublicAPI tools, String... topics ) {
    return streamUtilService.isDataAccessible( topics );
  }

  public List<String> getActiveBrokers( PublicAPI tools ) {
    // The internal provider returns broker addresses, in their SSL form when SSL is configured; an
    // error is logged and gives an empty list. An external provider returns one element, the
    // provider type name, not an address.
    if ( shouldExposeKafkaForStreamAPI() ) {
      try {
        return streamUtilService.getActiveBrokersAddresses( serviceConfiguration.getSslConfiguration().isPresent() );
      } catch ( Exception e ) {
        log.error( "An error occurred while getting broker sessions", e );
        return Collections.emptyList();
      }
    } else {
      return Arrays.asList( PRModulesProvider.get().getStreamService().getConfiguration().getProviderType().name() );
    }
  }

  public String getKafkaInstanceName() {
    // Key that pulse invalidates in KafkaInstanceCache when the broker set changes.
    return getServiceName() + "." + getInstanceName();
  }

  public StreamDataSetWebService getStreamDataSetWebService() {
    return streamDataSetWebService;
  }

  public StreamServiceCluster getClusterDescription() {
    // Returns null on any error, for example from broker lookup. Callers such as the pulse log
    // line must accept null.
    try {
      return new StreamServiceCluster( streamUtilService.getActiveBrokers().values(),
          getDeployment().getFunctionalServerNodes(), serviceConfiguration.getSslConfiguration().isPresent() );
    } catch ( Exception e ) {
      log.error( "Failed to retrieve brokers state", e );
      return null;
    }
  }


  /**
   * Stream health monitor checks
   *
   * @return list of health checks
   */
  @Override
  public List<HealthCheck> getHealthMonitorChecks() {
    // A single check that receives this service.
    return Collections.<HealthCheck>singletonList( new HealthMonitorStreamServiceCheck( this ) );
  }

  @Override
  protected String getNodeClassificationTypeFromConfiguration( ClipboardPage configurationPage ) {
    return NODE_CLASSIFICATION_TYPE;
  }

  // accessors used by the operation closures
  static boolean access$1900( StreamServerService service, PublicAPI tools, OperationWithLock.LockedOperation operation, String lockName ) {
    return service.executeWithLock( tools, operation, lockName );
  }

  static boolean access$2000( StreamServerService service, PublicAPI tools, OperationWithLock.LockedOperation operation, String lockName ) {
    return service.executeWithLock( tools, operation, lockName );
  }

  /**
   * Gives the diagnostics closure the diagnostics service.
   */
  static DiagnosticsService access$2800( StreamServerService service ) {
    return service.diagnosticsService;
  }

  /**
   * Applies a changed replication factor to the whole Kafka cluster: every topic is reassigned over
   * the brokers holding data with the factor now configured. Runs under the stream service
   * operation lock, so one node does it.
   */
  private class StreamServerServiceClosure2x1 implements OperationWithLock.LockedOperation {
    StreamServerServiceClosure2x1( PrpcRunnable<Object> configurationChange ) {
    }

    @Override
    public void execute( PublicAPI tools ) {
      // Reads the factor already stored by postNoteConfigurationChanged before this closure was
      // scheduled.
      log.info( SLF4JLog.FORCE_LOGGING_MARKER, "Stream service replication factor changed to {}", serviceConfiguration.getPreferableReplicationFactor() );
      streamUtilService.changeReplicationFactor( serviceConfiguration.getPreferableReplicationFactor() );
    }
  }

  /**
   * Client start: no broker runs on this node, it only announces the brokers of the cluster and
   * the replication factor to the Stream API clients of this node.
   */
  private class StreamServerServiceStreamServiceStartOperationClosure implements DataEmitter<Void> {
    StreamServerServiceStreamServiceStartOperationClosure( StreamServiceStartOperation operation ) {
    }

    @Override
    public void emit( PublicAPI tools, DataSubscriber<Void> subscriber ) throws Throwable {
      // Announces using the current active brokers, then completes. Nothing is started on this
      // node.
      announceKafkaSettings();
      subscriber.onCompleted( tools );
    }
  }

  /**
   * Decommissions this node under the stream service operation lock: the partitions of its broker
   * are reassigned to the other brokers holding data, the replicas are waited for, Kafka and the
   * coordination server stop and the broker is no longer associated with this node. The node leaves
   * the service (LEAVING, then STOPPED, or LEAVING_FAILED when the decommission fails).
   */
  private class StreamServerServiceStreamServiceDecommissionOperationClosure implements DataEmitter<Void> {
    StreamServerServiceStreamServiceDecommissionOperationClosure( StreamServiceDecommissionOperation operation ) {
    }

    @Override
    public void emit( PublicAPI tools, DataSubscriber<Void> subscriber ) throws Throwable {
      // Captured before the lock so the log and the broker lookup refer to this node.
      final String prpcId = getDeployment().getThisNode().getPrpcId();
      log.info( SLF4JLog.FORCE_LOGGING_MARKER, "Decommissioning stream service node {}", prpcId );
      // Set before taking the lock. While this node is LEAVING, isAvailable reports decommission
      // as unavailable for the cluster.
      updateStateTo( MemberInfo.MemberState.LEAVING );
      try {
        boolean locked = access$1900( StreamServerService.this, tools, lockedTools -> {
          int brokerId = getBrokerId( prpcId );
          if ( brokerId > 0 ) {
            // Partitions are moved off before the broker stops, so the waitForSync below runs
            // while this broker can still serve data for the new replicas.
            streamUtilService.executeReassignmentExcludingBroker( brokerId, serviceConfiguration.getPreferableReplicationFactor() );
            new KafkaSyncMonitor( new KafkaCharlatanService( new PegaStreamUtilsDao() ) )
                .waitForSync( serviceConfiguration.getBrokerSyncTimeout(), serviceConfiguration.getBrokerSyncHangTimeout() );
          }
          try {
            // Nested inside the named lock so pulse, which only tries operationLock, skips instead
            // of restarting the broker during the stop.
            operationLock.lock();
            stopWebService();
            stopStreamProvider( false );
          } finally {
            operationLock.unlock();
          }
          if ( brokerId > 0 ) {
            // The association is removed only after Kafka has stopped, so a later start on another
            // node cannot see this broker id as free while it is still running.
            streamUtilService.deletePrpcBroker( brokerId, prpcId );
          }
        }, STREAM_SERVICE_OPERATION_LOCK );
        // A false result means the lock was not taken. The exception goes to the catch below and
        // sets LEAVING_FAILED.
        if ( !locked ) {
          throw new StreamServiceException( "Unable to obtain the stream service operation lock" );
        }
        updateStateTo( MemberInfo.MemberState.STOPPED );
      } catch ( Throwable t ) {
        // Pulse treats LEAVING_FAILED like NORMAL. A broker left stopped by a failed decommission
        // is marked STOPPED on the next pulse.
        updateStateTo( MemberInfo.MemberState.LEAVING_FAILED, t );
        throw t;
      }
      subscriber.onCompleted( tools );
    }
  }

  /**
   * Takes an unreachable node out of the Kafka cluster under the stream service operation lock:
   * the partitions of its broker are reassigned to the other brokers holding data and its broker is
   * no longer associated with it.
   */
  private class StreamServerServiceStreamServiceDecommissionOperationClosure2 implements DataEmitter<Void> {
    private final MemberInfo member;

    StreamServerServiceStreamServiceDecommissionOperationClosure2( StreamServiceDecommissionOperation operation, MemberInfo member ) {
      this.member = member;
    }

    @Override
    public void emit( PublicAPI tools, DataSubscriber<Void> subscriber ) throws Throwable {
      // Unlike the local path, there is no state change, no sync wait and no local stop. Only the
      // partitions move and the association is removed.
      log.info( SLF4JLog.FORCE_LOGGING_MARKER, "Removing unreachable stream service node {}", member.getPrpcId() );
      boolean locked = access$2000( StreamServerService.this, tools, lockedTools -> {
        // Looks up the broker by the unreachable member's id, not this node's.
        int brokerId = getBrokerId( member.getPrpcId() );
        if ( brokerId > 0 ) {
          streamUtilService.executeReassignmentExcludingBroker( brokerId, serviceConfiguration.getPreferableReplicationFactor() );
          streamUtilService.deletePrpcBroker( brokerId, member.getPrpcId() );
        }
      }, STREAM_SERVICE_OPERATION_LOCK );
      if ( !locked ) {
        throw new StreamServiceException( "Unable to obtain the stream service operation lock" );
      }
      subscriber.onCompleted( tools );
    }
  }

  /**
   * Advanced diagnostics of this node: an archive of the Kafka JMX metrics (while Kafka runs as a
   * broker here), the Kafka application logs and the stream service tables; its path is emitted.
   * The logs of an unreachable node cannot be read from here.
   */
  private class StreamServerServiceStreamServiceGetDiagnosticsOperationClosure implements DataEmitter<String> {
    private final StreamServiceGetDiagnosticsOperation operation;

    StreamServerServiceStreamServiceGetDiagnosticsOperationClosure( StreamServiceGetDiagnosticsOperation operation ) {
      this.operation = operation;
    }

    @Override
    public void emit( PublicAPI tools, DataSubscriber<String> subscriber ) throws Throwable {
      // A non-null member means the request was made for an unreachable node.
      if ( operation.getMember() != null ) {
        throw new StreamServiceException( String.format( "Node [%s] is unreachable, its advanced diagnostics cannot be collected", operation.getMember().getPrpcId() ) );
      }
      String kafkaJmx = null;
      // Reads the field instead of calling getKafka, so diagnostics never create Kafka. JMX is
      // collected only while it runs as a broker; otherwise null is passed.
      if ( kafka != null && kafka.getState() == State.RunningAsBroker ) {
        kafkaJmx = kafka.getAllJmxMetricsValues().toString();
      }
      // The emitted value is the archive path returned by the diagnostics service.
      String archive = access$2800( StreamServerService.this ).createAdvancedDiagnosticsArchive( kafkaJmx, serviceConfiguration.getAppLogDir() );
      subscriber.onNext( tools, archive );
      subscriber.onCompleted( tools );
    }
  }

  /**
   * Message telling the nodes that the configuration of a topic changed. No part shows its content
   * or who handles it.
   */
  private static final class TopicConfigurationChanged {
    static Serializable _access$2900( String topicName ) {
      throw new UnsupportedOperationException( "TopicConfigurationChanged._access$2900: not shipped" );
    }
  }

  private class StreamServiceStopOperation extends StopOperation {
    private StreamServiceStopOperation( AbstractDsmService service ) {
      super( service );
    }

    @Override
    public DataObservable<Void> stop( final boolean clientMode ) {
      // In client mode no broker runs here, so the emitter only completes.
      return DataObservables.create( new DataEmitter<Void>() {
        @Override
        public void emit( PublicAPI tools, DataSubscriber<Void> subscriber ) throws Throwable {
          log.info( "Stream service stop operation requested with client mode [{}]", clientMode );
          if ( !clientMode ) {
            try {
              // Held across the sync wait and the stop so a pulse cannot restart the broker in
              // between.
              operationLock.lock();
              waitForKafkaSync( tools );
              // A non-forced stop, unlike the forced stop pulse uses for an unhealthy session.
              stopStreamProvider( false );
            } finally {
              operationLock.unlock();
            }
          }
          subscriber.onCompleted( tools );
        }
      } );
    }

    private void waitForKafkaSync( PublicAPI tools ) {
      // Waits only when waiting is configured, the coordination server is running and at least one
      // broker is active. Otherwise the stop goes ahead at once.
      if ( serviceConfiguration.getBrokerWaitSyncOnShutdown() && server != null
          && server.isRunning() && !getActiveBrokers( tools ).isEmpty() ) {
        KafkaSyncMonitor syncMonitor = new KafkaSyncMonitor(
            new KafkaCharlatanService( new PegaStreamUtilsDao() ) );
        try {
          syncMonitor.waitForSync( serviceConfiguration.getBrokerSyncTimeout(),
              serviceConfiguration.getBrokerSyncHangTimeout() );
        } catch ( StreamServiceException | InterruptedException e ) {
          // A sync failure or interruption is logged with the cluster status and the stop still
          // continues. Other exceptions leave emit through the finally above.
          log.error( syncMonitor.getClusterStatus().toString(), e );
        }
      }
    }
  }

  private class StreamServicePulseOperation extends PulseOperation {
    @Override
    public DataObservable<Void> pulse() {
      return DataObservables.create( new DataEmitter<Void>() {
        @Override
        public void emit( PublicAPI tools, DataSubscriber<Void> subscriber ) throws Throwable {
          // tryLock makes a pulse skip, not wait, while start-related, stop, decommission or
          // configuration work holds the lock.
          if ( operationLock.tryLock() ) {
            try {
              // Session status is computed from the live broker map and compared with what the
              // monitor saw on earlier pulses.
              KafkaSessionMonitor.Status sessionStatus = kafkaSessionMonitor.updateAndGetStatus( streamUtilService.getActiveBrokers() );
              if ( sessionStatus.isClusterUpdated() ) {
                // When the broker set changed, the cached Kafka instance for this service is
                // dropped so the next use rebuilds it against the new brokers.
                KafkaInstanceCache.getInstance().invalidate( getKafkaInstanceName() );
              }
              // Announces the addresses just obtained, without another broker lookup.
              announceKafkaSettings( sessionStatus.getActiveBrokersAddresses() );
              final MemberInfo.MemberState memberState = getMemberState();
              if ( memberState == MemberInfo.MemberState.CLIENT ) {
                // Client nodes stop after announcing. The finally still completes the subscriber
                // and releases the lock.
                return;
              }

              if ( ServiceHelper.nodeIsUsable() ) {
                // Turns on the delayed topic provider once this node is usable.
                DelayedDeploymentTopicProvider.getInstance().enable();
              }

              log.debug( "Executing stream service pulse operation" );
              updateState( tools, memberState, sessionStatus );
              // Passes the kafka field, which is null if Kafka was never created on this node.
              alertService.alertForOfflineAndUnderReplicatedPartitions( kafka );
            } catch ( Throwable t ) {
              // Any failure, including a failed restart, clears the session monitor. The exception
              // is logged and not passed to the subscriber.
              kafkaSessionMonitor.reset();
              log.warn( "Error while executing stream service pulse operation. Will try again on next pulse", t );
            } finally {
              log.debug( "Finished executing stream service pulse operation" );
              // Completion always happens, so a failed pulse never reports an error to the
              // subscriber.
              subscriber.onCompleted( tools );
              operationLock.unlock();
            }
          } else {
            log.info( "Pulse operation requested with already running operation. Not performing pulse" );
            subscriber.onCompleted( tools );
          }
        }
      } );
    }

    @Override
    public long getPulseInterval() {
      // 60 seconds, as milliseconds.
      return TimeUnit.SECONDS.toMillis( 60 );
    }

    @Override
    public boolean shouldPulseForState( MemberInfo.MemberState s ) {
      // STOPPED nodes also pulse so they keep refreshing sessions and announced settings.
      // updateState does nothing for that state.
      if ( s == MemberInfo.MemberState.STOPPED ) {
        return true;
      }
      return super.shouldPulseForState( s );
    }

    private void updateState( PublicAPI tools, MemberInfo.MemberState state, KafkaSessionMonitor.Status sessionStatus ) {
      switch ( state ) {
        // Only NORMAL and LEAVING_FAILED are checked; every other state leaves the broker alone.
        case NORMAL:
        case LEAVING_FAILED:
          boolean isStopped = server == null || !server.isRunning();
          State kafkaState = State.NotConnected;
          if ( kafka != null ) {
            kafkaState = kafka.getState();
          }
          // Example: Kafka RunningAsBroker with a healthy session keeps isStopped false, and
          // nothing happens. The same state with an unhealthy session, or any not-running state,
          // marks it stopped.
          switch ( kafkaState ) {
            case NotConnected:
            case NotRunning:
            case ServerNotRunning:
              isStopped = true;
              break;
            default:
              if ( sessionStatus.isUnhealthy() ) {
                log.info( SLF4JLog.FORCE_LOGGING_MARKER, "Broker unhealthy state detected. Attempt to re-initialise stream service" );
                isStopped = true;
              }
          }
          if ( isStopped ) {
            try {
              // force is true only for the unhealthy case, when a normal shutdown may not finish.
              stopStreamProvider( sessionStatus.isUnhealthy() );
            } finally {
              // In a finally so the node is marked STOPPED even if stopping throws. The exception
              // then reaches pulse's catch, which resets the session monitor.
              log.error( "Unexpected broker state {}, current env {}", state, getClusterDescription() );
              updateStateTo( MemberInfo.MemberState.STOPPED, "Stream service process has terminated" );
            }

            // Only an unhealthy session triggers an automatic restart. A broker found not running
            // is left STOPPED.
            if ( sessionStatus.isUnhealthy() ) {
              kafkaSessionMonitor.reset();
              StartOperation startOperation = (StartOperation) supportedOperations.get( "Start" );
              // A forced bootstrap through the registered Start operation, awaited while
              // operationLock is held, so no other pulse or stop runs until the restart ends.
              startOperation.bootstrap( StartOperation.BootstrapMode.FORCE, null ).await( tools );
            }
          }
          break;
        default:
          break;
      }
    }
  }

  private class StreamServiceGetMonitoringOperation extends GetMonitoringOperation {
    private static final String MONITORING_CLASS = "Embed-Decision-Service-Monitoring-StreamService";

    public StreamServiceGetMonitoringOperation( MemberInfo node ) {
      super( StreamServerService.this, node );
    }

    @Override
    protected ClipboardPage getMonitoringPage( PublicAPI tools ) throws Exception {
      ClipboardPage clipboardPage = tools.createPage( MONITORING_CLASS, "" );
      // A null member means this node. For an unreachable node the page is returned empty.
      if ( member == null ) {
        // Client nodes run no broker and get an empty page.
        if ( getMemberState() == MemberInfo.MemberState.CLIENT || getMemberState() == MemberInfo.MemberState.CLIENT_UNINITIALIZED ) {
          return clipboardPage;
        }
        // getKafka creates Kafka if needed. Metrics are added only while it runs as a broker.
        Kafka kafka = getKafka();
        if ( kafka.getState() == State.RunningAsBroker ) {
          MetricGroup<Metric> metrics = getKafka().getDefinedMetricsValues();
          MetricUtils.addMetricToPage( tools, clipboardPage, metrics, healthChecks );
        }
      }
      return clipboardPage;
    }

    @Override
    protected NodeAwareServiceOperation<Monitoring> newUnreachableInstance( MemberInfo node ) {
      return new StreamServiceGetMonitoringOperation( node );
    }
  }

  private class StreamServiceDecommissionOperation extends DecommissionOperation {
    public StreamServiceDecommissionOperation( AbstractDsmService service, MemberInfo member ) {
      super( service, member );
    }

    @Override
    protected DataObservable<Void> decommissionLocal() {
      //data observer to enable completion of decommission task
      return DataObservables.create( new StreamServerServiceStreamServiceDecommissionOperationClosure( this ) );
    }

    @Override
    protected DataObservable<Void> decommissionUnreachable( final MemberInfo member ) {
      return DataObservables.create( new StreamServerServiceStreamServiceDecommissionOperationClosure2( this, member ) );
    }

    @Override
    protected NodeAwareServiceOperation<Void> newUnreachableInstance( MemberInfo node ) {
      return new StreamServiceDecommissionOperation( service, node );
    }

    @Override
    public boolean isAvailable( Set<MemberInfo> clusterState ) {
      // Example: if one member is JOINING, decommission is unavailable. With all members NORMAL or
      // UNREACHABLE, it is available.
      final EnumSet<MemberInfo.MemberState> unavailableStates = EnumSet.of( MemberInfo.MemberState.LEAVING, MemberInfo.MemberState.JOINING, MemberInfo.MemberState.PENDING_JOINING );
      for ( MemberInfo member : clusterState ) {
        if ( unavailableStates.contains( member.getState() ) ) {
          return false;
        }
      }
      return true;
    }
  }

  private static String getNetworkInterface() {
    // Static, so it does not depend on instance fields. It resolves the system default address
    // used by the deployment.
    return NetworkInterfaceResolver.systemDefault().resolve();
  }

  private class StreamServiceGetDiagnosticsOperation extends GetAdvancedDiagnosticsOperation {

    public StreamServiceGetDiagnosticsOperation( MemberInfo node ) {
      super( StreamServerService.this, node );
    }

    @Override
    public DataObservable<String> getAdvancedDiagnostics() {
      return DataObservables.create( new StreamServerServiceStreamServiceGetDiagnosticsOperationClosure( this ) );
    }

    private MemberInfo getMember() {
      // Exposes the inherited member to the diagnostics closure; null means this node.
      return member;
    }

    @Override
    protected NodeAwareServiceOperation<String> newUnreachableInstance( MemberInfo node ) {
      return new StreamServiceGetDiagnosticsOperation( node );
    }
  }

  private class StreamServiceStartOperation extends StartOperation {
    /**
     * Reads and writes the per-folder metadata that ties Kafka data to a node and a cluster.
     */
    private DataFolderMetaInfo dataFolderMetaInfo = new DataFolderMetaInfo();

    public StreamServiceStartOperation( AbstractDsmService service ) {
      super( service );
    }

    @Override
    public DataObservable<Void> startClient() {
      return DataObservables.create( new StreamServerServiceStreamServiceStartOperationClosure( this ) );
    }

    private java.util.Optional<DataFolderMetaInfo.MetaInfo> resolveAndVerifyPrpcMetaInfo() {
      // The base log paths are comma-separated. Example: "a,b" gives two folders to check.
      String[] kafkaDataPaths = serviceConfiguration.getBaseLogPaths().split( "," );
      java.util.Optional<DataFolderMetaInfo.MetaInfo> metaInfo = dataFolderMetaInfo.resolvePrcpMetaInfo( kafkaDataPaths );
      // Only a non-empty cluster id in the folder that differs from the current one counts as
      // foreign data. A missing id is accepted.
      if ( metaInfo.isPresent() && metaInfo.get().getClusterId() != null ) {
        String clusterIdFromDataFolder = metaInfo.get().getClusterId();
        // getClusterId may create the cluster id if none exists yet.
        String clusterId = getClusterId();
        if ( clusterIdFromDataFolder != null && !clusterIdFromDataFolder.isEmpty() &&
            !clusterIdFromDataFolder.equals( clusterId ) ) {
          //if data detected is not empty - throw exception
          if ( !isDataLossAllowed() || !streamUtilService.getBrokersWithData().isEmpty() ) {
            throw new StreamServiceException( String.format( "Kafka data  belongs to a node %s from the different cluster %s", metaInfo.get().getPrpcId(), metaInfo.get().getClusterId() ) );
          }

          //otherwise just remove data
          log.warn( SLF4JLog.FORCE_LOGGING_MARKER, "Detected stream data belongs to unknown cluster {}, current cluster {}.", clusterIdFromDataFolder, clusterId );
          log.warn( SLF4JLog.FORCE_LOGGING_MARKER, "Deleting stream data from unknown cluster." );
          getKafka().deleteData();
          // Read again after deletion, so the caller sees the state of the cleared folders.
          metaInfo = dataFolderMetaInfo.resolvePrcpMetaInfo( kafkaDataPaths );
        }
      }
      return metaInfo;
    }

    private java.util.Optional<Integer> resolveBrokerMetaId() {
      // Broker id recorded in the data folders, if any, used to detect a volume taken from another
      // node.
      return dataFolderMetaInfo.resolveBrokerMetaId( serviceConfiguration.getBaseLogPaths().split( "," ) );
    }


    /**
     * Writes the same metadata into every data path.
     */
    public void writePrpcMetaInfo( Path[] dataPath, DataFolderMetaInfo.MetaInfo metaInfo ) {
      for ( Path path : dataPath ) {
        dataFolderMetaInfo.writePrcpMetaInfo( path.toFile(), metaInfo );
      }
    }

    private ServiceBrokerInfo getServiceBrokerInfoFromStatefulId( String statefulId ) {
      // A blank or null stateful id skips this source. A positive stored broker id is taken with
      // no replacement.
      if ( !StringUtils.isBlank( statefulId ) ) {
        log.info( SLF4JLog.FORCE_LOGGING_MARKER, "Node stateful id {}", statefulId );
        int brokerId = streamUtilService.getBrokerId( statefulId );
        if ( brokerId > 0 ) {
          log.info( SLF4JLog.FORCE_LOGGING_MARKER, "Node stateful id {} is associated with Kafka broker {}", statefulId, brokerId );
          return new ServiceBrokerInfo( brokerId, null );
        } else {
          log.info( SLF4JLog.FORCE_LOGGING_MARKER, "Node stateful id {} is not associated with Kafka broker", statefulId );
        }
      }
      return null;
    }

    private ServiceBrokerInfo getServiceBrokerInfoFromMetadata( String prpcId, java.util.Optional<DataFolderMetaInfo.MetaInfo> metaInfo, java.util.Optional<Integer> brokerMetaId ) {
      String replacementNodeId = null;

      // for case data was loaded into node from another one
      if ( brokerMetaId.isPresent() ) {
        int nodeBrokerId = streamUtilService.getBrokerIdFromPrpcId( prpcId );
        // Example: this node is tied to broker 5 but the volume says 7. If broker 5 holds
        // replicas, start is refused; otherwise 7 is used.
        if ( nodeBrokerId > 0 && !brokerMetaId.get().equals( nodeBrokerId ) ) {
          if ( streamUtilService.existReplicasOnBroker( nodeBrokerId ) ) {
            throw new StreamServiceException( String.format( "This node is associated with Kafka broker [%d], but attached volume contains data from node [%s] of broker [%d]",
                nodeBrokerId, streamUtilService.getPrpcId( brokerMetaId.get() ), brokerMetaId.get() ) );
          }
        }

        // The owner of the volume comes from the folder metadata when present, otherwise from the
        // node stored for that broker id.
        String prpcBrokerMetaId = metaInfo.isPresent() ? metaInfo.get().getPrpcId() : streamUtilService.getPrpcId( brokerMetaId.get() );

        // Example: the volume belongs to another node with broker 7. If broker 7 is active
        // elsewhere, start is refused as a duplicate; otherwise this node replaces that one.
        if ( prpcBrokerMetaId != null && !prpcBrokerMetaId.equals( prpcId ) ) {
          if ( streamUtilService.getActiveBrokers().containsKey( brokerMetaId.get() ) ) {
            throw new StreamServiceException( String.format( "Exist running Kafka broker with same id %s on node %s", brokerMetaId.get(), prpcBrokerMetaId ) );
          }
          // node id does not match to id specified in node metainfo,
          // replacement or attach data from another node happened
          replacementNodeId = prpcBrokerMetaId;
          log.info( SLF4JLog.FORCE_LOGGING_MARKER, "Stream service node {} will be replaced by this node", replacementNodeId );
        }
        // The volume's broker id is used even when no owner is known.
        return new ServiceBrokerInfo( brokerMetaId.get(), replacementNodeId );
      }
      return null;
    }

    private ServiceBrokerInfo getServiceBrokerInfoFromCharlatan( String prpcId ) {
      // Uses the stored association, falling back to the configuration page as getBrokerId does.
      int brokerId = getBrokerId( prpcId );
      if ( brokerId > 0 ) {
        return new ServiceBrokerInfo( brokerId, null );
      }
      return null;
    }

    private ServiceBrokerInfo getServiceBrokerInfoFromReplacement( String replacesPrpcId ) {
      if ( replacesPrpcId != null ) {
        int brokerId = getBrokerId( replacesPrpcId );
        if ( brokerId > 0 ) {
          String replacementNodeId = replacesPrpcId;
          // A node whose data is not accessible can be replaced only at levels where data loss is
          // allowed; otherwise start fails.
          if ( !streamUtilService.isDataAccessible() ) {
            //data is not accessible - it cannot be replaced when data loss is not allowed
            if ( !isDataLossAllowed() ) {
              throw new StreamServiceException( String.format( "The node [%s] can't be replaced in current production level as data will be lost", replacementNodeId ) );
            }
            log.warn( "Node [{}] will be replaced with data loss", replacementNodeId );
          }
          return new ServiceBrokerInfo( brokerId, replacementNodeId );
        } else {
          log.info( SLF4JLog.FORCE_LOGGING_MARKER, "Node {} isn't associated with Kafka broker", replacesPrpcId );
        }
      }
      return null;
    }

    private ServiceBrokerInfo getNodeBrokerInfo( String statefulId, String prpcId, String replacesPrpcId ) {

      // meta info from the attached data folders
      java.util.Optional<DataFolderMetaInfo.MetaInfo> metaInfo = resolveAndVerifyPrpcMetaInfo();
      java.util.Optional<Integer> brokerMetaId = resolveBrokerMetaId();

      // Sources are tried in order: stateful id, volume metadata, stored association, configured
      // replacement, single offline broker, new id. The first non-null result wins.
      ServiceBrokerInfo serviceBrokerInfo = getServiceBrokerInfoFromStatefulId( statefulId );

      if ( serviceBrokerInfo == null ) {
        // broker id from the data volume attached to this node
        serviceBrokerInfo = getServiceBrokerInfoFromMetadata( prpcId, metaInfo, brokerMetaId );
      }

      if ( serviceBrokerInfo == null ) {
        // broker id known for this node
        serviceBrokerInfo = getServiceBrokerInfoFromCharlatan( prpcId );
      }

      if ( serviceBrokerInfo == null && replacesPrpcId != null ) {
        // happens when replacement node has no volume with data attached
        log.info( SLF4JLog.FORCE_LOGGING_MARKER, "Stream service node is configured to replace {}, although no volume with Kafka data is attached", replacesPrpcId );
        serviceBrokerInfo = getServiceBrokerInfoFromReplacement( replacesPrpcId );
      }

      // Recovery only when data loss is allowed.
      if ( serviceBrokerInfo == null && isDataLossAllowed() ) {
        // recovery mode: take over the single offline broker
        Set<Integer> brokers = streamUtilService.getBrokersWithData();
        // Example: exactly broker 4 holds data and no broker is active. If its node is absent from
        // the server nodes or is UNREACHABLE, this node takes broker 4 and replaces that node.
        if ( brokers.size() == 1 && streamUtilService.getActiveBrokers().isEmpty() ) {
          //single instance stopped
          Integer offlineBrokerId = brokers.iterator().next();
          String offlineBrokerPrpcId = streamUtilService.getPrpcId( offlineBrokerId );
          java.util.Optional<MemberInfo> offlineBrokerPrpcInfo = getDeployment().getServerNodes().stream().filter( s -> s.getPrpcId().equals( offlineBrokerPrpcId ) ).findAny();
          if ( !offlineBrokerPrpcInfo.isPresent() || offlineBrokerPrpcInfo.get().getState().equals( MemberInfo.MemberState.UNREACHABLE ) ) {
            log.info( SLF4JLog.FORCE_LOGGING_MARKER, "Stream service node will replace {} with data loss", offlineBrokerPrpcId );
            serviceBrokerInfo = new ServiceBrokerInfo( offlineBrokerId, offlineBrokerPrpcId );
          }
        }
      }

      if ( serviceBrokerInfo == null ) {
        //happens for new broker
        int brokerId = streamUtilService.generateBrokerId( statefulId, prpcId );
        serviceBrokerInfo = new ServiceBrokerInfo( brokerId, null );
      }
      return serviceBrokerInfo;
    }

    @Override
    public DataObservable<Void> startServer( String replacesNode ) {
      return DataObservables.create( new DataEmitter<Void>() {
        @Override
        public void emit( PublicAPI tools, DataSubscriber<Void> subscriber ) throws Throwable {
          try {
            // A node without a stateful id passes null, which makes
            // getServiceBrokerInfoFromStatefulId skip.
            String statefulId = ServiceHelper.getNodeStatefulId().orElse( null );
            String prpcId = getDeployment().getThisNode().getPrpcId();
            // An already running server is only logged. Broker resolution and bootstrap below
            // still run.
            if ( server != null && server.isRunning() ) {
              log.warn( "Stream service is already running" );
            } else {
              // Built once and reused. stopStreamProvider sets it to null only when it was
              // running.
              if ( server == null ) {
                CharlatanServerBuilder builder = new CharlatanServerBuilder();
                server = builder.setHost( serviceConfiguration.getKeeperAddress() )
                    .setPort( serviceConfiguration.getKeeperPort() )
                    .setId( prpcId )
                    .setWorkerCount( 5 )
                    .setThreadFactory( new PrpcThreadFactory( null, "charlatan" ) )
                    .setNodeDao( new PegaNodeDao() )
                    .setWatchService( new WatchServiceImpl( new PegaNodeUpdateDao(), new PrpcThreadFactory( null, "charlatan-watcher" ) ) )
                    .setSessionDao( new PegaSessionDao() )
                    .build();
              }
              server.start();
            }

            ServiceBrokerInfo serviceBrokerInfo = getNodeBrokerInfo( statefulId, prpcId, replacesNode );
            // A broker with no data yet may join only if the cluster has no data or no offline
            // brokers. Otherwise the offline brokers and their nodes are listed so their volume
            // can be reattached.
            if ( !streamUtilService.getBrokersWithData().contains( serviceBrokerInfo.brokerId ) ) {
              //no data for this broker yet. check if cluster has data on offline brokers
              StreamUtilServiceImpl.KafkaClusterBalanceOverview clusterOverview = streamUtilService.getKafkaClusterBalanceOverview();
              if ( clusterOverview.hasData() && !clusterOverview.getOfflineBrokers().isEmpty() ) {
                log.info( SLF4JLog.FORCE_LOGGING_MARKER, "Kafka cluster has to be re-balanced. Current cluster state {}", clusterOverview.toString() );
                // already exist data. cannot add new instance to cluster
                throw new StreamServiceException( String.format( "Cannot add new node. Make sure all listed nodes are available or reattach the volume from one of these nodes to this node.%n %s",
                    getBrokerDescription( clusterOverview.getOfflineBrokers() ) ) );
              }
            }
            Kafka kafka = getKafka();
            // bootstrap broker id and metadata file to broker logs directory
            kafka.bootstrap( serviceBrokerInfo.brokerId );
            // Records this node and the cluster id in each data folder, which the meta-info checks
            // read at the next start.
            writePrpcMetaInfo( kafka.getDataPaths(), new DataFolderMetaInfo.MetaInfo( prpcId, getClusterId() ) );
            // Stores the association so getBrokerId and later starts find this broker for the
            // node.
            streamUtilService.updatePrpcBroker( serviceBrokerInfo.brokerId, statefulId, prpcId );
            StreamUtilServiceImpl.KafkaClusterBalanceOverview balanceState = streamUtilService.getKafkaClusterBalanceOverview();
            if ( !balanceState.isBalanced() ) {
              // Rebalancing runs only with no offline brokers; otherwise it is postponed and
              // logged. A reassignment failure becomes a start failure.
              if ( balanceState.getOfflineBrokers().isEmpty() ) {
                log.info( SLF4JLog.FORCE_LOGGING_MARKER, "Kafka cluster has to be re-balanced, current cluster state {} ", balanceState.toString() );
                try {
                  int brokerId = serviceBrokerInfo.brokerId;
                  streamUtilService.executeReassignmentIncludingBroker( brokerId, serviceConfiguration.getPreferableReplicationFactor() );
                } catch ( Exception e ) {
                  throw new StreamServiceException( "Cannot complete data reassignment required for the node. Make sure all existing nodes are in NORMAL state.", e );
                }
              } else {
                log.warn( SLF4JLog.FORCE_LOGGING_MARKER, "Stream service postpones Kafka cluster re-balancing as exist offline broker(s). Current cluster state {}", balanceState.toString() );
              }
            }
            // Clients on this node learn the broker set, now including this broker.
            announceKafkaSettings();
            // Tells the session monitor which broker is local, for its later health checks.
            kafkaSessionMonitor.setBrokerDetails( serviceBrokerInfo.brokerId );
            startWebService( serviceConfiguration );
            subscriber.onCompleted( tools );
          } catch ( Exception e ) {
            // Any Exception stops Kafka and the coordination server and clears the cluster id
            // before rethrowing, so a failed start leaves no half-started broker.
            stopStreamProvider( false );
            throw e;
          }
        }
      } );
    }

    @Override
    protected boolean allowParallelStartup() {
      // Tells the base start operation that this service does not allow parallel startup.
      return false;
    }

    private String getBrokerDescription( Set<Integer> brokers ) {
      // Broker ids map to their node ids; a broker with no stored node maps to null.
      Map<Integer, String> prpcBrokers = new HashMap<>();
      for ( int brokerId : brokers ) {
        String prpcId = streamUtilService.getPrpcId( brokerId );
        prpcBrokers.put( brokerId, prpcId );
      }
      return StreamServiceCluster.getBrokerDescription( prpcBrokers, getDeployment().getServerNodes() );
    }

    /**
     * service broker config
     */
    class ServiceBrokerInfo {
      /**
       * Kafka broker id this node runs with.
       */
      int brokerId;
      /**
       * Id of the node whose broker this node takes over, or null when none.
       */
      String replacementNode;

      public ServiceBrokerInfo( int brokerId, String replacementNode ) {
        this.brokerId = brokerId;
        this.replacementNode = replacementNode;
      }
    }
  }

}
