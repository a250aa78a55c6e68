package com.lanritec.belvarex.monitor.external.pal;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;
import java.util.Map;

/**
 * Collection of snapshots taken during interactions.
 * Contains the Workers Thread's Statistics in the form of
 * LUStatistics and any changes to the Worker-specific PAL properties.
 */

public interface PALSnapshots {

  /** SnapShot added at each interval. */
  String INTERVAL = "INTERVAL";

  /** SnapShot added when PAL is cleared. */
  String PALCLEAR = "PALCLEAR";

  /** SnapShot added upon startup. */
  String INITIALIZE = "INITIALIZE";

  /** SnapShot added at shutdown. */
  String TERMINATED = "TERMINATED";

  /** Merged Agent snapshots. */
  String MERGED_AGENTS = "MERGED_AGENTS";

  /** Snapshot describes time spent with activation but no thread. */
  String PASSIVATED = "PASSIVATED";

  /** Merged ADP snapshots. */
  String MERGED_ADP = "MERGED_ADP";

  /** Snapshot added by JobScheduler. */
  String JOBSCHEDULER = "JOBSCHEDULER";

  /** Merged JobScheduler snapshots. */
  String MERGED_JOBSCHEDULER = "MERGED_JOBSCHEDULER";

  /** Statistics for the QueueProcessor. */
  String QUEUEPROCESSOR = "QUEUEPROCESSOR";

  /**
   * Add a new snapshot to the end of the snapshot list.
   * @param ss The snapshot to add
   */
  void addSnapShot(LUSnapShot ss);
  
  /**
   * retrieve the snapshots from the snapshots and remove it from the current list
   * @return list of snapshots
   */
  List removeContent();

  /**
   * Add a new snapshot to a collection for a specified QueueProcessor.
   * @param sQueueProcessorName The name of the Queue Processor for this snapshot
   * @param ss The snapshot to add
   */
  void addQueueProcessorSnapShot(String sQueueProcessorName, LUSnapShot ss);
  
  /**
   * Retrieves all collected QueueProcessor snapshots and removes them from the pending LUSnapShot collection
   * @return a QueueProcessor name indexed map of lists of snapshots
   */
  Map<String, List<LUSnapShot>> getQueueProcessorSnapshotsAndClear();

  /**
   * The string constants above are snapshot kind tags. They are implicitly public static final, so
   * they are compile-time constants and are inlined into callers.
   */
  public static final String VERSION =
  	ModuleVersion.register("$Id: PALSnapshots.java 39494 2012-11-15 19:22:38Z rileyparker $");

}
