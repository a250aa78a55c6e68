package com.lanritec.belvarex.pub.infengine;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * This exception is thrown when an inference chain requires a property for
 * its solution that cannot be resolved.
 */
public class MissingPropertyException
   extends ChainingException 
{
   public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Co.";
   public static final String VERSION = ModuleVersion.register("$Id: MissingPropertyException.java 0 2019-10-10 14:59:55Z - $");

   static final long serialVersionUID = 1605070119251920000L;

   /**
    * Uses the fixed cause "ChainingMissingProperty".
    */
   public MissingPropertyException(ClipboardPage aPage, String aReference)
   {
      super("ChainingMissingProperty", aPage, aReference);
   }
   
   /**
    * Lets a caller supply a different cause while keeping the missing-property type for catch
    * blocks.
    */
   public MissingPropertyException(String aCause, ClipboardPage aPage, String aReference)
   {
      super(aCause, aPage, aReference);
   }
}
