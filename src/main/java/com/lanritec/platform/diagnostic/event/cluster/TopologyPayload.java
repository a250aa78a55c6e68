package com.lanritec.platform.diagnostic.event.cluster;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.diagnostic.event.Payload;

import java.io.Serializable;

/**
 * Topology Payload
 * 
 *
 */
public class TopologyPayload extends Payload implements Serializable {
  /**
   * Registered once at class load; the payload does not read it.
   */
  private static final String VERSION = ModuleVersion.register("$Id$");
  /**
   * The class is serializable with its two string fields, so this id must stay fixed to read
   * previously serialized payloads.
   */
  private static final long serialVersionUID = 2865362027987646314L;

  /**
   * Both fields start as null after the no-argument constructor and stay null until their setters
   * run.
   */
  private String sourceNodeId;
  private String message;

  /**
   * Constructor
   * 
   * 
   */
  public TopologyPayload() {
  }

  @Override
  public String getVersion() {
    // Returns a fixed placeholder string for every instance, regardless of field contents.
    return "TBD";
  }

  /**
   * @return nodeId as identified in the pega cluster
   */
  public String getSourceNodeId() {
    return sourceNodeId;
  }

  /**
   * @param sourceNodeId
   *            the node id to set
   */
  public void setSourceNodeId(String sourceNodeId) {
    this.sourceNodeId = sourceNodeId;
  }

  /**
   * @return the message to return
   */
  public String getMessage() {
    return message;
  }

  /**
   * @param message
   *            the message to set
   */
  public void setMessage(String message) {
    this.message = message;
  }

}
