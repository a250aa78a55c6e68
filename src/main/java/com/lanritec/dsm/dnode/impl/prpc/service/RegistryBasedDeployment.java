/*
 * Keeps one service instance's view of cluster membership in step with a service registry and
 * carries its messages between nodes. The local node registers a registry session while it is in
 * server mode and drops it otherwise (updateMemberState). Registry topology callbacks (onChange)
 * replace the cached topology and tell the member-changed listeners which members joined, left or
 * changed state. getServerNodes reuses that cache until UPDATE_INTERVAL has passed. Broadcasts go
 * out on a per-service messaging topic whose handler filters by recipient, while postMessage runs
 * PostMessageJob on a single cluster member; shutdown removes the handler, listener and session
 * that construction and registration set up.
 */
package com.lanritec.dsm.dnode.impl.prpc.service;

import static java.util.stream.Collectors.collectingAndThen;
import static java.util.stream.Collectors.toMap;
import static java.util.stream.Collectors.toSet;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Equivalence;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.lanritec.decision.dsm.util.AlertUtils;
import com.lanritec.dsm.dnode.api.prpc.service.AbstractDsmService;
import com.lanritec.dsm.dnode.api.prpc.service.CallableMessage;
import com.lanritec.dsm.dnode.api.prpc.service.DsmService;
import com.lanritec.dsm.dnode.api.prpc.service.MemberInfo;
import com.lanritec.dsm.dnode.api.prpc.service.ServiceDeployment;
import com.lanritec.dsm.dnode.api.prpc.service.operation.StartOperation;
import com.lanritec.dsm.dnode.api.prpc.service.operation.StopOperation;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.api.stream.DataObservables;
import com.lanritec.dsm.dnode.util.PrpcRunnable;
import com.lanritec.belvarex.cluster.external.PRPCTask;
import com.lanritec.belvarex.priv.logging.SLF4JLog;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.BuildInfo;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;
import com.lanritec.platform.messaging.messagebus.IMessenger;
import com.lanritec.platform.messaging.messagebus.Message;
import com.lanritec.platform.messaging.messagebus.MessageHandler;
import com.lanritec.platform.serviceregistry.RegistryException;
import com.lanritec.platform.serviceregistry.ServiceDefinition;
import com.lanritec.platform.serviceregistry.ServiceRegistry;
import com.lanritec.platform.serviceregistry.TopologyChangedListener;
import com.lanritec.platform.serviceregistry.session.SafeModeListener;
import com.lanritec.platform.serviceregistry.session.Session;
import com.lanritec.platform.serviceregistry.session.SessionException;

import java.io.Serializable;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link ServiceDeployment} implementation that uses a {@link ServiceRegistry} for discovery and cluster topology
 * management
 * <p>
 * Uses PRPCTask to post messages to other nodes in the cluster.
 */
public class RegistryBasedDeployment implements ServiceDeployment, TopologyChangedListener, SafeModeListener {

  private static final Logger log = LoggerFactory.getLogger(RegistryBasedDeployment.class);

  /**
   * Timeout handed to the registry in every service definition this node registers.
   */
  static final long TIMEOUT = 90L;
  /**
   * Minimum age of the cached topology before getServerNodes asks the registry again; with a last
   * update at t=0s, calls up to and including t=5s reuse the cache (isAfter is strict) and a call
   * at t=5.001s refreshes.
   */
  static final Duration UPDATE_INTERVAL = Duration.ofSeconds(5);

  private final ServiceRegistry serviceRegistry;
  private final String nodeId;
  private final String address;
  private final DsmService service;
  private final Clock clock;
  /**
   * A supplier, so each onChange notification reads the listener list afresh and sees listeners
   * added after construction.
   */
  private final Supplier<List<AbstractDsmService.MemberChangedListener>> memberChangedListeners;
  private final Function<String, Optional<ClusterMember>> clusterMemberProvider;
  private final ClusterRemoteExecutor clusterExecutor;
  /**
   * Topic for this service alone, obtained from the topic provider under the "service.instance"
   * key.
   */
  private final IMessenger<Message<PostMessageJob.PostMessageJobData>> topic;
  private final ListeningExecutorService localExecutor;
  /**
   * Held so that shutdown can unregister the very handler instance that was registered.
   */
  private final MessageHandler<Message<PostMessageJob.PostMessageJobData>> topicHandler;
  private final String version;

  /**
   * Non-null only while this node holds a registry session; volatile because getThisNode and
   * toString read it outside the synchronized updateMemberState.
   */
  private volatile Session session;
  /**
   * Instant.MIN means the cache is stale, so the next getServerNodes call refreshes from the
   * registry.
   */
  private volatile Instant lastUpdateTime;
  /**
   * Stays null until the first updateTopology or onChange; getServerNodes cannot hand it out as
   * null because lastUpdateTime starts at Instant.MIN and forces a refresh first.
   */
  private volatile ImmutableSet<MemberInfo> topology;
  private volatile ImmutableSet<MemberInfo> lastKnownSnapshot;

  private RegistryBasedDeployment(Builder builder) {
    serviceRegistry = builder.serviceRegistry;
    service = builder.service;
    nodeId = builder.nodeId;
    address = builder.address;
    clock = builder.clock;
    version = builder.version;
    localExecutor = builder.localExecutor;
    memberChangedListeners = builder.memberChangedListenerSupplier;

    // Must follow the assignment of service, because getServiceName reads it to build the topic
    // key.
    topic = builder.topicProvider.apply(getServiceName());
    clusterMemberProvider = builder.clusterMemberProvider;
    clusterExecutor = builder.clusterExecutor;

    // Runs for every message published on the topic; only nodes in the payload's recipient set, or
    // every node when that set is null, hand it to the local service, and the service's reply is
    // dropped.
    topicHandler = message -> {
      if (message.getPayLoad().isRecipient(nodeId)) {
        if (log.isDebugEnabled()) {
          log.debug("Received message: {}", message.getPayLoad());
        }
        message.getPayLoad().handleMessage();
      }
    };
    topic.registerHandler(topicHandler);

    // Topology callbacks are delivered on localExecutor, the same executor that shutdown shuts
    // down.
    serviceRegistry.addTopologyChangedListener(getServiceName(), this, localExecutor);

    lastKnownSnapshot = ImmutableSet.of();
    lastUpdateTime = Instant.MIN;
  }

  public static Builder builder() {
    return new Builder();
  }

  @VisibleForTesting
  String getServiceName() {
    // For service "A" with instance "x" this yields "A.x", the key used for the registry entry,
    // the topic and the topology listener.
    return service.getServiceName() + "." + service.getInstanceName();
  }

  /**
   * Synchronized so that register, unregister and update calls never interleave; it acts only when
   * the member is this node and its state really moved away from oldState.
   */
  public synchronized void updateMemberState(MemberInfo member, MemberInfo.MemberState oldState) {
    MemberInfo thisNode = getThisNode();
    if (!thisNode.equals(member) || thisNode.getState() == oldState) {
      return;
    }

    // Server mode without a session registers; leaving server mode with a session unregisters;
    // staying in server mode pushes a session update; a client without a session needs nothing.
    if (thisNode.isServerMode() && session == null) {
      registerService();
    } else if (!thisNode.isServerMode() && session != null) {
      unregisterService();
    } else if (thisNode.isServerMode() && session != null) {
      try {
        session.update();
      } catch (SessionException e) {
        throw Throwables.propagate(e);
      }
    }
    // Forces the next getServerNodes call to re-read the registry so it reflects this node's
    // change.
    lastUpdateTime = Instant.MIN;
  }

  private void unregisterService() {
    try {
      // The safe-mode listener comes off first; the finally block clears session even when
      // unregistering fails, so a later switch to server mode registers afresh.
      session.removerListener(this);
      serviceRegistry.unregister(session);
    } catch (RegistryException e) {
      throw Throwables.propagate(e);
    } finally {
      session = null;
    }
  }

  private void registerService() {
    try {
      // State is given as a supplier, so the registry reads this node's current state whenever it
      // asks, not the state at registration time; the tag carries the plain service name.
      session = serviceRegistry
          .register(ServiceDefinition.builder(getServiceName())
              .state(() -> getThisNode().getState().name())
              .timeout(TIMEOUT).address(address).version(version).nodeId(nodeId).tag(service.getServiceName())
              .managed().build());
    } catch (RegistryException e) {
      throw Throwables.propagate(e);
    }
    // Safe-mode callbacks for this session are delivered on localExecutor.
    session.addListener(this, localExecutor);
  }

  @Override
  public void onSafeMode() {
    log.info("{} entering safe mode", service);
    // The operation is found by the name "Stop"; a service without one only gets the log line, and
    // an operation of another type fails the cast.
    final StopOperation stop = (StopOperation) service.getOperationByName("Stop");

    if (stop != null) {
      // Runs in a PRPC context and blocks inside it until the stop has completed.
      ServiceHelper.executeInPrpcContext(new PrpcRunnable<Void>() {
        @Override
        public Void run(PublicAPI tools) {
          log.error("Stopping service {} since it entered safe mode", service);
          stop.stop().await(tools);
          log.error("Stopped service {} since it entered safe mode", service);
          return null;
        }
      });
    }
  }

  @Override
  public void onSafeModeExit() {
    log.info("{} leaving safe mode", service);
    final StartOperation start = (StartOperation) service.getOperationByName("Start");

    if (start != null) {
      ServiceHelper.executeInPrpcContext(new PrpcRunnable<Void>() {
        @Override
        public Void run(PublicAPI tools) {
          log.info(SLF4JLog.FORCE_LOGGING_MARKER, "Starting service {} while exiting safe mode", service);
          // FORCE bootstrap mode, awaited in the PRPC context just like the stop in onSafeMode.
          start.bootstrap(StartOperation.BootstrapMode.FORCE, null).await(tools);
          log.info(SLF4JLog.FORCE_LOGGING_MARKER, "Started service {} while exiting safe mode", service);
          return null;
        }
      });
    }
  }

  @Override
  public ImmutableSet<MemberInfo> getClusterState(PublicAPI tools) {
    // Unlike getServerNodes, always reads the registry and ignores UPDATE_INTERVAL; tools is not
    // used.
    updateTopology();
    return topology;
  }

  @Override
  public ImmutableSet<MemberInfo> getFunctionalServerNodes() {
    // Filters the possibly cached set from getServerNodes down to members whose state reports
    // isFunctional.
    return getServerNodes().stream()
        .filter(memberInfo -> memberInfo.getState().isFunctional())
        .collect(collectingAndThen(toSet(), ImmutableSet::copyOf));
  }

  @Override
  public ImmutableSet<MemberInfo> getServerNodes() {
    // Example: with UPDATE_INTERVAL of 5s, a read 3s after the last update returns the cached set,
    // and a read 6s after it triggers updateTopology.
    if (clock.instant().isAfter(lastUpdateTime.plus(UPDATE_INTERVAL))) {
      updateTopology();
    }
    return topology;
  }

  @Override
  public ImmutableSet<MemberInfo> getLastKnownSnapshot() {
    return lastKnownSnapshot;
  }

  private void updateTopology() {
    try {
      // RegistryException is rethrown unchecked, and a stored state string that toMember cannot
      // map also fails the whole refresh.
      topology = serviceRegistry.getServicesByName(getServiceName()).stream()
          .map(RegistryBasedDeployment::toMember)
          // service definitions without a node id are removed from consideration
          .filter(memberInfo -> StringUtils.isNotBlank(memberInfo.getPrpcId()))
          .collect(collectingAndThen(toSet(), ImmutableSet::copyOf));

      lastKnownSnapshot = topology;
      lastUpdateTime = clock.instant();
    } catch (RegistryException e) {
      throw Throwables.propagate(e);
    }
  }

  @Override
  public MemberInfo getThisNode() {
    // Server mode is false for CLIENT and CLIENT_UNINITIALIZED and true for every other state,
    // including error or unreachable states.
    MemberInfo.Builder builder = MemberInfo.newBuilder()
        .withPrpcId(nodeId)
        .withAddress(address)
        .withState(service.getMemberState())
        .withServerMode(service.getMemberState() != MemberInfo.MemberState.CLIENT
                               // an uninitialized client is not in server mode either
                               && service.getMemberState() != MemberInfo.MemberState.CLIENT_UNINITIALIZED)
        .withDetails(service.getStateDetails())
        .withErrorMessage(service.getErrorMessage())
        .withErrorStackTrace(service.getErrorStackTrace());

    // The session id appears only while this node is registered.
    if (session != null) {
      builder.withSessionId(session.getId());
    }

    return builder.build();
  }

  @Override
  public void broadcast(Serializable message, MemberInfo... nodes) {
    // An empty nodes array gives an empty recipient set, which no receiver accepts, unlike
    // broadcastToAll, whose null set reaches every node.
    Set<String> recipients = Arrays.stream(nodes).map(MemberInfo::getPrpcId).collect(toSet());
    sendMessage(message, recipients);
  }

  @Override
  public void broadcastToAll(Serializable message) {
    sendMessage(message);
  }

  @Override
  public void broadcastToServerNodes(Serializable message) {
    // Uses getServerNodes, so the recipient list may be up to UPDATE_INTERVAL old.
    Set<String> recipients = getServerNodes().stream()
        .map(MemberInfo::getPrpcId)
        .collect(toSet());
    sendMessage(message, recipients);
  }

  private void sendMessage(Serializable message) {
    sendMessage(message, null);
  }

  /**
   * Publish the message on the {@link IMessenger} topic of this service. Receiving nodes that are among the
   * recipients pass it to the {@link DsmService} with the name and instance name of this service.
   *
   * @param message    the message to send
   * @param recipients the node ids to target, where {@code null} means broadcast to all
   */
  private void sendMessage(Serializable message, Set<String> recipients) {

    // PostMessageJobData copies the recipient set into an immutable set, or keeps null to mean
    // every node.
    PostMessageJob.PostMessageJobData jobData =
        PostMessageJob.PostMessageJobData.newJobData(service, message, recipients);
    Message<PostMessageJob.PostMessageJobData> toSend = new Message<>();
    toSend.setPayLoad(jobData);
    topic.publish(toSend);
  }

  @Override
  public <T extends Serializable> DataObservable<T> postMessage(CallableMessage<T> message, MemberInfo node) {
    // When the cluster is not usable, nothing is sent and the observable emits nothing.
    if (!ServiceHelper.isClusterUsable()) {
      return DataObservables.empty();
    }

    // A node id with no matching cluster member yields an observable carrying an
    // IllegalStateException instead of a call.
    Optional<ClusterMember> member = clusterMemberProvider.apply(node.getPrpcId());
    if (member.isPresent()) {
      ListenableFuture<T> future = execute(PostMessageJob.PostMessageJobData.newJobData(service, message,
          Collections.singleton(node.getPrpcId())), member.get());
      return DataObservables.create(future);
    } else {
      return DataObservables.create(new IllegalStateException("Cannot post message to " + node));
    }
  }

  private <R extends Serializable> ListenableFuture<R> execute(PostMessageJob.PostMessageJobData jobData,
      ClusterMember node) {
    // The task names PostMessageJob by class, so the receiving node runs its execute, which calls
    // handleMessage on this job data.
    PRPCTask<PostMessageJob.PostMessageJobData, R> task = new PRPCTask<>(PostMessageJob.class.getName(), jobData);
    Map<ClusterMember, ListenableFuture<R>> result = clusterExecutor.execute(task, Collections.singletonList(node));
    // A null result map from the executor becomes a future already completed with null; a map
    // without this node yields null from get.
    return result != null ? result.get(node) : Futures.immediateFuture(null);
  }

  @Override
  public void shutdown() {
    // The handler and the listener come off first; localExecutor is shut down in the finally
    // block, so it stops even when unregistering fails.
    topic.unregisterHandler(topicHandler);
    serviceRegistry.removeTopologyChangedListener(getServiceName(), this);
    try {
      if (session != null) {
        serviceRegistry.unregister(session);
      }
    } catch (RegistryException e) {
      throw Throwables.propagate(e);
    } finally {
      localExecutor.shutdown();
    }
  }

  @Override
  public void onChange(ImmutableSet<ServiceDefinition> old, ImmutableSet<ServiceDefinition> current) {
    // Collectors.toMap throws IllegalStateException if one snapshot holds two definitions with the
    // same node id.
    Map<String, MemberInfo> oldMembers = old.stream()
        .map(RegistryBasedDeployment::toMember)
        // service definitions without a node id are removed from consideration
        .filter(memberInfo -> StringUtils.isNotBlank(memberInfo.getPrpcId()))
        .collect(toMap(MemberInfo::getPrpcId, Function.identity()));

    Map<String, MemberInfo> currentMembers = current.stream()
        .map(RegistryBasedDeployment::toMember)
        // service definitions without a node id are removed from consideration
        .filter(memberInfo -> StringUtils.isNotBlank(memberInfo.getPrpcId()))
        .collect(toMap(MemberInfo::getPrpcId, Function.identity()));

    // The cache is replaced before any listener is told, so listeners that read getServerNodes
    // already see the new topology.
    topology = ImmutableSet.copyOf(currentMembers.values());
    lastKnownSnapshot = topology;
    lastUpdateTime = clock.instant();

    // Two entries count as equal when node id and state match, so a change of address or session
    // id alone is not reported; a move from STARTING to RUNNING would appear in entriesDiffering.
    MapDifference<String, MemberInfo> diff = Maps
        .difference(oldMembers, currentMembers, new Equivalence<MemberInfo>() {
          @Override
          protected boolean doEquivalent(MemberInfo a, MemberInfo b) {
            return Objects.equal(a.getPrpcId(), b.getPrpcId()) && a.getState() == b.getState();
          }

          @Override
          protected int doHash(MemberInfo memberInfo) {
            return Objects.hashCode(memberInfo.getPrpcId(), memberInfo.getState());
          }
        });

    // Diff on entries only on left side might be a result
    // of an unreachable member or an ordinary and legitimate
    // downscaling operation. We need to check with the PRPC
    // to see which members were removed from the cluster.
    Set<String> pegaServices = diff.entriesOnlyOnLeft().isEmpty() ? Sets.newHashSet() : getCurrentPegaServices();

    // A departed node that still appears in getCurrentPegaServices is reported as CLIENT, any
    // other as UNREACHABLE with an alert.
    for (MemberInfo failedMember : diff.entriesOnlyOnLeft().values()) {
      MemberInfo.MemberState currentState =
          pegaServices.contains(failedMember.getPrpcId()) ? MemberInfo.MemberState.CLIENT : MemberInfo.MemberState.UNREACHABLE;

      if (currentState == MemberInfo.MemberState.UNREACHABLE) {
        raiseUnreachableAlert(failedMember.getPrpcId());
      }

      for (AbstractDsmService.MemberChangedListener memberChangedListener : memberChangedListeners.get()) {
        // Listeners get a rebuilt member carrying the new state and the departed member's last
        // state as the old one; UNREACHABLE counts as server mode here because only CLIENT does
        // not.
        memberChangedListener.memberChanged(
            MemberInfo.newBuilder().withPrpcId(failedMember.getPrpcId())
                .withAddress(failedMember.getAddress())
                .withState(currentState)
                .withServerMode(currentState != MemberInfo.MemberState.CLIENT)
                .withSessionId(failedMember.getSessionId()).build(),
            failedMember.getState());
      }
    }

    // New members are reported with UNKNOWN as their previous state.
    for (MemberInfo newMember : diff.entriesOnlyOnRight().values()) {
      for (AbstractDsmService.MemberChangedListener memberChangedListener : memberChangedListeners.get()) {
        memberChangedListener.memberChanged(newMember, MemberInfo.MemberState.UNKNOWN);
      }
    }

    // rightValue is the member as it is now and leftValue supplies the state it had before.
    for (MapDifference.ValueDifference<MemberInfo> changed : diff.entriesDiffering().values()) {
      for (AbstractDsmService.MemberChangedListener memberChangedListener : memberChangedListeners.get()) {
        memberChangedListener.memberChanged(changed.rightValue(), changed.leftValue().getState());
      }
    }
  }

  private Set<String> getCurrentPegaServices() {
    try {
      // A registry failure returns an empty set, which makes every departed member in onChange
      // count as UNREACHABLE.
      return serviceRegistry.getServicesByName("pega").stream()
          .map(ServiceDefinition::getNodeId)
          .collect(Collectors.toSet());
    } catch (RegistryException e) {
      log.warn("Cannot get pega services. Will assume none exist", e);
      return Sets.newHashSet();
    }
  }

  private void raiseUnreachableAlert(final String node) {
    AlertUtils.alert(AlertUtils.KeyPerformanceIndicator.CDH_NODE_ABNORMAL,
        String.format("Node %s of service %s became UNREACHABLE", node, service), Integer.MAX_VALUE);
  }

  static MemberInfo toMember(ServiceDefinition serviceDefinition) {
    return new ToMember().apply(serviceDefinition);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("service", service)
        .add("nodeId", nodeId)
        .add("session", session)
        .add("serviceRegistry", serviceRegistry)
        .toString();
  }

  private static class ToMember implements Function<ServiceDefinition, MemberInfo> {

    @Override
    public MemberInfo apply(ServiceDefinition serviceDefinition) {
      // The stored state must be the name of a MemberState constant, as registerService writes it,
      // otherwise valueOf throws; unlike getThisNode, only CLIENT counts as not being in server
      // mode.
      MemberInfo.MemberState state = MemberInfo.MemberState.valueOf((String) serviceDefinition.getState().get());
      return MemberInfo.newBuilder()
          .withPrpcId(serviceDefinition.getNodeId())
          .withState(state)
          .withAddress(serviceDefinition.getAddress())
          .withSessionId(serviceDefinition.getSessionId())
          .withServerMode(state != MemberInfo.MemberState.CLIENT)
          .build();
    }
  }

  /**
   * Only clock and version have defaults; the constructor dereferences service, serviceRegistry,
   * topicProvider and localExecutor, so those must be set before build.
   */
  public static class Builder {
    private ServiceRegistry serviceRegistry;
    private DsmService service;
    private ListeningExecutorService localExecutor;
    private Supplier<List<AbstractDsmService.MemberChangedListener>> memberChangedListenerSupplier;
    private ClusterRemoteExecutor clusterExecutor;
    private Function<String, Optional<ClusterMember>> clusterMemberProvider;
    private String nodeId;
    private String address;
    private Function<String, IMessenger<Message<PostMessageJob.PostMessageJobData>>> topicProvider;
    private Clock clock = Clock.systemUTC();
    private String version = BuildInfo.getDisplayVersion();

    private Builder() {
    }

    public Builder serviceRegistry(ServiceRegistry serviceRegistry) {
      this.serviceRegistry = serviceRegistry;
      return this;
    }

    public Builder service(DsmService service) {
      this.service = service;
      return this;
    }

    public Builder clock(Clock clock) {
      this.clock = clock;
      return this;
    }

    public Builder clusterMemberProvider(Function<String, Optional<ClusterMember>> clusterMemberProvider) {
      this.clusterMemberProvider = clusterMemberProvider;
      return this;
    }

    public Builder topicProvider(
        Function<String, IMessenger<Message<PostMessageJob.PostMessageJobData>>> topicProvider) {
      this.topicProvider = topicProvider;
      return this;
    }

    public Builder memberChangedListenerSupplier(
        Supplier<List<AbstractDsmService.MemberChangedListener>> memberChangedListenerSupplier) {
      this.memberChangedListenerSupplier = memberChangedListenerSupplier;
      return this;
    }

    public Builder clusterExecutor(ClusterRemoteExecutor clusterExecutor) {
      this.clusterExecutor = clusterExecutor;
      return this;
    }

    public Builder localExecutor(ListeningExecutorService localExecutor) {
      this.localExecutor = localExecutor;
      return this;
    }

    public Builder nodeId(String nodeId) {
      this.nodeId = nodeId;
      return this;
    }

    public Builder address(String address) {
      this.address = address;
      return this;
    }

    public Builder version(String version) {
      this.version = version;
      return this;
    }

    /**
     * Construction registers the topic handler and the topology listener at once, so the returned
     * deployment already receives messages and callbacks.
     */
    public RegistryBasedDeployment build() {
      return new RegistryBasedDeployment(this);
    }
  }
}
