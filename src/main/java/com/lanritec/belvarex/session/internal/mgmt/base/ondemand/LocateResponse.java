/*
 * Serializable answer to a locate query, holding only whether the queried node found the
 * requestor.
 */
package com.lanritec.belvarex.session.internal.mgmt.base.ondemand;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

public class LocateResponse implements Serializable
{
   private static final long serialVersionUID = 1L;
   private static final String VERSION = ModuleVersion.register("$Id:$");
   private final LocateStatus status;

   /**
    * FOUND when the queried node held the requestor, NOT_FOUND otherwise.
    */
   public static enum LocateStatus { FOUND, NOT_FOUND }

   public LocateResponse(LocateStatus status)
   {
      this.status = status;
   }

   public LocateStatus getStatus()
   {
      return status;
   }

}
