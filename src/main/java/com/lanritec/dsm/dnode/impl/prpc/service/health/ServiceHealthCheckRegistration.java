/*
 * Registers health checks for DSM service instances with the platform health monitor and schedules
 * a periodic pulse task per service. Checks are registered under the service's node classification
 * type, and nothing is registered when that type is absent. Each finalizeHealthCheck call creates
 * its own single-thread scheduler. Schedulers are collected in pulseExecutors until shutDown stops
 * them. Calling finalizeHealthCheck twice for one service schedules two pulse tasks.
 */
package com.lanritec.dsm.dnode.impl.prpc.service.health;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.lanritec.dsm.dnode.api.prpc.service.DsmService;
import com.lanritec.dsm.dnode.api.prpc.service.UninitializedService;
import com.lanritec.dsm.dnode.api.prpc.service.monitoring.MbeanRegister;
import com.lanritec.dsm.dnode.api.prpc.service.operation.PulseOperation;
import com.lanritec.dsm.dnode.impl.prpc.PrpcExecutors;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.dsm.dnode.util.PrpcRunnable;
import com.lanritec.belvarex.management.healthmonitor.HealthCheck;
import com.lanritec.belvarex.management.healthmonitor.PRHealthMonitorService;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class ServiceHealthCheckRegistration {
  private static LogHelper log = new LogHelper(ServiceHealthCheckRegistration.class);

  /**
   * The first pulse runs 5000 ms after scheduling. Later runs start 100 ms after the previous run
   * ends, because the task uses scheduleWithFixedDelay.
   */
  private static final long PULSE_DELAY = 5000;
  private static final long PULSE_INTERVAL = 100;

  /**
   * Holds one scheduler per service that exposed a Pulse operation. shutDown empties it.
   */
  private final List<ExecutorService> pulseExecutors = new ArrayList<>();

  private final GenericHealthCheckFactory healthCheckFactory = new GenericHealthCheckFactory();

  /**
   * shutdown stops further scheduled runs but does not interrupt a pulse already in progress.
   * Clearing the list means a later shutDown only affects schedulers registered after this call.
   */
  public void shutDown() {
    pulseExecutors.forEach(ExecutorService::shutdown);
    pulseExecutors.clear();
  }

  /*
   * Replaces any previously registered generic health check of the service instance.
   */
  public void registerGenericServiceHealthCheck(PublicAPI tools, DsmService instance) {
    HealthCheck healthCheck = healthCheckFactory.create(instance);
    // The same check object is deregistered first, so the registration that follows is the one
    // left in place.
    deRegisterHealthCheck(tools, healthCheck, instance);
    registerHealthCheck(tools, healthCheck, instance);
    // UninitializedService instances get the health check but no MBean.
    if (!(instance instanceof UninitializedService)) {
      registerMbean(instance);
    }
  }

  void registerMbean(DsmService service) {
    MbeanRegister.register(service);
  }

  /**
   * Package-private and reused by registerServiceHealthChecks. An absent classification type
   * silently skips registration.
   */
  void registerHealthCheck(PublicAPI tools, HealthCheck healthCheck, DsmService service) {
    Optional<String> nodeTypes = service.getNodeClassificationType();
    if (nodeTypes.isPresent()) {
      registerHealthCheck(tools, nodeTypes.get(), healthCheck);
    }
  }

  private void deRegisterHealthCheck(PublicAPI tools, HealthCheck healthCheck, DsmService service) {
    Optional<String> nodeTypes = service.getNodeClassificationType();
    if (nodeTypes.isPresent()) {
      deRegisterHealthCheck(tools, nodeTypes.get(), healthCheck);
    }
  }

  /**
   * Casts tools and its health monitor service to the concrete types; a different implementation
   * raises ClassCastException. The single classification string is wrapped in a one-element list.
   */
  private void registerHealthCheck(PublicAPI tools, String nodeTypes, HealthCheck healthCheck) {
    (((PRHealthMonitorService) ((PegaAPI) tools).getHealthMonitorService())).registerHealthCheck(
        Lists.newArrayList(nodeTypes), healthCheck);
  }

  private void deRegisterHealthCheck(PublicAPI tools, String nodeTypes, HealthCheck healthCheck) {
    (((PRHealthMonitorService) ((PegaAPI) tools).getHealthMonitorService())).deRegisterHealthCheck(
        Lists.newArrayList(nodeTypes), healthCheck);
  }

  /**
   * Service-supplied checks are registered before the pulse task starts.
   */
  public void finalizeHealthCheck(PublicAPI tools, DsmService serviceInstance) {
    registerServiceHealthChecks(tools, serviceInstance);
    registerPulseExecutor(serviceInstance);
  }

  /*
   * DNode Service Health checks
   */
  private void registerServiceHealthChecks(PublicAPI tools, DsmService serviceInstance) {
    if (serviceInstance != null) {
      for (HealthCheck healthCheck : serviceInstance.getHealthMonitorChecks()) {
        registerHealthCheck(tools, healthCheck, serviceInstance);
      }
    }
  }

  /*
   * Pulse executor
   */
  private void registerPulseExecutor(DsmService service) {
    // Looked up by the fixed name "Pulse". A null result means no scheduler is created for this
    // service.
    final PulseOperation pulseOperation =
        (PulseOperation) service.getOperationByName("Pulse");
    if (pulseOperation != null) {
      // The thread name is the service's toString plus "-Pulse".
      ListeningScheduledExecutorService pulseExecutor = PrpcExecutors.newSingleThreadScheduledExecutor(service + "-Pulse");

      pulseExecutor.scheduleWithFixedDelay(() -> {
        Boolean b = ServiceHelper.executeInPrpcContext(new PrpcRunnable<Boolean>() {

          @Override
          public Boolean run(PublicAPI tools) {
            // Skips the pulse when the thread's interrupt flag is set.
            if (Thread.currentThread().isInterrupted()) {
              return false;
            }
            try {
              // shouldPulse decides from the current member state. await blocks until the pulse
              // finishes, so the fixed delay counts from completion.
              if (pulseOperation.shouldPulse(service.getMemberState())) {
                pulseOperation.pulse().await(tools);
              }
            } catch (Exception e) {
              log.warn(e, "Exception during DSM service pulse: [%s]", service);
              return false;
            }
            return true;
          }
        });
      }, PULSE_DELAY, PULSE_INTERVAL, TimeUnit.MILLISECONDS);
      // Kept so that shutDown can stop it.
      pulseExecutors.add(pulseExecutor);
    }
  }
}
