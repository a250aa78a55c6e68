/*
 * Serializable result carried back from the remote passivate job, holding one PassivateStatus
 * fixed at construction.
 */
package com.lanritec.belvarex.session.internal.mgmt.base.ondemand;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * Answer to a passivate job: whether the target node held the requestor and passivated it.
 */
public class PassivateResponse implements Serializable
{
   private static final long serialVersionUID = 1L;
   private static final String VERSION = ModuleVersion.register("$Id:$");
   private final PassivateStatus status;

   /**
    * A timeout is shown by the stub returning null rather than by a status.
    */
   public static enum PassivateStatus { PASSIVATED, NOT_FOUND }

   /**
    * RemoteNodeOnDemandPassivate builds it with NOT_FOUND when the requestor is absent locally,
    * and with PASSIVATED otherwise.
    */
   public PassivateResponse(PassivateStatus status)
   {
      this.status = status;
   }

   public PassivateStatus getStatus()
   {
      return status;
   }

}
