/*
 * Registers this node in the platform service registry under the service name constant, attaches a
 * registry health check to the health monitor, and hooks background-processing components to
 * topology changes. Each external input is held as a Supplier that the Builder fills, either with
 * live lookups in defaultConfiguration or with fixed values for tests. Apart from the registry
 * itself, the suppliers are read only when runTask runs. In an embedded environment the node
 * registers only if the dictionary knows the registry-services class, but the topology listeners
 * are added in both cases.
 */
package com.lanritec.belvarex.session.internal.async.startup;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.management.healthmonitor.HealthCheck;
import com.lanritec.belvarex.management.healthmonitor.HealthCheckResponse;
import com.lanritec.belvarex.management.healthmonitor.PRHealthMonitorService;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.embedded.EmbeddedEnvironment;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.util.BuildInfo;
import com.lanritec.belvarex.session.external.async.IStartupTask;
import com.lanritec.belvarex.session.internal.async.AgentInfoManager;
import com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.serviceregistry.RegistryException;
import com.lanritec.platform.serviceregistry.ServiceDefinition;
import com.lanritec.platform.serviceregistry.ServiceRegistry;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

public class ServiceRegistryInitializationTask extends StartupTask {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  public static final LogHelper log = new LogHelper(IStartupTask.class);

  /**
   * Used both as the service name and as the first tag of the registration.
   */
  static final String PEGA_SERVICE = "pega";

  /**
   * Held directly, not through a supplier, so defaultConfiguration fetches it when the task is
   * built, while the other inputs are read when the task runs.
   */
  private final ServiceRegistry serviceRegistry;
  /**
   * Passed to the definition builder as the supplier itself; the other suppliers are read once,
   * and their values are passed instead.
   */
  private final Supplier<String> stateSupplier;
  private final Supplier<ClusterMember> localMemberSupplier;
  /**
   * The node-type list; its toString form becomes the node-types metadata.
   */
  private final Supplier<List<String>> noteTypeSupplier;
  private final Supplier<String> nodeTierSupplier;
  private final Supplier<Integer> productionLevelSupplier;
  private final Supplier<String> processSupplier;
  private final Supplier<Dictionary> dictionarySupplier;
  private final Supplier<Boolean> isEmbeddedEnvironment;
  private final Supplier<PRHealthMonitorService> healthMonitorServiceSupplier;
  private final Supplier<String> clusterIdSupplier;
  private final Supplier<Settings> settingsSupplier;

  private static final String SETTING_SERVICEDISCOVERY_TIMEOUT = "servicediscovery/timeout";
  /**
   * The default equals the minimum, so an out-of-range timeout is replaced by the lowest accepted
   * value.
   */
  private static final int TIMEOUT_DEFAULT = 90;
  private static final int TIMEOUT_MINIMUM = 90;
  private static final int TIMEOUT_MAXIMUM = 180;

  public ServiceRegistryInitializationTask() {
    this(builder().defaultConfiguration());
  }

  /**
   * Copies each builder field; a supplier the builder left unset stays null and throws
   * NullPointerException when it is first read.
   */
  private ServiceRegistryInitializationTask(Builder builder) {
    super();
    serviceRegistry = builder.serviceRegistry;
    stateSupplier = builder.stateSupplier;
    localMemberSupplier = builder.localMemberSupplier;
    noteTypeSupplier = builder.noteTypeSupplier;
    nodeTierSupplier = builder.nodeTierSupplier;
    productionLevelSupplier = builder.productionLevelSupplier;
    processSupplier = builder.processSupplier;
    isEmbeddedEnvironment = builder.isEmbeddedEnvironment;
    dictionarySupplier = builder.dictionarySupplier;
    healthMonitorServiceSupplier = builder.healthMonitorServiceSupplier;
    mAction = IStartupTask.ACTION.REGISTER_PEGA_NODE_IN_SERVICE_REGISTRY;
    clusterIdSupplier = builder.clusterIdSupplier;
    settingsSupplier = builder.settingsSupplier;
  }

  /**
   * Returns an empty Builder; callers may call defaultConfiguration first and then override single
   * inputs with the setters.
   */
  static Builder builder() {
    return new Builder();
  }

  @Override
  public void runTask() {

    log.infoForced("Initializing service registry...");

    if (!isEmbeddedEnvironment.get()) {
      initializeServiceRegistry();
    } else {
      if (persistenceClassExist()) {
        log.infoForced("Initializing service registry in embedded environment since the persistence classes exist");
        initializeServiceRegistry();
      } else {
        log.infoForced("Skipping local pega service registration in embedded environment");
      }
    }

    // Runs after registration in both branches; if registration threw, this step is skipped, and a
    // retry repeats both steps.
    registerTopologyChangeListeners();

    log.infoForced("Service registry initialized successfully");
  }

  private boolean persistenceClassExist() {
    // A null from getClassInfo means the dictionary has no such class, which counts as the
    // persistence classes being absent.
    return dictionarySupplier.get().getClassInfo("System-Status-Registry-Services") != null;
  }

  private void initializeServiceRegistry() {
    try {
      // Runs before the register call, so the health check is in place even when registration
      // throws RegistryException.
      registerHealthCheck();
      // Read once, so the same member supplies both the IP address used as the service address and
      // the NAME attribute used as the node id.
      ClusterMember localMember = localMemberSupplier.get();
      serviceRegistry.register(ServiceDefinition.builder(PEGA_SERVICE)
          .address(localMember.getIpAddress())
          .timeout(getTimeout())
          .state(stateSupplier)
          .version(BuildInfo.getDisplayVersion())
          .nodeId(localMember.getAttribute(ClusterMember.Attribute.NAME))
          .tag(PEGA_SERVICE)
          .tag(clusterIdSupplier.get())
          .meta("node-types", noteTypeSupplier.get().toString())
          .meta("node-tier", nodeTierSupplier.get())
          .meta("production-level", Integer.toString(productionLevelSupplier.get()))
          .meta("process", processSupplier.get())
          .managed()
          .build());
    } catch (RegistryException e) {
      // Wraps the checked RegistryException in an unchecked one so it can leave runTask.
      throw new PRRuntimeException("Cannot initialize service registry", e);
    }
  }

  private void registerHealthCheck() {
    PlatformServiceRegistryHealthCheck healthCheck = new PlatformServiceRegistryHealthCheck(serviceRegistry);
    // Drop any earlier registration so the check is registered only once
    healthMonitorServiceSupplier.get().deRegisterHealthCheck(healthCheck);
    healthMonitorServiceSupplier.get().registerHealthCheck(healthCheck);
  }

  /**
   * Creates one single-thread daemon executor and shares it among the job scheduler and queue
   * processor cleanup registries, the agent info manager and the tier observable. Any work they
   * submit runs one task at a time on that thread, which does not keep the JVM alive.
   */
  void registerTopologyChangeListeners() {
    ExecutorService backgroundProcessingExecutor = Executors
        .newSingleThreadExecutor(new ThreadFactoryBuilder().setDaemon(true)
            .setNameFormat("background-processing-topology-handler-%d").build());
    
    PRModulesProvider.get().getExecutor().getJobSchedulerCleanUpRegistry().addListener(backgroundProcessingExecutor);
    PRModulesProvider.get().getExecutor().getQueueProcessorCleanUpRegistry().addListener(backgroundProcessingExecutor);
    AgentInfoManager.addListeners(serviceRegistry, backgroundProcessingExecutor);
    PRModulesProvider.get().getPegaManagement().getBackgroundProcessControllerForUpgradeRegistrar()
        .initializeTierObservable(backgroundProcessingExecutor);
  }

  @VisibleForTesting
  int getTimeout() {
    // The setting falls back to 90 when absent. Example: a configured 60 or 200 is logged as
    // invalid and replaced by 90, while 150 is returned unchanged.
    int timeout = settingsSupplier.get().getAsInt(SETTING_SERVICEDISCOVERY_TIMEOUT, TIMEOUT_DEFAULT);
    if (!isValidTimeout(timeout)) {
      log.warnForced("Invalid value specified for %s :: %s.  Will use default value %d",
          SETTING_SERVICEDISCOVERY_TIMEOUT, timeout, TIMEOUT_DEFAULT);
      timeout = TIMEOUT_DEFAULT;
    }
    return timeout;
  }

  private boolean isValidTimeout(int timeout) {
    // Both bounds are inclusive, so 90 and 180 pass and 89 or 181 fail.
    return timeout >= TIMEOUT_MINIMUM && timeout <= TIMEOUT_MAXIMUM;
  }

  /**
   * Fluent builder in which each setter wraps a fixed value in a constant supplier and returns
   * this for chaining.
   */
  static class Builder {

    private ServiceRegistry serviceRegistry;
    private Supplier<ClusterMember> localMemberSupplier;
    private Supplier<String> stateSupplier;
    private Supplier<List<String>> noteTypeSupplier;
    private Supplier<String> nodeTierSupplier;
    private Supplier<Integer> productionLevelSupplier;
    private Supplier<String> processSupplier;
    private Supplier<Boolean> isEmbeddedEnvironment;
    private Supplier<Dictionary> dictionarySupplier;
    private Supplier<PRHealthMonitorService> healthMonitorServiceSupplier;
    private Supplier<String> clusterIdSupplier;
    private Supplier<Settings> settingsSupplier;

    private Builder() {
    }

    /**
     * Each lambda is a lookup run again on every get(), except the registry, which is fetched
     * right away.
     */
    Builder defaultConfiguration() {
      serviceRegistry = PRModulesProvider.get().getServiceRegistry();
      stateSupplier = () -> PRNodeImpl.getInstance().getRunState().name();
      localMemberSupplier = () -> PRModulesProvider.get().getCluster().getClusterManager().getLocalMember();
      noteTypeSupplier =
          () -> PRModulesProvider.get().getEnvironment().getNodeClassification().getNodeTypesEnabledOnCurrentNode();
      nodeTierSupplier = () -> PRNodeImpl.getInstance().getNodeTier();
      productionLevelSupplier = () -> PRNodeImpl.getInstance().getProductionLevel();
      // The runtime MXBean name identifies the JVM process and is sent as the process metadata;
      // its format depends on the JVM.
      processSupplier = () -> ManagementFactory.getRuntimeMXBean().getName();
      isEmbeddedEnvironment = () -> EmbeddedEnvironment.getInstance().isInitialized();
      dictionarySupplier = () -> ThreadContainer.get().getDictionary();
      healthMonitorServiceSupplier =
          () -> (PRHealthMonitorService) PRModulesProvider.get().getPegaManagement().getHealthMonitorService();
      clusterIdSupplier =
          () -> PRModulesProvider.get().getCluster().getClusterManager().getClusterConfig().getClusterID();
      settingsSupplier = () -> PREngineProvider.getExec().getSettings();
      return this;
    }

    public Builder registry(ServiceRegistry serviceRegistry) {
      this.serviceRegistry = serviceRegistry;
      return this;
    }

    public Builder localMember(ClusterMember localMember) {
      this.localMemberSupplier = () -> localMember;
      return this;
    }

    public Builder state(String state) {
      this.stateSupplier = () -> state;
      return this;
    }

    public Builder nodeTypes(List<String> nodeTypes) {
      this.noteTypeSupplier = () -> nodeTypes;
      return this;
    }

    public Builder nodeTier(String nodeTier) {
      this.nodeTierSupplier = () -> nodeTier;
      return this;
    }

    public Builder productionLevel(int productionLevel) {
      this.productionLevelSupplier = () -> productionLevel;
      return this;
    }

    public Builder process(String process) {
      this.processSupplier = () -> process;
      return this;
    }

    /**
     * With true, runTask consults the dictionary supplier, so that supplier must also be set.
     */
    public Builder embeddedEnvironment(boolean embeddedEnvironment) {
      this.isEmbeddedEnvironment = () -> embeddedEnvironment;
      return this;
    }

    public Builder dictionary(Dictionary dictionary){
      this.dictionarySupplier = () -> dictionary;
      return this;
    }

    public Builder healthMonitorService(PRHealthMonitorService healthMonitorService) {
      this.healthMonitorServiceSupplier = () -> healthMonitorService;
      return this;
    }

    public Builder clusterId(String clusterId) {
      clusterIdSupplier = () -> clusterId;
      return this;
    }

    public Builder systemSettings(Settings settings) {
      this.settingsSupplier = () -> settings;
      return this;
    }

    /**
     * The private constructor copies the fields, so setter calls made after build do not affect
     * tasks already built.
     */
    public ServiceRegistryInitializationTask build() {
      return new ServiceRegistryInitializationTask(this);
    }
  }

  /**
   * Reports the registry's own health verdict under a fixed name; because its constructor is
   * private, only the enclosing task creates instances.
   */
  public static class PlatformServiceRegistryHealthCheck implements HealthCheck {

    private static final String NAME = "ServiceRegistry-Check";

    private final ServiceRegistry serviceRegistry;

    private PlatformServiceRegistryHealthCheck(ServiceRegistry serviceRegistry) {
      this.serviceRegistry = serviceRegistry;
    }

    @Override
    public String getName() {
      return NAME;
    }

    /**
     * Verifies the service registry status. Returns SUCCESS if the service registry is healthy,
     * otherwise FAILURE.
     */
    @Override
    public HealthCheckResponse execute() {
      // The status is computed fresh on each call by asking the registry's health check.
      return new HealthCheckResponse(getStatus(), getName(), null, null);
    }

    private HealthCheckResponse.Status getStatus() {
      return serviceRegistry.getHealthCheck().isHealthy() ?
          HealthCheckResponse.Status.SUCCESS :
          HealthCheckResponse.Status.FAILURE;
    }

  }
}
