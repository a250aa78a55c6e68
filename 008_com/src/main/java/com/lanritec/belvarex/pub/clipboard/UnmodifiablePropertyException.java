/*
 * Signals an attempt to set a property that cannot be modified. Every constructor passes the fixed
 * message name "UnmodifiableProperty" to the parent, and the longer ones add a tab-separated
 * parameter string.
 */
package com.lanritec.belvarex.pub.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Exception indicating a client of <code>ClipboardProperty</code> attempting to set unmodifiable property.
 *
 *
 * @see com.lanritec.belvarex.pub.clipboard.ClipboardProperty
 */
public class UnmodifiablePropertyException extends ReadOnlyException
{

   /**
     * Version string
     */
   private static final String VERSION = ModuleVersion.register("$Id: UnmodifiablePropertyException.java 31 2009-06-24 13:38:04Z devuser1 $");

   static final long serialVersionUID = 1605070119251920000L;

   public UnmodifiablePropertyException()
   {
      super ("UnmodifiableProperty");
   }


   /**
    * Builds the parameters as property, tab, then class dot method, so ("Amount", "Order",
    * "setValue") gives "Amount\tOrder.setValue".
    */
   public UnmodifiablePropertyException (String aProperty, String aClass, String aMethod)
   {
       super ("UnmodifiableProperty", aProperty + "\t" + aClass + "." +
       aMethod);
   }

   /**
    * Appends one more tab and the detail text to the same layout, giving three tab-separated
    * fields.
    */
   public UnmodifiablePropertyException (String aProperty, String aClass, String aMethod, String aDetail)
   {
       super ("UnmodifiableProperty", aProperty + "\t" + aClass + "."
      + aMethod + "\t" + aDetail);
   }
}
