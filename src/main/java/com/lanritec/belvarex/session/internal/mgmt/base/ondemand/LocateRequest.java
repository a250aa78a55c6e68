/*
 * Immutable, serializable query naming a requestor ID and the UUID of the node to search; only the
 * locate stub and job in this package read its fields.
 */
package com.lanritec.belvarex.session.internal.mgmt.base.ondemand;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.UUID;

public class LocateRequest implements Serializable
{
   private static final String VERSION = ModuleVersion.register("$Id:$");
   private static final long serialVersionUID = 1L;
   private final String requestorId;
   private final UUID targetNodeUUID;

   /**
    * Takes the node UUID first and the requestor ID second, the reverse of the field order.
    */
   public LocateRequest(UUID node, String reqId)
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
