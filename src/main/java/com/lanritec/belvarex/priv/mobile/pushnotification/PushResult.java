package com.lanritec.belvarex.priv.mobile.pushnotification;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The result of push message submitte
 */
public interface PushResult {
	 String COPYRIGHT = "Copyright (c) 2006 Example Corp.";
	 /**
	  * VERSION is computed by calling ModuleVersion.register, so loading this interface registers
	  * the id string as a side effect.
	  */
	 String VERSION =  ModuleVersion.register("$Id: PushResult.java 0 2019-10-10 14:59:47Z - $"); 

   /**
    * A push result is either FAILURE or SUCCESS, with no partial or pending state.
    */
   enum Status {
      FAILURE,
      SUCCESS;
   }

   /**
    * Status of process
    * @return  status
    */
   Status getStatus();

   /**
    * Reason of fail
    * @return  failure reason
    */
   String getError();

   /**
    * Device token
    * @return  unique token for device
    */
   String getToken();

   /**
    * User operator
    * @return  operator name
    */
   String getOperatorId();
}
