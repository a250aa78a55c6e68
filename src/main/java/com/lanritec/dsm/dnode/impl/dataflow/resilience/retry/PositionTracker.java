/*
 * Remembers how far a browse operation has read, so that a retry can continue from there rather
 * than start over. The factory picks the tracker from the operation's features. With a
 * ResumableFeature, the tracker keeps the last position seen for each selected partition and feeds
 * the map back through resume(). Without one, tracking does nothing and resume() returns the
 * operation it was given. The resumable tracker needs a PartitioningFeature as well and throws
 * IllegalStateException in its constructor if either feature is absent.
 */
package com.lanritec.dsm.dnode.impl.dataflow.resilience.retry;

import com.google.common.base.Optional;
import com.lanritec.dsm.dnode.api.dataset.operation.BrowseOperation;
import com.lanritec.dsm.dnode.api.dataset.operation.features.PartitioningFeature;
import com.lanritec.dsm.dnode.api.dataset.operation.features.ResumableFeature;

import java.util.HashMap;
import java.util.Map;

abstract class PositionTracker<T> {
  /**
   * Only the presence of ResumableFeature is checked here; a missing PartitioningFeature shows up
   * later as an exception from the resumable tracker.
   */
  static <T> PositionTracker<T> getPositionTracker(BrowseOperation<T> operation) {
    return hasResumableFeature(operation) ?
        new ResumablePositionTracker<>(operation) :
        new NonResumablePositionTracker<>();
  }

  private static boolean hasResumableFeature(BrowseOperation operation) {
    Optional<ResumableFeature> resumableFeatureOptional = operation.feature(ResumableFeature.class);
    return resumableFeatureOptional.isPresent();
  }

  abstract void trackRecordPosition(T record);

  abstract BrowseOperation<T> resume(BrowseOperation<T> browseOperation);

  private static class ResumablePositionTracker<T> extends PositionTracker<T> {
    private final Map<PartitioningFeature.Partition, ResumableFeature.Position> resumeMap;
    private final PartitioningFeature<T> partitioningFeature;
    private final ResumableFeature<T> resumableFeature;

    ResumablePositionTracker(BrowseOperation<T> browseOperation) {
      this.partitioningFeature = getPartitioningFeature(browseOperation);
      this.resumableFeature = getResumableFeature(browseOperation);
      // Sized to the number of selected partitions, because every one of them gets an entry below.
      this.resumeMap = new HashMap<>(partitioningFeature.getSelectedPartitions().size());

      // Seeds each partition with the position the feature reports for it, so partitions that
      // yield no records still have an entry when resume builds its map.
      for (PartitioningFeature.Partition partition : partitioningFeature.getSelectedPartitions()) {
        resumeMap.put(partition, resumableFeature.position(partition));
      }
    }

    @Override
    public void trackRecordPosition(T next) {
      Optional<PartitioningFeature.Partition> partitionOptional = partitioningFeature.partition(next);
      // if the partitionOptional is absent the position is not updated
      if (partitionOptional.isPresent()) {
        // Optional.get() requires a position for every record that has a partition; an absent one
        // throws here.
        ResumableFeature.Position lastPosition = resumableFeature.position(next).get();
        // Overwrites the entry, so the map holds only the latest position per partition.
        resumeMap.put(partitionOptional.get(), lastPosition);
      }
    }

    @Override
    public BrowseOperation<T> resume(BrowseOperation<T> browseOperation) {
      return browseOperation
          .withFeatures(resumableFeature.resume(ResumableFeature.ResumePosition.fromMap(resumeMap, resumableFeature.startingPosition())));
    }

    private PartitioningFeature<T> getPartitioningFeature(BrowseOperation<T> browseOperation) {
      PartitioningFeature<T> partitioningFeatureOpt = browseOperation.feature(PartitioningFeature.class).orNull();
      if (partitioningFeatureOpt == null) {
        throw new IllegalStateException(String.format("No partitioning feature exists for browse operation: %s", browseOperation));
      }
      return partitioningFeatureOpt;
    }

    private ResumableFeature<T> getResumableFeature(BrowseOperation<T> browseOperation) {
      ResumableFeature<T> resumableFeatureOpt = browseOperation.feature(ResumableFeature.class).orNull();
      if (resumableFeatureOpt == null) {
        throw new IllegalStateException(String.format("No resumable feature exists for browse operation: %s", browseOperation));
      }
      return resumableFeatureOpt;
    }
  }

  /**
   * For operations without a ResumableFeature no positions are kept, so a retry gets back the same
   * operation it passed in.
   */
  private static class NonResumablePositionTracker<T> extends PositionTracker<T> {

    @Override
    public void trackRecordPosition(T next) {

    }

    @Override
    public BrowseOperation<T> resume(BrowseOperation<T> operation) {
      return operation;
    }
  }
}
