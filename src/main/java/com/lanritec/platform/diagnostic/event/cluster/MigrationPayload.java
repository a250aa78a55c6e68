/*
 * A mutable holder filled through setters and read through getters; nothing is checked or derived,
 * so each field keeps the value last set.
 */
package com.lanritec.platform.diagnostic.event.cluster;

import com.lanritec.platform.diagnostic.event.Payload;

/**
 * What a partition migration event tells: the partition, the migration's status and the
 * addresses of the partition's old and new owners.
 */
public class MigrationPayload extends Payload
{
  private static final long serialVersionUID = 1L;

  /**
   * Stays 0 until set, while the three strings start as null.
   */
  private int partitionId;

  /**
   * Stored as given; no fixed set of status values is enforced here.
   */
  private String status;

  private String oldOwner;

  private String newOwner;

  public int getPartitionId()
  {
    return partitionId;
  }

  public void setPartitionId(int aPartitionId)
  {
    partitionId = aPartitionId;
  }

  public String getStatus()
  {
    return status;
  }

  public void setStatus(String aStatus)
  {
    status = aStatus;
  }

  public String getOldOwner()
  {
    return oldOwner;
  }

  public void setOldOwner(String anOwner)
  {
    oldOwner = anOwner;
  }

  public String getNewOwner()
  {
    return newOwner;
  }

  public void setNewOwner(String anOwner)
  {
    newOwner = anOwner;
  }
}
