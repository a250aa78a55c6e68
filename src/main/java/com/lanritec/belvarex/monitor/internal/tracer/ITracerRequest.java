package com.lanritec.belvarex.monitor.internal.tracer;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;

/**
 * Request to be executed by the rule engine interface.
 *
 */
public interface ITracerRequest extends Serializable {

  /**
   * Registers this file's revision string with ModuleVersion when the interface is loaded.
   */
  String VERSION = ModuleVersion.register(
    "$Id: ITracerRequest.java 207127 2016-08-05 13:39:23Z SamTaylor $");

  /**
   * Retrieve any query data sent with the request.
   *
   * @return Mapped query data. Can be null.
   */
  Map getMappedQueryData();

  /**
   * Return a map containing response.
   *
   * @return Response map
   */
  Map getResultMap();

  /**
   * Return target requestor ID.
   *
   * @return Target requestor ID.
   */
  String getTargetRequestorId();

  /**
   * Return the requestor ID of the originator.
   *
   * @return Source requestor ID.
   */
  String getSourceRequestorId();

  /**
   * return the engine interface.
   *
   * @return Engine reference.
   */
  EngineInterface getEngineInterface();

  /**
   * Return the UUID of the node to be used for routing the tracer command.
   *
   * @return Node UUID.
   */
  UUID getTargetNodeUUID();

  /**
   * Retrieve command to execute.
   *
   * @return Request command
   */
  TracerService.CLIENT_COMMAND getCommand();

  /**
   * Indicates whether the tracing is in background mode (true/false).
   *
   * @return Is request background tracing.
   */
  boolean isBackgroundTracing();

  /**
   * Return ID of the source operator.
   *
   * @return source operator ID.
   */
  String getSourceOperatorId();

  /**
   * Return ID of the target operator.
   *
   * @return target operator ID.
   */
  String getTargetOperatorId();
}
