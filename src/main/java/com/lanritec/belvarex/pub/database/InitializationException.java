package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Signals a database initialization failure. It uses the DatabaseException defaults of severity 30
 * and the Database-General message.
 */
public class InitializationException extends DatabaseException
{
   public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
   public static final String VERSION = ModuleVersion.register("$Id: InitializationException.java,v 1.6 2006/04/26 21:06:07 devone Exp $");
   static final long serialVersionUID=1605070119251920000L;


   /*### Input parameter setting constructors. ### */

   /**
    * Constructor that permits caller to specify the message for actual exception.
    * @param aMsg The exception's error message, not a key.
    */
   public InitializationException (String aMsg)
   {
      super(aMsg);
   }

   /**
    * Constructor that permits caller to specify the message and cause for actual
    * exception.
    * @param aCause The cause of this exception.
    * @param aMsg The exception's error message, not a key.
    */
   public InitializationException (Throwable aCause, String aMsg)
   {
      // The cause goes into the Database-General parameters through the superclass constructor.
      super(aCause, aMsg);
   }
}
