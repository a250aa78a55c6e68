/*
 * Supplies this node's identifier for savepoint naming and log records.
 */
package com.lanritec.platform.datastore.id.internal;

public interface NodeIdProvider
{
  String getNodeId();
}
