/*
 * Marks a configuration failure for a table that does not exist. It adds no fields or behaviour of
 * its own and hands every argument unchanged to ConfigurationException.
 */
package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;

public final class NonexistentTableException extends ConfigurationException
{
   public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
   public static final String VERSION = ModuleVersion.register("$Id: NonexistentTableException.java,v 1.2 2006/04/26 21:06:07 devone Exp $");
   static final long serialVersionUID=160507011920000L;


   /*### Constructor. ###*/
   public  NonexistentTableException(Throwable aCause, String aMsgID, String[] aMsgInserts, int aSeverity,
                                           String aSQL, String[] aSQLInserts)
   {
      // The argument order is cause, message key, inserts, severity, then the SQL text and its
      // inserts.
      super(aCause, aMsgID, aMsgInserts, aSeverity,
            aSQL,aSQLInserts);
   }
}
