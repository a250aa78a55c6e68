/*
 * Error type extending PRRuntimeError that adds no state; its five constructors forward straight
 * to the superclass, one of them taking a severity, a message and a parameter string.
 */
package com.lanritec.belvarex.pub.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeError;

public class IndeterminateConditionalException extends PRRuntimeError
{
   private static final String VERSION = ModuleVersion.register("$Id: IndeterminateConditionalException.java 31 2009-06-24 13:38:04Z dgreen $"); 
   static final long serialVersionUID = 1605070119251920000L;

   public IndeterminateConditionalException()
   {
      super();
   }

   public IndeterminateConditionalException(Throwable aCause)
   {
      super(aCause);
   }

   public IndeterminateConditionalException(String aMessage)
   {
      super(aMessage);
   }

   public IndeterminateConditionalException(String aMessage, Throwable aCause)
   {
      super(aMessage, aCause);
   }

   /**
    * Unlike the sibling exceptions here, accepts an int severity, and aParams is a single String
    * rather than an array.
    */
   public IndeterminateConditionalException(int aSeverity, String aMsg, String aParams)
   {
      super(aSeverity, aMsg, aParams);
   }

}
