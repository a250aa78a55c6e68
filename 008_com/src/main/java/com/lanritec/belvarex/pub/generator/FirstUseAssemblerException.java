/*
 * Signals a failure during first-use assembly, and the addCode and addToSupport methods of
 * FirstUseAssembler declare it; the message, and the cause when given, go unchanged to
 * PRException.
 */
package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;

public class FirstUseAssemblerException extends PRException
{
   private static final String VERSION = ModuleVersion.register
        ("$Id: FirstUseAssemblerException.java 31 2009-06-24 13:38:04Z devuser $");

   static final long serialVersionUID = 1605070119251920000L;  
     
   public FirstUseAssemblerException(final String aMsgDescr)
   {
      super(aMsgDescr);
   }

   /**
    * Keeps the underlying cause so it is chained into the stack trace.
    */
   public FirstUseAssemblerException(String aMsgDescr, Throwable e)
   {
      super(aMsgDescr, e);
   }

}
