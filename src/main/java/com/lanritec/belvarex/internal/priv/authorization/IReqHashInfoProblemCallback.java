package com.lanritec.belvarex.internal.priv.authorization;

/**
 * Simple interface to allow for receiving callbacks concerning potential
 * errors on RequestorHashInformation objects.
 */
public interface IReqHashInfoProblemCallback
{
   /**
    * Revision tag only; implementations need not use it.
    */
   public static final String VERSION = "$Id: IReqHashInfoProblemCallback.java 0 2024-03-15 20:51:47Z - $";

   /**
    * Called when the hash context to set is not found in the RHI.
    */
   public void onHashContextLookupFailure(RequestorHashInformation aRequestorHashInfo, String aHashContextName);
}
