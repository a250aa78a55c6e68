package com.lanritec.belvarex.pub.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 * An exception that will be thrown when you try to get a property and the property is in the wrong "mode". For example,
 * trying to get the Value of a ClipboardPageProperty when the ClipboardProperty has been declared a TemplatedList.
 *
 *
 * @see ClipboardProperty#getValue()
 */

public class WrongModeException extends PRRuntimeException
{
   /**
     * Version string
     */
   private static final String VERSION = ModuleVersion.register("$Id: WrongModeException.java 31 2009-06-24 13:38:04Z devuser1 $");

   /**
    * This value is kept fixed so serialized instances stay compatible.
    */
   static final long serialVersionUID = 1605070119251920000L;

   public WrongModeException()
   {
      super ("WrongMode");
   }


   public WrongModeException (String aMessage)
   {
      super (aMessage);
   }

   public WrongModeException (String aProperty, String aIsMode, String aClass, String aMethod, String aExpectingMode)
   {
      // The parameters are tab-separated in a fixed order: property, actual mode, "Class.method",
      // expected mode. Reordering them would shift the fields the message reads.
      super ("WrongMode", aProperty + "\t" + aIsMode + "\t" + aClass +
      "." + aMethod + "\t" + aExpectingMode);
   }

   public WrongModeException (String aProperty, String aIsMode, String aClass, String aMethod, String aExpectingMode, String aDetails)
   {
      // This is the same field order as the five-argument form, with the details appended as a
      // fifth tab-separated field.
      super ("WrongMode", aProperty + "\t" + aIsMode + "\t" + aClass +
      "." + aMethod + "\t" + aExpectingMode + "\t" +
      aDetails);
   }

}
