/*
 * Groups DsmService instances under one named instance and is itself a DsmService, keeping its
 * children in one flat map keyed by instance name. addChild also copies in a nested composite's
 * children, and the first server-mode child moves this composite from a client state to
 * PENDING_JOINING. getInstance and getChildrenServices ask ServiceManager to initialize each child
 * as a client service before handing it out. updateStateTo records the new state and, for JOINING,
 * JOINING_FAILED or NORMAL, pushes it to every state-settable child that is in server mode.
 */
package com.lanritec.dsm.dnode.api.prpc.service;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.lanritec.dsm.dnode.api.dataset.operation.Operation;
import com.lanritec.dsm.dnode.api.prpc.service.operation.ServiceOperation;
import com.lanritec.belvarex.management.healthmonitor.HealthCheck;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DsmServiceComposite implements DsmService.StateSettableDsmService {

  private final ClipboardPage configuration;
  /**
   * Keyed by instance name, so a later child with an existing name replaces the earlier one; a
   * plain HashMap with no locking.
   */
  private final Map<String, DsmService> childServiceMap;
  /**
   * Fixed at construction as one node in CLIENT state; later changes to memberState do not reach
   * this deployment's node.
   */
  private final ServiceDeployment deployment;
  private final String instanceName;
  private final String serviceName;
  // This is the original root of the tree.
  private final boolean root;

  /**
   * These volatile fields are written one after another in updateStateTo without a lock, so a
   * reader can see a new state next to old details.
   */
  private volatile MemberInfo.MemberState memberState;
  private volatile String errorMessage;
  private volatile String errorStackTrace;
  private volatile String stateDetails;

  /**
   * Empty unless a subclass replaces it; until then there are no operations, getOperationByName
   * returns null and isSupported returns false.
   */
  protected ImmutableMap<String, ServiceOperation<?>> supportedOperations = ImmutableMap.of();

  public DsmServiceComposite(ClipboardPage configurationPage, boolean root) {
    this.instanceName = configurationPage.getString("pyInstanceName");
    this.serviceName = configurationPage.getString("pxServiceName");
    this.configuration = configurationPage;
    this.childServiceMap = new HashMap<>();
    this.root = root;
    deployment = new SingleNodeDeployment(MemberInfo.newBuilder().withState(MemberInfo.MemberState.CLIENT).build());
    memberState = MemberInfo.MemberState.CLIENT;
  }

  @Override
  public Optional<DsmService> getInstance(String instanceName) {
    // The composite's own name is checked first, so a child sharing that name is never returned
    // here.
    if (this.instanceName.equals(instanceName)) {
      return Optional.of((DsmService) this);
    }

    DsmService service = childServiceMap.get(instanceName);

    if (service != null) {
      // Runs on every successful lookup, not just the first; a miss returns absent without calling
      // ServiceManager.
      ServiceManager.getInstance().initializeClientService(service);
    }

    return Optional.fromNullable(service);
  }

  @Override
  public ImmutableSet<String> getDefaultInstances() {
    return ImmutableSet.of();
  }

  protected void addChild(DsmService service) {
    childServiceMap.put(service.getInstanceName(), service);

    // Nested composites contribute their own children as well.
    if (service instanceof DsmServiceComposite) {
      DsmServiceComposite composite = (DsmServiceComposite) service;
      // Copies only the children the nested composite holds at this moment. Because it flattened
      // its own nested composites the same way, the map stays transitively flat: adding C that
      // holds A and B stores C, A and B here.
      childServiceMap.putAll(composite.childServiceMap);
    }

    // Only a composite still in a client state switches; once it is PENDING_JOINING or beyond,
    // later server-mode children leave memberState alone.
    if ((!isServerMode(this)) && isServerMode(service)) {
      // Switch from client mode to server mode
      memberState = MemberInfo.MemberState.PENDING_JOINING;
    }
  }

  public <T> List<T> getChildrenServices() {
    Collection<DsmService> services = childServiceMap.values();
    for (DsmService service : services) {
      ServiceManager.getInstance().initializeClientService(service);
    }
    // A snapshot copy, so later addChild calls do not change the returned list. The cast is
    // unchecked: elements are DsmService whatever T the caller picks.
    return (List<T>) ImmutableList.copyOf(services);
  }

  public int getChildrenSize() {
    return childServiceMap.size();
  }

  protected void shutdown() {

  }

  @Override
  public ClipboardPage openConfigurationPage() {
    return configuration;
  }

  @Override
  public String getServiceName() {
    return serviceName;
  }

  @Override
  public String getInstanceName() {
    return instanceName;
  }

  @Override
  public Optional<String> getNodeClassificationType() {
    return Optional.absent();
  }

  @Override
  public void noteConfigurationChanged() {

  }

  @Override
  public void validateConfiguration(ClipboardPage configuration) { }

  @Override
  public ServiceDeployment getDeployment() {
    return deployment;
  }

  @Override
  public MemberInfo.MemberState getMemberState() {
    return memberState;
  }

  @Override
  public String getStateDetails() {
    return stateDetails;
  }

  @Override
  public String getErrorMessage() {
    return this.errorMessage;
  }

  @Override
  public String getErrorStackTrace() {
    return this.errorStackTrace;
  }

  @Override
  public void updateStateTo(MemberInfo.MemberState newState, String stateDetails, String errorMessage, String errorStackTrace) {
    memberState = newState;
    this.stateDetails = stateDetails;
    this.errorMessage = errorMessage;
    this.errorStackTrace = errorStackTrace;

    // Other states, such as LEAVING or STOPPED, change only this composite and are not passed on.
    if (newState == MemberInfo.MemberState.JOINING ||
            newState == MemberInfo.MemberState.JOINING_FAILED ||
            newState == MemberInfo.MemberState.NORMAL) {
      getChildrenServices().stream()
          .filter(DsmService.StateSettableDsmService.class::isInstance)
          .map(DsmService.StateSettableDsmService.class::cast)
          .filter(this::isServerMode)
          .forEach(s -> s.updateStateTo(newState, stateDetails, errorMessage, errorStackTrace));

    }
  }

  private boolean isServerMode(DsmService service) {
    // Every state except the two client states counts as server mode, including UNKNOWN and
    // STOPPED.
    return service.getMemberState() != MemberInfo.MemberState.CLIENT &&
           service.getMemberState() != MemberInfo.MemberState.CLIENT_UNINITIALIZED;
  }

  @Override
  public MemoryMeterFactory.DsmMemoryMeter getMemoryMeter() {
    return MemoryMeterFactory.getNewDefault();
  }

  @Override
  public String resolveReplacementNode() {
    return null;
  }

  @Override
  public Operation<?>[] getSupportedOperations() {
    Collection<ServiceOperation<?>> values = this.supportedOperations.values();
    return values.toArray(new Operation[values.size()]);
  }

  @Override
  public <T extends Operation<?>> T getOperationByName(String operationName) {
    return (T) this.supportedOperations.get(operationName);
  }

  @Override
  public boolean isSupported(String operationName) {
    return this.supportedOperations.containsKey(operationName);
  }

  @Override
  public int hashCode() {
    // Identity is the service name plus instance name only; children, state and configuration are
    // ignored, matching equals.
    return Objects.hashCode(serviceName, instanceName);
  }

  @Override
  public boolean equals(Object object) {
    if (object instanceof DsmServiceComposite) {
      DsmServiceComposite that = (DsmServiceComposite) object;
      return Objects.equal(this.serviceName, that.serviceName) && Objects.equal(this.instanceName, that.instanceName);
    }
    return false;
  }

  @Override
  public String toString() {
    return getServiceName() + "." + getInstanceName();
  }

  protected boolean isRoot() {
    return root;
  }

  @Override
  public List<HealthCheck> getHealthMonitorChecks() {
    return Collections.emptyList();
  }
}
