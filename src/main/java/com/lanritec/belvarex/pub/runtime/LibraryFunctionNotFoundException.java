/*
 * Exception extending PRRuntimeException with only two constructors, one with no arguments and one
 * with a message, so it cannot be given a cause.
 */
package com.lanritec.belvarex.pub.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

public class LibraryFunctionNotFoundException extends PRRuntimeException
{
   private static final String VERSION = ModuleVersion.register("$Id: LibraryFunctionNotFoundException.java 2 2009-06-15 21:25:41Z eblack $"); 
   static final long serialVersionUID = 1605070119251920000L;

   public LibraryFunctionNotFoundException()
   {
      super();
   }

   public LibraryFunctionNotFoundException(String aMessage)
   {
      super(aMessage);
   }
}
