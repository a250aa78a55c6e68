/*
 * Reports an unsupported operation as a PRException. One constructor uses a plain description at
 * fixed level 20, and the other takes a caller-supplied severity with a message name and
 * parameters. A class-lookup helper is also provided.
 */
package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;

public class NotSupportedException extends PRException
{
   public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
   public static final String VERSION = ModuleVersion.register("$Id: NotSupportedException.java,v 1.8 2006/04/26 21:06:08 devone Exp $");
   static final long serialVersionUID=1605070119251920000L;

   private static final LogHelper oLog = new LogHelper(NotSupportedException.class);

   public NotSupportedException( String aDescr )
   {
      super(20, aDescr, null, null);
   }

                          public NotSupportedException( int aSeverity, String aMessageName, String aMessageParms )
   {
      super(aSeverity, aMessageName, aMessageParms);
   }

   /**
    * Rethrows a checked ClassNotFoundException as an unchecked NoClassDefFoundError with the same
    * message, so callers need no try block.
    */
   static Class classForName (String className)
   {
      try
      {
         return Class.forName( className );
      }
      catch(ClassNotFoundException e)
      {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
