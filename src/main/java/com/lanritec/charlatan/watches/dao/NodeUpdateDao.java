package com.lanritec.charlatan.watches.dao;

import com.lanritec.charlatan.node.bean.NodeUpdate;

import java.util.List;

/**
 * DAO Interface for storing and reading node updates
 */
public interface NodeUpdateDao {
  /**
   * Adds one update record; NodeUpdate is stored as given.
   */
  void insertUpdate(NodeUpdate nodeUpdate);

  List<NodeUpdate> getNodeUpdates(int nodeId, long sinceSequenceNumber);

  void clearOldUpdates(long threshold);
}
