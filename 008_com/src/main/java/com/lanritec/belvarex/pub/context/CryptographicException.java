/*
 * Runtime exception for failed cryptographic operations. Each constructor forwards a message and
 * an optional cause to PRRuntimeException, and falls back to sDefaultMessage when the caller gives
 * no message.
 */
package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 * Exception thrown on cryptographic operation errors.
 */
public class CryptographicException extends PRRuntimeException 
{

   private static final String VERSION = ModuleVersion.register("$Id: CryptographicException.java 31 2009-06-24 13:38:04Z dev02 $");
   
   static final long serialVersionUID = 1605070119251920000L;
   
   private static String sDefaultMessage = "CryptographicException";


   public CryptographicException() 
   {
      // With no arguments, the message is sDefaultMessage.
      super(sDefaultMessage);
   }

   public CryptographicException(Throwable aCause) 
   {
      // The cause is kept, and the message is still the default text rather than one taken from
      // the cause.
      super(sDefaultMessage, aCause);
   }

   public CryptographicException(String aMessage) 
   {
      super(aMessage);
   }

   public CryptographicException(String aMessage, Throwable aCause) 
   {
      super(aMessage, aCause);
   }

}
