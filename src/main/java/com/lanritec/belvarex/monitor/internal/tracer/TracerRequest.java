/*
 * Carries one tracer command from the caller to whatever runs it: the command, its query data, the
 * map that receives results, and the requestor and operator ids of the source and the target. All
 * fields are final and set once in the constructor. The maps are held by reference rather than
 * copied, so results the runner writes into the result map are visible to whoever passed that map
 * in. Routing uses getTargetNodeUUID, read from the query data, together with a null engine
 * interface.
 */
package com.lanritec.belvarex.monitor.internal.tracer;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;
import java.util.UUID;

/**
 * One tracer command with its query data (the pz/py keys of TracerService), the map its results
 * go to and the requestors and operators on both sides.
 */
public class TracerRequest implements ITracerRequest
{
  private static final long serialVersionUID = 1L;
  private static final String VERSION = ModuleVersion.register("$Id: TracerRequest.java $");

  private final TracerService.CLIENT_COMMAND mCommand;
  /**
   * May be null; getTargetNodeUUID tolerates that.
   */
  private final Map mMappedQueryData;
  private final Map mResultMap;
  private final String mTargetRequestorId;
  private final String mSourceRequestorId;
  /**
   * Whether the target is traced as a background requestor.
   */
  private final boolean mBackgroundTracing;
  private final String mSourceOperatorId;
  private final String mTargetOperatorId;

  public TracerRequest(TracerService.CLIENT_COMMAND aCommand, Map aMappedQueryData, Map aResultMap, String aTargetRequestorId,
    String aSourceRequestorId, boolean aBackgroundTracing, String aSourceOperatorId, String aTargetOperatorId)
  {
    mCommand = aCommand;
    mMappedQueryData = aMappedQueryData;
    mResultMap = aResultMap;
    mTargetRequestorId = aTargetRequestorId;
    mSourceRequestorId = aSourceRequestorId;
    mBackgroundTracing = aBackgroundTracing;
    mSourceOperatorId = aSourceOperatorId;
    mTargetOperatorId = aTargetOperatorId;
  }

  public Map getMappedQueryData()
  {
    return mMappedQueryData;
  }

  public Map getResultMap()
  {
    return mResultMap;
  }

  public String getTargetRequestorId()
  {
    return mTargetRequestorId;
  }

  public String getSourceRequestorId()
  {
    return mSourceRequestorId;
  }

  public EngineInterface getEngineInterface()
  {
    // requests are run on the node they were made on
    return null;
  }

  /**
   * @return the node named by the query data's pzNodeID when that is a UUID, else null.
   */
  public UUID getTargetNodeUUID()
  {
    // A null query data map, a missing pzNodeID and a value that is not a UUID all give null
    // instead of an exception.
    Object nodeId = mMappedQueryData == null ? null : mMappedQueryData.get(TracerService.TAG_NODEID);
    if (nodeId == null)
    {
      return null;
    }
    try
    {
      // For example, "node-7" makes UUID.fromString throw IllegalArgumentException, so the method
      // returns null.
      return UUID.fromString(nodeId.toString());
    }
    catch (IllegalArgumentException e)
    {
      return null;
    }
  }

  public TracerService.CLIENT_COMMAND getCommand()
  {
    return mCommand;
  }

  public boolean isBackgroundTracing()
  {
    return mBackgroundTracing;
  }

  public String getSourceOperatorId()
  {
    return mSourceOperatorId;
  }

  public String getTargetOperatorId()
  {
    return mTargetOperatorId;
  }
}
