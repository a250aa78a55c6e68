/*
 * Elects one data flow leader node and one auxiliary node every ten seconds through versioned
 * compare-and-put writes in the service registry key value store. Each pulse reads both keys under
 * the operations prefix and tries to take the leader key when it is absent or held by a session
 * that is no longer alive. It then decides whether this node should try to take the auxiliary key.
 * A failed write is only logged and waits for the next pulse; any exception is logged as a warning
 * and hurryUpTask is called. The task runs only while the registry reports itself healthy.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.servicepulse;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.lanritec.dsm.dnode.impl.dataflow.service.PulseTask;
import com.lanritec.dsm.dnode.impl.dataflow.service.ServiceUtils;
import com.lanritec.dsm.dnode.impl.dataflow.service.TaskParameters;
import com.lanritec.belvarex.priv.logging.SLF4JLog;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.serviceregistry.KeyValueStore;
import com.lanritec.platform.serviceregistry.KeyValueStoreException;
import com.lanritec.platform.serviceregistry.RegistryException;
import com.lanritec.platform.serviceregistry.ServiceRegistry;
import com.lanritec.platform.serviceregistry.model.PutResult;
import com.lanritec.platform.serviceregistry.model.Value;

import java.time.Duration;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LeaderAndAuxiliaryElectionTask extends PulseTask.BasicPulseTask {

   private static final Logger log = LoggerFactory.getLogger(LeaderAndAuxiliaryElectionTask.class);

   public static final String NAME = "LeaderAndAuxiliaryElectionTask";
   public static final Duration INTERVAL = Duration.ofSeconds(10);

   private final KeyValueStore keyValueStore;
   private final ServiceRegistry serviceRegistry;

   @Inject
   LeaderAndAuxiliaryElectionTask(TaskParameters parameters) {
      super(NAME, parameters.getExecutionTracker());
      this.keyValueStore = parameters.getKeyValueStore();
      this.serviceRegistry = parameters.getServiceRegistry();
   }

   @Override
   public Duration getInterval() {
      return INTERVAL;
   }

   @Override
   public void execute(PublicAPI tools) {
      try {
         // One read of the whole prefix gives both entries with their versions, which become the
         // expected versions for the compare-and-put writes.
         ImmutableList<Value> ops = keyValueStore.getAll("/dataflow/operations");
         Optional<Value> leader = ops.stream().filter(value -> value.getKey().equals("/dataflow/operations/leader")).findAny();
         Optional<Value> auxiliary = ops.stream().filter(value -> value.getKey().equals("/dataflow/operations/auxiliary")).findAny();

         boolean isLeader = false;
         // A live leader is left alone; only a missing leader entry or one whose session is not
         // alive triggers an attempt.
         if (!leader.isPresent() || !ServiceUtils.isServiceInstanceAlive(serviceRegistry, leader.get().getValue())) {
            isLeader = tryBecomeLeader(leader);
         }
         // Holds the stored leader value, except that it is empty when this node has just won or
         // when no leader entry exists.
         String leaderNode = !isLeader && leader.isPresent() ? leader.get().getValue() : StringUtils.EMPTY;
         String auxiliaryNode = auxiliary.map(Value::getValue).orElse(StringUtils.EMPTY);

         if (shouldBecomeAuxiliary(auxiliaryNode, leaderNode)) {
            tryBecomeAuxiliary(auxiliary);
         }
      } catch (Exception e) {
         hurryUpTask();
         log.warn("Pulse task failed to execute", e);
      }
   }

   /**
    * Writes this node's session id against the version that was read, passing 0 when no leader
    * entry exists; the boolean result tells execute whether this node now holds the key.
    */
   private boolean tryBecomeLeader(Optional<Value> currentLeader) throws KeyValueStoreException {
      String sessionId = ServiceUtils.getCurrentPegaSession(serviceRegistry).getId();
      log.debug("Node {} trying to become leader", sessionId);
      long currentVersion = currentLeader.map(Value::getVersion).orElse(0L);
      PutResult result = keyValueStore.compareAndPut("/dataflow/operations/leader", currentVersion, sessionId);
      if (result.isSuccessful()) {
         log.info(SLF4JLog.FORCE_LOGGING_MARKER, "Node {} is the new data flow leader", sessionId);
         return true;
      } else {
         log.debug("Node {} failed to become the new data flow leader", sessionId);
         return false;
      }
   }

   /**
    * True when no auxiliary is stored, the stored one is not alive, or the auxiliary is the same
    * session as the leader and this node is a different session.
    */
   private boolean shouldBecomeAuxiliary(String auxiliaryNode, String leaderNode) throws RegistryException {
      return StringUtils.isBlank(auxiliaryNode) ||
              !ServiceUtils.isServiceInstanceAlive(serviceRegistry, auxiliaryNode) ||
              isAnotherNodeAvailableToBecomeAuxiliaryNode(auxiliaryNode, leaderNode);
   }

   /**
    * Example: leader and auxiliary both hold session S1; on node S2 this returns true so S2 tries
    * for the auxiliary role, while on S1 itself it returns false.
    */
   private boolean isAnotherNodeAvailableToBecomeAuxiliaryNode(String auxiliaryNode, String leaderNode) {
      return auxiliaryNode.equals(leaderNode) &&
              !auxiliaryNode.equals(ServiceUtils.getCurrentPegaSession(serviceRegistry).getId());
   }
   /**
    * Same versioned write as tryBecomeLeader but on the auxiliary key; the result is only logged,
    * so a lost attempt waits for the next pulse.
    */
   private void tryBecomeAuxiliary(Optional<Value> currentAuxiliary) throws KeyValueStoreException {
      String sessionId = ServiceUtils.getCurrentPegaSession(serviceRegistry).getId();
      log.debug("Node {} trying to become auxiliary", sessionId);
      long currentVersion = currentAuxiliary.map(Value::getVersion).orElse(0L);
      PutResult result = keyValueStore.compareAndPut("/dataflow/operations/auxiliary", currentVersion, sessionId);
      if (result.isSuccessful()) {
         log.info(SLF4JLog.FORCE_LOGGING_MARKER, "Node {} is the new auxiliary data flow node", sessionId);
      } else {
         log.debug("Node {} failed to become the new auxiliary data flow node", sessionId);
      }
   }

   /**
    * Adds the registry health check to the base condition, so no election writes are attempted
    * while the registry is unhealthy.
    */
   @Override
   public boolean shouldExecute() {
      return super.shouldExecute() && serviceRegistry.getHealthCheck().isHealthy();
   }
}
