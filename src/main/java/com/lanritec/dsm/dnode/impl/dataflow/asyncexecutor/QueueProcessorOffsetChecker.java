package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor;

import com.google.common.collect.Sets;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Checks and handles offset information between the DataFlow and QueueProcessor.
 *
 * This class encapsulates logic to verify if the QueueProcessor is in sync with the DataFlow and
 * handle scenarios where discrepancies arise.
 */
class QueueProcessorOffsetChecker {
  private static final String VERSION = ModuleVersion.register("$Id: $");

  private static final LogHelper LOGGER = new LogHelper("QueueProcessorExecutor");

  /**
   * DAO for QueueProcessor partition information.
   */
  private final QueueProcessorPartitionDAO qpPartitionDAO;

  /**
   * DAO for DataFlow partition information.
   */
  private final DataFlowPartitionDAO dfPartitionDAO;

  /**
   * Constructs a new QueueProcessorOffsetChecker instance.
   *
   * @param qpPartitionDAO DAO for QueueProcessor partition information
   * @param dfPartitionDAO DAO for DataFlow partition information
   */
  QueueProcessorOffsetChecker(final QueueProcessorPartitionDAO qpPartitionDAO,
      final DataFlowPartitionDAO dfPartitionDAO) {
    this.qpPartitionDAO = Objects.requireNonNull(qpPartitionDAO);
    this.dfPartitionDAO = Objects.requireNonNull(dfPartitionDAO);
  }


  /**
   * Initializes the QueueProcessor partitions.
   *
   * If there is a mismatch between the QueueProcessor partition details and the DataFlow
   * partition details, the mismatching QueueProcessor partitions are deleted. The cached partition
   * information is cleared afterwards.
   *
   * @param tools The public API instance
   * @param queueProcessorName The name of the queue processor
   */
  void init(final PublicAPI tools, final String queueProcessorName) {
    // The mismatch check runs before the cache is cleared, so it compares against the offsets
    // cached or loaded at this point.
    Set<PartitionState> partitionsToBeRemoved = resolveProcessorPartitionsMismatch(tools, queueProcessorName);

    if (!partitionsToBeRemoved.isEmpty()) {
      qpPartitionDAO.deletePartitions(tools, queueProcessorName, partitionsToBeRemoved);
    }

    // Clearing after the delete forces the next read to reload processor offsets instead of
    // reusing entries for removed partitions.
    QueueProcessorPartitionData.clearPartitionInfo();
  }


  /**
   * Determines whether a queue item should be processed based on QueueProcessor and DataFlow
   * offsets.
   *
   * @param queueProcessorName name of the queue processor
   * @param message A clipboard page containing details about the queue item
   * @param aTools The public API instance
   * @return true if the queue item should be processed, false otherwise
   */
  boolean shouldProcessMessage(final String queueProcessorName,
      final ClipboardPage message,
      final PublicAPI aTools) {

    // Both the partition and position must be present and numeric; a missing or non-numeric
    // position makes Long.parseLong throw before any offset is consulted.
    int partitionId = message.getInteger("pxStreamPartition");
    long messageOffset = Long.parseLong(message.getString("pxStreamPosition"));

    Long dataFlowOffset = getDataFlowOffset(queueProcessorName, aTools).getPartition(
        partitionId).map(PartitionState::getParitionOffset).orElse(null);

    Long qpOffset = getProcessorOffset(queueProcessorName, aTools).getPartition(
        partitionId).map(PartitionState::getParitionOffset).orElse(null);

    logState(queueProcessorName, message, messageOffset, dataFlowOffset, qpOffset);

    // Check if the in-memory partition offset is consistent with the offset in the message item
    return qpOffset == null || dataFlowOffset == null || qpOffset.equals(dataFlowOffset)
        || ((dataFlowOffset >= 0 && messageOffset == 0) || qpOffset < messageOffset);
  }

  private void logState(String queueProcessorName, ClipboardPage message, long messageOffset,
      Long dataFlowOffset, Long qpOffset) {

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(
          "[QueueProcessor:%s] [MessageID : %s] [Message Offset : %s] "
              + "[Current offset in memory: %s] [Dataflow offset in memory: %s] [Partition Id : %s], ",
          queueProcessorName, message.getString("pzMessageID"),
          messageOffset, qpOffset, dataFlowOffset, message.getInteger("pxStreamPartition"));

    }
  }

  PartitionOffsetInfo<DataFlowPartitionState> getDataFlowOffset(String queueProcessorName, PublicAPI aTools) {
    return DataFlowPartitionData.get(queueProcessorName, aTools, dfPartitionDAO);
  }


  PartitionOffsetInfo<PartitionState> getProcessorOffset(String queueProcessorName, PublicAPI aTools) {
    return QueueProcessorPartitionData.get(queueProcessorName, aTools, qpPartitionDAO);
  }
  /**
   * Resolves mismatches between QueueProcessor and DataFlow partitions.
   *
   * This method compares the partitions in the QueueProcessor and the DataFlow to identify
   * discrepancies, such as partitions missing in the DataFlow or partitions where the DataFlow
   * has processed no records while the QueueProcessor offset is ahead. It returns a set of
   * QueueProcessor partitions that need to be removed to fix these mismatches.
   */
  private Set<PartitionState> resolveProcessorPartitionsMismatch(PublicAPI tools, String queueProcessorName) {
    Set<PartitionState> partitionsToBeRemoved = Sets.newHashSet();

    Map<Integer, DataFlowPartitionState> dataFlowPartitions = getDataFlowOffset(queueProcessorName, tools).getPartitions();
    Collection<PartitionState> processorPartitions = getProcessorOffset(queueProcessorName, tools).getPartitions().values();

    // Handle the scenario where the number of partitions in the QueueProcessor is greater than in the DataFlow
    if (dataFlowPartitions.size() < processorPartitions.size()) {
      partitionsToBeRemoved.addAll(processorPartitions);
      LOGGER.error("Count of data-flow and queue-processor partitions doesn't match. "
          + "Remove queue-processor partitions. [QueueProcessor: %s; DataFlowPartitions: %s, QueueProcessorPartitions: %s]",
          queueProcessorName, dataFlowPartitions.values(), processorPartitions);
    } else {
      processorPartitions.stream().filter(processorPartition -> {
        DataFlowPartitionState dataFlowPartition = dataFlowPartitions.get(processorPartition.getPartitionID());

        if (null == dataFlowPartition) {
          LOGGER.error("Missing data-flow partition. Remove queue-processor partition. "
              + "[QueueProcessor: %s; QueueProcessorPartition: %s]", queueProcessorName, processorPartition);
          return true;
        }

        // Handle scenario where DF doesn't consume any items but the QP offset is still higher than DF value
        boolean isPartitionsMismatch =
            processorPartition.getParitionOffset() > 0 &&
            dataFlowPartition.getRecordsProcessed() == 0 &&
            dataFlowPartition.getParitionOffset() == -2L;

        if (isPartitionsMismatch) {
          LOGGER.error("Data-flow a queue-processor partitions mismatch. Remove queue-processor partition. "
              + "[QueueProcessor: %s; DataFlowPartition: %s; QueueProcessorPartition: %s]",
              queueProcessorName, dataFlowPartition, processorPartition);
        }

        return isPartitionsMismatch;
      }).forEach(partitionsToBeRemoved::add);
    }

    return partitionsToBeRemoved;
  }

}
