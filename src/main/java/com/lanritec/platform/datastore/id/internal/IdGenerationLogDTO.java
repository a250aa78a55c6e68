/*
 * Immutable record of one ID generation event that is handed to the ID generation logger. Each
 * field is set once in the constructor and exposed through a getter.
 */
package com.lanritec.platform.datastore.id.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

public class IdGenerationLogDTO
{
  private static final String VERSION = ModuleVersion.register("$Id$");

  private long timeStamp;
  /**
   * Holds the proposed batch value when tracing, while the upgrade path passes zero.
   */
  private long batchValue;
  private String prefix;
  private long lastReservedId;
  private String nodeId;
  private long serviceField;
  private String uniqueIdInskey;
  private String message;

  /**
   * The argument order differs from the field order: serviceField comes before uniqueIdInskey and
   * nodeId, so callers must follow this signature.
   */
  public IdGenerationLogDTO(long timeStamp, long batchValue, String prefix, long lastReservedId, long serviceField,
      String uniqueIdInskey, String nodeId, String message)
  {
    this.timeStamp = timeStamp;
    this.batchValue = batchValue;
    this.prefix = prefix;
    this.lastReservedId = lastReservedId;
    this.serviceField = serviceField;
    this.uniqueIdInskey = uniqueIdInskey;
    this.nodeId = nodeId;
    this.message = message;
  }

  public long getTimeStamp()
  {
    return timeStamp;
  }

  public long getBatchValue()
  {
    return batchValue;
  }

  public String getPrefix()
  {
    return prefix;
  }

  public long getLastReservedId()
  {
    return lastReservedId;
  }

  public String getNodeId()
  {
    return nodeId;
  }

  public long getServiceField()
  {
    return serviceField;
  }

  public String getUniqueIdInskey()
  {
    return uniqueIdInskey;
  }

  public String getMessage()
  {
    return message;
  }
}
