/*
 * Builds the partition rows for a data flow run and records the expected record and partition
 * counts in the run's runtime data. createFor switches into a context for the run configuration's
 * user and access group and clears earlier partitions for the run. It then asks the data flow for
 * partitions using a suggested count, falling back to one unpartitioned entry when none come back.
 * Duplicate partitions mark the runtime data as failed and return FAILED without inserting
 * anything; otherwise the partitions are inserted and the runtime data is updated by
 * compare-and-swap. Resumable streamable runs without a data flow factory class also get their
 * primary source class and rule name recorded.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.servicepulse;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.LinkedHashMultiset;
import com.google.inject.Inject;
import com.lanritec.dsm.dnode.api.dataflow.DataFlow;
import com.lanritec.dsm.dnode.api.dataflow.DataFlowUtils;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowServiceInstance;
import com.lanritec.dsm.dnode.impl.dataflow.model.Partition;
import com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData;
import com.lanritec.dsm.dnode.impl.dataflow.service.ServiceInstanceSupplier;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.PartitionPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RuntimeDataPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.util.Functions;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.dsm.dnode.util.PrpcRunnable;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PartitionCreator {

  private static final Logger log = LoggerFactory.getLogger(PartitionCreator.class);

  private final PartitionPersistence partitionPersistence;
  private final RuntimeDataPersistence runtimeDataPersistence;
  private final ServiceInstanceSupplier instanceSupplier;

  @Inject
  PartitionCreator(ServiceInstanceSupplier instanceSupplier, PartitionPersistence partitionPersistence, RuntimeDataPersistence runtimeDataPersistence) {
    this.instanceSupplier = instanceSupplier;
    this.partitionPersistence = partitionPersistence;
    this.runtimeDataPersistence = runtimeDataPersistence;
  }

  /**
   * The nested runnable gives the private overload a PublicAPI bound to the configuration's user
   * id and access group, and its result is returned unchanged.
   */
  RuntimeData.InitializationState createFor(DataFlowRunConfig runConfig) {
    return ServiceHelper.executeInPrpcContext(new PrpcRunnable<RuntimeData.InitializationState>(runConfig.getUserId(), runConfig.getAccessGroup()) {
      @Override
      public RuntimeData.InitializationState run(PublicAPI tools) throws Exception {
        return PartitionCreator.this.createFor(tools, runConfig);
      }
    });
  }

  @SuppressWarnings("unchecked")
  private RuntimeData.InitializationState createFor(PublicAPI tools, DataFlowRunConfig runConfig) {
    // A missing service instance is an error here, unlike in the pulse tasks that just log and
    // skip.
    Optional<DataFlowServiceInstance> instance = instanceSupplier.apply(runConfig.getServiceInstanceName());
    if (!instance.isPresent()) {
      throw new IllegalStateException(String.format("Instance [%s] does not exist", runConfig.getServiceInstanceName()));
    }
    // Old partitions are deleted before new ones are computed, so a duplicate failure below leaves
    // the run with no partitions stored.
    partitionPersistence.deleteForRun(tools, runConfig.getRunId());

    // The suggested count comes from the instance deployment and configuration; the count stored
    // later is the size of the list actually used, not this value.
    int suggestedPartitions = runConfig.calculateBestNumberOfPartitions(instance.get().getDeployment(), instance.get().getConfiguration());
    DataFlow dataFlow = runConfig.getDataFlow();
    long numberOfExpectedRecords = dataFlow.getNumberOfExpectedRecords(tools);
    List<DataFlow.PartitionWithPosition> dataFlowPartitions = dataFlow.getDataPartitions(tools, suggestedPartitions);
    List<Partition> partitions = dataFlowPartitions.stream().map(Functions.toPartition(runConfig.getRunId())::apply).collect(Collectors.toList());
    // Example: a data set that returns no partitions yields exactly one unpartitioned partition,
    // so the stored partition count is 1, never 0.
    if(partitions.isEmpty())
    {
      partitions = ImmutableList.of(Partition.unpartitioned(runConfig.getRunId()));
    }
    // Duplicates are found by comparing the set size with the list size, which relies on the
    // partitions' equals and hashCode.
    Set<Partition> deDuplicatedPartitions = new HashSet<>(partitions);
    if(deDuplicatedPartitions.size() != partitions.size())
    {
      // Example: partitions A, B, A give counts A×2 and B×1; entries with count 1 are removed,
      // leaving A as the duplicated set named in the error.
      LinkedHashMultiset<Partition> setWithDuplicates = LinkedHashMultiset.create(partitions);
      setWithDuplicates.entrySet().removeIf((e) -> e.getCount() == 1);
      Set<Partition> duplicatedPartitions = setWithDuplicates.elementSet();
      String errorMessage = String
              .format("Data set of data flow [%s] of run [%s] returned duplicated partitions %s", dataFlow.getDataFlowKeys(), runConfig.getRunId(), duplicatedPartitions);
      log.error(errorMessage);

      RuntimeData runtimeDataOpt = runtimeDataPersistence.getForRun(tools, runConfig.getRunId()).orElseThrow(() -> new IllegalStateException("Unable to retrieve run from db"));
      // The failure is attached to a copy of the stored runtime data and swapped in, and the
      // method returns FAILED instead of throwing.
      RuntimeData runtimeDataWithError = RuntimeData.newBuilder(runtimeDataOpt).withFailure(new IllegalStateException(errorMessage)).build();
      runtimeDataPersistence.compareAndSwap(tools, runtimeDataWithError, "pyAdditionalData");
      return RuntimeData.InitializationState.FAILED;
    }
    // Inserts happen before the runtime data update; if that update then throws, the inserted
    // partitions remain.
    partitionPersistence.insert(tools, partitions);

    updateExpectedRecordsAndPartitions(tools, runConfig.getRunId(), partitions, numberOfExpectedRecords, runConfig);
    return RuntimeData.InitializationState.COMPLETED;
  }

  /**
   * Reads the current runtime data, sets the expected record and partition counts, optionally adds
   * primary source details, and throws when the compare-and-swap reports no success.
   */
  private void updateExpectedRecordsAndPartitions(PublicAPI tools, String runId, List<Partition> partitions, long numberOfExpectedRecords, DataFlowRunConfig runConfig) {
    Optional<RuntimeData> runtimeDataOpt = runtimeDataPersistence.getForRun(tools, runId);
    RuntimeData runtimeData = runtimeDataOpt.orElseThrow(() -> new IllegalStateException(String.format("No runtime data can be retrieved for run [%s]", runId)));
    RuntimeData updatedRuntimeData = RuntimeData.newBuilder(runtimeData)
        .withNumberOfExpectedRecords(numberOfExpectedRecords)
        .withNumberOfPartition(partitions.size()).build();
    if (updatedRuntimeData.getRunType() == RuntimeData.RunType.RESUMABLE_STREAMABLE && !hasDataFlowFactoryDefined(runConfig)) {
      updatedRuntimeData = addPrimarySourceInformationToRuntimeData(updatedRuntimeData, runConfig);
    }

    RuntimeDataPersistence.SwapResult swapResult = runtimeDataPersistence.compareAndSwap(tools, updatedRuntimeData, "pyAdditionalData");
    if (!swapResult.isSuccessful()) {
      throw new IllegalStateException(String.format("Could not update expected record or number of partitions in database of run [%s]", runId));
    }
  }

  private boolean hasDataFlowFactoryDefined(DataFlowRunConfig runConfig) {
    return StringUtils.isNotBlank(runConfig.getDataFlowFactoryClass());
  }

  /**
   * Any Throwable from the primary source lookup is logged and the runtime data is returned
   * without it, so that lookup never blocks the count update.
   */
  private RuntimeData addPrimarySourceInformationToRuntimeData(RuntimeData updatedRuntimeData, DataFlowRunConfig runConfig) {
    try {
      ClipboardPage ultimatePrimarySourcePage = getUltimatePrimarySource(runConfig);
      String primarySourceClass = ultimatePrimarySourcePage.getString("pyInputClass");
      String primarySourceRuleName = ultimatePrimarySourcePage.getString("pyRuleName");
      return RuntimeData.newBuilder(updatedRuntimeData)
          .withPrimarySource(primarySourceClass, primarySourceRuleName)
          .build();
    } catch (Throwable t) {
      log.error("Cannot get primary source data for run {}", runConfig.getRunId(), t);
      return updatedRuntimeData;
    }
  }

  /**
   * Package-private and run in its own context for the configuration's user and access group; it
   * returns the page whose pyInputClass and pyRuleName fields are read above.
   */
  ClipboardPage getUltimatePrimarySource(DataFlowRunConfig runConfig) {
    return ServiceHelper.executeInPrpcContext(new PrpcRunnable<ClipboardPage>(runConfig.getUserId(), runConfig.getAccessGroup()) {
      @Override
      public ClipboardPage run(PublicAPI tools) {
        return DataFlowUtils.getUltimatePrimarySource(tools, runConfig.getClassName(), runConfig.getRuleName());
      }
    });
  }
}
