package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Collection;
import java.util.Map;

/**
 * Interface for data access operations related to queue processor partition information.
 */
public interface QueueProcessorPartitionDAO {

  /**
   * Retrieves the partition offset information for a given queue processor name.
   *
   * @param aTools The public API instance
   * @param queueProcessorName The name of the queue processor
   * @return PartitionOffsetInfo object containing partition details
   */
  PartitionOffsetInfo<PartitionState> getPartitionOffsetInfo(final PublicAPI aTools, final String queueProcessorName);

  /**
   * Deletes partitions for a given queue processor.
   *
   * @param aTools The public API instance
   * @param queueProcessorName The name of the queue processor
   * @param partitionsToBeRemoved Partitions to be deleted
   */
  void deletePartitions(final PublicAPI aTools, final String queueProcessorName,
      final Collection<PartitionState> partitionsToBeRemoved);

  /**
   * Retrieves partition offsets for multiple queue processors.
   *
   * @param aTools The public API instance
   * @param queueProcessorNames names of the queue processors
   * @return Map of queue processor names to their partition offset information
   */
  Map<String, PartitionOffsetInfo<PartitionState>> getPartitionOffsets(
      final PublicAPI aTools,
      final Collection<String> queueProcessorNames);

  /**
   * Saves offset value for a given queue processor.
   *
   * @param aTools The public API instance
   * @param queueProcessorName The name of the queue processor
   * @param contextPage The clipboard page containing the partition details to be saved
   * @throws DatabaseException If a database error occurs during the save operation
   */
  void saveDeferred(final PublicAPI aTools, final String queueProcessorName,
      final ClipboardPage contextPage) throws DatabaseException;
}
