package com.lanritec.belvarex.session.internal.simpleurl.exception;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;

/**
 * Exception raised while processing simple URLs
 * 
 */
public class SimpleURLException extends PRException 
{
   /**
    * Import CVS Version and register module
    */
   private static final String VERSION = ModuleVersion.register("$Id:$");
   private static final long serialVersionUID = 2081067200098338869L;
   /**
    * Constructor.
    * @param aMessage The exception message.
    */
   public SimpleURLException(final String aMessage) {
      // The message is passed unchanged to the superclass; this type adds no state of its own.
      super(aMessage);
   }

}
