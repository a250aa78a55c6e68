/*
 * Signals a failure while processing an expression; it takes only a message, passed unchanged to
 * PRRuntimeException, and has no constructor for a cause.
 */
package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 * Exception raised while processing an expression
 *
 */
public class ExpressionException extends PRRuntimeException
{
   private static final String VERSION = ModuleVersion.register
        ("$Id: ExpressionException.java 31 2009-06-24 13:38:04Z devuser $");

   /**
    * Same value as in FirstUseAssemblerException; changing it stops older serialized instances
    * from deserializing.
    */
   static final long serialVersionUID = 1605070119251920000L;  
     
   public ExpressionException(final String aMsgDescr)
   {
      super(aMsgDescr);
   }

}
