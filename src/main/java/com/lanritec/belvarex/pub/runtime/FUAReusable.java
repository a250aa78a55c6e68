package com.lanritec.belvarex.pub.runtime;

import com.lanritec.belvarex.priv.PegaAPI;

/**
 * Callback function for FUA's that are being pooled.  
 */
public interface FUAReusable
{
   /**
    * Implementers reset pooled state in cleanForReuse, which runs when the instance returns to the
    * pool.
    */
   static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: FUAReusable.java 69724 2013-09-24 19:19:02Z SamPoe $");


   /** Called when the FUA is returned to the pool.
    * @param pega PegaAPI
    */
   public void cleanForReuse(PegaAPI pega);

}
