package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;

/**
 * Exception thrown when a given input locale is not known by the Locale 
 * manager.
 */
public class InvalidLocaleException extends PRException
{

   /**
    * Registered when the class loads.
    */
   private static final String VERSION = ModuleVersion.register("$Id: InvalidLocaleException.java 31 2009-06-24 13:38:04Z dev02 $");
   
   /**
    * Changing this value breaks deserialization of instances stored earlier.
    */
   static final long serialVersionUID = 1605070119251920000L;
   
   public InvalidLocaleException() 
   {
      // Without a message, getMessage relies on what the superclass returns.
      super();
   }

   public InvalidLocaleException(String aMessage) 
   {
      super(aMessage);
   }

}
