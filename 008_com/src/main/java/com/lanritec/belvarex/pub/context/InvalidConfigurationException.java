/*
 * Checked exception for an invalid configuration. It keeps its message in its own field, mMessage,
 * and getMessage returns that field instead of any message held by the superclass.
 */
package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;

/**
 * Exception thrown on an invalid configuration.
 */
public class InvalidConfigurationException  extends PRException
{

   private static final String VERSION = ModuleVersion.register("$Id: InvalidConfigurationException.java 31 2009-06-24 13:38:04Z dev02 $");
   
	private static final long serialVersionUID = 1419599068032682989L;
		
	private String mMessage;
   
   public InvalidConfigurationException(String aMessage) 
   {
      mMessage = aMessage;
   }

   public InvalidConfigurationException(String aMessage, Throwable aCause) 
   {
      mMessage = aMessage;
      // Throwable.initCause may be called only once for each instance, so the cause is attached
      // here, after the message has been stored.
      initCause(aCause);
   }

   /**
    * getMessage returns only mMessage, so it is null when null was passed in.
    */
   @Override
   public String getMessage() 
   {
      return mMessage;
   }

}
