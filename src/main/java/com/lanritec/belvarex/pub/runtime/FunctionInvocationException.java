/*
 * Adds no state or behaviour of its own; its four constructors hand no arguments, a cause, a
 * message, or a message and cause straight to PRRuntimeException, so callers can catch failures by
 * this type.
 */
package com.lanritec.belvarex.pub.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

public class FunctionInvocationException extends PRRuntimeException
{
   private static final String VERSION = ModuleVersion.register("$Id: FunctionInvocationException.java 25987 2012-04-23 17:55:50Z asmith $"); 
   /**
    * Fixes the serialized form's version; the other exception classes here declare the same value.
    */
   static final long serialVersionUID = 1605070119251920000L;

   public FunctionInvocationException()
   {
      super();
   }

   public FunctionInvocationException(Throwable aCause)
   {
      super(aCause);
   }

   public FunctionInvocationException(String aMessage)
   {
      super(aMessage);
   }

   public FunctionInvocationException(String aMessage, Throwable aCause)
   {
      super(aMessage, aCause);
   }
}
