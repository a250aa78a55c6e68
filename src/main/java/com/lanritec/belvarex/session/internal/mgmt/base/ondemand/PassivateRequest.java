/*
 * Immutable, Serializable pair of target node UUID and requestor ID, built by the caller and read
 * by the stub for addressing and by the remote job for lookup.
 */
package com.lanritec.belvarex.session.internal.mgmt.base.ondemand;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.UUID;

/**
 * Job payload sent to the node that holds a requestor, asking it to passivate that requestor so
 * this node can activate it from storage; both fields are carried as given.
 */
public class PassivateRequest implements Serializable
{
   private static final String VERSION = ModuleVersion.register("$Id:$");
   private static final long serialVersionUID = 1L;
   private final String requestorId;
   private final UUID targetNodeUUID;

   /**
    * Arguments come node first and requestor ID second, the reverse of the field order.
    */
   public PassivateRequest(UUID node, String reqId)
   {
      this.requestorId = reqId;
      this.targetNodeUUID = node;
   }

   String getRequestorId()
   {
      return requestorId;
   }

   UUID getTargetNodeUUID()
   {
      return targetNodeUUID;
   }

}
